package com.dorvinex.moves.language;

/**
 * Holds one language's display name, its locale code and a selected flag, which the adapter reads
 * directly and the fragment sets through setSelected.
 */
class LanguageOption {
    String name;
    boolean selected;
    String locale;

    public LanguageOption(String name, String locale, boolean selected) {
        this.name = name;
        this.selected = selected;
        this.locale = locale;
    }

    public String getName() {
        return name;
    }

    public String getLocale() {
        return locale;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


}

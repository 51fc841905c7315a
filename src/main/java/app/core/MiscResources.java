/*
 * Holds int constants that name resources, one public static final field each, with no behavior of
 * its own.
 */
package app.core;

public final class MiscResources {
    /**
     * These are compile-time constants copied into callers, so a changed value needs its callers
     * rebuilt; they rise but skip numbers, for example 0x7f03000d to 0x7f030010, so none can be
     * found by counting fields.
     */
    public static final int annotation_symbols = 0x7f030001;
    public static final int annotation_symbols_position = 0x7f030002;
    public static final int array_dot_active = 0x7f030003;
    public static final int array_dot_inactive = 0x7f030004;
    public static final int array_notation_action_items_values = 0x7f030005;
    public static final int array_notation_lang = 0x7f030006;
    public static final int array_notation_lang_values = 0x7f030007;
    public static final int array_piece_styles = 0x7f030008;
    public static final int array_result = 0x7f030009;
    public static final int colors = 0x7f03000a;
    public static final int colors_old = 0x7f03000b;
    public static final int drawable_colors = 0x7f03000c;
    public static final int drawable_colors_old = 0x7f03000d;
    public static final int new_board_drawable = 0x7f030010;
    public static final int promote = 0x7f030012;
    public static final int share_board_colors = 0x7f030013;
    public static final int share_board_drawable = 0x7f030014;
    public static final int share_board_drawable_pressed = 0x7f030015;
    public static final int values_colors = 0x7f030016;
    public static final int values_colors_old = 0x7f030017;
    public static final int values_piece_styles = 0x7f030018;

}

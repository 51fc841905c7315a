/*
 * Stand-in for the Firebase Realtime Database SDK (not served by Maven Central): a location in the
 * tree as a list of keys.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Path {

    static final Path ROOT = new Path(Collections.<String>emptyList());

    final List<String> keys;

    private Path(List<String> keys) {
        this.keys = keys;
    }

    /**
     * Appends a slash-separated relative path; empty segments (leading, trailing or double
     * slashes) are skipped.
     */
    Path child(String relative) {
        List<String> out = new ArrayList<>(keys);
        for (String key : relative.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            for (char c : key.toCharArray()) {
                if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']') {
                    throw new DatabaseException("Invalid Firebase Database path: " + relative
                            + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
                }
            }
            out.add(key);
        }
        return new Path(Collections.unmodifiableList(out));
    }

    String lastKey() {
        return keys.isEmpty() ? null : keys.get(keys.size() - 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && ((Path) o).keys.equals(keys);
    }

    @Override
    public int hashCode() {
        return keys.hashCode();
    }
}

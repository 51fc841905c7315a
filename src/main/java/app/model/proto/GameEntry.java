/*
 * Key/value record built fluently; GameList turns its values into one JSON object.
 */
package app.model.proto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One stored game record as sent to the sync server: named string and int values.
 */
public class GameEntry {

    private final Map<String, Object> values;

    private GameEntry(Map<String, Object> values) {
        this.values = values;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public static class Builder {
        /**
         * Insertion-ordered; putting a key again replaces its value but keeps its first position.
         */
        private final Map<String, Object> values = new LinkedHashMap<>();

        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Builder putInt(String key, int value) {
            values.put(key, value);
            return this;
        }

        /**
         * Passes this very map, not a copy, so puts made after build still show in the built entry
         * and through getValues.
         */
        public GameEntry build() {
            return new GameEntry(values);
        }
    }
}

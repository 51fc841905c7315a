/*
 * Gathers GameEntry records through a Builder and serialises them on demand: toByteArray walks the
 * records in insertion order, copies each entry's values into a JSONObject, collects those in a
 * JSONArray and encodes its text as UTF-8. writeTo sends the same bytes to a stream.
 */
package app.model.proto;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A batch of game records, and the body of the sync request: a JSON array with one object per
 * record, in UTF-8.
 */
public class GameList {

    private final List<GameEntry> records;

    private GameList(List<GameEntry> records) {
        this.records = records;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getCount() {
        return records.size();
    }

    public Iterable<GameEntry> getRecords() {
        return records;
    }

    public byte[] toByteArray() {
        JSONArray array = new JSONArray();
        for (GameEntry entry : records) {
            JSONObject object = new JSONObject();
            try {
                for (Map.Entry<String, Object> value : entry.getValues().entrySet()) {
                    object.put(value.getKey(), value.getValue());
                }
            } catch (org.json.JSONException e) {
                // JSONObject.put declares a checked JSONException; it is rethrown unchecked so
                // toByteArray needs no throws clause.
                throw new IllegalStateException(e);
            }
            array.put(object);
        }
        // An empty list gives the two bytes of "[]".
        return array.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes the same bytes as toByteArray.
     */
    public void writeTo(OutputStream out) throws IOException {
        // The stream is neither flushed nor closed here; that stays with the caller.
        out.write(toByteArray());
    }

    public static class Builder {
        private final List<GameEntry> records = new ArrayList<>();

        public Builder addGame(GameEntry entry) {
            records.add(entry);
            return this;
        }

        public GameList build() {
            // Hands over its own list, so games added after build join the built list too.
            return new GameList(records);
        }
    }
}

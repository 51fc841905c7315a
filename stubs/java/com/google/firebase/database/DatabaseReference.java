/*
 * Stand-in for the Firebase Realtime Database SDK (not served by Maven Central): a location that
 * can be written. Writes are applied to the process-wide tree at once; the returned Task is already
 * complete.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, Path path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path.child(pathString));
    }

    /** A child with a new unique key; keys made later sort after it (time-ordered push ids). */
    public DatabaseReference push() {
        return child(PushIds.next());
    }

    /** The last key of the path; null for the root. */
    public String getKey() {
        return path.lastKey();
    }

    /**
     * Replaces the data here. ServerValue.TIMESTAMP anywhere in the value becomes the current
     * time; null removes the data.
     */
    public Task<Void> setValue(Object value) {
        Map<Path, Object> writes = new LinkedHashMap<>();
        writes.put(path, ValueMapper.toNode(value, System.currentTimeMillis()));
        database.repo.write(writes);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /**
     * Sets several children at once; each key is a path relative to this location ("a/b" or
     * "/a/b").
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        long now = System.currentTimeMillis();
        Map<Path, Object> writes = new LinkedHashMap<>();
        // Overlapping keys such as "a" and "a/b" are both applied, in the map's order, with the
        // later one written over the earlier; the real SDK rejects such an update with a
        // DatabaseException.
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            writes.put(path.child(entry.getKey()), ValueMapper.toNode(entry.getValue(), now));
        }
        database.repo.write(writes);
        return Tasks.forResult(null);
    }

    /**
     * Push ids as the SDK makes them: 8 characters of the time in ms, then 12 random ones, which
     * count up when two ids are made in the same millisecond.
     */
    static final class PushIds {
        private static final String CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
        private static final Random RANDOM = new SecureRandom();
        private static long lastTime;
        private static final int[] lastRandom = new int[12];

        static synchronized String next() {
            long now = System.currentTimeMillis();
            // When the clock has gone back, the last time is reused and the random part counts up,
            // so ids stay in order; the real SDK does this only when the time is equal.
            boolean sameTime = now <= lastTime;
            if (sameTime) {
                now = lastTime;
            }
            lastTime = now;
            char[] timeChars = new char[8];
            for (int i = 7; i >= 0; i--) {
                timeChars[i] = CHARS.charAt((int) (now % 64));
                now /= 64;
            }
            StringBuilder id = new StringBuilder(new String(timeChars));
            if (!sameTime) {
                for (int i = 0; i < 12; i++) {
                    lastRandom[i] = RANDOM.nextInt(64);
                }
            } else {
                int i = 11;
                while (i >= 0 && lastRandom[i] == 63) {
                    lastRandom[i] = 0;
                    i--;
                }
                if (i >= 0) {
                    lastRandom[i]++;
                }
            }
            for (int i = 0; i < 12; i++) {
                id.append(CHARS.charAt(lastRandom[i]));
            }
            return id.toString();
        }
    }
}

/*
 * Stand-in for the Firebase Realtime Database SDK (not served by Maven Central): the in-memory tree
 * of one database and its value listeners.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Nodes are immutable: a leaf (String, Long, Double, Boolean) or an unmodifiable sorted map of
 * children. A write copies the maps along its path, so snapshots taken earlier stay as they were.
 */
final class Repo {

    /**
     * Firebase key order: keys that are 32-bit integers first, numerically, then the rest by
     * string order.
     */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a);
            Integer ib = asInt(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    static Integer asInt(String key) {
        if (key.isEmpty() || key.length() > 11 || (key.length() > 1 && key.charAt(0) == '0')
                || key.equals("-") || (key.startsWith("-0"))) {
            return null;
        }
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static final class Registration {
        final DatabaseReference ref;
        final ValueEventListener listener;
        volatile boolean active = true;
        Object lastValue;

        Registration(DatabaseReference ref, ValueEventListener listener) {
            this.ref = ref;
            this.listener = listener;
        }
    }

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    synchronized void addValueListener(DatabaseReference ref, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(ref, listener);
        registration.lastValue = nodeAt(root, ref.path);
        if (!once) {
            registrations.add(registration);
        }
        post(registration, new DataSnapshot(ref, registration.lastValue));
    }

    synchronized void removeValueListener(Path path, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.listener == listener && registration.ref.path.equals(path)) {
                registration.active = false;
                registrations.remove(i);
            }
        }
    }

    /**
     * Applies all the writes (values already turned into nodes; null deletes) as one change,
     * then notifies every listener whose value changed.
     */
    synchronized void write(Map<Path, Object> writes) {
        Object newRoot = root;
        for (Map.Entry<Path, Object> write : writes.entrySet()) {
            newRoot = setAt(newRoot, write.getKey().keys, 0, write.getValue());
        }
        root = newRoot;
        for (Registration registration : registrations) {
            Object value = nodeAt(root, registration.ref.path);
            if (!Objects.equals(value, registration.lastValue)) {
                registration.lastValue = value;
                post(registration, new DataSnapshot(registration.ref, value));
            }
        }
    }

    synchronized void clear() {
        root = null;
        for (Registration registration : registrations) {
            registration.active = false;
        }
        registrations.clear();
    }

    /** Listeners run on the main looper, like the real SDK's callbacks. */
    private static void post(final Registration registration, final DataSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (registration.active) {
                    registration.listener.onDataChange(snapshot);
                }
            }
        });
    }

    static Object nodeAt(Object node, Path path) {
        for (String key : path.keys) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object setAt(Object node, List<String> keys, int index, Object value) {
        if (index == keys.size()) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            copy.putAll((Map<String, Object>) node);
        }
        String key = keys.get(index);
        Object child = setAt(copy.get(key), keys, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : Collections.unmodifiableSortedMap(copy);
    }

    static SortedMap<String, Object> newMap() {
        return new TreeMap<>(KEY_ORDER);
    }
}

/*
 * Stand-in for the Firebase Realtime Database SDK (not served by Maven Central): an immutable copy
 * of the data at one location.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    /**
     * String, Long, Double, Boolean, Map&lt;String, Object&gt; or List&lt;Object&gt;; null when
     * there is no data here.
     */
    public Object getValue() {
        return ValueMapper.toPlain(node);
    }

    /**
     * The data mapped to the class: public setters/fields of a bean, or a plain type.
     */
    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.convert(node, valueType);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), Repo.nodeAt(node, Path.ROOT.child(path)));
    }

    public boolean hasChild(String path) {
        return child(path).node != null;
    }

    /** The direct children, in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Object key : ((Map<?, ?>) node).keySet()) {
                children.add(new DataSnapshot(ref.child((String) key), ((Map<?, ?>) node).get(key)));
            }
        }
        return children;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}

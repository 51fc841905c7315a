/*
 * Stand-in for FirebaseUI for Realtime Database (com.firebaseui:firebase-ui-database, which needs
 * the real firebase-database and so cannot run over the database stand-in): a RecyclerView adapter
 * over the children of a database location, kept up to date while listening.
 */
package com.firebase.ui.database;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private final FirebaseRecyclerOptions<T> options;
    /** The children in key order, and each child's parsed model (parsed once per change). */
    private final List<DataSnapshot> snapshots = new ArrayList<>();
    private final Map<String, T> models = new HashMap<>();
    private boolean listening;

    private final ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            applyChildren(snapshot);
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    public FirebaseRecyclerAdapter(FirebaseRecyclerOptions<T> options) {
        this.options = options;
    }

    /** Starts listening; items are added as the data arrives. */
    public void startListening() {
        if (!listening) {
            listening = true;
            options.getQuery().addValueEventListener(listener);
        }
    }

    /** Stops listening and empties the list. */
    public void stopListening() {
        if (listening) {
            listening = false;
            options.getQuery().removeEventListener(listener);
            snapshots.clear();
            models.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Brings the list in line with the new children: removed, inserted and changed items are
     * notified one by one, then onDataChanged is called.
     */
    private void applyChildren(DataSnapshot parent) {
        List<DataSnapshot> children = new ArrayList<>();
        Map<String, DataSnapshot> byKey = new HashMap<>();
        for (DataSnapshot child : parent.getChildren()) {
            children.add(child);
            byKey.put(child.getKey(), child);
        }
        // Each value event is diffed against the held list, and no item is ever reported as moved;
        // FirebaseUI's adapter follows child events and also calls notifyItemMoved.
        for (int i = snapshots.size() - 1; i >= 0; i--) {
            String key = snapshots.get(i).getKey();
            if (!byKey.containsKey(key)) {
                snapshots.remove(i);
                models.remove(key);
                notifyItemRemoved(i);
            }
        }
        for (int i = 0; i < children.size(); i++) {
            DataSnapshot child = children.get(i);
            if (i < snapshots.size() && snapshots.get(i).getKey().equals(child.getKey())) {
                if (!Objects.equals(snapshots.get(i).getValue(), child.getValue())) {
                    snapshots.set(i, child);
                    models.remove(child.getKey());
                    notifyItemChanged(i);
                }
            } else {
                snapshots.add(i, child);
                notifyItemInserted(i);
            }
        }
        onDataChanged();
    }

    /** Called after each batch of changes (and after the first load). */
    public void onDataChanged() {
    }

    public T getItem(int position) {
        DataSnapshot snapshot = snapshots.get(position);
        T model = models.get(snapshot.getKey());
        if (model == null) {
            model = options.getParser().parseSnapshot(snapshot);
            models.put(snapshot.getKey(), model);
        }
        return model;
    }

    @Override
    public int getItemCount() {
        return snapshots.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(VH holder, int position, T model);
}

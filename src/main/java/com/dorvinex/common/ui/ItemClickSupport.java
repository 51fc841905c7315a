/*
 * Adds item click and long-click callbacks to a RecyclerView by giving each child view shared
 * listeners as it is attached to the window, and reports the holder's adapter position. One
 * instance is kept per RecyclerView in its tag under R.id.item_click_support, so attachTo returns
 * that instance on later calls. Set listeners before children are attached, because children
 * already on screen get listeners only when they are attached again.
 */
package com.dorvinex.common.ui;

import app.core.R;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;


public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION while a layout is
                // pending, and that value is passed through as is.
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
            }
            // With no long-click listener, returning false leaves the long click unconsumed.
            return false;
        }
    };

    private RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Each listener is given to a child only if set at attach time; clearing it later
            // makes the shared listener do nothing.
            if (itemClickListener != null) {
                view.setOnClickListener(clickListener);
            }
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(longClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Storing the instance in the view's tag is what lets attachTo and detachFrom find it
        // again.
        recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static ItemClickSupport attachTo(RecyclerView view) {
        ItemClickSupport clickSupport = (ItemClickSupport) view
                .getTag(R.id.item_click_support);
        if (clickSupport == null)
            clickSupport = new ItemClickSupport(view);
        return clickSupport;
    }

    /**
     * Existing children keep the click listeners already set on them; only future attachments stop
     * getting them.
     */
    private void detach(RecyclerView view) {
        view.removeOnChildAttachStateChangeListener(attachListener);
        view.setTag(R.id.item_click_support, null);
    }

    /**
     * Returns the removed instance, or null when none was attached.
     */
    public static ItemClickSupport detachFrom(RecyclerView view) {

        ItemClickSupport clickSupport = (ItemClickSupport) view
                .getTag(R.id.item_click_support);
        if (clickSupport != null) {
            clickSupport.detach(view);
        }
        return clickSupport;
    }

    public ItemClickSupport setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(
            ItemLongClickListener listener) {
        this.itemLongClickListener = listener;
        return this;
    }



    public interface ItemClickListener {
        void onItemClick(RecyclerView recyclerView, int pos, View view);
    }

    public interface ItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, int pos, View view);
    }

}

/*
 * Shows an optional empty view in place of the list whenever there is no adapter or the adapter
 * has zero items. setAdapter moves one shared data observer from the old adapter to the new one.
 * Every insert, remove or full change the observer hears, and every setAdapter or setEmptyView
 * call, runs updateEmptyView to show or hide it again.
 */
package com.calvetra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView with an empty view, shown while the adapter has no items. It follows the
 * adapter's data through a data observer.
 */
public class RecyclerView extends android.support.v7.widget.RecyclerView {

    private View mEmptyView;

    /**
     * Only these three callbacks can change the item count; moves and in-place item changes keep
     * it, so they are left to the default no-op.
     */
    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer comes off the outgoing adapter first, so that adapter's later changes no
        // longer toggle this view's empty view.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        // Runs for a null adapter too, which counts as empty and shows the empty view.
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (mEmptyView != null) {
            Adapter adapter = getAdapter();
            boolean empty = adapter == null || adapter.getItemCount() == 0;
            // Only the empty view's visibility changes; the list itself is never hidden here.
            mEmptyView.setVisibility(empty ? VISIBLE : GONE);
        }
    }
}

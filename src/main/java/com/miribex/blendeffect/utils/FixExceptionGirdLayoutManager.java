package com.miribex.blendeffect.utils;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * GridLayoutManager that logs, rather than crashes on, RecyclerView's "Inconsistency detected"
 * IndexOutOfBoundsException when the data changed under a pending layout.
 */
public class FixExceptionGirdLayoutManager extends GridLayoutManager {

    public FixExceptionGirdLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("FixExceptionGLM", "layout", e);
        }
    }
}

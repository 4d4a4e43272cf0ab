/*
 * A LinearLayoutManager whose constructors pass straight to the superclass and whose layout pass
 * runs inside a try block. An IndexOutOfBoundsException thrown during onLayoutChildren is logged
 * under the tag FixExceptionLLM and swallowed, so that layout pass ends early; other exception
 * types still propagate.
 */
package com.miribex.blendeffect.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager that logs, rather than crashes on, RecyclerView's "Inconsistency detected"
 * IndexOutOfBoundsException when the data changed under a pending layout.
 */
public class FixExceptionLinearLayoutManager extends LinearLayoutManager {

    public FixExceptionLinearLayoutManager(Context context) {
        super(context);
    }

    public FixExceptionLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * This four-argument form is the one RecyclerView uses when the manager is named in an XML
     * layout attribute.
     */
    public FixExceptionLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("FixExceptionLLM", "layout", e);
        }
    }
}

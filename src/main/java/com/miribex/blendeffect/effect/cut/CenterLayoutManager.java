/*
 * Linear layout manager whose smooth scroll stops with the target item centred in the visible box
 * instead of just brought into view. smoothScrollToPosition uses a scroller whose fit distance is
 * the gap between the centre of the box and the centre of the item.
 */
package com.miribex.blendeffect.effect.cut;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.miribex.blendeffect.utils.FixExceptionLinearLayoutManager;

public class CenterLayoutManager extends FixExceptionLinearLayoutManager {
    public CenterLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A fresh scroller is created for each call, bound to the RecyclerView's context.
        RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private static class CenterSmoothScroller extends LinearSmoothScroller {

        CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Example: for a box of 0..1000 (centre 500) and an item at 100..300 (centre 200),
            // this returns 500 - 200 = 300, which shifts the item so its centre lands at 500;
            // integer division rounds odd half-sizes down.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }

    }
}

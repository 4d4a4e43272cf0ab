/*
 * Sets each cell's offsets from its layout params. Every cell gets a top gap. Left and right
 * padding depend on whether the cell spans several columns or sits in column 0 or the other one.
 */
package views;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.image.DisplayUtil;

/**
 * Spacing for a two-column grid: 15 dp at the outer edges, 10 dp between columns and rows.
 * Full-width rows get the outer margins on both sides.
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {
    private final int outer;
    private final int gap;

    public GridItemDecoration(Context context) {
        outer = DisplayUtil.dip2px(context, 15f);
        gap = DisplayUtil.dip2px(context, 10f);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Set before the layout-params check, so cells outside a GridLayoutManager still get the
        // row gap.
        outRect.top = gap;
        if (!(view.getLayoutParams() instanceof GridLayoutManager.LayoutParams)) {
            return;
        }
        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        // Any span size above one is treated as a full-width row, so both sides get the outer
        // margin.
        if (lp.getSpanSize() > 1) {
            outRect.left = outer;
            outRect.right = outer;
        } else if (lp.getSpanIndex() == 0) {
            outRect.left = outer;
            // Half the gap on each inner side adds up to one full gap between the columns. For
            // example, a 20 px gap leaves 10 px on each side, and an odd gap loses one pixel to
            // integer division.
            outRect.right = gap / 2;
        } else {
            outRect.left = gap / 2;
            outRect.right = outer;
        }
    }
}

package com.miribex.blendeffect.effect.manual;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that skips drawing when the bitmap it shows has already been recycled, instead of
 * crashing. fromName labels the view in the log message.
 */
public class NoRecycleImageView extends AppCompatImageView {
    private String fromName = "";

    public NoRecycleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFromName(String name) {
        fromName = name;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null && bitmapDrawable.getBitmap().isRecycled()) {
                android.util.Log.w("NoRecycleImageView", fromName + ": skipped a recycled bitmap");
                return;
            }
        }
        super.onDraw(canvas);
    }
}

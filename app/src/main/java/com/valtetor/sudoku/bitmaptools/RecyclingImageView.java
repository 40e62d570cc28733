/*
 * An image view that tells each RecyclingBitmapDrawable it shows when display starts and ends, so
 * the drawable can recycle its bitmap; layer drawables are searched recursively.
 */
package com.valtetor.sudoku.bitmaptools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RecyclingImageView extends AppCompatImageView
{
    protected RecyclingImageView()
    {
        super(null);
    }

    public RecyclingImageView(Context context)
    {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Setting null on detach releases the drawable, so its bitmap is recycled if no other view
        // still shows it.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Captured before super replaces it; marking the new drawable first means re-setting the
        // same one goes 1→2→1 and is never recycled in between.
        Drawable previousDrawable = getDrawable();
        super.setImageDrawable(drawable);
        // Mark the new drawable as displayed
        setDrawableInUse(drawable, true);
        // Mark the previous drawable as no longer displayed so that it can be recycled
        setDrawableInUse(previousDrawable, false);
    }

    private static void setDrawableInUse(Drawable drawable, boolean inUse)
    {
        if (drawable instanceof RecyclingBitmapDrawable) {
            ((RecyclingBitmapDrawable)drawable).setInUse(inUse);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable)drawable;
            int count = layerDrawable.getNumberOfLayers();
            // Other drawable types are ignored.
            for (int i = 0; i < count; i++) {
                setDrawableInUse(layerDrawable.getDrawable(i), inUse);
            }
        }
    }
}

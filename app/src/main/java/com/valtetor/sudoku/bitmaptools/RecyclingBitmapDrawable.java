/*
 * A BitmapDrawable that counts the views showing it and recycles its bitmap once that count drops
 * to zero after it has been shown.
 */
package com.valtetor.sudoku.bitmaptools;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable {

    private int pendingCount;
    private int displayCount;
    private boolean recycleEnabled;

    /**
     * Recycles only when both counters are zero or below, a display was recorded, and the bitmap
     * is present and not yet recycled.
     */
    private synchronized void recycleIfUnused() {
        if (this.pendingCount <= 0 && this.displayCount <= 0 && this.recycleEnabled && hasLiveBitmap()) {
            getBitmap().recycle();
        }
    }

    private synchronized boolean hasLiveBitmap() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }

    public void setInUse(boolean inUse) {
        synchronized (this) {
            if (inUse) {
                this.displayCount++;
                this.recycleEnabled = true;
            } else {
                this.displayCount--;
            }
        }
        recycleIfUnused();
    }
}

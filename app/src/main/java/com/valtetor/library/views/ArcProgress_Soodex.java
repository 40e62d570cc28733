/*
 * Draws a ring progress indicator. The constructor sets up two stroke paints of equal width,
 * setProgress clamps and stores the percent and asks for a redraw, and onDraw draws the grey full
 * ring first and then the coloured arc over it. The ring fills the view's padded area, so its
 * shape follows the view's proportions.
 */
package com.valtetor.library.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular progress: a grey ring with the done part, 0 to 100 percent, drawn over it clockwise
 * from the top.
 */
public class ArcProgress_Soodex extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 0;

    public ArcProgress_Soodex(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgress_Soodex(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 8 dp in pixels, so the ring has the same physical thickness at every screen density.
        float stroke = 8 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        // Round caps give the arc rounded ends, which reach a little past the sweep.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
    }

    /**
     * @param progress percent done, kept within 0 to 100
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so the bounds move in by half the stroke width to keep
        // the ring inside the padding instead of clipped at the edge.
        float inset = trackPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(bounds, 0, 360, false, trackPaint);
        // 0 degrees points right, so -90 is the top. Each percent is 3.6 degrees, so 25 sweeps 90
        // degrees, to the right-hand side.
        canvas.drawArc(bounds, -90, progress * 3.6f, false, progressPaint);
    }
}

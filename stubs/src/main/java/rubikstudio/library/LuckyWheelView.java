// Stand-in for the LuckyWheel view: draws its items as equal slices and spins to a given index, telling the listener when the spin starts and ends.
package rubikstudio.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

import rubikstudio.library.model.LuckyItem;

/**
 * Slice 0 starts at the top and the slices follow clockwise. A spin turns the wheel so that the
 * middle of the target slice ends under the pointer drawn at the top.
 */
public class LuckyWheelView extends View {
    private static final long SPIN_DURATION_MS = 4000;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final Path pointer = new Path();
    /** How far the wheel is turned clockwise, in degrees. */
    private float angle;
    private List<LuckyItem> items = new ArrayList<>();
    private int round = 3;
    private int predeterminedNumber = -1;
    private boolean touchEnabled = true;
    private boolean spinning;
    private LuckyRound_Listener listener;

    public interface LuckyRound_Listener {
        /** The spin ended on this index. */
        void a(int index);

        /** The spin started towards this index. */
        void b(int index);
    }

    public LuckyWheelView(Context context, AttributeSet attrs) {
        // The layout attributes are passed on to View but not read here, unlike the LuckyWheel
        // library's view, which takes its colours and images from its own styled attributes.
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        pointerPaint.setColor(Color.DKGRAY);
    }

    public void setData(List<LuckyItem> items) {
        this.items = items;
        invalidate();
    }

    /** How many full turns a spin makes before it stops. */
    public void setRound(int round) {
        this.round = round;
    }

    /** The index a spin started by touching the wheel ends on. */
    public void setPredeterminedNumber(int predeterminedNumber) {
        this.predeterminedNumber = predeterminedNumber;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setLuckyRoundItemSelectedListener(LuckyRound_Listener listener) {
        this.listener = listener;
    }

    /** Shows the wheel stopped on this index, without spinning. */
    public void setInitialIndex(int index) {
        angle = angleFor(index);
        invalidate();
    }

    /** Spins to the target index: the listener hears b(index) as it starts and a(index) as it stops. */
    public void e(int index) {
        if (spinning || items.isEmpty()) return;
        spinning = true;
        float end = 360f * Math.max(round, 1) + angleFor(index);
        ValueAnimator animator = ValueAnimator.ofFloat(angle % 360f, end);
        animator.addUpdateListener(animation -> {
            angle = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.setDuration(SPIN_DURATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) listener.b(index);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                spinning = false;
                angle = end % 360f;
                invalidate();
                if (listener != null) listener.a(index);
            }
        });
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || spinning || predeterminedNumber < 0) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            e(predeterminedNumber);
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** The turn that puts the middle of slice index at the top. */
    private float angleFor(int index) {
        if (items.isEmpty()) return 0f;
        float sweep = 360f / items.size();
        return (360f - (index + 0.5f) * sweep) % 360f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items.isEmpty()) return;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float radius = size / 2f;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        bounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        float sweep = 360f / items.size();
        textPaint.setTextSize(radius / 8f);
        int iconSize = Math.round(radius / 4f);
        for (int i = 0; i < items.size(); i++) {
            LuckyItem item = items.get(i);
            float startAngle = -90f + angle + i * sweep;
            slicePaint.setColor(item.e);
            canvas.drawArc(bounds, startAngle, sweep, true, slicePaint);
            // Label and icon are drawn along the slice's middle line, the label outside the icon, clear of the pointer.
            canvas.save();
            canvas.rotate(startAngle + sweep / 2f + 90f, centerX, centerY);
            if (item.a != null) canvas.drawText(item.a, centerX, centerY - radius * 0.62f, textPaint);
            if (item.c != 0) {
                Drawable icon = getContext().getDrawable(item.c);
                if (icon != null) {
                    int left = Math.round(centerX - iconSize / 2f);
                    int top = Math.round(centerY - radius * 0.56f);
                    icon.setBounds(left, top, left + iconSize, top + iconSize);
                    icon.draw(canvas);
                }
            }
            canvas.restore();
        }
        pointer.reset();
        pointer.moveTo(centerX - radius / 10f, centerY - radius);
        pointer.lineTo(centerX + radius / 10f, centerY - radius);
        pointer.lineTo(centerX, centerY - radius * 0.8f);
        pointer.close();
        canvas.drawPath(pointer, pointerPaint);
    }
}

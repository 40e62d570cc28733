/*
 * A TextView base for the project's custom fonts; its static readTypefaceName and applyTypeface
 * are shared with Button_Soodex and EditText_Soodex. It also keeps two settings. With an original
 * text size set, fitText reruns on every width or text change and shrinks the size in proportion
 * until one line fits the width. With fixSizeToBackground set, onMeasure forces the view to the
 * background drawable's intrinsic size and ignores the parent's limits.
 */
package com.valtetor.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.valtetor.sudoku2.R;

/**
 * A TextView in its own typeface: attr sdx_typeface (in the view's attributes or its style)
 * names a font file under assets, such as "fonts/board.ttf".
 * With setOriginalTextSize the text shrinks from that size until it fits the view's width, and
 * with setFixSizeToBackground the view takes the size of its background drawable.
 */
public class TextView_Soodex extends TextView {

    /**
     * 0 means text fitting is off; fitText does nothing until setOriginalTextSize sets a positive
     * size.
     */
    private float originalTextSize = 0;
    private boolean fixSizeToBackground = false;

    /**
     * For views built in code, where there are no attributes to name the font.
     */
    public TextView_Soodex(Context context, String typefaceName) {
        super(context);
        applyTypeface(this, typefaceName);
    }

    public TextView_Soodex(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextView_Soodex(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface(this, readTypefaceName(context, attrs, defStyleAttr));
    }

    /**
     * The value of attr sdx_typeface for a view inflated with these attributes, or null.
     */
    static String readTypefaceName(Context context, AttributeSet attrs, int defStyleAttr) {
        // Looks in the view's attributes first, then in the default style attr; the last argument,
        // 0, gives no fallback style resource.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{R.attr.sdx_typeface}, defStyleAttr, 0);
        String name = a.getString(0);
        a.recycle();
        return name;
    }

    /**
     * Sets the typeface of the font file that name gives under assets; no name keeps the default.
     */
    static void applyTypeface(TextView view, String name) {
        // The font load is skipped in the layout preview, which therefore shows the default
        // typeface.
        if (name != null && !name.isEmpty() && !view.isInEditMode()) {
            // createFromAsset throws when no such asset exists, so name must be a real path under
            // assets.
            view.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), name));
        }
    }

    public void setFixSizeToBackground(boolean fixSizeToBackground) {
        this.fixSizeToBackground = fixSizeToBackground;
        // requestLayout makes onMeasure run again with the new setting.
        requestLayout();
    }

    /**
     * Sets the text size in pixels that the text keeps while it fits the width.
     */
    public void setOriginalTextSize(float px) {
        originalTextSize = px;
        // Before layout the width is 0, and fitText then applies the original size unchanged.
        fitText(getWidth());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable background = getBackground();
        // Drawables with no intrinsic size, such as plain colours, report -1, and the view then
        // measures normally.
        if (fixSizeToBackground && background != null
                && background.getIntrinsicWidth() > 0 && background.getIntrinsicHeight() > 0) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(background.getIntrinsicWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(background.getIntrinsicHeight(), MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the width affects fitting, so a change of height alone skips the work.
        if (w != oldw) {
            fitText(w);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Each new text is measured again, so a shorter text can grow back to the original size.
        fitText(getWidth());
    }

    private void fitText(int width) {
        if (originalTextSize <= 0) return;
        float size = originalTextSize;
        float available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // With no width yet, or padding that takes all of it, the original size is kept.
        if (width > 0 && available > 0) {
            TextPaint paint = new TextPaint(getPaint());
            paint.setTextSize(originalTextSize);
            float needed = paint.measureText(getText().toString());
            if (needed > available) {
                // Scales linearly with the width: 40 px text that needs 250 px in 200 px becomes
                // 40 * 200 / 250 = 32 px. The text is measured as a single line.
                size = originalTextSize * available / needed;
            }
        }
        // setTextSize triggers a new layout, so it is called only when the size actually differs.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}

/*
 * A Button that takes its typeface from attr sdx_typeface, read and applied during construction
 * through the helpers it shares with TextView_Soodex.
 */
package com.valtetor.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button in the typeface that attr sdx_typeface names, as TextView_Soodex.
 */
public class Button_Soodex extends Button {

    public Button_Soodex(Context context, AttributeSet attrs) {
        // buttonStyle as the default style keeps the look of a plain Button and lets a theme's
        // button style supply sdx_typeface.
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public Button_Soodex(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TextView_Soodex.applyTypeface(this, TextView_Soodex.readTypefaceName(context, attrs, defStyleAttr));
    }
}

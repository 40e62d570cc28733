/*
 * An EditText with a custom typeface that lets a listener see every key. Hardware keys reach
 * dispatchKeyEvent directly. Soft keyboard input goes through the wrapped input connection, which
 * turns a delete on an empty field into DEL key events, so those also reach dispatchKeyEvent and
 * the listener. The listener is optional and can be replaced at any time.
 */
package com.valtetor.library.views;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * An EditText in the typeface that attr sdx_typeface names, as TextView_Soodex, that
 * reports each key event with its text to a custom listener, before the key acts on the text.
 * A soft keyboard's delete on an empty field, which deletes nothing and so sends no key, is
 * reported as a DEL key press too.
 */
public class EditText_Soodex extends EditText {

    public interface EditText_CustomListener {
        void onKeyEvent(KeyEvent keyEvent, Editable s);
    }

    private EditText_CustomListener customListener;

    public EditText_Soodex(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public EditText_Soodex(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TextView_Soodex.applyTypeface(this, TextView_Soodex.readTypefaceName(context, attrs, defStyleAttr));
    }

    public void setCustomListener(EditText_CustomListener listener) {
        customListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (customListener != null) {
            // Called before super, so the listener sees the text as it was before this key changes
            // it.
            customListener.onKeyEvent(event, getText());
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) return null;
        // true marks the wrapper as mutable, so its target can be replaced later.
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // The soft keyboard asks to delete one character before the cursor. On an empty
                // field nothing would be deleted and no key would be reported. length() is the
                // EditText's own text length.
                if (beforeLength == 1 && afterLength == 0 && length() == 0) {
                    // The up event is sent only if the down event was accepted, and true comes
                    // back only when both were.
                    return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                            && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }
}

package com.valtetor.sudoku.utils;

import android.view.View;

/**
 * Base class for helpers that show and hide system UI such as the status bar and navigation/system bar.
 */
public abstract class SystemUiHider {
    /**
     * A listener that ignores every change. Being static, it is shared by all instances.
     */
    private static OnVisibilityChangeListener noOpListener = new OnVisibilityChangeListener() {

        @Override
        public void onVisibilityChanged(boolean arg0) {}
    };
    protected View uiView;
    protected SystemUiHider.OnVisibilityChangeListener visibilityListener;

    /**
     * A listener interface that can be used to receive a notification when the visibility of the system UI changes.
     */
    public interface OnVisibilityChangeListener {

        /**
         * Called when the system UI visibility has changed.
         *
         * @param visible true if the system UI is visible.
         */
        void onVisibilityChanged(boolean visible);
    }
}

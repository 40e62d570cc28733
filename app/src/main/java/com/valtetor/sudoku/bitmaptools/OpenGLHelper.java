/*
 * Reads GL_MAX_TEXTURE_SIZE, which needs a current OpenGL ES context, by setting up EGL in steps
 * that must run in order. It initialises the default display, chooses an ES 2 config that can
 * render to a pbuffer, creates a context and a 1x1 pbuffer, makes them current, queries the size,
 * then releases and destroys them. Every failure along the way returns 0, and the display is
 * terminated in all cases.
 */
package com.valtetor.sudoku.bitmaptools;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

/**
 * The device's largest OpenGL texture, the largest bitmap that a view can draw, read through a
 * short-lived EGL context.
 */
public class OpenGLHelper {

    /**
     * The largest texture side in pixels, or 0 where it cannot be told.
     */
    public int getMaxTextureSize() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == null || display == EGL14.EGL_NO_DISPLAY) return 0;
        int[] version = new int[2];
        // The major and minor EGL versions land in version[0] and version[1] and are not used
        // further.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) return 0;
        int[] maxSize = new int[1];
        try {
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            int[] configAttributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            // One matching config is enough; a count of 0 means the device has none.
            if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                return 0;
            }
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // A context can only be made current together with a surface, so a 1x1 offscreen
            // pbuffer is used; nothing is ever drawn to it.
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            if (context != null && surface != null && EGL14.eglMakeCurrent(display, surface, surface, context)) {
                // maxSize stays 0 when the context cannot be made current.
                GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
                // Unbinding first lets the context and surface be destroyed right away, instead of
                // lingering while still current.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            }
            if (surface != null) EGL14.eglDestroySurface(display, surface);
            if (context != null) EGL14.eglDestroyContext(display, context);
        } finally {
            // In finally so that the early return after eglChooseConfig also terminates the
            // display.
            EGL14.eglTerminate(display);
        }
        return maxSize[0];
    }
}

/*
 * Creates one EGL display, an RGBA8888 ES 2 config and a context in the constructor, then makes
 * window surfaces against that config and binds them for drawing. A typical caller creates a
 * surface, calls makeCurrent, draws, optionally sets the presentation time, and swaps. Surfaces
 * are released before release tears down the context and display. Setup failures throw
 * RuntimeException, while makeCurrent only logs.
 */
package com.tencent.rtmp.video;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.tencent.rtmp.TXLog;

/**
 * EGL14 display, context and config for drawing into window surfaces (an encoder's input
 * Surface, a SurfaceTexture or a view's Surface). The context may share textures with another
 * context. With FLAG_RECORDABLE the config can feed a MediaCodec input Surface.
 */
public class EglCore
{
    private static final String TAG = "EglCore";

    public static final int FLAG_RECORDABLE = 1;

    // EGL_RECORDABLE_ANDROID, from EGL_ANDROID_recordable.
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config = null;

    public EglCore(int flags)
    {
        this(null, flags);
    }

    /**
     * Throws RuntimeException when no display, config or context can be had.
     */
    public EglCore(EGLContext sharedContext, int flags)
    {
        // A null share context becomes EGL_NO_CONTEXT, which gives an unshared context.
        if (sharedContext == null)
        {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == null || display == EGL14.EGL_NO_DISPLAY)
        {
            throw new RuntimeException("unable to get EGL14 display");
        }
        // eglInitialize writes the major version to slot 0 and the minor version to slot 1.
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1))
        {
            display = null;
            throw new RuntimeException("unable to initialize EGL14");
        }
        // The EGL_NONE, 0 pair is a spare slot that the recordable flag can fill; the last
        // EGL_NONE ends the list either way.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE, 0,
                EGL14.EGL_NONE
        };
        if ((flags & FLAG_RECORDABLE) != 0)
        {
            // With FLAG_RECORDABLE the list gains EGL_RECORDABLE_ANDROID = 1; without it, the list
            // stops at the first EGL_NONE.
            attribs[attribs.length - 3] = EGL_RECORDABLE_ANDROID;
            attribs[attribs.length - 2] = 1;
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only the first matching config is taken, and zero matches throw.
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0)
        {
            throw new RuntimeException("unable to find an RGBA8888 ES2 EGL config");
        }
        config = configs[0];
        // Asks for an OpenGL ES 2 context, matching the ES2 bit requested in the config.
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        context = EGL14.eglCreateContext(display, config, sharedContext, contextAttribs, 0);
        // A pending EGL error throws before the returned context is checked.
        checkEglError("eglCreateContext");
        if (context == null || context == EGL14.EGL_NO_CONTEXT)
        {
            throw new RuntimeException("unable to create an EGL context");
        }
    }

    /**
     * Releases the context and display. The surfaces made from them must be released first.
     */
    public void release()
    {
        if (display != null && display != EGL14.EGL_NO_DISPLAY)
        {
            // The context is detached from this thread before it is destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }

    /**
     * @param surface a Surface, a SurfaceTexture or a SurfaceHolder
     */
    public EGLSurface createWindowSurface(Object surface)
    {
        // Other types are rejected here, before EGL sees them.
        if (!(surface instanceof Surface) && !(surface instanceof android.graphics.SurfaceTexture) && !(surface instanceof android.view.SurfaceHolder))
        {
            throw new RuntimeException("invalid surface: " + surface);
        }
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
        if (eglSurface == null)
        {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    public void releaseSurface(EGLSurface eglSurface)
    {
        if (eglSurface != null && eglSurface != EGL14.EGL_NO_SURFACE)
        {
            EGL14.eglDestroySurface(display, eglSurface);
        }
    }

    public void makeCurrent(EGLSurface eglSurface)
    {
        // The same surface is bound for both drawing and reading. Failures are only logged, so
        // later GL calls may have no surface to draw to.
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context))
        {
            TXLog.e(TAG, "eglMakeCurrent failed");
        }
    }

    public boolean swapBuffers(EGLSurface eglSurface)
    {
        // False when the buffers could not be posted, for example when the surface is gone.
        return EGL14.eglSwapBuffers(display, eglSurface);
    }

    /**
     * The time stamp, in nanoseconds, that the encoder gives the frame drawn next.
     */
    public void setPresentationTime(EGLSurface eglSurface, long nsecs)
    {
        // Must be called before swapBuffers for the frame it stamps.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs);
    }

    private void checkEglError(String msg)
    {
        // Throws for any EGL error left pending by the preceding call.
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS)
        {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }
}

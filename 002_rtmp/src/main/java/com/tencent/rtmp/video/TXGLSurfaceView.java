package com.tencent.rtmp.video;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tencent.rtmp.TXLog;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * A GLSurfaceView of its own: a GL thread with an EGL context on the view's surface that runs
 * queued events and calls the renderer, but leaves the swap to the renderer (swapBuffer) and asks
 * afterSwapBuffer for its result. Its EGL context can be shared with other surfaces (EglHelper),
 * such as an encoder's input surface.
 */
public class TXGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback2 {
    private static final String TAG = TXGLSurfaceView.class.getSimpleName();

    /**
     * Guards every flag, the event queue and mHasDefaultSurface; each change calls notifyAll so
     * the GL thread and a waiting surfaceDestroyed check their conditions again.
     */
    private final Object lock = new Object();
    private final LinkedList<Runnable> eventQueue = new LinkedList<Runnable>();
    private GLSurfaceView.Renderer renderer;
    private Thread glThread;
    private int clientVersion = 2;
    /**
     * Bits for red, green, blue, alpha, depth and stencil, in that order; EglHelper.init reads
     * them by index.
     */
    private int[] configSpec = {8, 8, 8, 8, 16, 0};
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    /**
     * Starts true so that the first frame is drawn in RENDERMODE_WHEN_DIRTY as well, once the
     * surface and its size exist.
     */
    private boolean renderRequested = true;
    private boolean surfaceAvailable = false;
    private boolean sizeChanged = false;
    private boolean exit = false;
    private int width = 0;
    private int height = 0;
    private final EglHelper viewEgl = new EglHelper(new WeakReference<TXGLSurfaceView>(this));

    /**
     * True while the view's own EGL surface exists and is the GL thread's default target.
     */
    protected boolean mHasDefaultSurface = false;

    public TXGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setEGLContextClientVersion(int version) {
        clientVersion = version;
    }

    public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
        configSpec = new int[] {red, green, blue, alpha, depth, stencil};
    }

    /**
     * Starts the GL thread; call once.
     */
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        startGLThread();
    }

    private void startGLThread() {
        glThread = new Thread(new Runnable() {
            @Override
            public void run() {
                guardedRun();
            }
        }, "TXGLThread");
        glThread.start();
    }

    public void setRenderMode(int mode) {
        synchronized (lock) {
            renderMode = mode;
            lock.notifyAll();
        }
    }

    public void requestRender() {
        synchronized (lock) {
            renderRequested = true;
            lock.notifyAll();
        }
    }

    public void queueEvent(Runnable event) {
        synchronized (lock) {
            eventQueue.add(event);
            lock.notifyAll();
        }
    }

    /**
     * True while the view has a surface the GL thread can draw on.
     */
    public boolean isSurfaceBind() {
        synchronized (lock) {
            return surfaceAvailable;
        }
    }

    public EglHelper getEGLHelper() {
        return viewEgl;
    }

    /**
     * Makes the view's surface current again, for instance after drawing into an encoder surface.
     */
    public void makeCurrent() {
        viewEgl.makeCurrent();
    }

    /**
     * Swaps the view's surface and returns the EGL error, EGL_SUCCESS (12288) if none.
     */
    public int swapBuffer() {
        return viewEgl.swapBuffers();
    }

    /**
     * Called after each frame the renderer drew; returns the EGL error of its swap. By default the
     * view swaps here itself; a renderer that swaps on its own returns the result it got.
     */
    protected int afterSwapBuffer() {
        return swapBuffer();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (lock) {
            surfaceAvailable = true;
            lock.notifyAll();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        synchronized (lock) {
            width = w;
            height = h;
            sizeChanged = true;
            lock.notifyAll();
        }
    }

    /**
     * Returns once the GL thread has let go of the surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (lock) {
            surfaceAvailable = false;
            lock.notifyAll();
            // Waits only while the GL thread still holds the view's EGL surface. It skips the wait
            // on the GL thread itself, which would deadlock, and when no live thread is left to
            // notify.
            while (mHasDefaultSurface && glThread != null && glThread.isAlive() && Thread.currentThread() != glThread) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // The interrupt status is kept and the method returns without waiting any
                    // longer.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        requestRender();
    }

    /**
     * A view attached again after it was detached gets a new GL thread.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Thread old = null;
        synchronized (lock) {
            // A renderer means a thread was started before; without one, setRenderer has not run
            // yet and there is nothing to restart.
            if (exit && renderer != null) {
                old = glThread;
            }
        }
        if (old != null) {
            try {
                // The join is outside the lock because the old thread needs the lock for its final
                // release.
                old.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            synchronized (lock) {
                // Cleared before the start, or the new thread would break out at once.
                exit = false;
                startGLThread();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        synchronized (lock) {
            exit = true;
            lock.notifyAll();
        }
        super.onDetachedFromWindow();
    }

    private void guardedRun() {
        while (true) {
            Runnable event = null;
            boolean create = false;
            boolean change = false;
            boolean draw = false;
            int w;
            int h;
            synchronized (lock) {
                if (exit) {
                    break;
                }
                // A surface that has come is bound first: events may draw into the view's EGL.
                if (!eventQueue.isEmpty() && !(surfaceAvailable && !mHasDefaultSurface)) {
                    event = eventQueue.removeFirst();
                }
                // Queued events still run first while the old surface is bound, so the release,
                // and with it surfaceDestroyed's return, comes only once the queue is empty.
                if (event == null && !surfaceAvailable && mHasDefaultSurface) {
                    viewEgl.release();
                    mHasDefaultSurface = false;
                    lock.notifyAll();
                }
                if (event == null && surfaceAvailable && !mHasDefaultSurface) {
                    mHasDefaultSurface = viewEgl.init(clientVersion, configSpec) && viewEgl.createSurface(getHolder());
                    // surfaceAvailable is dropped so a failing surface is not retried on every
                    // pass; the next surfaceCreated tries again.
                    if (!mHasDefaultSurface) {
                        TXLog.e(TAG, "create EGL surface failed");
                        viewEgl.release();
                        surfaceAvailable = false;
                    }
                    create = mHasDefaultSurface;
                    // A new surface always gets onSurfaceChanged after onSurfaceCreated, even if
                    // no surfaceChanged callback came.
                    sizeChanged = sizeChanged || create;
                }
                w = width;
                h = height;
                if (event == null && mHasDefaultSurface) {
                    change = sizeChanged;
                    sizeChanged = false;
                    // Nothing is drawn while the size is 0. A request made then is consumed
                    // without a draw, because renderRequested is cleared either way.
                    draw = w > 0 && h > 0 && (renderRequested || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                    renderRequested = false;
                }
                // There is nothing to do, so the thread waits; continue checks everything again
                // from the top, exit included.
                if (event == null && !create && !change && !draw) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop and falls through to the final release.
                        break;
                    }
                    continue;
                }
            }
            // Events run outside the lock, so other threads calling into the view are not blocked
            // while one runs.
            if (event != null) {
                event.run();
                continue;
            }
            // An event may have left another surface current, such as an encoder's, so the view's
            // surface is bound again before the renderer runs.
            viewEgl.makeCurrent();
            if (create) {
                // The GL10 arguments are null, so the renderer has to make static GLES calls.
                renderer.onSurfaceCreated(null, null);
            }
            if (change) {
                renderer.onSurfaceChanged(null, w, h);
            }
            if (draw) {
                renderer.onDrawFrame(null);
                // Only a lost context drops the EGL state; on the next pass a surface that is
                // still there is set up again and gets onSurfaceCreated. Other swap errors are
                // ignored.
                if (afterSwapBuffer() == EGL14.EGL_CONTEXT_LOST) {
                    synchronized (lock) {
                        viewEgl.release();
                        mHasDefaultSurface = false;
                    }
                }
            }
        }
        synchronized (lock) {
            // The notify lets a surfaceDestroyed that is waiting return after the thread ends.
            viewEgl.release();
            mHasDefaultSurface = false;
            lock.notifyAll();
        }
    }

    /**
     * An EGL window surface. The view's own helper holds the display and context; another helper
     * shares them (init with the view's) to draw into a surface of its own, such as an encoder's.
     */
    public static class EglHelper {
        public final EGL14 egl = new EGL14();
        private final WeakReference<TXGLSurfaceView> view;
        private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        private EGLConfig config = null;
        private EGLContext context = EGL14.EGL_NO_CONTEXT;
        private EGLSurface surface = EGL14.EGL_NO_SURFACE;
        /**
         * Only the helper that created the context destroys it; a sharing helper destroys just its
         * own surface.
         */
        private boolean ownsContext = false;

        public EglHelper(WeakReference<TXGLSurfaceView> view) {
            this.view = view;
        }

        /**
         * Shares the display, config and context of another helper, normally the view's.
         */
        public void init(EglHelper shared) {
            // The context is the other helper's, and that helper's release destroys it.
            display = shared.display;
            config = shared.config;
            context = shared.context;
            ownsContext = false;
        }

        boolean init(int clientVersion, int[] spec) {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // The major version lands at index 0 and the minor at index 1.
            if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                return false;
            }
            int[] attributes = {EGL14.EGL_RED_SIZE, spec[0], EGL14.EGL_GREEN_SIZE, spec[1], EGL14.EGL_BLUE_SIZE, spec[2],
                    EGL14.EGL_ALPHA_SIZE, spec[3], EGL14.EGL_DEPTH_SIZE, spec[4], EGL14.EGL_STENCIL_SIZE, spec[5],
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, 0x3142 /* EGL_RECORDABLE_ANDROID */, 1, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Only the first matching config is used.
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] <= 0) {
                return false;
            }
            config = configs[0];
            context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                    new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE}, 0);
            // Set even when creation failed; release then finds EGL_NO_CONTEXT and destroys
            // nothing.
            ownsContext = true;
            return context != null && context != EGL14.EGL_NO_CONTEXT;
        }

        /**
         * A window surface on a Surface, SurfaceTexture or SurfaceHolder.
         */
        public boolean createSurface(Object nativeWindow) {
            if (display == EGL14.EGL_NO_DISPLAY || config == null) {
                return false;
            }
            surface = EGL14.eglCreateWindowSurface(display, config, nativeWindow, new int[] {EGL14.EGL_NONE}, 0);
            if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
                surface = EGL14.EGL_NO_SURFACE;
                return false;
            }
            return makeCurrent();
        }

        public boolean makeCurrent() {
            return surface != EGL14.EGL_NO_SURFACE && EGL14.eglMakeCurrent(display, surface, surface, context);
        }

        /**
         * Returns the EGL error, EGL_SUCCESS (12288) if none.
         */
        public int swapBuffers() {
            if (surface == EGL14.EGL_NO_SURFACE) {
                return EGL14.EGL_BAD_SURFACE;
            }
            // eglGetError is read right after the failed call, before anything else can replace
            // the error.
            return EGL14.eglSwapBuffers(display, surface) ? EGL14.EGL_SUCCESS : EGL14.eglGetError();
        }

        public void release() {
            if (surface != EGL14.EGL_NO_SURFACE) {
                // The surface is unbound first, since EGL defers destroying a surface that is
                // still current.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, surface);
                surface = EGL14.EGL_NO_SURFACE;
            }
            if (ownsContext && context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context);
                context = EGL14.EGL_NO_CONTEXT;
                ownsContext = false;
            }
        }
    }

    /** A texture of the subclass's own, 0 when it has none. */
    protected int mTextureId = 0;
}

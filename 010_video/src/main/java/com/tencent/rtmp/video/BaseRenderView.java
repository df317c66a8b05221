package com.tencent.rtmp.video;

import gl.render.image.filter.core.ScreenRenderer;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tencent.rtmp.TXLog;

import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A SurfaceView with its own render thread and EGL context. The thread runs the tasks given to
 * runOnRenderThread in order, then calls the render callbacks: onSurfaceCreated once the context
 * has a window surface, onSurfaceChanged on a new size, and onDrawFrame continuously (render mode
 * 1) or once per requestFrame (mode 0). The subclass swaps the buffers itself and reports the
 * result through getEglError. The context outlives the window surface, so GL objects made on it
 * survive while the view has no surface.
 */
public abstract class BaseRenderView extends SurfaceView implements SurfaceHolder.Callback, GLSurfaceView.Renderer {

    private static final String TAG = "BaseRenderView";

    protected int surfaceWidth = 0;
    protected int surfaceHeight = 0;
    protected int videoWidth = 0;
    protected int videoHeight = 0;
    protected ScreenRenderer displayFilter;
    // The context exists.
    protected boolean eglInitialized = false;
    // The window surface exists and is the context's target.
    protected boolean surfaceAvailable = false;

    /**
     * Guards every field below it, plus eglInitialized and surfaceAvailable. lock.wait/notifyAll
     * signal changes to the render loop.
     */
    private final Object lock = new Object();
    private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
    private Thread renderThread;
    private EglCore viewEgl;
    private EGLSurface windowSurface = EGL14.EGL_NO_SURFACE;
    private boolean hasSurface = false;
    private boolean sizeChanged = false;
    /**
     * Starts true, so the first surface draws once even in mode 0.
     */
    private boolean frameRequested = true;
    private boolean exit = false;
    private int mode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private int width = 0;
    private int height = 0;

    public BaseRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        // The thread starts at once and waits until a task or a surface arrives.
        startRenderThread();
    }

    private void startRenderThread() {
        renderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                guardedRun();
            }
        }, "BaseRenderThread");
        renderThread.start();
    }

    /**
     * True once the render thread has a context, so that a task it runs can draw.
     */
    public boolean isRenderReady() {
        synchronized (lock) {
            // Turns false as soon as detach sets exit, even while the thread still holds the
            // context.
            return eglInitialized && !exit;
        }
    }

    public void runOnRenderThread(Runnable task) {
        synchronized (lock) {
            tasks.add(task);
            lock.notifyAll();
        }
    }

    /**
     * 0 draws once per requestFrame, 1 draws continuously (GLSurfaceView's RENDERMODE values).
     */
    public void applyRenderMode(int renderMode) {
        synchronized (lock) {
            mode = renderMode;
            lock.notifyAll();
        }
    }

    public void requestFrame() {
        synchronized (lock) {
            frameRequested = true;
            lock.notifyAll();
        }
    }

    /**
     * On the render thread: makes the view's window surface and context current again.
     */
    public void makeCurrent() {
        if (viewEgl != null && windowSurface != EGL14.EGL_NO_SURFACE) {
            viewEgl.makeCurrent(windowSurface);
        }
    }

    /**
     * On the render thread: keeps the context current without a window surface.
     */
    public void detachCurrent() {
        if (viewEgl != null) {
            viewEgl.makeCurrent(EGL14.EGL_NO_SURFACE);
        }
    }

    /**
     * Shows what was drawn on the window surface; returns the EGL error, EGL_SUCCESS if none.
     */
    public int swapBuffers() {
        if (viewEgl == null || windowSurface == EGL14.EGL_NO_SURFACE) {
            return EGL14.EGL_BAD_SURFACE;
        }
        // eglGetError is read right after the failed swap, before another EGL call can reset it.
        return viewEgl.swapBuffers(windowSurface) ? EGL14.EGL_SUCCESS : EGL14.eglGetError();
    }

    /**
     * The EGL error of the frame just drawn. A lost surface is made again, a lost context too.
     */
    protected int getEglError() {
        // The base always reports success, so only a subclass error makes the loop drop the
        // surface.
        return EGL14.EGL_SUCCESS;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (lock) {
            hasSurface = true;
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
     * Returns once the render thread has let go of the surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (lock) {
            hasSurface = false;
            lock.notifyAll();
            // The holder's surface is invalid once this returns, so it waits for
            // releaseWindowSurface. The wait is skipped on the render thread itself, which would
            // otherwise wait on itself, and when the thread is dead.
            while (surfaceAvailable && renderThread.isAlive() && Thread.currentThread() != renderThread) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // On interrupt it returns without waiting and keeps the interrupt flag set.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * A view attached again after it was detached gets a new render thread.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Thread old;
        synchronized (lock) {
            // Only a thread told to exit is replaced; a running one is kept.
            old = exit ? renderThread : null;
        }
        if (old != null) {
            try {
                // The join happens outside the lock, because the exiting thread takes the lock to
                // release EGL.
                old.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            synchronized (lock) {
                exit = false;
                startRenderThread();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        synchronized (lock) {
            // The exiting thread releases the surface and context on its way out; this does not
            // wait for it.
            exit = true;
            lock.notifyAll();
        }
        super.onDetachedFromWindow();
    }

    private void guardedRun() {
        while (true) {
            Runnable task;
            boolean create = false;
            boolean change = false;
            boolean draw = false;
            int w;
            int h;
            synchronized (lock) {
                if (exit) {
                    break;
                }
                // Each pass runs at most one task. Surface work waits until the task queue is
                // empty.
                task = tasks.poll();
                // A surface the holder destroyed is released before anything else.
                if (task == null && !hasSurface && surfaceAvailable) {
                    releaseWindowSurface();
                }
                if (task == null && hasSurface && !surfaceAvailable) {
                    create = createWindowSurface();
                    // A new window surface always gets an onSurfaceChanged, even at the same size.
                    sizeChanged = sizeChanged || create;
                }
                w = width;
                h = height;
                if (task == null && surfaceAvailable) {
                    change = sizeChanged;
                    sizeChanged = false;
                    // A zero size never draws, but a pending request is still consumed.
                    draw = w > 0 && h > 0 && (frameRequested || mode == GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                    frameRequested = false;
                }
                if (task == null && !create && !change && !draw) {
                    try {
                        // Every setter calls notifyAll, so any change wakes this.
                        lock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop, and the EGL objects are released below.
                        break;
                    }
                    continue;
                }
            }
            if (task != null) {
                // Tasks run outside the lock, so they may call runOnRenderThread or requestFrame.
                task.run();
                continue;
            }
            // The window surface is made current again, because a task or callback may have left
            // another surface current.
            makeCurrent();
            if (create) {
                onSurfaceCreated(null, null);
            }
            if (change) {
                onSurfaceChanged(null, w, h);
            }
            if (draw) {
                onDrawFrame(null);
                int error = getEglError();
                if (error != EGL14.EGL_SUCCESS) {
                    TXLog.e(TAG, "swap failed, EGL error 0x" + Integer.toHexString(error));
                    synchronized (lock) {
                        // The next pass makes the surface again if hasSurface is still true. A
                        // lost context is also dropped and remade in createWindowSurface.
                        releaseWindowSurface();
                        if (error == EGL14.EGL_CONTEXT_LOST) {
                            releaseContext();
                        }
                    }
                }
            }
        }
        synchronized (lock) {
            // Under the lock, so releaseWindowSurface wakes a waiting surfaceDestroyed.
            releaseWindowSurface();
            releaseContext();
        }
    }

    /**
     * Under the lock: the context (made once) with a window surface on the holder's surface.
     */
    private boolean createWindowSurface() {
        try {
            // The context is made once and kept across window surfaces.
            if (viewEgl == null) {
                viewEgl = new EglCore(null, 0);
                eglInitialized = true;
            }
            windowSurface = viewEgl.createWindowSurface(getHolder());
            viewEgl.makeCurrent(windowSurface);
            surfaceAvailable = true;
        } catch (RuntimeException e) {
            TXLog.e(TAG, "create EGL surface failed: " + e.toString());
            // Clearing hasSurface stops retries until the next surfaceCreated.
            hasSurface = false;
        }
        return surfaceAvailable;
    }

    private void releaseWindowSurface() {
        if (viewEgl != null && windowSurface != EGL14.EGL_NO_SURFACE) {
            // The surface is unbound before it is destroyed.
            viewEgl.makeCurrent(EGL14.EGL_NO_SURFACE);
            viewEgl.releaseSurface(windowSurface);
        }
        windowSurface = EGL14.EGL_NO_SURFACE;
        surfaceAvailable = false;
        // Wakes surfaceDestroyed, which waits for surfaceAvailable to turn false.
        lock.notifyAll();
    }

    private void releaseContext() {
        if (viewEgl != null) {
            viewEgl.release();
            viewEgl = null;
        }
        eglInitialized = false;
    }
}

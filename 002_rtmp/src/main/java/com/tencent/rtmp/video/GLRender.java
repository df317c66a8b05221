/*
 * Runs an OpenGL ES render loop on its own HandlerThread. requestRender starts a renderFrame loop
 * that reposts itself and, while frames are flagged ready, paces drawing to a capped fps. Each
 * drawn frame clears the screen, lets the attached filter draw, and swaps the EGL window surface
 * with a presentation timestamp. frameReady is guarded by the instance monitor because other
 * threads set it, and most other state is reached through tasks posted to the render thread.
 * releaseSync stops the loop, frees the filter, surface and EGL core on that thread, then quits
 * its looper.
 */
package com.tencent.rtmp.video;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

public class GLRender
{
    private static final String TAG = GLRender.class.getSimpleName();
    
    public interface ResultCallback
    {
        void onResult(int result);
    }
    
    /**
     * Called on the render thread just before each buffer swap, with the same nanosecond value
     * that is given to setPresentationTime.
     */
    public interface FrameListener
    {
        void onFrame(long timestampInNanos);
    }
    
    private Handler handler;
    private EglCore eglCore;
    private WindowSurface windowSurface;
    private GlFilter filter;
    private int textureId = -1;
    private int fps = 25;
    private ResultCallback callback;
    private boolean frameReady = false;
    private boolean stopped = true;
    private FrameListener frameListener = null;
    private Runnable pendingTask;
    private Object lock = new Object();
    
    public GLRender()
    {
        HandlerThread handlerThread = new HandlerThread("TXGLRender");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        this.stopped = false;
    }
    
    /**
     * makeCurrent binds the new context to the calling thread, so this must run on the render
     * thread (for example through post) for renderFrame's GL calls to reach this surface. The old
     * window surface is released before the EglCore it was created from.
     */
    final boolean setSurface(Surface surface)
    {
        if (surface == null) return false;
        callback = null;
        if (windowSurface != null)
        {
            windowSurface.release();
            windowSurface = null;
        }
        if (eglCore != null)
        {
            eglCore.release();
            eglCore = null;
        }
        eglCore = new EglCore(1);
        windowSurface = new WindowSurface(eglCore, surface);
        windowSurface.makeCurrent();
        return true;
    }
    
    /**
     * The GL viewport applies to whichever context is current on the calling thread, so this
     * belongs on the render thread as well.
     */
    public final void setViewport(int w, int h)
    {
        GLES20.glViewport(0, 0, w, h);
        if (filter != null)
        {
            filter.setSize(w, h);
        }
    }
    
    public final void setFrameListener(FrameListener listener)
    {
        this.frameListener = listener;
    }
    
    public final void requestRender()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                renderFrame();
            }
        });
    }
    
    /**
     * The parameter shadows the callback field. A null callback fails the instanceof test, so it
     * is simply skipped. The result is -1 when f is null and 0 on success, and any previous filter
     * is released before f replaces it.
     */
    final boolean attachFilter(ResultCallback callback, GlFilter f)
    {
        if (f == null)
        {
            if (callback instanceof ResultCallback)
            {
                callback.onResult(-1);
            }
            return false;
        }
        if (filter != null)
        {
            filter.release();
            filter = null;
        }
        filter = f;
        if (callback instanceof ResultCallback)
        {
            callback.onResult(0);
        }
        return true;
    }
    
    public final GlFilter getFilter()
    {
        return filter;
    }
    
    final boolean release()
    {
        boolean bRet = false;
        try
        {
            bRet = releaseSync();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            bRet = false;
        }
        return bRet;
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT) private boolean releaseSync() throws InterruptedException
    {
        // Setting stopped makes the next renderFrame return before it reposts itself, which ends
        // the loop.
        stopped = true;
        synchronized (this)
        {
            frameReady = false;
        }
        callback = null;
        final Runnable releaseTask = new Runnable()
        {
            @Override
            public void run()
            {
                pendingTask = null;
                if (filter != null)
                {
                    filter.release();
                    filter = null;
                }
                
                if (windowSurface != null)
                {
                    windowSurface.release();
                    windowSurface = null;
                }
                
                if (eglCore != null)
                {
                    eglCore.release();
                    eglCore = null;
                }
            }
        };
        // On the render thread itself, waiting would deadlock, so the teardown runs inline.
        if (Looper.myLooper() == handler.getLooper())
        {
            releaseTask.run();
            handler.getLooper().quitSafely();
        } else
        {
            // The caller holds lock while posting and quitting, and wait() gives it up. This means
            // the task's notify cannot run before the caller is waiting. quitSafely still delivers
            // messages that are already due, so the posted teardown runs before the looper stops.
            synchronized (lock)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        releaseTask.run();
                        synchronized (lock)
                        {
                            lock.notify();
                        }
                    }
                });
                handler.getLooper().quitSafely();
                lock.wait();
            }
        }
        // After this, post and setFps see a null handler and do nothing.
        handler = null;
        return true;
    }
    
    public final void post(Runnable runnable)
    {
        if (handler != null)
        {
            handler.post(runnable);
        }
    }
    
    private long frameCount = 0;
    private long lastFrameTime = 0;
    
    /**
     * Runs on the render thread so it cannot change fps or the counters partway through a
     * renderFrame. Values are clamped, so 0 becomes 1 and 45 becomes 30, and pacing restarts from
     * the next frame.
     */
    public final void setFps(final int fps)
    {
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    GLRender.this.fps = fps;
                    if (GLRender.this.fps <= 0)
                    {
                        GLRender.this.fps = 1;
                    } else if (GLRender.this.fps > 30)
                    {
                        GLRender.this.fps = 30;
                    }
                    lastFrameTime = 0;
                    frameCount = 0;
                }
            });
        }
    }
    
    public final void setFrameReady(boolean frameReady)
    {
        synchronized (this)
        {
            this.frameReady = frameReady;
        }
    }
    
    /**
     * Reposts itself every 1 ms and draws only when the pacing allows, so the fps cap is enforced
     * by skipping iterations.
     */
    private void renderFrame()
    {
        if (stopped)
        {
            return;
        }
        if (handler != null)
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    renderFrame();
                }
            }, 1);
        }
        // While no frame is ready, the counters reset to now, so the first ready frame has
        // expectTime 0 and draws at once.
        synchronized (this)
        {
            if (!frameReady)
            {
                frameCount = 0;
                lastFrameTime = System.nanoTime();
                return;
            }
        }
        long currentNano = System.nanoTime();
        
        long timeLapse = currentNano - lastFrameTime;
        // frameCount frames are allowed per elapsed time since lastFrameTime. At fps 25 with
        // frameCount 5, expectTime is 5 * 1e9 / 25 = 200,000,000 ns, so a sixth frame waits until
        // 200 ms have passed.
        long expectTime = frameCount * 1000L * 1000L * 1000L / fps;
        if (timeLapse < expectTime)
        {
            return;
        }
    
        // When lastFrameTime is 0, timeLapse equals the current time, so pacing starts from now.
        // Once more than a second has elapsed, the window restarts, which keeps frameCount and the
        // expectTime product small.
        if (lastFrameTime == 0)
        {
            lastFrameTime = timeLapse;
        } else if (timeLapse > 1000L * 1000L * 1000L)
        {
            frameCount = 0;
            lastFrameTime = System.nanoTime();
        }
        frameCount++;
        
        // When set, this task runs in place of this frame's drawing.
        if (pendingTask != null)
        {
            pendingTask.run();
            return;
        }
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        
        final int texture = this.textureId;
        if (filter != null)
        {
            filter.draw(texture);
        }
        // The timestamp is taken after the filter draws, so the listener and EGL see the same
        // value for this frame.
        if (windowSurface != null)
        {
            currentNano = System.nanoTime();
            if (frameListener != null)
            {
                frameListener.onFrame(currentNano);
            }
            windowSurface.setPresentationTime(currentNano);
            windowSurface.swapBuffers();
        }
        
    }
    
    /**
     * Pairs one EGLSurface with the EglCore that created it. width and height are -1 while no
     * surface exists.
     */
    public class EglSurfaceBase
    {
        protected EglCore eglCore;
        private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
        protected int width = -1;
        protected int height = -1;
    
        protected EglSurfaceBase(EglCore eglCore)
        {
            this.eglCore = eglCore;
        }
        
        /**
         * Creates a window surface.
         * <p>
         *
         * @param surface May be a Surface or SurfaceTexture.
         */
        public final void createSurface(Object surface)
        {
            // Only one EGL surface per object is allowed. releaseSurface resets the field to
            // EGL_NO_SURFACE, which lets createSurface be called again.
            if (this.eglSurface != EGL14.EGL_NO_SURFACE)
            {
                throw new IllegalStateException("surface already created");
            }
            this.eglSurface = eglCore.createWindowSurface(surface);
        }
        
        /**
         * Release the EGL surface.
         */
        public final void releaseSurface()
        {
            eglCore.releaseSurface(this.eglSurface);
            this.eglSurface = EGL14.EGL_NO_SURFACE;
            this.height = this.width = -1;
        }
        
        /**
         * Makes our EGL context and surface current.
         */
        public final void makeCurrent()
        {
            eglCore.makeCurrent(this.eglSurface);
        }
        
        /**
         * Swaps buffers to publish the current frame.
         *
         * @return false on failure
         */
        public final boolean swapBuffers()
        {
            // A failed swap is logged and reported through the return value rather than thrown.
            boolean result = eglCore.swapBuffers(this.eglSurface);
            if (!result)
            {
                Log.d("EglSurfaceBase", "WARNING: swapBuffers() failed");
            }
            return result;
        }
        
        /**
         * Sends the presentation time stamp to EGL.  Time is expressed in nanoseconds.
         */
        public final void setPresentationTime(long nsecs)
        {
            eglCore.setPresentationTime(this.eglSurface, nsecs);
        }
    }
    
    /**
     * ownsSurface is always set to true here, so release() also releases the Android Surface
     * passed in by the caller.
     */
    public final class WindowSurface extends EglSurfaceBase
    {
        private Surface surface;
        private boolean ownsSurface;
        
        /**
         * Associates an EGL surface with the native window surface.
         * <p>
         * The Surface is owned by this object and released when release() is called.
         */
        public WindowSurface(EglCore eglCore, Surface surface)
        {
            super(eglCore);
            createSurface(surface);
            this.surface = surface;
            ownsSurface = true;
        }
        
        
        /**
         * Releases any resources associated with the EGL surface (and, if configured to do so,
         * with the Surface as well).
         */
        public final void release()
        {
            // The EGL surface is released before the Android Surface it wraps.
            releaseSurface();
            if (surface != null)
            {
                if (ownsSurface)
                {
                    surface.release();
                }
                surface = null;
            }
        }
    }
}

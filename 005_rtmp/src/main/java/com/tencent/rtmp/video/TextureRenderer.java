/*
 * Drives video rendering onto an Android TextureView from a dedicated GL thread. A RenderThread
 * sets up EGL on the view's SurfaceTexture, calls prepareRender to build a Renderer, then loops:
 * run every queued task, draw if a frame is marked dirty, and swap buffers. Public setters on the
 * caller's thread only enqueue Runnables, so renderer, viewport and EGL changes happen on the
 * render thread between frames. TextureView callbacks track the view size, start or rebind the
 * thread's surface, and may keep the view's SurfaceTexture alive across view destruction so it can
 * be reattached. The renderer reports finished frames through onFinished, which sets frameDirty.
 */
package com.tencent.rtmp.video;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class TextureRenderer implements TextureView.SurfaceTextureListener, TXRtmpApi.FinishListener {
    public static String TAG = TextureRenderer.class.getSimpleName();

    /*================================未处理的Render任务排队相关=======================================*/
    private final Queue<Runnable> taskQueue;
    /**
     * Last size given to setRenderSize, kept so a viewport built later for a new view or surface
     * can be given the same value.
     */
    private int renderWidth;
    private int renderHeight;
    /*=================================================================================================*/

    // TextureView 销毁时保留了 savedTexture，需要重新挂回
    private boolean surfaceRetained = false;

    /**
     * Contract for the active frame renderer: createRender picks the implementation, which is then
     * fed the URL, asked for its SurfaceTexture, told to draw, cleared and released, all from the
     * render thread.
     */
    public interface Renderer {
        public void setUrl(String url);
        public SurfaceTexture getSurfaceTexture();
        public boolean isReady();
        public void release();
        public void drawFrame();
        public void clearLastFrame(boolean force);
    }

    /**
     * Size of the view in pixels, written by view callbacks and read on the render thread for
     * glViewport and the viewport.
     */
    private int viewWidth;
    private int viewHeight;
    private String streamUrl = "";

    private TXRtmpApi.SurfaceTextureListener listener;

    /**
     * Chooses the renderer class in createRender: true gives SurfaceTextureRenderer, false gives
     * SwFrameRenderer.
     */
    private boolean hwDecode = false;
    private Renderer renderer;
    private TextureView textureView = null;
    private GlViewport viewport;
    private RenderThread renderThread;

    // 有frame需要抛上来刷新
    private boolean frameDirty = false;

    /**
     * The view's SurfaceTexture as captured in prepareRender; onSurfaceTextureDestroyed compares
     * against it to decide whether to keep the texture.
     */
    private SurfaceTexture savedTexture;

    public TextureRenderer(TextureView textureView) {
        TXLog.w(TAG, "vrender init video render");
        // build objs
        this.textureView = textureView;

        taskQueue = new LinkedList<Runnable>();

        // set listeners
        if (this.textureView != null) {
            viewport = new GlViewport(textureView);
            this.textureView.setSurfaceTextureListener(this);
            // A view that already has its texture will not report availability for it again, so
            // the size is read and the thread is started here instead.
            if (this.textureView.isAvailable()) {
                this.viewWidth = this.textureView.getWidth();
                this.viewHeight = this.textureView.getHeight();
                startRenderThread();
            }
        }
    }

    /**
     * Puts a retained texture back on the view when the view now holds a different one; the
     * texture swap needs API 16 (JELLY_BEAN) or later. The listener is re-registered in every
     * case, which undoes the null listener set by stopRender.
     */
    public final void attachSurface() {
        if(savedTexture != null && surfaceRetained && textureView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (!savedTexture.equals(textureView.getSurfaceTexture())) {
                    textureView.setSurfaceTexture(savedTexture);
                    TXLog.w(TAG, "vrender: startrender set texture @" + savedTexture);
                    surfaceRetained = false;
                }
            }
        }
        if (null != textureView)
            textureView.setSurfaceTextureListener(this);
    }

    /**
     * Only enqueues; the task runs on the render thread the next time renderFrame drains the
     * queue, or never if stopRender clears the queue first.
     */
    private void post(Runnable task) {
        synchronized (taskQueue) {
            taskQueue.add(task);
        }
    }

    public final void setListener(TXRtmpApi.SurfaceTextureListener listener) {
        try {
            TXLog.w(TAG, "vrender: set mListener " + listener);
            this.listener = listener;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* 设置是否硬件解码，如果需要切换，将销毁已有renderer并重新创建 */
    public final void setHwDecode(final boolean hwDecode) {
        // The comparison and the swap happen inside the task, so the current renderer is released
        // on the render thread, where its GL resources are current.
        post(new Runnable() {
            @Override
            public void run() {
                boolean shouldChange = (TextureRenderer.this.hwDecode != hwDecode);
                // 需要创建render,但是最开始还没有创建
                if (shouldChange || TextureRenderer.this.renderer == null) {
                    TXLog.w(TAG, "vrender: set hwdec change");
                    TextureRenderer.this.hwDecode = hwDecode;

                    TXLog.w(TAG, "vrender: release render");
                    if(TextureRenderer.this.renderer != null)
                        TextureRenderer.this.renderer.release();
                    TextureRenderer.this.renderer = null;

                    createRender(TextureRenderer.this);
                }
            }
        });
    }

    /* 创建Renderer */
    private void createRender(TXRtmpApi.FinishListener listener) {
        TXLog.w(TAG, "vrender: create render");
        if (hwDecode)
            renderer = new SurfaceTextureRenderer(listener);
        else
            renderer = new SwFrameRenderer(listener);
        renderer.setUrl(streamUrl);
        renderer.isReady();
        // The listener hears about the renderer's SurfaceTexture with the current view size only
        // when both exist, so a renderer without a texture sends no notification.
        if (this.listener != null && renderer != null && renderer.getSurfaceTexture() != null) {
            this.listener.onSurfaceTextureReady(renderer.getSurfaceTexture(), viewWidth, viewHeight);
        }
    }

    /* 更新视频View */
    public final void setVideoView(final TextureView view) {
        // A null view is ignored, so this method cannot be used to detach the current view;
        // stopRender does that.
        if (null == view)
            return;

        // Before the render thread exists, nothing else touches these fields, so the view is
        // switched directly on the caller's thread and the thread is started if the view is ready.
        if (null == renderThread) {
            if (textureView != view) {
                textureView = view;
                viewport = new GlViewport(textureView);
                textureView.setSurfaceTextureListener(this);
            }

            if (textureView.isAvailable()) {
                viewWidth = textureView.getWidth();
                viewHeight = textureView.getHeight();
                startRenderThread();
            }
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    // True when the new view differs from the current one; view is known not to be
                    // null here because of the check at the top.
                    boolean update = (TextureRenderer.this.textureView == null && view != null)
                            || (TextureRenderer.this.textureView != null && !TextureRenderer.this.textureView.equals(view));
                    TXLog.w(TAG, "vrender: set video view @old=" + TextureRenderer.this.textureView + ",new=" + view);
                    if (update) {
                        TextureRenderer.this.textureView = view;
                        if (null != TextureRenderer.this.textureView) {
                            TextureRenderer.this.viewWidth = TextureRenderer.this.textureView.getWidth();
                            TextureRenderer.this.viewHeight = TextureRenderer.this.textureView.getHeight();
                            // A fresh viewport for the new view is given the stored render size
                            // and the new view size at once, because the earlier setters only
                            // reached the old viewport.
                            TextureRenderer.this.viewport = new GlViewport(TextureRenderer.this.textureView);
                            TextureRenderer.this.viewport.setRenderSize(TextureRenderer.this.renderWidth, TextureRenderer.this.renderHeight);
                            TextureRenderer.this.viewport.setViewSize(TextureRenderer.this.viewWidth, TextureRenderer.this.viewHeight);
                            TextureRenderer.this.textureView.setSurfaceTextureListener(TextureRenderer.this);
                            if (TextureRenderer.this.textureView.isAvailable()) {
                                if (null != TextureRenderer.this.renderThread) {
                                    // Moves the EGL window surface to the new view's texture; this
                                    // runs inside a task, so it is on the thread that owns the EGL
                                    // context.
                                    TextureRenderer.this.renderThread.initSurface(
                                            TextureRenderer.this.textureView.getSurfaceTexture()
                                    );
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /* 更新拉流URL */
    public final void setStreamUrl(final String url) {
        // Stored at once so a renderer created later by createRender starts with this URL; an
        // existing renderer gets it on the render thread.
        this.streamUrl = url;
        post(new Runnable() {
            @Override
            public void run() {
                TXLog.w(TAG, "vrender: set stream url");
                if (TextureRenderer.this.renderer != null) {
                    TextureRenderer.this.renderer.setUrl(url);
                }
            }
        });
    }

    /* 旋转 */
    public final void setRotation(final int rotation) {
        post(new Runnable() {
            @Override
            public void run() {
                if (TextureRenderer.this.viewport != null)
                    TextureRenderer.this.viewport.setRotation(rotation);
            }
        });
    }

    /* 渲染尺寸 */
    public final void setRenderSize(final int width, final int height) {
        post(new Runnable() {
            @Override
            public void run() {
                // Saved as well as forwarded so setVideoView and onSurfaceTextureAvailable can
                // apply it to a viewport that does not exist yet.
                TextureRenderer.this.renderWidth = width;
                TextureRenderer.this.renderHeight = height;
                if (TextureRenderer.this.viewport != null)
                    TextureRenderer.this.viewport.setRenderSize(width, height);
            }
        });
    }

    /* 渲染模式 */
    public final void setFillMode(final int mode) {
        post(new Runnable() {
            @Override
            public void run() {
                if (TextureRenderer.this.viewport != null)
                    TextureRenderer.this.viewport.setFillMode(mode);
            }
        });
    }

    /* 清空last frame */
    public final void clearLastFrame(final boolean force) {
        post(new Runnable() {
            @Override
            public void run() {
                TXLog.w(TAG, "vrender: clear last frame " + force);
                if (TextureRenderer.this.renderer != null) {
                    TextureRenderer.this.renderer.clearLastFrame(force);
                }
                if (TextureRenderer.this.viewport != null)
                    TextureRenderer.this.viewport.clearLastFrame(force);
                synchronized (TextureRenderer.this) {
                    // Forces one more draw, so the cleared state reaches the screen even if no new
                    // frame arrives.
                    TextureRenderer.this.frameDirty = true;
                }
            }
        });
    }

    private void startRenderThread() {
        // The thread holds only a weak reference, so it does not keep this object reachable; once
        // this object is collected, finalize stops the loop.
        renderThread = new RenderThread(new WeakReference<>(this));
        renderThread.start();
        TXLog.w(TAG, "vrender: start render thread");
    }

    /**
     * Drops the view, viewport, renderer and listener, and clears pending tasks so none of them
     * runs against the released renderer. The renderer is released by a task queued after that
     * clear, so it goes on the render thread between frames. The render thread itself keeps running.
     */
    public final void stopRender(boolean force) {
        TXLog.w(TAG, "vrender: stop render");
        try {
            if (textureView != null)
                textureView.setSurfaceTextureListener(null);
            textureView = null;

            // The viewport is cleared on the caller's thread here, not through the queue, because
            // the queue is emptied next.
            if (viewport != null)
                viewport.clearLastFrame(force);
            viewport = null;

            taskQueue.clear();
            post(new Runnable() {
                @Override
                public void run() {
                    if (renderer != null)
                        renderer.release();
                    renderer = null;
                }
            });
            // Forgetting the saved texture means a later destroy of the view's texture is no
            // longer retained.
            savedTexture = null;

            listener = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void show() {
        try {
            TXLog.w(TAG, "vrender: show ");
            // Runs directly on the caller's thread, not through the task queue.
            if (viewport != null) viewport.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* 在GL线程下调用，创建renderer */
    public final void prepareRender() {
        if (textureView != null && textureView.isAvailable()) {
            // Recording the view's current texture lets onSurfaceTextureDestroyed keep exactly
            // this texture alive.
            savedTexture = textureView.getSurfaceTexture();
        }
        if (viewport != null)
            viewport.setViewSize(viewWidth, viewHeight);
        createRender(this);
    }

    /* Render任务相关 */
    private static boolean runNextTask(Queue<Runnable> taskQueue) {
        Runnable next;
        synchronized (taskQueue) {
            if (taskQueue.isEmpty()) {
                return false;
            }
            next = taskQueue.poll();
        }
        if (null == next)
            return false;
        // The task runs after the lock is released, so threads calling post are not blocked while
        // it executes.
        next.run();

        return true;
    }

    /**
     * 执行排队的任务，有新帧时绘制
     */
    private boolean renderFrame() {
        // run task
        while (runNextTask(taskQueue));
        // Checking and clearing under the same monitor as onFinished means a frame marked dirty
        // after the clear is drawn on the next pass, not lost.
        synchronized (TextureRenderer.this) {
            if (!frameDirty)
                return false;
            else
                frameDirty = false;
        }

        // The GL viewport always covers the whole view; how the video is fitted inside it is up to
        // the renderer and GlViewport.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        if(renderer != null)
            this.renderer.drawFrame();
        // True only when a draw pass happened; RenderThread swaps buffers only then.
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        TXLog.w(TAG, "vrender: texture available @" + surface);
        // ensure size change
        viewWidth = width;
        viewHeight = height;

        // When a texture was kept on destroy, the saved one is put back on the view, which needs
        // API 16 or later, and the render thread keeps drawing into it, so no EGL rebind is
        // queued.
        if(savedTexture != null && surfaceRetained){
            if(textureView != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (!savedTexture.equals(textureView.getSurfaceTexture())) {
                        textureView.setSurfaceTexture(savedTexture);
                        textureView.requestLayout();
                        TXLog.w(TAG, "vrender: set texture @" + savedTexture);
                    }
                }
            }
        } else {
            // Without a retained texture, the first availability starts the thread; later ones
            // queue a rebind of the EGL surface to the view's new texture plus a refresh of the
            // viewport sizes.
            if (null == renderThread)
                startRenderThread();
            else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != renderThread)
                            renderThread.initSurface(textureView.getSurfaceTexture());
                        if (viewport != null) {
                            viewport.setViewSize(viewWidth, viewHeight);
                            viewport.setRenderSize(renderWidth, renderHeight);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, final int width, final int height) {
        TXLog.w(TAG, "vrender: texture size change new:" + width + "," + height
                + " old:" + viewWidth + "," + viewHeight);
        // Stored at once for glViewport in renderFrame; the viewport is updated through the queue
        // so it changes only on the render thread.
        viewWidth = width;
        viewHeight = height;
        // 在 render thread 中执行
        post(new Runnable() {
            @Override
            public void run() {
                if (viewport != null)
                    viewport.setViewSize(viewWidth, viewHeight);
            }
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        try {
            // surface is the method argument; savedTexture may be null, and equals(null) is false,
            // so the texture is then released.
            if (!surface.equals(savedTexture)) {
                TXLog.w(TAG, "vrender: release suface when texture destroy @" + surface
                        + "," + savedTexture);
                surfaceRetained = false;
                return true;
            } else {
                surfaceRetained = true;
                TXLog.w(TAG, "vrender: retain suface when texture destroy @" + surface
                        + "," + savedTexture);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the comparison throws, the texture is handed back to TextureView for release.
            return true;
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        TXLog.w(TAG, "vrender: quit render thread when finalize");
        try {
            if (renderThread != null) {
                renderThread.stopRunning();
                renderThread = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void onFinished() {
        synchronized (this) {
            frameDirty = true;
        }
    }

    public final TextureView getVideoView() {
        return textureView;
    }

    /*=============================================================================================*/

    static final class RenderThread extends Thread {

        /**
         * Loop flag set at the start of run and cleared by stopRunning.
         */
        private boolean running = false;
        private EGL10 egl;
        private EGLDisplay eglDisplay;
        private EGLSurface eglSurface;
        private EGLContext eglContext;
        private EGLConfig eglConfig;

        /**
         * Weak, so the thread alone does not keep the owner reachable; when it is collected,
         * tryRender returns false on every pass.
         */
        private WeakReference<TextureRenderer> ownerRef;
        /**
         * The texture the current EGL surface was built on, held weakly; initSurface compares
         * against it to skip a rebind onto the same texture.
         */
        private WeakReference<SurfaceTexture> textureRef;
        private Surface surface;

        RenderThread(WeakReference<TextureRenderer> owner) {
            ownerRef = owner;
        }

        @Override
        public final void run() {
            // All EGL state stays on this thread: setup, the draw loop, queued tasks that call
            // initSurface, and teardown.
            setName("TXVideoRenderThread " + getId());

            try {
                running = true;

                // If the owner is already gone, EGL setup is skipped.
                TextureRenderer render = ownerRef.get();
                if (null != render) {
                    /*初始化EGL相关*/
                    egl = (EGL10) EGLContext.getEGL();
                    eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

                    // egl version
                    egl.eglInitialize(eglDisplay, new int[2]);

                    // choose config
                    this.chooseEglConfig();

                    // get textureview for initing egl
                    if (render.textureView != null)
                        if (render.textureView.getSurfaceTexture() != null) {
                            // Both the texture reference and the Surface come from the same view
                            // texture, so a later initSurface with this texture is a no-op.
                            this.textureRef = new WeakReference<>(render.textureView.getSurfaceTexture());
                            surface = new Surface(render.textureView.getSurfaceTexture());
                        }

                    // egl surface
                    this.eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surface, null);

                    // egl context
                    int[] attribList = {
                            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                            EGL10.EGL_NONE
                    };
                    // The attribute list asks for an OpenGL ES 2.0 context, matching the ES2
                    // renderable type required in chooseEglConfig.
                    this.eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, attribList);

                    // bind context to current thread
                    TXLog.w(TAG, "vrender: init egl @context=" + eglContext + ",surface=" + eglSurface);
                    try {
                        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
                            throw new RuntimeException("GL error:" + GLUtils.getEGLErrorString(egl.eglGetError()));
                        }
                        // The context must be current on this thread before prepareRender builds
                        // the renderer and before any GL call in renderFrame.
                        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                            throw new RuntimeException("GL Make current Error" + GLUtils.getEGLErrorString(egl.eglGetError()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    TextureRenderer r = ownerRef.get();
                    if (null != r)
                        r.prepareRender();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                while (running) {
                    // The buffer swap happens only after a pass that drew, so idle passes do not
                    // present anything.
                    if (this.tryRender()) {
                        if (egl != null && eglDisplay != null && this.eglSurface != null) {
                            egl.eglSwapBuffers(eglDisplay, this.eglSurface);
                        }
                    }
                }

                /*反初始化EGL相关*/
                egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroyContext(eglDisplay, eglContext);
                egl.eglDestroySurface(eglDisplay, eglSurface);
                egl.eglTerminate(eglDisplay);
                textureRef = null;
                if (null != surface)
                    surface.release();
                surface = null;
                TXLog.w(TAG, "vrender: uninit egl @context=" + eglContext + ",surface=" + eglSurface);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final void stopRunning() {
            // Only clears the flag; the loop ends after its current pass and the EGL teardown then
            // runs on the render thread.
            running = false;
        }

        /**
         * Sleeping 5 ms per pass caps the loop near 200 passes per second, so at most about 200
         * draws per second. Exceptions are logged and count as no draw.
         */
        private boolean tryRender() {
            try {
                Thread.sleep(5);
                if (null != this.ownerRef) {
                    TextureRenderer owner = ownerRef.get();
                    if (null != owner) {
                        return owner.renderFrame();
                    } else {
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return false;
        }

        /**
         * Requests one config with 8 bits each of red, green, blue and alpha, no depth or stencil,
         * ES2 renderable. When EGL matches none, configsNum[0] is 0 and eglConfig becomes null.
         */
        private void chooseEglConfig() {
            int[] configsNum = new int[1];
            EGLConfig[] configs = new EGLConfig[1];
            int[] configSpec = {
                    EGL14.EGL_RENDERABLE_TYPE,
                    EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 0, EGL14.EGL_STENCIL_SIZE, 0, EGL14.EGL_NONE
            };
            if (!egl.eglChooseConfig(eglDisplay, configSpec, configs, 1, configsNum)) {
                throw new IllegalArgumentException("Failed to choose config:" + GLUtils.getEGLErrorString(egl.eglGetError()));
            }
            eglConfig = configsNum[0] > 0 ? configs[0] : null;
        }

        /**
         * Runs on the render thread through queued tasks. It unbinds and destroys the current
         * window surface, builds a new one on the given texture and makes the existing context
         * current on it, so GL objects made earlier stay valid.
         */
        public final void initSurface(SurfaceTexture texture) {
            try {
                // 防止二次初始化造成的问题
                if (null != this.textureRef && this.textureRef.get() == texture) {
                    TXLog.w(TAG, "vrender: ignore initSurface @" + texture);
                    return;
                }

                // 反初始化前一个
                try {
                    egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                    // The surface is set to EGL_NO_SURFACE after destruction so it is not
                    // destroyed twice.
                    if (this.eglSurface != EGL10.EGL_NO_SURFACE) {
                        egl.eglDestroySurface(eglDisplay, this.eglSurface);
                        this.eglSurface = EGL10.EGL_NO_SURFACE;
                    }
                    TXLog.w(TAG, "vrender: destroy surface sucess @context=" + eglContext + ",surface=" + this.eglSurface);
                } catch (Exception e) {
                    TXLog.w(TAG, "vrender: destroy surface fail @context=" + eglContext + ",surface=" + this.eglSurface);
                    e.printStackTrace();
                }

                // Recorded before the new surface is created, so the next call with the same
                // texture is skipped even if creation below fails.
                this.textureRef = new WeakReference<>(texture);

                // 重新初始化
                // surface
                this.surface = new Surface(texture);
                this.eglSurface = egl.eglCreateWindowSurface(eglDisplay, this.eglConfig, this.surface, null);

                // bind context to current surface
                if (this.eglSurface == null || this.eglSurface == EGL10.EGL_NO_SURFACE) {
                    throw new RuntimeException("GL error:" + GLUtils.getEGLErrorString(egl.eglGetError()));
                }
                if (!egl.eglMakeCurrent(eglDisplay, this.eglSurface, this.eglSurface, eglContext)) {
                    throw new RuntimeException("GL Make current Error" + GLUtils.getEGLErrorString(egl.eglGetError()));
                }
                TXLog.w(TAG, "vrender: init surface sucess @context=" + eglContext + ",surface=" + this.eglSurface);
            } catch (Exception e) {
                TXLog.w(TAG, "vrender: init surface fail @context=" + eglContext + ",surface=" + this.eglSurface);
                e.printStackTrace();
            }
        }
    }
}

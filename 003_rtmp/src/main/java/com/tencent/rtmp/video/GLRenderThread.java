/*
 * Drives drawing on its own HandlerThread named TXGLRender. initEgl creates an EglCore and
 * WindowSurface and makes them current, setFilter installs the GlFilter, and startRenderLoop
 * starts a loop that re-posts itself every millisecond and draws when a frame is due. Texture id
 * and frame rate changes are posted to the handler, while the drawing flag is guarded by this
 * object's monitor. makeCurrent binds the context to the calling thread, so initEgl or setSurface
 * must run on the handler thread, for example through post. stopRender tears everything down there
 * and waits for it.
 */
package com.tencent.rtmp.video;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

public class GLRenderThread {
	private static final String TAG = GLRenderThread.class.getSimpleName();

	private Handler handler;
	private int textureId = -1;
	private boolean drawing = false;
	private int frameRate = 25;
	private long lastFrameTime = 0;
	private long frameCount = 0;

	private EglCore eglCore;
	private WindowSurface windowSurface;
	private Runnable pendingRender;
	private GlFilter filter;

	private RenderCallback callback;

	private Object lock = new Object();
	private boolean quitting = true;
	private boolean continuous = true;

	public interface RenderCallback {
		void onStatus(int statusType, int errorCode);
	}

	public GLRenderThread() {
		HandlerThread glThread = new HandlerThread("TXGLRender");
		glThread.start();
		handler = new Handler(glThread.getLooper());

		quitting = false;
	}

	final boolean setSurface(Surface surface) {
		return initEgl(null, null, surface);
	}

	public final void setViewport(final int surfaceWidth, final int surfaceHeight) {
		GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
		if (filter != null)
			filter.onOutputSizeChanged(surfaceWidth, surfaceHeight);
	}

	public final void startRenderLoop() {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				renderLoop();
			}
		});
	}

	// Reschedules itself every millisecond and draws once the next frame is due.
	private void renderLoop() {
		// Once quitting is set no new iteration is scheduled, so the loop dies out.
		if(quitting) return;

		// Rescheduling comes before the drawing check, so the loop keeps polling while drawing is
		// off and resumes by itself once setDrawing(true) is called.
		if (handler != null)
			handler.postDelayed(new Runnable() {
				@Override
				public final void run() {
					renderLoop();
				}
			}, 1);

		synchronized (this) {
			if (!drawing)
				return;
		}

		long now = System.nanoTime();
		// Frame n is due n/frameRate seconds after lastFrameTime; at 25 fps, frame 3 is due 3 *
		// 1,000,000,000 / 25 = 120,000,000 ns in. Because frameCount is a long, the product is
		// computed in long and does not overflow int.
		if (now - lastFrameTime >= (frameCount * 1000 * 1000 * 1000) / frameRate) {
            // On the first due frame after a reset, lastFrameTime becomes now, anchoring the
            // timeline. frameCount is 0 then, so the threshold is 0 and that frame draws at once.
            if(lastFrameTime == 0) lastFrameTime = now - lastFrameTime;

			++frameCount;
			// A pending render, when set, replaces drawFrame for that frame.
			if (pendingRender != null) {
				pendingRender.run();
				return;
			}
			drawFrame();
		}
	}

	/**
	 * A null surface only reports status 0 with -1 and returns false, leaving any existing EGL
	 * objects in place. A null callback is allowed, since instanceof is false for null.
	 */
	final boolean initEgl(RenderCallback callBackHandler, EGLContext sharedContext, Surface surface) {

		if (surface == null) {
			if (callBackHandler instanceof RenderCallback)
				callBackHandler.onStatus(0, -1);
			return false;
		}

        callback = callBackHandler;

        // The old window surface is released before its EglCore, since the surface was made from
        // that core.
        if (windowSurface != null) {
            windowSurface.releaseWithSurface();
            windowSurface = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }

		eglCore = new EglCore(sharedContext, 1);
		windowSurface = new WindowSurface(eglCore, surface);
		windowSurface.makeCurrent();

		if (callBackHandler instanceof RenderCallback)
			callBackHandler.onStatus(0, 0);
		return true;
	}

	/**
	 * Status type 3 reports the result: -1 with no change for a null filter, and 0 after the old
	 * filter is destroyed and the new one installed.
	 */
	final boolean setFilter(RenderCallback callBackHandler,
                            final GlFilter filter) {

		if (filter == null) {
			if (callBackHandler instanceof RenderCallback)
				callBackHandler.onStatus(3, -1);
			return false;
		}

        if (this.filter != null) {
            this.filter.destroy();
            this.filter = null;
        }
        this.filter = filter;

		if (callBackHandler instanceof RenderCallback)
			callBackHandler.onStatus(3, 0);

		return true;
	}

	public final void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}

	public final GlFilter getFilter() {
		return filter;
	}

	final boolean stopRender() {

		try {
			return quitAndWait();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
	}

    @TargetApi(Build.VERSION_CODES.KITKAT)
	private boolean quitAndWait() throws InterruptedException {
		quitting = true;
		synchronized (this) {
			// Clearing drawing makes queued requestDraw runnables return without touching EGL.
			drawing = false;
		}
		callback = null;
		// The teardown is posted while this thread holds lock, so its notify can only run after
		// wait has released the monitor and cannot be missed.
		synchronized (lock) {
			handler.post(new Runnable() {
				public final void run() {
					pendingRender = null;
					if(filter != null) {
                        filter.destroy();
                        filter = null;
                    }
					if(windowSurface != null) {
                        windowSurface.releaseWithSurface();
                        windowSurface = null;
                    }
					if(eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }

					synchronized (lock) {
						lock.notify();
					}
				}
			});
            // quitSafely lets the teardown, already due in the queue, run before the looper stops.
            handler.getLooper().quitSafely();

			lock.wait();
		}
		handler = null;

		return true;
	}

	public final void post(Runnable runnable) {
		if (handler != null)
			handler.post(runnable);
	}


	/**
	 * The rate is clamped to 1..30 on the handler thread, so 0 becomes 1 and 60 becomes 30. The
	 * frame clock is reset so the loop re-anchors at the new rate.
	 */
	public final void setFrameRate(final int frameRate) {
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					GLRenderThread.this.frameRate = frameRate;
					if(GLRenderThread.this.frameRate <= 0)
						GLRenderThread.this.frameRate = 1;
					else if(GLRenderThread.this.frameRate > 30)
						GLRenderThread.this.frameRate = 30;
					lastFrameTime = 0;
					frameCount = 0;
				}
			});
		}
	}

	/**
	 * Draws right away on the handler thread, outside the frame clock, unless drawing is off.
	 */
	public final void requestDraw() {
		if (handler != null)
			handler.post(new Runnable() {
				public final void run() {
					synchronized (GLRenderThread.this) {
						if (!drawing)
							return;
					}
					drawFrame();
				}
			});
	}

	private void drawFrame() {

		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
				| GLES20.GL_DEPTH_BUFFER_BIT);

		// textureId stays -1 until the update posted by setTextureId has run.
		int texId = textureId;

		if (filter != null)
			filter.draw(texId);

		// The presentation time is set before swapBuffers so that it applies to the frame being
		// submitted.
		windowSurface.setPresentationTime(System.nanoTime());
		windowSurface.swapBuffers();
	}

	public final void setDrawing(boolean drawing) {
		synchronized (this) {
			this.drawing = drawing;
		}
	}

	public final void setTextureId(final int textureId) {
		if (handler != null)
			handler.post(new Runnable() {
				public final void run() {
                    GLRenderThread.this.textureId = textureId;
				}
			});
	}

    /**
     * Wraps one EGLSurface from an EglCore; EGL_NO_SURFACE and sizes of -1 mean that no surface
     * exists.
     */
    public class EglSurfaceBase {
        protected EglCore eglCore;
        private EGLSurface eglSurface;
        protected int surfaceWidth;
        protected int surfaceHeight;

        protected EglSurfaceBase(EglCore eglCore) {
            this.eglSurface = EGL14.EGL_NO_SURFACE;
            this.surfaceWidth = -1;
            this.surfaceHeight = -1;
            this.eglCore = eglCore;
        }

        public final void createWindowSurface(Object surface) {
            // Each instance holds one window surface; creating a second one without releaseSurface
            // throws.
            if (this.eglSurface != EGL14.EGL_NO_SURFACE)
                throw new IllegalStateException("surface already created");
            this.eglSurface = this.eglCore.createWindowSurface(surface);
        }

        public final void releaseSurface() {
            this.eglCore.releaseSurface(this.eglSurface);
            this.eglSurface = EGL14.EGL_NO_SURFACE;
            this.surfaceHeight = -1;
            this.surfaceWidth = -1;
        }

        public final void makeCurrent() {
            this.eglCore.makeCurrent(this.eglSurface);
        }

        public final boolean swapBuffers() {
            boolean result = this.eglCore.swapBuffers(this.eglSurface);
            if (!result)
                Log.d("EglSurfaceBase", "WARNING: swapBuffers() failed");
            return result;
        }

        public final void setPresentationTime(long nsecs) {
            this.eglCore.setPresentationTime(this.eglSurface, nsecs);
        }
    }

    /**
     * The constructor always sets ownsSurface to true, so releaseWithSurface also releases the
     * Android Surface it was given.
     */
    public final class WindowSurface extends EglSurfaceBase {
        private Surface surface;
        private boolean ownsSurface;

        public WindowSurface(EglCore eglCore, Surface surface) {
            super(eglCore);
            this.createWindowSurface(surface);
            this.surface = surface;
            this.ownsSurface = true;
        }


        public final void releaseWithSurface() {
            this.releaseSurface();
            if (this.surface != null) {
                if (this.ownsSurface) this.surface.release();

                this.surface = null;
            }
        }
    }
}

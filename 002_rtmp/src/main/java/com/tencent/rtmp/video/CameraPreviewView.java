/*
 * Shows the camera preview on a GL surface and feeds the same processed frames to an encoder path.
 * Camera frames arrive in an OES texture through a SurfaceTexture, and each onDrawFrame pass runs
 * them through MainFilter, the optional BeautyFilter, WatermarkFilter and a custom listener. The
 * result goes to frameRecorder and, with hardware encoding, to an EGL surface on the encoder's
 * input Surface, then is drawn to the screen by rendererChain. Most public setters post Runnables
 * to taskQueue, which the GL thread drains at the top of each frame while the camera runs. Camera
 * open and close requests go through queueEvent instead, and sessionGeneration drops stale ones. A
 * config applied before the surface exists is held in startPending until onSurfaceChanged.
 */
package com.tencent.rtmp.video;

import gl.render.image.filter.core.ImageOrientation;
import gl.render.image.filter.core.ScreenRenderer;
import gl.render.image.filter.core.TextureIds;
import gl.render.image.filter.core.util.TextureCoords;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.tencent.liteav.data_report.TXDRApi;
import com.tencent.liteav.data_report.TXDRDef;
import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.video.CameraManager.CameraConfig;
import com.tencent.rtmp.video.HwEncoderCameraInput.HwEncoderParams;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Two queues feed the GL thread. postTask tasks run only inside onDrawFrame while isCameraRunning
 * is true, so they wait while the camera is stopped. queueEvent runs them whatever the camera
 * state, which is why opening and closing use it.
 */
public class CameraPreviewView extends TXGLSurfaceView implements Camera.AutoFocusCallback, GLSurfaceView.Renderer {
	static final String LOG_TAG = CameraPreviewView.class.getSimpleName();
	private Context context;
	/**
	 * Bound to the main looper, so visibility changes and the touch-focus indicator run on the UI
	 * thread.
	 */
	Handler mainHandler;

	/**
	 * Rewritten in openCamera to match displayRotation, then handed to rendererChain.updateLayout
	 * for the screen pass.
	 */
	final FloatBuffer texCoordBuffer;
	SurfaceTexture surfaceTexture;
	/**
	 * Set on the GL thread by a task that frameAvailableListener posts; until then onDrawFrame
	 * sleeps and draws nothing.
	 */
	boolean firstFrameReceived      = false;
	/**
	 * Filled from surfaceTexture.getTransformMatrix on every drawn frame and given to mainFilter.
	 */
	private float[] texMatrix;
	private final FloatBuffer vertexBuffer;

	/**
	 * Taken from cameraManager.getCamera in openCamera and set to null on teardown; zoom, exposure
	 * and focus calls read it from the caller's thread.
	 */
	Camera camera;
	/**
	 * Becomes true only after startPreview succeeds at the end of openCamera; every teardown path
	 * sets it back to false.
	 */
	boolean isCameraRunning         = false;
	/**
	 * 1 after a successful open, 0 after teardown; queued open requests return early when it is
	 * not 0.
	 */
	int cameraState                 = 0;
	CameraConfig config             = new CameraConfig();
	CameraManager cameraManager     = new CameraManager();

	private SurfaceH264Encoder encoder;
	private Surface encoderInputSurface;

	/**
	 * Static, so the "overload with no beauty" error is logged at most once per process, across
	 * all views.
	 */
	private static boolean overloadReported = false;
	private long reportTimeA        = 0;
	private long reportTimeB        = 0;

	HwEncoderCameraInput frameRecorder;
	/**
	 * Holds the result of the last view-surface swap, returned by afterSwapBuffer and reset to
	 * EGL_SUCCESS on release.
	 */
	private int lastSwapResult      = EGL14.EGL_SUCCESS;
	ScreenRenderer rendererChain;

	MainFilter mainFilter;            // step1:镜像,缩放,旋转;OES->2D;2D->2D
	BeautyFilter beautyFilter;        // step2:美颜
	private WatermarkFilter watermarkFilter;      // step3:水印
	boolean greenScreenReverse;

	boolean greenScreenEnabled;

	/**
	 * Degrees. 0 and 180 keep the preview width and height for layout; 90 and 270 swap them.
	 */
	int displayRotation = 0;
	int surfaceWidth = 0;
	int surfaceHeight = 0;
	int previewWidth = 0;
	int previewHeight = 0;

	private boolean initialFlag   = true;

	float aspectRatio;          //宽高比
	/**
	 * Divisor in the frame throttle. setTargetFps keeps it in 1..30, and openCamera copies
	 * config.fps into it.
	 */
	int targetFps                 = 1;
	private boolean autoAdjustEnabled   = false;
	private boolean usmEnabled          = true;

	int oesTextureId = -1;                  // 相机OES纹理id
	private int outputTexture = 0;
	private float fpsRatio = 0.75f;                 //fps阈值比例, 实际帧率低于 fpsRatio * targetFps 时视为过载

	/**
	 * frameCount and fpsWindowStart form a measuring window of at most about two seconds; a start
	 * of 0 means the next accepted frame opens a new window.
	 */
	long frameCount = 0;
	long fpsWindowStart = 0;

	/**
	 * Guarded by its own monitor in postTask, runNextTask and setTorch.
	 */
	private final Queue<Runnable> taskQueue;
	/**
	 * Non-null only while a hardware encoder surface exists; created in startEncoder and released
	 * in releaseEncoder or releaseResources.
	 */
	TXGLSurfaceView.EglHelper eglHelper;
	private TXRtmpApi.EncoderCallback recordListener = null;
	private TXLivePusher.VideoCustomProcessListener videoProcessListener;

	private FrameSink extraFilterA;
	private FrameSink extraFilterB;
	private FrameSink extraFilterC;

	/**
	 * Kept so openCamera can apply the watermark and alpha again after every reopen.
	 */
	Bitmap watermarkBitmap = null;
	float watermarkAlpha = 0.5f;

	private int unusedCounter = 2;

	private long[] frameTimestamps = new long[10];

	/**
	 * 为true时, 在onSurfaceChanged中启动相机.
	 */
	private boolean startPending = false;

	/**
	 * 前端设置了配置, 用户有可能期望相机得到开启, 所以要根据此标志判断
	 */
	private boolean configApplied = false;

	/**
	 * Runs on the GL thread when the EGL surface is made: a transparent clear color and no depth
	 * test, since every pass is a flat 2D quad.
	 */
	@Override
	public void onSurfaceCreated(javax.microedition.khronos.opengles.GL10  gl10, javax.microedition.khronos.egl.EGLConfig eglConfig) {
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);              // GL_DEPTH_TEST      A test that compares incoming pixel depth to the depth stored within the depth buffer
	}

	/**
	 * Runs on the GL thread. The size update goes to taskQueue, while a pending start goes through
	 * queueEvent so it runs even with the camera stopped.
	 */
	@Override
	public void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 gl10, final int width, final int height) {
		// Only runs once onDrawFrame drains the queue, which needs a running camera, so the new
		// size reaches rendererChain after the camera starts.
		postTask(new Runnable(){

					@Override
					public final void run() {
						surfaceWidth = width;
						surfaceHeight = height;
						if (!isCameraRunning){
							return;
						}
						rendererChain.setOutputSize(surfaceWidth, surfaceHeight);
						// Front camera output needs an inverted mirror flag: front with mirror
						// false gives flip true; back with mirror true gives flip true.
						boolean flip = config.cameraInfo.frontCamera ? !config.mirror :config.mirror;
						if (displayRotation == 0 || displayRotation == 180) {
							rendererChain.updateLayout(previewWidth, previewHeight, surfaceWidth, surfaceHeight, texCoordBuffer, false, flip, false);
						} else {
							rendererChain.updateLayout(previewHeight, previewWidth, surfaceWidth, surfaceHeight, texCoordBuffer, true, flip, false);
						}
					}
				}
		);

		// Same monitor as applyConfig, closeCamera and surfaceCreated, so startPending and
		// sessionGeneration change together.
		synchronized (this) {
			if (startPending) {
				// A pending start with no bound surface cannot continue, so it stops with an
				// exception.
				if(!isSurfaceBind()) {

					throw new RuntimeException("Fatal Error While Start Publishing!");
				}

				startPending = false;
				// Bumping the counter makes any earlier queued open see a newer generation and
				// skip its openCamera call.
				sessionGeneration ++;
				final int generation = sessionGeneration;

				queueEvent(new Runnable() {
					@Override
					public void run() {
						// Tears down a running session first, so the reopen starts from released
						// GL objects and a reset cameraManager.
						if (isCameraRunning) {
							isCameraRunning = false;
							camera = null;
							cameraManager.reset();
							CameraPreviewView.this.releaseResources();
							firstFrameReceived = false;
							cameraState = 0;
						}

						// The view's lock, which applyConfig and closeCamera hold as they bump
						// sessionGeneration.
						synchronized (CameraPreviewView.this) {
							// A later applyConfig or closeCamera has bumped the counter, so this
							// request is stale and only the teardown above takes effect.
							if (generation != sessionGeneration) {
								return;
							}
						}

						// The state is 1 only if another request already opened the camera after
						// this teardown; opening again would find it in use.
						if (cameraState != 0) {
							return;
						}

						openCamera();
					}
				});
			}
		}

		GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
	}

	/**
	 * Asks for an RGBA 8888 config with a 16-bit depth buffer and no stencil. Continuous render
	 * mode keeps onDrawFrame looping, which is what drains taskQueue.
	 */
	public CameraPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2);
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setRenderer(this);
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		this.context = context;
		mainHandler = new Handler(this.context.getMainLooper());
		taskQueue = new LinkedList<Runnable>();
		// Direct buffers in native byte order, 4 bytes per float, as GLES20 vertex pointers need;
		// each is rewound to position 0 after filling.
		vertexBuffer = ByteBuffer.allocateDirect(TextureCoords.VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(TextureCoords.VERTICES).position(0);
		texCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.TEXTURE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Starts at NORMAL orientation; openCamera replaces it by displayRotation.
		texCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.NORMAL, false, true)).position(0);
		texMatrix = new float[16];
	}

	/**
	 * Session counter read and written only under the view's monitor; each open or close request
	 * captures it to detect newer requests.
	 */
	private int sessionGeneration = 0;
	/**
	 * Stores a copy of the config, so later changes by the caller do not reach the running
	 * session, and sets configApplied for surfaceCreated. With a bound surface it queues a
	 * teardown and reopen; otherwise it leaves the start to onSurfaceChanged.
	 */
	public final void applyConfig(CameraConfig config) {
		synchronized (this) {
			configApplied = true;
			this.config = config.copy();
			this.config.context = context;

			if (isSurfaceBind()) {
				sessionGeneration ++;
				final int generation = sessionGeneration;
				queueEvent(new Runnable() {
					@Override
					public void run() {
						if (isCameraRunning) {
							isCameraRunning = false;
							camera = null;
							cameraManager.reset();
							CameraPreviewView.this.releaseResources();
							firstFrameReceived = false;
							cameraState = 0;
						}
						synchronized (CameraPreviewView.this) {
							if (generation != sessionGeneration) {
								return;
							}
						}
						if (cameraState != 0) {
							return;
						}
						openCamera();
					}
				});

			}
            /*
                surface尚未绑定时, 记录下待启动状态
             */
			else {
				// Consumed in onSurfaceChanged, which then queues the open itself.
				startPending = true;
			}
		}
	}

	/**
	 * Rebuilds the hardware encoder on the GL thread. startEncoder releases any old encoder first,
	 * and its exceptions, such as an API level below 18, are only printed.
	 */
	public final void restartEncoder() {
		postTask(new Runnable() {
			@Override
			public void run() {
				if (!isCameraRunning) {
					return;
				}
				try {
					startEncoder();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Ends the encoder stream and frees its Surface and EGL surface on the GL thread; the preview
	 * keeps running.
	 */
	public final void stopEncoder() {
		postTask(new Runnable() {
			@Override
			public void run() {
				if (!isCameraRunning) {
					return;
				}
				try {
					releaseEncoder();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Ties startPending to configApplied, so a surface created after closeCamera does not reopen
	 * the camera, while one created after applyConfig does.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (this) {
			if (true == configApplied) {
				startPending = true;
			} else {
				startPending = false;
			}
		}
		super.surfaceCreated(holder);
	}
	/**
	 * The teardown is queued for the GL thread before the superclass handles destruction; it does
	 * nothing when no camera is running.
	 */
	@Override
    public void surfaceDestroyed(SurfaceHolder holder) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if (isCameraRunning) {
					isCameraRunning = false;
					camera = null;
					cameraManager.reset();
					CameraPreviewView.this.releaseResources();
					firstFrameReceived = false;
					cameraState = 0;
				}
			}
		});
        super.surfaceDestroyed(holder);
    }

	/**
	 * True only when the camera exists and reports both a positive maximum zoom index and zoom
	 * support.
	 */
	public final boolean isZoomSupported() {
		if (camera != null) {
			Camera.Parameters param = camera.getParameters();
			return (param.getMaxZoom() > 0 && param.isZoomSupported());
		} else {
			return false;
		}
	}

	public final int getMaxZoom() {
		if (camera != null) {
			return camera.getParameters().getMaxZoom();
		} else {
			return 0;
		}
	}

	/**
	 * Returns true only if the zoom index is within 0..getMaxZoom and setParameters does not
	 * throw; out-of-range values are logged and change nothing.
	 */
	public final boolean setZoom(int zoomvalue) {
		boolean bRet = false;
		if (camera != null) {
			Camera.Parameters param = camera.getParameters();
		if (param.getMaxZoom() > 0 && param.isZoomSupported()) {
			if (zoomvalue >= 0 && zoomvalue <= param.getMaxZoom()) {
				try {
					param.setZoom(zoomvalue);
					camera.setParameters(param);
					bRet = true;
				} catch (Exception e) {
					bRet = false;
					e.printStackTrace();
				}
			} else {
				TXLog.e(LOG_TAG, "invalid zoom value : " + zoomvalue + ", while max zoom is " + param.getMaxZoom());
				}
			} else {
				TXLog.e(LOG_TAG, "camera not support zoom!");
			}
		}
		return bRet;
	}

    /**
     * Clamps ratio to -1..1 and scales it by the maximum compensation index. setParameters is
     * still called when the device reports a zero bound, with unchanged parameters.
     */
    public final void setExposureCompensation(float ratio) {
		if (this.camera != null) {
			if (ratio > 1.0f) {
				ratio = 1.0f;
			}
			if (ratio < -1.0f) {
				ratio = -1.0f;
			}

			Camera.Parameters param = camera.getParameters();
			int min_exposure = param.getMinExposureCompensation();
			int max_exposure = param.getMaxExposureCompensation();
			if ( 0 == min_exposure || 0 == max_exposure) {
				TXLog.e(LOG_TAG, "camera not support setExposureCompensation!");
			} else {
				// Example: max 12, min -12, ratio 0.5 gives 6.0, sent as 6; ratio -0.5 gives -6.0,
				// which is within range.
				float wantedExposure = ratio * max_exposure;
				if ( wantedExposure <= max_exposure && wantedExposure >= min_exposure){
					TXLog.d(LOG_TAG, "camera setExposureCompensation: " + wantedExposure);
					param.setExposureCompensation((int) wantedExposure);
				}
			}
			try {
				camera.setParameters(param);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

    /**
     * Clearing configApplied stops a later surfaceCreated from re-arming startPending, and bumping
     * the generation cancels any open still queued; the teardown then runs on the GL thread.
     */
    public final void closeCamera() {
		synchronized (this) {
			configApplied = false;
			sessionGeneration++;
		}

		queueEvent(new Runnable() {
			@Override
			public void run() {
				if (isCameraRunning) {
					isCameraRunning = false;
					camera = null;
					cameraManager.reset();
					CameraPreviewView.this.releaseResources();
					firstFrameReceived = false;
					cameraState = 0;
				}
			}
		});
	}

	/**
	 * Clamps to 0..9 at once on the caller's thread. The filter gets the level times 0.78 (9
	 * becomes 7.02), and the brightness is pushed again with it.
	 */
	public final void setBeautyLevel(final int level) {
		if (level < 0) {
			config.beautyLevel = 0;
		} else if (level > 9) {
			config.beautyLevel = 9;
		} else {
			config.beautyLevel = level;
		}
		postTask(new Runnable() {
			@Override
			public void run() {
				if (!isCameraRunning) {
					return;
				}
				if (beautyFilter != null && level != -1) {
					beautyFilter.setBeautyLevel(config.beautyLevel * 0.78f);
                    beautyFilter.setBrightnessLevel(config.brightnessLevel);
				}
			}
		});
	}

	/**
	 * Same clamp and scaling as setBeautyLevel. Brightness 0 with beauty 0 and no green screen
	 * makes onDrawFrame skip the beauty pass entirely.
	 */
	public final void setBrightnessLevel(final int level) {
		if (level < 0) {
			config.brightnessLevel = 0;
		} else if (level > 9) {
			config.brightnessLevel = 9;
		} else {
			config.brightnessLevel = level;
		}
		postTask(new Runnable() {
			@Override
			public void run() {
				if (!isCameraRunning) {
					return;
				}
				if (beautyFilter != null && level != -1) {
					beautyFilter.setBeautyLevel(config.beautyLevel * 0.78f);
					beautyFilter.setBrightnessLevel(config.brightnessLevel);
				}
			}
		});
	}

	/**
	 * Affects only the hardware encoder; with no encoder the value is dropped.
	 */
	public final void setVideoBitrate(final int bitrate) {
		postTask(new Runnable() {
			@Override
			public void run() {
				if (!isCameraRunning) {
					return;
				}
				if (encoder != null) {
					encoder.setBitrate(bitrate);
				}
			}
		});

	}

	/**
	 * Stores the new size first. The software path resizes frameRecorder; the hardware path
	 * rebuilds the encoder so it picks up config.width and config.height. An exception during the
	 * rebuild releases the whole session.
	 */
	public final void setEncodeSize(final int width, final int height) {
		postTask(new Runnable() {
			@Override
			public void run() {
				if (!isCameraRunning) {
					return;
				}
				config.width = width;
				config.height = height;
				if (!config.hwEncode && frameRecorder != null) {
					frameRecorder.onOutputSizeChanged(width, height);
				}
				if (encoder == null) {
					return;
				}

				releaseEncoder();
				try {
					if (config.hwEncode) {
						startEncoder();
					}
				} catch (Exception e) {
					CameraPreviewView.this.releaseResources();
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Copies only fixedRateControl and hwEncode from newConfig. The encoder is always released.
	 * frameRecorder is rebuilt only when the encoding mode changes, and the encoder restarts only
	 * in hardware mode.
	 */
	public final void updateConfig(final CameraConfig newConfig) {
		postTask(new Runnable() {
			@Override
			public void run() {
				if (!isCameraRunning) {
					return;
				}
				releaseEncoder();
				config.fixedRateControl = newConfig.fixedRateControl;
				if (config.hwEncode != newConfig.hwEncode) {
					config.hwEncode = newConfig.hwEncode;
					if (frameRecorder != null) {
						frameRecorder.destroy();
						frameRecorder = null;
					}
					frameRecorder = new HwEncoderCameraInput();
					HwEncoderParams hwEncoderParams = new HwEncoderParams();
					hwEncoderParams.config = config;
					// A frameRecorder that fails to start takes the whole session down with it.
					if(!frameRecorder.init(hwEncoderParams)) {
						CameraPreviewView.this.releaseResources();
					}
				}

				try {
					if (config.hwEncode) {
						startEncoder();
					}
				} catch (Exception e) {
					CameraPreviewView.this.releaseResources();
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Applied only when a hardware encoder exists; otherwise the range is not stored either.
	 */
	public final void setBitrateRange(final int minBitrate, final int maxBitrate) {
		postTask(new Runnable() {
			@Override
			public void run() {
				if (!isCameraRunning) {
					return;
				}
				if (encoder != null) {
					config.maxBitrate = maxBitrate;
					config.minBitrate = minBitrate;
					encoder.applyBitrateRange(config);
				}
			}
		});
	}

	/**
	 * The flag changes at once. The filter follows on the next drained frame, since this is also
	 * called from onDrawFrame itself.
	 */
	private void setUsmEnabled(final boolean enabled) {
		this.usmEnabled = enabled;
		this.postTask(new Runnable() {
			@Override
			public void run() {
				if (beautyFilter != null) {
					beautyFilter.enableUSM(enabled);
				}
			}
		});
	}

	/**
	 * Only stored; it takes effect at the next openCamera or layout update, not on the running
	 * frame.
	 */
	public final void setRenderRotation(int rotation) {
		this.displayRotation = rotation;
	}

	/**
	 * The lens flag is flipped before reopening, so openCamera picks the other camera. Any failure
	 * leaves the camera stopped, and closed for the next start.
	 */
	public final void switchCamera() {
		postTask(new Runnable() {
			@Override
			public void run() {

				if (!isCameraRunning) {
					return;
				}

				try {
					// Both lens flags are flipped before the reopen, so openCamera reads the new
					// lens from config.
					config.cameraInfo.frontCamera = !config.cameraInfo.frontCamera;
					config.cameraSwitched =!config.cameraSwitched;
					TXRtmpApi.switchCamera(config.cameraInfo.frontCamera);
					// Cleared before openCamera, which throws if it finds a session already
					// running.
					isCameraRunning = false;
					cameraState = 0;
					releaseResources();
					cameraManager.reset();
					openCamera();
				} catch(Exception e) {
					e.printStackTrace();
					CameraPreviewView.this.releaseResources();
					isCameraRunning = false;
				}
			}
		});
	}

	/**
	 * Uses the taskQueue monitor so the check and the torch change do not interleave with postTask
	 * or runNextTask; returns false when no session runs.
	 */
	public final boolean setTorch(boolean on) {
		synchronized (taskQueue) {
			if (!isCameraRunning) {
				return false;
			}
			return cameraManager.setTorch(this, on);
		}
	}

	/**
	 * 5 ms pause for frames that draw nothing, so the continuous render loop does not spin.
	 */
	private static void sleepBriefly() {
		try {
			Thread.sleep(5);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void resetHook() {
	}

	public static void resetFilterHook(){
	}

	public static void stopFilterHook(){
	}

	public static void resumeHook() {
	}

	/**
	 * Per frame: drain tasks, wait for the first camera frame, throttle to targetFps, check for
	 * overload every two seconds, run the filter chain, feed the encoders, then draw to the
	 * screen.
	 */
	@Override
	public void onDrawFrame(javax.microedition.khronos.opengles.GL10 gl10) {
		// With no session, queued tasks stay in taskQueue until a later open succeeds.
		if (!isCameraRunning) {
			sleepBriefly();
			return;
		}

		while (runNextTask(taskQueue));

		// Tasks are drained before this check, so the first-frame task posted by
		// frameAvailableListener can set the flag on this same pass.
		if (!firstFrameReceived) {
			sleepBriefly();
			return ;
		}

		// 降帧
		long appStartTick = System.currentTimeMillis();
		// Throttle: frame n of a window may draw only after n*1000/targetFps ms. Example, 15 fps:
		// the 4th frame (frameCount 3) waits until 200 ms into the window. At a window start of 0
		// the difference is the full clock, so the first frame always passes.
		if (appStartTick - fpsWindowStart < frameCount * 1000 / targetFps) {
			sleepBriefly();
			return ;
		}

		// The first accepted frame of a window opens it.
		if (fpsWindowStart == 0) {
			fpsWindowStart = appStartTick;
		}

		frameCount ++;
		// 遇到帧率低时, 动态降低GPU负载
		if (appStartTick - fpsWindowStart > 2 * 1000) {
			// Overload steps, one per two-second window: first adjustDeviceOverload for small
			// outputs, then USM off, then beauty off, then brightness off, and last a single error
			// log.
			if (autoAdjustEnabled && autoAdjustFps()) {
				if (!adjustDeviceOverload()) {
					if (usmEnabled) {
						TXLog.w(LOG_TAG, "GPU overload! Auto adjusting.");
						setUsmEnabled(false);
					} else {
						if (config.beautyLevel != 0) {
							TXLog.w(LOG_TAG, "GPU overload! Closing face beauty.");
							config.beautyLevel = 0;
						} else {
							if (config.brightnessLevel != 0) {
								TXLog.w(LOG_TAG, "GPU overload! Closing all functions.");
								config.brightnessLevel = 0;
							} else {
								if (!overloadReported) {
									overloadReported = true;
									TXLog.e(LOG_TAG, "CPU/GPU overload with none beauty function. " + "Phone Details:" + Build.MANUFACTURER +"|" + Build.MODEL + "|API " + Build.VERSION.SDK_INT);
								}
							}
						}
					}
				}
			}
			// Every window is reset after two seconds, whether or not an overload was found.
			frameCount = 0;
			fpsWindowStart = 0;
		}

		// updateTexImage latches the newest camera frame into the OES texture, and its transform
		// matrix then reaches mainFilter.
		if (surfaceTexture != null) {
			surfaceTexture.updateTexImage();                        // 使用最新的帧填充纹理
			surfaceTexture.getTransformMatrix(texMatrix);
			mainFilter.setTexMatrix(texMatrix);
		}

		// In hardware mode the filter passes and frameRecorder draw with the encoder's EGL surface
		// current, so the following swap submits the frame to the encoder.
		if (config.hwEncode) {
			if (eglHelper != null) {
				eglHelper.makeCurrent();
			}
		}

		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// Filter passes run at the preview size; the viewport changes later for the encoder and
		// for the screen.
		GLES20.glViewport(0, 0, previewWidth, previewHeight);

		// 绘图流水线
		int inputTexture = oesTextureId;
		mainFilter.setTexMatrix(texMatrix);
		inputTexture = mainFilter.onDrawToTexture(inputTexture);
		// The beauty pass is skipped when beauty and brightness are both 0 and no green screen is
		// set.
		if (config.beautyLevel != 0 || config.brightnessLevel != 0 || greenScreenEnabled) {
			if (beautyFilter != null) {
				inputTexture = beautyFilter.onDrawToTexture(inputTexture);
			}
		}
		if (watermarkFilter != null) {
			inputTexture = watermarkFilter.onDrawToTexture(inputTexture);
		}

		// Read once into a local, since another thread may replace or clear the listener between
		// the check and the call.
		final TXLivePusher.VideoCustomProcessListener listener = this.videoProcessListener;
		if (listener != null){
			inputTexture = listener.onTextureCustomProcess(inputTexture, previewWidth, previewHeight);
		}

		outputTexture = inputTexture;

		// The recorder draws at the encode size, not the preview size.
		GLES20.glViewport(0, 0, config.width, config.height);    //显式的设置显示区域的大小
		frameRecorder.onDrawFrame(outputTexture);
		if (config.hwEncode) {
			if (eglHelper != null) {
				if (encoder != null) {
					// The timestamp is queued just before the swap that hands the frame to the
					// encoder surface.
					encoder.addTimestamp(System.nanoTime());
				}
				eglHelper.swapBuffers();
			}
		}

		if (config.hwEncode && eglHelper != null) {
			// The view's own surface becomes current again before the screen pass.
			makeCurrent();
		}

		GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
		rendererChain.draw(outputTexture);
		// The swap result is stored for afterSwapBuffer. EGL_SUCCESS is the success value that
		// startEncoder also checks against eglGetError.
		lastSwapResult =  swapBuffer();
	}

	/**
	 * Example: targetFps 20 with fpsRatio 0.75 gives a floor of 15; 28 frames in 2001 ms give 13,
	 * so the window counts as overloaded.
	 */
	private boolean autoAdjustFps() {
		return (int)(frameCount * 1000 / (System.currentTimeMillis() - fpsWindowStart)) < (int)(fpsRatio * targetFps);
	}

	/**
	 * Acts only when the shorter encode side is below 400, for example 360x640. It first turns USM
	 * off. If USM is already off and overloadFallback is set, it reopens the camera once and turns
	 * USM back on. It returns false when nothing was done, so onDrawFrame moves on to its own
	 * steps.
	 */
	private boolean adjustDeviceOverload() {
		boolean need = (config.width < config.height ? config.width : config.height) < 400;
		if(need) {
			if (usmEnabled) {
				TXLog.w(LOG_TAG, "GPU overload! Auto adjusting.");
				setUsmEnabled(false);
				return true;
			} else {
				if (!config.overloadFallback) {
					return false;
				}
				TXLog.w(LOG_TAG, "GPU overload! Auto adjusting.");
				postTask(new Runnable() {
					@Override
					public void run() {
						// Cleared before the running check, so the reopen is tried at most once
						// per config.
						config.overloadFallback = false;
						if (!isCameraRunning) {
							return;
						}
						try {
							isCameraRunning = false;
							releaseResources();
							cameraManager.reset();
							openCamera();
						} catch(Exception e) {
							e.printStackTrace();
							CameraPreviewView.this.releaseResources();
							isCameraRunning = false;
						}
					}
				});
				setUsmEnabled(true);
				return true;
			}
		}
		return false;
	}

	public final void setVideoProcessListener(TXLivePusher.VideoCustomProcessListener listener){
		this.videoProcessListener = listener;
	}

	/**
	 * Example: 60 becomes 30 and 0 becomes 1. The window is reset so the new rate is measured from
	 * zero. Ignored while the camera is stopped.
	 */
	public final void setTargetFps(final int fps) {
		postTask(new Runnable() {
			@Override
			public void run() {
				if (!isCameraRunning) {
					return;
				}
				targetFps = fps;
				if (targetFps <= 0) {
					targetFps = 1;
				} else if (targetFps > 30) {
					targetFps = 30;
				}
				fpsWindowStart = 0;
				frameCount = 0;
			}
		});
	}

	/**
	 * Returns the result stored after the last onDrawFrame swap.
	 */
	@Override
	protected int afterSwapBuffer() {
		return lastSwapResult;
	}

	/**
	 * Needs the GL thread, because it deletes textures and EGL surfaces. It frees the OES texture,
	 * the encoder, the recorder, each filter, the encoder surface, the EGL helper, the screen
	 * renderer and the SurfaceTexture, then tells the custom listener. Each step checks for null,
	 * so repeated calls are harmless.
	 */
	final void releaseResources() {
		try {
			lastSwapResult = EGL14.EGL_SUCCESS;
			greenScreenEnabled = false;
			if (oesTextureId != -1) {
				int[] oesTexture = new int[1];
				oesTexture[0] = oesTextureId;
				GLES20.glDeleteTextures(1, oesTexture, 0);
				oesTextureId = -1;
			}

			if (encoder != null) {
				encoder.signalEndOfStream();
				encoder = null;
			}
			if (frameRecorder != null) {
				frameRecorder.destroy();
				frameRecorder = null;
			}
			if (mainFilter != null) {
				mainFilter.destroy();
				mainFilter = null;
			}
			if (beautyFilter != null) {
				beautyFilter.destroy();
				beautyFilter = null;
			}
			if (watermarkFilter != null) {
				watermarkFilter.destroy();
				watermarkFilter = null;
			}

			if (extraFilterA != null) {
				extraFilterA = null;
			}
			if (extraFilterC != null) {
				extraFilterC = null;
			}
			if (extraFilterB != null) {
				extraFilterB = null;
			}
			if (encoderInputSurface != null) {
				encoderInputSurface.release();
				encoderInputSurface = null;
			}
			// The helper's surface is made current so its release acts on it; then the view's
			// surface is made current again when it has one.
			if (eglHelper != null) {
				eglHelper.makeCurrent();
				eglHelper.release();
				eglHelper = null;

				if (mHasDefaultSurface) {
					makeCurrent();
				}
			}
			if (rendererChain != null) {
				rendererChain.destroy();
				rendererChain = null;
			}
			if (surfaceTexture != null) {
				// The frame listener is removed before release, so no first-frame task is posted
				// for a dead texture.
				surfaceTexture.setOnFrameAvailableListener(null);
				surfaceTexture.release();
				surfaceTexture = null;
				firstFrameReceived = false;
			}

			final TXLivePusher.VideoCustomProcessListener listener = this.videoProcessListener;
			if(listener != null)
				listener.onTextureDestoryed();

		} catch (Exception e) {
			// If any step throws, every reference is dropped without further destroy calls, so the
			// next openCamera builds fresh objects, and the failure is reported.
			encoder = null;
			eglHelper = null;
			frameRecorder = null;
			mainFilter = null;
			beautyFilter = null;
			watermarkFilter = null;
			encoderInputSurface = null;
			rendererChain = null;
			surfaceTexture = null;
			firstFrameReceived = false;
			oesTextureId = -1;

			if (mHasDefaultSurface) {
				makeCurrent();
			}

			TXRtmpApi.reportEvt40003(2005, "BeautySurfaceView Destroy Fail",
					" Device:" + Build.MANUFACTURER + "|" + Build.MODEL +
							" bHWEncode:" + config.hwEncode +
							" Width:" + config.width +
							" Height:" + config.height +
							" videoBitRate:" + config.videoBitrate + "kbps" +
							" videoMinBitRate:" + config.minBitrate + "kbps" +
							" videoMaxBitRate:" + config.maxBitrate + "kbps" +
							" FPS:" + config.fps +
							" GOP:" + config.gop);
			e.printStackTrace();
		}
	}

	/**
	 * Releases any encoder it made before, then creates the hardware encoder and an EGL surface
	 * bound to its input Surface. Requires API 18, or it throws. It returns false, and does not
	 * throw, for a null encoder surface, a failed EGL surface creation or an EGL error. In those
	 * cases it clears eglHelper and encoderInputSurface but keeps the encoder object.
	 */
	final boolean startEncoder() throws Exception {
		boolean value = true;

		// Hardware encoding through an input Surface needs API 18 or higher.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			throw new RuntimeException("API levl is too low (HWEncode need " + Build.VERSION_CODES.JELLY_BEAN_MR2 + ", Current " + Build.VERSION.SDK_INT + ")");
		}

		releaseEncoder();
		encoder  = new SurfaceH264Encoder();
		try {
			eglHelper = new TXGLSurfaceView.EglHelper(new WeakReference<TXGLSurfaceView>(this));
			eglHelper.init(getEGLHelper());

			// The encoder's input Surface is built from config, and recordListener receives its
			// output.
			encoderInputSurface = encoder.startEncoderWithListener(config, recordListener);
			if (encoderInputSurface == null) {
				eglHelper = null;
				return false;
			}

			TXLog.w(LOG_TAG, "record:init video hw encoder listener:" + recordListener);
			if (!eglHelper.createSurface(encoderInputSurface)) {
				encoderInputSurface = null;
				eglHelper = null;
				return false;
			}

			// Checked after creating the surface; a nonzero error is thrown and lands in the catch
			// below, which returns false.
			int error = eglHelper.egl.eglGetError();
			if (error != EGL14.EGL_SUCCESS) {
				throw new RuntimeException(": EGL error: 0x" + Integer.toHexString(error));
			}
			value = true;
		} catch (Exception e) {
			e.printStackTrace();
			value = false;
			encoderInputSurface = null;
			eglHelper = null;
		}

		return value;
	}

	/**
	 * The mirror flag changes only while a session runs, but mainFilter and the screen layout are
	 * rebuilt whenever mainFilter exists. Example: orientation 90 with a 1280x720 preview gives
	 * 720x1280, aspect 0.5625.
	 */
	public final void setMirror(final boolean isMirror) {
		postTask(new Runnable() {
			@Override
			public void run() {
				int resultWidth, resultHeight;
				if (isCameraRunning) {
					if (null == config) {
						return;
					}
					config.mirror = isMirror;
				}

				if (null == mainFilter) {
					return;
				}
				resultWidth = (config.cameraInfo.orientation == 90 || config.cameraInfo.orientation == 270)?previewHeight:previewWidth;
				resultHeight = (config.cameraInfo.orientation == 90 || config.cameraInfo.orientation == 270)?previewWidth:previewHeight;

				mainFilter.onOutputSizeChanged(previewWidth, previewHeight);
				boolean flip = config.cameraInfo.frontCamera ? !config.mirror :config.mirror;
				mainFilter.scaleClipAndRotate(config.cameraInfo.clipX, config.cameraInfo.clipY, config.cameraInfo.orientation, null, ((resultWidth) / (float)(resultHeight)), flip, false);

				if (displayRotation == 0 || displayRotation == 180) {
					rendererChain.updateLayout(previewWidth, previewHeight, surfaceWidth, surfaceHeight, texCoordBuffer, false, flip, false);
				} else {
					rendererChain.updateLayout(previewHeight, previewWidth, surfaceWidth, surfaceHeight, texCoordBuffer, true, flip, false);
				}
			}
		});
	}

	/**
	 * Polls under the queue lock but runs the task outside it, so a task may call postTask;
	 * onDrawFrame's loop then runs that new task on the same pass.
	 */
	private static boolean runNextTask(Queue<Runnable> queue) {
		Runnable runnable;
		synchronized (queue) {
			if (queue.isEmpty()) {
				return false;
			} else {
				runnable = queue.poll();
				if (runnable == null) {// 防御
					return false;
				}
			}
		}

		runnable.run();
		return true;
	}

	/**
	 * Queued tasks run in FIFO order on the GL thread.
	 */
	protected final void postTask(Runnable task) {
		synchronized (taskQueue) {
			taskQueue.add(task);
		}
	}

	/**
	 * Coordinates and action are copied now, because the MotionEvent may be recycled after this
	 * returns. Returning false leaves the event unconsumed.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		final int actionMasked = event.getActionMasked();
		final int mEventX   = (int)event.getX();
		final int mEventY   = (int)event.getY();

		postTask(new Runnable() {

			@Override
			public void run() {

				if (!isCameraRunning) {
					return;
				}

				if (!config.cameraInfo.touchFocus) {
					return;
				}

				// Only a finger-down starts a focus; moves and lifts are ignored.
				if (actionMasked == MotionEvent.ACTION_DOWN) {
					focusAt(mEventX, mEventY, CameraPreviewView.this, true);
				}
			}
		});
		return false;
	}

	/**
	 * A failed autofocus is only logged; the camera keeps its parameters.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (!success) {
			Log.e(LOG_TAG, "Camera Focus Failed");
		}
	}

	/**
	 * Cancels any focus in progress, builds a square focus area and a square metering area 1.5
	 * times its size around the touch, maps both into camera coordinates, and starts autofocus.
	 * With notifyListener set, the UI indicator is shown too.
	 */
	private void focusAt(int x, int y, View view, boolean notifyListener) {

		Camera.Parameters cameraParams;
		try {
			camera.cancelAutoFocus();
			cameraParams = camera.getParameters();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		int viewWidth = view.getWidth();
		int viewHeight = view.getHeight();
		final Rect focusRect = getFocusArea(x, y, viewWidth, viewHeight, 1.f);
		final Rect meteringRect = getFocusArea(x, y, viewWidth, viewHeight, 1.5f);

		// touchFocusListener
		if (notifyListener && config.previewView instanceof TXCloudVideoView) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// 计算在view中的区域
					((TXCloudVideoView) config.previewView).onTouchFocus(focusRect.left, focusRect.top, focusRect.right - focusRect.left);
				}
			});
		}

		// focus
		if (config.cameraInfo.focusAreaSupported) {
			ArrayList<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
			// Weight 1000 is the top of the Camera.Area weight range; each list holds only this
			// one area.
			Camera.Area area = new Camera.Area(mapToFocusRect(viewWidth, viewHeight, focusRect), 1000);
			focusAreas.add(area);
			cameraParams.setFocusAreas(focusAreas);
		}

		// metering
		if (config.cameraInfo.meteringAreaSupported) {
			ArrayList<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
			Camera.Area area = new Camera.Area(mapToFocusRect(viewWidth, viewHeight, meteringRect), 1000);
			meteringAreas.add(area);
			cameraParams.setMeteringAreas(meteringAreas);
		}

		try {
			camera.setParameters(cameraParams);
			camera.autoFocus(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reused by mapToFocusRect, which resets it on every call; not shared across threads in the
	 * shown calls.
	 */
	private Matrix focusMatrix = new Matrix();

	// 将view中的矩形映射到相机对焦区域坐标系
	private Rect mapToFocusRect(int viewWidth, int viewHeight, Rect focusRect) {

		// Before the surface size is known, an empty rect is returned.
		if (surfaceHeight == 0 || surfaceWidth == 0) {
			return new Rect(0, 0, 0, 0);
		}
		float widthRatio = (float)viewWidth / surfaceWidth;
		float heightRatio = (float)viewHeight / surfaceHeight;
		// Picks the ratio that makes the scaled surface cover the view, as in a center crop.
		// Example: surface 720x1280, view 1080x1800: widthRatio 1.5 gives 1920 > 1800, so 1.5 is
		// used, giving 1080x1920.
		float scaleRatio = widthRatio * surfaceHeight > viewHeight ? widthRatio : heightRatio;
		float scaledWidth = scaleRatio * surfaceWidth;
		float scaledHeight = scaleRatio * surfaceHeight;

		focusMatrix.reset();
		// Camera areas span -1000..1000. The forward matrix mirrors for the front lens, rotates by
		// sensor orientation, scales 2000 units to the scaled surface, and moves the origin to its
		// center; inverting it maps surface pixels to camera units.
		focusMatrix.setScale(config.cameraInfo.frontCamera ? -1.0f : 1.0f, 1.0f);
		focusMatrix.postRotate(config.cameraInfo.orientation);
		focusMatrix.postScale(scaledWidth / 2000.f, scaledHeight / 2000.f);
		focusMatrix.postTranslate(scaledWidth / 2.f, scaledHeight / 2.f);
		focusMatrix.invert(focusMatrix);

		// The scaled surface overhangs the view equally on each side; adding half the overhang
		// turns view coordinates into surface coordinates. In the example above, top padding is
		// (1920 - 1800) / 2 = 60.
		float surfacePaddingHorz = (scaledWidth - viewWidth) / 2.f;
		float surfacePaddingVert = (scaledHeight - viewHeight) / 2.f;
		// 加上两侧对称溢出的部分, 再映射到相机坐标
		float left = surfacePaddingHorz + focusRect.left;
		float top = surfacePaddingVert + focusRect.top;
		// The height uses the rect's width, since getFocusArea always builds squares.
		RectF bounds = new RectF(left, top,
				left + (focusRect.right - focusRect.left),
				top + (focusRect.right - focusRect.left));
		focusMatrix.mapRect(bounds);
		focusRect = new Rect(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom));
		return focusRect;
	}

	private int focusBaseSize = 0;
	/**
	 * Builds a square of 70 dp times coefficient, centered on the touch and clamped into the view.
	 * Example: density 3 gives a base of 210 px, and 1.5 gives 315; a touch at x 100 gives 100 -
	 * 157 = -57, clamped to 0.
	 */
	private Rect getFocusArea(int x, int y, int width, int height,
							  float coefficient) {

		if (0 == focusBaseSize) {
			// 70dp换算为像素
			focusBaseSize = (int)(70.0f * getResources().getDisplayMetrics().density + 0.5f);
		}

		// 根据coefficient来调整大小.
		int focusSize =Float.valueOf(focusBaseSize * coefficient).intValue();
		x = clampInt(x - focusSize / 2, width - focusSize);
		y = clampInt(y - focusSize / 2, height - focusSize);
		return new Rect(x, y, x + focusSize, y + focusSize);
	}

	/**
	 * The upper bound is checked before the lower one.
	 */
	private static int clampInt(int value, int maxValue) {
		if (value > maxValue) {
			return maxValue;
		} else if (value < 0) {
			return 0;
		} else {
			return value;
		}
	}

	/**
	 * A non-null bitmap triggers a usage report, with the SDK version filled in only when it has
	 * at least four parts. The bitmap is kept for reopens, and on the GL thread the old filter is
	 * destroyed and a new one built; null removes the watermark.
	 */
	public final void setWatermark(final Bitmap bitmap){
		if(bitmap != null) {
			int[] versionArray = TXRtmpApi.getSDKVersion();
			String sdkVersion = "";
			if(versionArray != null && versionArray.length >= 4) {
				sdkVersion = String.format("%d.%d.%d.%d", versionArray[0], versionArray[1], versionArray[2], versionArray[3]);
			}
			TXDRApi.txReportDAU(context, TXDRDef.DR_DAU_EVENT_ID_FILTER, 0, "", TXDRDef.DR_SDK_ID_RTMPSDK, sdkVersion);
		}

		watermarkBitmap = bitmap;
		postTask(new Runnable() {
			@Override
			public void run() {
				if (watermarkFilter != null) {
					watermarkFilter.destroy();
					watermarkFilter = null;
				}

				if (bitmap == null) {
					return;
				}
				watermarkFilter = new WatermarkFilter(bitmap, context);
				if (watermarkFilter != null) {
					if (watermarkFilter.init()) {
						watermarkFilter.setHasFrameBuffer(true);
						watermarkFilter.onOutputSizeChanged(previewWidth, previewHeight);
					}
				}
			}
		});
	}

	/**
	 * Stored for reapplication in openCamera and pushed to any current filter.
	 */
	public final void setWatermarkAlpha(final float alpha) {
		watermarkAlpha = alpha;
		postTask(new Runnable() {
			@Override
			public void run() {
				if(watermarkFilter != null) {
					watermarkFilter.setAlpha(alpha);
				}
			}
		});
	}

	/**
	 * Stored on the GL thread, so the next startEncoder uses it; a running encoder gets it at
	 * once.
	 */
	public final void setRecordListener(final TXRtmpApi.EncoderCallback listener) {
		postTask(new Runnable() {
			@Override
			public void run() {
				recordListener = listener;
				TXLog.w(LOG_TAG, "record: set recordlistener :" + recordListener + " encoder:" + encoder);
				if (encoder != null) {
					encoder.setListener(listener);
				}
			}
		});
	}

	/**
	 * Draws texture id 0 into frameRecorder on the GL thread.
	 */
	public final void flushFrameRecorder() {
		postTask(new Runnable() {
			@Override
			public void run() {
				if (frameRecorder != null) {
					frameRecorder.onDrawFrame(0);
				}
			}
		});
	}

	/**
	 * Synchronized because applyConfig replaces config under the same monitor.
	 */
	public final boolean isFixedRateControl() {
		synchronized (this) {
			if (config == null) {
				return false;
			}
			return  config.fixedRateControl;
		}
	}

	/**
	 * Runs on the GL thread. It acquires and opens the camera, sets the texture orientation,
	 * builds the optional hardware encoder, the recorder, filters, SurfaceTexture and screen
	 * renderer, then starts the preview. Any exception releases everything, reports the failure
	 * and hides the view.
	 */
	private void openCamera(){
		try {
			// Failing to acquire or open throws, which lands in the catch below, so the camera is
			// reset and all resources are released.
			if (!cameraManager.acquire(this, config)) {
				throw new RuntimeException("Camera is using while trying open");
			}

			if (!cameraManager.open(this)) {
				Bundle param = new Bundle();
				param.putString("EVT_DESCRIPTION", "step1:" + "打开摄像头失败，请确认摄像头权限是否打开");
				TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, -1301, param);
				TXRtmpApi.setVideoCaptureState(false);
				throw new RuntimeException("打开摄像头失败，请确认摄像头权限是否打开");
			}

			// rotate
			switch ((720 - displayRotation) % 360) {
				// The switch key is (720 - displayRotation) % 360, so it counter-rotates the
				// screen texture: displayRotation 90 gives 270, and 270 gives 90.
				case 90:
					texCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_90, false, true)).position(0);
					break;
				case 180:
					texCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_180, false, true)).position(0);
					break;
				case 270:
					texCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.ROTATION_270, false, true)).position(0);
					break;
				case 0:
				default:
					texCoordBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.NORMAL, false, true)).position(0);
					break;
			}
			camera = cameraManager.getCamera(this);

			// Preview size comes from the camera info that cameraManager filled during open.
			previewWidth	= config.cameraInfo.previewWidth;
			previewHeight	= config.cameraInfo.previewHeight;
			aspectRatio     = (float)previewWidth / (float)previewHeight;

			// The OES texture is created only once and kept until releaseResources deletes it.
			if (oesTextureId == -1) {
				oesTextureId = TextureIds.create();
			}

			// Each open resets the throttle to the config's frame rate and opens a fresh window.
			targetFps = config.fps;
			fpsWindowStart = 0;
			frameCount = 0;

			// An encoder failure is reported, but the open continues with no encoder; on success
			// the encoder surface is made current for the GL setup below.
			if(config.hwEncode && config.encoderEnabled) {

				boolean startEncoderResult = startEncoder();
				if (!startEncoderResult) {
					Bundle param = new Bundle();
					param.putString("EVT_DESCRIPTION", "BeautySurfaceView视频硬编码器初始化失败");
					TXRtmpApi.reportEvt40003(2005, "BeautySurfaceView Init Fail",
							" Device:" + Build.MANUFACTURER + "|" + Build.MODEL +
									" bHWEncode:" + config.hwEncode +
									" Width:" + config.width +
									" Height:" + config.height +
									" videoBitRate:" + config.videoBitrate + "kbps" +
									" videoMinBitRate:" + config.minBitrate + "kbps" +
									" videoMaxBitRate:" + config.maxBitrate + "kbps" +
									" FPS:" + config.fps +
									" GOP:" + config.gop);
					TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, 1103, param);
				} else {
					eglHelper.makeCurrent();
				}
			}

			boolean initResult = false;
			// The recorder is built in both encoding modes; if its init fails, initResult stays
			// false and the open fails.
			frameRecorder = new HwEncoderCameraInput();

			HwEncoderParams hwEncoderParams = new HwEncoderParams();
			hwEncoderParams.config = config;

			if (!frameRecorder.init(hwEncoderParams)) {
				initResult = false;
			}
            else {

				boolean flip = config.cameraInfo.frontCamera ? !config.mirror : config.mirror;
				// Filters and renderer are created only when null, so objects that survive a
				// partial teardown are reused.
				if (mainFilter == null) {
					mainFilter = new MainFilter();
					initResult = mainFilter.init();

					// Sensor orientation 90 or 270 swaps width and height for the output aspect.
					int resultWidth = (config.cameraInfo.orientation == 90 || config.cameraInfo.orientation == 270)?previewHeight:previewWidth;
					int resultHeight = (config.cameraInfo.orientation == 90 || config.cameraInfo.orientation == 270)?previewWidth:previewHeight;
					mainFilter.onOutputSizeChanged(previewWidth, previewHeight);
					mainFilter.scaleClipAndRotate(config.cameraInfo.clipX, config.cameraInfo.clipY, config.cameraInfo.orientation, null,((resultWidth) / (float)(resultHeight)), flip, false);
				}

				if (initResult && (beautyFilter == null)) {
					beautyFilter = new BeautyFilter();
					initResult = beautyFilter.init(previewWidth, previewHeight, this, config);
					beautyFilter.setBeautyLevel(config.beautyLevel * 0.78f);
					beautyFilter.setBrightnessLevel(config.brightnessLevel);
					// 绿幕
					if (config.greenScreenFile != null) {
						greenScreenEnabled = true;
						beautyFilter.setGreenScreenFile(config.greenScreenFile, greenScreenReverse);
					}

					// Outputs wider than 400 get the lower USM ratio of 0.20.
					if (previewWidth > 400) {
						beautyFilter.setUSMRatio(0.20f);
					} else {
						beautyFilter.setUSMRatio(0.30f);
					}
				}


				// Both calls post tasks, so the watermark returns on a later frame once the camera
				// runs.
				setWatermark(watermarkBitmap);
				setWatermarkAlpha(watermarkAlpha);

				if (config.hwEncode) {
					// The view's surface is made current again after GL setup done with the
					// encoder surface current.
					makeCurrent();
				}
				if (initResult) {
					if (surfaceTexture == null) {
						surfaceTexture = new SurfaceTexture(oesTextureId);
						surfaceTexture.setOnFrameAvailableListener(frameAvailableListener);
					}
				}

				if (initResult) {
					if (rendererChain == null) {
						rendererChain = new ScreenRenderer();
						initResult = rendererChain.init();
						// surfaceWidth stays 0 until onSurfaceChanged's task has run, so layout
						// may wait for that task.
						if (surfaceWidth != 0) {
							rendererChain.setOutputSize(surfaceWidth, surfaceHeight);
							if (displayRotation == 0 || displayRotation == 180) {
								rendererChain.updateLayout(previewWidth, previewHeight, surfaceWidth, surfaceHeight, texCoordBuffer, false, flip, false);
							} else {
								rendererChain.updateLayout(previewHeight, previewWidth, surfaceWidth, surfaceHeight, texCoordBuffer, true, flip, false);
							}
						}
					}
				}
				// A pending GL error after setup fails the open just as a failed init does.
				initResult = initResult && (GLES20.glGetError() == 0);

				if(!initResult) {
					releaseResources();
				}
			}

			if(initResult == false) {
				throw new Exception("initBeforePreview failed");
			}
			if (isCameraRunning) {
				throw new RuntimeException("Exception：try start camera while camera is already using");
			}
			// The preview starts and the flag is set only with a texture; otherwise the
			// NullPointerException below sends the open into the catch.
			if(surfaceTexture != null) {
				camera.setPreviewTexture(surfaceTexture);
				camera.startPreview();
				isCameraRunning = true;
				cameraState = 1;
				Bundle param = new Bundle();
				param.putString("EVT_DESCRIPTION", "step1:打开摄像头成功");
				TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, 1003, param);
				TXRtmpApi.setVideoCaptureState(true);
				// Shows the view on the UI thread; the failure path hides it.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (getVisibility() != VISIBLE) {
							setVisibility(VISIBLE);
						}
					}
				});

				// 默认对焦中心.
				if (config.cameraInfo.meteringAreaSupported) {
					// Default focus at the view center, queued to run on a later frame once the
					// session is running.
					postTask(new Runnable() {
						@Override
						public void run() {
							if (isCameraRunning) {
								if (config.cameraInfo.touchFocus) {
									focusAt(getWidth()/2, getHeight()/2, CameraPreviewView.this, false);
								}
							}
						}
					});
				}

				Log.d(LOG_TAG, "openCamera done");
			}
			else {
				throw new NullPointerException();
			}

		} catch (Exception e) {
			// Failure path: the camera reference is dropped, everything is released, and the
			// failure is reported with event code 1103 for hardware or 1105 for software encoding.
			e.printStackTrace();
			camera = null;
			cameraManager.reset();
			CameraPreviewView.this.releaseResources();
			String str = "BeautySurfaceView" + (config.hwEncode ? "视频硬编码器": "视频软编码器") + "初始化失败";
			Bundle param = new Bundle();
			param.putString("EVT_DESCRIPTION", str);
			TXRtmpApi.reportEvt40003(2005, "BeautySurfaceView Init Fail",
					" Device:" + Build.MANUFACTURER + "|" + Build.MODEL +
							" bHWEncode:" + config.hwEncode +
							" Width:" + config.width +
							" Height:" + config.height +
							" videoBitRate:" + config.videoBitrate + "kbps" +
							" videoMinBitRate:" + config.minBitrate + "kbps" +
							" videoMaxBitRate:" + config.maxBitrate + "kbps" +
							" FPS:" + config.fps +
							" GOP:" + config.gop);
			if (config.hwEncode) {
				TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, 1103, param);
			} else {
				TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, 1105, param);
			}
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * Releases only the encoder, its input Surface and its EGL surface, and leaves the preview
	 * pipeline in place; the view's surface is made current again when it has one.
	 */
	private void releaseEncoder() {
		if (encoder != null) {
			encoder.signalEndOfStream();
			encoder = null;
		}
		if (encoderInputSurface != null) {
			encoderInputSurface.release();
			encoderInputSurface = null;
		}
		if (eglHelper != null) {
			eglHelper.makeCurrent();
			eglHelper.release();
			eglHelper = null;

			if (mHasDefaultSurface) {
				makeCurrent();
			}
		}
	}

	/**
	 * Called for every new camera frame. The outer check avoids posting once rendering has begun;
	 * the inner check in the task sends the first-frame event only once, even when several frames
	 * queue tasks before the first one runs.
	 */
	SurfaceTexture.OnFrameAvailableListener frameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
		@Override
		public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
			if (!firstFrameReceived) {
				postTask(new Runnable(){
							@Override
							public final void run() {
								if (!firstFrameReceived) {
									Bundle param = new Bundle();
									param.putString("EVT_DESCRIPTION", "首帧画面采集完成");
									TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, 1007, param);
								}
								firstFrameReceived = true;//置为true，表示开始渲染数据
							}
						}
				);
			}
		}
	};
}

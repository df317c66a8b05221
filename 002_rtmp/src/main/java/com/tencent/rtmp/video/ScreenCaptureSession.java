/*
 * Runs a capture session that renders frames through a GLRender pipeline into the input surface of
 * a surface-based H.264 encoder. The frames come from a filter that VideoDecoderFactory builds
 * from RawBufferParams. start first tears down any earlier session and starts the encoder, then
 * posts the filter set-up to the render thread and blocks until that thread signals completion.
 * startLock guards the encoder and pipeline references for every public call, while waitLock and
 * setupDone carry the completion signal back from the render thread. The config is held weakly, so
 * isFixedRateControl reports false once nothing else keeps it alive.
 */
package com.tencent.rtmp.video;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

import java.lang.ref.WeakReference;

public class ScreenCaptureSession {

    private SurfaceH264Encoder captureSource = null;
    private static final String TAG = ScreenCaptureSession.class.getSimpleName();
    private Object startLock = new Object();
    private Object waitLock = new Object();
    private boolean setupDone = false;
    private GLRender renderPipeline = null;
    /**
     * Weak reference; null before the first start and left in place by release.
     */
    private WeakReference<CameraManager.CameraConfig> config;

    public final GlFilter getRenderer() {
        synchronized (startLock) {
            if (renderPipeline != null) {
                return renderPipeline.getFilter();
            }
            return null;
        }
    }

    public final void start(CameraManager.CameraConfig codecConfig) {
        synchronized (startLock) {
            // Any running session is torn down first, so calling start again replaces it.
            release();
            this.config = new WeakReference<>(codecConfig);
            captureSource = new SurfaceH264Encoder();
            captureSource.startEncoder(codecConfig);
            TXRtmpApi.setVideoEncoderParam(codecConfig.width, codecConfig.height, 0);
            renderPipeline = new GLRender();
            // Each rendered frame's timestamp goes to the encoder; after release nulls the
            // encoder, timestamps are dropped.
            renderPipeline.setFrameListener(new GLRender.FrameListener() {
                @Override
                public final void onFrame(long timeStamp) {
                    if (captureSource != null) {
                        captureSource.addTimestamp(timeStamp);
                    }
                }
            });
            renderPipeline.requestRender();
            final CameraManager.CameraConfig config = codecConfig;
            // Reset before posting, so a true left over from an earlier start cannot end the wait
            // below early.
            setupDone = false;
            renderPipeline.post(new Runnable() {
                @Override
                public final void run() {
                    // Runs on the render thread: the encoder's input surface becomes the
                    // pipeline's output target.
                    renderPipeline.setSurface(captureSource.getSurface());

                    RawBufferInput.RawBufferParams params = new RawBufferInput.RawBufferParams();
                    params.config = config;
                    // The input filter gets only a weak reference to the pipeline.
                    params.renderPipeline = new WeakReference<>(renderPipeline);
                    renderPipeline.attachFilter(null,
                            VideoDecoderFactory
                                    .getInstance()
                                    .create(2, params));
                    renderPipeline.setViewport(config.width, config.height);
                    renderPipeline.setFps(config.fps);
                    TXRtmpApi.setVideoCaptureState(true);
                    // Wakes start(), which is waiting below; the flag tells it the set-up is done
                    // even when this runs before start reaches wait().
                    synchronized (waitLock) {
                        setupDone = true;
                        waitLock.notify();
                    }
                }
            });
            // start still holds startLock while it waits, so other public calls block until set-up
            // ends; wait() releases only waitLock.
            synchronized (waitLock) {
                try {
                    while (!setupDone) {
                        waitLock.wait();
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    TXLog.e(TAG, "start failed !!! " + ex.toString());
                }
            }
        }
    }

    public final void stop() {
        synchronized (startLock) {
            release();
        }
    }

    /**
     * Callers hold startLock. The pipeline is released before the encoder is told the stream has
     * ended.
     */
    private void release() {
        if (renderPipeline != null) {
            renderPipeline.release();
        }
        renderPipeline = null;
        if (captureSource != null) {
            captureSource.signalEndOfStream();
        }
        captureSource = null;
    }

    public final void setBitrate(int bitrate) {
        synchronized (startLock) {
            if (captureSource == null) {
                return;
            }
            captureSource.setBitrate(bitrate);
        }
    }

    public final void setBitrateRange(int minBitrate, int maxBitrate) {
        synchronized (startLock) {
            if (captureSource == null) {
                return;
            }
            // A fresh config carries only the two bitrate bounds; its other fields keep their
            // defaults.
            CameraManager.CameraConfig codecConfig = new CameraManager.CameraConfig();
            codecConfig.maxBitrate = maxBitrate;
            codecConfig.minBitrate = minBitrate;
            captureSource.applyBitrateRange(codecConfig);
        }
    }

    public final void setVideoFps(int fps) {
        synchronized (startLock) {
            if (renderPipeline != null) {
                renderPipeline.setFps(fps);
            }
        }
    }

    /**
     * The weak reference is read under the lock, and the referenced config is checked for null
     * after the lock is released.
     */
    public final boolean isFixedRateControl() {
        CameraManager.CameraConfig codecConfig;
        synchronized (startLock) {
            if (config == null) {
                return false;
            }
            codecConfig = config.get();
        }
        if (codecConfig == null) {
            return false;
        }
        return codecConfig.fixedRateControl;
    }
}

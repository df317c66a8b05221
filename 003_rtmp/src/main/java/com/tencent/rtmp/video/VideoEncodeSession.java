/*
 * Pairs a hardware H.264 encoder with a GL render thread that draws into the encoder's input
 * surface. start releases any previous pair, starts the encoder, starts the render loop, and posts
 * a setup task to that thread. The task installs the input filter chosen by input type and sets
 * viewport and frame rate, and the caller blocks until the task notifies. Every public method
 * synchronizes on lock, and the bitrate setters do nothing while no encoder exists.
 */
package com.tencent.rtmp.video;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

public class VideoEncodeSession {
    private static final String TAG = VideoEncodeSession.class.getSimpleName();
    private HwH264Encoder encoder = null;
    private GLRenderThread glThread = null;
    /**
     * Guards encoder and glThread, and also carries the start handshake between the caller and the
     * render thread.
     */
    private Object lock = new Object();
    
    public final GlFilter getFilter() {
        synchronized (this.lock) {
            if (this.glThread != null) {
                return this.glThread.getFilter();
            }
            return null;
        }
    }
    
    /**
     * Input type 2 feeds raw frames through HwEncoderRawBuffInput.
     */
    public final void start(final CameraManager.EncodeParams params) {
        start(params, 2);
    }

    /**
     * Input type 2 takes raw frames (HwEncoderRawBuffInput); type 1 mirrors the screen
     * (SurfaceTextureInput) and draws continuously.
     */
    final void start(final CameraManager.EncodeParams params, final int inputType) {
        synchronized (this.lock) {
            // A repeated start stops the earlier render thread and encoder first.
            releaseResources();
            this.encoder = new HwH264Encoder();
            this.encoder.startEncoder(params);
            TXRtmpApi.setVideoEncoderParam(params.width, params.height, 0);
            this.glThread = new GLRenderThread();
            this.glThread.startRenderLoop();
            this.glThread.post(new Runnable() {
                @Override
                public final void run() {
                    // Runs on the render thread, which makes the encoder's input surface the
                    // drawing target.
                    VideoEncodeSession.this.glThread.setSurface(VideoEncodeSession.this.encoder.getInputSurface());
                    HwEncoderRawBuffInput.RawBuffConfig config = new HwEncoderRawBuffInput.RawBuffConfig();
                    config.params = params;
                    config.thread = VideoEncodeSession.this.glThread;
                    SurfaceTextureInput.SurfaceConfig surfaceConfig = new SurfaceTextureInput.SurfaceConfig();
                    surfaceConfig.params = params;
                    // Both configs are built, but only the one matching inputType is passed to the
                    // factory.
                    VideoEncodeSession.this.glThread.setFilter(null, VideoInputFactory.createInput(inputType, inputType == 1 ? surfaceConfig : config));
                    // Raw input starts with drawing off; HwEncoderRawBuffInput's task turns it on
                    // after the first upload.
                    VideoEncodeSession.this.glThread.setDrawing(inputType == 1);
                    VideoEncodeSession.this.glThread.setViewport(params.width, params.height);
                    VideoEncodeSession.this.glThread.setFrameRate(params.fps);
                    TXRtmpApi.setVideoCaptureState(true);
                    // The caller's wait() releases lock, so this block can enter. Because the
                    // caller holds lock from the post until wait() begins, the notify cannot
                    // arrive before the wait.
                    synchronized (VideoEncodeSession.this.lock) {
                        VideoEncodeSession.this.lock.notify();
                    }
                }
            });
            try {
                // If the wait is interrupted, start logs the error and returns, possibly before
                // setup has finished.
                this.lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                TXLog.e(TAG, "start failed !!! " + e.toString());
            }
        }
    }
    
    public final void stop() {
        synchronized (this.lock) {
            releaseResources();
        }
    }
    
    private void releaseResources() {
        if (this.glThread != null) {
            this.glThread.stopRender();
        }
        // Both fields are nulled, so later bitrate calls return early until the next start.
        this.glThread = null;
        if (this.encoder != null) {
            this.encoder.signalEndOfStream();
        }
        this.encoder = null;
    }
    
    /**
     * Does nothing unless start has run and stop has not.
     */
    public final void setBitrate(int bitRate) {
        synchronized (this.lock) {
            if (this.encoder == null) {
                return;
            }
            this.encoder.setBitrate(bitRate);
        }
    }
    
    public final void setBitrateRange(int minBitrate, int maxBitrate) {
        synchronized (this.lock) {
            if (this.encoder == null) {
                return;
            }
            CameraManager.EncodeParams params = new CameraManager.EncodeParams();
            // Only the bitrate range is set; the rest stay at the defaults of a new EncodeParams.
            params.minBitrate = minBitrate;
            params.maxBitrate = maxBitrate;
            this.encoder.setBitrateRange(params);
        }
    }
}

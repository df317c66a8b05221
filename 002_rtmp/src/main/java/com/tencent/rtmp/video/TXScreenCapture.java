/*
 * Starts and controls screen capture for publishing. start brings up a surface-based H.264
 * encoder, then a GLRender pipeline whose filter, built by VideoDecoderFactory from
 * SurfaceCaptureParams, draws into the encoder's input surface. The nested activity launches a
 * capture-permission intent passed in its extras and rebroadcasts the result inside the app's
 * package. start, stop and the setters synchronize on the instance, and start does not wait for
 * the render-thread set-up. A failed encoder start, or a failed filter init, is reported through
 * TXRtmpApi events and tears the session down.
 */
package com.tencent.rtmp.video;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.tencent.rtmp.TXRtmpApi;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TXScreenCapture {

    SurfaceH264Encoder captureSource = null;
    private CameraManager.CameraConfig encodeConfig = null;
    private static final String TAG = TXScreenCapture.class.getSimpleName();
    GLRender renderPipeline = null;

    /**
     * Initializes the shared ScreenRecordMonitor singleton with the given context before anything
     * can be captured.
     */
    public TXScreenCapture(Context context) {
        ScreenRecordMonitor.getInstance().init(context);
    }

    /**
     * Launches the intent from its extras and relays the result as a broadcast.
     */
    public static class TXScreenCaptureAssistantActivity extends Activity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // FEATURE_NO_TITLE drops the title bar so the helper activity shows nothing of its
            // own.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            Intent intent = getIntent().getParcelableExtra("SCREEN_CAPTURE_INTENT");
            try {
                // The request code 1001 comes back in onActivityResult and is forwarded as
                // REQUEST_CODE.
                startActivityForResult(intent, 1001);
            } catch (Exception ex) {
                ex.printStackTrace();
                // If the launch throws, for example on a missing intent, the activity closes
                // without sending a broadcast.
                finish();
            }
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Intent broadcastIntent = new Intent("TXScreenCapture.OnAssistantActivityResult");
            // Setting the package limits delivery to receivers in this app.
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.putExtra("REQUEST_CODE", requestCode);
            broadcastIntent.putExtra("RESULT_CODE", resultCode);

            // data can be null when the request is declined; it is forwarded as is.
            broadcastIntent.putExtra("RESULT_DATA", data);
            sendBroadcast(broadcastIntent);
            finish();
        }
    }


    public final void start(CameraManager.CameraConfig codecConfig) {
        synchronized (this) {
            // Any earlier session is released first, so a second start replaces it.
            release();
            boolean initFailed = false;
            captureSource = new SurfaceH264Encoder();
            // A null result from startEncoder means the encoder did not start; no pipeline is
            // built then.
            if (captureSource.startEncoder(codecConfig) == null) {
                initFailed = true;
            } else {
                encodeConfig = codecConfig;
                TXRtmpApi.setVideoEncoderParam(encodeConfig.width, encodeConfig.height, 0);
                renderPipeline = new GLRender();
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
                // Set-up runs later on the render thread; start returns without waiting for it.
                renderPipeline.post(new Runnable() {
                    @Override
                    public final void run() {
                        renderPipeline.setSurface(captureSource.getSurface());

                        SurfaceCaptureInput.SurfaceCaptureParams params = new SurfaceCaptureInput.SurfaceCaptureParams();
                        params.config = config;
                        params.renderPipeline = new WeakReference<>(renderPipeline);
                        // A non-zero result means the input filter's init failed. The failure is
                        // reported, and stop, which takes this instance's lock, tears down the
                        // session.
                        renderPipeline.attachFilter(new GLRender.ResultCallback() {
                            @Override
                            public final void onResult(int result) {
                                if (result != 0) {
                                    TXRtmpApi.reportEvt40003(
                                            2003,
                                            "TXScreenCapture Init Fail",
                                            "2input init failed");
                                    Bundle bulder = new Bundle();
                                    bulder.putString("EVT_DESCRIPTION", "TXScreenCapture内部初始化失败");
                                    bulder.putInt("EVT_PARAM1", 500);
                                    TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA",
                                            true,
                                            -1308,
                                            bulder);
                                    stop();
                                }
                            }
                        }, VideoDecoderFactory.getInstance().create(1, params));
                        // renderPipeline can be null here when stop already ran from the result
                        // callback.
                        if (renderPipeline != null) {
                            renderPipeline.setViewport(config.width, config.height);
                            renderPipeline.setFps(config.fps);
                        }
                    }
                });
            }
            // Encoder failure: reported with event parameter 400, then the half-built session is
            // released.
            if (initFailed) {
                TXRtmpApi.reportEvt40003(
                        2003,
                        "TXScreenCapture Init Fail",
                        "1");
                Bundle bulder = new Bundle();
                bulder.putString("EVT_DESCRIPTION", "录屏硬编初始化失败");
                bulder.putInt("EVT_PARAM1", 400);
                TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA",
                        true,
                        -1308,
                        bulder);
                release();
            }
        }
    }

    public final void stop() {
        synchronized (this) {
            release();
        }
    }

    /**
     * Callers hold the instance lock; the pipeline is released before the encoder is told the
     * stream has ended.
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
        synchronized (this) {
            if (captureSource == null) {
                return;
            }
            captureSource.setBitrate(bitrate);
        }
    }

    /**
     * The bitrate range is set on a fresh config whose other fields keep their defaults.
     */
    public final void setBitrateRange(int minBitrate, int maxBitrate) {
        synchronized (this) {
            if (captureSource == null) {
                return;
            }
            CameraManager.CameraConfig codecConfig = new CameraManager.CameraConfig();
            codecConfig.maxBitrate = maxBitrate;
            codecConfig.minBitrate = minBitrate;
            captureSource.applyBitrateRange(codecConfig);
        }
    }

    public final void setVideoFps(int fps) {
        synchronized (this) {
            if (renderPipeline != null) {
                renderPipeline.setFps(fps);
            }
        }
    }

    /**
     * Not synchronized. encodeConfig is not cleared by release, so after stop this still reports
     * the last successfully started config.
     */
    public final boolean isFixedRateControl() {
        if (encodeConfig == null) {
            return false;
        }
        return encodeConfig.fixedRateControl;
    }
}

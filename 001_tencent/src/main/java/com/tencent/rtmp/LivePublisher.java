/*
 * Runs a live RTMP push by choosing a video source and driving the native TXRtmpApi layer for
 * configuration, audio and stream control. The video source is a camera preview surface from a
 * TXCloudVideoView, a screen capture, or a raw-buffer encoder session fed with caller or pause
 * frames. A caller usually sets a config, picks a source with setVideoView or startScreenCapture
 * (which sets publishMode), then calls startPublish and later stopPublish; pausePublish and
 * resumePublish swap the live source for the raw-buffer session according to mPauseFlag. Native
 * push events and network status are re-posted to the main looper, where bitrate and resolution
 * events rewrite the shared config and restart or retune whichever source is active before
 * reaching pushListener. buildVideoEncodeParams turns the config's resolution index, orientation,
 * bitrate and fps into the encoder parameters every source is started with.
 */
package com.tencent.rtmp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.tencent.rtmp.audio.TXAudioPlayer;
import com.tencent.rtmp.audio.TXAudioRecorder;
import com.tencent.rtmp.monitor.CpuUsageMonitor;
import com.tencent.rtmp.net.ServerConfig;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.video.CameraCapture;
import com.tencent.rtmp.video.CameraManager;
import com.tencent.rtmp.video.CameraPreviewView;
import com.tencent.rtmp.video.RawBufferInput;
import com.tencent.rtmp.video.GLRender;
import com.tencent.rtmp.video.ScreenRecordMonitor;
import com.tencent.rtmp.video.ScreenCaptureSession;
import com.tencent.rtmp.video.TXScreenCapture;

/**
 * Receives native push events and status, local-merger PCM data, frames from the pause helper via
 * onRgbaFrame, and GL render results, so one instance acts as the listener for all of these
 * sources.
 */
public final class LivePublisher implements ITXLivePushListener, TXRtmpApi.RtmpDataListener, PausePublisher.PublishCallback, GLRender.ResultCallback {
    private CameraCapture cameraController;
    /**
     * Created lazily by the first local-merger PCM buffer in onPcmData and discarded by
     * stopAudioPlayer, stopPublish and an audio pause, so the next buffer recreates it.
     */
    private TXAudioPlayer audioPlayer;

    private Context appContext;
    /**
     * Bound to the main looper and only set when the constructor gets a non-null Context; the
     * camera, pause and event paths post to it without a null check, so a Context is effectively
     * required.
     */
    Handler mainHandler;

    /**
     * Assigned on the main looper when a handler exists, so it changes in order with the event
     * runnables that read it.
     */
    ITXLivePushListener pushListener;

    private TXAudioRecorder audioRecorder;
    /**
     * Cleared under this object's monitor by onResult, which then wakes any thread waiting on the
     * monitor.
     */
    private boolean waitingForSignal = true;

    /**
     * The caller's object is held by reference, so in-place edits made here (sample-rate default,
     * whitelist downgrade, bitrate and resolution events, mirror and camera toggles) are visible
     * to the caller.
     */
    TXLivePushConfig config;
    /**
     * Camera preview and encoder surface taken from videoView; non-null while the camera source is
     * live, and nulled by releaseBeautySurface except in custom video mode.
     */
    CameraPreviewView beautySurface;
    TXCloudVideoView videoView;
    /**
     * Values from the previous setConfig call, compared against the new config to decide whether
     * sources must be restarted rather than just retuned.
     */
    private ConfigSnapshot configSnapshot;
    /**
     * Non-null only while a screen capture is running; releaseScreenCapture stops it and drops the
     * reference.
     */
    TXScreenCapture screenCapture;
    private CpuUsageMonitor cpuUsageMonitor = new CpuUsageMonitor();
    /**
     * Built on the first pausePublish and reused afterwards; startPublish, stopPublish and
     * resumePublish stop it.
     */
    private PausePublisher pauseHelper;
    /**
     * Local half of the publishing state; isPublishing2 also requires the native layer to report
     * publishing, and event -1307 clears this flag.
     */
    boolean publishing;
    /**
     * Kept so a view attached later via setVideoView gets the current rotation.
     */
    private int renderRotation = 0;
    // 推流模式  0-无  1-摄像头硬编 2-摄像头软编 3-录屏
    int publishMode = 0;

    /**
     * Encoder session fed with raw RGBA or YUV frames; at most one exists, and non-null means
     * frames should be pushed into its renderer instead of the native background path.
     */
    ScreenCaptureSession rawBufferPublisher = null;

    /**
     * Resolution and bitrate captured in setConfig and startPublish, and written back into config
     * by stopPublish, because events 1005 and 1006 overwrite them in config while publishing.
     */
    private TXLivePushConfig savedConfig;

    /**
     * Keeps the receiver from being registered twice or unregistered when not registered.
     */
    private boolean receiverRegistered = false;

    /**
     * Re-runs the hardware whitelist check whenever a fresh server config is announced, which can
     * switch the config to software encoding mid-session.
     */
    private BroadcastReceiver serverConfigReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("com.tencent.rtmp.net.serverconfig.get")) {
                LivePublisher.this.checkHardwareAccelWhitelist();
            }
        }
    };

    /**
     * Uses the application context so no Activity is retained; a null Context skips handler,
     * crash-report and audio-engine setup but still starts the server-config fetch.
     */
    public LivePublisher(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
            mainHandler = new Handler(this.appContext.getMainLooper());

            TXRtmpApi.initCrashReport(context);
            TXRtmpApi.initAudioEngine(this.appContext);
        }

        this.pushListener = null;
        this.publishing = false;

        // The native temp path is the external storage root; startPublish sets it again.
        TXRtmpApi.setTempPath(Environment.getExternalStorageDirectory().getAbsolutePath());

        ServerConfig.getInstance().init(context);
        // The fetch completes asynchronously; its broadcast triggers serverConfigReceiver, whose
        // whitelist check depends on the fetched result.
        ServerConfig.getInstance().fetchServerConfig();
    }

    /**
     * Applies a new config, restarts sources when a restart-only field changed, or retunes bitrate
     * in place otherwise, then pushes it to native and records a snapshot. The config argument is
     * dereferenced before any null check, so it must be non-null.
     */
    public void setConfig(TXLivePushConfig config) {
        this.config = config;
        // Baseline for stopPublish to restore after adaptive bitrate events have changed config.
        if (this.savedConfig == null) {
            this.savedConfig = new TXLivePushConfig();
        }
        this.savedConfig.mVideoResolution = this.config.mVideoResolution;
        this.savedConfig.mVideoBitrate = this.config.mVideoBitrate;

        // A sample rate of 0 means unset and becomes 44100 Hz, which startAudioRecord and the
        // link-mic permission check then use.
        if ((this.config != null) && (this.config.mAudioSample == 0)) {
            this.config.mAudioSample = 44100;
        }

        // Outside publishing the check is left to initConfig, which startPublish and setVideoView
        // call.
        if (this.publishing) {
            checkHardwareAccelWhitelist();
        }

        // The first call has no snapshot, so it always takes the bitrate-only branch below.
        boolean settingChanged = false;
        if (this.configSnapshot != null) {
            settingChanged = (this.configSnapshot.homeOrientation != config.mHomeOrientation) || (this.configSnapshot.videoResolution != config.mVideoResolution) || (this.configSnapshot.touchFocus != config.mTouchFocus) || (this.configSnapshot.videoFPS != config.mVideoFPS) || (this.configSnapshot.hardwareAccel != config.mHardwareAccel);
        }

        if (settingChanged) {
            if (this.videoView != null) {
                // The reference is kept locally because detachVideoView nulls videoView before
                // setVideoView reattaches it with the new settings.
                TXCloudVideoView tempView = this.videoView;
                detachVideoView();
                setVideoView(tempView);
            }

            if (this.screenCapture != null) {
                initScreenCapture();
            }

            // With hardware accel on, the existing session is started again with new parameters:
            // custom video mode (bit 0x2) uses normal fps and no size swap, otherwise pause fps
            // with an orientation swap unless screen recording. With hardware accel off the
            // session is torn down.
            if (this.rawBufferPublisher != null) {
                if (this.config.mHardwareAccel) {
                    if ((this.config != null) && ((this.config.mCustomModeType & 0x2) == 2)) {
                        this.rawBufferPublisher.start(buildVideoEncodeParams(false, false));
                    } else {
                        this.rawBufferPublisher.start(buildVideoEncodeParams(true, publishMode != 3));
                    }
                } else {
                    stopRawBufferPublisher();
                }
            }
        } else if (this.config != null) {
            if (this.screenCapture != null) {
                this.screenCapture.setBitrate(this.config.mVideoBitrate);
                if (this.config.mAutoAdjustBitrate) {
                    this.screenCapture.setBitrateRange(this.config.mMinVideoBitrate, this.config.mMaxVideoBitrate);
                } else {
                    this.screenCapture.setBitrateRange(this.config.mVideoBitrate, this.config.mVideoBitrate);
                }
            }
            if (this.beautySurface != null) {
                this.beautySurface.setBitrate(this.config.mVideoBitrate);
                if (this.config.mAutoAdjustBitrate) {
                    this.beautySurface.setBitrateRange(this.config.mMinVideoBitrate, this.config.mMaxVideoBitrate);
                } else {
                    this.beautySurface.setBitrateRange(this.config.mVideoBitrate, this.config.mVideoBitrate);
                }
            }
            if (this.rawBufferPublisher != null) {
                this.rawBufferPublisher.setBitrate(this.config.mVideoBitrate);
                if (this.config.mAutoAdjustBitrate) {
                    this.rawBufferPublisher.setBitrateRange(this.config.mMinVideoBitrate, this.config.mMaxVideoBitrate);
                } else {
                    this.rawBufferPublisher.setBitrateRange(this.config.mVideoBitrate, this.config.mVideoBitrate);
                }
            }
        }

        // Sent to native on every call, whether or not anything changed.
        TXRtmpApi.setPublishConfig(this.config);

        // The snapshot is refreshed after the comparison, so the next call compares against this
        // config.
        if (this.configSnapshot == null) {
            this.configSnapshot = new ConfigSnapshot();
        }
        this.configSnapshot.homeOrientation = this.config.mHomeOrientation;
        this.configSnapshot.touchFocus = this.config.mTouchFocus;
        this.configSnapshot.videoFPS = this.config.mVideoFPS;
        this.configSnapshot.videoResolution = this.config.mVideoResolution;
        this.configSnapshot.hardwareAccel = this.config.mHardwareAccel;
    }

    public TXLivePushConfig getConfig() {
        return this.config;
    }

    /**
     * Native events are routed to this object only while a listener is set; passing null detaches
     * from the native layer immediately, while the field is cleared on the main looper.
     */
    public void setPushListener2(final ITXLivePushListener listener) {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    pushListener = listener;
                }
            });
        } else {
            pushListener = listener;
        }

        if (listener != null) {
            TXRtmpApi.setPushListener(this);
        } else {
            TXRtmpApi.setPushListener(null);
        }
    }

    /**
     * Starts pushing to the given URL and returns 0, or -1 for a null or empty URL; the native
     * start result is not reported.
     */
    public int startPublish(String rtmpURL) {
        ServerConfig.getInstance().fetchServerConfig();

        // Set before validating the URL and reset on the early return, so an empty URL leaves the
        // flag false.
        this.publishing = true;
        if (TextUtils.isEmpty(rtmpURL)) {
            this.publishing = false;
            return -1;
        }

        // Creates a default config if none was set and downgrades hardware accel on devices that
        // fail the whitelist, before any encoder parameters are built.
        initConfig();
        if (config != null) {
            TXLog.e("TXLivePublisher", "*********************************************************************************************");
            TXLog.e("TXLivePublisher", "***************************                  TXLivePushConfig        ************************");
            TXLog.e("TXLivePublisher", "*********************************************************************************************");
            TXLog.e("TXLivePublisher", "***************************           customModeType : " + config.mCustomModeType);
            TXLog.e("TXLivePublisher", "***************************              beautyLevel : " + config.mBeautyLevel);
            TXLog.e("TXLivePublisher", "***************************           whiteningLevel : " + config.mWhiteningLevel);
            TXLog.e("TXLivePublisher", "***************************          homeOrientation : " + config.mHomeOrientation);
            TXLog.e("TXLivePublisher", "***************************                 videoFPS : " + config.mVideoFPS);
            TXLog.e("TXLivePublisher", "***************************          videoResolution : " + config.mVideoResolution);
            TXLog.e("TXLivePublisher", "***************************          videoBitrateMax : " + config.mMaxVideoBitrate);
            TXLog.e("TXLivePublisher", "***************************          videoBitrateMin : " + config.mMinVideoBitrate);
            TXLog.e("TXLivePublisher", "***************************             videoBitrate : " + config.mVideoBitrate);
            TXLog.e("TXLivePublisher", "***************************           videoEncodeGop : " + config.mVideoEncodeGop);
            TXLog.e("TXLivePublisher", "***************************          audioSampleRate : " + config.mAudioSample);
            TXLog.e("TXLivePublisher", "***************************           mAudioChannels : " + config.mAudioChannels);
            TXLog.e("TXLivePublisher", "***************************              frontCamera : " + config.mFrontCamera);
            TXLog.e("TXLivePublisher", "***************************        connectRetryCount : " + config.mConnectRetryCount);
            TXLog.e("TXLivePublisher", "***************************     connectRetryInterval : " + config.mConnectRetryInterval);
            TXLog.e("TXLivePublisher", "***************************                enableANS : " + config.mEnableANS);
            TXLog.e("TXLivePublisher", "***************************                pauseTime : " + config.mPauseTime);
            TXLog.e("TXLivePublisher", "***************************                 pauseFps : " + config.mPauseFps);
            TXLog.e("TXLivePublisher", "***************************            hardwareAccel : " + config.mHardwareAccel);
            TXLog.e("TXLivePublisher", "***************************        enableAutoBitrate : " + config.mAutoAdjustBitrate);
            TXLog.e("TXLivePublisher", "***************************       autoAdjustStrategy : " + config.mAutoAdjustStrategy);
            TXLog.e("TXLivePublisher", "***************************               touchFocus : " + config.mTouchFocus);
            TXLog.e("TXLivePublisher", "*********************************************************************************************");
        }

        // Trailing and leading whitespace is removed before the URL is used for device info,
        // link-mic state, the data listener and the native start.
        final String publishURL = rtmpURL.trim();

        TXRtmpApi.setPublishConfig(this.config);
        TXRtmpApi.setTempPath(Environment.getExternalStorageDirectory().getAbsolutePath());
        TXRtmpApi.setDeviceInfo(publishURL, appContext);
        // Subscribes to mixed local PCM, which onPcmData plays back through audioPlayer.
        TXRtmpApi.addRtmpDataListener("TXRTMPSDK_AUDIO_PCMSOURCE_LOCALMERGER", this);
        TXRtmpApi.enableLinkMicState(true, publishURL, config.mEnableLinkMic);

        // Without link-mic, the Java recorder starts unless custom audio mode (bit 0x1) is set, in
        // which case the caller supplies PCM via sendPCMData; with link-mic the native recorder
        // starts only if the recording permission check passes at the configured sample rate.
        if (config != null) {
            if (!config.mEnableLinkMic) {
                if ((config.mCustomModeType & 0x1) != 1) {
                    if (cameraController != null) {
                        cameraController.post(new Runnable() {
                            public void run() {
                                startAudioRecord();
                            }
                        });
                    } else {
                        startAudioRecord();
                    }
                }
            } else if (TXAudioRecorder.checkPermission(config.mAudioSample)) {
                TXRtmpApi.startTraeAudioRecord();
            }
        }

        TXLog.d("TXLivePublisher", "===========================================================================================================================================================");
        TXLog.d("TXLivePublisher", "===========================================================================================================================================================");
        TXLog.d("TXLivePublisher", "=====  StartPublish url = " + publishURL + "    ======");
        TXLog.d("TXLivePublisher", "===========================================================================================================================================================");
        TXLog.d("TXLivePublisher", "===========================================================================================================================================================");

        // Registers for data keyed by this URL in addition to the local-merger source above.
        TXRtmpApi.addRtmpDataListener(publishURL, this);

        TXRtmpApi.startPublishRtmp(publishURL);

        // Clears any pause state left from an earlier session so a new push starts with live
        // sources.
        if (pauseHelper != null) {
            pauseHelper.stop();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tencent.rtmp.net.serverconfig.get");
        // Registered only once per publish; stopPublish unregisters and clears the flag.
        if (!receiverRegistered) {
            appContext.registerReceiver(serverConfigReceiver, filter);
            receiverRegistered = true;
        }

        // Re-captures the baseline here since setConfig may never have been called.
        if (this.savedConfig == null) {
            this.savedConfig = new TXLivePushConfig();
        }
        this.savedConfig.mVideoResolution = this.config.mVideoResolution;
        this.savedConfig.mVideoBitrate = this.config.mVideoBitrate;

        return 0;
    }

    /**
     * Tears down the push in order: native stream, PCM listener, audio capture and playback, pause
     * helper, screen and raw-buffer sources, then the receiver and BGM callback. Always returns 0;
     * the camera preview stays attached.
     */
    public int stopPublish() {
        TXRtmpApi.stopPublishRtmp();
        TXRtmpApi.delRtmpDataListener("TXRTMPSDK_AUDIO_PCMSOURCE_LOCALMERGER");

        if (config != null) {
            if (!config.mEnableLinkMic) {
                if ((config.mCustomModeType & 0x1) != 1) {
                    if (cameraController != null) {
                        cameraController.post(new Runnable() {
                            public void run() {
                                stopAudioRecord();
                            }
                        });
                    } else {
                        stopAudioRecord();
                    }
                }
                // Playback stop here only covers the non-link-mic case; stopAudioPlayer below also
                // covers link-mic.
                if (audioPlayer != null) {
                    audioPlayer.stop();
                    audioPlayer = null;
                }
            } else {
                TXRtmpApi.stopTraeAudioRecord();
            }
        }
        this.publishing = false;

        // Exceptions from the pause helper are swallowed so the rest of the teardown still runs.
        try {
            if (pauseHelper != null) {
                pauseHelper.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also resets publishMode from 3 to 0, so resuming a screen push needs startScreenCapture
        // again.
        stopScreenCapture();

        stopRawBufferPublisher();

        stopAudioPlayer();

        if (receiverRegistered) {
            receiverRegistered = false;
            appContext.unregisterReceiver(serverConfigReceiver);
        }

        // Clears the process-wide BGM callback set via setBGMNotify2.
        TXRtmpApi.setBGMNotify(null);

        // Undoes resolution and bitrate changes made by events 1005 and 1006 during the session.
        if ((this.savedConfig != null) && (this.config != null)) {
            this.config.mVideoResolution = this.savedConfig.mVideoResolution;
            this.config.mVideoBitrate = this.savedConfig.mVideoBitrate;
        }

        return 0;
    }

    /**
     * Idempotent; safe when no PCM has arrived yet.
     */
    public void stopAudioPlayer() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer = null;
        }
    }

    /**
     * Static because the callback is held by the native layer, not by this instance.
     */
    public static void setBGMNotify2(TXLivePusher.OnBGMNotify notifyListener) {
        TXRtmpApi.setBGMNotify(notifyListener);
    }

    /**
     * mPauseFlag bit 0x2 pauses audio and bit 0x1 pauses video. Paused video replaces camera or
     * screen frames with a software raw-buffer encoder, which the pause helper feeds through
     * onRgbaFrame.
     */
    public void pausePublish() {
        // Pausing requires both the local flag and the native stream to report publishing.
        if (!isPublishing2()) {
            TXLog.w("TXLivePublisher", "pausePublish when is not publishing");
            return;
        }
        if (pauseHelper == null) {
            pauseHelper = new PausePublisher(appContext);
            // This object receives the helper's callbacks, including onRgbaFrame.
            pauseHelper.setListener(this);
        }
        if (pauseHelper != null) {
            pauseHelper.setConfig(this.config);
            // The helper gets a callback that tears down the raw-buffer session; when it runs is
            // up to the helper.
            pauseHelper.start(new Runnable() {
                public void run() {
                    LivePublisher.this.stopRawBufferPublisher();
                }
            });
        }
        if ((this.config != null) && ((this.config.mPauseFlag & 0x2) == 2)) {
            // The Java recorder is only stopped, not released, so resumePublish can restart the
            // same instance.
            if (!this.config.mEnableLinkMic) {
                if (this.audioRecorder != null) {
                    this.audioRecorder.stop();
                }
            } else {
                TXRtmpApi.stopTraeAudioRecord();
            }
            // The native audio control is told of the pause; resumePublish sends the same first
            // argument with 3.
            TXRtmpApi.OnAudioControl(1, 2);
            stopAudioPlayer();
        }
        if ((this.config != null) && ((this.config.mPauseFlag & 0x1) == 1)) {
            // Soft-encoded camera (2) only releases the camera. Frames then go through the native
            // background path in onRgbaFrame unless hardware accel creates an encoder there.
            if (this.publishMode == 2) {
                releaseBeautySurface();
            }
            // Hardware camera mode swaps the camera for a software-paced raw-buffer session sized
            // to the home orientation.
            if (this.publishMode == 1) {
                releaseBeautySurface();
                startRawBufferPublisher(true, true);
            }
            // Screen mode marks the monitor paused before stopping capture, then starts a
            // raw-buffer session without the orientation swap; publishMode stays 3 so resume
            // rebuilds the capture.
            if (this.publishMode == 3) {
                ScreenRecordMonitor.getInstance().setPaused(true, this);
                releaseScreenCapture();

                startRawBufferPublisher(true, false);
            }
        }
    }

    /**
     * Mirrors pausePublish: stops the helper, restarts audio if it was paused, and brings the live
     * video source back if video was paused.
     */
    public void resumePublish() {
        if (!isPublishing2()) {
            TXLog.w("TXLivePublisher", "resumePublish when is not publishing");
            return;
        }
        if (this.pauseHelper != null) {
            this.pauseHelper.stop();
        }
        if ((this.config != null) && ((this.config.mPauseFlag & 0x2) == 2)) {
            if (!this.config.mEnableLinkMic) {
                if (this.audioRecorder != null) {
                    this.audioRecorder.start();
                }
            } else {
                TXRtmpApi.startTraeAudioRecord();
            }
            // Pairs with the pause notification in pausePublish.
            TXRtmpApi.OnAudioControl(1, 3);
        }
        if ((this.config != null) && ((this.config.mPauseFlag & 0x1) == 1)) {
            // The pause encoder is removed before the live source restarts.
            stopRawBufferPublisher();
            // The mode returned by startBeautyPreview is ignored here, so publishMode keeps the
            // value set before the pause.
            if (this.publishMode == 2) {
                startBeautyPreview();
            }
            if (this.publishMode == 1) {
                startBeautyPreview();
            }

            // releaseScreenCapture nulled the capture during pause, so initScreenCapture builds a
            // new one with current parameters before the monitor is unpaused.
            if (this.publishMode == 3) {
                initScreenCapture();
                ScreenRecordMonitor.getInstance().setPaused(false, this);
            }
        }
    }

    /**
     * True only when the local flag and the native layer both report an active push.
     */
    public boolean isPublishing2() {
        return (this.publishing) && (TXRtmpApi.isPublishing());
    }

    /**
     * Guarantees a config exists and applies the whitelist downgrade before parameters are derived
     * from it.
     */
    private void initConfig() {
        if (this.config == null) {
            this.config = new TXLivePushConfig();
        }
        checkHardwareAccelWhitelist();
    }

    /**
     * Attaches a preview view and starts the camera through it; the view must be non-null, and
     * publishMode becomes 0, 1 or 2 as startBeautyPreview decides.
     */
    public void setVideoView(TXCloudVideoView videoView) {
        initConfig();
        this.videoView = videoView;
        this.videoView.setRenderRotation(this.renderRotation);
        this.publishMode = startBeautyPreview();
    }

    /**
     * Returns 0 with nothing started in custom video mode (bit 0x2) or without a config or view;
     * otherwise it starts the camera preview and returns 1 for hardware or 2 for software
     * encoding.
     */
    private int startBeautyPreview() {
        if (((config != null) && ((config.mCustomModeType & 0x2) == 2)) || (config == null) || (videoView == null)) {
            return 0;
        }
        if (beautySurface == null) {
            // An existing surface is reused, so resuming keeps the same surface.
            beautySurface = videoView.getBeautySurfaceView();
        }
        final CameraPreviewView preview = beautySurface;

        videoView.setUseBeautyView(true);

        // Camera setup runs on the main looper and reads config fields when it runs, while the
        // return value reflects mHardwareAccel at call time.
        mainHandler.post(new Runnable() {
            public void run() {
                preview.configureAndStart(config.mHardwareAccel, config.mFrontCamera, config.mVideoEncoderXMirror, config.mWatermark,
                        config.mWatermarkX, config.mWatermarkY, videoView, config.mVideoResolution, config.mFrontCamera,
                        config.mTouchFocus, config.mHomeOrientation, config.mVideoFPS, config.mVideoBitrate, config.mVideoEncodeGop);
                preview.setBeautyLevel(config.mBeautyLevel);
                preview.setBrightnessLevel(config.mWhiteningLevel);
            }
        });

        return config.mHardwareAccel ? 1 : 2;
    }


    /**
     * Stops the camera and drops the view; only the camera modes reset publishMode, so an active
     * screen push keeps mode 3. Always returns 0.
     */
    public int detachVideoView() {
        releaseBeautySurface();
        this.videoView = null;
        if ((this.publishMode == 1) || (this.publishMode == 2)) {
            this.publishMode = 0;
        }
        return 0;
    }

    /**
     * Does nothing in custom video mode (bit 0x2), leaving beautySurface in place. Otherwise the
     * field is nulled at once while the preview stop and hide run later on the main looper through
     * a captured copy. Always returns 0.
     */
    int releaseBeautySurface() {
        if ((this.config == null) || ((this.config.mCustomModeType & 0x2) != 2)) {
            if (cameraController != null) {
                cameraController.stopPreview();
            }
            cameraController = null;
            if (this.beautySurface != null) {
                final CameraPreviewView preview = this.beautySurface;
                mainHandler.post(new Runnable() {
                    public void run() {
                        preview.stopPreview();
                        preview.setVisibility(View.INVISIBLE);
                    }
                });
            }
            this.beautySurface = null;
        }
        return 0;
    }

    /**
     * The config's front-camera flag is toggled even with no camera running, so the next preview
     * start uses the other side.
     */
    public void switchCamera2() {
        if (this.cameraController != null) {
            this.cameraController.toggleCamera();
        }
        if (this.beautySurface != null) {
            this.beautySurface.switchCamera();
        }
        if (this.config != null) {
            this.config.setFrontCamera(!this.config.mFrontCamera);
        }
    }

    /**
     * Returns the device result, or false when no camera source is active.
     */
    public boolean setFlashEnabled(boolean enabled) {
        if (cameraController != null) {
            return cameraController.setTorchEnabled(enabled);
        }
        if (this.beautySurface != null) {
            return this.beautySurface.setTorch(enabled);
        }

        return false;
    }

    /**
     * Returns the active camera's maximum zoom, with beautySurface taking precedence if both
     * exist; 0 when no camera is active or zoom is unsupported.
     */
    public int getBeautyLevel() {
        int beautyLevel = 0;

        if ((this.cameraController != null) && (this.cameraController.isZoomSupported())) {
            beautyLevel = this.cameraController.getMaxZoom();

        }

        if ((this.beautySurface != null) && (this.beautySurface.isZoomSupported())) {
            beautyLevel = this.beautySurface.getMaxZoom();
        }

        return beautyLevel;
    }

    /**
     * Passes the argument to the camera as a zoom value; false when no active camera supports
     * zoom.
     */
    public boolean setBeautyStyle(int style) {
        if ((this.cameraController != null) && (this.cameraController.isZoomSupported())) {
            return this.cameraController.setZoom(style);
        }
        if ((this.beautySurface != null) && (this.beautySurface.isZoomSupported())) {
            return this.beautySurface.setZoom(style);
        }
        return false;
    }

    /**
     * Stores the mirror setting for future previews and applies it live if a camera surface
     * exists; false only without a config.
     */
    public boolean setMirror(boolean isMirror) {
        if (this.config != null) {
            config.setVideoEncoderXMirror(isMirror);

            if (this.beautySurface != null) {
                this.beautySurface.updateMirror(isMirror);
            }
            return true;
        }
        return false;
    }

    /**
     * Affects only the Java recorder, so it does nothing in link-mic or custom audio mode or
     * before recording starts.
     */
    public void setMute(boolean bEnable) {
        if (this.audioRecorder != null) {
            this.audioRecorder.setMute(bEnable);
        }
    }

    /**
     * Stored in config so later preview restarts reapply the levels, and applied at once to a live
     * camera surface.
     */
    public void setBeautyAndWhitening(int beautyLevel, int whiteningLevel) {
        if (this.config != null) {
            this.config.setBeautyFilter(beautyLevel, whiteningLevel);
        }
        if (this.beautySurface != null) {
            this.beautySurface.setBeautyLevel(beautyLevel);
            this.beautySurface.setBrightnessLevel(whiteningLevel);
        }
    }

    @Override
    public void onPushEvent(final int event, final Bundle bundle) {
        // All handling runs on the main looper, so it is serialized with setPushListener2 and with
        // camera setup posts.
        mainHandler.post(new Runnable() {
            public void run() {
                // Event 1005 carries a new bitrate in EVT_PARAM1 and a resolution index in
                // EVT_PARAM2; both are written into config before the active source restarts with
                // them.
                if (event == 1005) {
                    if (isPublishing2()) {
                        int bitrate = bundle.getInt("EVT_PARAM1", 0);

                        int resolution = bundle.getInt("EVT_PARAM2", -1);
                        // A missing or negative resolution ends the runnable here, so this event
                        // is also not forwarded to pushListener.
                        if (resolution < 0) {
                            return;
                        }

                        if (config != null) {
                            config.mVideoResolution = resolution;
                        }

                        if (config != null) {
                            config.mVideoBitrate = bitrate;
                        }

                        // Only one source is restarted, in order of preference: screen capture,
                        // then camera, then raw-buffer session.
                        if (screenCapture != null) {
                            screenCapture.start(buildVideoEncodeParams(false, false));
                            TXLog.w("TXLivePublisher", "switch mScreenCapture resolution to " + resolution + ",bitrate to " + bitrate);
                        } else if ((beautySurface != null) && (config != null)) {
                            // The camera is released and reopened from the view at the new size;
                            // in custom video mode the release is skipped and the existing surface
                            // is reused.
                            releaseBeautySurface();
                            if (beautySurface == null) {
                                beautySurface = videoView.getBeautySurfaceView();
                            }

                            videoView.setUseBeautyView(true);

                            // Configuration is posted again to the main looper, so the beauty and
                            // whitening levels below reach the surface before it is reconfigured.
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    beautySurface.configureAndStart(config.mHardwareAccel, config.mFrontCamera, config.mVideoEncoderXMirror, config.mWatermark,
                                            config.mWatermarkX, config.mWatermarkY, videoView, config.mVideoResolution, config.mFrontCamera,
                                            config.mTouchFocus, config.mHomeOrientation, config.mVideoFPS, config.mVideoBitrate, config.mVideoEncodeGop);
                                }
                            });
                            beautySurface.setBeautyLevel(config.mBeautyLevel);
                            beautySurface.setBrightnessLevel(config.mWhiteningLevel);
                            TXLog.w("TXLivePublisher", "switch mBeautySurface resolution to " + resolution + ",bitrate to " + bitrate);
                        } else if (rawBufferPublisher != null) {
                            // Restarted with pause fps, and with the orientation swap unless in
                            // screen mode, matching how pausePublish built the session.
                            rawBufferPublisher.start(buildVideoEncodeParams(true, publishMode != 3));
                            TXLog.w("TXLivePublisher", "switch mRawBufferPublisher resolution to " + resolution + ",bitrate to " + bitrate);
                        }
                    }
                } else if (event == 1006) {
                    if (isPublishing2()) {
                        int bitrate = bundle.getInt("EVT_PARAM1", 0);
                        if (config != null) {
                            config.mVideoBitrate = bitrate;
                        }
                        if (screenCapture != null) {
                            screenCapture.setBitrate(bitrate);
                            TXLog.w("TXLivePublisher", "change mScreenCapture bitrate to " + bitrate);
                        }
                        if (beautySurface != null) {
                            beautySurface.setBitrate(bitrate);
                            TXLog.w("TXLivePublisher", "change mBeautySurface bitrate to " + bitrate);
                        }
                        if (rawBufferPublisher != null) {
                            rawBufferPublisher.setBitrate(bitrate);
                            TXLog.w("TXLivePublisher", "change mRawBufferPublisher bitrate to " + bitrate);
                        }
                    }
                } else if (event == -1310) {
                    stopScreenCapture();
                }
                // Events are acted on even without a listener, but forwarded only when one is set;
                // -1307 also clears the local publishing flag first.
                if (pushListener != null) {
                    if (event == -1307) {
                        publishing = false;
                    }
                    pushListener.onPushEvent(event, bundle);
                }
            }
        });
    }

    @Override
    public void onNetStatus(final Bundle bundle) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (pushListener != null) {
                    // CPU usage is added to the native bundle itself before forwarding.
                    bundle.putString("CPU_USAGE", cpuUsageMonitor.getCpuUsage());
                    pushListener.onNetStatus(bundle);
                }
            }
        });
    }

    @Override
    public void onVideoData(String source, byte[] buffer, int origin, int length, int width, int height, long timestamp) {
    }

    /**
     * Only the local-merger PCM source is played; other sources are ignored.
     */
    @Override
    public void onPcmData(String source, byte[] buffer, int sampleRate, int channels, long tsDuration) {
        if (source.equalsIgnoreCase("TXRTMPSDK_AUDIO_PCMSOURCE_LOCALMERGER")) {
            // The player takes its format from the first buffer, 16-bit at its sample rate and
            // channel count; later format changes are not reapplied until the player is recreated.
            if (audioPlayer == null) {
                audioPlayer = new TXAudioPlayer();
                audioPlayer.setAudioParam(sampleRate, channels, 16);
                audioPlayer.start("TXRTMPSDK_AUDIO_PCMSOURCE_LOCALMERGER");
            }
            if (audioPlayer != null) {
                audioPlayer.play(buffer, tsDuration);
            }
        }
    }

    /**
     * With hardware accel on, the first frame creates a raw-buffer session sized to that frame's
     * dimensions at pause fps. Any existing session, including one from pausePublish, receives the
     * frame; otherwise it goes to the native background path as RGBA.
     */
    @Override
    public void onRgbaFrame(byte[] rgbaBuffer, int width, int height) {
        if ((this.config != null) && (this.config.mHardwareAccel)) {
            if (this.rawBufferPublisher == null) {
                this.rawBufferPublisher = new ScreenCaptureSession();
                CameraManager.CameraConfig cameraConfig = buildVideoEncodeParams(true, false);
                cameraConfig.width = width;
                cameraConfig.height = height;
                this.rawBufferPublisher.start(cameraConfig);
            }
        }
        if (this.rawBufferPublisher != null) {
            RawBufferInput codec = (RawBufferInput) this.rawBufferPublisher.getRenderer();
            if (codec != null) {
                codec.inputRgba(rgbaBuffer, width, height);
            }
        } else {
            TXRtmpApi.sendVideoBackgroudWithRBGA(rgbaBuffer, width, height);
        }
    }

    /**
     * The result value is not used; only the waiting flag and notify matter.
     */
    @Override
    public void onResult(int result) {
        synchronized (this) {
            waitingForSignal = false;
            notify();
        }
    }

    /**
     * Pushes one caller frame and returns 0 or the native result on success, -5 without a config,
     * -1 for an unknown resolution index, -4 when the frame is smaller than that resolution, -2
     * for a short buffer, or -3 for an unknown format.
     */
    public int sendCustomYUVData(byte[] yuvData, int videoFormat, int width, int height) {
        if (config == null) {
            return -5;
        }

        int resolutionWidth = 0;
        int resolutionHeight = 0;

        // Checks against the nominal target size, e.g. index 1 needs at least 540x960, so a
        // 720x1280 frame passes and a 540x720 frame returns -4.
        switch (config.mVideoResolution) {
            case 0:
                resolutionWidth = 360;
                resolutionHeight = 640;
                break;
            case 1:
                resolutionWidth = 540;
                resolutionHeight = 960;
                break;
            case 2:
                resolutionWidth = 720;
                resolutionHeight = 1280;
                break;
            case 3:
                resolutionWidth = 640;
                resolutionHeight = 360;
                break;
            case 4:
                resolutionWidth = 960;
                resolutionHeight = 540;
                break;
            case 5:
                resolutionWidth = 1280;
                resolutionHeight = 720;
                break;
            case 6:
                resolutionWidth = 320;
                resolutionHeight = 480;
                break;
            default:
                TXLog.e("TXLivePublisher", "sendCustomYUVData: invalid video_resolution");
                return -1;
        }

        if (resolutionWidth > width) {
            return -4;
        }

        if (resolutionHeight > height) {
            return -4;
        }

        // In custom video mode with hardware accel, frames go through a raw-buffer encoder at
        // normal fps; an already running session is kept as is.
        if ((config != null) && (config.mHardwareAccel) && ((config.mCustomModeType & 0x2) == 2)) {
            startRawBufferPublisher(false, false);
        }

        // With a session running, the four supported formats go to its renderer and 0 is returned
        // even if no renderer is available yet.
        if (((videoFormat == TXRtmpApi.RGB_RGBA) || (videoFormat == TXRtmpApi.YUV_420SP) || (videoFormat == TXRtmpApi.YUV_420YpCbCr) || (videoFormat == TXRtmpApi.YUV_420P)) && (this.rawBufferPublisher != null)) {
            RawBufferInput codec = (RawBufferInput) this.rawBufferPublisher.getRenderer();
            if (codec != null) {
                if (videoFormat == TXRtmpApi.RGB_RGBA) {
                    codec.inputRgba(yuvData, width, height);
                }
                if (videoFormat == TXRtmpApi.YUV_420SP) {
                    codec.inputNV21(yuvData, width, height);
                }
                if (videoFormat == TXRtmpApi.YUV_420YpCbCr) {
                    codec.inputNV12(yuvData, width, height);
                }
                if (videoFormat == TXRtmpApi.YUV_420P) {
                    codec.inputI420(yuvData, width, height);
                }
            }
            return 0;
        }
        // Requires at least one 4:2:0 frame's worth of bytes, e.g. 360x640 needs 345600.
        if (yuvData.length < width * height * 3 / 2) {
            TXLog.e("TXLivePublisher", "sendCustomYUVData: invalid yuvBuffer");
            return -2;
        }
        // Formats 1 through VIDEO_DATA_TYPE_MAX are passed to native encoding.
        if ((videoFormat > 0) && (videoFormat <= TXRtmpApi.VIDEO_DATA_TYPE_MAX)) {
            return TXRtmpApi.sendVideoWithYUV(yuvData, videoFormat, width, height, true);
        }
        TXLog.e("TXLivePublisher", "Unkown video format :" + videoFormat);
        return -3;
    }

    /**
     * Static because it feeds PCM straight to the native layer; used when custom audio mode keeps
     * the Java recorder off.
     */
    public static void sendPCMData(byte[] pcmData) {
        TXRtmpApi.sendAudioWithPCM(pcmData, false, true);
    }

    /**
     * Below Android 5.0 the failure is raised as a -1309 push event and publishMode is left
     * unchanged.
     */
    public void startScreenCapture() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Bundle evtBundle = new Bundle();
            evtBundle.putString("EVT_DESCRIPTION", "录屏失败,不支持的Android系统版本,需要5.0以上的系统");

            TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, -1309, evtBundle);

            TXLog.e("TXLivePublisher", "Screen capture need running on Android Lollipop or higher version, current:" + Build.VERSION.SDK_INT);
            return;
        }

        initScreenCapture();
        // Set only after the capture has been started.
        publishMode = 3;
    }

    /**
     * Reuses an existing capture and starts it with the current parameters, so setConfig and
     * resumePublish can call it to apply new settings.
     */
    private void initScreenCapture() {
        if (screenCapture == null) {
            screenCapture = new TXScreenCapture(appContext);
        }

        screenCapture.start(buildVideoEncodeParams(false, false));
    }

    /**
     * Resets publishMode and clears the monitor's paused state only when screen mode was active,
     * so a camera push is unaffected.
     */
    public void stopScreenCapture() {
        releaseScreenCapture();

        if (publishMode == 3) {
            publishMode = 0;
            ScreenRecordMonitor.getInstance().setPaused(false, this);
        }
    }

    private void releaseScreenCapture() {
        if (screenCapture != null) {
            screenCapture.stop();
            screenCapture = null;
        }
    }

    /**
     * Turns the config into encoder parameters; forceSoftware picks the pause fps, and
     * shouldReverseSize forces the base size into the home orientation's landscape or portrait
     * shape.
     */
    private CameraManager.CameraConfig buildVideoEncodeParams(boolean forceSoftware, boolean shouldReverseSize) {
        // Without a config, fixed defaults are used: 368x656 at 700 with gop 3, and 10 fps in the
        // forced-software case or 25 otherwise.
        if (config == null) {
            CameraManager.CameraConfig cameraConfig = new CameraManager.CameraConfig();
            cameraConfig.width = 368;
            cameraConfig.height = 656;
            cameraConfig.videoBitrate = 700;
            cameraConfig.maxBitrate = 700;
            cameraConfig.minBitrate = 700;
            cameraConfig.gop = 3;
            cameraConfig.fps = (forceSoftware ? 10 : 25);
            cameraConfig.resolution = 0;
            cameraConfig.watermarkX = 0;
            cameraConfig.watermarkY = 0;
            cameraConfig.cropX = 0;
            cameraConfig.cropY = 0;
            cameraConfig.watermark = null;

            return cameraConfig;
        }

        int resolutionWidth = 0;
        int resolutionHeight = 0;
        int aspectRatioW = 9;
        int aspectRatioH = 16;
        // Indexes 0 to 2 are portrait 9:16, 3 to 5 landscape 16:9, and 6 is 320x480 with a 16:9
        // ratio that the override further down replaces; other indexes fall back to index 0.
        switch (config.mVideoResolution) {
            case 0:
                resolutionWidth = 360;
                resolutionHeight = 640;
                aspectRatioW = 9;
                aspectRatioH = 16;
                break;
            case 1:
                resolutionWidth = 540;
                resolutionHeight = 960;
                aspectRatioW = 9;
                aspectRatioH = 16;
                break;
            case 2:
                resolutionWidth = 720;
                resolutionHeight = 1280;
                aspectRatioW = 9;
                aspectRatioH = 16;
                break;
            case 3:
                resolutionWidth = 640;
                resolutionHeight = 360;
                aspectRatioW = 16;
                aspectRatioH = 9;
                break;
            case 4:
                resolutionWidth = 960;
                resolutionHeight = 540;
                aspectRatioW = 16;
                aspectRatioH = 9;
                break;
            case 5:
                resolutionWidth = 1280;
                resolutionHeight = 720;
                aspectRatioW = 16;
                aspectRatioH = 9;
                break;
            case 6:
                resolutionWidth = 320;
                resolutionHeight = 480;
                aspectRatioW = 16;
                aspectRatioH = 9;
                break;
            default:
                resolutionWidth = 360;
                resolutionHeight = 640;
                aspectRatioW = 9;
                aspectRatioH = 16;
        }

        if (shouldReverseSize) {
            // Orientations 0 and 2 force width above height at 16:9, while 1 and 3 force height
            // above width at 9:16; others leave the size as is.
            switch (config.mHomeOrientation) {
                case 0:
                case 2:
                    if (resolutionWidth < resolutionHeight) {
                        int temp = resolutionWidth;
                        resolutionWidth = resolutionHeight;
                        resolutionHeight = temp;
                    }
                    aspectRatioW = 16;
                    aspectRatioH = 9;
                    break;
                case 1:
                case 3:
                    if (resolutionHeight < resolutionWidth) {
                        int temp = resolutionWidth;
                        resolutionWidth = resolutionHeight;
                        resolutionHeight = temp;
                    }
                    aspectRatioW = 9;
                    aspectRatioH = 16;
                    break;
                default:
                    break;
            }
        }

        CameraManager.CameraConfig cameraConfig = new CameraManager.CameraConfig();
        // 宽度按 16 对齐，高度按宽高比推算
        int x = (resolutionWidth + 15) / 16 << 4;
        // Height comes from the aligned width and ratio only: index 1 (540, 9:16) gives width
        // 555/16 = 34, shifted to 544, and height (544+8)/9 = 61, times 16 = 976; index 0 gives
        // 368x656.
        int y = (x + aspectRatioW - 1) / aspectRatioW * aspectRatioH;
        // Index 6 is set directly to 480x320 or 320x480 by orientation; other orientations keep
        // the derived 320x180.
        if (config.mVideoResolution == 6) {
            switch (config.mHomeOrientation) {
                case 0:
                case 2:
                    x = 480;
                    y = 320;
                    break;
                case 1:
                case 3:
                    x = 320;
                    y = 480;
                    break;
                default:
                    break;
            }
        }
        cameraConfig.width = x;
        cameraConfig.height = y;
        cameraConfig.videoBitrate = config.mVideoBitrate;
        // Without auto-adjust, min and max equal the target bitrate, pinning the encoder to it.
        if (config.mAutoAdjustBitrate) {
            cameraConfig.maxBitrate = config.mMaxVideoBitrate;
            cameraConfig.minBitrate = config.mMinVideoBitrate;
        } else {
            cameraConfig.maxBitrate = config.mVideoBitrate;
            cameraConfig.minBitrate = config.mVideoBitrate;
        }
        cameraConfig.gop = config.mVideoEncodeGop;
        cameraConfig.fps = (forceSoftware ? config.mPauseFps : config.mVideoFPS);
        cameraConfig.resolution = config.mVideoResolution;
        cameraConfig.watermarkX = config.mWatermarkX;
        cameraConfig.watermarkY = config.mWatermarkY;
        cameraConfig.cropX = 0;
        cameraConfig.cropY = 0;
        cameraConfig.watermark = config.mWatermark;

        return cameraConfig;
    }

    /**
     * A no-op when a session already exists, so its parameters stay those from its first start;
     * synchronized with stopRawBufferPublisher.
     */
    private synchronized void startRawBufferPublisher(boolean forceSoftware, boolean shouldReverseSize) {
        if (this.rawBufferPublisher != null) {
            return;
        }
        this.rawBufferPublisher = new ScreenCaptureSession();

        CameraManager.CameraConfig cameraConfig = buildVideoEncodeParams(forceSoftware, shouldReverseSize);
        this.rawBufferPublisher.start(cameraConfig);
    }

    /**
     * Idempotent; the session is stopped before the field is cleared.
     */
    private synchronized void stopRawBufferPublisher() {
        if (this.rawBufferPublisher == null) {
            return;
        }

        this.rawBufferPublisher.stop();

        this.rawBufferPublisher = null;
    }

    /**
     * Only downgrades: hardware accel on a device that fails the whitelist is turned off and a
     * 1103 push event is raised, and nothing here turns it back on.
     */
    private void checkHardwareAccelWhitelist() {
        if ((this.config != null) && (this.config.mHardwareAccel)) {
            ServerConfig.getInstance();
            boolean deviceAllowed = ServerConfig.isHardwareSupported();
            if (!deviceAllowed) {
                this.config.mHardwareAccel = false;
                String desc = "该机型不在白名单中，自动切换视频软编码";
                TXLog.w("TXLivePublisher", desc);
                Bundle evtBundle = new Bundle();
                evtBundle.putString("EVT_DESCRIPTION", "硬件加速失败");

                TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, 1103, evtBundle);
            }
        }
    }

    /**
     * Stored so it also applies to a view attached later.
     */
    public void setRenderRotation(int rotation) {
        this.renderRotation = rotation;
        if (this.videoView != null) {
            this.videoView.setRenderRotation(this.renderRotation);
        }
    }

    /**
     * Records mono 16-bit audio at the config's sample rate; config must already exist, and a
     * recorder left by pausePublish is restarted rather than recreated.
     */
    private void startAudioRecord() {
        if (audioRecorder == null) {
            audioRecorder = new TXAudioRecorder();
            audioRecorder.setAudioParam(config.mAudioSample, 1, 16);
        }
        if (audioRecorder != null) {
            audioRecorder.start();
        }
    }

    /**
     * The recorder is released, so the next start builds one with the then-current sample rate.
     */
    private void stopAudioRecord() {
        if (audioRecorder != null) {
            audioRecorder.stop();
            audioRecorder = null;
        }
    }

    /**
     * Holds the five settings whose change makes setConfig restart sources; bitrate is not among
     * them because it is retuned live.
     */
    private final class ConfigSnapshot {
        int homeOrientation;
        boolean touchFocus;
        int videoFPS;
        int videoResolution;
        boolean hardwareAccel;

        private ConfigSnapshot() {
        }
    }
}

/*
 * Wraps a native RTMP publishing API for Android and feeds it from camera, screen-capture, custom
 * YUV/PCM and built-in audio sources. The push config decides the capture path: with its hardware
 * flag off, the preview runs through CameraCapture and beauty settings go to the native API; with
 * it on, the preview runs through the video view's beauty surface view, which also takes torch,
 * beauty and bitrate calls. Screen capture builds a HwVideoEncoder that calls back here with its
 * surfaces and RGBA frames. Native push and network events are reposted to the main looper, where
 * bitrate-level events tune the encoders and the rest go to the caller's listener. Bits 1 and 2 of
 * mCustomModeType switch off the built-in audio recorder and the built-in preview.
 */
package com.tencent.rtmp;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;

import com.tencent.rtmp.audio.TXAudioRecorder;
import com.tencent.rtmp.monitor.CpuUsageMonitor;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.video.TXScreenCapture;
import com.tencent.rtmp.video.CameraPreviewView;
import com.tencent.rtmp.video.CameraCapture;
import com.tencent.rtmp.video.HwVideoEncoder;

public final class LivePublisher implements ITXLivePushListener, PausePublisher.PublishCallback, HwVideoEncoder.SurfaceCallback {
    private Context context = null;
    private Handler handler = null;
    private ITXLivePushListener listener = null;
    private CameraCapture cameraCapture;
    private TXAudioRecorder audioRecorder = null;
    private TXCloudVideoView videoView = null;
    private TXScreenCapture screenCapture = null;
    private HwVideoEncoder videoPipeline = null;
    private CameraPreviewView beautyView;
    /**
     * Holds the five config values whose change forces a preview restart in setPushConfig; stays
     * null until the first setPushConfig call.
     */
    private ConfigSnapshot snapshot;
    private PausePublisher pausePublisher;
    private CpuUsageMonitor cpuMonitor;
    private TXLivePushConfig config;
    /**
     * Set by startPublish and cleared by stopPublish, an empty URL, or event -1307. isPublishing
     * also asks the native side.
     */
    private boolean publishing;
    /**
     * Selects the preview path (false: CameraCapture, true: beauty surface view). The preview,
     * camera, torch and beauty methods all branch on it, and setPushConfig copies it from the
     * config.
     */
    private boolean hardwareAccel = false;

    private final class ConfigSnapshot {
        int homeOrientation;
        boolean hardwareAccel;
        int videoResolution;
        int videoFPS;
        boolean touchFocus;

        private ConfigSnapshot() {

        }
    }

    /**
     * Keeps the application context and binds the handler to its main looper, so listener
     * callbacks run on the UI thread. The native temp path is set to the external storage root
     * here and again in each startPublish.
     */
    public LivePublisher(Context context) {
        this.cpuMonitor = new CpuUsageMonitor();
        this.publishing = false;
        if (context != null) {
            this.context = context.getApplicationContext();
            this.handler = new Handler(this.context.getMainLooper());
        }
        this.listener = null;
        this.publishing = false;
        TXRtmpApi.setTempPath(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public final void setPushConfig(TXLivePushConfig pushConfig) {
        // A restart happens only when a snapshot and a live preview both exist and orientation,
        // resolution, touch focus, FPS or the hardware flag differs. Changing only the watermark
        // or bitrate skips it, and those values reach the running encoders below instead.
        if (this.snapshot != null && this.videoView != null && !(this.snapshot.homeOrientation == pushConfig.mHomeOrientation && this.snapshot.videoResolution == pushConfig.mVideoResolution && this.snapshot.touchFocus == pushConfig.mTouchFocus && this.snapshot.videoFPS == pushConfig.mVideoFPS && this.snapshot.hardwareAccel == pushConfig.mHardwareAccel)) {
            // stopPreview nulls the videoView field, so the view is kept locally to hand back to
            // startPreview.
            TXCloudVideoView videoView = this.videoView;
            stopPreview();
            // The restart takes the new config's hardware flag, so the preview comes back on the
            // path that later calls address.
            if (pushConfig.mHardwareAccel) {
                this.hardwareAccel = true;
            } else {
                this.hardwareAccel = false;
            }
            // The preview opens again with the new settings; it was stopped under the old ones.
            this.config = pushConfig;
            startPreview(videoView);
        }
        this.config = pushConfig;
        this.hardwareAccel = this.config.mHardwareAccel;

        if (this.config != null) {
            // Settings that need no restart are pushed into the screen encoder and the beauty
            // view, whichever of them exists.
            if (this.videoPipeline != null) {
                this.videoPipeline.setWatermark(this.config.mWatermark, this.config.mWatermarkX, this.config.mWatermarkY);
                this.videoPipeline.setTargetFps(this.config.mPauseFps);
                this.videoPipeline.setBitrateRange(config.mMinVideoBitrate, config.mMaxVideoBitrate);
            }
            if (this.beautyView != null) {
                setBitrateRange();
            }
        }
        TXRtmpApi.setPublishConfig(this.config);
        // The snapshot is taken after the config is applied, so the next call compares against
        // this config.
        if (snapshot == null) snapshot = new ConfigSnapshot();
        snapshot.homeOrientation = this.config.mHomeOrientation;
        snapshot.touchFocus = this.config.mTouchFocus;
        snapshot.videoFPS = this.config.mVideoFPS;
        snapshot.videoResolution = this.config.mVideoResolution;
        snapshot.hardwareAccel = this.config.mHardwareAccel;

    }

    /**
     * With auto adjust, the bitrate may move between min and max. Without it, both bounds are the
     * fixed bitrate: a bitrate of 800 gives the range 800..800, so the beauty view cannot change
     * it.
     */
    private void setBitrateRange() {
        if (this.config.mAutoAdjustBitrate) {
            beautyView.setBitrateRange(this.config.mMinVideoBitrate, this.config.mMaxVideoBitrate);
        } else {
            beautyView.setBitrateRange(this.config.mVideoBitrate, this.config.mVideoBitrate);
        }
    }

    public final TXLivePushConfig getPushConfig() {
        return this.config;
    }

    /**
     * Registers this object, not the caller's listener, with the native API, so events pass
     * through onPushEvent and onNetStatus first. A null listener unregisters.
     */
    public final void setPushListener(ITXLivePushListener listener) {
        this.listener = listener;
        if (this.listener != null) {
            TXRtmpApi.setPushListener(this);
        } else {
            TXRtmpApi.setPushListener(null);
        }
    }

    /**
     * Returns -1 for a null or empty URL and 0 otherwise; the URL is trimmed before use. A missing
     * config is replaced with defaults and sent to the native side before publishing starts.
     */
    public final int startPublish(final String rtmpUrl) {
        publishing = true;
        if (TextUtils.isEmpty(rtmpUrl)) {
            publishing = false;
            return -1;
        } else {
            final String str = rtmpUrl.trim();

            if (config == null) {
                config = new TXLivePushConfig();
            }
            TXRtmpApi.setPublishConfig(config);
            TXRtmpApi.setTempPath(Environment.getExternalStorageDirectory().getAbsolutePath());
            TXRtmpApi.setDeviceInfo(context);
            // When bit 1 is set (e.g. type 1 or 3), no recorder is created or started here; with
            // type 0 or 2 the built-in recorder runs.
            if ((config.mCustomModeType & 1) != 1) {
                if (audioRecorder == null) {
                    audioRecorder = new TXAudioRecorder();
                    // The recorder takes the config's sample rate only when it is created; it
                    // keeps that rate until stopPublish drops it.
                    audioRecorder.setAudioParam(config.mAudioSample, 1, 16);
                }
                if (cameraCapture != null) {
                    // With a camera present, the recorder is started on the camera thread so it is
                    // ordered with camera work; a stop before it runs clears the field, so the
                    // task starts the recorder it was queued for.
                    final TXAudioRecorder recorder = audioRecorder;
                    cameraCapture.post(new Runnable() {
                        @Override
                        public final void run() {
                            recorder.start();
                        }
                    });
                } else {
                    audioRecorder.start();
                }
            }

            TXLog.d("TXLivePublisher", "===========================================================================================================================================================");
            TXLog.d("TXLivePublisher", "===========================================================================================================================================================");
            TXLog.d("TXLivePublisher", "=====  StartPublish url = " + str + "    ======");
            TXLog.d("TXLivePublisher", "===========================================================================================================================================================");
            TXLog.d("TXLivePublisher", "===========================================================================================================================================================");
            TXRtmpApi.startPublishRtmp(str);

            // Any pause stream is stopped once the live publish has been requested.
            if (pausePublisher != null) {
                pausePublisher.stop();
            }

            return 0;
        }
    }

    /**
     * Always returns 0. Audio teardown uses the same bit-1 test as startPublish, and it is skipped
     * entirely when there is no config.
     */
    public final int stopPublish() {
        TXRtmpApi.stopPublishRtmp();
        if (this.config != null && (this.config.mCustomModeType & 1) != 1) {
            if (this.cameraCapture != null) {
                // The stop is queued on the camera thread; the field is cleared at once, so a start
                // that follows makes a new recorder, queued after this stop.
                final TXAudioRecorder recorder = this.audioRecorder;
                this.audioRecorder = null;
                this.cameraCapture.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (recorder != null) {
                            recorder.stop();
                        }
                    }
                });
            } else if (this.audioRecorder != null) {
                this.audioRecorder.stop();
                this.audioRecorder = null;
            }
        }
        if (this.videoPipeline != null) {
            this.videoPipeline.stopEncoder();
        }
        // With the encoder dropped, a later startScreenCapture builds a new one; the
        // screen-capture object itself is kept.
        this.videoPipeline = null;
        this.publishing = false;
        if (this.videoView != null) {
            this.videoView.clearLog();
        }
        if (pausePublisher != null) {
            pausePublisher.stop();
        }
        return 0;
    }

    public final void pausePublish() {
        // The pause publisher is created lazily, and only pause starts it; start, stop and resume
        // all stop it.
        if (this.pausePublisher == null) {
            this.pausePublisher = new PausePublisher(this.context);
            this.pausePublisher.setListener(this);
        }
        if (this.pausePublisher != null) {
            this.pausePublisher.setConfig(this.config);
            this.pausePublisher.start();
        }
        // The recorder is only paused, so resumePublish continues with the same instance.
        if (this.audioRecorder != null) {
            this.audioRecorder.Pause();
        }
        if (this.videoPipeline != null) {
            // Raw mode is turned on while paused and turned off again in resumePublish.
            this.videoPipeline.setRawMode(true);
        }

        if (this.videoPipeline != null) {
            this.videoPipeline.setTargetFps(this.config.mPauseFps);
        }
    }

    /**
     * Undoes pausePublish step by step: stops the pause stream, resumes audio, and turns raw mode
     * off. Each step is skipped when its object does not exist.
     */
    public final void resumePublish() {
        if (this.pausePublisher != null) {
            this.pausePublisher.stop();
        }
        if (this.audioRecorder != null) {
            this.audioRecorder.Resume();
        }
        if (this.videoPipeline != null) {
            this.videoPipeline.setRawMode(false);
        }
    }

    /**
     * The local flag and the native state must agree. The flag can stay true after the native side
     * stops publishing.
     */
    public final boolean isPublishing() {
        if (this.publishing && TXRtmpApi.isPublishing()) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing when bit 2 of mCustomModeType is set. On the camera path the CameraCapture is
     * created once and reused across restarts. With a null view, videoView becomes null and no
     * preview starts.
     */
    public final void startPreview(TXCloudVideoView view) {
        if (this.config == null) {
            this.config = new TXLivePushConfig();
        }
        if (this.config == null || (this.config.mCustomModeType & 2) != 2) {
            this.videoView = view;
            if (!this.hardwareAccel && this.cameraCapture == null) {
                this.cameraCapture = new CameraCapture(this.context);
            }
            if (this.config != null && view != null) {
                // Maps home orientation to a render rotation: 0 gives (360-90)%360=270, 1 gives 0,
                // 2 gives 450%360=90, 3 gives 540%360=180.
                view.setRenderRotation((360 - (90 - (this.config.mHomeOrientation * 90))) % 360);
                if (!this.hardwareAccel) {
                    this.videoView.setUseBeautyView(false);
                    // The return skips the beauty-view setup, which applies only to the hardware
                    // path.
                    this.cameraCapture.startPreview(view, this.config.mVideoResolution, this.config.mVideoBitrate, this.config.mTouchFocus, this.config.mVideoFPS, this.config.mFrontCamera, this.config.mHomeOrientation);
                    return;
                }
                beautyView = view.getBeautySurfaceView();
                this.videoView.setUseBeautyView(true);
                beautyView.startPreview(true, this.config.mFrontCamera, this.config.mWatermark, this.config.mWatermarkX, this.config.mWatermarkY, view, this.config.mVideoResolution, this.config.mFrontCamera, this.config.mTouchFocus, this.config.mHomeOrientation, this.config.mVideoFPS, this.config.mVideoBitrate, this.config.mVideoEncodeGop);
                // setBitrateRange uses beautyView, so it has to follow the assignment above.
                setBitrateRange();
                beautyView.setBeautyLevel(this.config.mBeautyLevel);
                beautyView.setWhiteningLevel(this.config.mWhiteningLevel);
            }
        }
    }

    /**
     * Always returns 0. videoView is cleared even when the custom-mode bit skipped the stop, and
     * the capture objects are kept for the next startPreview.
     */
    public final int stopPreview() {
        if (this.config == null || (this.config.mCustomModeType & 2) != 2) {
            if (!this.hardwareAccel) {
                if (this.cameraCapture != null) {
                    this.cameraCapture.stopPreview();
                }
            } else if (this.beautyView != null) {
                this.beautyView.stopPreview();
            }
        }
        this.videoView = null;
        return 0;
    }

    /**
     * The front-camera flag is flipped even when no capture object exists, so a later preview
     * restart opens the camera that is now selected.
     */
    public final void switchCamera() {
        if (!this.hardwareAccel) {
            if (this.cameraCapture != null) {
                this.cameraCapture.toggleCamera();
            }
        } else if (this.beautyView != null) {
            this.beautyView.switchCamera();
        }
        if (this.config != null) {
            this.config.setFrontCamera(!this.config.mFrontCamera);
        }
    }

    /**
     * Returns false when the active path has no capture object; otherwise it returns the capture
     * object's own result.
     */
    public final boolean enableTorch(boolean enable) {
        if (!this.hardwareAccel) {
            if (this.cameraCapture == null) {
                return false;
            }
            return this.cameraCapture.setTorchEnabled(enable);
        } else if (this.beautyView != null) {
            return this.beautyView.setTorch(enable);
        } else {
            return false;
        }
    }

    /**
     * Affects only the built-in recorder, so it has no effect before startPublish creates one or
     * after stopPublish drops it.
     */
    public final void setMute(boolean bEnable) {
        if (this.audioRecorder != null) {
            this.audioRecorder.setMute(bEnable);
        }
    }

    /**
     * The values are also stored in the config. On the hardware path, beautyDepth becomes the
     * whitening level.
     */
    public final void setBeauty(int beautyLevel, int beautyDepth) {
        if (this.config != null) {
            this.config.setBeautyFilter(beautyLevel, beautyDepth);
        }
        if (!this.hardwareAccel) {
            TXRtmpApi.setBeautyFilter(beautyLevel, beautyDepth);
        } else if (this.beautyView != null) {
            this.beautyView.setBeautyLevel(beautyLevel);
            this.beautyView.setWhiteningLevel(beautyDepth);
        }
    }

    @Override
    public final void onPushEvent(final int event, final Bundle param) {
        // Everything below runs later on the main thread, so the fields it reads may have changed
        // since the event fired.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // Event 100001 is consumed here and never reaches the listener. Its EVT_PARAM1
                // level tunes both encoders.
                if (event == 100001) {
                    if (LivePublisher.this.videoPipeline != null) {
                        HwVideoEncoder pipeline = LivePublisher.this.videoPipeline;
                        // step the encoder bitrate according to the reported level
                        switch (param.getInt("EVT_PARAM1")) {
                            case 1:
                                pipeline.setBitrate(pipeline.bitrateKbps + 20);
                                break;
                            case 2:
                                pipeline.setBitrate(pipeline.bitrateKbps + 10);
                                break;
                            case 4:
                                pipeline.setBitrate(pipeline.bitrateKbps - 20);
                                break;
                            case 5:
                                pipeline.setBitrate(pipeline.bitrateKbps - 40);
                                break;
                            case 6:
                                pipeline.setBitrate(pipeline.bitrateKbps - 60);
                                break;
                            default:
                                break;
                        }
                    }
                    // The beauty view gets the raw level and applies its own step.
                    if (LivePublisher.this.beautyView != null) {
                        beautyView.adjustBitrate(param.getInt("EVT_PARAM1"));
                    }
                } else if (LivePublisher.this.listener != null) {
                    if (event == -1307) {
                        LivePublisher.this.publishing = false;
                    }
                    if (LivePublisher.this.videoView != null) {
                        LivePublisher.this.videoView.setLogText(null, param, event);
                    }
                    LivePublisher.this.listener.onPushEvent(event, param);
                }
            }
        });
    }

    @Override
    public final void onNetStatus(final Bundle param) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (LivePublisher.this.listener != null) {
                    // CPU usage is added to the same bundle before the view's log overlay and the
                    // listener see it. The whole update is skipped when there is no listener.
                    param.putString("CPU_USAGE", LivePublisher.this.cpuMonitor.getCpuUsage());
                    if (LivePublisher.this.videoView != null) {
                        LivePublisher.this.videoView.setLogText(param, null, 0);
                    }
                    LivePublisher.this.listener.onNetStatus(param);
                }
            }
        });
    }

    /**
     * Called by the encoder once its surfaces exist, and starts the capture that
     * startScreenCapture deferred. Capture size is 720x1280 for portrait resolutions 0–2 and
     * 1280x720 for landscape 3–5, the same sizes as the restart branch in startScreenCapture.
     */
    @Override
    public final void onSurfacesReady(Surface screenSurface, Surface turnedScreenSurface) {
        int width;
        int height;
        switch (this.config.mVideoResolution) {
            case 0:
            case 1:
            case 2:
                width = 720;
                height = 1280;
                break;
            case 3:
            case 4:
            case 5:
                width = 1280;
                height = 720;
                break;
            default:
                TXLog.e("TXLivePublisher", "startScreenCapture: invalid video_resolution");
                return;
        }

        this.videoPipeline.setRawMode(false);
        this.screenCapture.startCapture(width, height, screenSurface, turnedScreenSurface);
    }

    @Override
    public final void onRgbaFrame(byte[] buffer, int width, int height) {
        if (this.screenCapture == null || this.videoPipeline == null) {
            TXRtmpApi.sendVideoBackgroudWithRBGA(buffer, width, height);
        } else {
            videoPipeline.encodeFrame(buffer, width, height);
        }
    }

    /**
     * Return codes: -5 when there is no config, -1 for an unknown resolution, -4 when the frame is
     * smaller than the configured size, -2 for a short buffer, -3 for an unknown type. Otherwise
     * it returns 0 from the encoder path or the native result.
     */
    public final int sendCustomYUVData(byte[] yuvBuffer, int yuvType, int yuvWidth, int yuvHeight) {
        if (this.config == null) {
            return -5;
        }
        int resWidth1, resHeight1;

        switch (this.config.mVideoResolution) {
            case 0:
                resWidth1 = 360;
                resHeight1 = 640;
                break;
            case 1:
                resWidth1 = 540;
                resHeight1 = 960;
                break;
            case 2:
                resWidth1 = 720;
                resHeight1 = 1280;
                break;
            case 3:
                resWidth1 = 640;
                resHeight1 = 360;
                break;
            case 4:
                resWidth1 = 960;
                resHeight1 = 540;
                break;
            case 5:
                resWidth1 = 1280;
                resHeight1 = 720;
                break;
            default:
                TXLog.e("TXLivePublisher", "sendCustomYUVData: invalid video_resolution");
                return -1;
        }

        // Larger frames pass. At resolution 1 the frame must be at least 540x960, so a 480x960
        // frame returns -4.
        if (resWidth1 > yuvWidth || resHeight1 > yuvHeight) {
            return -4;
        }

        // While screen capture and its encoder run, types 1, 2, 3 and 5 go to the encoder and skip
        // the buffer-length check. Type 4 always takes the native path.
        if ((yuvType == 5 || yuvType == 1 || yuvType == 2 || yuvType == 3) && this.screenCapture != null && this.videoPipeline != null) {
            switch (yuvType) {
                case 1:
                    this.videoPipeline.encodeYuvSemiPlanar(yuvBuffer, yuvWidth, yuvHeight);
                    break;
                case 2:
                    this.videoPipeline.encodeYuvInterleaved(yuvBuffer, yuvWidth, yuvHeight);
                    break;
                case 3:
                    this.videoPipeline.encodeYuvPlanar(yuvBuffer, yuvWidth, yuvHeight);
                    break;
                case 5:
                    this.videoPipeline.encodeFrame(yuvBuffer, yuvWidth, yuvHeight);
                    break;
            }

            return 0;
        }

        // The buffer must hold width*height*3/2 bytes; a 540x960 frame needs 777600.
        if (yuvBuffer.length < (yuvWidth * yuvHeight * 3) / 2) {
            TXLog.e("TXLivePublisher", "sendCustomYUVData: invalid yuvBuffer");
            return -2;
        }

        if (yuvType > 0 && yuvType <= 5) {
            return TXRtmpApi.sendVideoWithYUV(yuvBuffer, yuvType, yuvWidth, yuvHeight, true);
        }

        TXLog.e("TXLivePublisher", "Unkown video format :" + yuvType);
        return -3;
    }

    /**
     * Static and free of any state or config checks; the PCM goes straight to the native API.
     */
    public static void sendPCMData(byte[] audioBuffer) {
        TXRtmpApi.sendAudioWithPCM(audioBuffer, true);
    }

    public final void startScreenCapture() {
        // Below Lollipop, event -1309 is raised on the native API and nothing else happens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Bundle params = new Bundle();
            params.putString("EVT_DESCRIPTION", "录屏失败,不支持的Android系统版本,需要5.0以上的系统");
            TXRtmpApi.onPushEvent(-1309, params);
            TXLog.e("TXLivePublisher", "Screen capture need running on Android Lollipop or higher version, current:" + Build.VERSION.SDK_INT);
            return;
        }
        int width;
        int height;
        int scaleW;
        int scaleH;

        // The capture object and the config are created lazily, so this can be the first call made
        // on the publisher.
        if (this.screenCapture == null) {
            this.screenCapture = new TXScreenCapture(this.context);
        }
        if (this.config == null) {
            this.config = new TXLivePushConfig();
        }

        switch (this.config.mVideoResolution) {
            case 0:
                width = 360;
                height = 640;
                scaleW = 9;
                scaleH = 16;
                break;
            case 1:
                width = 540;
                height = 960;
                scaleW = 9;
                scaleH = 16;
                break;
            case 2:
                width = 720;
                height = 1280;
                scaleW = 9;
                scaleH = 16;
                break;
            case 3:
                width = 640;
                height = 360;
                scaleW = 16;
                scaleH = 9;
                break;
            case 4:
                width = 960;
                height = 540;
                scaleW = 16;
                scaleH = 9;
                break;
            case 5:
                width = 1280;
                height = 720;
                scaleW = 16;
                scaleH = 9;
                break;
            default:
                TXLog.e("TXLivePublisher", "startScreenCapture: invalid video_resolution");
                return;

        }

        // The first call builds and starts the encoder, and capture starts later in
        // onSurfacesReady. Later calls restart capture directly on the existing encoder.
        if (this.videoPipeline == null) {
            this.videoPipeline = new HwVideoEncoder(this);
            // Width is rounded up to a multiple of 16, and height is derived from the aspect
            // ratio. Resolution 1 gives width 544 and height ((544+8)/9)*16=976; resolution 3
            // gives 640 and ((640+15)/16)*9=360.
            int videoWidth = ((width + 15) / 16) * 16;
            int videoHeight = ((videoWidth + scaleW - 1) / scaleW) * scaleH;
            this.videoPipeline.startEncoder(videoWidth, videoHeight, this.config.mVideoFPS, this.config.mVideoBitrate, this.config.mVideoEncodeGop);
            TXRtmpApi.setVideoEncoderParam(videoWidth, videoHeight, 0);
            this.videoPipeline.setRawMode(false);
            this.videoPipeline.setContext(context);
            if (this.config != null) {
                this.videoPipeline.setWatermark(this.config.mWatermark, this.config.mWatermarkX, this.config.mWatermarkY);
                this.videoPipeline.setTargetFps(this.config.mPauseFps);
                this.videoPipeline.setBitrateRange(config.mMinVideoBitrate, config.mMaxVideoBitrate);
            }
        } else {
            // When either surface is still missing, this call does nothing.
            if (this.videoPipeline.getScreenSurface() != null && this.videoPipeline.getTurnedScreenSurface() != null) {
                this.videoPipeline.setRawMode(false);
                this.screenCapture.startCapture(
                        (width > height ? 1280 : 720),
                        (width > height ? 720 : 1280),
                        this.videoPipeline.getScreenSurface(),
                        this.videoPipeline.getTurnedScreenSurface());

            }
        }
    }

    /**
     * Tears down capture and encoder together, so the next startScreenCapture builds both fresh.
     * Pause and bitrate calls that use the encoder then skip it.
     */
    public final void stopScreenCapture() {
        if (this.screenCapture != null) {
            this.screenCapture.stopCapture();
            this.screenCapture = null;
        }
        if (this.videoPipeline != null) {
            this.videoPipeline.stopEncoder();
            this.videoPipeline = null;
        }
    }
}

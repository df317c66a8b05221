/*
 * Runs one live RTMP push: it holds the active TXLivePushConfig, starts audio capture and the
 * native publish through TXRtmpApi, and drives one video source at a time. The sources are a
 * camera preview with beauty (publishMode 1 or 2), screen capture (3), or custom and raw frames
 * encoded by a ScreenCaptureSession (0). Native push events, net status and PCM callbacks are
 * reposted onto a main-looper handler, and push events run through PushEventTask, which may
 * rebuild the active encoder. setConfig compares each new config with a PublishState snapshot of
 * the last one to choose between restarting capture and only retuning bitrate and fps.
 * pausePublish swaps camera or screen capture for a raw publisher running at the pause frame rate,
 * and resumePublish swaps them back. buildEncodeParams turns the config into the encoder size and
 * rates that every source uses.
 */
package com.tencent.rtmp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.tencent.rtmp.audio.TXAudioPlayer;
import com.tencent.rtmp.audio.TXAudioRecorder;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.video.CameraManager;
import com.tencent.rtmp.video.ScreenRecordMonitor;
import com.tencent.rtmp.video.CameraPreviewView;
import com.tencent.rtmp.video.GLRender;
import com.tencent.rtmp.video.RawBufferInput;
import com.tencent.rtmp.video.TXScreenCapture;
import com.tencent.rtmp.video.ScreenCaptureSession;
import com.tencent.rtmp.monitor.CpuUsageMonitor;
import com.tencent.rtmp.net.ServerConfig;

public final class LivePublisher implements ITXLivePushListener, TXRtmpApi.RtmpDataListener, PausePublisher.PublishCallback, GLRender.ResultCallback {
    /**
     * Its reading is added under CPU_USAGE to each net-status bundle passed to the listener.
     */
    private CpuUsageMonitor cpuUsageMonitor = new CpuUsageMonitor();
    /**
     * Created on the first pausePublish; stopped again by resumePublish, startPublish and
     * stopPublish.
     */
    private PausePublisher pauseHelper;
    /**
     * Created when the first local-merger PCM buffer arrives, using that buffer's sample rate and
     * channel count.
     */
    private TXAudioPlayer audioPlayer;
    /**
     * Kept so that a view attached later by setVideoView gets the same rotation.
     */
    private int renderRotation = 0;
    private Context context;
    /**
     * Snapshot of the fields of the last applied config that force a capture restart when they
     * change, plus the AEC flag that forces an audio restart.
     */
    private PublishState publishState;
    /**
     * Holds the resolution and bitrate as last set by setConfig or startPublish; stopPublish
     * copies them back into pushConfig, undoing changes made by resolution and bitrate events
     * during the push.
     */
    private TXLivePushConfig savedConfig;
    /**
     * Guards registerReceiver and unregisterReceiver so each runs at most once per push.
     */
    private boolean receiverRegistered = false;
    /**
     * Last preset accepted by setVideoQuality, or -1 when none is set; preset 4 reads it to pick
     * its variant, and stopPublish resets it.
     */
    private int quality = -1;
    /**
     * Re-runs the hardware whitelist check whenever a server-config broadcast arrives, which can
     * switch the config to software encoding.
     */
    private BroadcastReceiver serverConfigReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context paramContext, Intent paramIntent) {
            if (paramIntent.getAction().equalsIgnoreCase("com.tencent.rtmp.net.serverconfig.get")) {
                checkHardwareWhitelist();
            }
        }
    };
    private TXLivePusher.VideoCustomProcessListener videoCustomProcessListener;
    TXCloudVideoView cloudVideoView;
    /**
     * Copied from mVideoResolution in setConfig, then passed to setOrientation on the preview and
     * stored as the encoder config's orientation.
     */
    int lastResolution = 0;
    ITXLivePushListener pushListener;
    TXLivePushConfig pushConfig;
    /**
     * 0 means custom or raw input, 1 hardware beauty, 2 software beauty, 3 screen capture; set by
     * setVideoView, startScreenCapture and the stop and detach methods.
     */
    int publishMode = 0;
    CameraPreviewView beautySurfaceView;
    TXScreenCapture screenCapture;
    /**
     * Non-null while a raw-buffer encoding session runs; created by startRawPublisher or
     * onRgbaFrame and torn down by stopRawPublisher.
     */
    ScreenCaptureSession rawBufferPublisher = null;
    /**
     * Bound to the main looper, and stays null when the constructor gets a null context.
     */
    Handler handler;
    /**
     * Set at startPublish and cleared by stopPublish, by an empty URL or by event -1307;
     * isPublishing also requires the native layer to report publishing.
     */
    boolean publishing;
    private TXAudioRecorder audioRecorder;
    /**
     * Holds the pending delayed recorder start so stopAudioCapture can cancel it.
     */
    private Runnable recorderStartTask;
    /**
     * The watermark and its alpha are stored so that setupBeauty can apply them again to each new
     * preview view.
     */
    private Bitmap watermarkBitmap = null;
    private float blendAlpha = 0.5F;
    /**
     * Cleared in onResult while holding this object's monitor, which then wakes one waiting
     * thread.
     */
    private boolean sendingEnabled = true;

    /**
     * With a null context, the handler stays null and the audio engine is not initialised, but
     * ServerConfig is still initialised with the null value.
     */
    public LivePublisher(Context context) {
        if (context != null) {
            // The application context is stored instead of the caller's, so the publisher does not
            // keep an Activity alive.
            this.context = context.getApplicationContext();
            this.handler = new Handler(this.context.getMainLooper());
            TXRtmpApi.initAudioEngine(this.context);
        }

        this.pushListener = null;
        this.publishing = false;

        // Gives the native layer the external-storage root as its temp path; startPublish sets the
        // same path again.
        String tempPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        TXRtmpApi.setTempPath(tempPath);
        // Server config is fetched early so the hardware whitelist answer may be ready by
        // startPublish; its broadcast triggers a new whitelist check.
        ServerConfig.getInstance().init(context);
        ServerConfig.getInstance().fetchServerConfig();
    }

    public final void setConfig(TXLivePushConfig config) {
        if (config != null) {
            TXLog.i("TXLivePublisher", "config.mVideoResolution="
                + config.mVideoResolution);
            this.lastResolution = config.mVideoResolution;
        }
        // With AEC enabled, the sample rate is forced to 48000 whatever the config asked for.
        if (config.mEnableAec) {
            config.mAudioSample = 48000;
        }
        // While a push is running, a change of AEC means the audio capture must be torn down in
        // its old mode and started in its new one.
        if (this.publishing) {
            boolean oldAecValue = false;
            if (this.publishState != null) {
                oldAecValue = this.publishState.enableAec;
            }

            boolean newAecValue = false;

            if (config != null)
                newAecValue = config.mEnableAec;
            if (oldAecValue != newAecValue) {
                // stopAudioCapture chooses its path from pushConfig.mEnableAec, so the old value
                // is written back first. When config is the same object as pushConfig, this also
                // overwrites config's value, which is why the new value is restored on the line
                // after the swap. Example: old false and new true stops the TXAudioRecorder, then
                // startAudioCapture starts Trae recording.
                this.pushConfig.mEnableAec = oldAecValue;
                stopAudioCapture(true);
                this.pushConfig = config;
                this.pushConfig.mEnableAec = newAecValue;
                startAudioCapture();
            }
        }

        this.pushConfig = config;

        // The saved copy is taken on every call, so stopPublish restores the values from the
        // latest setConfig.
        if (this.savedConfig == null) {
            this.savedConfig = new TXLivePushConfig();
        }

        this.savedConfig.mVideoResolution = this.pushConfig.mVideoResolution;
        this.savedConfig.mVideoBitrate = this.pushConfig.mVideoBitrate;
        // A sample rate of 0 falls back to 48000.
        if (this.pushConfig != null && this.pushConfig.mAudioSample == 0) {
            this.pushConfig.mAudioSample = 48000;
        }

        // Only rechecked while publishing; otherwise startPublish runs the same check through
        // ensureConfig.
        if (this.publishing) checkHardwareWhitelist();

        // A restart is needed when home orientation, resolution, touch focus, fps or hardware
        // acceleration differ from the last applied config; on the first call publishState is
        // null, so nothing restarts.
        boolean needResetCamera = false;
        if (this.publishState != null
            && ((this.publishState.homeOrientation != config.mHomeOrientation)
            || (this.publishState.videoResolution != config.mVideoResolution) ||
            (this.publishState.touchFocus != config.mTouchFocus) || (this.publishState.videoFps != config.mVideoFPS) ||
            (this.publishState.hardwareAccel != config.mHardwareAccel)
           )
        ) needResetCamera = true;

        // Detaching and reattaching the same view stops the preview and starts it again with the
        // new config, and setVideoView also recomputes publishMode.
        if ((needResetCamera) && (this.cloudVideoView != null)) {
            TXCloudVideoView tmp = this.cloudVideoView;
            detachVideoView();
            setVideoView(tmp);
        }

        if ((needResetCamera)) {
            // An existing screen capture is restarted with fresh encode params at the normal frame
            // rate.
            if (this.screenCapture != null) {
                createScreenCapture();
            }
            if (this.rawBufferPublisher != null) {
                // With software encoding the raw publisher is stopped; with custom mode bit 0x2
                // set it restarts at the normal fps without swap; otherwise it restarts at the
                // pause fps, swapped unless in screen mode.
                if (!this.pushConfig.mHardwareAccel) {
                    stopRawPublisher();
                } else if ((this.pushConfig != null) && ((this.pushConfig.mCustomModeType & 0x2) == 2)) {
                    this.rawBufferPublisher.start(buildEncodeParams(false, false));
                } else {
                    this.rawBufferPublisher.start(buildEncodeParams(true, this.publishMode != 3));
                }
            }
        } else if (this.pushConfig != null) {
            if (this.screenCapture != null) {
                this.screenCapture.setBitrate(this.pushConfig.mVideoBitrate);

                if (this.pushConfig.mAutoAdjustBitrate) {
                    this.screenCapture.setBitrateRange(this.pushConfig.mMinVideoBitrate, this.pushConfig.mMaxVideoBitrate);
                } else {
                    this.screenCapture.setBitrateRange(this.pushConfig.mVideoBitrate, this.pushConfig.mVideoBitrate);
                }
                this.screenCapture.setVideoFps(this.pushConfig.mVideoFPS);
            }

            if (this.beautySurfaceView != null) {
                this.beautySurfaceView.setEncoderBitrate(this.pushConfig.mVideoBitrate);

                if (this.pushConfig.mAutoAdjustBitrate) {
                    this.beautySurfaceView.setBitrateRange(this.pushConfig.mMinVideoBitrate, this.pushConfig.mMaxVideoBitrate);
                } else {
                    this.beautySurfaceView.setBitrateRange(this.pushConfig.mVideoBitrate, this.pushConfig.mVideoBitrate);
                }

                this.beautySurfaceView.setFrameRate(this.pushConfig.mVideoFPS);
            }

            if (this.rawBufferPublisher != null) {
                this.rawBufferPublisher.setBitrate(this.pushConfig.mVideoBitrate);

                if (this.pushConfig.mAutoAdjustBitrate) {
                    this.rawBufferPublisher.setBitrateRange(this.pushConfig.mMinVideoBitrate, this.pushConfig.mMaxVideoBitrate);
                } else {
                    this.rawBufferPublisher.setBitrateRange(this.pushConfig.mVideoBitrate, this.pushConfig.mVideoBitrate);
                }

                this.rawBufferPublisher.setVideoFps(this.pushConfig.mVideoFPS);
            }
        }
        // The native layer gets the config before the snapshot is refreshed, so the next call
        // compares against these values.
        TXRtmpApi.setPublishConfig(this.pushConfig);
        if (this.publishState == null) this.publishState = new PublishState();
        this.publishState.homeOrientation = this.pushConfig.mHomeOrientation;
        this.publishState.touchFocus = this.pushConfig.mTouchFocus;
        this.publishState.videoFps = this.pushConfig.mVideoFPS;
        this.publishState.videoResolution = this.pushConfig.mVideoResolution;
        this.publishState.hardwareAccel = this.pushConfig.mHardwareAccel;
        this.publishState.enableAec = this.pushConfig.mEnableAec;
    }

    public final TXLivePushConfig getConfig() {
        return this.pushConfig;
    }

    /**
     * The field is assigned on the main thread, where events are delivered; until that posted task
     * runs, events still reach the previous listener. The native registration below happens at
     * once.
     */
    public final void setPushListener(final ITXLivePushListener listener) {
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    LivePublisher.this.pushListener = listener;
                }
            });
        } else {
            pushListener = listener;
        }
        if (listener != null) TXRtmpApi.setPushListener(this);
        else
            TXRtmpApi.setPushListener(null);
    }

    /**
     * Returns -1 for an empty URL, after crash reporting and the config fetch have already run,
     * and 0 otherwise; the native start result is not checked.
     */
    public final int startPublish(String paramString) {
        //初始化crash上报
        TXRtmpApi.initCrashReport(context);
        //开始获取云端配置
        ServerConfig.getInstance().fetchServerConfig();
        this.publishing = true;
        if (TextUtils.isEmpty(paramString)) {
            this.publishing = false;
            return -1;
        }

        // Creates a default config when none is set, and may turn hardware encoding off if the
        // device fails the whitelist.
        ensureConfig();

        if (this.pushConfig != null) {
            TXLog.e("TXLivePublisher", "*********************************************************************************************");
            TXLog.e("TXLivePublisher", "***************************                  TXLivePushConfig        ************************");
            TXLog.e("TXLivePublisher", "*********************************************************************************************");
            TXLog.e("TXLivePublisher", "***************************           customModeType : " + this.pushConfig.mCustomModeType);
            TXLog.e("TXLivePublisher", "***************************              beautyLevel : " + this.pushConfig.mBeautyLevel);
            TXLog.e("TXLivePublisher", "***************************           whiteningLevel : " + this.pushConfig.mWhiteningLevel);
            TXLog.e("TXLivePublisher", "***************************          homeOrientation : " + this.pushConfig.mHomeOrientation);
            TXLog.e("TXLivePublisher", "***************************                 videoFPS : " + this.pushConfig.mVideoFPS);
            TXLog.e("TXLivePublisher", "***************************          videoResolution : " + this.pushConfig.mVideoResolution);
            TXLog.e("TXLivePublisher", "***************************          videoBitrateMax : " + this.pushConfig.mMaxVideoBitrate);
            TXLog.e("TXLivePublisher", "***************************          videoBitrateMin : " + this.pushConfig.mMinVideoBitrate);
            TXLog.e("TXLivePublisher", "***************************             videoBitrate : " + this.pushConfig.mVideoBitrate);
            TXLog.e("TXLivePublisher", "***************************           videoEncodeGop : " + this.pushConfig.mVideoEncodeGop);
            TXLog.e("TXLivePublisher", "***************************          audioSampleRate : " + this.pushConfig.mAudioSample);
            TXLog.e("TXLivePublisher", "***************************           mAudioChannels : " + this.pushConfig.mAudioChannels);
            TXLog.e("TXLivePublisher", "***************************              frontCamera : " + this.pushConfig.mFrontCamera);
            TXLog.e("TXLivePublisher", "***************************        connectRetryCount : " + this.pushConfig.mConnectRetryCount);
            TXLog.e("TXLivePublisher", "***************************     connectRetryInterval : " + this.pushConfig.mConnectRetryInterval);
            TXLog.e("TXLivePublisher", "***************************                enableANS : " + this.pushConfig.mEnableANS);
            TXLog.e("TXLivePublisher", "***************************                pauseTime : " + this.pushConfig.mPauseTime);
            TXLog.e("TXLivePublisher", "***************************                 pauseFps : " + this.pushConfig.mPauseFps);
            TXLog.e("TXLivePublisher", "***************************            hardwareAccel : " + this.pushConfig.mHardwareAccel);
            TXLog.e("TXLivePublisher", "***************************        enableAutoBitrate : " + this.pushConfig.mAutoAdjustBitrate);
            TXLog.e("TXLivePublisher", "***************************       autoAdjustStrategy : " + this.pushConfig.mAutoAdjustStrategy);
            TXLog.e("TXLivePublisher", "***************************               touchFocus : " + this.pushConfig.mTouchFocus);
            TXLog.e("TXLivePublisher", "*********************************************************************************************");
        }

        // The trimmed URL is used for the device info, the data listener key and the publish call.
        final String rtmpURL = paramString.trim();

        TXRtmpApi.setPublishConfig(this.pushConfig);
        TXRtmpApi.setTempPath(Environment.getExternalStorageDirectory().getAbsolutePath());
        TXRtmpApi.setDeviceInfo(rtmpURL, this.context);
        // Subscribes to the local-merger PCM source so that onPcmData receives the mixed audio to
        // play locally.
        TXRtmpApi.addRtmpDataListener("TXRTMPSDK_AUDIO_PCMSOURCE_LOCALMERGER", this);

        // Audio capture is started before the native publish begins.
        startAudioCapture();

        TXLog.d("TXLivePublisher",
                "===========================================================================================================================================================");
        TXLog.d("TXLivePublisher",
                "===========================================================================================================================================================");
        TXLog.d("TXLivePublisher", "=====  StartPublish url = " + rtmpURL + "    ======");
        TXLog.d("TXLivePublisher",
                "===========================================================================================================================================================");
        TXLog.d("TXLivePublisher",
                "===========================================================================================================================================================");

        TXRtmpApi.addRtmpDataListener(rtmpURL, this);
        TXRtmpApi.startPublishRtmp(rtmpURL);

        // Stops a pause helper left from an earlier paused session, so a fresh push does not start
        // out paused.
        if (this.pauseHelper != null) {
            this.pauseHelper.stop();
        }
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("com.tencent.rtmp.net.serverconfig.get");

        if (!this.receiverRegistered) {
            this.context.registerReceiver(this.serverConfigReceiver, localIntentFilter);
            this.receiverRegistered = true;
        }

        // Saves resolution and bitrate so stopPublish can restore them after events have changed
        // them mid-push.
        if (this.savedConfig == null) {
            this.savedConfig = new TXLivePushConfig();
        }

        this.savedConfig.mVideoResolution = this.pushConfig.mVideoResolution;
        this.savedConfig.mVideoBitrate = this.pushConfig.mVideoBitrate;
        return 0;
    }

    /**
     * 停止推流
     *
     * TXLivePublisher的成员函数，用来停止手机端推流。
     */
    public final int stopPublish() {

        // The native publish is stopped first, then audio, the pause helper, screen capture, the
        // raw publisher and the local player are released in turn.
        TXRtmpApi.stopPublishRtmp();
        TXRtmpApi.delRtmpDataListener("TXRTMPSDK_AUDIO_PCMSOURCE_LOCALMERGER");

        // Passes false to the Trae stop, while the AEC switch in setConfig passes true.
        stopAudioCapture(false);

        this.publishing = false;
        try {
            // Exceptions from stopping the pause helper are printed and swallowed, so the rest of
            // the teardown still runs.
            if (this.pauseHelper != null) this.pauseHelper.stop();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        stopScreenCapture();

        stopRawPublisher();

        stopAudioPlayer();

        if (this.receiverRegistered) {
            this.receiverRegistered = false;
            this.context.unregisterReceiver(this.serverConfigReceiver);
        }

        TXRtmpApi.setBGMNotify(null);

        // Undoes any resolution and bitrate changes made by PushEventTask during the push.
        if ((this.savedConfig != null) && (this.pushConfig != null)) {
            this.pushConfig.mVideoResolution = this.savedConfig.mVideoResolution;
            this.pushConfig.mVideoBitrate = this.savedConfig.mVideoBitrate;
        }
        // Clears the preset so a later preset 4 does not base its choice on this session.
        this.quality = -1;
        return 0;
    }

    public final void stopAudioPlayer() {
        if (this.audioPlayer != null) {
            this.audioPlayer.stop();
            this.audioPlayer = null;
        }
    }

    /**
     * Static pass-through to the native layer; stopPublish clears it again.
     */
    public static void setBGMNotify(TXLivePusher.OnBGMNotify onBGMNotify) {
        TXRtmpApi.setBGMNotify(onBGMNotify);
    }

    /**
     * 暂停推流
     * 对于后台采集说，就是对camera和mic的暂停；
     * 对于推流过程说，就是暂停推流数据；
     */
    public final void pausePublish() {
        // Checks both the local flag and the native state, so a pause before the native push
        // starts does nothing.
        if (!isPublishing()) {
            TXLog.w("TXLivePublisher", "pausePublish when is not publishing");
            return;
        }

        if (this.pauseHelper == null) {
            this.pauseHelper = new PausePublisher(this.context);
            // The publisher registers itself as the helper's callback.
            this.pauseHelper.setListener(this);
        }

        if (this.pauseHelper != null) {
            this.pauseHelper.setConfig(this.pushConfig);
            // The helper gets the current config and a task that stops the raw publisher.
            this.pauseHelper.start(new Runnable() {
                @Override
                public final void run() {
                    LivePublisher.this.stopRawPublisher();
                }
            });
        }

        // Bit 0x2 of mPauseFlag pauses audio. The recorder is stopped but kept, so resumePublish
        // can start it again; resumePublish sends OnAudioControl(1, 3) to match.
        if ((this.pushConfig != null) && ((this.pushConfig.mPauseFlag & 0x2) == 2)) {
            if (!this.pushConfig.mEnableAec) {
                if (this.audioRecorder != null) {
                    this.audioRecorder.stop();
                }
            } else {
                TXRtmpApi.stopTraeAudioRecord(false);
            }

            TXRtmpApi.OnAudioControl(1, 2);

            stopAudioPlayer();
        }

        // Bit 0x1 pauses video. Mode 1 and mode 3 replace the live source with a raw publisher at
        // the pause fps, swapped only for the camera. Mode 2 only releases the preview; with
        // hardware off, onRgbaFrame sends frames straight to the native layer instead.
        if ((this.pushConfig != null) && ((this.pushConfig.mPauseFlag & 0x1) == 1)) {
            if (this.publishMode == 2) {
                releaseBeautySurface();
            }
            if (this.publishMode == 1) {
                releaseBeautySurface();
                startRawPublisher(true, true);
            }
            if (this.publishMode == 3) {
                //pausePublish先停止Camera采集
                ScreenRecordMonitor.getInstance().setPaused(true, this);
                releaseScreenCapture();
                startRawPublisher(true, false);
            }
        }
    } //end of pausePublish

    /**
     * 重新恢复推流
     *
     * resumePublish在pausePublish后调用以重新开始推流
     */
    public final void resumePublish() {
        // Same guard as pausePublish: both the local flag and the native state must report
        // publishing.
        if (!isPublishing()) {
            TXLog.w("TXLivePublisher", "resumePublish when is not publishing");
            return;
        }
        // The pause helper is stopped before capture restarts.
        if (this.pauseHelper != null) {
            this.pauseHelper.stop();
        }
        if ((this.pushConfig != null) && ((this.pushConfig.mPauseFlag & 0x2) == 2)) {
            if (!this.pushConfig.mEnableAec) {
                if (this.audioRecorder != null) {
                    this.audioRecorder.start();
                }
            } else {
                TXRtmpApi.startTraeAudioRecord();
            }
            TXRtmpApi.OnAudioControl(1, 3);
        }

        // The raw publisher used during the pause is stopped before the camera or screen capture
        // restarts, so two sources never encode at once. publishMode is not reassigned from
        // setupBeauty's result here.
        if ((this.pushConfig != null) && ((this.pushConfig.mPauseFlag & 0x1) == 1)) {
            stopRawPublisher();
            if (this.publishMode == 2) {
                setupBeauty();
            }
            if (this.publishMode == 1) {
                setupBeauty();
            }
            if (this.publishMode == 3) {
                // The screen capture is started before the monitor is unpaused.
                createScreenCapture();

                //resumePublish的时候先开启Camera采集
                ScreenRecordMonitor.getInstance().setPaused(false, this);
            }
        }
    }

    public final boolean isPublishing() {
        return (this.publishing) && (TXRtmpApi.isPublishing());
    }

    /**
     * Creates a default config when none is set, then applies the hardware whitelist to it.
     */
    private void ensureConfig() {
        if (this.pushConfig == null)
            this.pushConfig = new TXLivePushConfig();
        checkHardwareWhitelist();
    }

    /**
     * Sets publishMode from setupBeauty, so attaching a view can replace the screen-capture mode
     * with a camera mode or 0.
     */
    public final void setVideoView(TXCloudVideoView paramTXCloudVideoView) {
        ensureConfig();

        this.cloudVideoView = paramTXCloudVideoView;
        if (this.cloudVideoView != null) {
            // Reuses an existing beauty surface and only asks the view for one when none is held.
            if (this.beautySurfaceView == null)
                this.beautySurfaceView = this.cloudVideoView.getBeautySurfaceView();
            this.beautySurfaceView.setOrientation(this.lastResolution);
        }

        this.cloudVideoView.setRenderRotation(this.renderRotation);
        this.publishMode = setupBeauty();
    }

    /**
     * Starts a preview only when a config and a view exist and custom mode bit 0x2 is clear; it
     * returns 1 or 2 depending on hardware acceleration, and 0 otherwise.
     */
    private int setupBeauty() {
        if (((this.pushConfig == null) || ((this.pushConfig.mCustomModeType & 0x2) != 2))
            && ((this.pushConfig != null) && (this.cloudVideoView != null)))
        {
            if (this.beautySurfaceView == null) this.beautySurfaceView = this.cloudVideoView.getBeautySurfaceView();

            this.beautySurfaceView.setCustomProcessListener(this.videoCustomProcessListener);

            final CameraPreviewView previewView = this.beautySurfaceView;

            this.cloudVideoView.setUseBeautyView(true);
            // The posted task reads pushConfig when it runs, so config changes made before then
            // are picked up. It also reapplies the stored watermark and alpha to the new view.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    previewView.startPreview(
                            pushConfig.mHardwareAccel, pushConfig.mFrontCamera,
                            pushConfig.mVideoEncoderXMirror, pushConfig.mWatermark,
                            pushConfig.mWatermarkX, pushConfig.mWatermarkY, cloudVideoView,
                            pushConfig.mVideoResolution, pushConfig.mFrontCamera,
                            pushConfig.mTouchFocus, pushConfig.mHomeOrientation,
                            pushConfig.mVideoFPS, pushConfig.mVideoBitrate, pushConfig.mVideoEncodeGop);

                    previewView.setBeautyLevel(pushConfig.mBeautyLevel);
                    previewView.setBrightnessLevel(pushConfig.mWhiteningLevel);
                    previewView.setWatermark(watermarkBitmap);
                    previewView.setWatermarkAlpha(blendAlpha);
                }
            });

            if (this.pushConfig.mHardwareAccel)
                //使用硬件美颜
                return 1;
            //使用软件美颜
            return 2;
        }

        //使用自定义数据
        return 0;
    }

    /**
     * Resets only the camera modes; screen mode 3 survives a detach.
     */
    public final int detachVideoView() {
        releaseBeautySurface();
        this.cloudVideoView = null;

        if ((this.publishMode == 1) || (this.publishMode == 2)) {
            this.publishMode = 0;
        }

        return 0;
    }

    /**
     * Does nothing when custom mode bit 0x2 is set. The view is captured in a local because the
     * field is cleared at once, while the stop runs later on the main thread.
     */
    final int releaseBeautySurface() {
        if ((this.pushConfig == null) || ((this.pushConfig.mCustomModeType & 0x2) != 2)) {

            if (this.beautySurfaceView != null) {
                final CameraPreviewView tmp = this.beautySurfaceView;
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        tmp.stopPreview();
                        tmp.setVisibility(View.INVISIBLE);
                    }
                });
            }
            this.beautySurfaceView = null;
        }

        return 0;
    }

    public final void switchCamera() {
        if (this.beautySurfaceView != null) this.beautySurfaceView.switchCamera();
        // The config flag flips even when no preview exists, so the next preview opens the other
        // camera.
        if (this.pushConfig != null) this.pushConfig.setFrontCamera(!this.pushConfig.mFrontCamera);
    }

    public final boolean setFlashEnabled(boolean enable) {
        if (this.beautySurfaceView != null) return this.beautySurfaceView.setTorch(enable);
        return false;
    }

    /**
     * Returns the maximum zoom, not the current one, and 0 when there is no preview or zoom is
     * unsupported.
     */
    public final int getZoomLevel() {
        if ((this.beautySurfaceView != null) && (this.beautySurfaceView.isZoomSupported()))
            return this.beautySurfaceView.getMaxZoom();
        return 0;
    }

    public final boolean setZoomLevel(int paramInt) {
        if ((this.beautySurfaceView != null) && (this.beautySurfaceView.isZoomSupported()))
            return this.beautySurfaceView.setZoom(paramInt);
        return false;
    }

    /**
     * Returns false only when there is no config; the preview flip applies only if a view exists.
     */
    public final boolean setVideoMirror(boolean paramBoolean) {
        if (this.pushConfig != null) {
            this.pushConfig.setVideoEncoderXMirror(paramBoolean);
            if (this.beautySurfaceView != null) this.beautySurfaceView.setHorizontalFlip(paramBoolean);
            return true;
        }
        return false;
    }

    public final void setFilterStrength(float paramFloat) {
        if (this.beautySurfaceView != null) this.beautySurfaceView.setExposureCompensation(paramFloat);
    }

    /**
     * Mutes both the plain recorder and the Trae path, whichever is in use.
     */
    public final void setMute(boolean mute) {
        if (this.audioRecorder != null) this.audioRecorder.setMute(mute);
        TXRtmpApi.setTraeMute(mute);
    }

    /**
     * The config keeps the levels so the next preview that setupBeauty starts uses them.
     */
    public final void setBeautyFilter(int beauty, int white) {
        if (this.pushConfig != null) this.pushConfig.setBeautyFilter(beauty, white);
        if (this.beautySurfaceView != null) {
            this.beautySurfaceView.setBeautyLevel(beauty);
            this.beautySurfaceView.setBrightnessLevel(white);
        }
    }

    @Override
    public final void onPushEvent(int event, Bundle bundle) {
        // Each event is handled on the main thread by PushEventTask, which may change publisher
        // state before forwarding the event.
        this.handler.post(new PushEventTask(this, event, bundle));
    }

    @Override
    public final void onNetStatus(final Bundle bundle) {
        // The bundle is changed in place and passed on only when a listener is set.
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (LivePublisher.this.pushListener != null) {
                    bundle.putString("CPU_USAGE", LivePublisher.this.cpuUsageMonitor.getCpuUsage());

                    LivePublisher.this.pushListener.onNetStatus(bundle);
                }
            }
        });
    }

    @Override
    public final void onPcmData(String strData, byte[] pcmBuf, int sampleRate, int chanelCnt, long utcTime) {
        // Only the local-merger source is played; PCM from other sources is dropped.
        if (strData.equalsIgnoreCase("TXRTMPSDK_AUDIO_PCMSOURCE_LOCALMERGER")) {
            if (this.audioPlayer == null) {
                this.audioPlayer = new TXAudioPlayer();
                // The sample rate and channel count are fixed from the first buffer; later changes
                // take effect only after stopAudioPlayer drops the player.
                this.audioPlayer.setAudioParam(sampleRate, chanelCnt, 16);
                this.audioPlayer.start("TXRTMPSDK_AUDIO_PCMSOURCE_LOCALMERGER");
            }

            if (this.audioPlayer != null) this.audioPlayer.play(pcmBuf, utcTime);
        }
    }

    /**
     * AAC data and encoded video callbacks are ignored.
     */
    @Override
    public final void onAacData(String s1, byte[] b, int i, int j, long l) {
    }

    @Override
    public final void onVideoData(String s1, byte[] b, int i, int j, int k, int l, long l1) {
    }

    @Override
    public final void onRgbaFrame(byte[] data, int width, int height) {
        // With hardware acceleration and no raw publisher, one is created sized to the incoming
        // frame, at the pause fps and without swap.
        if ((this.pushConfig != null) && (this.pushConfig.mHardwareAccel) && (this.rawBufferPublisher == null)) {
            this.rawBufferPublisher = new ScreenCaptureSession();
            CameraManager.CameraConfig options = buildEncodeParams(true, false);
            options.width = width;
            options.height = height;
            this.rawBufferPublisher.start(options);
        }

        // Frames go into the raw publisher's RawBufferInput renderer when one exists, and
        // otherwise to the native software path.
        if (this.rawBufferPublisher != null) {
            RawBufferInput pipeline = (RawBufferInput) this.rawBufferPublisher.getRenderer();
            if (pipeline != null)
                pipeline.inputRgba(data, width, height);
        } else {
            TXRtmpApi.sendVideoBackgroudWithRBGA(data, width, height);
        }
    }

    @Override
    public final void onResult(int type) {
        synchronized (this) {
            this.sendingEnabled = false;
            notify();
        }
    }

    /**
     * Stored for previews started later, and applied now to the current one.
     */
    public final void setWatermark(Bitmap bitmap) {
        this.watermarkBitmap = bitmap;
        if (this.beautySurfaceView != null) this.beautySurfaceView.setWatermark(bitmap);
    }

    public final void setFilter(String paramString) {
        if (this.beautySurfaceView != null) this.beautySurfaceView.setStickerPath(paramString);
    }

    /**
     * Stored for previews started later, and applied now to the current one.
     */
    public final void setBlendAlpha(float ratio) {
        this.blendAlpha = ratio;
        if (this.beautySurfaceView != null) this.beautySurfaceView.setWatermarkAlpha(ratio);
    }

    /**
     * Return codes: -5 no config, -1 unknown resolution, -4 frame smaller than the target size, -2
     * buffer too short, -3 unknown type; the native result on the software path, and 0 when frames
     * go to the raw publisher.
     */
    public final int sendCustomYuv(byte[] yuvBuffer, int yuvType, int w, int h) {
        int stdW, stdH;

        if (this.pushConfig == null) {
            return -5;
        }

        switch (this.pushConfig.mVideoResolution) {
            case 0:
                stdW = 360;
                stdH = 640;
                break;
            case 1:
                stdW = 540;
                stdH = 960;
                break;
            case 2:
                stdW = 720;
                stdH = 1280;
                break;
            case 3:
                stdW = 640;
                stdH = 360;
                break;
            case 4:
                stdW = 960;
                stdH = 540;
                break;
            case 5:
                stdW = 1280;
                stdH = 720;
                break;
            case 6:
                stdW = 320;
                stdH = 480;
                break;
            default:
                TXLog.e("TXLivePublisher", "sendCustomYUVData: invalid video_resolution");
                return -1;
        }

        // Each dimension must reach the target. Example: resolution 1 needs at least 540x960, so
        // 720x1280 passes and 540x900 returns -4.
        if ((stdW > w) || (stdH > h)) {
            return -4;
        }

        // With hardware acceleration and custom bit 0x2, a raw publisher is started once at the
        // normal fps; later calls find it already running.
        if ((this.pushConfig != null) && (this.pushConfig.mHardwareAccel)
                && ((this.pushConfig.mCustomModeType & 0x2) == 2))
            startRawPublisher(false, false);

        // Types 5, 1, 2 and 3 go to the renderer only while a raw publisher exists; type 4 and
        // every frame without one take the native path.
        if (((yuvType == 5) || (yuvType == 1) || (yuvType == 2) || (yuvType == 3)) && (this.rawBufferPublisher != null)) {
            RawBufferInput encoder = (RawBufferInput) this.rawBufferPublisher.getRenderer();
            if (encoder != null) {
                //inputRgba
                if (yuvType == 5) encoder.inputRgba(yuvBuffer, w, h);
                // The input's layouts go by RawBuffFilter's type number: yuvType 1 is drawn as
                // type 2 and yuvType 2 as type 3.
                if (yuvType == 1) encoder.inputNV21(yuvBuffer, w, h);
                if (yuvType == 2) encoder.inputNV12(yuvBuffer, w, h);
                //inputI420
                if (yuvType == 3) encoder.inputI420(yuvBuffer, w, h);
            }
        } else {
            // Requires at least w*h*3/2 bytes, for example 1382400 bytes for 720x1280.
            if (yuvBuffer.length < w * h * 3 / 2) {
                TXLog.e("TXLivePublisher", "sendCustomYUVData: invalid yuvBuffer");
                return -2;
            }

            if (yuvType > 0 && yuvType <= 5) {
                return TXRtmpApi.sendVideoWithYUV(yuvBuffer, yuvType, w, h, true);
            }

            TXLog.e("TXLivePublisher", "Unkown video format :" + yuvType);
            return -3;
        }
        return 0;
    }

    /**
     * Static pass-through, so PCM can be sent without a publisher instance.
     */
    public static void sendPcmData(byte[] data) {
        TXRtmpApi.sendAudioWithPCM(data, false, true);
    }

    /**
     * 开始录制屏幕
     */
    public final void startScreenCapture() {
        //录屏需要 Android 5.0 以上的系统
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //Android 5.0 以下的系统不能录屏，录屏失败的话，给用户抛出一个消息
            Bundle bundle = new Bundle();
            // Below Android 5.0 nothing starts; event -1309 is reported through the native layer
            // and the method returns.
            bundle.putString("EVT_DESCRIPTION", "录屏失败,不支持的Android系统版本,需要5.0以上的系统");
            TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA",
                    true,
                    -1309,
                    bundle);

            TXLog.e("TXLivePublisher",
                    "Screen capture need running on Android Lollipop or higher version, current:" + Build.VERSION.SDK_INT);

            return;
        } else {
            // Screen capture always encodes with hardware acceleration.
            this.pushConfig.mHardwareAccel = true;
        }

        createScreenCapture();
        this.publishMode = 3;
    }

    private void createScreenCapture() {
        // Reuses an existing capture object and starts it at the normal fps without swap.
        if (this.screenCapture == null) this.screenCapture = new TXScreenCapture(this.context);
        this.screenCapture.start(buildEncodeParams(false, false));
    }

    public final void stopScreenCapture() {
        releaseScreenCapture();

        // The monitor is unpaused only when leaving screen mode, which also resets publishMode to
        // 0.
        if (this.publishMode == 3) {
            this.publishMode = 0;
            ScreenRecordMonitor.getInstance().setPaused(false, this);
        }
    }

    private void releaseScreenCapture() {
        if (this.screenCapture != null) {
            this.screenCapture.stop();
            this.screenCapture = null;
        }
    }

    /**
     * Both flags matter: usePause picks the pause fps over the normal fps, and swap makes the
     * orientation decide which side is longer.
     */
    CameraManager.CameraConfig buildEncodeParams(boolean usePause, boolean swap) {
        int videoWidth = 0, videoHeight = 0;
        int orintationW = 0, orintationH = 0;

        // Without a config, fixed defaults apply: 368x656, 700 kbps, gop 3, and 10 or 25 fps.
        if (this.pushConfig == null) {
            CameraManager.CameraConfig config = new CameraManager.CameraConfig();
            config.width = 368;
            config.height = 656;
            config.videoBitrate = 700;
            config.maxBitrate = 700;
            config.minBitrate = 700;
            config.gop = 3;
            config.fps = (usePause ? 10 : 25);
            config.resolution = 0;
            config.orientation = 0;
            config.watermarkX = 0;
            config.watermarkY = 0;
            config.reserved1 = 0;
            config.reserved2 = 0;
            config.watermark = null;
            config.autoRotate = true;
            return config;
        }

        switch (this.pushConfig.mVideoResolution) {
            case 0:
                videoWidth = 360;
                videoHeight = 640;
                orintationW = 9;
                orintationH = 16;
                break;

            case 3:
                videoWidth = 640;
                videoHeight = 360;
                orintationW = 16;
                orintationH = 9;
                break;

            case 1:
                videoWidth = 540;
                videoHeight = 960;
                orintationW = 9;
                orintationH = 16;
                break;

            case 4:
                videoWidth = 960;
                videoHeight = 540;
                orintationW = 16;
                orintationH = 9;
                break;

            case 2:
                videoWidth = 720;
                videoHeight = 1280;
                orintationW = 9;
                orintationH = 16;
                break;
            case 5:
                videoWidth = 1280;
                videoHeight = 720;
                orintationW = 16;
                orintationH = 9;
                break;

            case 6:
                videoWidth = 320;
                videoHeight = 480;
                orintationW = 16;
                orintationH = 9;
                break;

            default:
                videoWidth = 360;
                videoHeight = 640;
                orintationW = 9;
                orintationH = 16;
                break;
        }

        // Home orientation 0 or 2 makes the width the longer side at 16:9; 1 or 3 makes it the
        // shorter side at 9:16. Example: resolution 0 with orientation 0 gives width 640, which
        // later yields 640x360.
        if (swap) {
            switch (this.pushConfig.mHomeOrientation) {
                case 0:
                case 2:
                    if (videoWidth < videoHeight) videoWidth = videoHeight;
                    orintationW = 16;
                    orintationH = 9;
                    break;

                case 1:
                case 3:
                    if (videoHeight < videoWidth) videoWidth = videoHeight;

                    orintationW = 9;
                    orintationH = 16;
                    break;
            }
        }

        CameraManager.CameraConfig config = new CameraManager.CameraConfig();
        // 宽度按16对齐，高度按宽高比计算
        int mod = 16;
        // The width rounds up to a multiple of 16, and the height is ceil(width/orW)*orH. Example:
        // resolution 1 with no swap gives 540 to 544, and then (544+8)/9*16 = 976.
        videoWidth = (videoWidth + mod - 1) / mod * mod;
        videoHeight = (videoWidth + orintationW - 1) / orintationW * orintationH;

        // Resolution 6 is set directly by home orientation. For orientations outside 0–3 it keeps
        // the computed 320x180 from its 16:9 ratio.
        if (this.pushConfig.mVideoResolution == 6) {
            switch (this.pushConfig.mHomeOrientation) {
                case 0:
                case 2:
                    videoWidth = 480;
                    videoHeight = 320;
                    break;

                case 1:
                case 3:
                    videoWidth = 320;
                    videoHeight = 480;
                    break;
            }
        }

        config.width = videoWidth;
        config.height = videoHeight;
        config.videoBitrate = this.pushConfig.mVideoBitrate;
        // With auto-adjust off, the range collapses to the single configured bitrate.
        if (this.pushConfig.mAutoAdjustBitrate) {
            config.maxBitrate = this.pushConfig.mMaxVideoBitrate;
            config.minBitrate = this.pushConfig.mMinVideoBitrate;
        } else {
            config.maxBitrate = this.pushConfig.mVideoBitrate;
            config.minBitrate = this.pushConfig.mVideoBitrate;
        }

        config.gop = this.pushConfig.mVideoEncodeGop;
        config.fps = (usePause ? this.pushConfig.mPauseFps : this.pushConfig.mVideoFPS);
        config.resolution = this.pushConfig.mVideoResolution;
        config.orientation = this.lastResolution;
        config.watermarkX = this.pushConfig.mWatermarkX;
        config.watermarkY = this.pushConfig.mWatermarkY;
        config.reserved1 = 0;
        config.reserved2 = 0;
        config.watermark = this.pushConfig.mWatermark;
        config.autoRotate = this.pushConfig.mEnableScreenCaptureAutoRotate;

        return config;
    }

    /**
     * Synchronized with stopRawPublisher; when a session already exists it is kept as it is and
     * not restarted with new params.
     */
    private synchronized void startRawPublisher(boolean usePause, boolean swap) {
        if (this.rawBufferPublisher != null) return;
        this.rawBufferPublisher = new ScreenCaptureSession();
        this.rawBufferPublisher.start(buildEncodeParams(usePause, swap));
    }

    private synchronized void stopRawPublisher() {
        if (this.rawBufferPublisher == null) return;
        this.rawBufferPublisher.stop();
        this.rawBufferPublisher = null;
    }

    /**
     * Acts only while hardware acceleration is on. An unsupported device gets software encoding
     * and event 1103, which PushEventTask answers by reapplying the config with hardware off.
     */
    private void checkHardwareWhitelist() {
        if ((this.pushConfig != null) && (this.pushConfig.mHardwareAccel)) {

            ServerConfig.getInstance();
            if (!ServerConfig.isHardwareSupported()) {
                this.pushConfig.mHardwareAccel = false;
                TXLog.w("TXLivePublisher", "该机型不在白名单中，自动切换视频软编码");
                Bundle bundle = new Bundle();
                bundle.putString("EVT_DESCRIPTION", "硬件加速失败");
                TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA",
                        true,
                        1103,
                        bundle);

            }
        }
    }

    /**
     * Stored so a view attached later gets the same rotation.
     */
    public final void setRenderRotation(int rotation) {
        this.renderRotation = rotation;
        if (this.cloudVideoView != null) this.cloudVideoView.setRenderRotation(this.renderRotation);
    }

    /**
     * Stored so a preview set up later by setupBeauty gets the same listener.
     */
    public final void setVideoCustomProcessListener(TXLivePusher.VideoCustomProcessListener listener) {
        this.videoCustomProcessListener = listener;
        if (this.beautySurfaceView != null) this.beautySurfaceView.setCustomProcessListener(listener);
    }


    /**
     * Without AEC, the built-in recorder is used unless custom bit 0x1 is set; with AEC, Trae
     * recording starts. Both paths first check permission at the configured sample rate.
     */
    private void startAudioCapture() {
        if (this.pushConfig != null) {
            if (!this.pushConfig.mEnableAec) {
                if ((this.pushConfig.mCustomModeType & 1) != 1) {
                    if (TXAudioRecorder.checkPermission(this.pushConfig.mAudioSample)) {
                        if (this.handler != null) {
                            // Recorder start is delayed 500 ms when a handler exists; a stop before
                            // then removes it.
                            this.handler.postDelayed(this.recorderStartTask = new Runnable() {
                                @Override
                                public final void run() {
                                    startRecorder();
                                }
                            }, 500L);
                        } else {
                            startRecorder();
                        }
                    }
                }
            } else {
                if (TXAudioRecorder.checkPermission(this.pushConfig.mAudioSample))
                    TXRtmpApi.startTraeAudioRecord();
            }
        }
    }

    /**
     * The AEC flag must still match the one used at start, so the stop takes the same path; the
     * local player is stopped only on the non-AEC path.
     */
    private void stopAudioCapture(boolean paramBoolean) {
        if (this.pushConfig != null) {
            if (!this.pushConfig.mEnableAec) {
                if ((this.pushConfig.mCustomModeType & 1) != 1) {
                    if (this.handler != null) this.handler.removeCallbacks(this.recorderStartTask);
                    if (this.audioRecorder != null) {
                        this.audioRecorder.stop();
                        this.audioRecorder = null;
                    }
                }

                if (this.audioPlayer != null) {
                    this.audioPlayer.stop();
                    this.audioPlayer = null;
                }
            } else {
                TXRtmpApi.stopTraeAudioRecord(paramBoolean);
            }
        }
    }

    /**
     * Records mono 16-bit audio at the configured rate; an existing recorder is restarted rather
     * than replaced.
     */
    private void startRecorder() {
        if (this.audioRecorder == null) {
            this.audioRecorder = new TXAudioRecorder();
            this.audioRecorder.setAudioParam(this.pushConfig.mAudioSample, 1, 16);
        }
        if (this.audioRecorder != null) this.audioRecorder.start();
    }

    //设置直播视频质量
    public final void setVideoQuality(int quality) {
        // Below Android 4.3, presets 2 and 3 drop to preset 1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (quality == 2 || quality == 3) {
                //在 Android 4.3 以下的系统上面，不使用高清和超清
                quality = 1;
            }
        }

        if (this.pushConfig == null) {
            this.pushConfig = new TXLivePushConfig();
        }

        //基准帧率，部分参数会根据关键参数有一点调整
        this.pushConfig.setVideoFPS(15);

        boolean enableAEC = false;
        // Preset 1: software, resolution 0, auto 400–800 kbps, 20 fps. Preset 2: software,
        // resolution 1, 1000 kbps. Preset 3: hardware, resolution 2, 1500 kbps. Preset 5: AEC,
        // hardware, resolution 6, 350 kbps.
        switch (quality) {
            case 1:
                this.pushConfig.enableAEC(false);
                this.pushConfig.setHardwareAcceleration(false);
                this.pushConfig.setVideoResolution(0);
                this.pushConfig.setAutoAdjustBitrate(true);
                this.pushConfig.setAutoAdjustStrategy(0);
                this.pushConfig.setMinVideoBitrate(400);
                this.pushConfig.setMaxVideoBitrate(800);
                this.pushConfig.setVideoFPS(20);
                break;

            case 2:
                this.pushConfig.enableAEC(false);
                this.pushConfig.setHardwareAcceleration(false);
                this.pushConfig.setVideoResolution(1);
                this.pushConfig.setAutoAdjustBitrate(false);
                this.pushConfig.setVideoBitrate(1000);
                break;

            case 3:
                this.pushConfig.enableAEC(false);
                this.pushConfig.setHardwareAcceleration(true);
                this.pushConfig.setVideoResolution(2);
                this.pushConfig.setAutoAdjustBitrate(false);
                this.pushConfig.setVideoBitrate(1500);
                break;

            // Preset 4 turns AEC on and keeps the previous preset's video. Below Android 4.3 or
            // after preset 1 it uses auto 400–800 kbps with strategy 2; after preset 3 it uses
            // hardware at 1500 kbps; otherwise hardware at resolution 1 and 1000 kbps.
            case 4:
                //开启回声消除，参数根据系统版本和之前的质量选择
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    enableAEC = true;
                    this.pushConfig.enableAEC(enableAEC);
                    this.pushConfig.setHardwareAcceleration(false);
                    this.pushConfig.setVideoResolution(0);
                    this.pushConfig.setAutoAdjustBitrate(true);
                    this.pushConfig.setAutoAdjustStrategy(2);
                    this.pushConfig.setMinVideoBitrate(400);
                    this.pushConfig.setMaxVideoBitrate(800);
                } else if (this.quality == 1) {
                    enableAEC = true;
                    this.pushConfig.enableAEC(enableAEC);
                    this.pushConfig.setHardwareAcceleration(false);
                    this.pushConfig.setVideoResolution(0);
                    this.pushConfig.setAutoAdjustBitrate(true);
                    this.pushConfig.setAutoAdjustStrategy(2);
                    this.pushConfig.setMinVideoBitrate(400);
                    this.pushConfig.setMaxVideoBitrate(800);
                } else if (this.quality == 3) {
                    enableAEC = true;
                    this.pushConfig.enableAEC(enableAEC);
                    this.pushConfig.setHardwareAcceleration(true);
                    this.pushConfig.setVideoResolution(2);
                    this.pushConfig.setAutoAdjustBitrate(false);
                    this.pushConfig.setVideoBitrate(1500);
                } else {
                    enableAEC = true;
                    this.pushConfig.enableAEC(enableAEC);
                    this.pushConfig.setHardwareAcceleration(true);
                    this.pushConfig.setVideoResolution(1);
                    this.pushConfig.setAutoAdjustBitrate(false);
                    this.pushConfig.setVideoBitrate(1000);
                }
                break;

            case 5:
                enableAEC = true;
                this.pushConfig.enableAEC(enableAEC);
                this.pushConfig.setHardwareAcceleration(true);
                this.pushConfig.setVideoResolution(6);
                this.pushConfig.setAutoAdjustBitrate(false);
                this.pushConfig.setVideoBitrate(350);
                this.pushConfig.setVideoFPS(15);
                break;

            default:
                TXLog.e("TXLivePublisher", "setVideoPushQuality: invalid quality " + quality);
                return;
        }//end of switch

        // Stored before setConfig runs, so a later preset 4 sees this choice.
        this.quality = quality;

        TXRtmpApi.enableLinkMicState(true, null, enableAEC);
        // Applies the preset through setConfig, which may restart capture or switch the audio
        // path.
        setConfig(this.pushConfig);
    }

    /**
     * Holds only the fields setConfig compares; it is refreshed at the end of each setConfig call.
     */
    private final class PublishState {
        int homeOrientation;
        int videoResolution;
        boolean touchFocus;
        int videoFps;
        boolean hardwareAccel;
        boolean enableAec;

        private PublishState() {
        }
    }
}

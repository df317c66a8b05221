/*
 * Runs one live push session: it holds the push config, drives a video source (camera preview
 * surface, screen capture, or a raw-buffer encoder fed with frames), starts microphone or AEC
 * audio capture, and hands the URL and config to TXRtmpApi. Events and network status from
 * TXRtmpApi are posted to the main thread, where the publisher reacts (new bitrate or resolution,
 * fixed-rate or hardware fallback) and then forwards them to the app's listener. setPushConfig
 * compares each new config with a snapshot of the last applied one to choose between restarting
 * preview, rebuilding the encoder, or only updating bitrate and fps. Automatic hardware
 * acceleration (value 2) is settled against ServerConfig's whitelist, and when software encoding
 * is kept, a background handler averages CPU and fps samples gathered in onNetStatus and may
 * switch to hardware. encodeMode records which video source is live, and
 * pausePublish/resumePublish use it to swap that source for a raw-buffer publisher and back.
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
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.tencent.liteav.data_report.TXDRApi;
import com.tencent.liteav.data_report.TXDRDef;
import com.tencent.rtmp.audio.TXAudioPlayer;
import com.tencent.rtmp.audio.TXAudioRecorder;
import com.tencent.rtmp.net.ServerConfig;
import com.tencent.rtmp.report.StatusReporter;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.video.CameraPreviewView;
import com.tencent.rtmp.video.ScreenRecordMonitor;
import com.tencent.rtmp.video.GLRender;
import com.tencent.rtmp.video.ScreenCaptureSession;
import com.tencent.rtmp.video.RawBufferInput;
import com.tencent.rtmp.video.TXScreenCapture;
import com.tencent.rtmp.video.CameraManager.CameraConfig;

/**
 *  直播推流的内部实现
 */
public final class TXLivePublisher implements ITXLivePushListener, TXRtmpApi.RtmpDataListener, PausePublisher.PublishCallback, GLRender.ResultCallback {
    private static final String TAG = "TXLivePublisher";

    /**
     * Values from the last config applied by setPushConfig. The next config is compared with them:
     * a change in orientation, resolution, touch focus or fps restarts preview, a change in the
     * hardware flag rebuilds the encoder, and a change in AEC restarts audio capture. It is null
     * until the first setPushConfig; hardwareEnabled is also rewritten wherever the hardware flag
     * is forced, so the next comparison sees the forced value.
     */
    private final class PublishSnapshot {
        int resolution;     // 上次推流的 视频 质量
        int fps;            // 上次推流的 视频 帧率
        boolean touchFocus; // 上次推流的 点击聚焦/测光
        int  homeOrientation; // Home键的朝向
        boolean hardwareEnabled; // 是否开启硬编
        boolean aecEnabled; //是否开启aec
    }
    private PublishSnapshot              snapshot;
    /**
     * Cleared under this object's lock by onResult, which then wakes any thread waiting on this
     * object.
     */
    private boolean running = true;
    private Context                     context;
    // 一般用于展示视频预览和返回硬件编码的 filter
    private  CameraPreviewView               beautySurface;
    // 一般用于绘制原始的 Buffer
    private ScreenCaptureSession          rawBufferPublisher;

    private  TXCloudVideoView           cloudVideoView; //预览的view
    private  TXScreenCapture             screenCapture;  //录屏的模块

    private  TXLivePushConfig            pushConfig;
    /**
     * Only resolution and bitrate are copied here, by setPushConfig and startPublish; stopPublish
     * writes them back into pushConfig after events 1005 and 1006 have overwritten them during the
     * push.
     */
    private TXLivePushConfig            savedConfig; // save original config when auto adjust bitrate which might by modified
    private boolean                     receiverRegistered;

    /**
     * Read inside the tasks posted to mainHandler; setPushListener also assigns it through
     * mainHandler when there is one, so the new listener takes effect in order with the events
     * already queued.
     */
    ITXLivePushListener                 listener;

    private  boolean                     publishing;
    private Handler                     mainHandler;
    private TXAudioRecorder             audioRecorder;
    private Runnable                    micStartTask;
    /**
     * Created by the first pausePublish and kept; it is stopped on resume, on stopPublish and at
     * the start of every startPublish.
     */
    private PausePublisher              pausePublisher;
    private TXAudioPlayer               audioPlayer;
    private int                         renderRotation = 0;

    /**
     * The values are the ENCODE_MODE_* constants below. pausePublish leaves the mode unchanged so
     * that resumePublish knows which source to restart.
     */
    private int                         encodeMode = 0; // 0:未开始 1:硬编 2:软编 3:录屏
    private TXLivePusher.VideoCustomProcessListener  customProcessListener;
    /**
     * -1 until setEncoderMirror is called, then 1 or 0; startBeautyPreview copies it into the
     * config so the choice survives a preview restart.
     */
    private int                         mirrorMode = -1;
    StatusReporter                      reporter = new StatusReporter();
    /**
     * Last preset accepted by setVideoQuality, or -1 before one is set and after stopPublish;
     * preset 4 picks its parameters from it.
     */
    private int                         qualityLevel = -1;

    /**
     * mEnablePureAudioPush as it was when startPublish ran. While publishing, setPushConfig writes
     * it into every new config, so the mode cannot change mid-stream.
     */
    private boolean                     pureAudioPush = false;
    /**
     * The config's own pure-audio flag while paused: pausePublish overwrites the flag with
     * pureAudioPush, and resumePublish or stopPublish restore it from here.
     */
    private boolean                     pureAudioBackup = false;

    /**
     * Registered in startPublish and unregistered in stopPublish. When the server config broadcast
     * arrives, hardware support is checked again, which can move a forced hardware config to
     * software.
     */
    private BroadcastReceiver netConfigReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.tencent.rtmp.net.serverconfig.get")) {
                checkHardwareWhitelist();
            }
        }
    };

    /**
     * Kept here so that startBeautyPreview can apply the watermark and its alpha to a surface
     * created later.
     */
    private Bitmap watermarkBitmap = null;
    private float  blendRatio      = 0.5f;
    /**
     * Copied into every encoder config built by createEncoderConfig.
     */
    private String extraText       = null;
    private String sessionTag      = null;
    /**
     * Resolution code from the last setPushConfig call, passed on as configuredResolution. Unlike
     * pushConfig.mVideoResolution, event 1005 does not rewrite it.
     */
    int            videoResolution = 2;
    private HandlerThread cpuFpsThread;
    /**
     * Non-null only while a CPU/fps check is running. onNetStatus adds one sample per status to
     * the sums and count below only in that state.
     */
    CpuFpsCheckHandler    cpuFpsHandler;
    /**
     * All three are reset on the main thread whenever a check starts or stops, so a new check
     * never averages samples from an earlier one.
     */
    float cpuTotal  = 0;
    float fpsTotal  = 0;
    int   sampleCount = 0;
    /**
     * Values from the most recent event 1005 or 1006. A lastBitrate of 0 means no adjustment since
     * the push started, so the first adjustment schedules hardwareSwitchTask; startPublish and
     * stopPublish reset both.
     */
    private int     lastBitrate = 0;
    private int     lastResolution = 0;
    /**
     * fps of the last encoder config built. The check's fps limits are percentages of it: with
     * usingFps 20 and a limit of 50, the limit is 10 fps.
     */
    private  int    usingFps = 20;
    /**
     * Posted once per push, after the first bitrate adjustment and delayed by the server's
     * speed-test wait time. It acts only while acceleration is still automatic: the whitelist is
     * queried with the resolution and bitrate reached by then, which pins the flag to 1 or 0.
     */
    private Runnable hardwareSwitchTask = new Runnable() {
        @Override
        public void run() {
            // mHardwareAccel: 0:关闭 1:开启 2:自动
            if (pushConfig.mHardwareAccel == 2) {
                // cameraResolution turns the resolution code into the whitelist's index; for
                // example, lastResolution 3 queries index 1.
                pushConfig.mHardwareAccel = !ServerConfig.getInstance().isInHWWhite(cameraResolution(lastResolution), lastBitrate, pushConfig.mEnableVideoHardEncoderMainProfile) ? 0 : 1;
                if (snapshot != null)
                    snapshot.hardwareEnabled = (pushConfig.mHardwareAccel != 0);
                TXLog.e(TAG,"@HWWhite@ Auto hwacc change to ["+pushConfig.mHardwareAccel+"] after speed test end with resolution:"+lastResolution+" bitrate:"+lastBitrate);

                // On software encoding, the CPU/fps check is started before the config is
                // reapplied, so it can still switch to hardware if the device struggles.
                if (pushConfig.mHardwareAccel == 0){
                    // 切换到软编后开始检测 CPU 和帧率
                    TXLog.e(TAG,"@HWWhite@ mDelayRunForCheckCPU_FPS : startCheckCpuFpsThread");
                    startCpuFpsCheck();

                    setPushConfig(pushConfig);
                }
            }
        }
    } ;

    /**
     * 构造函数
     *
     * @param context 传入 Activity, ActivityGroup, 或 Application 实例均可
     */

    public TXLivePublisher(Context context) {
        // The application context is kept instead of the caller's Activity. With a null context,
        // neither the main-thread handler nor the audio engine is set up.
        if (context != null) {
            this.context = context.getApplicationContext();
            this.mainHandler = new Handler(this.context.getMainLooper());
            TXRtmpApi.initAudioEngine(this.context);
        }
        this.listener         = null;
        this.publishing = false;

        // The temp path is the external storage root; startPublish sets it again before each push.
        TXRtmpApi.setTempPath(Environment.getExternalStorageDirectory().getAbsolutePath());
        // ServerConfig is given the caller's context, then starts a fetch; the broadcast handled
        // by netConfigReceiver comes in later.
        ServerConfig.getInstance().init(context);
        ServerConfig.getInstance().fetchServerConfig();
    }

    /**
     * 设置视频编码参数，包括画面质量、编码、方向等等
     *
     * @param config 视频编码参数，详情请参考 {@link TXLivePushConfig} 的定义。
     */
    public final void setPushConfig(TXLivePushConfig config) {

        // Applies a config while previewing or publishing. Preview is restarted when orientation,
        // resolution, touch focus or fps changed, the encoder is rebuilt when only the hardware
        // flag changed, and otherwise only bitrate, bitrate range and fps are pushed to the active
        // sources. The native config and the snapshot are updated last.
        if (config != null) {
            TXLog.i(TAG, "config.mVideoResolution="+config.mVideoResolution);
            videoResolution = config.mVideoResolution;
        }

        // 开启AEC时使用48000的采样率
        if (config.mEnableAec)
            config.mAudioSample = 48000;

        // 判断AEC配置是否修改
        if (publishing) {
            // AEC switches between two audio paths, so a change needs the old path stopped and the
            // new one started.
            boolean aecConfigOld = snapshot != null ? snapshot.aecEnabled : false;
            boolean aecConfigNew = config != null ? config.mEnableAec : false;
            if (aecConfigOld != aecConfigNew) {
                // stopAudioCapture branches on pushConfig.mEnableAec, so the old value is restored
                // on the current config first. That way, the path that is actually running gets
                // stopped before the new config, with its new AEC value, is installed and capture
                // restarts.
                pushConfig.mEnableAec = aecConfigOld;
                stopAudioCapture(true);
                pushConfig = config;
                pushConfig.mEnableAec = aecConfigNew;
                startAudioRecord();
            }
        }

        // 推流中保持纯音频推流的设置不变
        if (publishing && config != null){
            // The pure-audio setting chosen at startPublish wins over the incoming config.
            config.mEnablePureAudioPush = pureAudioPush;
        }

        this.pushConfig = config;

        if (this.savedConfig == null) {
            this.savedConfig = new TXLivePushConfig();
        }

        // Keeps the values the app asked for, so stopPublish can undo the automatic bitrate and
        // resolution changes.
        this.savedConfig.mVideoResolution = this.pushConfig.mVideoResolution;
        this.savedConfig.mVideoBitrate    = this.pushConfig.mVideoBitrate;

        // An unset sample rate of 0 falls back to 48000, the same rate AEC forces above.
        if (this.pushConfig != null && this.pushConfig.mAudioSample == 0) {
            this.pushConfig.mAudioSample = 48000;
        }

        // While publishing, a forced hardware setting is checked against device support before the
        // encoder is touched.
        if (publishing) checkHardwareWhitelist();


        boolean  changeBase = false;
        if (snapshot != null) {
            // Any of these four changing needs the camera to be reopened with a new capture setup.
            changeBase = ( (snapshot.homeOrientation != config.mHomeOrientation)
                           ||(snapshot.resolution   != config.mVideoResolution)
                           ||(snapshot.touchFocus   != config.mTouchFocus)
                           ||(snapshot.fps          != config.mVideoFPS));
        }

        if (changeBase && null != cloudVideoView) {
            // stopPreview clears cloudVideoView, so the view is held in a local variable to
            // restart preview in the same place.
            TXCloudVideoView target = cloudVideoView;
            stopPreview();
            startPreview(target);
        }
        else if (snapshot != null && snapshot.hardwareEnabled != (config.mHardwareAccel != 0)
                && null != beautySurface)
        {
            // Leaving or entering software mode ends any running CPU/fps check.
            stopCpuFpsCheck();
            CameraConfig encoderConfigFromePushConfig = createEncoderConfig(false, false);
            // The surface's current fixed-rate choice is kept, because event 1106 may already have
            // turned it off.
            encoderConfigFromePushConfig.fixedRateControl = beautySurface.isFixedRateControl();
            encoderConfigFromePushConfig.hwEncode = (config.mHardwareAccel != 0);
            beautySurface.updateConfig(encoderConfigFromePushConfig);

            encodeMode = (this.pushConfig.mHardwareAccel != 0)
                    ? ENCODE_MODE_HW : ENCODE_MODE_SW;
        }

        // This branch runs on the first call (no snapshot), when nothing structural changed, or
        // for pure audio: running sources only get new rate settings.
        if ((!changeBase && (snapshot == null || snapshot.hardwareEnabled == (config.mHardwareAccel != 0)))
                || this.pushConfig == null || this.pushConfig.mEnablePureAudioPush)
        {
            if (this.pushConfig != null) {
                if(screenCapture != null)
                {
                    screenCapture.setBitrate(this.pushConfig.mVideoBitrate);
                    // With automatic bitrate the encoder may move between min and max; otherwise
                    // the range is pinned to the one bitrate, for example 1200..1200.
                    if( this.pushConfig.mAutoAdjustBitrate == true )
                        screenCapture.setBitrateRange(this.pushConfig.mMinVideoBitrate, this.pushConfig.mMaxVideoBitrate);
                    else
                        screenCapture.setBitrateRange(this.pushConfig.mVideoBitrate, this.pushConfig.mVideoBitrate);

                    screenCapture.setVideoFps(this.pushConfig.mVideoFPS);
                }

                if(beautySurface != null)
                {
                    beautySurface.setVideoBitrate(this.pushConfig.mVideoBitrate);
                    if( this.pushConfig.mAutoAdjustBitrate == true )
                        beautySurface.setBitrateRange(this.pushConfig.mMinVideoBitrate, this.pushConfig.mMaxVideoBitrate);
                    else
                        beautySurface.setBitrateRange(this.pushConfig.mVideoBitrate, this.pushConfig.mVideoBitrate);

                    beautySurface.setTargetFps(this.pushConfig.mVideoFPS);
                }

                if(rawBufferPublisher != null)
                {
                    rawBufferPublisher.setBitrate(this.pushConfig.mVideoBitrate);
                    if( this.pushConfig.mAutoAdjustBitrate == true )
                        rawBufferPublisher.setBitrateRange(this.pushConfig.mMinVideoBitrate, this.pushConfig.mMaxVideoBitrate);
                    else
                        rawBufferPublisher.setBitrateRange(this.pushConfig.mVideoBitrate, this.pushConfig.mVideoBitrate);

                    rawBufferPublisher.setVideoFps(this.pushConfig.mVideoFPS);
                }
            }
        }
        else {
            // The encoder is being rebuilt, so sampling for the old mode is stopped.
            stopCpuFpsCheck();
            if (screenCapture != null) {
                // 录屏只能使用硬编
                this.pushConfig.mHardwareAccel = 1;
                initScreenCapture();
            }

            if (rawBufferPublisher != null) {
                // In software mode, the raw-buffer publisher is dropped; onRgbaFrame then sends
                // frames to TXRtmpApi directly.
                if (this.pushConfig.mHardwareAccel == 0) {
                    stopRawBufferPublisher();
                }
                else if (this.pushConfig != null && (this.pushConfig.mCustomModeType & 2) == 2) {
                    // With custom video preprocessing (bit 2 of mCustomModeType), the raw-buffer
                    // encoder uses the normal fps and an unswapped size.
                    rawBufferPublisher.start(createEncoderConfig(false, false));
                }
                else {
                    // Otherwise this is the pause encoder: pause fps, with width and height
                    // swapped to the home orientation unless screen recording is the source.
                    rawBufferPublisher.start(createEncoderConfig(true, encodeMode != ENCODE_MODE_RECORD));
                }

                // The mode is only updated for camera sources; a recording mode stays as it is.
                if (encodeMode == ENCODE_MODE_HW || encodeMode == ENCODE_MODE_SW) {
                    encodeMode = (this.pushConfig.mHardwareAccel != 0)
                            ? ENCODE_MODE_HW : ENCODE_MODE_SW;
                }
            }
        }

        // The native layer gets the frame size for the code, or {0, 0} for codes without a custom
        // size.
        TXRtmpApi.setPublishConfig(this.pushConfig, customVideoSize(this.pushConfig.mVideoResolution));

        if (snapshot == null) snapshot = new PublishSnapshot();
        snapshot.homeOrientation = this.pushConfig.mHomeOrientation;
        snapshot.touchFocus      = this.pushConfig.mTouchFocus;
        snapshot.fps             = this.pushConfig.mVideoFPS;
        snapshot.resolution      = this.pushConfig.mVideoResolution;
        snapshot.hardwareEnabled = (this.pushConfig.mHardwareAccel != 0);
        snapshot.aecEnabled      = this.pushConfig.mEnableAec;
    }


    /**
     * 获取当前的视频编码参数
     */
    public final TXLivePushConfig getPushConfig(){
        // Returns the live object this class mutates; events, whitelist checks and presets rewrite
        // its fields in place.
        return this.pushConfig;
    }

    /**
     * 设置推流回调监听器
     *
     *  {@link ITXLivePushListener}
     */
    public final void setPushListener(final ITXLivePushListener pushListener){
        // The listener field is assigned on the main thread, in order with event tasks already
        // posted there.
        if(mainHandler!=null){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener = pushListener;
                }
            });
        }
        else{
            listener = pushListener;
        }
        // The native layer always reports to this publisher, which forwards to the app's listener;
        // with a null listener, native reporting is unhooked.
        if(pushListener != null){
            TXRtmpApi.setPushListener(TXLivePublisher.this);
        }
        else{
            TXRtmpApi.setPushListener(null);
        }
    }


    /**
     * 开始推流
     *
     * @param rtmpUrl 推流地址
     * @return 0:开始推流；-1:推流地址为空。
     */
    public final int startPublish(String rtmpUrl){
        // The flag is raised before the URL check and dropped again on an empty URL, which returns
        // -1 without touching any capture.
        TXRtmpApi.initCrashReport(context);
        ServerConfig.getInstance().fetchServerConfig();
        publishing = true;
        if (TextUtils.isEmpty(rtmpUrl)) {
            publishing = false;
            return -1;
        }

        // Creates a default config if none was set and checks forced hardware support; pushConfig
        // is non-null from here on.
        ensureConfig();
        pureAudioPush = pushConfig.mEnablePureAudioPush;

        if (null != pushConfig) {
            TXLog.e(TAG,"*********************************************************************************************");
            TXLog.e(TAG, "***************************                  TXLivePushConfig        ************************");
            TXLog.e(TAG,"*********************************************************************************************");
            TXLog.e(TAG, "***************************           customModeType : " + pushConfig.mCustomModeType);
            TXLog.e(TAG, "***************************              beautyLevel : " + pushConfig.mBeautyLevel);
            TXLog.e(TAG, "***************************           whiteningLevel : " + pushConfig.mWhiteningLevel);
            TXLog.e(TAG, "***************************          homeOrientation : " + pushConfig.mHomeOrientation);
            TXLog.e(TAG, "***************************                 videoFPS : " + pushConfig.mVideoFPS);
            TXLog.e(TAG, "***************************          videoResolution : " + pushConfig.mVideoResolution);
            TXLog.e(TAG, "***************************          videoBitrateMax : " + pushConfig.mMaxVideoBitrate);
            TXLog.e(TAG, "***************************          videoBitrateMin : " + pushConfig.mMinVideoBitrate);
            TXLog.e(TAG, "***************************             videoBitrate : " + pushConfig.mVideoBitrate);
            TXLog.e(TAG, "***************************           videoEncodeGop : " + pushConfig.mVideoEncodeGop);
            TXLog.e(TAG, "***************************          audioSampleRate : " + pushConfig.mAudioSample);
            TXLog.e(TAG, "***************************           mAudioChannels : " + pushConfig.mAudioChannels);
            TXLog.e(TAG, "***************************              frontCamera : " + pushConfig.mFrontCamera);
            TXLog.e(TAG, "***************************        connectRetryCount : " + pushConfig.mConnectRetryCount);
            TXLog.e(TAG, "***************************     connectRetryInterval : " + pushConfig.mConnectRetryInterval);
            TXLog.e(TAG, "***************************                enableANS : " + pushConfig.mEnableANS);
            TXLog.e(TAG, "***************************                pauseTime : " + pushConfig.mPauseTime);
            TXLog.e(TAG, "***************************                 pauseFps : " + pushConfig.mPauseFps);
            TXLog.e(TAG, "***************************            hardwareAccel : " + pushConfig.mHardwareAccel);
            TXLog.e(TAG, "***************************        enableAutoBitrate : " + pushConfig.mAutoAdjustBitrate);
            TXLog.e(TAG, "***************************       autoAdjustStrategy : " + pushConfig.mAutoAdjustStrategy);
            TXLog.e(TAG, "***************************               touchFocus : " + pushConfig.mTouchFocus);
            TXLog.e(TAG, "***************************    highResolutionCapture : " + pushConfig.mEnableHighResolutionCapture);
            TXLog.e(TAG,"*********************************************************************************************");
        }

        // Surrounding whitespace is removed; the trimmed URL is used both as the data-listener key
        // and as the push target.
        String url = rtmpUrl.trim();
        TXRtmpApi.setPublishConfig(pushConfig, customVideoSize(pushConfig.mVideoResolution));
        TXRtmpApi.setTempPath(Environment.getExternalStorageDirectory().getAbsolutePath());
        TXRtmpApi.setDeviceInfo(url, context);

        // Registering for locally merged PCM lets onPcmData play it back through a TXAudioPlayer.
        TXRtmpApi.addRtmpDataListener("TXRTMPSDK_AUDIO_PCMSOURCE_LOCALMERGER", TXLivePublisher.this);
        startAudioRecord();
        TXLog.d(TAG, "===========================================================================================================================================================");
        TXLog.d(TAG, "===========================================================================================================================================================");
        TXLog.d(TAG, "=====  StartPublish url = " + url + "    ======");
        TXLog.d(TAG, "===========================================================================================================================================================");
        TXLog.d(TAG, "===========================================================================================================================================================");
        TXRtmpApi.addRtmpDataListener(url, TXLivePublisher.this);
        TXRtmpApi.startPublishRtmp(url);
        // A pause publisher left from an earlier session is stopped so it does not feed the new
        // push.
        if (pausePublisher != null) {
            pausePublisher.stop();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tencent.rtmp.net.serverconfig.get");
        // The flag keeps a second startPublish from registering the receiver twice.
        if (!receiverRegistered) {
            context.registerReceiver(netConfigReceiver, filter);
            receiverRegistered = true;
        }

        if (this.savedConfig == null) {
            this.savedConfig = new TXLivePushConfig();
        }
        this.savedConfig.mVideoResolution = this.pushConfig.mVideoResolution;
        this.savedConfig.mVideoBitrate    = this.pushConfig.mVideoBitrate;
        // Zero marks that no adjustment event has arrived yet, so the first one schedules
        // hardwareSwitchTask again.
        lastBitrate = 0;
        lastResolution = 0;
        return 0;
    }

    /**
     * 停止推流
     * @return 返回0
     */
    public final int stopPublish(){
        // Stops the native push first, then audio, then the video sources, then the receivers and
        // the pending checks. It returns 0 in every case, and preview keeps running.
        TXRtmpApi.stopPublishRtmp();
        TXRtmpApi.delRtmpDataListener("TXRTMPSDK_AUDIO_PCMSOURCE_LOCALMERGER");
        // false is passed through to stopTraeAudioRecord on the AEC path.
        stopAudioCapture(false);
        publishing = false;
        try {
            if (pausePublisher != null) {
                pausePublisher.stop();
                // Restores the config's pure-audio flag that pausePublish swapped out.
                pushConfig.enablePureAudioPush(pureAudioBackup);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        stopScreenCapture();
        stopRawBufferPublisher();
        stopAudioPlayer();

        if (receiverRegistered) {
            receiverRegistered = false;
            context.unregisterReceiver(netConfigReceiver);
        }
        TXRtmpApi.setBGMNotify(null);

        // Undo the resolution and bitrate written by events 1005 and 1006, so the next push starts
        // from the app's values.
        if (savedConfig != null && pushConfig != null) {
            pushConfig.mVideoResolution = savedConfig.mVideoResolution;
            pushConfig.mVideoBitrate    = savedConfig.mVideoBitrate;
        }

        this.qualityLevel = -1;
        lastBitrate = 0;
        lastResolution = 0;
        //stop checkHardwareEncodeMatchHardBlack
        mainHandler.removeCallbacks(hardwareSwitchTask);
        stopCpuFpsCheck();


        return 0;
    }

    /**
     * Stops the local playback that onPcmData creates lazily; the next PCM callback creates a new
     * player.
     */
    public final void stopAudioPlayer() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer = null;
        }
    }

    /**
     * Static, so the BGM callback can be set before a publisher exists; stopPublish clears it.
     */
    public static void setBgmNotify(TXLivePusher.OnBGMNotify listener) {
        TXRtmpApi.setBGMNotify(listener);
    }

    /**
     * 暂停推流
     */
    public final void pausePublish() {
        // Both the local flag and the native state must report publishing, otherwise the call only
        // logs.
        if (!isPublishing()) {
            TXLog.w(TAG, "pausePublish when is not publishing");
            return;
        }
        if (null == pausePublisher) {
            pausePublisher = new PausePublisher(this.context);
            pausePublisher.setListener(this);
        }
        if (null != pausePublisher) {
            // The config's pure-audio flag is saved and replaced by the start-time value while the
            // pause publisher runs; resume or stop restores it.
            this.pureAudioBackup = pushConfig.mEnablePureAudioPush;
            pushConfig.enablePureAudioPush(pureAudioPush);
            pausePublisher.start(pushConfig, customVideoSize(pushConfig.mVideoResolution));
            // When the pause publisher stops, the raw-buffer publisher that carried pause frames
            // is stopped with it.
            pausePublisher.setStopTask(new Runnable() {
                @Override
                public void run() {
                    stopRawBufferPublisher();
                }
            });
        }

        // 暂停音频采集和播放
        if( pushConfig != null && ((pushConfig.mPauseFlag & 2) == 2) ) {
            // Audio is paused on whichever capture path startAudioRecord used, plain microphone or
            // AEC.
            if( !pushConfig.mEnableAec ) {
                if (null != audioRecorder)
                    audioRecorder.stop();
            }
            else {
                TXRtmpApi.stopTraeAudioRecord(false);
            }
            TXRtmpApi.OnAudioControl(1, 2);      // pause audio

            stopAudioPlayer();
        }

        // 暂停视频采集
        if( pushConfig != null && ((pushConfig.mPauseFlag & 1) == 1) ) {
            // In software mode, only the camera is closed; with no raw-buffer publisher,
            // onRgbaFrame sends pause frames to TXRtmpApi itself.
            if (encodeMode == ENCODE_MODE_SW) {
                stopBeautyPreview();
            }
            if (encodeMode == ENCODE_MODE_HW) {
                // In hardware mode, a raw-buffer encoder at pause fps, with width and height
                // swapped to the home orientation, replaces the camera.
                stopBeautyPreview();
                startRawBufferPublisher(true, true);
            }
            if( encodeMode == ENCODE_MODE_RECORD) {
                // Screen recording is marked paused and released, and an unswapped raw-buffer
                // encoder takes its place.
                ScreenRecordMonitor.getInstance().setPaused(true, this);
                releaseScreenCapture();
                startRawBufferPublisher(true, false);
            }
        }
    }

    /**
     * 恢复推流
     */
    public final void resumePublish() {
        if (!isPublishing()) {
            TXLog.w(TAG, "resumePublish when is not publishing");
            return;
        }
        // Mirrors pausePublish in reverse: the pause publisher stops and the saved pure-audio flag
        // comes back.
        if (null != pausePublisher) {
            pausePublisher.stop();
            pushConfig.enablePureAudioPush(pureAudioBackup);
        }

        // 恢复音频采集
        if( pushConfig != null && ((pushConfig.mPauseFlag & 2) == 2) ) {
             if( !pushConfig.mEnableAec ) {
                 if (null != audioRecorder)
                     audioRecorder.start();
             }
             else {
                 TXRtmpApi.startTraeAudioRecord();
             }
            TXRtmpApi.OnAudioControl(1, 3);      // resume audio
        }

        // 恢复视频采集
        if( pushConfig != null && ((pushConfig.mPauseFlag & 1) == 1) ) {
            // The pause encoder is dropped before the live source restarts, so the two never
            // encode at once.
            stopRawBufferPublisher();

            if (encodeMode == ENCODE_MODE_SW) {
                // startBeautyPreview needs the stored preview view; if that view is gone, the mode
                // falls to unknown.
                encodeMode = startBeautyPreview();
            }
            else if (encodeMode == ENCODE_MODE_HW) {
                encodeMode = startBeautyPreview();
            }
            if( encodeMode == ENCODE_MODE_RECORD) {
                // Screen capture is built again from the current config, then the monitor is
                // un-paused.
                initScreenCapture();
                ScreenRecordMonitor.getInstance().setPaused(false,this);
            }
        }
    }


    /**
     * 获取是否正在推送音视频数据
     * @return 返回true代表正在推送
     */
    public final boolean isPublishing() {
        // True only while this publisher has started a push and the native layer reports one.
        return this.publishing && TXRtmpApi.isPublishing();
    }

    private void ensureConfig(){
        // A missing config is replaced by defaults, then forced hardware is checked against device
        // support.
        if(pushConfig==null)
            pushConfig = new TXLivePushConfig();
        checkHardwareWhitelist();
    }

    /**
     * 启动摄像头预览
     *
     * @param view 承载预览画面的 view 控件
     */
    public final void startPreview(TXCloudVideoView view) {
        ensureConfig();
        // Pure-audio pushing never opens the camera.
        if (pushConfig.mEnablePureAudioPush) {
            TXLog.e(TAG, "enable pure audio push , so can not start preview!");
            return;
        }
        int[] versions = TXRtmpApi.getSDKVersion();
        String txSdkVersion = "";
        if (versions!=null && versions.length >= 4) {
            txSdkVersion = String.format("%d.%d.%d.%d", versions[0], versions[1], versions[2], versions[3]);
        }
        TXDRApi.txReportDAU(context, TXDRDef.DR_DAU_EVENT_ID_LIVE_PUSH, 0, "", TXDRDef.DR_SDK_ID_RTMPSDK, txSdkVersion);

        this.cloudVideoView = view;
        this.cloudVideoView.setRenderRotation(this.renderRotation);
        // The mode returned is a prediction; the task posted by startBeautyPreview sets it again
        // once the config is resolved.
        this.encodeMode = startBeautyPreview();
    }

    private int startBeautyPreview() {
        // With custom video preprocessing (bit 2), the app supplies frames, so no camera preview
        // is started.
        if (pushConfig != null && (pushConfig.mCustomModeType & 2) == 2) {
            return ENCODE_MODE_UNKNOWN;
        }

        if ((pushConfig == null) || (cloudVideoView == null)) {
            return ENCODE_MODE_UNKNOWN;
        }

        // The surface comes from the view the first time and is reused until stopBeautyPreview
        // clears it.
        if (beautySurface == null) {
            beautySurface = cloudVideoView.getBeautySurfaceView();
        }
        beautySurface.setVideoProcessListener(customProcessListener);

        final CameraPreviewView surface = beautySurface;
        cloudVideoView.setUseBeautyView(true);

        // A mirror chosen through setEncoderMirror overrides the config's own value.
        if (mirrorMode != -1) {
            pushConfig.mVideoEncoderXMirror = (mirrorMode == 1);
        }

        // Camera setup is posted to the main thread, so this method returns before the camera
        // opens.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // call start
                CameraConfig encoderConfigFromePushConfig = createEncoderConfig(false, false);
                surface.applyConfig(encoderConfigFromePushConfig);
                surface.setWatermark(watermarkBitmap);
                surface.setWatermarkAlpha(blendRatio);

                CameraPreviewView.resetHook();
                CameraPreviewView.resumeHook();

                // createEncoderConfig may have turned automatic acceleration (2) into 0, so the
                // mode is computed again after the config is built.
                encodeMode = (pushConfig.mHardwareAccel != 0)
                        ? ENCODE_MODE_HW : ENCODE_MODE_SW;
            }
        });

        // Computed before the posted task runs, so automatic acceleration is reported as hardware
        // here, even if the task later settles on software.
        return (pushConfig.mHardwareAccel != 0) ? ENCODE_MODE_HW : ENCODE_MODE_SW;
    }

    /**
     * 停止预览
     *
     * 停止摄像头采集和预览画面的渲染。
     *
     * @return 返回0
     */
    public final int stopPreview() {
        stopBeautyPreview();
        cloudVideoView = null;

        // 恢复到未推流的状态
        if( encodeMode == ENCODE_MODE_SW || encodeMode == ENCODE_MODE_HW ) {
            encodeMode = ENCODE_MODE_UNKNOWN;
        }
        return 0;
    }

    private int stopBeautyPreview(){
        // 自定义预览模式下不处理美颜预览
        if (pushConfig != null && (pushConfig.mCustomModeType & 2) == 2) {
            return 0;
        }

        if( beautySurface != null ) {
            // The posted task keeps its own reference, because the field is cleared right away
            // below.
            final CameraPreviewView surface = beautySurface;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    //call stop
                    surface.closeCamera();
                    surface.setVisibility(View.INVISIBLE);
                }
            });
        }
        beautySurface = null;
        return 0;
    }

    /**
     * 切换前后摄像头
     *
     */
    public final void switchCamera(){
        // The config's flag is flipped as well, so a rebuilt encoder config opens the same camera.
        if (null != beautySurface) beautySurface.switchCamera();
        if (pushConfig != null) {
            pushConfig.setFrontCamera(!pushConfig.mFrontCamera);
        }
    }

    /**
     * 开关闪光灯
     *
     */
    public final boolean setTorchEnabled(boolean enabled) {
        // Without a surface, nothing happens and false is returned.
        boolean retSuc = false;
        if (null != beautySurface) {
            retSuc = beautySurface.setTorch(enabled);
        }
        return retSuc;
    }


    /**
     * 获取使用的滤镜类型
     */
    public final int getFilterType() {
        int filterType = 0;
        // Returns the surface's maximum zoom when zoom is supported, otherwise 0.
        if( null != beautySurface && beautySurface.isZoomSupported() ) {
            filterType = beautySurface.getMaxZoom();
        }
        return filterType;
    }

    /**
     * 设置滤镜类型
     */
    public final boolean setFilterIndex(int filterIndex) {
        boolean isSucc = false;
        // Passes the index to the surface as a zoom value; false without a surface or zoom
        // support.
        if( null != beautySurface && beautySurface.isZoomSupported() ) {
            isSucc = beautySurface.setZoom(filterIndex);
        }
        return isSucc;
    }

    /**
     *  设置编码镜像
     */
    public final boolean setEncoderMirror(boolean isMirror) {
        // Remembered even without a config, so a later startBeautyPreview applies it.
        this.mirrorMode = isMirror ? 1 : 0;

        if (pushConfig != null) {
            pushConfig.setVideoEncoderXMirror(isMirror);

            if (null != beautySurface) {
                beautySurface.setMirror(isMirror);
            }
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * 设置滤镜浓度
     * @param fDepth 滤镜的浓度
     */
    public final void setFilterStrength(float fDepth) {
        if (null != beautySurface) {
            // The strength is applied to the surface as exposure compensation.
            beautySurface.setExposureCompensation(fDepth);
        }
    }


    /**
     * 静音
     *
     * @param bEnable 设置为 true 为静音。
     */
    public final void setMute(boolean bEnable) {
        // Mute is set on both audio paths, the plain recorder and the AEC path, whichever is live.
        if( audioRecorder != null ) {
            audioRecorder.setMute(bEnable);
        }

        TXRtmpApi.setTraeMute(bEnable);
    }

    /**
     * 设置美颜（磨皮）和美白
     *
     * @param beautyLevel 美颜级别
     * @param whiteningLevel 美白级别
     */

    public final void setBeautyFilter(int beautyLevel, int whiteningLevel) {
        // Stored in the config as well, so a rebuilt encoder config keeps these levels.
        if (pushConfig != null) {
            pushConfig.setBeautyFilter(beautyLevel, whiteningLevel);
        }

        if (null != beautySurface) {
            beautySurface.setBeautyLevel(beautyLevel);
            beautySurface.setBrightnessLevel(whiteningLevel);
        }
    }

    /**
     * 推流状态回调
     * @param event  状态类型  {com.tencent.rtmp.TXLiveConstants}
     * @param param 状态的具体描述 {@link Bundle}.
     */
    @Override
    public final void onPushEvent(final int event, final Bundle param) {
        // All handling runs on the main thread, in the order the events were posted; the app
        // listener is called at the end of the same task.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // 动态变更分辨率的处理
                if (event == 1005 && publishing) {
                    // EVT_PARAM1 carries the bitrate and EVT_PARAM2 the resolution code; a missing
                    // resolution (-1) ends the task, and the event is then not forwarded to the
                    // listener.
                    int rBitrate = param.getInt("EVT_PARAM1", 0);
                    int rResolution = param.getInt("EVT_PARAM2", -1);
                    if (rResolution < 0)
                        return ;
                    if( pushConfig != null )
                        pushConfig.mVideoResolution = rResolution;
                    if( pushConfig != null )
                        pushConfig.mVideoBitrate = rBitrate;
                    // Only the first adjustment of a push schedules the speed test; the wait time
                    // from ServerConfig is in seconds, for example 5 becomes 5000 ms.
                    if (0 == lastBitrate) {
                        //start checkHardwareEncodeMatchHardBlack
                        mainHandler.postDelayed(hardwareSwitchTask, ServerConfig.getInstance().getHwWhiteSpeedTestWaitTime() * 1000);
                    }

                    lastBitrate = rBitrate;
                    lastResolution = rResolution;

                    if (screenCapture != null) {
                        // Screen capture is restarted with a config at the new size, keeping its
                        // current fixed-rate choice.
                        CameraConfig encoderConfigFromePushConfig = createEncoderConfig(false, false);

                        encoderConfigFromePushConfig.fixedRateControl = screenCapture.isFixedRateControl();
                        screenCapture.start(encoderConfigFromePushConfig);

                        TXLog.w(TAG, "switch mScreenCapture resolution to " + rResolution + ",bitrate to " + rBitrate);

                    }
                    else if (beautySurface != null && pushConfig != null) {
                        // The size is swapped to the home orientation; for example, code 3 with
                        // orientation 0 gives 960x544 instead of 544x960.
                        CameraConfig encoderConfig = createEncoderConfig(false, true);
                        //更新编码分辨率
                        beautySurface.setEncodeSize(encoderConfig.width, encoderConfig.height);
                        //更新编码码率
                        beautySurface.setVideoBitrate(rBitrate);

                        beautySurface.setBeautyLevel(pushConfig.mBeautyLevel);
                        beautySurface.setBrightnessLevel(pushConfig.mWhiteningLevel);

                        CameraPreviewView.resetFilterHook();
                        CameraPreviewView.stopFilterHook();

                        TXLog.w(TAG, "switch mBeautySurface resolution to " + rResolution + ",bitrate to " + rBitrate);
                        encodeMode = (pushConfig.mHardwareAccel != 0)
                                ? ENCODE_MODE_HW : ENCODE_MODE_SW;
                    }
                    else if (rawBufferPublisher != null) {
                        // The raw-buffer encoder is restarted at pause fps, with width and height
                        // swapped unless the source is screen recording.
                        CameraConfig encoderConfigFromePushConfig = createEncoderConfig(true, encodeMode != ENCODE_MODE_RECORD);
                        encoderConfigFromePushConfig.fixedRateControl = rawBufferPublisher.isFixedRateControl();
                        rawBufferPublisher.start(encoderConfigFromePushConfig);

                        TXLog.w(TAG, "switch mRawBufferPublisher resolution to " + rResolution + ",bitrate to " + rBitrate);
                    }
                } else if (event == 1006 && publishing) {
                    // Event 1006 changes only the bitrate, so the resolution tracked for the speed
                    // test is the current config's.
                    int rBitrate = param.getInt("EVT_PARAM1", 0);

                    if (0 == lastBitrate) {
                        //start checkHardwareEncodeMatchHardBlack
                        mainHandler.postDelayed(hardwareSwitchTask, ServerConfig.getInstance().getHwWhiteSpeedTestWaitTime() * 1000);
                    }

                    lastBitrate = rBitrate;
                    lastResolution = pushConfig.mVideoResolution;
                    if (pushConfig != null) pushConfig.mVideoBitrate = rBitrate;

                    // Unlike event 1005, the new bitrate is given to every source that exists, not
                    // just the first one found.
                    if (screenCapture != null) {
                        screenCapture.setBitrate(rBitrate);
                        TXLog.w(TAG, "change mScreenCapture bitrate to " + rBitrate);
                    }

                    if (beautySurface != null) {
                        beautySurface.setVideoBitrate(rBitrate);
                        TXLog.w(TAG, "change mBeautySurface bitrate to " + rBitrate);
                    }

                    if (rawBufferPublisher != null) {
                        rawBufferPublisher.setBitrate(rBitrate);
                        TXLog.w(TAG, "change mRawBufferPublisher bitrate to " + rBitrate);
                    }

                } else if (event == -1310) {
                    stopScreenCapture();

                } else if (event == 1103) {
                    // Hardware encoding is turned off, and the config is reapplied so the encoder
                    // is rebuilt in software.
                    pushConfig.setHardwareAcceleration(0);
                    setPushConfig(pushConfig);
                } else if (event == 1106) {
                    // The first source found using fixed rate control is rebuilt without it;
                    // software encoding is the fallback only when no source used it.
                    if (beautySurface != null && beautySurface.isFixedRateControl()) {
                        CameraConfig encoderConfigFromePushConfig = createEncoderConfig(false, false);
                        encoderConfigFromePushConfig.fixedRateControl = false;
                        beautySurface.updateConfig(encoderConfigFromePushConfig);
                    } else if (screenCapture != null && screenCapture.isFixedRateControl()) {
                        CameraConfig encoderConfigFromePushConfig = createEncoderConfig(false, false);
                        encoderConfigFromePushConfig.fixedRateControl = false;
                        screenCapture.start(encoderConfigFromePushConfig);
                    } else if (rawBufferPublisher != null && rawBufferPublisher.isFixedRateControl()) {
                        CameraConfig encoderConfigFromePushConfig = createEncoderConfig(false, false);
                        encoderConfigFromePushConfig.fixedRateControl = false;
                        rawBufferPublisher.start(encoderConfigFromePushConfig);
                    } else {
                        // 改为软编
                        pushConfig.setHardwareAcceleration(0);
                        setPushConfig(pushConfig);
                    }
                }

                // notify 到 event 里
                if (listener!=null){
                    // The publishing flag is cleared before forwarding, and only when a listener
                    // is set.
                    if(event == -1307){
                        publishing = false;
                    }
                    listener.onPushEvent(event, param);
                }
            }
        });

    }

    /**
     * 推流过程中的状态反馈
     * @param param 状态的具体描述 {@link Bundle}.
     */
    @Override
    public final void onNetStatus(final Bundle param){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Every status is also passed to the status reporter.
                reporter.handleNotification(param);
                // While software encoding is checked, each status is one sample of CPU and fps.
                if (cpuFpsHandler != null) {
                    // CPU_USAGE arrives as text such as "35%"; the digits before '%' are added,
                    // here 35, together with this status's VIDEO_FPS.
                    String cpu = param.getString("CPU_USAGE", "0%");
                    cpuTotal += Integer.parseInt(cpu.substring(0, cpu.indexOf('%')));
                    fpsTotal += param.getInt("VIDEO_FPS");
                    sampleCount++;
                }
                // notify 到 net 中
                if (listener!=null){
                    listener.onNetStatus(param);
                }
            }
        });
    }

    /**
     * 音频 PCM 数据回调，本地混音的数据交给播放器播放
     * @param traeId 数据来源
     * @param pcmdata pcm数据
     * @param timestamp pcmdata 对应的时间戳
     */
    @Override
    public final void onPcmData(String traeId, byte[] pcmdata, int len, int sampleRate, long timestamp) {
        // Only the locally merged source is played; the player is built from the first callback's
        // length and sample rate, with 16-bit samples.
        if (traeId.equalsIgnoreCase("TXRTMPSDK_AUDIO_PCMSOURCE_LOCALMERGER")) {
            if( audioPlayer == null )
            {
                audioPlayer = new TXAudioPlayer();
                audioPlayer.setAudioParam(len, sampleRate, 16);
                audioPlayer.start("TXRTMPSDK_AUDIO_PCMSOURCE_LOCALMERGER");
            }

            if( audioPlayer != null )
                audioPlayer.play(pcmdata, timestamp);
        }
    }

    /**
     * AAC data needs no handling here.
     */
    @Override
    public final void onAacData(String url, byte[] data, int sampleRate, int channels, long pts) {
    }

    /**
     * Encoded video data needs no handling here.
     */
    @Override
    public final void onVideoData(String url, byte[] data, int width, int height, int timestamp, int type, long pts) {
    }

    /**
     * RGBA 画面数据回调
     * @param data rgba 数据
     */
    @Override
    public final void onRgbaFrame(final byte[] data, int width, int height) {
        // Pure-audio pushing drops all video frames.
        if( pushConfig != null && pushConfig.mEnablePureAudioPush ) {
            return;
        }

        // With hardware encoding, the background RGBA frames go through a raw-buffer encoder sized
        // to the first frame.
        if( pushConfig != null && pushConfig.mHardwareAccel != 0 ) {
            // In hardware mode, the first frame creates a raw-buffer encoder at pause fps, sized
            // to that frame's width and height.
            if( rawBufferPublisher == null ) {
                rawBufferPublisher = new ScreenCaptureSession();
                // 需要首先初始化 Buffer 大小
                CameraConfig encoderConfigFromePushConfig = createEncoderConfig(true, false);
                encoderConfigFromePushConfig.width = width;
                encoderConfigFromePushConfig.height = height;
                rawBufferPublisher.start(encoderConfigFromePushConfig);
            }
        }

        // With an encoder present, frames go to its RGBA input; otherwise TXRtmpApi takes them
        // directly.
        if( rawBufferPublisher != null ) {
            RawBufferInput sink = (RawBufferInput)rawBufferPublisher.getRenderer();
            if (sink != null) {
                sink.inputRgba(data, width, height);
            }
        }
        else {
            TXRtmpApi.sendVideoBackgroudWithRBGA(data, width, height);
        }
    }

    /**
     * Signals completion to any thread waiting on this object.
     */
    @Override
    public final void onResult(int mask) {
        synchronized (this) {
            running = false;
            this.notify();
        }
    }

    /**
     * 设置水印图片
     *
     * @param bmp 要显示的水印图片
     */
    public final void setWatermarkBitmap(Bitmap bmp) {
        // Stored for surfaces created later, and applied now if a surface exists.
        watermarkBitmap = bmp;
        if (null != beautySurface) {
            beautySurface.setWatermark(bmp);
        }
    }

    /**
     * 设置大眼级别
     *
     * @param eyeScaleLevel 大眼级别
     */


    public final void setEyeScale(int eyeScaleLevel) {
        // The level lives in the config and reaches the encoder through createEncoderConfig; a
        // live surface also gets a CameraPreviewView hook call.
        if (pushConfig != null) {
            pushConfig.setEyeScaleLevel(eyeScaleLevel);
        }

        if (null != beautySurface) {
            CameraPreviewView.resetFilterHook();
        }
    }

    /**
     * 设置瘦脸级别
     * @param faceSlimLevel 瘦脸级别
     */

    public final void setFaceSlim(int faceSlimLevel) {
        // The level lives in the config and reaches the encoder through createEncoderConfig; a
        // live surface also gets a CameraPreviewView hook call.
        if (pushConfig != null) {
            pushConfig.setFaceSlimLevel(faceSlimLevel);
        }

        if (null != beautySurface) {
            CameraPreviewView.stopFilterHook();
        }
    }

    /**
     * 设置会话标识
     * @param sessionTag 标识
     */
    public final void setSessionTag(String sessionTag) {
        // Only stored in the field; a live surface also gets a CameraPreviewView hook call.
        this.sessionTag         = sessionTag;
        if (null != beautySurface) {
            CameraPreviewView.resumeHook();
        }
    }

    /**
     * 设置显示文字
     * @param text 显示的文字
     */
    public final void setExtraText(String text) {
        // Picked up by the next createEncoderConfig; a live surface also gets a CameraPreviewView
        // hook call.
        extraText = text;
        if (null != beautySurface) {
            CameraPreviewView.resetHook();
        }
    }

    /**
     * 设置水印透明度
     * @param fAlphaRatio
     */
    public final void setBlendRatio(float fAlphaRatio) {
        // Stored for surfaces created later, and applied now if a surface exists.
        blendRatio = fAlphaRatio;
        if (null != beautySurface) {
            beautySurface.setWatermarkAlpha(fAlphaRatio);
        }
    }

    /**
     * 发送自定义采集的视频数据
     *
     * @param yuvBuffer 数据数组
     * @param yuvType 数据格式，取值 1 - 5
     * @return 0:成功；-1:分辨率配置不支持；-2:数据长度不足；-3:格式不支持；-4:宽高小于配置的分辨率；-5:未设置推流参数
     */
    public final int sendCustomYuvData(byte[] yuvBuffer, int yuvType, int width, int height) {
        // 根据当前分辨率配置确定需要的最小宽高
        if (null == pushConfig) {
            return -5;
        }
        // Codes with no custom size ({0, 0}), such as 0, 1, 5, 6 or 10, return -1.
        int[] size = customVideoSize(pushConfig.mVideoResolution);
        int realWidth = size[0], realHeight = size[1];
        if (realWidth == 0) {
            TXLog.e(TAG,"sendCustomYUVData: invalid video_resolution");
            return -1;
        }

        // The frame must be at least the configured size; for example, code 2 needs 360x640, so a
        // 320x640 frame returns -4.
        if(realWidth > width || realHeight > height)
            return -4;

        // In hardware mode with custom preprocessing, a raw-buffer encoder is started if one is
        // not already running.
        if (null != pushConfig && pushConfig.mHardwareAccel != 0
                && ((pushConfig.mCustomModeType & 2) == 2)) {
            // 自定义视频预处理模式下使用 RawBufferPublisher 编码
            startRawBufferPublisher(false, false);
        }

        // Types 5, 1, 2 and 3 go to the encoder's RGBA, NV21, NV12 or I420 input, and 0 is
        // returned even when there is no input to take them.
        if ((yuvType == 5 || yuvType == 1
                || yuvType == 2 || yuvType == 3)
                && rawBufferPublisher != null) {
            RawBufferInput sink = (RawBufferInput)rawBufferPublisher.getRenderer();
            if (sink != null) {
                if (yuvType == 5){
                    sink.inputRgba(yuvBuffer, width, height);
                }
                if (yuvType == 1){
                    sink.inputNV21(yuvBuffer, width, height);
                }
                if (yuvType == 2){
                    sink.inputNV12(yuvBuffer, width, height);
                }
                if (yuvType == 3){
                    sink.inputI420(yuvBuffer, width, height);
                }
            }

            return 0;
        } else if (yuvBuffer.length < width * height  * 3 / 2 ) {
            TXLog.e(TAG,"sendCustomYUVData: invalid yuvBuffer");
            return -2;
        }

        if (yuvType > 0 && yuvType <= 5) {
            // Types 1 to 5 are handed to TXRtmpApi, and its result is returned.
            return TXRtmpApi.sendVideoWithYUV(yuvBuffer, yuvType, width, height, true);
        }

        TXLog.e(TAG, "Unkown video format :" + yuvType);
        return -3;
    }

    public static void sendPcmAudio(byte[] data){
        // Forwards PCM to TXRtmpApi; being static, it needs no publisher instance.
        TXRtmpApi.sendAudioWithPCM(data, false, true);
    }

    /**
     * Screen capture always encodes in hardware. The flag is forced in the config, in the native
     * layer and in the snapshot before capture starts, and then the mode becomes recording.
     */
    public final void startScreenCapture() {
        // 获得当前SDK版本：
        int[] txSDKVer = TXRtmpApi.getSDKVersion();
        String txSDKVerStr = "";
        if( txSDKVer!=null && txSDKVer.length >= 4) {
            txSDKVerStr = String.format("%d.%d.%d.%d", txSDKVer[0], txSDKVer[1], txSDKVer[2], txSDKVer[3]);
        }
        TXDRApi.txReportDAU(context, TXDRDef.DR_DAU_EVENT_ID_SCREEN_CAPTURE, 0, "", TXDRDef.DR_SDK_ID_RTMPSDK, txSDKVerStr);

        // Below Android 5.0, event -1309 is raised with a description, and the method returns
        // without starting capture.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
        {
            Bundle bundle = new Bundle();
            bundle.putString("EVT_DESCRIPTION", "录屏失败,不支持的Android系统版本,需要5.0以上的系统");
            TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true,  -1309, bundle);

            TXLog.e(TAG, "Screen capture need running on Android Lollipop or higher version, current:"+Build.VERSION.SDK_INT);
            return;
        }

        if (pushConfig == null)
            pushConfig = new TXLivePushConfig();
        //开启硬编
        pushConfig.mHardwareAccel = 1;

        // 录屏使用硬编
        TXRtmpApi.setHardwareAcceleration( pushConfig.mHardwareAccel != 0 );
        if (snapshot != null)
            snapshot.hardwareEnabled = (pushConfig.mHardwareAccel != 0);

        initScreenCapture();

        encodeMode = ENCODE_MODE_RECORD;
    }

    private void initScreenCapture() {
        // 开启录屏
        if(screenCapture == null && !pushConfig.mEnablePureAudioPush) {
            screenCapture = new TXScreenCapture(context);
        }

        if( screenCapture != null ) {
            CameraConfig encoderConfigFromePushConfig = createEncoderConfig(false, false);
            screenCapture.start(encoderConfigFromePushConfig);
        }
    }

    public final void stopScreenCapture() {
        releaseScreenCapture();
        // Only a recording mode is reset, and the monitor is un-paused so a later capture does not
        // start out paused.
        if( encodeMode == ENCODE_MODE_RECORD ) {
            encodeMode = ENCODE_MODE_UNKNOWN;        // 恢复推流前的状态
            ScreenRecordMonitor.getInstance().setPaused(false,this);
        }
    }

    private void releaseScreenCapture() {
        // Stops and drops capture without touching encodeMode; pausePublish relies on that to
        // resume the recording later.
        if(screenCapture != null)
        {
            screenCapture.stop();
            screenCapture = null;
        }
    }

    /**
     * The encodeMode values: 0 means no video source started, 1 a hardware-encoded camera, 2 a
     * software-encoded camera, 3 screen recording.
     */
    private static final int ENCODE_MODE_UNKNOWN = 0;
    private static final int ENCODE_MODE_HW      = 1;
    private static final int ENCODE_MODE_SW      = 2;
    private static final int ENCODE_MODE_RECORD  = 3;

    // The resolution index of the camera and the whitelist (0 360x640 .. 5 1280x720, 6 320x480)
    // nearest to each resolution code here.
    private static final int[] CAMERA_RESOLUTION = {0, 0, 0, 1, 2, 3, 3, 3, 4, 5, 6};

    private static int cameraResolution(int code) {
        // An out-of-range code counts as code 2, so it maps to index 0; for example, code 9 gives
        // 5.
        return CAMERA_RESOLUTION[code >= 0 && code < CAMERA_RESOLUTION.length ? code : 2];
    }

    // The frame size {width, height} of each resolution code for custom video and pause frames
    // ({0, 0}: the code has none).
    private static final int[][] CUSTOM_VIDEO_SIZE = {{0, 0}, {0, 0}, {360, 640}, {540, 960}, {720, 1280}, {0, 0}, {0, 0}, {640, 360}, {960, 540}, {1280, 720}};

    private static int[] customVideoSize(int code) {
        // An out-of-range code gives {0, 0}, which makes sendCustomYuvData return -1.
        return CUSTOM_VIDEO_SIZE[code >= 0 && code < CUSTOM_VIDEO_SIZE.length ? code : 0];
    }

    /**
     * Builds the capture and encoder settings from pushConfig. isPausePush selects pause fps, and
     * swapWH orients the size to the home orientation. Automatic acceleration is settled here too,
     * which rewrites pushConfig, the snapshot and the native flag as side effects.
     */
    private CameraConfig createEncoderConfig(boolean isPausePush, boolean swapWH) {
        // Without a config, a software encoder at a fixed 700 is used, at 10 fps for pause frames
        // or 20 otherwise.
        if( pushConfig == null  ) { // 没有设置推流参数时使用默认的编码参数
            CameraConfig configDefault = new CameraConfig();
            configDefault.hwEncode = false;
            configDefault.frontCamera = true;
            configDefault.mirror = false;
            configDefault.width = 368;
            configDefault.height = 656;
            configDefault.videoBitrate = 700;
            configDefault.maxBitrate = 700;
            configDefault.minBitrate = 700;
            configDefault.gop = 3;  // 视频编码gop为3s
            configDefault.fps = (isPausePush ? 10 : 20);
            configDefault.resolution = cameraResolution(2);
            configDefault.configuredResolution = 2;
            configDefault.watermarkX = 0;
            configDefault.watermarkY = 0;
            configDefault.beautyLevel = 0;
            configDefault.brightnessLevel = 0;
            configDefault.watermark = null;
            configDefault.cameraInfo.frontCamera = true;
            configDefault.cameraInfo.touchFocus = true;
            configDefault.cameraInfo.homeOrientation = 1;
            configDefault.autoRotate = true;
            configDefault.highResolutionCapture = false;
            configDefault.fixedRateControl = false;
            configDefault.enableHighProfile = false;

            usingFps = configDefault.fps;
            return configDefault;
        }

        int rAWidth;
        int rAHeight;
        // Codes 0 to 4 are portrait sizes, 5 to 9 the same sizes in landscape, 10 is 320x480, and
        // any other code falls back to 368x640. All of them are multiples of 16.
        switch(pushConfig.mVideoResolution){
            case 0:
                rAWidth  = 192;
                rAHeight = 336;
                break;
            case 1:
                rAWidth  = 272;
                rAHeight = 480;
                break;
            case 2:
                rAWidth  = 368;
                rAHeight = 640;
                break;
            case 3:
                rAWidth  = 544;
                rAHeight = 960;
                break;
            case 4:
                rAWidth  = 720;
                rAHeight = 1280;
                break;
            case 5:
                rAWidth  = 336;
                rAHeight = 192;
                break;
            case 6:
                rAWidth  = 480;
                rAHeight = 272;
                break;
            case 7:
                rAWidth  = 640;
                rAHeight = 368;
                break;
            case 8:
                rAWidth  = 960;
                rAHeight = 544;
                break;
            case 9:
                rAWidth  = 1280;
                rAHeight = 720;
                break;
            case 10:
                rAWidth  = 320;
                rAHeight = 480;
                break;
            default:
                rAWidth  = 368;
                rAHeight = 640;
                break;
        }

        if(swapWH){
            // 按 Home 键方向交换宽高
            switch(pushConfig.mHomeOrientation){
                case 0:
                case 2:
                    if (rAWidth < rAHeight) {
                        int tmp = rAWidth;
                        rAWidth = rAHeight;
                        rAHeight = tmp;
                    }
                    break;
                case 1:
                case 3:
                    if (rAHeight < rAWidth) {
                        int tmp = rAWidth;
                        rAWidth = rAHeight;
                        rAHeight = tmp;
                    }
                    break;
                default:
                    break;
            }
        }

        CameraConfig configFromePushConfig = new CameraConfig();
        // Code 10 is oriented on every call, even without swapWH: 480x320 for orientations 0 and
        // 2, 320x480 for 1 and 3.
        if( pushConfig.mVideoResolution == 10) {
            switch (pushConfig.mHomeOrientation) {
                case 0:
                case 2:
                    rAWidth = 480;
                    rAHeight = 320;

                    break;

                case 1:
                case 3:
                    rAWidth = 320;
                    rAHeight = 480;

                    break;
            }
        }

        configFromePushConfig.previewView = cloudVideoView;
        configFromePushConfig.hwEncode = pushConfig.mHardwareAccel != 0;
        if (pushConfig.mHardwareAccel == 2) {
            // The device is blacklisted when ServerConfig reports no hardware support.
            boolean ifInHWBlack =!ServerConfig.isHardwareSupported();
            boolean ifInHWWhite;
            if (!pushConfig.mAutoAdjustBitrate) {
                // With a fixed bitrate, the whitelist is queried with that bitrate, and automatic
                // mode is settled to 1 or 0 for good.
                ifInHWWhite = ServerConfig.getInstance().isInHWWhite(cameraResolution(pushConfig.mVideoResolution), pushConfig.mVideoBitrate, pushConfig.mEnableVideoHardEncoderMainProfile);
                pushConfig.mHardwareAccel = ifInHWWhite && !ifInHWBlack ? 1 : 0;
            }
            else {
                // With automatic bitrate, the query uses the maximum; a listed device keeps 2, so
                // later calls check again until hardwareSwitchTask pins it.
                ifInHWWhite = ServerConfig.getInstance().isInHWWhite(cameraResolution(pushConfig.mVideoResolution), pushConfig.mMaxVideoBitrate, pushConfig.mEnableVideoHardEncoderMainProfile);
                pushConfig.mHardwareAccel = ifInHWWhite && !ifInHWBlack ? 2 : 0;
            }

            configFromePushConfig.hwEncode = pushConfig.mHardwareAccel != 0;
            if (snapshot != null)
                snapshot.hardwareEnabled = (pushConfig.mHardwareAccel != 0);
            TXRtmpApi.setHardwareAcceleration( pushConfig.mHardwareAccel != 0 );
            TXLog.e(TAG,"@HWWhite@ AutoAdjustBitrate ["+pushConfig.mAutoAdjustBitrate+"] encoderConfig.mHWVideoEncode["+configFromePushConfig.hwEncode+"] set mConfig.mHardwareAccel["+pushConfig.mHardwareAccel+"] ifInHWBlack["+ifInHWBlack+"] ifInHWWhite["+ifInHWWhite+"]");

            // Only a device on neither list that ended up on software gets the CPU/fps check; a
            // blacklisted device stays on software without one.
            if(ifInHWWhite==false && ifInHWBlack==false && configFromePushConfig.hwEncode==false)
            {
                TXLog.e(TAG,"@HWWhite@ encoderConfigFromePushConfig : startCheckCpuFpsThread");
                startCpuFpsCheck();
            }
        }
        TXLog.e(TAG,"@HWWhite@ encoderConfigFromePushConfig encoderConfig.mHWVideoEncode:"+configFromePushConfig.hwEncode);

        configFromePushConfig.frontCamera = pushConfig.mFrontCamera;
        configFromePushConfig.mirror = pushConfig.mVideoEncoderXMirror;
        configFromePushConfig.width = rAWidth;
        configFromePushConfig.height = rAHeight;
        // With automatic bitrate, encoding starts at the maximum and may move within min..max;
        // otherwise all three values are the fixed bitrate.
        configFromePushConfig.videoBitrate = !pushConfig.mAutoAdjustBitrate ? pushConfig.mVideoBitrate : pushConfig.mMaxVideoBitrate;
        if (pushConfig.mAutoAdjustBitrate) {
            configFromePushConfig.maxBitrate = pushConfig.mMaxVideoBitrate;
            configFromePushConfig.minBitrate = pushConfig.mMinVideoBitrate;
        }
        else{
            configFromePushConfig.maxBitrate = pushConfig.mVideoBitrate;
            configFromePushConfig.minBitrate = pushConfig.mVideoBitrate;
        }
        configFromePushConfig.gop = pushConfig.mVideoEncodeGop;
        configFromePushConfig.fps = !isPausePush ? pushConfig.mVideoFPS : pushConfig.mPauseFps;
        configFromePushConfig.resolution = cameraResolution(pushConfig.mVideoResolution);
        configFromePushConfig.configuredResolution = videoResolution;
        configFromePushConfig.watermarkX = pushConfig.mWatermarkX;
        configFromePushConfig.watermarkY = pushConfig.mWatermarkY;
        configFromePushConfig.beautyLevel = pushConfig.mBeautyLevel;
        configFromePushConfig.brightnessLevel = pushConfig.mWhiteningLevel;
        configFromePushConfig.eyeScaleLevel = pushConfig.mEyeScaleLevel;
        configFromePushConfig.faceSlimLevel = pushConfig.mFaceSlimLevel;
        configFromePushConfig.extraText = extraText;
        configFromePushConfig.watermark = pushConfig.mWatermark;

        configFromePushConfig.cameraInfo.frontCamera = pushConfig.mFrontCamera;
        configFromePushConfig.cameraInfo.touchFocus = pushConfig.mTouchFocus;
        configFromePushConfig.cameraInfo.homeOrientation = pushConfig.mHomeOrientation;

        configFromePushConfig.autoRotate = pushConfig.mEnableScreenCaptureAutoRotate;
        configFromePushConfig.highResolutionCapture = pushConfig.mEnableHighResolutionCapture;
        configFromePushConfig.fixedRateControl = false;
        // Rate control is fixed for a fixed bitrate and for strategies 2 and 3; only automatic
        // bitrate with another strategy leaves it off.
        if (!pushConfig.mAutoAdjustBitrate || pushConfig.mAutoAdjustStrategy == 2
                || pushConfig.mAutoAdjustStrategy == 3) {
            configFromePushConfig.fixedRateControl = true;
        }

        configFromePushConfig.enableHighProfile = pushConfig.mEnableVideoHardEncoderMainProfile;

        usingFps = configFromePushConfig.fps;

        return configFromePushConfig;
    }


    private synchronized void startRawBufferPublisher(boolean isPausePush, boolean swapWH) {
        // Pure-audio pushing stops any running encoder instead of starting one.
        if( pushConfig != null && pushConfig.mEnablePureAudioPush ) {
            if( rawBufferPublisher != null ) {
                rawBufferPublisher.stop();
                rawBufferPublisher = null;
            }
            return;
        }

        // An encoder that is already running is kept as is; to change its settings, callers must
        // stop it first or call start on it directly.
        if (rawBufferPublisher != null) {
            return;
        }
        rawBufferPublisher = new ScreenCaptureSession();
        rawBufferPublisher.start(createEncoderConfig(isPausePush, swapWH));
    }

    private synchronized void stopRawBufferPublisher(){
        if( rawBufferPublisher == null ) {
            return;
        }

        rawBufferPublisher.stop();
        rawBufferPublisher = null;
    }

    private void checkHardwareWhitelist() {
        if (null != pushConfig) {
            // Only a forced hardware setting (1) is checked; automatic (2) is settled in
            // createEncoderConfig.
            if ((!pushConfig.mEnablePureAudioPush) && pushConfig.mHardwareAccel == 1) {
                // 不支持硬编时切换为软编
                ServerConfig.getInstance();
                // When the device is not supported, acceleration is turned off and native event
                // 1103 is raised with a description.
                if (!ServerConfig.isHardwareSupported()) {
                    pushConfig.mHardwareAccel = 0;
                    if (snapshot != null)
                        snapshot.hardwareEnabled = (pushConfig.mHardwareAccel != 0);
                    TXLog.w(TAG, "该机型不在白名单中，自动切换视频软编码");

                    Bundle bundle = new Bundle();
                    bundle.putString("EVT_DESCRIPTION", "硬件加速失败");
                    TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, 1103, bundle);
                }
            }
        }
    }

    /**
     * 设置本地渲染view的顺时针旋转角度
     *
     * @param rotation 旋转角度
     */
    public final void setRenderRotation(int rotation){
        // Stored so startPreview applies it to a view set later.
        this.renderRotation = rotation;
        if(this.cloudVideoView!=null){
            this.cloudVideoView.setRenderRotation(this.renderRotation);
        }
    }


    /**
     * 设置自定义视频预处理回调
     *
     * @param listener
     * {@link TXLivePusher.VideoCustomProcessListener}
     */

    public final void setVideoCustomProcessListener(TXLivePusher.VideoCustomProcessListener listener){
        // Stored so startBeautyPreview gives it to a surface created later.
        this.customProcessListener = listener;
        if (null != beautySurface) {
            beautySurface.setVideoProcessListener(customProcessListener);
        }
    }

    /**
     * 启动音频采集
     *
     * 启动手机 Mic 采集音频。
     */
    private void startAudioRecord()
    {
        // Nothing is captured without a config, and with custom audio (bit 1 of mCustomModeType)
        // the app supplies audio itself.
        if (pushConfig != null) {
            if( !pushConfig.mEnableAec ) {
                //启动Mic采集
                if ((pushConfig.mCustomModeType & 1) != 1) {
                    // Permission is checked at the config's sample rate; without it, capture is
                    // skipped silently.
                    if (TXAudioRecorder.checkPermission(this.pushConfig.mAudioSample)) {
                        if (mainHandler != null) {
                            // Mic start is delayed 500 ms on the main thread; a stop before then
                            // removes it.
                            mainHandler.postDelayed(micStartTask = new Runnable() {
                                @Override
                                public void run() {
                                    startMicRecorder();
                                }
                            }, 500);
                        } else {
                            startMicRecorder();
                        }
                    } else {
                        return;
                    }
                }
            }
            else { // AEC逻辑，增加MIC权限检测
                // The AEC path records through TXRtmpApi instead of TXAudioRecorder, after the
                // same permission check.
                if (TXAudioRecorder.checkPermission(this.pushConfig.mAudioSample)) {
                    TXRtmpApi.startTraeAudioRecord();
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Undoes startAudioRecord on the path the current config selects; that is why setPushConfig
     * restores the old AEC flag before calling it. traeAlloced is only passed on along the AEC
     * path.
     */
    private void stopAudioCapture(boolean traeAlloced) {
        if (pushConfig != null) {
            if( !pushConfig.mEnableAec ) {
                if ((pushConfig.mCustomModeType & 1) != 1) {
                    if (mainHandler != null)
                        mainHandler.removeCallbacks(micStartTask);
                    if (null != audioRecorder){
                        audioRecorder.stop();
                        audioRecorder = null;
                    }
                }

                stopAudioPlayer();
            }
            else {  // AEC逻辑
                TXRtmpApi.stopTraeAudioRecord(traeAlloced);
            }
        }
    }

    private void startMicRecorder(){
        //开始Mic录制
        if( null == audioRecorder )
        {
            // The recorder is mono, 16-bit, at the config's sample rate, and is reused until
            // stopAudioCapture drops it.
            audioRecorder = new TXAudioRecorder();
            audioRecorder.setAudioParam(pushConfig.mAudioSample, 1, 16);//单声道
        }

        if( null != audioRecorder )
            audioRecorder.start();
    }

    /**
     * 按预设档位设置推流参数，并通过 {@link #setPushConfig} 生效
     *
     * @param quality 预设档位，取值 0 - 5
     * */
    public final void setVideoQuality(int quality){
        // 系统版本低于 18 时，档位 2、3 降为 1
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            // Below API 18, presets 2 and 3 become preset 1.
            if (quality == 2 || quality == 3) {
                quality = 1;
            }
        }

        if (pushConfig == null) {
            pushConfig = new TXLivePushConfig();
            // A new config mirrors the encoder when it uses the front camera.
            pushConfig.mVideoEncoderXMirror = pushConfig.mFrontCamera;
        }

        // 15 fps is the default; presets 0 and 1 raise it to 20.
        pushConfig.setVideoFPS(15);
        boolean enableLinkMic = false;

        switch (quality) {
            case 0:
                pushConfig.enableAEC(false);
                pushConfig.setHardwareAcceleration(2);
                pushConfig.setVideoResolution(3);
                pushConfig.setAutoAdjustBitrate(true);
                pushConfig.setAutoAdjustStrategy(1);
                pushConfig.setMinVideoBitrate(200);
                pushConfig.setMaxVideoBitrate(1500);
                pushConfig.setVideoFPS(20);
                break;

            case 1:
                pushConfig.enableAEC(false);
                pushConfig.setHardwareAcceleration(2);
                pushConfig.setVideoResolution(2);
                pushConfig.setAutoAdjustBitrate(true);
                pushConfig.setAutoAdjustStrategy(0);
                pushConfig.setMinVideoBitrate(400);
                pushConfig.setMaxVideoBitrate(800);
                pushConfig.setVideoFPS(20);
                break;

            case 2:
                pushConfig.enableAEC(false);
                pushConfig.setHardwareAcceleration(2);  // 自动选择是否硬编
                pushConfig.setVideoResolution(3);
                pushConfig.setAutoAdjustBitrate(false);
                pushConfig.setVideoBitrate(1200);
                break;

            case 3:
                pushConfig.enableAEC(false);
                pushConfig.setHardwareAcceleration(1);
                pushConfig.setVideoResolution(4);
                pushConfig.setAutoAdjustBitrate(false);
                pushConfig.setVideoBitrate(1800);
                break;

            case 4:
                // 连麦档位，参数取决于上一次设置的档位
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    pushConfig.enableAEC(true);
                    pushConfig.setHardwareAcceleration(0);
                    pushConfig.setVideoResolution(2);
                    pushConfig.setAutoAdjustBitrate(true);
                    pushConfig.setAutoAdjustStrategy(2);
                    pushConfig.setMinVideoBitrate(400);
                    pushConfig.setMaxVideoBitrate(800);
                }
                else if (this.qualityLevel == 1) {
                    pushConfig.enableAEC(true);
                    pushConfig.setHardwareAcceleration(1);
                    pushConfig.setVideoResolution(2);
                    pushConfig.setAutoAdjustBitrate(true);
                    pushConfig.setAutoAdjustStrategy(2);
                    pushConfig.setMinVideoBitrate(400);
                    pushConfig.setMaxVideoBitrate(800);
                }
                else if (this.qualityLevel == 3) {
                    pushConfig.enableAEC(true);
                    pushConfig.setHardwareAcceleration(1);
                    pushConfig.setVideoResolution(4);
                    pushConfig.setAutoAdjustBitrate(false);
                    pushConfig.setVideoBitrate(1800);
                }
                else {
                    pushConfig.enableAEC(true);
                    pushConfig.setHardwareAcceleration(1);
                    pushConfig.setVideoResolution(3);
                    pushConfig.setAutoAdjustBitrate(false);
                    pushConfig.setVideoBitrate(1200);
                }

                pushConfig.enableVideoHardEncoderMainProfile(false);
                enableLinkMic = true;

                break;

            case 5:
                pushConfig.enableAEC(true);
                pushConfig.setHardwareAcceleration(1);
                pushConfig.setVideoResolution(10);
                pushConfig.setAutoAdjustBitrate(false);
                pushConfig.setVideoBitrate(350);
                enableLinkMic = true;

                pushConfig.setVideoFPS(15);
                pushConfig.enableVideoHardEncoderMainProfile(false);
                break;

            default:
                // An unknown preset only sets automatic acceleration and returns, without applying
                // the config or changing qualityLevel.
                pushConfig.setHardwareAcceleration(2);
                TXLog.e(TAG, "setVideoPushQuality: invalid quality " + quality);
                return;
        }

        this.qualityLevel = quality;

        // The native link-mic state is enabled only for presets 4 and 5.
        TXRtmpApi.enableLinkMicState(true, null, enableLinkMic);
        // The preset takes effect through setPushConfig, which restarts preview or updates the
        // encoder as needed.
        setPushConfig(pushConfig);


    }

    /**
     * 设置混响类型
     *
     * @param reverbType 混响类型，取值 0 - 6
     *
     */
    public final void setReverb(int reverbType) {
        // 获得当前SDK版本：
        int[] txSDKVer = TXRtmpApi.getSDKVersion();
        String txSDKVerStr = "";
        if( txSDKVer != null && txSDKVer.length >= 4 ) {
            txSDKVerStr = String.format("%d.%d.%d.%d", txSDKVer[0], txSDKVer[1], txSDKVer[2], txSDKVer[3]);
        }
        // The report is sent before the range check, so an invalid type is still reported.
        TXDRApi.txReportDAU(context, TXDRDef.DR_DAU_EVENT_ID_REVERB, 0, "", TXDRDef.DR_SDK_ID_RTMPSDK, txSDKVerStr);

        if( reverbType < 0 || reverbType > 6) {
            TXLog.e(TAG, "setReverb with invalid type : " + reverbType );
            return;
        }

        // The type is given to both audio paths, so it applies with or without AEC.
        TXRtmpApi.setReverb(reverbType);
        TXRtmpApi.setTraeReverb(reverbType);
    }

    /////////////////////////////////////////////////////////////////////////////////
    //
    //                      CPU FPS 打分
    //
    /////////////////////////////////////////////////////////////////////////////////
    // 软编时启动 CPU 和帧率检测
    private void startCpuFpsCheck() {
        // run check cpu fps thread
        if (mainHandler != null) {
            // Runs on the main thread: any previous check thread is stopped, the sums are reset,
            // and a new thread starts with an immediate first message.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (cpuFpsHandler != null) {
                        cpuFpsHandler.removeCallbacksAndMessages(null);
                        cpuFpsHandler = null;
                    }

                    if (cpuFpsThread != null) {
                        cpuFpsThread.quit();
                        cpuFpsThread = null;
                    }

                    cpuTotal = 0;
                    fpsTotal = 0;
                    sampleCount = 0;

                    cpuFpsThread = new HandlerThread("SWEncCheckCpuFps");
                    cpuFpsThread.start();
                    cpuFpsHandler = new CpuFpsCheckHandler(cpuFpsThread.getLooper());
                    cpuFpsHandler.sendEmptyMessage(1);
                }
            });
        }
    }

    private void stopCpuFpsCheck() {
        if (mainHandler != null) {
            // Posted as well, so it runs after any start that was posted earlier.
            mainHandler.post(new Runnable(){
                @Override
                public void run() {
                    cpuTotal = 0;
                    fpsTotal = 0;
                    sampleCount = 0;

                    if (cpuFpsHandler != null) {
                        cpuFpsHandler.removeCallbacksAndMessages(null);
                        cpuFpsHandler = null;
                    }

                    if (cpuFpsThread != null) {
                        cpuFpsThread.quit();
                        cpuFpsThread = null;
                    }
                }
            });
        }
    }

    // 软编时检测 CPU 和帧率，负载过高或帧率过低时切换为硬编
    final class CpuFpsCheckHandler extends Handler {

        /**
         * Runs on the check thread's looper, so setPushConfig called from handleMessage runs on
         * that thread.
         */
        public CpuFpsCheckHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            if ( msg.what == 1 ){
                // Checks again every second until the sample count exceeds the server's count,
                // then decides once and stops.
                if (sampleCount > ServerConfig.getInstance().getHwWhiteCheckCount()){
                    float avgCpuUsage = cpuTotal/sampleCount;
                    float avgFps = fpsTotal/sampleCount;
                    TXLog.e(TAG,"@HWWhite@ check CPU_FPS done -- avg cpu:"+avgCpuUsage+"/"+ServerConfig.getInstance().getHwWhiteCpuThreshold()+"/"+ServerConfig.getInstance().getHwWhiteCpuMax() +
                            " avg fps:"+avgFps+"/"+ServerConfig.getInstance().getHwWhiteFpsThreshold()+"/"+(ServerConfig.getInstance().getHwWhiteFpsThreshold()/100f)*usingFps+"/"+ServerConfig.getInstance().getHwWhiteFpsMin()+"/"+(ServerConfig.getInstance().getHwWhiteFpsMin()/100f)*usingFps
                            + " using fps:" + usingFps);

                    // Switches to hardware when average CPU reaches the maximum, when average fps
                    // is at or below the minimum percentage of usingFps, or when both the CPU and
                    // fps thresholds are crossed. For example, with a minimum of 50 and usingFps
                    // 20, an average of 10 fps or less switches. This only happens while encoding
                    // in software.
                    if( ( avgCpuUsage >= ServerConfig.getInstance().getHwWhiteCpuMax()
                            || avgFps <= (ServerConfig.getInstance().getHwWhiteFpsMin()/100f)*usingFps
                            || (avgCpuUsage >= ServerConfig.getInstance().getHwWhiteCpuThreshold() && avgFps <= (ServerConfig.getInstance().getHwWhiteFpsThreshold()/100f)*usingFps) )
                            && pushConfig.mHardwareAccel == 0) {

                        pushConfig.mHardwareAccel = 1;
                        setPushConfig(pushConfig);
                    }
                    TXLog.e(TAG,"@HWWhite@ TXCheckCpuFpsHandler : stopCheckCpuFpsThread");
                    // The check ends after one decision, whether or not it switched.
                    stopCpuFpsCheck();
                    return;
                }
                // The samples come from onNetStatus; they are counted once a second.
                sendEmptyMessageDelayed(1, 1*1000);
            }
        }
    }
}

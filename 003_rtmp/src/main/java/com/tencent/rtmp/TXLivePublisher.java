/*
 * Drives live-stream publishing. It keeps a TXLivePushConfig, picks a video source, records
 * microphone audio and hands the stream to the native TXRtmpApi layer. The video source is a
 * camera preview through the beauty renderer, screen capture, or a Java encode session fed with
 * raw frames. publishMode records which source is active, so pause, resume and config changes know
 * which pipeline to tear down and rebuild. Native callbacks are re-posted to the main thread:
 * bitrate and resolution events are applied to whichever encoder exists, and the rest go to the
 * app's push listener. startPublish and setVideoView fill in a default config when none was set,
 * and setPushConfig compares against a snapshot to decide whether video must be rebuilt.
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

import com.tencent.rtmp.audio.TXAudioPlayer;
import com.tencent.rtmp.audio.TXAudioRecorder;
import com.tencent.rtmp.monitor.CpuUsageMonitor;
import com.tencent.rtmp.net.ServerConfig;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.video.CameraPreviewView;
import com.tencent.rtmp.video.CameraCapture;
import com.tencent.rtmp.video.CameraManager;
import com.tencent.rtmp.video.ScreenRecordMonitor;
import com.tencent.rtmp.video.GLRenderThread;
import com.tencent.rtmp.video.HwEncoderRawBuffInput;
import com.tencent.rtmp.video.TXScreenCapture;
import com.tencent.rtmp.video.VideoEncodeSession;

/**
 * TXLivePublisher: 推流模块实现类
 */
public final class TXLivePublisher implements ITXLivePushListener, TXRtmpApi.IRtmpDataListener, PausePublisher.PublishCallback, GLRenderThread.RenderCallback
{
    /**
     * The active push settings. startPublish and setVideoView create a default one through
     * initConfig when none was set, and onPushEvent and switchCamera write back into it so later
     * restarts use current values.
     */
    private TXLivePushConfig     config;
    /**
     * Set by startPublish and cleared by stopPublish, by an empty URL, or by event -1307;
     * isPublishing also requires the native layer to report publishing.
     */
    private boolean              started;
    private Context              appContext;
    private CameraPreviewView     beautyRenderer;
    private TXAudioRecorder      audioRecorder;
    private TXAudioPlayer        audioPlayer;
    private ITXLivePushListener  pushListener;
    private TXCloudVideoView     videoView;
    private CameraCapture        capturer;
    private TXScreenCapture      screenCapture;
    /**
     * Main-thread handler, null when the constructor got a null context; every native callback is
     * re-posted through it.
     */
    private Handler              mainHandler;
    /**
     * Sampled on each net-status callback to add a CPU_USAGE entry to the bundle.
     */
    private CpuUsageMonitor      cpuMonitor = new CpuUsageMonitor();
    
    /**
     * Created lazily by the first pausePublish, then stopped on resume, on stop and on each new
     * start.
     */
    private PausePublisher       pausePublisher;
    
    /**
     * Guards configReceiver so startPublish registers it once and stopPublish unregisters it once.
     */
    private boolean              receiverRegistered;
    /**
     * Cleared by onStatus on status code 3, which also notifies a thread waiting on this object's
     * monitor.
     */
    private boolean waitingForFrame = true;

    /**
     * 渲染旋转角度
     */
    private int                  renderRotation = 0;

    /**
     * Which video pipeline is active, one of the MODE_ constants; pausePublish leaves it unchanged
     * so resumePublish can rebuild the same pipeline.
     */
    private int                  publishMode = MODE_OFF;

    private static final int     MODE_OFF            = 0;
    private static final int     MODE_BEAUTY_FILTER  = 1;
    private static final int     MODE_OPENGL_RENDER  = 2;
    private static final int     MODE_SCREEN_CAPTURE = 3;

    /**
     * 通过Java层编码推送原始视频数据
     */
    private VideoEncodeSession rawPublisher = null;

    /**
     * Values of the five settings that force setPushConfig to rebuild the video pipeline when they
     * change; null until the first setPushConfig.
     */
    private ConfigSnapshot       lastConfig;
    
    /**
     * Holds orientation, resolution, touch focus, frame rate and hardware acceleration as they
     * were at the last setPushConfig.
     */
    private final class ConfigSnapshot
    {
        int  homeOrientation;
        int  videoResolution;
        boolean  touchFocus;
        int  videoFps;
        boolean  hardwareAccel;
    }
    /**
     * 构造函数
     * <p>
     * @param context App的上下文，内部会持有Application的Context
     */
    public TXLivePublisher(Context context)
    {
        // With a null context, appContext and mainHandler stay null, so event posting and receiver
        // registration need a real context.
        if (context != null)
        {
            // Only the application context is kept, so the publisher does not hold on to the
            // caller's activity.
            appContext = context.getApplicationContext();
            // Bound to the main looper so listener callbacks and the state changes they make run
            // on the UI thread.
            mainHandler = new Handler(appContext.getMainLooper());

            TXRtmpApi.initCrashReport(context);
        }

        pushListener = null;

        started = false;
        TXRtmpApi.setTempPath(Environment.getExternalStorageDirectory().getAbsolutePath());

        // Server configuration is loaded here and fetched again at each startPublish;
        // configReceiver reacts to the matching broadcast by rechecking hardware support.
        ServerConfig.getInstance().init(context);
        ServerConfig.getInstance().fetchServerConfig();
    }

    /**
     * 设置Config信息
     * <p>
     * @see TXLivePushConfig
     * @param config 推流配置
     */
    public void setPushConfig(TXLivePushConfig config)
    {
        this.config = config;
        // While publishing, a hardware-accelerated config is checked against device support at
        // once; otherwise the check happens in initConfig.
        if (started)
        {
            checkHardwareAccel();
        }

        // A restart happens only when a previous snapshot exists and one of its five fields
        // differs. On the first call, or when only bitrates change, the encoders are updated in
        // place. Example: changing mVideoResolution from 0 to 1 rebuilds the preview, while
        // changing mVideoBitrate alone only calls setBitrate.
        boolean bNeedRestart = false;
        if (lastConfig != null)
        {
            if (lastConfig.homeOrientation != config.mHomeOrientation ||
                    lastConfig.videoResolution != config.mVideoResolution ||
                    lastConfig.touchFocus != config.mTouchFocus ||
                    lastConfig.videoFps != config.mVideoFPS ||
                    lastConfig.hardwareAccel != config.mHardwareAccel)
            {
                bNeedRestart = true;
            }
        }

        // Detaching and reattaching the same view stops the camera renderer, starts a new preview
        // with the new settings and recomputes publishMode.
        if (bNeedRestart && videoView != null)
        {
            TXCloudVideoView view = videoView;
            detachVideoView();
            setVideoView(view);
        }

        if (bNeedRestart)
        {
            // Screen capture and the raw session restart with params rebuilt from the new config.
            // The raw session uses pause fps and, outside screen-capture mode, the
            // orientation-based size.
            if (screenCapture != null)
            {
                createScreenCapture();
            }
            if (rawPublisher != null)
            {
                rawPublisher.start(buildVideoParams(true, publishMode != MODE_SCREEN_CAPTURE));
            }
        }
        else
        {
            if (this.config != null)
            {
                // With auto adjust off, the range collapses to the single target bitrate, so the
                // encoder cannot move away from it.
                if (screenCapture != null)
                {
                    screenCapture.setBitrate(this.config.mVideoBitrate);
                    if (this.config.mAutoAdjustBitrate)
                    {
                        screenCapture.setBitrateRange(this.config.mMinVideoBitrate, this.config.mMaxVideoBitrate);
                    }
                    else
                    {
                        screenCapture.setBitrateRange(this.config.mVideoBitrate, this.config.mVideoBitrate);
                    }
                }

                if (beautyRenderer != null)
                {
                    beautyRenderer.setBitrate(this.config.mVideoBitrate);
                    if (this.config.mAutoAdjustBitrate)
                    {
                        beautyRenderer.setBitrateRange(this.config.mMinVideoBitrate, this.config.mMaxVideoBitrate);
                    }
                    else
                    {
                        beautyRenderer.setBitrateRange(this.config.mVideoBitrate, this.config.mVideoBitrate);
                    }
                }

                if (rawPublisher != null)
                {
                    rawPublisher.setBitrate(this.config.mVideoBitrate);
                    if (this.config.mAutoAdjustBitrate)
                    {
                        rawPublisher.setBitrateRange(this.config.mMinVideoBitrate, this.config.mMaxVideoBitrate);
                    }
                    else
                    {
                        rawPublisher.setBitrateRange(this.config.mVideoBitrate, this.config.mVideoBitrate);
                    }
                }
            }
        }

        // The native layer always gets the new config, and the snapshot is refreshed so the next
        // call compares against these values.
        TXRtmpApi.setPublishConfig(this.config);
        if (lastConfig == null)
        {
            lastConfig = new ConfigSnapshot();
        }
        lastConfig.homeOrientation = this.config.mHomeOrientation;
        lastConfig.touchFocus = this.config.mTouchFocus;
        lastConfig.videoFps = this.config.mVideoFPS;
        lastConfig.videoResolution = this.config.mVideoResolution;
        lastConfig.hardwareAccel = this.config.mHardwareAccel;
    }

    /**
     * 获取Config信息
     * <p>
     * @return Config 完整的参数列表
     */
    public TXLivePushConfig getPushConfig()
    {
        return config;
    }

    /**
     * 设置推流事件监听器
     * <p>
     * @param listener 推流事件监听器
     */
    public void setPushListener(final ITXLivePushListener listener)
    {
        // The field is written on the main thread, where onPushEvent and onNetStatus read it,
        // while registration with the native layer happens immediately; without a handler the
        // field is set directly.
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    pushListener = listener;
                }
            });
        }
        else
        {
            pushListener = listener;
        }
        // A null listener passes null to TXRtmpApi.setPushListener, so this object is no longer
        // handed over as the native push listener.
        if (listener != null)
        {
            TXRtmpApi.setPushListener(this);
        }
        else
        {
            TXRtmpApi.setPushListener(null);
        }
    }

    /**
     * 开始推流
     * <p>
     * @param rtmpURL 推流URL
     * @return 0 成功, -1 空地址
     */
    public int startPublish(String rtmpURL)
    {
        // started is raised before validation and lowered again when the URL is null or empty,
        // which then returns -1.
        ServerConfig.getInstance().fetchServerConfig();
        started = true;
        if (TextUtils.isEmpty(rtmpURL))
        {
            started = false;
            return -1;
        }

        // initConfig guarantees a non-null config before the code below dereferences it.
        initConfig();
        
        if (config != null)
        {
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
        rtmpURL = rtmpURL.trim();

        TXRtmpApi.setPublishConfig(this.config);
        TXRtmpApi.setTempPath(Environment.getExternalStorageDirectory().getAbsolutePath());
        TXRtmpApi.setDeviceInfo(appContext);

        // With bit 1 of mCustomModeType clear, the microphone is recorded here as one channel of
        // 16-bit samples at mAudioSample. A recorder left from an earlier start is reused.
        if ((config.mCustomModeType & 1) != 1)
        {
            if (audioRecorder == null)
            {
                audioRecorder = new TXAudioRecorder();
                audioRecorder.setAudioParam(config.mAudioSample, 1, 16);
            }
            // When a camera capturer exists, the recorder is started on its thread, so start and
            // stop are ordered with its other work.
            if (capturer != null)
            {
                capturer.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (audioRecorder != null)
                        {
                            audioRecorder.start();
                        }
                    }
                });
            }
            else
            {
                audioRecorder.start();
            }
        }

        TXLog.d("TXLivePublisher",
                "===========================================================================================================================================================");
        TXLog.d("TXLivePublisher",
                "===========================================================================================================================================================");
        TXLog.d("TXLivePublisher", "=====  StartPublish url = " + rtmpURL + "    ======");
        TXLog.d("TXLivePublisher",
                "===========================================================================================================================================================");
        TXLog.d("TXLivePublisher",
                "===========================================================================================================================================================");
        // The data listener is registered before publishing begins, so native data callbacks reach
        // this object from the start.
        TXRtmpApi.setRtmpDataListener(this);
        TXRtmpApi.startPublishRtmp(rtmpURL);

        // Any pause loop still running is stopped when a new publish starts.
        if (pausePublisher != null)
        {
            pausePublisher.stop();
        }

        // While publishing, the receiver rechecks hardware support whenever the server-config
        // broadcast arrives.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tencent.rtmp.net.serverconfig.get");
        if (!receiverRegistered)
        {
            appContext.registerReceiver(configReceiver, filter);
            receiverRegistered = true;
        }

        return 0;
    }

    /**
     * 结束推流
     * <p>
     * @return 0
     */
    public int stopPublish()
    {
        // Audio is released only if this class recorded it (custom mode bit 1 clear). The recorder
        // is nulled so the next startPublish creates a new one with the current sample rate.
        if (config != null && (config.mCustomModeType & 1) != 1)
        {
            if (capturer != null)
            {
                capturer.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (audioRecorder != null)
                        {
                            audioRecorder.stop();
                        }
                        audioRecorder = null;
                    }
                });
            }
            else if (audioRecorder != null)
            {
                audioRecorder.stop();
                audioRecorder = null;
            }
        }

        started = false;
        if (videoView != null)
        {
            videoView.clearLog();
        }

        if (pausePublisher != null)
        {
            pausePublisher.stop();
        }

        // Video sources, audio playback and the receiver are released before the native stream
        // stops, and the data listener is cleared last.
        stopScreenCapture();
        stopRawPublisher();

        if (audioPlayer != null)
        {
            audioPlayer.stop();
            audioPlayer = null;
        }
        
        if (receiverRegistered)
        {
            receiverRegistered = false;
            appContext.unregisterReceiver(configReceiver);
        }
        
        TXRtmpApi.stopPublishRtmp();
        TXRtmpApi.setRtmpDataListener(null);
        return 0;
    }

    /**
     * Needs an active stream. Bit 2 of mPauseFlag stops microphone recording. Bit 1 replaces the
     * live video source so pause frames can still be encoded; publishMode stays as it is.
     */
    public void pausePublish()
    {
        if (!this.isPublishing())
        {
            TXLog.w("TXLivePublisher", "pausePublish when is not publishing");
            return;
        }
        if (pausePublisher == null)
        {
            pausePublisher = new PausePublisher(appContext);
            pausePublisher.setListener(this);
        }
        
        if (pausePublisher != null) 
        {
            pausePublisher.setConfig(config);            
            pausePublisher.pause();
        }

        if (audioRecorder != null && config != null && (config.mPauseFlag & 2) == 2)
        {
            audioRecorder.stop();
        }

        // OpenGL-render mode only drops the camera, so frames arriving in onRgbaFrame go straight
        // to TXRtmpApi. Beauty-filter and screen-capture modes route those frames through the Java
        // encoder, so a raw session is started. It is sized by orientation for the camera case and
        // by the configured resolution for screen capture.
        if (config != null && (config.mPauseFlag & 1) == 1)
        {
            if (publishMode == MODE_OPENGL_RENDER)
            {
                releaseRenderers();                
            }
            if (publishMode == MODE_BEAUTY_FILTER)
            {
                releaseRenderers();
                startRawPublisher(true);
            }
            if (publishMode == MODE_SCREEN_CAPTURE)
            {
                ScreenRecordMonitor.getInstance().setPaused(true, this);
                releaseScreenCapture();                
                startRawPublisher(false);
            }
        }
    }

    /**
     * Undoes pausePublish: the pause loop stops and recording restarts under bit 2. Under bit 1
     * the raw session is dropped and the pipeline named by publishMode is rebuilt.
     */
    public void resumePublish()
    {
        if (!this.isPublishing())
        {
            TXLog.w("TXLivePublisher", "resumePublish when is not publishing");
            return;
        }

        if (pausePublisher != null) 
        {
            pausePublisher.stop();
        }

        if (audioRecorder != null && config != null && (config.mPauseFlag & 2) == 2)
        {
            audioRecorder.start();
        }

        if (config != null && (config.mPauseFlag & 1) == 1)
        {
            stopRawPublisher();
            
            if (publishMode == MODE_OPENGL_RENDER)
            {
                startBeautyPreview();
            }

            if (publishMode == MODE_BEAUTY_FILTER)
            {
                startBeautyPreview();
            }

            // Screen capture is recreated before the monitor is unpaused.
            if (publishMode == MODE_SCREEN_CAPTURE)
            {
                createScreenCapture();
                ScreenRecordMonitor.getInstance().setPaused(false, this);
            }
        }        
    }
    /**
     * 获取当前是否处于推流状态
     * <p>
     * @return true 或 false
     */
    public boolean isPublishing()
    {
        // Both must agree: the local flag set by startPublish and the native stream state.
        return started && TXRtmpApi.isPublishing();
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * 初始化config
     */
    private void initConfig()
    {
        // Creates default settings when none were given, then turns hardware acceleration off if
        // the device is not supported.
        if (config == null)
        {
            config = new TXLivePushConfig();
        }
        checkHardwareAccel();
    }

    /**
     * 设置预览的View
     * <p>
     * @param videoView 传入 TXCloudVideoView 控件
     * @see TXCloudVideoView
     */
    public void setVideoView(TXCloudVideoView videoView)
    {
        // The view must be non-null; a rotation set earlier through setRenderRotation is applied
        // to it here.
        initConfig();

        this.videoView = videoView;
        this.videoView.setRenderRotation(renderRotation);

        // Overwrites any previous mode, including screen capture; MODE_OFF results when the
        // preview cannot start, for example with custom mode bit 2 set.
        publishMode = startBeautyPreview();
    }

    /**
     * 开启美颜预览，返回对应的推流模式
     */
    private int startBeautyPreview()
    {
        // 非预处理回调模式下美颜相关逻辑
        if ((config == null || (config.mCustomModeType & 2) != 2) && config != null && videoView != null)
        {
            // The preview runs only with a config, a view and custom mode bit 2 clear. An existing
            // renderer is reused; otherwise the view's beauty surface is taken.
            if (beautyRenderer == null)
            {
                beautyRenderer = videoView.getBeautySurfaceView();
            }
            videoView.setUseBeautyView(true);
            // The renderer receives all camera and encoder settings in one call, so changing any
            // of them needs a new startPreview.
            beautyRenderer.startPreview(config.mHardwareAccel, config.mFrontCamera, config.mWatermark, config.mWatermarkX,
                    config.mWatermarkY, videoView, config.mVideoResolution, config.mFrontCamera,
                    config.mTouchFocus, config.mHomeOrientation, config.mVideoFPS, config.mVideoBitrate,
                    config.mVideoEncodeGop);

            beautyRenderer.setBeautyLevel(config.mBeautyLevel);
            beautyRenderer.setWhiteningLevel(config.mWhiteningLevel);

            // Hardware encoding pairs with MODE_BEAUTY_FILTER and software with
            // MODE_OPENGL_RENDER; onRgbaFrame and pausePublish treat the two differently.
            if (config.mHardwareAccel)
            {
                return MODE_BEAUTY_FILTER;
            }
            else
            {
                return MODE_OPENGL_RENDER;
            }
        }
        return MODE_OFF;
    }

    /**
     * With custom mode bit 2 set, the renderers are kept. Otherwise both camera paths are stopped
     * and nulled, so the next startBeautyPreview fetches a fresh surface. Always returns 0.
     */
    private int releaseRenderers()
    {
        if (config == null || (config.mCustomModeType & 2) != 2)
        {
            if (capturer != null)
            {
                capturer.stopPreview();
            }
            capturer = null;

            if (beautyRenderer != null)
            {
                beautyRenderer.stopPreview();
            }
            beautyRenderer = null;
        }

        return 0;
    }
    /**
     * 释放预览的View
     */
    public int detachVideoView()
    {
        releaseRenderers();
        videoView = null;

        // Screen-capture mode survives detaching, since it does not draw into the view.
        if (publishMode == MODE_BEAUTY_FILTER || publishMode == MODE_OPENGL_RENDER)
            publishMode = MODE_OFF;
        return 0;
    }

    /**
     * 切换摄像头
     */
    public void switchCamera()
    {
        if (capturer != null)
        {
            capturer.toggleCamera();
        }
        if (beautyRenderer != null)
        {
            beautyRenderer.switchCamera();
        }

        // Flipped so a later preview restart opens the camera now in use.
        if (config != null)
        {
            // 记录最新的前后摄像头配置
            config.setFrontCamera(!config.mFrontCamera);
        }
    }

    /**
     * 开启闪光灯
     * <p>
     * 需要摄像头支持并开启闪光灯
     * @param enabled true:开启 / false:关闭
     * @return true:操作成功 / false:操作失败，当前没有打开摄像头或摄像头不支持闪光灯
     */
    public boolean enableFlash(boolean enabled)
    {
        // The camera capturer takes precedence over the beauty renderer; false when neither
        // exists.
        if (capturer != null)
        {
            return capturer.setTorchEnabled(enabled);
        }
        else if (beautyRenderer != null)
        {
            return beautyRenderer.setTorch(enabled);
        }
        return false;
    }

    public int getZoomLevel()
    {
        // Returns the maximum zoom, not the current one. When both sources support zoom, the
        // beauty renderer's value wins, and 0 means no zoom support.
        int zoom = 0;
        if (capturer != null && capturer.isZoomSupported())
        {
            zoom = capturer.getMaxZoom();
        }
        if (beautyRenderer != null && beautyRenderer.isZoomSupported())
        {
            zoom = beautyRenderer.getMaxZoom();
        }
        return zoom;
    }

    public boolean setZoom(int level)
    {
        // Same precedence as enableFlash: the capturer is tried first.
        if (capturer != null && capturer.isZoomSupported())
        {
            return capturer.setZoom(level);
        }
        else if (beautyRenderer != null && beautyRenderer.isZoomSupported())
        {
            return beautyRenderer.setZoom(level);
        }

        return false;
    }

    public void setMute(boolean mute)
    {
        // Affects only a recorder created by startPublish; before that, the call does nothing.
        if (audioRecorder != null)
        {
            audioRecorder.setMute(mute);
        }
    }

    public void setBeautyLevels(int beauty, int white)
    {
        // Stored in config so a preview rebuilt later keeps these levels.
        if (config != null)
        {
            config.setBeautyFilter(beauty, white);
        }
        if (beautyRenderer != null)
        {
            beautyRenderer.setBeautyLevel(beauty);
            beautyRenderer.setWhiteningLevel(white);
        }
    }

    @Override
    public void onPushEvent(final int event, final Bundle bundle)
    {
        // All handling runs on the main thread; for events 1005 and 1006 the bundle must be
        // non-null, since its values are read without a check.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Event 1005 carries a bitrate in EVT_PARAM1 and a resolution level in EVT_PARAM2;
                // a missing or negative level ignores the event. Otherwise config is updated and
                // the first existing source among screen capture, beauty renderer and raw session
                // restarts with it. Example: level 1 with bitrate 800 makes screen capture encode
                // 544x976 at 800.
                if (event == 1005)
                {
                    int newBitrate = bundle.getInt("EVT_PARAM1", 0);
                    int newLevel = bundle.getInt("EVT_PARAM2", -1);
                    if (newLevel < 0)
                    {
                        return;
                    }

                    if (config != null)
                    {
                        config.mVideoResolution = newLevel;
                    }
                    if (config != null)
                    {
                        config.mVideoBitrate = newBitrate;
                    }
                    if (screenCapture != null)
                    {
                        CameraManager.EncodeParams params = buildVideoParams(false, false);
                        screenCapture.start(params);
                        TXLog.w("TXLivePublisher",
                                "switch mScreenCapture resolution to " + newLevel + ",bitrate to " + newBitrate);
                    }
                    else if (beautyRenderer != null && config != null)
                    {
                        // releaseRenderers nulls beautyRenderer, so it is fetched again from the
                        // view before the preview restarts.
                        releaseRenderers();
                        if (beautyRenderer == null)
                        {
                            beautyRenderer = videoView.getBeautySurfaceView();
                        }
                        videoView.setUseBeautyView(true);
                        beautyRenderer.startPreview(config.mHardwareAccel, config.mFrontCamera, config.mWatermark,
                                config.mWatermarkX, config.mWatermarkY, videoView, config.mVideoResolution,
                                config.mFrontCamera, config.mTouchFocus, config.mHomeOrientation, config.mVideoFPS,
                                config.mVideoBitrate, config.mVideoEncodeGop);

                        beautyRenderer.setBeautyLevel(config.mBeautyLevel);
                        beautyRenderer.setWhiteningLevel(config.mWhiteningLevel);

                        TXLog.w("TXLivePublisher",
                                "switch mBeautySurface resolution to " + newLevel + ",bitrate to " + newBitrate);
                    }
                    else if (rawPublisher != null)
                    {
                        // The raw session keeps pause fps and, outside screen-capture mode, the
                        // orientation-based size.
                        CameraManager.EncodeParams params = buildVideoParams(true, publishMode != MODE_SCREEN_CAPTURE);
                        rawPublisher.start(params);
                        TXLog.w("TXLivePublisher",
                                "switch mRawBufferPublisher resolution to " + newLevel + ",bitrate to " + newBitrate);
                    }
                }
                else if (event == 1006)
                {
                    // Event 1006 changes only the bitrate, and it is applied to every encoder that
                    // exists rather than to one.
                    int newBitrate = bundle.getInt("EVT_PARAM1", 0);
                    if (screenCapture != null)
                    {
                        screenCapture.setBitrate(newBitrate);
                        TXLog.w("TXLivePublisher",
                                "change mScreenCapture bitrate to " + newBitrate);
                    }
                    if (beautyRenderer != null)
                    {
                        beautyRenderer.setBitrate(newBitrate);
                        TXLog.w("TXLivePublisher",
                                "change mBeautySurface bitrate to " + newBitrate);
                    }
                    if (rawPublisher != null)
                    {
                        rawPublisher.setBitrate(newBitrate);
                        TXLog.w("TXLivePublisher",
                                "change mRawBufferPublisher bitrate to " + newBitrate);
                    }
                }
                else
                {
                    // Other events reach the app only when a listener is set; -1307 also clears
                    // started, so isPublishing turns false.
                    if (pushListener != null)
                    {
                        if (event == -1307)
                        {
                            started = false;
                        }
                        if (videoView != null)
                        {
                            videoView.setLogText(null, bundle, event);
                        }
                        pushListener.onPushEvent(event, bundle);
                    }

                }
            }
        });
    }

    @Override
    public void onNetStatus(final Bundle bundle)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Status is dropped when no listener is set; otherwise the bundle gains a
                // CPU_USAGE string, is shown in the view's log, and is forwarded.
                if (pushListener != null)
                {
                    String cpuUsage = cpuMonitor.getCpuUsage();
                    bundle.putString("CPU_USAGE", cpuUsage);
                    if (videoView != null)
                    {
                        videoView.setLogText(bundle, null, 0);
                    }
                    pushListener.onNetStatus(bundle);
                }
            }
        });
    }

    @Override
    public void onRgbaFrame(byte[] rgba, int width, int height)
    {
        // In beauty-filter and screen-capture modes the frame is encoded by the raw session and
        // dropped if that session is absent; in other modes the RGBA data goes to TXRtmpApi
        // directly.
        if (publishMode == MODE_BEAUTY_FILTER || publishMode == MODE_SCREEN_CAPTURE)
        {
            if (rawPublisher != null)
            {
                // The session's filter is cast to HwEncoderRawBuffInput, the type that accepts raw
                // frames.
                HwEncoderRawBuffInput encoder = (HwEncoderRawBuffInput) rawPublisher.getFilter();

                if (encoder != null)
                {
                    encoder.submitRgbaFrame(rgba, width, height);
                }
            }
        }
        else
        {
            TXRtmpApi.sendVideoBackgroudWithRBGA(rgba, width, height);
        }
    }

    @Override
    public void onStatus(int what, int arg1)
    {
        switch (what)
        {
        // Status 3 clears waitingForFrame under this object's lock and wakes one thread waiting on
        // that monitor.
        case 3:
            synchronized (this)
            {
                waitingForFrame = false;
                notify();
            }
            break;
        default:
            break;
        }
    }
    
    // 播放回调的PCM音频
    @Override
    public void onPcmData(byte[] pcm, int sampleRate, int channels, long pts)
    {
        // The player is created on the first PCM packet with that packet's sample rate and channel
        // count at 16 bits, then reused for later packets; stopPublish releases it.
        if (audioPlayer == null){
            audioPlayer = new TXAudioPlayer();
            audioPlayer.setAudioParam(sampleRate, channels, 16);
            audioPlayer.start();
        }
        if (audioPlayer != null){
            audioPlayer.play(pcm, pts);
        }
    }
    
    // 发送PCM音频数据
    public static void sendPcmData(byte[] pcm)
    {
        // Static, so it needs no publisher instance; the PCM goes to the native layer with fixed
        // flags.
        TXRtmpApi.sendAudioWithPCM(pcm, false, true );
    }

    @Override
    public void onVideoData(byte[] video, int width, int height, int fps, int time, long pts)
    {
    }
    
    /**
     * Rechecks hardware support when the server-config action arrives, which can turn
     * mHardwareAccel off once support is known.
     */
    private BroadcastReceiver configReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equalsIgnoreCase("com.tencent.rtmp.net.serverconfig.get"))
            {
                checkHardwareAccel();
            }            
        }        
    };
    
    // -----------------------Screen Capture------------------------------------------------------------------------
    public void startScreenCapture()
    {
        // Below Android 5.0 (API 21), event -1309 is reported through TXRtmpApi and publishMode
        // stays unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            Bundle bundle = new Bundle();
            bundle.putString("EVT_DESCRIPTION", "录屏失败,不支持的Android系统版本,需要5.0以上的系统");
            TXRtmpApi.onPushEvent(-1309, bundle);
            TXLog.e("TXLivePublisher", "Screen capture need running on Android Lollipop or higher version, current:" + Build.VERSION.SDK_INT);
            return;
        }
        // Calling this again while capturing reuses the same capture object and restarts it with
        // fresh params.
        createScreenCapture();
        publishMode = MODE_SCREEN_CAPTURE;
    }
    
    private void createScreenCapture()
    {
        if (screenCapture == null)
        {
            screenCapture = new TXScreenCapture(appContext);
        }
        // Screen capture uses the configured resolution without orientation swapping, the live
        // frame rate and the watermark.
        CameraManager.EncodeParams params = buildVideoParams(false, false);
        screenCapture.start(params);
    }
    
    public void stopScreenCapture()
    {        
        releaseScreenCapture();
        // The monitor is unpaused only when screen capture was the active mode, clearing any pause
        // left by pausePublish.
        if (publishMode == MODE_SCREEN_CAPTURE)
        {
            publishMode = MODE_OFF;
            ScreenRecordMonitor.getInstance().setPaused(false, this);
        }
    }
    
    private void releaseScreenCapture()
    {
        if (screenCapture != null)
        {            
            screenCapture.stop();
            screenCapture = null;
        }
    }
    
    /**
     * The first flag only chooses the frame rate: mPauseFps when true, mVideoFPS when false. The
     * second makes the size follow mHomeOrientation. Without a config, fixed defaults are
     * returned: 368x656, bitrate 700, gop 3, and 10 or 25 fps.
     */
    private CameraManager.EncodeParams buildVideoParams(boolean bExcludeWatermark, boolean bHorizonResolution)
    {
        CameraManager.EncodeParams params = null;
        if (config == null)
        {
            params = new CameraManager.EncodeParams();
            params.width = 368;
            params.height = 656;
            params.videoBitrate = 700;
            params.maxBitrate = 700;
            params.minBitrate = 700;
            params.gop = 3;
            params.fps = bExcludeWatermark ? 10 : 25;
            params.resolution = 0;
            params.watermarkX = 0;
            params.watermarkY = 0;
            params.cropX = 0;
            params.cropY = 0;
            params.watermark = null;
            return params;
        }
        
        int width = 360;
        int height = 640;
        
        int widthBase = 9;
        int heightBase = 16;
        // Levels 0 to 2 are portrait 9:16 and 3 to 5 are landscape 16:9; any other level keeps
        // 360x640.
        switch (config.mVideoResolution)
        {
        case 0:
            width = 360;
            height = 640;
            widthBase = 9;
            heightBase = 16;
            break;
        case 1:
            width = 540;
            height = 960;
            widthBase = 9;
            heightBase = 16;
            break;
        case 2:
            width = 720;
            height = 1280;
            widthBase = 9;
            heightBase = 16;
            break;
        case 3:
            width = 640;
            height = 360;
            widthBase = 16;
            heightBase = 9;
            break;
        case 4:
            width = 960;
            height = 540;
            widthBase = 16;
            heightBase = 9;
            break;
        case 5:
            width = 1280;
            height = 720;
            widthBase = 16;
            heightBase = 9;
            break;
        default:
            break;
        }
        
        // Orientations 0 and 2 take the longer side as width with 16:9; 1 and 3 take the shorter
        // side with 9:16. Example: level 0 (360x640) with orientation 0 gets width 640, and the
        // height is then derived as 360.
        if (bHorizonResolution)
        {
            switch (config.mHomeOrientation)
            {
            case 0:
            case 2:
            {
                if (width < height)
                {
                    width = height;
                }
                widthBase = 16;
                heightBase = 9;
                break;
            }
            case 1:
            case 3:
            {
                
                if (height < width)
                {
                    width = height;
                }
                widthBase = 9;
                heightBase = 16;
                break;
            }
            default:
                break;
            }
        }
        
        params = new CameraManager.EncodeParams();
        // 宽度按16对齐，高度按宽高比例计算
        width = (width + 15) / 16 << 4;
        // Rounds width/base up, then scales by the other base. Example: 540 aligns to 544, then
        // (544+8)/9 = 61 and 61*16 = 976; likewise 360 gives 368 and 656, the same as the
        // no-config default.
        height = (width + widthBase - 1) / widthBase * heightBase;
        params.width = width;
        params.height = height;
        params.videoBitrate = config.mVideoBitrate;
        // Without auto adjust, the range is pinned to the target bitrate.
        if (config.mAutoAdjustBitrate)
        {
            params.maxBitrate = config.mMaxVideoBitrate;
            params.minBitrate = config.mMinVideoBitrate;            
        }
        else
        {
            params.maxBitrate = config.mVideoBitrate;
            params.minBitrate = config.mVideoBitrate;
        }
        params.gop = config.mVideoEncodeGop;
        params.fps = bExcludeWatermark ? config.mPauseFps : config.mVideoFPS;
        params.resolution = config.mVideoResolution;
        params.watermarkX =  config.mWatermarkX;
        params.watermarkY = config.mWatermarkY;
        params.cropX = 0;
        params.cropY = 0;
        params.watermark = config.mWatermark;
        
        return params;
    }
    
    // -----------------------Sending Custom Video------------------------------------------------------------------------
    public int sendCustomYUVData(byte[] args, int type, int width, int height)
    {
        // Return codes: -5 no config, -1 unknown resolution level, -4 frame smaller than that
        // resolution, -2 buffer too short, -3 unknown type; otherwise the native send result.
        if (config == null)
        {
            return -5;
        }
        
        int calcWidth = 360;
        int calcHeight = 640;
        switch (config.mVideoResolution)
        {
        case 0: 
            calcWidth = 360; 
            calcHeight = 640; 
            break; 
        case 1: 
            calcWidth = 540; 
            calcHeight = 960; 
            break; 
        case 2: 
            calcWidth = 720; 
            calcHeight = 1280; 
            break; 
        case 3: 
            calcWidth = 640; 
            calcHeight = 360; 
            break; 
        case 4: 
            calcWidth = 960; 
            calcHeight = 540; 
            break; 
        case 5: 
            calcWidth = 1280; 
            calcHeight = 720; 
            break; 
        default: 
            TXLog.e("TXLivePublisher", "sendCustomYUVData: invalid video_resolution"); 
            return -1; 
        } 
        // The frame must reach the configured resolution in both dimensions. Example: with level 1
        // (540x960), a 480x960 frame returns -4.
        if (calcWidth > width || calcHeight > height) 
        { 
            return -4; 
        } 
        
        // The minimum size is a 4:2:0 frame of width * height * 3 / 2 bytes, or 4 bytes a pixel for
        // RGBA. Example: 360x640 needs 345600 bytes, or 921600 as RGBA. It is checked before the
        // frame reaches the encoder.
        if (args.length < (type == TXRtmpApi.RGB_RGBA ? width * height * 4 : width * height * 3 / 2))
        { 
            TXLog.e("TXLivePublisher", "sendCustomYUVData: invalid yuvBuffer"); 
            return -2; 
        } 

        // With hardware encoding and custom mode bit 2 set, a raw session is started on the first
        // frame and reused afterwards, sized by the configured resolution without orientation
        // swapping.
        if (config != null && config.mHardwareAccel && (config.mCustomModeType & 2) == 2)
        {
            startRawPublisher(false);
        }
        
        // The four supported types are also encoded by the raw session when one exists; the same
        // frame is still sent through TXRtmpApi below.
        if (type == TXRtmpApi.RGB_RGBA || type == TXRtmpApi.YUV_420SP || type == TXRtmpApi.YUV_420YpCbCr || type == TXRtmpApi.YUV_420P)
        {
            if (rawPublisher != null)
            {
                HwEncoderRawBuffInput encoder = (HwEncoderRawBuffInput) rawPublisher.getFilter();
                if (encoder != null)
                {
                    switch (type)
                    {
                    case TXRtmpApi.RGB_RGBA:
                        encoder.submitRgbaFrame(args, width, height);
                        break;
                    case TXRtmpApi.YUV_420SP:
                        encoder.encodeNv21(args, width, height);
                        break;
                    case TXRtmpApi.YUV_420YpCbCr:
                        encoder.encodeNv12(args, width, height);
                        break;
                    case TXRtmpApi.YUV_420P:
                        encoder.encodeI420(args, width, height);
                        break;
                    }
                }
            }
        }
        
        // Types outside 1..VIDEO_DATA_TYPE_MAX return -3.
        if (type > 0 && type <= TXRtmpApi.VIDEO_DATA_TYPE_MAX)
        {
            return TXRtmpApi.sendVideoWithYUV(args, type, width, height, true);
        }
        else
        {
            TXLog.e("TXLivePublisher", "Unkown video format :" +type);
            return -3;
        }
    }

    /**
     * An existing session is kept as it is, even if the requested sizing differs; a new one uses
     * pause fps.
     */
    private void startRawPublisher(boolean bHorizonResolution)
    {
        if (rawPublisher != null)
        {
            return;
        }

        rawPublisher = new VideoEncodeSession();
        CameraManager.EncodeParams params = buildVideoParams(true, bHorizonResolution);
        rawPublisher.start(params);
    }

    /**
     * Does nothing when no session exists, so stop paths can call it unconditionally.
     */
    private void stopRawPublisher()
    {
        if (rawPublisher == null)
        {
            return;
        }

        rawPublisher.stop();
        rawPublisher = null;
    }
    
    /**
     * Only ever turns hardware acceleration off. When it is requested but the device is not
     * supported by the server config, the config switches to software encoding and event 1103 is
     * reported through TXRtmpApi.
     */
    private void checkHardwareAccel()
    {
        if (config == null || config.mHardwareAccel == false)
        {
            return;
        }

        // 检查机型白名单
        if (!ServerConfig.isHardwareSupported())
        {
            config.mHardwareAccel = false;

            TXLog.w("TXLivePublisher", "该机型不在白名单中，自动切换视频软编码");

            Bundle bundle = new Bundle();
            bundle.putString("EVT_DESCRIPTION", "硬件加速失败");
            TXRtmpApi.onPushEvent(1103, bundle);
        }
    }

    /**
     * 修改渲染旋转角度
     */
    public void setRenderRotation(int renderRotation)
    {
        // Stored so a view attached later through setVideoView gets the same rotation.
        this.renderRotation = renderRotation;
        if (videoView != null)
        {
            videoView.setRenderRotation(this.renderRotation);
        }
    }
}

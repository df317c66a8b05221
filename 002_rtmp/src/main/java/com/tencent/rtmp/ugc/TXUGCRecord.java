/*
 * Wraps one CameraRecord behind a process-wide singleton for short-video capture. Starting a
 * preview builds the CameraRecord from a config, and every other call forwards to it, doing
 * nothing or returning a failure value while it is null. Calls must go preview, then startRecord,
 * then stopRecord or completion. mRecording tracks the running task and is cleared by stopRecord,
 * by the completion callback, or by mEventReceiver on an error broadcast. mEventReceiver is
 * registered with each preview and unregistered by stopCameraPreview, while a separate headset
 * receiver lives from playBGM to stopBGM.
 */
package com.tencent.rtmp.ugc;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.audio.TXEraPhoneReceiver;
import com.tencent.rtmp.ugc.recorder.RecordBase.RecordConfig;
import com.tencent.rtmp.ugc.recorder.CameraRecord;
import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * UGC侧短视频录制API接口类
 */
public class TXUGCRecord {
    private static final String TAG = "TXUGCRecord";

    /**
     * Holds the application context rather than the caller's, so the singleton does not keep an
     * Activity alive; it stays null if the first getInstance call passed null.
     */
    private Context mContext;

    /**
     * Created by the first getInstance call only; the context given to later calls is ignored.
     */
    private static TXUGCRecord instance;
    /**
     * Handler on the application's main looper, set only when a non-null context was given.
     */
    Handler mHandler;

    /**
     * True from a successful startRecord until stopRecord, the completion callback or an error
     * event clears it; while set, startRecord returns -1.
     */
    private boolean mRecording = false;
    private CameraRecord mCameraRecord = null;
    private TXEraPhoneReceiver mEraPhoneReceiver = null;

    /**
     * May be null; every use below checks for that before calling it.
     */
    TXRecordCommon.ITXVideoRecordListener mVideoRecordListener;

    /**
     * 获取单例对象
     *
     * @param context 获取系统状态等一些上下文信息，其内部会转为 ApplicationContext,不用担心内存泄漏的问题。
     * @return 单例对象
     */
    public static synchronized TXUGCRecord getInstance(Context context) {
        // The method is synchronized, so two threads calling at once cannot create two instances.
        if (instance == null) {
            instance = new TXUGCRecord(context);
        }
        return instance;
    }

    protected TXUGCRecord(Context context) {
        if (context != null) {
            // With a null context both mContext and mHandler stay null.
            mContext = context.getApplicationContext();
            mHandler = new Handler(mContext.getMainLooper());
        }
    }

    /**
     * 设置录制视频事件回调
     *
     * @param listener 回调接口
     */
    public void setVideoRecordListener(TXRecordCommon.ITXVideoRecordListener listener) {
        mVideoRecordListener = listener;
    }

    /**
     * 开始相机预览
     *
     * @param config 简单配置参数，有视频质量、水印、前后摄像头等选项
     * @param view   渲染view
     * @return 返回值 0：操作成功；-1：参数无效
     */
    public int startCameraSimplePreview(TXRecordCommon.TXUGCSimpleConfig config, TXCloudVideoView view) {
        if (null == view || null == config) {
            TXLog.e(TAG, "startCameraPreview: invalid param");
            return -1;
        }

        // Only quality, watermark and camera side are copied; bitrate and fps keep whatever
        // RecordConfig sets by default.
        RecordConfig cameraConfig = new RecordConfig();
        cameraConfig.videoQuality = config.videoQuality;
        cameraConfig.watermark = config.watermark;
        cameraConfig.watermarkX = config.watermarkX;
        cameraConfig.watermarkY = config.watermarkY;
        cameraConfig.frontCamera = config.isFront;

        // The result of startCameraPreviewInternal is not checked; it returns 0 in every path
        // shown.
        startCameraPreviewInternal(view, cameraConfig);
        return 0;
    }

    /**
     * 开始相机预览
     *
     * @param config 详细配置参数，这些参数控制了视频录制的结果，有分辨率，帧率，码率等基本选项
     * @param view   渲染view
     * @return 返回值 0：操作成功；-1：参数无效
     */
    public int startCameraCustomPreview(TXRecordCommon.TXUGCCustomConfig config, TXCloudVideoView view) {
        if (null == view || null == config) {
            TXLog.e(TAG, "startCameraPreview: invalid param");
            return -1;
        }

        RecordConfig cameraConfig = new RecordConfig();
        cameraConfig.bitrate = config.videoBitrate;
        cameraConfig.fps = config.videoFps;
        // videoResolution fills the same videoQuality field that the simple config sets from
        // videoQuality.
        cameraConfig.videoQuality = config.videoResolution;

        cameraConfig.watermark = config.watermark;
        cameraConfig.watermarkX = config.watermarkX;
        cameraConfig.watermarkY = config.watermarkY;

        cameraConfig.frontCamera = config.isFront;

        startCameraPreviewInternal(view, cameraConfig);
        return 0;
    }

    /**
     * 停止相机预览
     */
    public void stopCameraPreview() {
        try {
            if (null != mCameraRecord) {
                mCameraRecord.release();
                mCameraRecord = null;
            }
            // If no preview was started, the receiver is not registered and unregisterReceiver
            // throws; the catch prints that and nothing is propagated.
            mContext.unregisterReceiver(mEventReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始录制
     *
     * @return 返回值 0：操作成功；-1：已经有正在进行中的录制任务；-2：录制对象未初始化；-3：系统版本过低
     */
    public int startRecord() {
        // Recording needs API 18 (JELLY_BEAN_MR2). Checked first, so an old device gets -3 even
        // when a task runs or no preview exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            TXLog.e(TAG, "API levl is too low (record need " + Build.VERSION_CODES.JELLY_BEAN_MR2 + ", current is" + Build.VERSION.SDK_INT + ")");
            return -3;
        }
        if (mRecording) {
            TXLog.e(TAG, "startRecord: there is existing uncompleted record task");
            return -1;
        }
        if (null == mCameraRecord) {
            TXLog.e(TAG, "startRecord: init videoRecord failed");
            return -2;
        }
        // The listener is set again on each start. Completion clears mRecording before forwarding,
        // so a listener may call startRecord again from inside onRecordComplete.
        mCameraRecord.setRecordListener(new CameraRecord.ITXCameraRecordListener() {
            @Override
            public void onRecordProgress(long milliSecond) {
                if (mVideoRecordListener != null) {
                    mVideoRecordListener.onRecordProgress(milliSecond);
                }
            }

            @Override
            public void onRecordComplete(TXRecordCommon.TXRecordResult result) {
                mRecording = false;
                if (null != mVideoRecordListener) {
                    mVideoRecordListener.onRecordComplete(result);
                }
            }
        });
        mCameraRecord.start();
        // Set only after start returns, so the -1 check above sees the task from the next call on.
        mRecording = true;
        return 0;
    }

    /**
     * 停止录制
     *
     * @return 返回值 0：操作成功；-1：操作失败，可能原因是没有正在进行中的录制任务
     */
    public int stopRecord() {
        if (!mRecording) {
            TXLog.e(TAG, "stopRecord: there is no existing uncompleted record task");
            return -1;
        }
        if (null != mCameraRecord) {
            // Passes true, while the error path in mEventReceiver passes false.
            mCameraRecord.stop(true);
        }
        // Cleared even when no recorder exists, so a later startRecord is not refused with -1.
        mRecording = false;
        return 0;
    }



    /**
     * 设置背景音乐监听器
     *
     * @param notify 背景音乐监听器对象
     */
    public void setBGMNofify(TXRecordCommon.ITXBGMNotify notify) {
        if (null != mCameraRecord) {
            mCameraRecord.setBgmNotify(notify);
        }
    }

    /**
     * 播放背景音乐
     *
     * @param path 背景音乐路径
     * @return 返回值 true：操作成功；false：操作失败
     */
    public boolean playBGM(String path) {
        if (null != mCameraRecord) {
            if (mContext != null) {
                // type becomes 1 when a wired headset is plugged in, else 0, and is sent with the
                // fixed code 4 to OnAudioControl.
                int type = 0;
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager.isWiredHeadsetOn()) {
                    type = 1;
                }
                TXRtmpApi.OnAudioControl(4, type);

                // Each call registers a new receiver in place of the one of an earlier call.
                if (mEraPhoneReceiver != null) {
                    mContext.unregisterReceiver(mEraPhoneReceiver);
                }
                mEraPhoneReceiver = new TXEraPhoneReceiver();
                IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                // Listens for ACTION_HEADSET_PLUG, so headset changes during playback reach the
                // receiver.
                mContext.registerReceiver(mEraPhoneReceiver, filter);
            }
            // Without a context the audio and receiver steps are skipped, but playback is still
            // requested from the recorder.
            return mCameraRecord.playBgm(path);
        }

        return false;
    }

    /**
     * 停止播放背景音乐
     *
     * @return 返回值 true：操作成功；false：操作失败
     */
    public boolean stopBGM() {
        // The receiver is unregistered even when no recorder exists, and the field is nulled so
        // playBGM will not unregister it a second time.
        if (null != mContext && null != mEraPhoneReceiver) {
            mContext.unregisterReceiver(mEraPhoneReceiver);
            mEraPhoneReceiver = null;
        }
        if (null != mCameraRecord) {
            return mCameraRecord.stopBgm();
        }
        return false;
    }

    /**
     * 设置MIC音量大小
     *
     * @param volume  音量大小
     * @return 返回值 true：操作成功；false：操作失败
     */
    public boolean setMicVolume(float volume) {
        if (null != mCameraRecord) {
            return mCameraRecord.setMicVolume(volume);
        }
        return false;
    }

    /**
     * 设置背景音乐音量大小
     *
     * @param volume  音量大小
     * @return 返回值 true：操作成功；false：操作失败
     */
    public boolean setBGMVolume(float volume) {
        if (null != mCameraRecord) {
            return mCameraRecord.setBgmVolume(volume);
        }
        return false;
    }

    /**
     * 获取音乐时长
     *
     * @param path 背景音乐文件路径
     * @return 音乐时长，录制对象未初始化时返回0
     */
    public int getMusicDuration(String path) {
        if (null != mCameraRecord) {
            return mCameraRecord.getMusicDuration(path);
        }
        return 0;
    }

    /**
     * 切换摄像头
     * <p>
     * 不能在没有startCameraPreview时进行切换，因为此时还没有创建录制对象
     *
     * @param isFront true：切换为前置摄像头；false：切换为后置摄像
     * @return true 切换摄像头成功，false 切换摄像头失败
     */
    public boolean switchCamera(boolean isFront) {
        if (null != mCameraRecord) {
            mCameraRecord.setFrontCamera(isFront);
            return true;
        }
        return false;
    }

    /**
     * 启用美颜功能，级别超出0-9时取边界值
     *
     * @param beautyLevel 磨皮0-9
     * @param lightening     美白0-9级别
     */
    public void setBeautyDepth(int beautyLevel, int lightening) {
        // Both values are clamped to 0..9: for example (12, -3) becomes (9, 0) before reaching the
        // recorder.
        beautyLevel = beautyLevel > 9 ? 9 : beautyLevel;
        beautyLevel = beautyLevel < 0 ? 0 : beautyLevel;
        lightening = lightening > 9 ? 9 : lightening;
        lightening = lightening < 0 ? 0 : lightening;
        if (null != mCameraRecord) {
            mCameraRecord.setBeautyDepth(beautyLevel, lightening);
        }
    }

    /**
     * 设置滤镜
     *
     * @param bmp     滤镜图片
     */
    public void setFilter(final Bitmap bmp) {
        if (null != mCameraRecord) {
            // The bitmap goes to the recorder's setWatermark; nothing happens before a preview
            // exists.
            mCameraRecord.setWatermark(bmp);
        }
    }

    /**
     * 设置动效模板
     *
     * @param tmpl 动效模板
     */
    public void setMotionTmpl(final String tmpl) {
        if (null != mCameraRecord) {
            // The template string is handed to the recorder's setFilterPath.
            mCameraRecord.setFilterPath(tmpl);
        }
    }

    /**
     * 设置绿幕文件路径，API 18 以下不生效
     *
     * @param path 绿幕文件路径
     * @param loop 是否循环播放
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setGreenScreenFile(String path, boolean loop) {
        // The run-time check is needed because @TargetApi only silences lint; on older systems the
        // call does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        if (null != mCameraRecord) {
            mCameraRecord.setGreenScreenFile(path, loop);
        }
    }

    /**
     * 设置特效比例
     *
     * @param param 比例值
     */
    public void setSpecialRatio(float param) {
        if (null != mCameraRecord) {
            // param is passed on as the recorder's watermark alpha.
            mCameraRecord.setWatermarkAlpha(param);
        }
    }

    /**
     * 打开或关闭后置摄像头的闪光灯
     *
     * @param on true 打开后置摄像头的闪光灯，false 关闭后置摄像头的闪光灯
     * @return 始终返回 true
     */
    public boolean toggleTorch(boolean on) {
        if (null != mCameraRecord) {
            mCameraRecord.setTorch(on);
        }
        return true;
    }

    /**
     * 设置大眼级别
     * @param level 大眼级别，取整后生效
     */
    public void setEyeScaleLevel(float level) {
        if (null != mCameraRecord) {
            // The cast truncates toward zero: 2.7 becomes 2 and -0.5 becomes 0.
            mCameraRecord.setEyeScaleLevel((int) level);
        }
    }

    /**
     * 设置瘦脸级别
     * @param level 瘦脸级别，取整后生效
     */
    public void setFaceScaleLevel(float level) {
        // Same truncation as setEyeScaleLevel: 3.9 becomes 3.
        if (null != mCameraRecord) {
            mCameraRecord.setFaceScaleLevel((int) level);
        }
    }

    public int startCameraPreviewInternal(TXCloudVideoView preview, RecordConfig recordConfig) {
        // Each call builds a new CameraRecord and registers mEventReceiver. A preview still running
        // is stopped first, so its recorder, camera and receiver are released.
        if (null != mCameraRecord) {
            stopCameraPreview();
        }
        mCameraRecord = new CameraRecord(mContext, recordConfig);
        // The application context is handed to TXRtmpApi before the preview begins.
        TXRtmpApi.setAppContext(mContext);

        IntentFilter filter = new IntentFilter("TXUGCRECORDEVENT");
        // From API 33 (TIRAMISU) a runtime receiver must state whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps from sending it TXUGCRECORDEVENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mEventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mEventReceiver, filter);
        }

        // Started after the receiver is registered, so events broadcast once the preview runs can
        // be received.
        mCameraRecord.startPreview(preview);

        return 0;
    }

    /**
     * Turns the error broadcasts into a failed onRecordComplete and ends the current task.
     */
    private BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The filter already limits the action; this repeats the check without regard to case.
            if (intent.getAction().equalsIgnoreCase("TXUGCRECORDEVENT")) {
                // A missing eventId reads as 0, which matches none of the error codes below.
                int eventId = intent.getIntExtra("eventId", 0);
                // Recording errors that end the current record task
                if (eventId == -1301 ||
                        eventId == -1302 ||
                        eventId == -1311) {
                    // Acts only while a task runs and a listener is set, so a late error after
                    // stopRecord is ignored.
                    if (mVideoRecordListener != null && mRecording) {
                        if (mCameraRecord != null) {
                            mCameraRecord.stop(false);
                        }
                        mRecording = false;
                        TXRecordCommon.TXRecordResult result = new TXRecordCommon.TXRecordResult();
                        // descMsg takes EVT_DESCRIPTION from eventParam, falling back to "record
                        // video failed" when the bundle or the key is missing.
                        Bundle b = intent.getBundleExtra("eventParam");
                        if (b != null) {
                            result.descMsg = b.getString("EVT_DESCRIPTION", "record video failed");
                        }else{
                            result.descMsg = "record video failed";
                        }
                        // retCode -1 marks this failure; results on the normal path come from
                        // CameraRecord's onRecordComplete.
                        result.retCode = -1;
                        mVideoRecordListener.onRecordComplete(result);
                    }
                }
            }
        }
    };
}

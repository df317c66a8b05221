/*
 * Ties camera and microphone capture to the RTMP publishing calls in TXRtmpApi, and relays that
 * API's callbacks to the app's listener. setConfig stores the settings and sends them on.
 * startPreview builds the CameraCapture and TXAudioRecorder unless the custom mode bits in mConfig
 * say the app supplies that data itself through sendCustomYUVData or sendCustomPCMData.
 * startPublish hands the URL to TXRtmpApi. Events come back through this object's own
 * ITXLivePushListener methods and are re-posted to the main thread. mConfig, mTXCloudVideoView and
 * mIsPublishing are shared by these paths, and a non-null mTXCloudVideoView marks a running
 * preview.
 */
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.tencent.rtmp.audio.TXAudioRecorder;
import com.tencent.rtmp.monitor.CpuUsageMonitor;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.video.CameraCapture;

// tencent live publisher
public class TXLivePublisher implements ITXLivePushListener {
    /**
     * Null until the first setConfig, so the first call never restarts a preview.
     */
    private ConfigCheck mConfigCheck;
    
    /**
     * Copies of the fields that need a preview restart; copies are kept so a change is still seen
     * when the caller edits and passes back the same config object.
     */
    private class ConfigCheck
    {
        int homeOrientation;
        boolean touchFocus;
        int videoFPS;
        int videoResolution;
    }
    public static final String TAG = "TXLivePublisher";

    /**
     * With a null context, neither this nor mNotifyHandler is set.
     */
    private Context                     mApplicationContext;

    private ITXLivePushListener         mListener;
    private TXAudioRecorder             mAudioRecorder;
    private CameraCapture               mVideoRecorder;

    private boolean                     mIsPublishing;
    private boolean                     mMute;
    private Handler                     mNotifyHandler;
    private TXCloudVideoView            mTXCloudVideoView;

    private TXLivePushConfig            mConfig;
    /**
     * Its CPU reading is added to every net status bundle before it is passed on.
     */
    private CpuUsageMonitor             mVcSystemInfo = new CpuUsageMonitor();

    //////////////////////////////////////////////////////////////////////////////
    //
    //                      初始化
    //
    //////////////////////////////////////////////////////////////////////////////

    public TXLivePublisher(Context context) {
        if (context != null) {
            mApplicationContext = context.getApplicationContext();
            mNotifyHandler = new Handler(mApplicationContext.getMainLooper());
        }
        mListener = null;
        mIsPublishing = false;
        // The temp path is set here and again on each startPublish.
        TXRtmpApi.setTempPath(Environment.getExternalStorageDirectory().getAbsolutePath());
    }


    //////////////////////////////////////////////////////////////////////////////
    //
    //                      推流配置接口
    //
    //////////////////////////////////////////////////////////////////////////////

    /**
     * 设置推流配置信息
     * <p>
     * 若预览已开启且方向、分辨率、对焦或帧率有变化，会重新启动预览
     * @param config 推流配置信息
     */
    public void setConfig(TXLivePushConfig config) {
		// A restart is considered only when a preview is attached (startPreview sets the view,
		// stopPreview clears it) and an earlier config exists.
		if(mConfigCheck != null
		&& mTXCloudVideoView != null)
		{
			if(
			(mConfigCheck.homeOrientation != config.mHomeOrientation)
			|| (mConfigCheck.videoResolution != config.mVideoResolution)
			|| (mConfigCheck.touchFocus != config.mTouchFocus)
			|| (mConfigCheck.videoFPS != config.mVideoFPS))
			{
				// Saved first because stopPreview sets mTXCloudVideoView to null.
				TXCloudVideoView temp = mTXCloudVideoView;
				stopPreview();
				// The preview opens again with the new settings; it was stopped under the old ones.
				mConfig = config;
				startPreview(temp);
			}
		}

		// Stored and sent to TXRtmpApi on every call, whether or not the preview restarted.
		mConfig = config;
        TXRtmpApi.setPublishConfig(mConfig);
        // Only an existing recorder is updated; one made later by startPreview reads mAudioSample
        // from mConfig itself.
        if (mAudioRecorder != null) {
            mAudioRecorder.setAudioParam(mConfig.mAudioSample, 1, 16);
        }
        if(mConfigCheck == null)
        {
        	mConfigCheck = new ConfigCheck();
        }
				// The snapshot is refreshed after the comparison, so the next call compares
				// against this config.
				mConfigCheck.homeOrientation = mConfig.mHomeOrientation;
				mConfigCheck.touchFocus = mConfig.mTouchFocus;
				mConfigCheck.videoFPS = mConfig.mVideoFPS;
				mConfigCheck.videoResolution = mConfig.mVideoResolution;
        
        
    }

    /**
     * 获取最后一次配置过的推流参数
     *
     * @return 推流配置参数设置
     */
    public TXLivePushConfig getConfig()                         { return mConfig;}

    //////////////////////////////////////////////////////////////////////////////
    //
    //                      事件通知接口
    //
    //////////////////////////////////////////////////////////////////////////////
    public void setPushListener(ITXLivePushListener listener) {
        mListener = listener;
        // A null listener also detaches this object from TXRtmpApi, so no events reach onPushEvent
        // or onNetStatus.
        if( mListener != null) {
            TXRtmpApi.setPushListener(this);
        } else {
            TXRtmpApi.setPushListener(null);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    //                      推流接口
    //
    //////////////////////////////////////////////////////////////////////////////

    /**
     * 启动推流
     *
     * @param url 推流 URL
     * @return 0 表示成功，-1 表示 URL 为空
     * @see #startPreview(TXCloudVideoView)
     */
    public int startPublish(String url) {
        // The flag is set before validation and reset when the URL is null or empty, which returns
        // -1 without calling TXRtmpApi.
        mIsPublishing = true;
        if (TextUtils.isEmpty(url))
        {
            mIsPublishing = false;
            return -1;
        }
        // A default config is used when setConfig was never called.
        if( mConfig == null ) {
            mConfig = new TXLivePushConfig();
        }

        url = url.trim();
        // Config, temp path and device info are sent before the start call, so publishing uses the
        // latest settings.
        TXRtmpApi.setPublishConfig(mConfig);
        TXRtmpApi.setTempPath(Environment.getExternalStorageDirectory().getAbsolutePath());
        TXRtmpApi.setDeviceInfo(mApplicationContext);
        
        TXLog.d(TAG, "===========================================================================================================================================================");
        TXLog.d(TAG, "===========================================================================================================================================================");
		TXLog.d(TAG, "=====  StartPublish url = " + url + "    ======");
        TXLog.d(TAG, "===========================================================================================================================================================");
        TXLog.d(TAG, "===========================================================================================================================================================");
		TXRtmpApi.startPublishRtmp(url);

        return 0;
    }

    /**
     * 终止推流
     * 
     * @return 0 表示成功
     */
    public int stopPublish() {
        // The overlay log on the view is cleared only while a preview is attached.
        TXRtmpApi.stopPublishRtmp();
        mIsPublishing = false;
        if(null != mTXCloudVideoView){
            mTXCloudVideoView.clearLog();
        }
        return 0;
    }

    /**
     * 获取当前推流状态
     *
     * @return true 表示正在推流
     */
    public boolean isPublishing() {
        // Both must hold; the local flag turns false on stopPublish, on an empty URL, or on event
        // -1307 in onPushEvent.
        return mIsPublishing && TXRtmpApi.isPublishing();
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    //                      视频采集接口
    //
    //////////////////////////////////////////////////////////////////////////////

    /**
     * 启动预览，并开启摄像头和麦克风采集（自定义采集模式下跳过对应部分）
     * @param view SDK 承载视频画面的 view
     */
    public void startPreview(TXCloudVideoView view) {
        if(mConfig == null)
            mConfig = new TXLivePushConfig();
        // bit 2: custom video capture, camera not used
        if (mConfig == null || (mConfig.mCustomModeType & 2) != 2) {
            // When bit 2 is set, the view is not kept, so setConfig cannot restart the preview and
            // pushed events write no log to it.
            mTXCloudVideoView = view;
            if(mVideoRecorder == null){
                // Made once and reused across preview restarts.
                mVideoRecorder = new CameraCapture(mApplicationContext);
            }
            if( mConfig != null ) {
                if (view != null) {
                    // Example: mHomeOrientation 0 gives 90, then (360-90)%360 = 270; 1 gives 0,
                    // then 0; 2 gives -90, then 450%360 = 90.
                    int rotation = 90 - mConfig.mHomeOrientation * 90;
                    rotation = ( 360 - rotation ) % 360;
                    view.setRenderRotation(rotation);
                    // A null view leaves the camera off, but the audio block below still runs.
                    mVideoRecorder.startPreview(view, mConfig.mVideoResolution, mConfig.mVideoBitrate, mConfig.mTouchFocus, mConfig.mVideoFPS, mConfig.mFrontCamera, mConfig.mHomeOrientation);
                }
            }
        }

        // bit 1: custom audio capture, microphone not used
        if ((mConfig.mCustomModeType & 1) != 1) {
            // The recorder is made once; setConfig hands it a new sample rate.
            if (mAudioRecorder == null) {
                mAudioRecorder = new TXAudioRecorder();
                mAudioRecorder.setAudioParam(mConfig.mAudioSample, 1, 16);
                mAudioRecorder.setMute(mMute);
            }
            if (null != mVideoRecorder) {
                // When a camera capture exists, the start goes through its post method instead of
                // running here; stopPreview sends stop the same way.
                mVideoRecorder.post(new Runnable() {
                    @Override
                    public void run() {
                        mAudioRecorder.start();
                    }
                });
            } else {
                mAudioRecorder.start();
            }
        }
    }

    /**
     * 停止预览
     * @return 0 表示成功
     */
    public int stopPreview() {
        // Mirrors the bit tests in startPreview; with a null mConfig the camera is stopped but the
        // audio recorder is not.
        if (mConfig == null || (mConfig.mCustomModeType & 2) != 2) {
            if (null != mVideoRecorder) {
                mVideoRecorder.stopPreview();
            }
        }
        if (mConfig != null && (mConfig.mCustomModeType & 1) != 1) {
            if (null != mVideoRecorder) {
                mVideoRecorder.post(new Runnable() {
                    @Override
                    public void run() {
                        if(null != mAudioRecorder){
                            mAudioRecorder.stop();
                        }
                    }
                });
            } else if (null != mAudioRecorder) {
                mAudioRecorder.stop();
            }
        }
        // Clearing the view marks the preview as stopped for setConfig's restart test.
        mTXCloudVideoView = null;
        return 0;
    }

    /**
     * 切换摄像头
     */
    public void switchCamera() {
        if(null != mVideoRecorder){
            // The config flag is flipped as well, so a preview restarted by setConfig opens the
            // camera now in use.
            mVideoRecorder.toggleCamera();
        }
        if (mConfig != null) {
            mConfig.setFrontCamera(!mConfig.mFrontCamera);
        }
    }

    /**
     * 打开闪光灯
     */
    public boolean turnOnFlashLight(boolean bEnable){
        // Returns false until startPreview has made a camera capture.
        if(null == mVideoRecorder){
            return false;
        }else{
            return mVideoRecorder.setTorchEnabled(bEnable);
        }
    }

    /**
     * 设置是否静音
     *
     * @param mute 是否开启静音，true 静音，false 不静音
     */
    public void setMute(boolean mute){
        // Kept, so the recorder that startPreview makes starts muted as well.
        mMute = mute;
        if(null != mAudioRecorder){
            mAudioRecorder.setMute(mute);
        }
    }

    /**
     * 设置美颜、美白等级
     * @param beautyLevel 美颜等级
     * @param whiteningLevel 美白等级
     */
    public void setBeautyFilter(int beautyLevel, int whiteningLevel) {
        // Saved in the config when one exists, and sent to TXRtmpApi in either case.
        if (mConfig != null) {
            mConfig.setBeautyFilter(beautyLevel, whiteningLevel);
        }

        TXRtmpApi.setBeautyFilter(beautyLevel, whiteningLevel);
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    //                      事件通知处理
    //
    //////////////////////////////////////////////////////////////////////////////
    @Override
    public void onPushEvent(final int event, final Bundle param) {
        // Posted to a handler on the main looper, so the listener and the view run on the main
        // thread.
        mNotifyHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the task runs, so events queued before
                // setPushListener(null) are dropped, and -1307 then leaves the flag unchanged.
                if (mListener != null) {
                    // Event -1307 clears the local flag, so isPublishing returns false.
                    if (event == -1307) {
                        mIsPublishing = false;
                    }
                    if (null != mTXCloudVideoView) {
                        mTXCloudVideoView.setLogText(null, param, event);
                    }
                    mListener.onPushEvent(event, param);
                }
            }
        });
    }

    @Override
    public void onNetStatus(final Bundle status) {
        mNotifyHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    // Writes into the caller's bundle before the view and the listener see it.
                    status.putString("CPU_USAGE", mVcSystemInfo.getCpuUsage());
                    if (null != mTXCloudVideoView) {
                        mTXCloudVideoView.setLogText(status, null, 0);
                    }
                    mListener.onNetStatus(status);
                }
            }
        });
    }

	
	/**
	 * Frame size comes from mVideoResolution: 0 to 2 are portrait, and 3 to 5 are the same sizes
	 * in landscape. It returns -1 for any other value, -2 for a short buffer, and otherwise the
	 * result of TXRtmpApi. mConfig must already be set by setConfig, startPreview or startPublish.
	 */
	public int sendCustomYUVData(byte[] yuv_buffer) {
		int video_width;
		int video_height;

		switch(mConfig.mVideoResolution) {
			case 0:
				video_width = 360;
				video_height = 640;
				break;
			case 1:
				video_width = 540;
				video_height = 960;
				break;
			case 2:
				video_width = 720;
				video_height = 1280;
				break;
			case 3:
				video_width = 640;
				video_height = 360;
				break;
			case 4:
				video_width = 960;
				video_height = 540;
				break;
			case 5:
				video_width = 1280;
				video_height = 720;
				break;
			default:
				TXLog.e(TAG, "sendCustomYUVData: invalid video_resolution");
				return -1;
		}

		// a YUV420 frame needs width * height * 3 / 2 bytes
		if(yuv_buffer.length < video_width * video_height *3/2)
		{
			// Example: resolution 1 needs 540 * 960 * 3 / 2 = 777600 bytes; longer buffers are
			// accepted.
			TXLog.e(TAG, "sendCustomYUVData: invalid yuvBuffer");
			return -2;
		}

		return TXRtmpApi.sendVideoWithYUV(yuv_buffer, video_width, video_height, true);
	}

	public void sendCustomPCMData(byte[] audio_buffer) {
		// The buffer is passed on as is, with no length check and no result returned.
		TXRtmpApi.sendAudioWithPCM(audio_buffer, true);
	}
}

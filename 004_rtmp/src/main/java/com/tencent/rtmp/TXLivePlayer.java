/*
 * Plays a live or on-demand stream through one of three wrapped players, chosen by play type,
 * after percent-encoding the URL. This object registers itself as the wrapped player's listener
 * and as the RTMP data listener of TXRtmpApi. PCM data then creates an audio player on first use,
 * video data is sent as an in-app broadcast, and play events update view visibility and log text
 * before reaching the caller's listener. startPlay runs stopPlay before building a new player.
 * stopPlay releases the audio player and the wrapped player, and gives the view back its own
 * texture listener. Hardware decode, mute and clear-last-image are kept in fields and applied at
 * the next start or on the first audio data.
 */
package com.tencent.rtmp;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.tencent.rtmp.audio.TXAudioPlayer;
import com.tencent.rtmp.monitor.CpuUsageMonitor;
import com.tencent.rtmp.player.TXFFPlayer;
import com.tencent.rtmp.player.TXMediaPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.UnsupportedEncodingException;

/**
 * 直播拉流 SDK
 */
public class TXLivePlayer implements ITXLivePlayListener, TXRtmpApi.IRtmpDataListener {
    public static final String TAG = "TXLivePlayer";

    /**
     * Null until setConfig or startPlay, and both replace a null with a default config.
     */
    private TXLivePlayConfig    mConfig         = null;


    /**
     * 播放类型：直播RTMP
     **/
    public static final int PLAY_TYPE_LIVE_RTMP = 0;

    /**
     * 播放类型：直播FLV
     **/
    public static final int PLAY_TYPE_LIVE_FLV = 1;

    /**
     * 播放类型：点播FLV
     **/
    public static final int PLAY_TYPE_VOD_FLV = 2;

    /**
     * 播放类型：点播HLS（m3u8)
     **/
    public static final int PLAY_TYPE_VOD_HLS = 3;

    /**
     * 播放类型：点播MP4
     **/
    public static final int PLAY_TYPE_VOD_MP4 = 4;


    /**
     * 广播相关
     **/
    public static final String ON_RECEIVE_VIDEO_FRAME = "com.tencent.rtmp.TXLivePlayer" + ".OnReceiveVideoFrame";


    private Context             mApplicationContext = null;
    private TXMediaPlayer       mMediaPlayer        = null;
    private TXCloudVideoView    mGLRootView         = null;
    private CpuUsageMonitor     mVcSystemInfo       = new CpuUsageMonitor();
    private TXAudioPlayer       mAudioPlayer;
    // The view's texture listener while an HLS/MP4 player holds the view; stopPlay gives it back,
    // and tells it of a texture that became available meanwhile.
    private TextureView.SurfaceTextureListener mViewSurfaceListener;
    /**
     * True when the view's texture was not yet available at startPlay, so stopPlay knows the saved
     * listener never heard of it.
     */
    private boolean mViewSurfaceMissed;
    private ITXLivePlayListener mListener           = null;

    /**
     * Changed only by enableHardwareDecode after its checks pass; startPlay and onPlayEvent read
     * it to decide when the view is shown.
     */
    private boolean mEnableHWDec           = false;
    /**
     * Starts true; each stopPlay stores its argument, and startPlay reuses the last stored value
     * for clearGLBuffer and its own internal stopPlay.
     */
    private boolean mIsNeedClearLastImg    = true;
    private boolean mMute                  = false;

    /**
     * 设置播放配置
     *
     * @param config 播放配置
     */
    public void setConfig(TXLivePlayConfig config) {
        mConfig = config;
        // A null config is swapped for a default one, so TXRtmpApi always gets a non-null config.
        if (mConfig == null) {
            mConfig = new TXLivePlayConfig();
        }
        TXRtmpApi.setPlayConfig(mConfig);
    }

    /**
     * @hide
     * 获取SDK版本号
     *
     * @return int[3] 版本号
     */
    public static int[] getSDKVersion() {
        return TXRtmpApi.getSDKVersion();
    }

    /**
     * 构造函数，创建一个直播播放对象。
     *
     * @param context 目前支持 Application Context 和 Activity Context
     */
    public TXLivePlayer(Context context) {
        // A null context leaves mApplicationContext null, and onVideoData then sends no broadcast.
        if (context != null)
            mApplicationContext = context.getApplicationContext();

        mListener = null;

        // 默认使用外部存储（sd卡）
        TXRtmpApi.setTempPath(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * 设置视频渲染View
     *
     * @param view 渲染View，相关介绍，请参考 {@link TXCloudVideoView}
     */
    public void setPlayerView(TXCloudVideoView view) {
        //不管是开启硬解，还是开启软解都要设置渲染view（内部会判断）
        //两种情况：
        //1.开启硬解，player内部会使用渲染view显示视频画面
        //2.开启软解，清除上一次画面使用
        mGLRootView = view;
    }

    /**
     * 开始播放音视频流
     *
     * @param url  地址
     * @param playType  播放类型
     * @return 0 成功；-1 地址为空；-3 不支持的播放类型
     */
    public int startPlay(String url, int playType) {
        // A null or empty URL returns before anything is stopped, so any current playback keeps
        // running.
        if (TextUtils.isEmpty(url)) {
            return -1;
        }

        if (mConfig == null) {
            mConfig = new TXLivePlayConfig();
        }
        TXRtmpApi.clearGLBuffer(mIsNeedClearLastImg);
        TXRtmpApi.setTempPath(Environment.getExternalStorageDirectory().getAbsolutePath());
        TXRtmpApi.setPlayConfig(mConfig);
        setLogLevel(4);
        // Tears down the previous player, audio player and texture listener before a new player is
        // built; passing the stored flag leaves mIsNeedClearLastImg unchanged.
        stopPlay(mIsNeedClearLastImg);
        TXRtmpApi.setPlayConfig(mConfig);
        //检测设备信息
        TXRtmpApi.setDeviceInfo(mApplicationContext);

        //chinese urlencode
		try {
            // Java requires every platform to support UTF-8, so the catch below only guards the
            // checked exception.
            byte[] bytes = url.getBytes("UTF-8");

            StringBuilder sb = new StringBuilder(bytes.length);

            for (int i = 0; i < bytes.length; i++) {
                int c;

                // Java bytes are signed, so adding 256 maps negatives into 128 to 255; for example
                // byte -28 becomes 228, which is 0xE4.
                if (bytes[i] < 0) {
                    c = 256 + bytes[i];
                } else {
                    c = bytes[i];
                }


                // Bytes that are printable ASCII (33 to 126) pass through unchanged, except space,
                // quote, angle brackets, brackets, backslash, caret, backtick, braces and pipe;
                // every other byte becomes %XX. Example: "中" encodes to three UTF-8 bytes and
                // comes out as "%E4%B8%AD". Percent passes, so escapes already in the URL stay.
                if ( (c > 32 && c < 127) && c != 34 &&
                     c != 60 && c != 62 && c != 91 && c != 125 &&
                     c != 92 && c != 93 && c != 94 && c != 96 &&
                     c != 123 && c != 124) {
                    sb.append((char)c);

                } else {
                    // "%%" writes a literal percent and "%02X" writes two uppercase hex digits, so
                    // a space (32) becomes "%20".
                    sb.append(String.format("%%%02X", c));
                }
            }

            url = sb.toString();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A successful encode leaves no character at or below space, so trim only changes the URL
        // when the raw string was kept after the catch.
        String playStr = url.trim();

        TXLog.d(TAG, "===========================================================================================================================================================");
        TXLog.d(TAG, "===========================================================================================================================================================");
        TXLog.d(TAG, "=====  StartPlay url = " + playStr + " playType = " + playType + "    ======");
        TXLog.d(TAG, "===========================================================================================================================================================");
        TXLog.d(TAG, "===========================================================================================================================================================");

        // An unknown play type returns -3 after stopPlay has already run, so the earlier playback
        // is stopped anyway.
        switch (playType) {
        case PLAY_TYPE_LIVE_RTMP:
            mMediaPlayer = new TXMediaPlayer(mApplicationContext);
            break;
        case PLAY_TYPE_LIVE_FLV:
        case PLAY_TYPE_VOD_FLV:
            mMediaPlayer = new TXFlvPlayer(mApplicationContext);
            break;
        case PLAY_TYPE_VOD_HLS:
        case PLAY_TYPE_VOD_MP4:
            TXFFPlayer ffPlayer = new TXFFPlayer(mApplicationContext);
            mMediaPlayer = ffPlayer;
            // A surface is handed over at once only if the texture is ready. Either way, the
            // view's own listener is saved and replaced by the player's, and mViewSurfaceMissed
            // records that the saved listener missed the availability event.
            if (mEnableHWDec && mGLRootView != null) {
                TextureView textureView = mGLRootView.getTextureView();
                if (textureView.isAvailable() && textureView.getSurfaceTexture() != null) {
                    ffPlayer.setSurface(new Surface(textureView.getSurfaceTexture()));
                }
                mViewSurfaceListener = textureView.getSurfaceTextureListener();
                mViewSurfaceMissed = !textureView.isAvailable();
                textureView.setSurfaceTextureListener(ffPlayer.getSurfaceListener());
            }
            break;
        default:
            return -3;
        }

        // The wrapped player reports to this object, not to the caller's listener, so events pass
        // through onPlayEvent and onNetStatus first; it does so with no listener too, since
        // onPlayEvent shows the view.
        if (mMediaPlayer != null)
            mMediaPlayer.setPlayListener(this);
        // Decoder mode and play type are passed before start, so they are in place when playback
        // begins.
        mMediaPlayer.setHWDec(mEnableHWDec);
        mMediaPlayer.setPlayType(playType);
        mMediaPlayer.start(playStr);
        // Registered after the player starts; stopPlay clears this first, so PCM and video
        // callbacks stop coming here.
        TXRtmpApi.setRtmpDataListener(this);

        if (mGLRootView != null) {
            mGLRootView.clearVideoDataCache();
            // With hardware decode the view is shown now; with software decode it waits for the
            // matching event in onPlayEvent.
            if (mEnableHWDec) {
                mGLRootView.setVisibility(View.VISIBLE);
            }
        }
        return 0;
    }

    /**
     * 停止播放
     *
     * @param isNeedClearLastImg 停止播放后，是否清除最后一帧画面
     * @return 0
     */
    public int stopPlay(boolean isNeedClearLastImg) {
        mIsNeedClearLastImg = isNeedClearLastImg;
        // Detached before the audio player is released, so a later PCM callback is not routed to
        // onPcmData, which would build a new audio player.
        TXRtmpApi.setRtmpDataListener(null);

        // When the last image is kept, the view stays visible with that frame.
        if (isNeedClearLastImg && mGLRootView != null) {
            mGLRootView.setVisibility(View.GONE);
        }

        if (mAudioPlayer != null) {
            mAudioPlayer.stop();
            mAudioPlayer = null;
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer = null;

        }
        // Also reset to null below, so a second stopPlay does not restore the listener again.
        if (mViewSurfaceListener != null && mGLRootView != null) {
            TextureView textureView = mGLRootView.getTextureView();
            textureView.setSurfaceTextureListener(mViewSurfaceListener);
            if (mViewSurfaceMissed && textureView.isAvailable()) {
                // The restored listener gets the texture with the view's current width and height,
                // as if it had just become available.
                mViewSurfaceListener.onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
            }
            mViewSurfaceListener = null;
        }

        if (mGLRootView != null) {
            mGLRootView.clearLastFrame(isNeedClearLastImg);
            mGLRootView.clearLog();
        }
        return 0;
    }

    /**
     * 当前播放器是否正在播放中
     *
     * @return true 处于播放状态 / false 停止状态
     */
    public boolean isPlaying() {
        // False before any startPlay, after stopPlay, and after a startPlay that returned an
        // error.
        if (mMediaPlayer != null)
            return mMediaPlayer.isPlaying();
        else
            return false;
    }

    /**
     * 暂停
     */
    public void pause() {
        if (mMediaPlayer != null)
            mMediaPlayer.pause();
    }

    /**
     * 恢复
     */
    public void resume() {
        // The view is resumed before the player, so it is ready when frames start again.
        if (mGLRootView != null) {
            mGLRootView.onResume();
        }
        if (mMediaPlayer != null)
            mMediaPlayer.resume();
    }

    /**
     * 跳转到指定播放位置
     *
     * @param startTime 播放位置
     */
    public void seek(int startTime) {
        if (mMediaPlayer != null)
            mMediaPlayer.seek(startTime);
    }

    /**
     *    设置播放器回调
     *
     * @param listener 回调接口，sdk内部会将播放事件和网络状态通过该接口通知出来，相关介绍请参考 {@link ITXLivePlayListener}
     */
    public void setPlayListener(ITXLivePlayListener listener) {
        // The wrapped player keeps reporting to this object, which passes events on while a
        // listener is set.
        mListener = listener;
    }

    /**
     * 设置画面渲染模式
     *
     * @param mode 渲染模式
     */
    public void setRenderMode(int mode) {
        // refreshLastFrame redraws the current frame, so the new mode shows even when no new frame
        // arrives.
        if (mGLRootView != null) {
            mGLRootView.setRenderMode(mode);
            mGLRootView.refreshLastFrame();
        }
    }

    /**
     * 设置播放器渲染画面的角度
     *
     * @param rotation 渲染角度
     */
    public void setRenderRotation(int rotation) {
        if (mGLRootView != null) {
            mGLRootView.setRenderRotation(rotation);
            mGLRootView.refreshLastFrame();
        }
    }

    /**
     * 是否开启硬件解码
     *
     * @param enable true 开启硬件解码，false 关闭硬件解码
     * @return 设置是否成功
     */
    public boolean enableHardwareDecode(boolean enable) {
        // Disabling always succeeds. Enabling is refused below API 18 or on a listed device, and
        // then returns false with mEnableHWDec and the view unchanged.
        if (enable) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                TXLog.e("HardwareDecode", "enableHardwareDecode failed, android system build.version = " + Build.VERSION.SDK_INT +
                        ", the minimum build.version should be 18(android 4.3 or later)");
                return false;
            }else if (isAVCDecBlacklistDevices()) {
                TXLog.e("HardwareDecode", "enableHardwareDecode failed, MANUFACTURER = " + android.os.Build.MANUFACTURER + ", MODEL" + Build.MODEL);
                return false;
            }
        }
        TXRtmpApi.enableHardwareDecode(enable);

        if (mGLRootView != null) {
            mGLRootView.enableHardwareDecode(enable);
            // Disabling leaves the view invisible but still in layout until onPlayEvent shows it
            // for software decode.
            mGLRootView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        }
        // Only the next startPlay passes this to a player, so the current player keeps its decoder
        // setting.
        mEnableHWDec = enable;
        return true;
    }

    /**
     * 设置是否启用Audio声音输出
     *
     * @param mute true 使能mute，false 禁用Mute
     */
    public void setMute(boolean mute) {
        // Kept, so the audio player that the next PCM creates starts muted as well.
        mMute = mute;
        if (mAudioPlayer != null) {
            mAudioPlayer.setMute(mute);
        }
    }

    /**
     * 设置日志级别
     *
     * @param iLogLevel 日志级别
     */
    public void setLogLevel(int iLogLevel) {
        TXRtmpApi.setLogLevelProxy(iLogLevel);
    }

    /**
     * 音频PCM数据回调，首次收到数据时创建并启动音频播放器
     *
     * @param pcm PCM数据
     * @param sampleRate 采样率
     * @param channelNum 声道数
     * @param pts 时间戳
     */
    @Override
    public void onPcmData(byte[] pcm, int sampleRate, int channelNum, long pts) {
        // Built from the first PCM frame's sample rate and channel count, at 16 bits, and muted if
        // setMute was called earlier; later frames reuse it even if their format differs.
        if (mAudioPlayer == null) {
            mAudioPlayer = new TXAudioPlayer();
            mAudioPlayer.setAudioParam(sampleRate, channelNum, 16);
            mAudioPlayer.setMute(mMute);
            mAudioPlayer.start();
        }
        if (mAudioPlayer != null) {
            mAudioPlayer.play(pcm, pts);
        }
    }

    @Override
    public void onVideoData(byte[] buffer, int format, int pixW, int pixH, int rot, long timeM ) {
        if (mApplicationContext != null) {
            // Each frame goes out as a broadcast limited to this app's package, and receivers read
            // the values by the extra keys set here.
            Intent intent = new Intent( ON_RECEIVE_VIDEO_FRAME );
            intent.setPackage( mApplicationContext.getPackageName() );
            intent.putExtra( "buffer", buffer );
            intent.putExtra( "frameType", format );
            intent.putExtra( "gopIndex", pixW );
            intent.putExtra( "frameIndex", pixH );
            intent.putExtra( "frameAngle", rot );
            intent.putExtra( "timeStamp", timeM );
            mApplicationContext.sendBroadcast( intent );
        }
    }

    // 播放事件回调
    @Override
    public void onPlayEvent(int event, Bundle param) {
        // Which event makes the view visible depends on the decode mode; any other event only
        // updates the log text below.
        if (mEnableHWDec) {
            if (event == 2004) {
                if (mGLRootView != null) {
                    mGLRootView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (event == 2003) {
                if (mGLRootView != null) {
                    mGLRootView.setVisibility(View.VISIBLE);
                }
            }
        }

        // The view's log text is updated before forwarding, so it follows events even when no
        // listener is set.
        if (mGLRootView != null) {
            mGLRootView.setLogText(null, param, event);
        }
        if (mListener != null) {
            mListener.onPlayEvent(event, param);
        }
    }

    @Override
    public void onNetStatus(Bundle status) {
        // With no listener the status is dropped: no CPU usage is added and the view's log is not
        // updated. Otherwise CPU_USAGE is written into the same bundle the listener receives.
        if (mListener != null) {
            status.putString("CPU_USAGE", mVcSystemInfo.getCpuUsage());
            if (mGLRootView != null) {
                mGLRootView.setLogText(status, null, 0);
            }
            mListener.onNetStatus(status);
        }
    }

    public void onLogRecord(String str) {
        TXLog.d(TAG, str);
    }

    // 特定设备硬解黑名单
    private boolean isAVCDecBlacklistDevices() {
       // Matches the manufacturer and model exactly, ignoring case.
       if (android.os.Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && android.os.Build.MODEL.equalsIgnoreCase("Che2-TL00")) {
            return true;
        } else {
            return false;
        }
    }
}

/*
 * Plays a URL through a native media player reached by JNI, and turns its callbacks into numbered
 * play events passed to onPlayEvent. start() calls initPlayer, sets native options, takes audio
 * focus, sets the data source, prepares and starts, attaches any Surface or TextureView, then
 * starts two self-repeating handler loops: a net-status report every second and a progress event
 * every 500 ms. Native code calls the static postEventFromNative, onSelectCodec and onNativeInvoke
 * with the weak reference given to native_setup; PlayerHandler then handles each event on the
 * looper's thread, including scheduling reconnects on mHandler when playback completes early. Call
 * setTextureView or setSurface before start(); stop() removes every pending handler message and
 * clears the texture state, and resume() and seek() can stop and restart the stream while keeping
 * the view.
 */
package com.tencent.rtmp.player;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class TXFFPlayer extends TXMediaPlayer
{
    private final static String TAG = "TXFFPlayer";  // log tag
    /**
     * Codes for the two local handlers. 100 and 101 go to mHandler and 102 goes to
     * mRefreshProgressHandler. They reuse numbers of the FFP_ codes, but those travel on
     * mEventHandler, so they never meet.
     */
    private final static int MSG_UPDATE_NET_STATUS = 100;
    private final static int MSG_RECONNECT = 101;
    private final static int MSG_REFRESH_PROGRESS = 102;

    /**
     * These are the "what" codes that native code posts through postEventFromNative and that
     * PlayerHandler.handleMessage switches on; msg.arg1 and msg.arg2 carry the payload, such as
     * the width and height for a size change.
     */
    private final static int FFP_MSG_FLUSH = 0;
    private final static int FFP_MSG_PREPARED = 200;
    private final static int FFP_MSG_COMPLETED = 300;
    private final static int FFP_MSG_RECEIVED_DATA = 800;
    private final static int FFP_MSG_BUFFERING_UPDATE = 502;
    private final static int FFP_MSG_SEEK_COMPLETE = 600;

    private final static int FFP_MSG_VIDEO_SIZE_CHANGED = 400;
    private final static int MEDIA_TIMED_TEXT = 99;
    private final static int FFP_MSG_ERROR = 100;
    /**
     * MEDIA_INFO has the same value as FFP_MSG_PREPARED, so the check in postEventFromNative also
     * matches a prepared event whose arg1 is 2.
     */
    private final static int MEDIA_INFO = 200;
    private final static int FFP_MSG_SAR_CHANGED = 401;

    private final static int MEDIA_INFO_UNKNOWN = 1;

    private final static int MEDIA_INFO_STARTED_AS_NEXT = 2;
    private final static int FFP_MSG_VIDEO_RENDERING_START = 402;
    private final static int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    private final static int FFP_MSG_BUFFERING_START = 500;
    private final static int FFP_MSG_BUFFERING_END = 501;
    private final static int MEDIA_INFO_NETWORK_BANDWIDTH = 703;
    private final static int MEDIA_INFO_BAD_INTERLEAVING = 800;
    private final static int MEDIA_INFO_NOT_SEEKABLE = 801;
    private final static int MEDIA_INFO_METADATA_UPDATE = 802;
    private final static int MEDIA_INFO_TIMED_TEXT_ERROR = 900;
    private final static int MEDIA_INFO_UNSUPPORTED_SUBTITLE = 901;
    private final static int MEDIA_INFO_SUBTITLE_TIMED_OUT = 902;
    private final static int FFP_MSG_VIDEO_ROTATION_CHANGED = 404;
    private final static int FFP_MSG_AUDIO_RENDERING_START = 403;
    /**
     * Levels for native_setLogLevel; start() always passes FF_LOG_DEBUG.
     */
    private final static int FF_LOG_UNKNOWN = 0;
    private final static int FF_LOG_DEFAULT = 1;
    private final static int FF_LOG_VERBOSE = 2;
    private final static int FF_LOG_DEBUG = 3;
    private final static int FF_LOG_INFO = 4;
    private final static int FF_LOG_WARN = 5;
    private final static int FF_LOG_ERROR = 6;
    private final static int FF_LOG_FATAL = 7;
    private final static int FF_LOG_SILENT = 8;
    // media option category
    private static final int OPT_CATEGORY_FORMAT = 1;
    private static final int OPT_CATEGORY_CODEC = 2;
    private static final int OPT_CATEGORY_SWS = 3;
    private static final int OPT_CATEGORY_PLAYER = 4;
    // ----------------------------------------
    // begin of fourcc
    private final static int SDL_FCC_YV12 = 0x32315659; // YV12
    private final static int SDL_FCC_RV16 = 0x36315652; // RGB 565
    private final static int SDL_FCC_RV32 = 0x32335652; // RGB 8888
    private final static int SDL_FCC_I420 = 0x30323449; // I420

    // ----------------------------------------
    private final static int TXAVINJECT_CONCAT_RESOLVE_SEGMENT = 65536;
    /**
     * onNativeInvoke stores the bundle's "ip" for this code in mServerIp, and the net-status loop
     * then reports it each second.
     */
    private final static int TXAVINJECT_DID_TCP_CONNECT     = 73730; ///< stream tcp did_connect.

    /**
     * Created by initPlayer on the caller's looper, or else on the main looper. While it is null,
     * postEventFromNative drops every native event.
     */
    private PlayerHandler mEventHandler;
    /**
     * This class never writes this field. PlayerHandler ignores every event while it reads 0.
     */
    private long mNativeMediaPlayer;
    private long mNativeMediaDataSource;
    @SuppressWarnings("unused")
    private int mNativeSurfaceTexture;
    @SuppressWarnings("unused")
    private int mListenerContext;

    /**
     * Last size sent by setVideoSize. notifySizeChange broadcasts a new size only when one of
     * these values changes.
     */
    private int mVideoWidth = 0;  // the width of the video
    private int mVideoHeight = 0; // the height of the video
    /**
     * When both are positive, notifySizeChange scales the reported width by this ratio; the height
     * is never scaled.
     */
    private int mSarNum = 0;    // Sample aspect ratio numerator
    private int mSarDen = 0;    // Sample aspect ratio denominator

    private String mServerIp = "";            // buffer上报的server ip
    /**
     * In seconds, kept to 3..30 by setReconnectInterval, and multiplied by 1000 as the
     * MSG_RECONNECT delay.
     */
    private int mReconnectInterval = 30;        // 重连间隔，单位：s
    private int mReconnectLimit = 3;            // 重连次数
    /**
     * Incremented each time an early completion schedules a reconnect, and set back to 0 by
     * FFP_MSG_RECEIVED_DATA. start() and stop() leave it alone, so the count carries over a
     * restart.
     */
    private int mReconnectCount = 0;            // 重连次数累计

    /**
     * Last position in ms seen by the progress loop; 0 means no sample yet.
     */
    private long mPrevProgressTime = 0;
    /**
     * Set to -1 by start() and pause(), and to the target in ms by seek(). resume() restarts the
     * whole stream when it reads 0; for example pause(), then seek(0) while native playback is
     * stopped, then resume().
     */
    private long mPrevSeekTime = -1;
    protected TextureView    mTextureView;        /**< local video render view. */
    protected SurfaceTexture mSavedSurfaceTexture;/**< view texture */
    /**
     * Set by start() when the view has no texture yet and none is saved. onSurfaceTextureDestroyed
     * uses it and clears it, and attachSurfaceAndInit also clears it.
     */
    protected boolean        mRequestNewAttach;
    /**
     * Set when the view's texture is destroyed, so that onSurfaceTextureAvailable and start() can
     * give the saved texture back to the view instead of attaching a new Surface.
     */
    protected boolean        mLastTextureDestroyed;
    protected Surface        mSurface;            /**< surface given before start. */

    /**
     * The no-argument Handler is bound to the looper of the thread that builds the player. The
     * net-status message resends itself every 1000 ms until stop() removes it, and removeMessages
     * first keeps only one copy pending.
     */
    private Handler mHandler = new Handler(){
        public final void handleMessage(Message msg){
            switch (msg.what) {
                case MSG_UPDATE_NET_STATUS:
                    native_netStatusNotify(mVideoWidth, mVideoHeight, mServerIp);
                    mHandler.removeMessages(MSG_UPDATE_NET_STATUS);
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_NET_STATUS, 1000);
                    break;
                case MSG_RECONNECT:
                    Log.w(TAG, "real start reconnect: " + mReconnectCount + " limit: " + mReconnectLimit);
                    // Seeking to the current position is how a scheduled reconnect asks the native
                    // player to read again from where it stopped.
                    native_seekTo(native_getCurrentPosition());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends a 2005 progress event every 500 ms while mIsPlaying is true. It keeps polling while
     * paused and only stops when stop() removes its messages.
     */
    private Handler mRefreshProgressHandler = new Handler(){
        public final void handleMessage(Message msg){
            switch (msg.what) {
                case MSG_REFRESH_PROGRESS:
                    if (mIsPlaying) {
                        long currentPosition = native_getCurrentPosition();
                        // The first sample becomes its own baseline, so the first tick always
                        // passes the 5 s check below.
                        if (mPrevProgressTime == 0)
                            mPrevProgressTime = currentPosition;
                        // 差值大于5s，不抛出事件
                        if (Math.abs(currentPosition-mPrevProgressTime) < 5000) {
                            // Example: prev is 10000 and current is 30000 after a seek, so the
                            // difference of 20000 skips this tick. The baseline becomes 30000, so
                            // the tick at 30500 reports again.
                            Bundle params = new Bundle();
                            // The cast applies before the division, so the long ms value becomes
                            // an int and is then cut to whole seconds; 12345 ms gives 12.
                            params.putInt("EVT_PLAY_PROGRESS", (int) currentPosition / 1000);
                            params.putInt("EVT_PLAY_DURATION", (int) native_getDuration() / 1000);
                            onPlayEvent(2005, params);
                        }
                        mPrevProgressTime = currentPosition;
                    }
                    // Removing before resending keeps a single pending tick even if the loop was
                    // started twice.
                    mRefreshProgressHandler.removeMessages(MSG_REFRESH_PROGRESS);
                    mRefreshProgressHandler.sendEmptyMessageDelayed(MSG_REFRESH_PROGRESS, 500);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * @param context 上下文
     */
    public TXFFPlayer(Context context) {
        // Starts idle with no URL; nothing native is created until start().
        super(context);

        mIsPlaying = false;
        mPlayUrl = null;
    }

    /**
     * 设置重连时间间隔，范围3s~30s，超出范围时使用30s
     * @param time 单位s
     */
    public void setReconnectInterval(int time) {

        // Values outside 3..30 fall back to 30, not to the nearest bound; for example 2 gives 30.
        if (time <= 30 && time >= 3) {
            mReconnectInterval = time;
        } else {
            mReconnectInterval = 30;
            Log.e(TAG, "set reconnect interval out of range, default: " + mReconnectInterval);
        }
    }

    /**
     * 设置重连次数，默认为3次，最大不超过10次
     * @param count 重连次数
     */
    public void setReconnectLimit(int count) {

        // Values 1..10 are kept, and anything else, including 0 or 11, gives 3.
        if (count <= 10 && count > 0) {
            mReconnectLimit = count;
        } else {
            mReconnectLimit = 3;
            Log.e(TAG, "set reconnect limit out of range, default: " + mReconnectLimit);
        }

        Log.w(TAG, "set reconnect limit : " + mReconnectLimit);
    }

    /**
     * 开始播放，传入播放地址
     * @param url 播放地址
     * @return 0
     */
    @Override
    public int start(String url) {

        // Kept so that resume() and seek(0) can restart the same URL.
        mPlayUrl = url;
        mPrevSeekTime = -1;
        // Runs first so that the event handler and native_setup are in place before any option,
        // data source or prepare call below.
        initPlayer();
        // Retry settings from TXRtmpApi go through the setters' range checks on every start.
        setReconnectInterval(TXRtmpApi.getConnectRetryInterval());
        setReconnectLimit(TXRtmpApi.getConnectRetryCount());
        native_setLogLevel(FF_LOG_DEBUG);
        // The mEnableHWDec flag only switches the "mediacodec" option; the decoder itself is
        // chosen later through onSelectCodec.
        if (mEnableHWDec) {
            native_setOption(OPT_CATEGORY_PLAYER, "mediacodec", 1);
        } else {
            native_setOption(OPT_CATEGORY_PLAYER, "mediacodec", 0);
        }
        native_setOption(OPT_CATEGORY_PLAYER, "opensles", 0);
        native_setOption(OPT_CATEGORY_PLAYER, "overlay-format", SDL_FCC_I420);
        native_setOption(OPT_CATEGORY_PLAYER, "framedrop", 1);
        // All options are set before setDataSource and native_prepareAsync below.
        native_setOption(OPT_CATEGORY_PLAYER, "start-on-prepared", 1);

        native_setOption(OPT_CATEGORY_CODEC, "skip_loop_filter", 0);
        native_setOption(OPT_CATEGORY_CODEC, "skip_frame", 0);

        native_setOption(OPT_CATEGORY_FORMAT, "timeout", 30000000);
        native_setOption(OPT_CATEGORY_FORMAT, "reconnect", 1);

        // set audio focus
        AudioManager audioManager = (AudioManager)mAppContext.getSystemService(Context.AUDIO_SERVICE);
        // Requested with a null listener, so focus changes are not reported back; stop() gives up
        // focus the same way.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        try {
            // An IOException is only printed; prepare and start still run after it.
            setDataSource(mAppContext, Uri.parse(mPlayUrl), null);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Start is called right after the async prepare. FFP_MSG_PREPARED later sets mIsPlaying
        // and sends event 2004.
        native_prepareAsync();
        native_start();

        if (mSurface != null) {
            // A Surface from setSurface is attached after the native start; stop() does not clear
            // it, so every restart attaches it again.
            native_setVideoSurface(mSurface);
        }

        if (mTextureView != null) {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
            // If the texture exists now it is attached at once. If a saved texture was destroyed
            // earlier, it is given back to the view. Otherwise attaching waits for the listener
            // callbacks.
            if (mTextureView.isAvailable()) {
                mSavedSurfaceTexture = mTextureView.getSurfaceTexture();
                attachSurfaceAndInit(mSavedSurfaceTexture);
            } else if (mSavedSurfaceTexture != null && mLastTextureDestroyed) {
                mTextureView.setSurfaceTexture(mSavedSurfaceTexture);
            } else {
                mRequestNewAttach = true;
            }
        }

        // The net-status loop first fires after 1 s, while progress reporting starts at once.
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_NET_STATUS, 1000);
        mRefreshProgressHandler.sendEmptyMessage(MSG_REFRESH_PROGRESS);

        TXRtmpApi.startPlay(mPlayUrl, mPlayType);

        return 0;
    }

    /**
     * 停止播放
     */
    @Override
    public void stop() {

        // The surface is detached before the native stop and release, so the native side stops
        // drawing into it first.
        native_setVideoSurface(null);
        native_stop();
        native_release();

        mIsPlaying = false;

        // abandon audio focus
        AudioManager audioManager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);

        // This removes any queued reconnect as well as the repeating net-status and progress
        // messages.
        mHandler.removeCallbacksAndMessages(null);
        mRefreshProgressHandler.removeCallbacksAndMessages(null);

        // Resets texture state so the next start() decides fresh how to attach. resume() and
        // seek() save and restore mTextureView around this.
        mLastTextureDestroyed = false;
        mRequestNewAttach = false;
        mSavedSurfaceTexture = null;
        if (mTextureView != null) {
            mTextureView.setSurfaceTextureListener(null);
        }
        mTextureView = null;
    }

    /**
     * 暂停播放，主动暂停播放时调用
     */
    @Override
    public void pause() {

        native_pause();

        mIsPlaying = false;
        // Reset so that a later resume() only restarts the stream if seek(0) was called after this
        // pause.
        mPrevSeekTime = -1;
    }

    /**
     * 恢复播放，承接pause操作之后
     */
    @Override
    public void resume() {

        if (mPrevSeekTime == 0) {
            // stop() sets mTextureView to null, so it is saved and put back so that start()
            // reinstalls the listener on the same view.
            TextureView textureView = mTextureView;
            stop();
            mTextureView = textureView;
            start(mPlayUrl);
        } else {
            // A plain resume restarts native playback and sets the flag at once, without waiting
            // for a native event.
            native_start();
            mIsPlaying = true;
        }
    }

    /**
     * 跳转到指定时间（单位s），传入0且正在播放时重新建立连接
     */
    @Override
    public void seek(long time) {

        // 0表示重新建立连接
        if (0 == time && mPlayUrl != null && native_isPlaying()) {
            // seek(0) while native playback runs reconnects by a full stop and start, keeping the
            // view the same way resume() does.
            TextureView textureView = mTextureView;
            stop();
            mTextureView = textureView;
            start(mPlayUrl);
            return;
        }
        // Example: duration 60000 and seek(60) give 60500 >= 60000, so event 2006 (playback ended)
        // is sent while playing; the seek below still runs.
        if ((time * 1000 + 500) >= native_getDuration() && native_isPlaying()) {
            Bundle params = new Bundle();
            params.putString("EVT_DESCRIPTION", "视频播放结束");
            onPlayEvent(2006, params);
        }
        long target = time * 1000;
        // 跳转位置不超过时长末尾前1s
        if ((native_getDuration() >= 1000) && ((target + 500) >= native_getDuration())) {
            // This keeps the target 1 s before the end: for 60000 it becomes 59000. A duration
            // under 1000 leaves the target as it is.
            target = native_getDuration() - 1000;
        }
        mPrevSeekTime = target;
        native_seekTo(target);
    }

    /**
     * 是否正在播放
     */
    @Override
    public boolean isPlaying() {

        // True when either the native player reports playing or the Java flag is set, so a
        // prepared stream counts as playing before the native state catches up.
        if (native_isPlaying()) {
            return true;
        }
        return mIsPlaying;
    }

    //播放事件
    @Override
    public void onPlayEvent(int event, Bundle bundle) {
        // Event -2301 (error or failed reconnect) clears the flag. Event 2003 (first video data)
        // makes the texture view visible before the event is passed on.
        if (event == -2301) {
            mIsPlaying = false;
        } else if (event == 2003) {
            // 显示第一帧画面
            if (mTextureView != null)
                mTextureView.setVisibility(View.VISIBLE);
        }

        super.onPlayEvent(event, bundle);
    }

    /**
     * Each call wraps the texture in a new Surface, and it clears any pending request for a new
     * attach.
     */
    protected void attachSurfaceAndInit(SurfaceTexture surface) {
        mRequestNewAttach = false;
        native_setVideoSurface(new Surface(surface));
    }

    /**
     * Turns the native error code in arg1 into the Chinese text put into the error event; codes
     * not listed, and -1007, give the generic unknown-error text.
     */
    private String getErrorMsg(int errID) {
        String msg = "未知错误";
        switch (errID) {
            case -10000:
                msg = "内部未知错误";
                break;
            case -1004:
                msg = "IO错误";
                break;
            case -110:
                msg = "超时";
                break;
            case -1010:
                msg = "不支持";
                break;
            case -1007:
                msg = "未知错误";
                break;
            case 200:
                msg = "非法";
                break;
            case 100:
                msg = "服务器连接错误";
                break;
            default:
                msg = "未知错误";
                break;
        }
        return msg;
    }

    /**
     * Only a real change notifies. The texture listener sets both fields to 0 first so that the
     * same size is reported again.
     */
    void setVideoSize(int width, int height) {
        if (mVideoWidth != width || mVideoHeight != height) {
            mVideoWidth = width;
            mVideoHeight = height;
            notifySizeChange();
        }
    }

    /**
     * Unlike setVideoSize this always notifies, even when the ratio is unchanged.
     */
    void setVideoSar(int sar_num, int sar_den) {
        mSarNum = sar_num;
        mSarDen = sar_den;
        notifySizeChange();
    }

    private void notifySizeChange() {
        // Example: 720x576 with a ratio of 16:15 gives 720*16/15 = 768 wide and 576 high, in
        // integer arithmetic.
        int width = mVideoWidth;
        int height = mVideoHeight;
        if (mSarNum > 0 && mSarDen > 0) {
            width = width * mSarNum / mSarDen;
        }

        Intent intent = new Intent("com.tencent.rtmp.video.TXHWVideoDecoder.OnVideoSizeChange");
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        // TXRtmpApi is always told the size; the broadcast only goes out when a context exists.
        TXRtmpApi.notifyVideoResolution(width, height);
        if (mAppContext != null) {
            mAppContext.sendBroadcast(intent);
        }
    }

    // 以弱引用持有播放器的handler
    private static final class PlayerHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a discarded player alive; a cleared
         * reference drops the message.
         */
        private final WeakReference<TXFFPlayer> mPlayer;

        public PlayerHandler(TXFFPlayer player, Looper looper) {
            super(looper);
            mPlayer = new WeakReference<>(player);
        }

        /**
         * Runs on the looper chosen in initPlayer and turns each native event into a play event, a
         * size update or reconnect bookkeeping.
         */
        public final void handleMessage(Message msg) {

            final TXFFPlayer player = mPlayer.get();
            if (player == null || player.mNativeMediaPlayer == 0) {
                Log.w(TAG, "TXFFPlayer went away with unhandled events");
                return;
            }
            switch (msg.what) {
                case FFP_MSG_FLUSH:

                    return;
                case FFP_MSG_ERROR:
                    // The error text uses arg1; arg2 is only logged.
                    Log.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
                    Bundle params = new Bundle();
                    params.putString("EVT_DESCRIPTION", "视频播放发生错误" + "(" + player.getErrorMsg(msg.arg1) + ")");
                    player.onPlayEvent(-2301, params);
                    return;
                case FFP_MSG_VIDEO_SIZE_CHANGED:
                    player.setVideoSize(msg.arg1, msg.arg2);
                    return;

                case FFP_MSG_PREPARED:
                    // Preparation marks the player as playing and reports 2004 (playback started).
                    player.mIsPlaying = true;
                    params = new Bundle();
                    params.putString("EVT_DESCRIPTION", "视频播放开始");
                    player.onPlayEvent(2004, params);
                    return;
                // A completion more than 1 s before the duration is treated as a dropped stream.
                // HLS on demand (play type 3) that read to the end reports the end of playback.
                // Other streams schedule a delayed reconnect until the limit is reached, then
                // report -2301. A completion within the last second reports 2006.
                case FFP_MSG_COMPLETED:
                    // 这里需要处理一下播放时重连时走到此分支
                	if (player.native_getCurrentPosition()+1000 <= player.native_getDuration()) {
                        // hls点播播放结束判断
	                    if (3 == player.mPlayType && 1 == player.native_check_hls_read_to_eof(player.mPlayUrl)) {
	                    	params = new Bundle();
		                    params.putString("EVT_DESCRIPTION", "视频播放结束");
		                    player.onPlayEvent(2006, params);
	                    } else {
		                    if (player.mReconnectCount < player.mReconnectLimit) {
		                        player.mReconnectCount++;
		                        Log.w(TAG, "try to start reconnect: " + player.mReconnectCount + " limit: " + player.mReconnectLimit + " after " + player.mReconnectInterval + "s");
		                        // Example: limit 3 and interval 30 give reconnects at 30 s delays
		                        // until the count reaches 3; received data sets the count back to
		                        // 0.
		                        player.mHandler.sendEmptyMessageDelayed(MSG_RECONNECT, player.mReconnectInterval * 1000);
		                    } else {
		                        // 重连失败时抛出播放结束事件
		                    	params = new Bundle();
		                        params.putString("EVT_DESCRIPTION", "网络重连失败，视频播放结束");
		                        player.onPlayEvent(-2301, params);
		                    }
	                    }
	                } else {
                		params = new Bundle();
	                    params.putString("EVT_DESCRIPTION", "视频播放结束");
	                    player.onPlayEvent(2006, params);
	                }
                    return;
                case FFP_MSG_BUFFERING_START:
                    // The buffering event is only sent while isPlaying() is true, so buffering
                    // before preparation is only logged.
                    if (player.isPlaying()) {
                        params = new Bundle();
                        params.putString("EVT_DESCRIPTION", "频缓冲中...");
                        player.onPlayEvent(2007, params);
                    }

                    Log.d(TAG, "FFP_MSG_BUFFERING_START:");
                    return;
                case FFP_MSG_BUFFERING_END:
                    // The end of buffering sends the same 2004 start event as preparation.
                    params = new Bundle();
                    params.putString("EVT_DESCRIPTION", "视频播放开始");
                    player.onPlayEvent(2004, params);

                    Log.d(TAG, "FFP_MSG_BUFFERING_END:");
                    return;
                case FFP_MSG_BUFFERING_UPDATE:
                    return;
                case FFP_MSG_SAR_CHANGED:
                    // The sample aspect ratio comes in arg1 (numerator) and arg2 (denominator).
                    player.setVideoSar(msg.arg1, msg.arg2);
                    return;
                case FFP_MSG_SEEK_COMPLETE:
                    return;
                case FFP_MSG_VIDEO_RENDERING_START:
                    // 抛出一次网络接收到第一个数据包（IDR）事件
                    params = new Bundle();
                    params.putString("EVT_DESCRIPTION", "网络接收到首个视频数据包(IDR)");
                    // Sent as 2003, which onPlayEvent also uses to show the texture view.
                    player.onPlayEvent(2003, params);
                    Log.d(TAG, "FFP_MSG_VIDEO_RENDERING_START:");
                    return;
                case FFP_MSG_AUDIO_RENDERING_START:
                    Log.d(TAG, "FFP_MSG_AUDIO_RENDERING_START:");
                    return;
                case FFP_MSG_VIDEO_ROTATION_CHANGED:
                    Log.d(TAG, "FFP_MSG_VIDEO_ROTATION_CHANGED: ");
                    return;
                case FFP_MSG_RECEIVED_DATA:
                    // 网络数据接收成功一次后，清零重连计数
                    if (player.mReconnectCount > 0) {
                        player.mReconnectCount = 0;
                        Log.w(TAG, "reset reconnect count : " + player.mReconnectCount);
                    }
                    break;
                default:
                    Log.e(TAG, "Unknown message type " + msg.what);
                    return;
            }
        }
    }

    /**
     * Called from native code, possibly on a native thread. It moves each event onto
     * mEventHandler's looper, and does nothing for a null or cleared reference.
     */
    private static void postEventFromNative(Object weakThiz, int what, int arg1, int arg2, Object obj) {

        if (weakThiz == null)
            return;

        TXFFPlayer player = (TXFFPlayer) ((WeakReference) weakThiz).get();
        if (player == null) {
            return;
        }

        if (what == MEDIA_INFO && arg1 == MEDIA_INFO_STARTED_AS_NEXT) {
            // This start runs right away on the calling thread, before the message is queued.
            player.native_start();
        }

        if (player.mEventHandler != null) {
            // With no handler the event is dropped without a log.
            Message m = player.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            player.mEventHandler.sendMessage(m);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static String onMediaCodecSelect(TXFFPlayer player, String mimeType, int profile, int level) {
        // Below API 16 the MediaCodecList lookup is skipped and null is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }

        if (TextUtils.isEmpty(mimeType)) {
            return null;
        }

        Log.i(TAG, String.format(Locale.US, "onSelectCodec: mime=%s, profile=%d, level=%d", mimeType, profile, level));
        ArrayList<CodecCandidate> candidates = new ArrayList<CodecCandidate>();
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            Log.d(TAG, String.format(Locale.US, "  found codec: %s", codecInfo.getName()));
            // Encoders are skipped; only decoders whose supported types match the mime, ignoring
            // case, are passed to CodecCandidate.of.
            if (codecInfo.isEncoder())
                continue;

            String[] types = codecInfo.getSupportedTypes();
            if (types == null) {
                continue;
            }

            for (String type : types) {
                if (TextUtils.isEmpty(type))
                    continue;

                Log.d(TAG, String.format(Locale.US, "    mime: %s", type));
                if (type.equalsIgnoreCase(mimeType)) {
                    CodecCandidate candidate = CodecCandidate.of(codecInfo, mimeType);
                    if (candidate != null) {
                        candidates.add(candidate);
                        Log.i(TAG, String.format(Locale.US, "candidate codec: %s rank=%d", codecInfo.getName(), candidate.rank));
                        candidate.select(mimeType);
                    }
                }
            }
        }

        if (candidates.isEmpty()) {
            return null;
        }

        // The comparison is strict, so on equal ranks the first codec listed wins.
        CodecCandidate bestCandidate = candidates.get(0);
        for (CodecCandidate candidate : candidates) {
            if (candidate.rank > bestCandidate.rank){
                bestCandidate = candidate;
            }
        }

        // A best rank under 600 is rejected, so returning null here is the same as finding no
        // candidate.
        if (bestCandidate.rank < 600) {
            Log.w(TAG, String.format(Locale.US, "unaccetable codec: %s", bestCandidate.codecInfo.getName()));
            return null;
        }

        Log.i(TAG, String.format(Locale.US, "selected codec: %s rank=%d", bestCandidate.codecInfo.getName(), bestCandidate.rank));
        return bestCandidate.codecInfo.getName();
    }

    @SuppressWarnings({"unused"})
    private static String onSelectCodec(Object weakThiz, String mimeType, int profile, int level) {

        if (weakThiz == null || !(weakThiz instanceof WeakReference<?>))
            return null;

        TXFFPlayer player = (TXFFPlayer) ((WeakReference<?>) weakThiz).get();
        if (player == null) {

            return null;
        }

        String name = onMediaCodecSelect(player, mimeType, profile, level);
        return name;
    }

    @SuppressWarnings({"unused","StringBufferReplaceableByString"})
    private static boolean onNativeInvoke(Object weakThiz, int what, Bundle bundle) {

        Log.w(TAG, "onNativeInvoke " + what);
        if (weakThiz == null || !(weakThiz instanceof WeakReference<?>)) {
            throw new IllegalStateException("<null weakThiz>.onNativeInvoke()");
        }
        TXFFPlayer player = (TXFFPlayer) ((WeakReference<?>) weakThiz).get();
        if (player == null) {
            throw new IllegalStateException("<null weakPlayer>.onNativeInvoke()");
        }

        switch (what) {
            case TXAVINJECT_CONCAT_RESOLVE_SEGMENT: {

                int segment_index = bundle.getInt("segment_index", -1);
                break;
            }
            case TXAVINJECT_DID_TCP_CONNECT:
                // An absent "ip" key stores "", which the net-status loop then reports.
                player.mServerIp = bundle.getString("ip", "");
                break;
            default:
                return false;
        }
        return true;
    }

    private native void native_start();

    private native void native_stop();

    private native void native_pause();

    private native void native_release();

    private native void native_seekTo(long msec);

    private native void native_prepareAsync();

    public native void native_setVideoSurface(Surface surface);

    private native void native_setup(Object weakThiz);

    private native void native_finalize();

    private native void native_message_loop(Object weakThiz);

    private native boolean native_isPlaying();

    private native long native_getDuration();

    private native long native_getCurrentPosition();

    /**
     * Two overloads: a string value (used for HTTP headers) and a numeric value (used for flags,
     * timeouts and the pixel format).
     */
    private native void native_setOption(int category, String name, String value);

    private native void native_setOption(int category, String name, long value);

    private native void native_netStatusNotify(int width, int height, String ip);

    private native float native_getPropertyFloat(int id, float default_value);

    private native long native_getPropertyLong(int id, long default_value);

    /**
     * Runs once per process through initNativeOnce, before the first native_setup.
     */
    private static native void native_init();

    public native static void native_setLogLevel(int level);

    /**
     * Read and written only under the class lock in initNativeOnce, so native_init runs once even
     * if two players start at the same time.
     */
    private static volatile boolean mIsNativeInitialized = false;

    private static void initNativeOnce() {
        synchronized (TXFFPlayer.class) {
            if (!mIsNativeInitialized) {
                native_init();
                mIsNativeInitialized = true;
            }
        }
    }

    /**
     * The handler prefers the calling thread's looper, so events come back on the thread that
     * called start(); with neither looper, events are dropped.
     */
    private void initPlayer() {
        initNativeOnce();

        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new PlayerHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new PlayerHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        // Native code keeps this weak reference and passes it back to the static callbacks, which
        // resolve it to this player.
        native_setup(new WeakReference<TXFFPlayer>(this));
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {

        final String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            setDataSource(uri.getPath());
            return;
        }
        if ("content".equals(scheme) && Settings.AUTHORITY.equals(uri.getAuthority())) { // 默认铃声
            final int type = RingtoneManager.getDefaultType(uri);
            uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
            // A ringtone type with no URI set throws here, and start() only prints it.
            if (uri == null) {
                throw new FileNotFoundException("Failed to resolve default ringtone");
            }
        }

        AssetFileDescriptor fd = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            fd = resolver.openAssetFileDescriptor(uri, "r");
            if (fd == null) {
                // A null descriptor returns without setting any source and without trying the
                // string fallback.
                return;
            }
            // 声明长度未知时使用整个文件
            if (fd.getDeclaredLength() < 0) {
                setDataSource(fd.getFileDescriptor());
            } else {
                // The offset and length are passed on, but that overload forwards only the
                // descriptor.
                setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getDeclaredLength());
            }
            return;
        } catch (SecurityException ignored) {
        } catch (IOException ignore) {
        } finally {
            // The descriptor is closed on every path, after the native call has returned.
            if (fd != null) {
                fd.close();
            }
        }

        Log.d(TAG, "Couldn't open file on client side, trying server side");
        setDataSource(uri.toString(), headers);
    }

    private void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {

        native_setDataSource(path, null, null);
    }

    private void setDataSource(String path, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {

        if (headers != null && !headers.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                sb.append(entry.getKey());
                sb.append(":");
                String value = entry.getValue();
                if (!TextUtils.isEmpty(value))
                    sb.append(entry.getValue());

                sb.append("\r\n");
                native_setOption(OPT_CATEGORY_FORMAT, "headers", sb.toString());
            }
        }
        setDataSource(path);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {

        int fdInt;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            try {
                Field f = fd.getClass().getDeclaredField("descriptor");
                f.setAccessible(true);
                fdInt = f.getInt(fd);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            native_setDataSourceFd(fdInt);
        } else {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fd);
            try {
                native_setDataSourceFd(pfd.getFd());
            } finally {
                pfd.close();
            }
        }
    }

    private void setDataSource(FileDescriptor fd, long offset, long length)
        throws IOException, IllegalArgumentException, IllegalStateException
    {

        setDataSource(fd);
    }

    private native void native_setDataSourceFd(int fd) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    private native void native_setDataSource(String path, String[] keys, String[] values) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    /**
     * Returns 1 when an HLS stream at this path was read to its end; the completion handler uses
     * it to tell a real end from a drop.
     */
    private native int native_check_hls_read_to_eof(String path);

    /**
     * Installed on mTextureView by start() and removed by stop(); it keeps one SurfaceTexture
     * alive across view recreation through mSavedSurfaceTexture.
     */
    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

            // The first texture seen is kept; later ones are ignored in favor of the saved
            // texture.
            if (mSavedSurfaceTexture == null) {
                TXLog.w(TAG, "set video surface when onSurfaceTextureAvailable create surface");
                mSavedSurfaceTexture = surface;
            } else {
                TXLog.w(TAG, "set video surface when onSurfaceTextureAvailable use old surface");
            }

            // A Surface is attached unless the saved texture was destroyed before. In that case it
            // is handed back to the view, which is meant to bring the texture back without a new
            // Surface.
            if (mSavedSurfaceTexture == null || !mLastTextureDestroyed) {
                attachSurfaceAndInit(mSavedSurfaceTexture);
            } else {
                if (mTextureView != null) {
                    mTextureView.setSurfaceTexture(mSavedSurfaceTexture);
                }
            }

            int mVideoWidth = TXFFPlayer.this.mVideoWidth;
            int mVideoHeight = TXFFPlayer.this.mVideoHeight;
            // Setting the fields to 0 makes setVideoSize see a change, so the current size is
            // broadcast again for the new view.
            TXFFPlayer.this.mVideoWidth = TXFFPlayer.this.mVideoHeight = 0;
            setVideoSize(mVideoWidth, mVideoHeight);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            TXLog.w(TAG, "set video surface when onSurfaceTextureSizeChanged");
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

            TXLog.w(TAG, "reset video surface when onSurfaceTextureDestroyed");

            mLastTextureDestroyed = true;

            // Gives the saved texture back to a view that start() could not attach to, and clears
            // the request so this happens once.
            if (mSavedSurfaceTexture != null && mRequestNewAttach) {
                if (mTextureView != null) {
                    mTextureView.setSurfaceTexture(mSavedSurfaceTexture);
                }
                mRequestNewAttach = false;
            }

            // Returning false when a texture is saved tells the view not to release it, so it can
            // be reused later; with none saved the view releases it.
            if (mSavedSurfaceTexture == null)
                return true;
            else
                return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    public void setTextureView(TextureView mTextureView) {
        // Must be set before start(), which installs the listener. stop() sets it to null.
        this.mTextureView = mTextureView;
    }

    /**
     * The surface to render into, attached by start(); set it before start().
     */
    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    /**
     * Attaches the texture of a TextureView whose surface appears later.
     */
    public TextureView.SurfaceTextureListener getSurfaceListener() {
        // The same listener that start() installs, for callers who attach it to a view themselves.
        return mSurfaceTextureListener;
    }
}

/*
 * Drives a native media player for on-demand streams, turning public play calls into work on a
 * private message thread and native callbacks into play events on the main thread. start, stop,
 * pause, resume and seek each post a task to a HandlerThread built by initMsgHandler, and that
 * thread also runs a 500 ms progress tick, a 1 s network-status tick and delayed reconnect
 * attempts. Native code calls the static postEventFromNative, onSelectCodec and onNativeInvoke
 * with the weak reference given to native_setup. EventHandler, on the main looper, turns those
 * events into onPlayEvent codes, size updates and retry decisions. mIsPlaying, the retry counters
 * and the server address are shared by both threads and the audio focus listener, and start must
 * run first because stop, pause, resume and seek do nothing while mMsgHandler is null.
 */
package com.tencent.rtmp.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.VideoSizeTracker;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Extends LivePlayer, whose fields mPlayType, mIsPlaying, mPlayUrl, mEnableHWDec, mSurface,
 * mVideoRender and the retry counters this class reads and writes.
 */
public class TXFFPlayer extends LivePlayer {
    private static final String TAG = "TXFFPlayer";
    /**
     * These what codes are for MsgHandler on the message thread. They overlap the FFP_MSG_ values
     * (100 here and 100 for FFP_MSG_ERROR) without clashing, because each set goes to a different
     * handler.
     */
    private static final int MSG_UPDATE_NET_STATUS = 100;
    private static final int MSG_RECONNECT = 101;
    private static final int MSG_REFRESH_PROGRESS = 102;

    /**
     * Event codes that arrive through postEventFromNative and that EventHandler switches on;
     * MEDIA_INFO shares 200 with FFP_MSG_PREPARED.
     */
    private static final int FFP_MSG_FLUSH = 0;
    private static final int FFP_MSG_PREPARED = 200;
    private static final int FFP_MSG_COMPLETED = 300;
    private static final int FFP_MSG_RECEIVED_DATA = 800;
    private static final int FFP_MSG_BUFFERING_UPDATE = 502;
    private static final int FFP_MSG_SEEK_COMPLETE = 600;
    private static final int FFP_MSG_VIDEO_SIZE_CHANGED = 400;
    private static final int FFP_MSG_ERROR = 100;
    private static final int MEDIA_INFO = 200;
    private static final int FFP_MSG_SAR_CHANGED = 401;
    private static final int MEDIA_INFO_STARTED_AS_NEXT = 2;
    private static final int FFP_MSG_VIDEO_RENDERING_START = 402;
    private static final int FFP_MSG_BUFFERING_START = 500;
    private static final int FFP_MSG_BUFFERING_END = 501;
    private static final int FFP_MSG_VIDEO_ROTATION_CHANGED = 404;
    private static final int FFP_MSG_AUDIO_RENDERING_START = 403;

    /**
     * Log levels; initNativeSetting passes FF_LOG_DEBUG to native_setLogLevel.
     */
    private static final int FF_LOG_UNKNOWN = 0;
    private static final int FF_LOG_DEFAULT = 1;
    private static final int FF_LOG_VERBOSE = 2;
    private static final int FF_LOG_DEBUG = 3;
    private static final int FF_LOG_INFO = 4;
    private static final int FF_LOG_WARN = 5;
    private static final int FF_LOG_ERROR = 6;
    private static final int FF_LOG_FATAL = 7;
    private static final int FF_LOG_SILENT = 8;

    /**
     * Option categories for native_setOption, naming which group an option such as mediacodec or
     * timeout belongs to.
     */
    private static final int OPT_CATEGORY_FORMAT = 1;
    private static final int OPT_CATEGORY_CODEC = 2;
    private static final int OPT_CATEGORY_SWS = 3;
    private static final int OPT_CATEGORY_PLAYER = 4;

    /**
     * Pixel format codes; only SDL_FCC_I420 is used, as the overlay-format option.
     */
    private static final int SDL_FCC_YV12 = 0x32315659; // YV12
    private static final int SDL_FCC_RV16 = 0x36315652; // RV16
    private static final int SDL_FCC_RV32 = 0x32335652; // RV32
    private static final int SDL_FCC_I420 = 0x30323449; // I420

    /**
     * what codes accepted by onNativeInvoke.
     */
    private static final int TXAVINJECT_CONCAT_RESOLVE_SEGMENT = 0x10000;
    private static final int TXAVINJECT_DID_TCP_CONNECT = 0x12002;

    /**
     * Last decoded size and sample aspect ratio from native events. notifySizeChange combines
     * them, and the width and height also go out with each network-status tick.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mSarNum = 0;
    private int mSarDen = 0;
    /**
     * Filled by onNativeInvoke on a TCP connect and sent with every network-status tick; empty
     * until then.
     */
    private String mServerIp = "";

    /**
     * Last position sampled by the progress tick, in ms. 0 means no sample yet, so the first tick
     * takes the current position as its base.
     */
    private long mPrevProgressTime = 0;
    /**
     * Target of the last seek in ms, or -1 after a start or pause; resumeInternal reopens the
     * stream when it is 0.
     */
    private long mPrevSeekTime = -1;

    /**
     * mMute outlives stops so initNativeSetting can reapply it. mPauseByAudioLost marks a pause
     * caused by transient focus loss, so only that pause is undone when focus returns.
     */
    private boolean mMute = false;
    private boolean mPauseByAudioLost = false;

    /**
     * Handler and thread that run every control call and timer; built by initMsgHandler and
     * dropped by stopInternal.
     */
    private Handler mMsgHandler = null;
    private HandlerThread mMsgThread = null;

    public TXFFPlayer(Context context, boolean enableHWDec) {
        super(context, enableHWDec);
        mIsPlaying = false;
        mPlayUrl = "";
    }

    @Override
    public void setSurface(Surface surface) {
        super.setSurface(surface);
        // The surface is forwarded to the native player only when mSurface is non-null after the
        // base call.
        if (null != mSurface) {
            native_setVideoSurface(surface);
        }
    }

    @Override
    public void setHWDec(boolean enableHWDec) {
        super.setHWDec(enableHWDec);
        // Applies the flag at once as a player option; startInternal calls this again before each
        // open, so the value also holds for the next start.
        native_setOption(OPT_CATEGORY_PLAYER, "mediacodec", mEnableHWDec ? 1 : 0);
    }

    @Override
    public int start(final String url) {
        // Only play types 3, 4 and 6 are accepted; any other type returns -1 without touching the
        // URL or the message thread.
        if (mPlayType == 3 ||
                mPlayType == 4 ||
                mPlayType == 6) {
            Log.d(TAG, "start play hls/mp4 stream!");
        } else {
            Log.d(TAG, "start play hls/mp4 stream failed with invalid play type" + mPlayType);
            return -1;
        }

        mPlayUrl = url;
        // Builds the event handler and the message thread if needed, then queues the real open.
        // The return of 0 only means the task was posted.
        initMsgHandler();

        if (null != mMsgHandler) {
            mMsgHandler.post(new Runnable() {
                @Override
                public void run() {
                    startInternal(url);
                }
            });
        }
        return 0;
    }

    @Override
    public void stop() {
        // Runs on the message thread after any control calls queued before it. Does nothing if
        // start was never called or stop already ran.
        if (null != mMsgHandler) {
            mMsgHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopInternal();
                }
            });
        }
    }

    @Override
    public void pause() {
        if (null != mMsgHandler) {
            mMsgHandler.post(new Runnable() {
                @Override
                public void run() {
                    pauseInternal();
                }
            });
        }
    }

    @Override
    public void resume() {
        if (null != mMsgHandler) {
            mMsgHandler.post(new Runnable() {
                @Override
                public void run() {
                    resumeInternal();
                }
            });
        }
    }

    @Override
    public void seek(final long pos) {
        if (null != mMsgHandler) {
            mMsgHandler.post(new Runnable() {
                @Override
                public void run() {
                    seekInternal(pos);
                }
            });
        }
    }

    @Override
    public boolean isPlaying() {
        // True when either the native player reports playing or mIsPlaying is set; mIsPlaying is
        // set by the prepared event and by resume.
        boolean isplaying = native_isPlaying();
        if (isplaying || mIsPlaying) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setMute(boolean mute) {
        // 在ffplayer中，mute会被存下来的，哪怕在非播放区间调用也是有效的
        mMute = mute;
        native_setMute(mute);
    }

    @Override
    public void onPlayEvent(int event, Bundle mBundle) {
        // -2301 clears mIsPlaying, 2003 and 2004 store the native duration (ms, cast to int) for
        // the URL, and 2006 gives up audio focus. The base class then handles every event.
        if (event == -2301) {
            mIsPlaying = false;
        } else if (event == 2003
                || event == 2004) {
            long duration = native_getDuration();
            TXRtmpApi.setVodDuration(mPlayUrl, (int) duration);
        } else if (event == 2006) {
            abandonAudioFocus();
        }
        super.onPlayEvent(event, mBundle);
    }


    /**
     * Runs control tasks and timers on the message thread. It holds the player weakly, so a queued
     * message never keeps it alive and is dropped once the player is collected.
     */
    static final class MsgHandler extends Handler {
        private WeakReference<TXFFPlayer> playerRef = null;

        MsgHandler(Looper looper, TXFFPlayer player) {
            super(looper);
            this.playerRef = new WeakReference<TXFFPlayer>(player);
        }

        public final void handleMessage(Message msg) {
            if (null == playerRef)
                return;

            TXFFPlayer ffPlayer;
            if (null == (ffPlayer = playerRef.get())) {
                return;
            }

            switch (msg.what) {
                case MSG_UPDATE_NET_STATUS:
                    // Sends the current size and server address once per second. Removing pending
                    // copies first keeps a single tick queued even if the message was sent twice.
                    ffPlayer.native_netStatusNotify(ffPlayer.mVideoWidth, ffPlayer.mVideoHeight, ffPlayer.mServerIp);
                    removeMessages(MSG_UPDATE_NET_STATUS);
                    sendEmptyMessageDelayed(MSG_UPDATE_NET_STATUS, 1000);
                    break;
                case MSG_REFRESH_PROGRESS:
                    if (ffPlayer.mIsPlaying) {
                        // Example: previous 10000 ms and current 10500 ms give a 500 ms gap, so
                        // progress 10 s is reported. After a seek to 60000 ms the 49500 ms gap
                        // suppresses that tick, and the new base lets the next tick report again.
                        long curTime = ffPlayer.native_getCurrentPosition();

                        if (0 == ffPlayer.mPrevProgressTime) {
                            ffPlayer.mPrevProgressTime = curTime;
                        }

                        long timeDur = Math.abs(curTime - ffPlayer.mPrevProgressTime);
                        if (timeDur < 5000) {
                            Bundle bundle = new Bundle();
                            // curTime is cast to int before dividing, so both values are whole
                            // seconds, truncated.
                            bundle.putInt("EVT_PLAY_PROGRESS", (int) curTime / 1000);
                            bundle.putInt("EVT_PLAY_DURATION", (int) ffPlayer.native_getDuration() / 1000);
                            ffPlayer.onPlayEvent(2005, bundle);
                        }
                        ffPlayer.mPrevProgressTime = curTime;
                    }
                    // Rescheduled every 500 ms whether or not playing, until stopInternal quits
                    // the thread.
                    removeMessages(MSG_REFRESH_PROGRESS);
                    sendEmptyMessageDelayed(MSG_REFRESH_PROGRESS, 500);
                    break;
                case MSG_RECONNECT: {
                    Log.w(TAG, "real start reconnect: " + ffPlayer.mConnectRetryCount + " left: " + ffPlayer.mConnectRetryLeftCount);
                    // Seeks to the current position so the native player reads again from where it
                    // stopped; EventHandler schedules this after mConnectRetryInterval seconds.
                    ffPlayer.native_seekTo(ffPlayer.native_getCurrentPosition());
                    break;
                }
            }
        }
    }

    /**
     * Requests lasting music focus, creating the manager and the listener lazily. The listener is
     * reused until abandonAudioFocus clears it, after which the next request builds a new one.
     */
    private void requestAudioFocus() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
        }
        if (mOnAudioFocusListener == null) {
            mOnAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Permanent loss only gives focus up, without pausing. Transient loss pauses a
                    // playing player and marks it, and gain resumes only a marked player. pause
                    // and resume go through the message thread, so the state changes later.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        abandonAudioFocus();
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        if (mIsPlaying) {
                            pause();
                            mPauseByAudioLost = true;
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        if (mPauseByAudioLost) {
                            resume();
                            mPauseByAudioLost = false;
                        }
                    }
                }
            };
        }
        mAudioManager.requestAudioFocus(mOnAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Nulling the listener after abandoning makes a repeat call do nothing and forces a fresh
     * listener on the next request.
     */
    private void abandonAudioFocus() {
        if (mAudioManager != null && mOnAudioFocusListener != null) {
            mAudioManager.abandonAudioFocus(mOnAudioFocusListener);
            mOnAudioFocusListener = null;
        }
    }

    /**
     * Runs on the message thread. It reapplies the decode option, clears the pause and seek
     * markers, opens the URL, takes focus, and arms the network-status tick after 1 s and the
     * progress tick at once. Failures while opening are only printed, so the timers and
     * TXRtmpApi.startPlay still run.
     */
    private void startInternal(String url) {
        TXLog.w(TAG, "ffplay start at " + Thread.currentThread().getId());

        setHWDec(mEnableHWDec);
        mPauseByAudioLost = false;
        mPlayUrl = url;
        mPrevSeekTime = -1;

        try {
            initNativeSetting(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        requestAudioFocus();

        try {
            if (null != mMsgHandler) {
                mMsgHandler.sendEmptyMessageDelayed(MSG_UPDATE_NET_STATUS, 1000);
                mMsgHandler.sendEmptyMessage(MSG_REFRESH_PROGRESS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        TXRtmpApi.startPlay(url, mPlayType);
    }

    /**
     * The message thread ends here; the next start makes a new one.
     */
    private void stopInternal() {
        // reset tears down the native player before the thread is quit. Quitting discards queued
        // timer and control messages, and nulling mMsgHandler makes later stop, pause, resume and
        // seek calls do nothing until start.
        super.stop();
        reset();
        TXLog.w(TAG, "ffplay stop at " + Thread.currentThread().getId());
        if (null != mMsgThread) {
            mMsgThread.quit();
            mMsgHandler = null;
        }
    }

    /**
     * Setting mPrevSeekTime to -1 means a resume after this pause never takes the reopen path.
     */
    private void pauseInternal() {
        TXLog.w(TAG, "ffplay pause at " + Thread.currentThread().getId());
        native_pause();
        mIsPlaying = false;
        mPrevSeekTime = -1;
    }

    private void resumeInternal() {
        TXLog.w(TAG, "ffplay resume at " + Thread.currentThread().getId());

        //  当前有可能在seek
        if (mPrevSeekTime == 0) {
            reset();
            start(mPlayUrl);
            return;
        }

        // Otherwise the native player is restarted in place with the stored URL.
        native_start(mPlayUrl);
        mIsPlaying = true;
    }

    /**
     * pos is in seconds; it is converted to ms for the native calls.
     */
    private void seekInternal(long pos) {
        TXLog.w(TAG, "ffplay seek at " + Thread.currentThread().getId());

        // Seeking to 0 while the native player is playing reopens the stream instead of seeking.
        // When it is not playing, the call falls through to an ordinary seek to 0 ms.
        if (0 == pos) {
            // seek 到头的话，就reset - start
            if (null != mPlayUrl && native_isPlaying()) {
                reset();
                start(mPlayUrl);
                return;
            }
        }

        // Landing within 500 ms of the end while playing raises 2006, which gives up audio focus,
        // before the seek is issued. Example: duration 120000 ms and pos 120 give 120500 >=
        // 120000, so the event fires; pos 119 gives 119500 and does not.
        if (pos * 1000 + 500 >= native_getDuration() && native_isPlaying()) {
            Bundle bundle = new Bundle();
            bundle.putString("EVT_DESCRIPTION", "视频播放结束");
            onPlayEvent(2006, bundle);
        }

        long target_pos = pos * 1000;
        // The same near-end target is pulled back to 1 s before the end, so pos 120 seeks to
        // 119000 ms. Streams shorter than 1000 ms are left unclamped, so the target never goes
        // negative.
        if (native_getDuration() >= 1000 && target_pos + 500 >= native_getDuration()) {
            target_pos = native_getDuration() - 1000;
        }

        // Recorded for resumeInternal; a target of 0 is what triggers its reopen path.
        mPrevSeekTime = target_pos;
        native_seekTo(target_pos);
    }


    /**
     * Runs native_init once for all instances. The check happens under the class lock, so two
     * players starting at once cannot both initialise.
     */
    private void initNativeOnce() {
        synchronized (TXFFPlayer.class) {
            if (!mIsNativeInitialized) {
                native_init();
                mIsNativeInitialized = true;
            }
        }
    }

    private void initMsgHandler() {
        // The event handler uses the main looper, so native events reach onPlayEvent on the main
        // thread while controls run on the message thread.
        if (null == mEventHandler) {
            mEventHandler = new EventHandler(this, Looper.getMainLooper());
        }

        // The message thread and its handler are reused by later calls until stop ends them.
        if (null == mMsgHandler) {
            mMsgThread = new HandlerThread("TXFFPlayerMsgThread");
            mMsgThread.start();
            mMsgHandler = new MsgHandler(mMsgThread.getLooper(), this);
        }
    }

    /**
     * Called on every start. It binds the native side to a fresh weak reference of this player,
     * which the static callbacks get back as weakThiz, and sets all options before
     * native_setDataSource and native_prepareAsync.
     */
    private void initNativeSetting(String path) {
        initNativeOnce();
        native_setup(new WeakReference<TXFFPlayer>(this));

        native_setLogLevel(FF_LOG_DEBUG);

        // 是否开启硬解
        native_setOption(TXFFPlayer.OPT_CATEGORY_PLAYER, "mediacodec", mEnableHWDec ? 1 : 0);
        native_setOption(TXFFPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
        native_setOption(TXFFPlayer.OPT_CATEGORY_PLAYER, "overlay-format", TXFFPlayer.SDL_FCC_I420);
        native_setOption(TXFFPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        native_setOption(TXFFPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);

        native_setOption(TXFFPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 0);
        native_setOption(TXFFPlayer.OPT_CATEGORY_CODEC, "skip_frame", 0);

        native_setOption(TXFFPlayer.OPT_CATEGORY_FORMAT, "timeout", 30000000L);
        native_setOption(TXFFPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);
        native_setOption(TXFFPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 90000000L);

        try {
            // A failure to set the source is only printed; prepareAsync and start are still
            // called.
            native_setDataSource(path, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        native_prepareAsync();
        native_start(path);

        // Reapplies the stored mute state, since native_setup runs again on each start.
        native_setMute(mMute);
    }

    /**
     * Detaches the surface before stopping and releasing the native player, then clears mIsPlaying
     * and gives up audio focus. Used by stop and by the reopen paths of resume and seek.
     */
    private void reset() {
        Log.w(TAG, "reset set_android_surface");
        native_setVideoSurface(null);
        native_stop();
        native_release();
        mIsPlaying = false;
        abandonAudioFocus();
    }

    /**
     * Maps a native error code to the description used in the error event; -1007 and any unlisted
     * code get the default text.
     */
    private String getErrorMsg(int what) {
        switch (what) {
            case -110:
                return "超时";
            case -1004:
                return "IO错误";
            case -1010:
                return "不支持";
            case -10000:
                return "内部未知错误";
            case 100:
                return "服务器连接错误";
            case 200:
                return "非法";
            case -1007:
            default:
                return "未知错误";
        }
    }

    /**
     * Only a real change of size calls notifySizeChange, so repeated events with the same size do
     * nothing.
     */
    void setVideoSize(int width, int height) {
        if (mVideoWidth != width || mVideoHeight != height) {
            mVideoWidth = width;
            mVideoHeight = height;
            notifySizeChange();
        }
    }

    /**
     * Unlike setVideoSize, this always notifies, even when the ratio is unchanged.
     */
    void setVideoSar(int sarNum, int sarDen) {
        mSarNum = sarNum;
        mSarDen = sarDen;
        notifySizeChange();
    }

    private void notifySizeChange() {
        int sarNum = mSarNum;
        int sarDen = mSarDen;
        int videoWidth = mVideoWidth;
        int videoHeight = mVideoHeight;

        // Scales the width by the sample aspect ratio in integer math, multiplying before
        // dividing: 720 wide at 4:3 gives 720*4/3 = 960. A zero or negative part leaves the width
        // as decoded, and the height is never scaled.
        if (sarNum > 0 && sarDen > 0) {
            videoWidth = videoWidth * sarNum / sarDen;
        }
        // The same corrected size goes to VideoSizeTracker for this URL and to the renderer, if
        // one is attached.
        VideoSizeTracker.notifyVideoSizeChanged(mPlayUrl, videoWidth, videoHeight);
        if (null != mVideoRender) {
            mVideoRender.setRenderSize(videoWidth, videoHeight);
        }
    }

    @Override
    public void onSurfaceTextureReady(SurfaceTexture texture, int width, int height) {
        Log.w(TAG, "vrender: surface texture ready for mediacodec : " + texture);
        native_setVideoSurface(new Surface(texture));
    }


    /**
     * Audio focus state shared by requestAudioFocus, abandonAudioFocus and the listener.
     */
    AudioManager mAudioManager;
    AudioManager.OnAudioFocusChangeListener mOnAudioFocusListener;

    /**
     * Static, so native_init runs once across all instances.
     */
    private static volatile boolean mIsNativeInitialized = false;

    /**
     * EventHandler treats a zero mNativeMediaPlayer as a released player and drops the event.
     */
    private long mNativeMediaPlayer;
    private EventHandler mEventHandler;

    private long mNativeMediaDataSource;

    /**
     * Runs on the main looper and turns native event codes into player state changes and
     * onPlayEvent calls. Events arriving after the player is collected or released are logged and
     * dropped.
     */
    private static final class EventHandler extends Handler {
        @SuppressWarnings("unused")
        private final WeakReference<TXFFPlayer> playerRef;

        public EventHandler(TXFFPlayer mp, Looper looper) {
            super(looper);
            playerRef = new WeakReference<TXFFPlayer>(mp);
        }

        @Override
        public final void handleMessage(Message msg) {
            TXFFPlayer player = playerRef.get();
            if (player == null || player.mNativeMediaPlayer == 0) {
                Log.w(TAG, "TXFFPlayer went away with unhandled events");
                return;
            }

            switch (msg.what) {
                case FFP_MSG_PREPARED:
                    // Prepared sets mIsPlaying and reports 2004, which also stores the duration.
                    player.mIsPlaying = true;
                    Bundle bundle = new Bundle();
                    bundle.putString("EVT_DESCRIPTION", "视频播放开始");
                    player.onPlayEvent(2004, bundle);
                    break;

                case FFP_MSG_RECEIVED_DATA: {
                    // Any received data restores the full retry budget, so each stall gets
                    // mConnectRetryCount attempts.
                    if (player.mConnectRetryLeftCount != player.mConnectRetryCount) {
                        player.mConnectRetryLeftCount = player.mConnectRetryCount;
                        Log.w(TAG, "reset reconnect count : " + player.mConnectRetryLeftCount);
                    }
                    break;
                }

                case FFP_MSG_COMPLETED:
                    // Completion within 1 s of the duration counts as the end. Example: duration
                    // 60000 and position 59500 give 60500 > 60000, so 2006 is sent; position 50000
                    // takes the reconnect path instead.
                    if (player.native_getCurrentPosition() + 1000 > player.native_getDuration()) {
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("EVT_DESCRIPTION", "视频播放结束");
                        player.onPlayEvent(2006, bundle1);
                    } else {
                        // 自动重连
                        if (3 == player.mPlayType
                                && 1 == player.native_check_hls_read_to_eof(player.mPlayUrl)) {
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("EVT_DESCRIPTION", "视频播放结束");
                            player.onPlayEvent(2006, bundle1);
                        } else {
                            // Otherwise one retry is used and MSG_RECONNECT is queued after
                            // mConnectRetryInterval seconds. With none left, -2301 is reported,
                            // which clears mIsPlaying.
                            if (player.mConnectRetryLeftCount > 0) {
                                player.mConnectRetryLeftCount--;
                                Log.w(TAG, "try to start reconnect: " + player.mConnectRetryLeftCount + " limit: "
                                        + player.mConnectRetryCount + " after " + player.mConnectRetryInterval + "s");
                                try {
                                    if (null != player.mMsgHandler) {
                                        player.mMsgHandler.sendEmptyMessageDelayed(TXFFPlayer.MSG_RECONNECT, player.mConnectRetryInterval * 1000);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Bundle bundle1 = new Bundle();
                                bundle1.putString("EVT_DESCRIPTION", "网络重连失败，视频播放结束");
                                player.onPlayEvent(-2301, bundle1);
                            }
                        }
                    }
                    break;

                case FFP_MSG_ERROR:
                    Log.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");

                    // Every error reports -2301 with the text from getErrorMsg(arg1); arg2 is only
                    // logged.
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("EVT_DESCRIPTION", "视频播放发生错误(" + player.getErrorMsg(msg.arg1) + ")");
                    player.onPlayEvent(-2301, bundle1);

                    break;

                case FFP_MSG_VIDEO_RENDERING_START: {
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("EVT_DESCRIPTION", "网络接收到首个视频数据包(IDR)");
                    player.onPlayEvent(2003, bundle2);
                    Log.d(TAG, "FFP_MSG_VIDEO_RENDERING_START:");
                    break;
                }
                // arg1 and arg2 carry width and height here, and the ratio numerator and
                // denominator for the SAR case.
                case FFP_MSG_VIDEO_SIZE_CHANGED:
                    player.setVideoSize(msg.arg1, msg.arg2);
                    break;
                case FFP_MSG_SAR_CHANGED:
                    player.setVideoSar(msg.arg1, msg.arg2);
                    break;

                case FFP_MSG_BUFFERING_START:
                    // Buffering start is reported only while isPlaying() is true; buffering end
                    // always reports 2004, the same code as prepared.
                    if (player.isPlaying()) {
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("EVT_DESCRIPTION", "频缓冲中...");
                        player.onPlayEvent(2007, bundle2);
                    }
                    Log.d(TAG, "FFP_MSG_BUFFERING_START:");
                    break;

                case FFP_MSG_BUFFERING_UPDATE:
                    break;

                case FFP_MSG_BUFFERING_END:
                    Bundle bundle3 = new Bundle();
                    bundle3.putString("EVT_DESCRIPTION", "视频播放开始");
                    player.onPlayEvent(2004, bundle3);
                    Log.d(TAG, "FFP_MSG_BUFFERING_END:");
                    break;

                // Codes such as seek complete, rotation change and audio rendering start land here
                // and are only logged.
                default:
                    Log.e(TAG, "unhandle FFP_XX_MSG: " + msg.what);
                    break;
            }
        }
    }

    /*
     * Called from native code when an interesting event happens.  This method
     * just uses the EventHandler system to post the event back to the main app thread.
     * We use a weak reference to the original TXFFPlayer object so that the native
     * code is safe from the object disappearing from underneath it.  (This is
     * the cookie passed to native_setup().)
     */
    @SuppressWarnings("unused")
    private static void postEventFromNative(Object weakThiz, int what,
                                            int arg1, int arg2, Object obj) {
        // A null cookie or a collected player drops the event.
        if (weakThiz == null)
            return;

        TXFFPlayer player = (TXFFPlayer) ((WeakReference) weakThiz).get();
        if (player == null) {
            return;
        }

        // A prepared event with arg1 equal to MEDIA_INFO_STARTED_AS_NEXT starts playback right
        // here, before the event is queued for the main thread.
        if (what == FFP_MSG_PREPARED && arg1 == MEDIA_INFO_STARTED_AS_NEXT) {
            player.native_start(player.mPlayUrl);
        }

        // If start has not built mEventHandler yet, the event is dropped.
        if (player.mEventHandler != null) {
            Message m = player.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            player.mEventHandler.sendMessage(m);
        }
    }

    /**
     * Picks a decoder name for a MIME type. It scans every MediaCodecList entry and keeps decoders
     * whose supported types match case-insensitively and for which CodecCandidate.of returns
     * non-null. It returns the highest rank, or null when there are no candidates or the best
     * ranks under 600; profile and level are only logged.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static String onMediaCodecSelect(TXFFPlayer player, String mimeType, int profile, int level) {
        // MediaCodecList.getCodecCount and getCodecInfoAt need API 16, so older systems get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }

        if (TextUtils.isEmpty(mimeType))
            return null;

        Log.i(TAG, String.format(Locale.US, "onSelectCodec: mime=%s, profile=%d, level=%d", mimeType, profile, level));
        ArrayList<CodecCandidate> candidateList = new ArrayList<>();
        int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; ++i) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            Log.d(TAG, String.format(Locale.US, "  found codec: %s", codecInfo.getName()));

            if (codecInfo.isEncoder())
                continue;

            String[] types = codecInfo.getSupportedTypes();
            if (types == null)
                continue;

            for (String type : types) {
                if (TextUtils.isEmpty(type))
                    continue;

                Log.d(TAG, String.format(Locale.US, "    mime: %s", type));
                if (type.equalsIgnoreCase(mimeType)) {
                    CodecCandidate candidate = CodecCandidate.of(codecInfo, mimeType);
                    if (candidate != null) {
                        candidateList.add(candidate);
                        Log.i(TAG, String.format(Locale.US, "candidate codec: %s rank=%d", codecInfo.getName(), candidate.rank));
                        candidate.select(mimeType);
                    }
                }
            }
        }

        if (candidateList.isEmpty())
            return null;

        CodecCandidate bestCodec = candidateList.get(0);

        // Ties keep the earlier codec because the comparison is strict.
        for (CodecCandidate candiate : candidateList) {
            if (candiate.rank > bestCodec.rank) {
                bestCodec = candiate;
            }
        }

        // Example: candidates ranked 500 and 550 give null, while a single candidate ranked 600 is
        // accepted.
        if (bestCodec.rank < 600) {
            Log.w(TAG, String.format(Locale.US, "unaccetable codec: %s", bestCodec.codecInfo.getName()));
            return null;
        }

        Log.i(TAG, String.format(Locale.US, "selected codec: %s rank=%d", bestCodec.codecInfo.getName(), bestCodec.rank));
        return bestCodec.codecInfo.getName();
    }

    @SuppressWarnings("unused")
    private static String onSelectCodec(Object weakThiz, String mimeType, int profile, int level) {
        // Entry point for the native side with the weak cookie; a wrong type, null or a collected
        // player yields null.
        if (weakThiz == null || !(weakThiz instanceof WeakReference<?>))
            return null;

        TXFFPlayer player = (TXFFPlayer) ((WeakReference<?>) weakThiz).get();
        if (player == null) {
            return null;
        }

        return onMediaCodecSelect(player, mimeType, profile, level);
    }

    @SuppressWarnings("unused")
    private static boolean onNativeInvoke(Object weakThiz, int what, Bundle args) {
        Log.w(TAG, "onNativeInvoke " + what);
        if (weakThiz == null || !(weakThiz instanceof WeakReference<?>))
            return false;

        TXFFPlayer player = (TXFFPlayer) ((WeakReference<?>) weakThiz).get();
        if (player == null) {
            return false;
        }

        switch (what) {
            case TXAVINJECT_CONCAT_RESOLVE_SEGMENT:
                args.getInt("segment_index", -1);
                return true;
            case TXAVINJECT_DID_TCP_CONNECT:
                player.mServerIp = args.getString("ip", "");
                return true;

            default:
                return false;
        }
    }

    /**
     * Implemented in the native library. Positions, durations and seek targets are in
     * milliseconds, as the conversions in seekInternal and the progress tick show.
     */
    private native void native_prepareAsync();

    private native void native_start(String url);

    private native void native_stop();

    private native void native_pause();

    private native void native_release();

    private native void native_finalize();

    private native boolean native_isPlaying();

    private native void native_seekTo(long msec);

    private native void native_setup(Object thiz);

    private native long native_getDuration();

    private native long native_getCurrentPosition();

    private native void native_setLogLevel(int level);

    /**
     * initNativeSetting catches and prints any of these exceptions.
     */
    private native void native_setDataSource(String path, String[] keys, String[] values)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    private native void native_init();

    private native void native_message_loop(Object mediaplayer_this);

    private native void native_netStatusNotify(int width, int height, String server_ip);

    private native void native_setOption(int category, String name, String value);

    private native void native_setOption(int category, String name, long value);

    public native void native_setVideoSurface(Surface surf);

    private native void native_setMute(boolean mute);

    /**
     * EventHandler only compares the result with 1.
     */
    private native int native_check_hls_read_to_eof(String url);

    private native long native_getPropertyLong(int type, long default_value);

    private native float native_getPropertyFloat(int type, float default_value);
}

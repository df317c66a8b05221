/*
 * Plays HLS/MP4-style URLs through a native media player and turns its callbacks into numbered
 * play events for the base player class. The public controls (start, stop, pause, resume, seek)
 * only post work onto a private HandlerThread. That thread's TimerMsgHandler also runs the 1 s
 * network-status timer, the 500 ms progress timer and delayed reconnects. Native events pass
 * through static callbacks to an EventHandler on the main looper, where they become onPlayEvent
 * calls. TextureView surface callbacks attach a saved SurfaceTexture to the native player or hand
 * it back to the view. Start must come first, since the other controls do nothing while the
 * message handler is null; stop quits the thread, and the next start builds a new one.
 */
package com.tencent.rtmp.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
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
import android.view.TextureView;
import android.view.View;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Inherits the fields used here without declaration, such as mPlayType, mEnableHWDec, mVideoView,
 * the mConnectRetry* counters and mNotifyHandler. It registers itself as the TextureView's
 * SurfaceTextureListener, so the onSurfaceTexture* overrides receive that view's callbacks.
 */
public class TXFFPlayer
        extends RtmpBasePlayer
{
    /**
     * Runs on the message thread's looper and holds the player only weakly, so a pending delayed
     * message does not keep a dropped player alive and is ignored once the player is collected.
     */
    static final class TimerMsgHandler extends Handler
    {
        private WeakReference<TXFFPlayer> playerRef = null;

        TimerMsgHandler(Looper looper, TXFFPlayer player)
        {
            super(looper);
            playerRef = new WeakReference<TXFFPlayer>(player);
        }

        @Override
        public final void handleMessage(Message msg)
        {
            if (playerRef == null)
            {
                return;
            }
            TXFFPlayer player = playerRef.get();
            if (player == null)
            {
                return;
            }
            // Each timer case removes queued copies of its own message before re-posting, so after
            // every tick exactly one copy of that timer is queued.
            switch (msg.what)
            {
                case MSG_UPDATE_NET_STATUS:
                {
                    // Sends the current size and the server IP stored by onNativeInvoke every
                    // second, for as long as the thread runs.
                    player.native_netStatusNotify(player.mVideoWidth, player.mVideoHeight, player.mServerIp);
                    removeMessages(MSG_UPDATE_NET_STATUS);
                    sendEmptyMessageDelayed(MSG_UPDATE_NET_STATUS, 1000);
                    break;
                }
                case MSG_RECONNECT:
                {
                    // Reconnecting is done only by seeking the native player to its own current
                    // position; no new data source is set. EventHandler posts this after the retry
                    // interval.
                    Log.w(TAG, "real start reconnect: " + player.mConnectRetryCount + " left: " + player.mConnectRetryLeftCount);
                    long pos = player.native_getCurrentPosition();
                    player.native_seekTo(pos);
                    break;
                }
                case MSG_REFRESH_PROGRESS:
                {
                    // Positions are in ms and are reported only while playing. A first tick with
                    // prev 0 seeds prev from the current position, so it still reports. A jump of
                    // 5000 ms or more since the last tick (e.g. 12000 to 40000 after a seek) skips
                    // one report, while a normal step such as 12000 to 12500 reports.
                    if (player.mIsPlaying)
                    {
                        long curPlayingTime = player.native_getCurrentPosition();
                        if (player.mPrevProgressTime == 0)
                        {
                            player.mPrevProgressTime = curPlayingTime;
                        }
                        if (Math.abs(curPlayingTime - player.mPrevProgressTime) < 5000)
                        {
                            Bundle evt = new Bundle();
                            // The cast applies before the division, so the long ms value is
                            // narrowed to int and then divided; e.g. 12345 ms reports 12.
                            evt.putInt("EVT_PLAY_PROGRESS", (int) curPlayingTime / 1000);
                            evt.putInt("EVT_PLAY_DURATION", (int) player.native_getDuration() / 1000);
                            player.onPlayEvent(2005, evt);
                        }
                        player.mPrevProgressTime = curPlayingTime;
                    }
                    removeMessages(MSG_REFRESH_PROGRESS);
                    sendEmptyMessageDelayed(MSG_REFRESH_PROGRESS,500);
                    break;
                }
            }
        }
    }

    public TXFFPlayer(Context context, boolean enableHWDec)
    {
        super(context, enableHWDec);
        mIsPlaying = false;
        mPlayUrl = "";
    }

    @Override
    public void setVideoView(TXCloudVideoView videoView)
    {
        super.setVideoView(videoView);
        if (videoView != null)
        {
            // Keeps the hardware-render TextureView of the video view; startInternal and the
            // surface callbacks draw through it, and onPlayEvent makes it visible.
            mTextureView = videoView.getHWVideoView();
        }
    }

    @Override
    public void setHWDec(boolean enableHWDec)
    {
        // mEnableHWDec is read before super.setHWDec is called, so the size is readjusted
        // according to the setting in force before this call.
        if (mVideoView != null && mEnableHWDec)
        {
            mVideoView.adjustVideoSize();
        }
        super.setHWDec(enableHWDec);
    }

    @Override
    public int start(final String playUrl)
    {
        // Only play types 3, 4 and 6 are accepted; any other value returns -1 before the URL is
        // stored or a thread is created. A return of 0 means only that startInternal was queued.
        if (mPlayType != 3 && mPlayType != 4 && mPlayType != 6)
        {
            Log.d(TAG, "start play hls/mp4 stream failed with invalid play type" + mPlayType);
            return -1;
        }
        Log.d(TAG, "start play hls/mp4 stream!");
        mPlayUrl = playUrl;
        // Recreates the message thread if an earlier stop dropped it, so the posted startInternal
        // has a looper to run on.
        initMsgHandler();
        if (mMsgHandler != null) {
            mMsgHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    startInternal(playUrl);
                }
            });
        }
        return 0;
    }

    @Override
    public void stop()
    {
        // stop, pause, resume and seek all hand their work to the message thread, which keeps
        // native calls on one thread in call order. Before the first start, or after stopInternal
        // has cleared the handler, these calls are silently dropped.
        if (mMsgHandler != null) {
            mMsgHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    stopInternal();
                }
            });
        }
    }

    @Override
    public void pause()
    {
        if (mMsgHandler != null) {
            mMsgHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    pauseInternal();
                }
            });
        }
    }

    @Override
    public void resume()
    {
        if (mMsgHandler != null) {
            mMsgHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    resumeInternal();
                }
            });
        }
    }

    @Override
    public boolean isPlaying()
    {
        // True if either the native player reports playing or the Java flag is still set. The flag
        // is set by the prepared event and by resume, and cleared by pause, reset and event -2301.
        return native_isPlaying() || mIsPlaying;
    }

    @Override
    public void seek(final long progress)
    {
        if (mMsgHandler != null) {
            mMsgHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    seekInternal(progress);
                }
            });
        }
    }

    @Override
    public void setMute(boolean bEnable)
    {
        mMute = bEnable;
        native_setMute(bEnable);
    }

    @Override
    public void onPlayEvent(int event, Bundle param)
    {
        switch (event)
        {
            // Events 2003 and 2004 show the hardware TextureView, but only when hardware decoding
            // is on. Event -2301 clears the playing flag and event 2006 gives up audio focus.
            // Every event, handled or not, then goes to the base class.
            case 2004:
            case 2003:
                if (mTextureView != null && mEnableHWDec)
                {
                    mTextureView.setVisibility(View.VISIBLE);
                }
                break;
            case -2301:
                mIsPlaying = false;
                break;
            case 2006:
                abandonAudioFocus();
                break;
        }
        super.onPlayEvent(event, param);
    }

    /**
     * The manager and listener are created once and reused, so abandonAudioFocus later releases
     * the same listener. On a permanent loss focus is abandoned; on a transient loss playback
     * pauses, and on regaining focus it resumes, both through the queued public calls.
     */
    private void requestAudioFocus()
    {
        if (mAudioManager == null)
        {
            mAudioManager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
        }
        if (mOnAudioFocusListener == null)
        {
            mOnAudioFocusListener = new AudioManager.OnAudioFocusChangeListener()
            {
                public void onAudioFocusChange(int focusChange)
                {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                    {
                        abandonAudioFocus();
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                    {
                        pause();
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
                    {
                        resume();
                    }
                }
            };
        }
        mAudioManager.requestAudioFocus(mOnAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void abandonAudioFocus()
    {
        // Does nothing if focus was never requested, since both fields are still null then.
        if ((mAudioManager != null) && (mOnAudioFocusListener != null)) {
            mAudioManager.abandonAudioFocus(mOnAudioFocusListener);
        }
    }

    private void startInternal(final String playUrl)
    {
        // Runs on the message thread, queued by start.
        TXLog.w(TAG, "ffplay start at " + Thread.currentThread().getId());
        mPlayUrl = playUrl;
        if (mVideoView != null)
            mVideoView.setStreamUrl(mPlayUrl);
        // -1 marks that no seek has happened in this session, so a later resume continues instead
        // of restarting.
        mPrevSeekTime = -1;

        // Setup failures are only printed. Focus, timers and TXRtmpApi.startPlay still follow even
        // if the native player was not configured.
        try
        {
            initNativeSetting(playUrl);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        requestAudioFocus();
        if (mEventHandler != null)
            mEventHandler.post(new Runnable()
            {
                public void run()
                {
                    if (mTextureView != null)
                    {
                        mTextureView.setSurfaceTextureListener(TXFFPlayer.this);
                        if (mTextureView.isAvailable())
                        {
                            mSavedSurfaceTexture = mTextureView.getSurfaceTexture();
                            attachSurfaceAndInit(mSavedSurfaceTexture);
                        } else
                        {
                            if (mSavedSurfaceTexture != null && mLastTextureDestroyed)
                            {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                {
                                    mTextureView.setSurfaceTexture(mSavedSurfaceTexture);
                                }
                                return;
                            }
                            mRequestNewAttach = true;
                        }
                    }
                }
            });
        try
        {
            if (mMsgHandler != null)
            {
                // Net status first fires after 1000 ms and progress at once; both then reschedule
                // themselves in TimerMsgHandler.
                mMsgHandler.sendEmptyMessageDelayed(MSG_UPDATE_NET_STATUS, 1000);
                mMsgHandler.sendEmptyMessage(MSG_REFRESH_PROGRESS);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        TXRtmpApi.startPlay(mPlayUrl, mPlayType);
    }

    private void stopInternal()
    {
        // Native teardown in reset runs before the thread quits. Quitting drops any still-queued
        // timer or reconnect messages. Nulling mMsgHandler makes the next start create a new
        // thread.
        TXRtmpApi.stopPlay(mPlayUrl);
        reset();
        TXLog.w(TAG, "ffplay stop at " + Thread.currentThread().getId());

        if (mMsgThread != null) {
            mMsgThread.quit();
            mMsgHandler = null;
        }
    }

    private void pauseInternal()
    {
        TXLog.w(TAG, "ffplay pause at " + Thread.currentThread().getId());
        // Resetting mPrevSeekTime to -1 forgets an earlier seek to 0, so the next resume continues
        // rather than restarts.
        native_pause();
        mIsPlaying = false;
        mPrevSeekTime = -1;
    }

    private void resumeInternal()
    {
        TXLog.w(TAG, "ffplay resume at " + Thread.currentThread().getId());
        // mPrevSeekTime is 0 only after a seek to position 0 made while the native player was not
        // playing; a seek to 0 while playing restarts directly. In that case the player is torn
        // down and start queues a full restart. Otherwise native_start continues the current URL.
        if (mPrevSeekTime == 0)
        {
            reset();
            start(mPlayUrl);
        } else
        {
            native_start(mPlayUrl);
            mIsPlaying = true;
        }
    }

    private void seekInternal(long progress)
    {
        TXLog.w(TAG, "ffplay seek at " + Thread.currentThread().getId());
        // progress is in seconds here. A seek to 0 while playing tears down and queues a fresh
        // start instead of seeking.
        if ((0 == progress) && (mPlayUrl != null))
        {
            if (native_isPlaying())
            {
                reset();
                start(mPlayUrl);
                return;
            }
        } else if (((progress * 1000 + 500) >= native_getDuration()) && (native_isPlaying()))
        {
            Bundle evt = new Bundle();
            String desc = "视频播放结束";
            evt.putString("EVT_DESCRIPTION", desc);
            onPlayEvent(2006, evt);
        }
        progress *= 1000;
        // The target is clamped to one second before the end when it would land in the last 500
        // ms: in that example 30000 + 500 >= 30200, so the seek goes to 29200. Durations under
        // 1000 ms skip the clamp, which keeps the target from going negative.
        if ((native_getDuration() >= 1000) && (progress + 500 >= native_getDuration()))
        {
            progress = native_getDuration() - 1000;
        }
        // Stored in ms; resumeInternal tests only whether it equals 0.
        mPrevSeekTime = progress;
        native_seekTo(progress);
    }

    private void attachSurfaceAndInit(SurfaceTexture surfaceTexture) {
        Log.w(TAG, "attachSurfaceAndInit set_android_surface");
        // Clearing the flag here stops onSurfaceTextureDestroyed from handing the saved texture
        // back for a surface that is now attached.
        mRequestNewAttach = false;
        // Wraps the texture in a new Surface on each attach; reset detaches it by passing null.
        native_setVideoSurface(new Surface(surfaceTexture));
    }

    private final static String TAG = "TXFFPlayer";

    /**
     * What codes for TimerMsgHandler. Value 100 equals FFP_MSG_ERROR, but the two handlers have
     * separate queues, so the codes do not mix.
     */
    private final static int MSG_UPDATE_NET_STATUS = 100;
    private final static int MSG_RECONNECT = 101;
    private final static int MSG_REFRESH_PROGRESS = 102;

    /**
     * What codes carried from postEventFromNative to EventHandler. MEDIA_INFO has the same value
     * as FFP_MSG_PREPARED, so a what of 200 with arg1 MEDIA_INFO_STARTED_AS_NEXT calls
     * native_start in postEventFromNative and is then handled as prepared.
     */
    private final static int  FFP_MSG_FLUSH = 0;
    private final static int  FFP_MSG_PREPARED = 200;
    private final static int  FFP_MSG_COMPLETED = 300;
    private final static int  FFP_MSG_RECEIVED_DATA = 800;
    private final static int  FFP_MSG_BUFFERING_UPDATE = 502;
    private final static int  FFP_MSG_SEEK_COMPLETE = 600;
    private final static int  FFP_MSG_VIDEO_SIZE_CHANGED = 400;
    private final static int  FFP_MSG_ERROR = 100;
    private final static int  MEDIA_INFO = 200;
    private final static int  FFP_MSG_SAR_CHANGED = 401;
    private final static int  MEDIA_INFO_STARTED_AS_NEXT = 2;
    private final static int  FFP_MSG_VIDEO_RENDERING_START = 402;
    private final static int  FFP_MSG_BUFFERING_START = 500;
    private final static int  FFP_MSG_BUFFERING_END = 501;
    private final static int  FFP_MSG_VIDEO_ROTATION_CHANGED = 404;
    private final static int  FFP_MSG_AUDIO_RENDERING_START = 403;

    /**
     * Levels for native_setLogLevel; initNativeSetting passes FF_LOG_DEBUG.
     */
    private final static int  FF_LOG_UNKNOWN = 0;
    private final static int  FF_LOG_DEFAULT = 1;
    private final static int  FF_LOG_VERBOSE = 2;
    private final static int  FF_LOG_DEBUG = 3;
    private final static int  FF_LOG_INFO = 4;
    private final static int  FF_LOG_WARN = 5;
    private final static int  FF_LOG_ERROR = 6;
    private final static int  FF_LOG_FATAL = 7;
    private final static int  FF_LOG_SILENT = 8;

    /**
     * Option categories, the first argument of native_setOption.
     */
    private final static int  OPT_CATEGORY_FORMAT = 1;
    private final static int  OPT_CATEGORY_CODEC = 2;
    private final static int  OPT_CATEGORY_SWS = 3;
    private final static int  OPT_CATEGORY_PLAYER = 4;

    /**
     * Pixel format codes for the overlay-format option; initNativeSetting passes SDL_FCC_I420.
     */
    private final static int SDL_FCC_YV12 = 0x32315659; // YV12
    private final static int SDL_FCC_RV16 = 0x36315652; // RV16
    private final static int SDL_FCC_RV32 = 0x32335652; // RV32
    private final static int SDL_FCC_I420 = 0x30323449;

    /**
     * What codes received by onNativeInvoke.
     */
    private final static int TXAVINJECT_CONCAT_RESOLVE_SEGMENT = 0x00010000;
    private final static int TXAVINJECT_DID_TCP_CONNECT = 0x00012002;

    /**
     * Last size from a size event, 0 until one arrives; setVideoSize compares against these to
     * skip repeats.
     */
    private int  mVideoWidth = 0;
    private int  mVideoHeight = 0;
    /**
     * Sample aspect ratio; notifySizeChange uses it only when both parts are positive.
     */
    private int mSarNum = 0;
    private int mSarDen = 0;
    /**
     * Server IP from the last TCP-connect callback, empty until then; sent with every net-status
     * tick.
     */
    private String mServerIp = "";
    /**
     * Thread and handler live as a pair: both are created in initMsgHandler, and stopInternal
     * quits the thread and nulls the handler.
     */
    private HandlerThread mMsgThread = null;

    private Handler mMsgHandler = null;

    /**
     * Kept so the mute state is reapplied to each newly set-up native player in initNativeSetting.
     */
    private boolean mMute = false;


    /**
     * Position from the previous progress tick, in ms; 0 means not yet seeded.
     */
    private long mPrevProgressTime = 0;
    /**
     * -1 when there has been no seek since start or pause; otherwise the last seek target in ms.
     */
    private long mPrevSeekTime = -1;

    AudioManager mAudioManager;

    AudioManager.OnAudioFocusChangeListener mOnAudioFocusListener;

    /**
     * The TextureView and the saved-texture fields below are touched by main-looper Runnables and
     * by the surface callbacks.
     */
    protected TextureView mTextureView;

    /**
     * Kept across view destruction so it can be given back to the view with setSurfaceTexture;
     * reset clears it.
     */
    protected SurfaceTexture mSavedSurfaceTexture;

    /**
     * Set when startInternal finds no surface available. onSurfaceTextureDestroyed then hands the
     * saved texture back, and attachSurfaceAndInit or that callback clears the flag.
     */
    protected boolean mRequestNewAttach;

    /**
     * Set when the view's texture is destroyed. While it is set and a texture is saved, that
     * texture is handed back to the view instead of attaching a new Surface.
     */
    protected boolean mLastTextureDestroyed;

    /**
     * -----------------------------------------------------------
     * native player
     * -----------------------------------------------------------
     **/

    private EventHandler mEventHandler;

    /**
     * Native handle; EventHandler drops every event while it is 0.
     */
    private long       mNativeMediaPlayer;

    private long       mNativeMediaDataSource;

    /**
     * Static, volatile and checked under the class lock, so native_init runs once per process
     * however many players exist.
     */
    private static volatile boolean mIsNativeInitialized = false;

    private void initNativeOnce()
    {
        synchronized (TXFFPlayer.class)
        {
            if (!mIsNativeInitialized) {
                native_init();
                mIsNativeInitialized = true;
            }
        }
    }

    /**
     * The event handler uses the main looper so it can touch views. The message thread is created
     * while its handler is null: at the first start and again after each stop.
     */
    private void initMsgHandler() {
        if (mEventHandler == null) {
            mEventHandler = new EventHandler(this, Looper.getMainLooper());
        }
        if (mMsgHandler == null)
        {
            mMsgThread = new HandlerThread("TXFFPlayerMsgThread");
            mMsgThread.start();
            mMsgHandler = new TimerMsgHandler(mMsgThread.getLooper(), this);
        }
    }

    private void initNativeSetting(String playUrl)
    {
        // Runs one-time init, then native_setup with a weak reference of the kind the static
        // callbacks unwrap. Options follow, all set before the data source, prepare and start
        // calls.
        initNativeOnce();

        native_setup(new WeakReference<TXFFPlayer>(this));
        native_setLogLevel(FF_LOG_DEBUG);
        // Passes 1 or 0 according to the hardware-decoding flag.
        native_setOption(OPT_CATEGORY_PLAYER, "mediacodec", mEnableHWDec ? 1 : 0);
        native_setOption(OPT_CATEGORY_PLAYER, "opensles", 0);
        native_setOption(OPT_CATEGORY_PLAYER, "overlay-format", SDL_FCC_I420);
        native_setOption(OPT_CATEGORY_PLAYER, "framedrop", 1);
        native_setOption(OPT_CATEGORY_PLAYER, "start-on-prepared", 1);
        native_setOption(OPT_CATEGORY_CODEC, "skip_loop_filter", 0);
        native_setOption(OPT_CATEGORY_CODEC, "skip_frame", 0);
        native_setOption(OPT_CATEGORY_FORMAT, "timeout", 30000000);
        native_setOption(OPT_CATEGORY_FORMAT, "reconnect", 1);
        native_setOption(OPT_CATEGORY_FORMAT, "analyzeduration", 90000000);

        try
        {
            // A failure here is only printed; prepare and start still run.
            native_setDataSource(playUrl, null, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        native_prepareAsync();
        native_start(playUrl);
        // Reapplies mMute to the new native player, so a mute set before start still holds.
        native_setMute(mMute);
    }

    private void reset()
    {
        Log.w(TAG, "reset set_android_surface");
        // Detaches the surface before stop and release, then clears the playing flag and audio
        // focus. The posted main-looper part clears the saved-surface state and removes the
        // listener only if it is still this player, leaving a listener set by anyone else in
        // place.
        native_setVideoSurface(null);
        native_stop();
        native_release();
        mIsPlaying = false;

        abandonAudioFocus();
        if (mEventHandler != null) {
            mEventHandler.post(new Runnable()
            {
                public void run()
                {
                    mLastTextureDestroyed = false;
                    mRequestNewAttach = false;
                    mSavedSurfaceTexture = null;
                    if ((mTextureView != null) && (mTextureView.getSurfaceTextureListener() == TXFFPlayer.this)) {
                        mTextureView.setSurfaceTextureListener(null);
                    }
                }
            });
        }
    }

    private String getErrorMsg(int errorCode) {
        // Codes without a case fall back to the same text as -1007; the caller wraps the result in
        // parentheses inside the error description.
        String result = "未知错误";
        switch(errorCode)
        {
            case -1007:
                result = "未知错误";
                break;
            case -1004:
                result = "IO错误";
                break;
            case 100:
                result = "服务器连接错误";
                break;
            case 200:
                result = "非法";
                break;
            case -110:
                result = "超时";
                break;
            case -10000:
                result = "内部未知错误";
                break;
            case -1010:
                result = "不支持";
                break;
        }

        return result;
    }
    /**
     * Bound to the main looper, so cases can call onPlayEvent and touch views directly; holds the
     * player only weakly.
     */
    private static final class EventHandler extends Handler
    {
        private final WeakReference<TXFFPlayer> playerRef;

        public EventHandler(TXFFPlayer mp, Looper looper) {
            super(looper);
            this.playerRef = new WeakReference<TXFFPlayer>(mp);
        }

        @Override
        public void handleMessage(Message msg) {
            TXFFPlayer player = this.playerRef.get();
            // Drops events once the player is collected or its native handle is 0.
            if ((player == null) || (player.mNativeMediaPlayer == 0L)) {
                Log.w(TAG, "TXFFPlayer went away with unhandled events");
                return;
            }
            switch (msg.what)
            {
                case FFP_MSG_PREPARED:
                    player.mIsPlaying = true;
                    Bundle param = new Bundle();
                    param.putString("EVT_DESCRIPTION", "视频播放开始");
                    player.onPlayEvent(2004, param);
                    break;
                case FFP_MSG_COMPLETED:
                    // Completion counts as a real end only within 1000 ms of the duration. With
                    // duration 60000, position 59500 gives 60500 > 60000, so event 2006 is sent.
                    // Position 58000 gives 59000 <= 60000 and is treated as an interrupted stream.
                    if(player.native_getCurrentPosition() + 1000 <= player.native_getDuration()) {
                        // For play type 3, an interrupted completion still ends normally when the
                        // native HLS check returns 1.
                        if(3 == player.mPlayType && 1 == player.native_check_hls_read_to_eof(player.mPlayUrl)) {
                            Bundle bundle = new Bundle();
                            String desc = "视频播放结束";
                            bundle.putString("EVT_DESCRIPTION", desc);
                            player.onPlayEvent(2006, bundle);
                            break;
                        }

                        // Otherwise one retry is used and MSG_RECONNECT is posted after
                        // mConnectRetryInterval seconds. With no retries left, event -2301 is
                        // sent, which also clears mIsPlaying in onPlayEvent.
                        if (player.mConnectRetryLeftCount > 0) {
                            player.mConnectRetryLeftCount--;
                            Log.w(TAG, "try to start reconnect: " + player.mConnectRetryLeftCount  + " limit: " + player.mConnectRetryCount + " after " + player.mConnectRetryInterval + "s");
                            try
                            {
                                if (player.mMsgHandler != null) {
                                    player.mMsgHandler.sendEmptyMessageDelayed(MSG_RECONNECT, player.mConnectRetryInterval * 1000);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        } else{
                            Bundle v_bundle = new Bundle();
                            String desc = "网络重连失败，视频播放结束";
                            v_bundle.putString("EVT_DESCRIPTION", desc);
                            player.onPlayEvent(-2301, v_bundle);
                        }
                    }
                    else {
                        Bundle v_bundle = new Bundle();
                        String desc = "视频播放结束";
                        v_bundle.putString("EVT_DESCRIPTION", desc);
                        player.onPlayEvent(2006, v_bundle);
                    }
                    break;
                case FFP_MSG_ERROR:
                {
                    Log.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
                    Bundle ERROR_bundle = new Bundle();
                    String desc = "视频播放发生错误(";
                    // arg1 is mapped through getErrorMsg; arg2 only appears in the log.
                    desc += player.getErrorMsg(msg.arg1);
                    desc += ")";
                    ERROR_bundle.putString("EVT_DESCRIPTION", desc);
                    player.onPlayEvent(-2301, ERROR_bundle);
                    return;
                }
                case FFP_MSG_VIDEO_SIZE_CHANGED:
                    // setVideoSize ignores a repeat of the current size, while a SAR change always
                    // notifies.
                    player.setVideoSize(msg.arg1, msg.arg2);
                    break;
                case FFP_MSG_SAR_CHANGED:
                    player.setVideoSar(msg.arg1, msg.arg2);
                    break;
                case FFP_MSG_VIDEO_RENDERING_START:
                    Bundle p_bundle = new Bundle();
                    p_bundle.putString("EVT_DESCRIPTION", "网络接收到首个视频数据包(IDR)");
                    player.onPlayEvent(2003, p_bundle);
                    Log.d(TAG, "FFP_MSG_VIDEO_RENDERING_START:");
                    break;
                case FFP_MSG_BUFFERING_START:
                {
                    // Buffering is reported as 2007 only while playing, so buffering before the
                    // first prepared event emits nothing.
                    if (player.isPlaying()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("EVT_DESCRIPTION", "频缓冲中...");
                        player.onPlayEvent(2007, bundle);
                    }
                    Log.d(TAG, "FFP_MSG_BUFFERING_START:");
                    break;
                }
                case FFP_MSG_BUFFERING_END:
                    Bundle bundle = new Bundle();
                    // Buffering end reports 2004 again, which also makes the hardware view visible
                    // through onPlayEvent.
                    bundle.putString("EVT_DESCRIPTION", "视频播放开始");
                    player.onPlayEvent(2004, bundle);
                    Log.d(TAG, "FFP_MSG_BUFFERING_END:");
                    break;
                case FFP_MSG_BUFFERING_UPDATE:
                    break;
                case FFP_MSG_RECEIVED_DATA:
                    // Any received data restores the full retry budget, so retries count only
                    // consecutive failures.
                    if (player.mConnectRetryLeftCount != player.mConnectRetryCount)
                    {
                        player.mConnectRetryLeftCount = player.mConnectRetryCount;
                        Log.w(TAG, "reset reconnect count : " + player.mConnectRetryLeftCount);
                    }
                    break;
                default:
                    Log.e(TAG, "unhandle FFP_XX_MSG: " + msg.what);
                    break;
            }
        }
    }

    /**
     * Static entry that takes the player as a weak reference and returns quietly if it is null or
     * collected. Events are forwarded in order to the main-looper EventHandler and are dropped
     * before initMsgHandler has created it.
     */
    private static void postEventFromNative(Object weakThiz, int what, int arg1, int arg2, Object obj)
    {
        if (weakThiz == null)
        {
            return;
        }
        TXFFPlayer player = (TXFFPlayer) ((WeakReference) weakThiz).get();
        if (player == null)
        {
            return;
        }
        if ((what == MEDIA_INFO) && (arg1 == MEDIA_INFO_STARTED_AS_NEXT)) {
            // This restart runs on the calling thread, before the event is forwarded.
            player.native_start(player.mPlayUrl);
        }
        if (player.mEventHandler != null)
        {
            Message message = player.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            player.mEventHandler.sendMessage(message);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static String onMediaCodecSelect(TXFFPlayer player, String mimeType, int profile, int level) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }
        if (TextUtils.isEmpty(mimeType))
        {
            return null;
        }
        Log.i(TAG, String.format(Locale.US, "onSelectCodec: mime=%s, profile=%d, level=%d", new Object[] { mimeType, Integer.valueOf(profile), Integer.valueOf(level) }));

        ArrayList<CodecCandidate> candidateList = new ArrayList();
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++)
        {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            Log.d(TAG, String.format(Locale.US, "  found codec: %s", new Object[] { codecInfo.getName() }));
            if (!codecInfo.isEncoder())
            {
                String[] types = codecInfo.getSupportedTypes();
                if (types != null)
                {
                    for (String type : types)
                    {
                        if (!TextUtils.isEmpty(type))
                        {
                            Log.d(TAG, String.format(Locale.US, "    mime: %s", new Object[] { type }));
                            if (type.equalsIgnoreCase(mimeType))
                            {
                                CodecCandidate candidate = CodecCandidate.of(codecInfo, mimeType);
                                if (candidate != null)
                                {
                                    candidateList.add(candidate);
                                    Log.i(TAG, String.format(Locale.US, "candidate codec: %s rank=%d", new Object[] { codecInfo.getName(), Integer.valueOf(candidate.rank) }));
                                    candidate.select(mimeType);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (candidateList.isEmpty())
        {
            return null;
        }
        // pick the candidate with the highest rank
        CodecCandidate finalCandidate = candidateList.get(0);
        Iterator iter = candidateList.iterator();
        CodecCandidate candidate;
        while (iter.hasNext())
        {
            candidate = (CodecCandidate)iter.next();
            if (candidate.rank > finalCandidate.rank)
            {
                finalCandidate = candidate;
            }
        }
        // If even the best rank is below 600, null is returned and no codec name is chosen.
        if (finalCandidate.rank < 600)
        {
            Log.w(TAG, String.format(Locale.US, "unaccetable codec: %s", new Object[] { finalCandidate.codecInfo.getName() }));
            return null;
        }
        Log.i(TAG, String.format(Locale.US, "selected codec: %s rank=%d", new Object[] { finalCandidate.codecInfo.getName(), Integer.valueOf(finalCandidate.rank) }));
        return finalCandidate.codecInfo.getName();
    }

    /**
     * Accepts only a WeakReference; any other object, null, or a collected player gives null.
     */
    private static String onSelectCodec(Object weakThiz, String mimeType, int profile, int level)
    {
        if ((weakThiz == null) || (!(weakThiz instanceof WeakReference))) {
            return null;
        }
        TXFFPlayer player = (TXFFPlayer)((WeakReference)weakThiz).get();
        if (player == null) {
            return null;
        }
        return onMediaCodecSelect(player, mimeType, profile, level);
    }

    /**
     * Returns true for the two handled what codes, and false for any other code or an unusable
     * reference. A TCP connect stores the IP for the net-status timer.
     */
    private static boolean onNativeInvoke(Object weakThiz, int what, Bundle args)
    {
        Log.w(TAG, "onNativeInvoke " + what);
        if ((weakThiz == null) || (!(weakThiz instanceof WeakReference))) {
            return false;
        }
        TXFFPlayer player = (TXFFPlayer)((WeakReference)weakThiz).get();
        if (player == null) {
            return false;
        }
        switch (what)
        {
            case TXAVINJECT_CONCAT_RESOLVE_SEGMENT:
                int segmentIndex = args.getInt("segment_index", -1);
                return true;
            case TXAVINJECT_DID_TCP_CONNECT:
                player.mServerIp = args.getString("ip", "");
                return true;
        }
        return false;
    }

    void setVideoSize(int width, int height)
    {
        // An identical size returns without notifying; onSurfaceTextureAvailable zeroes the fields
        // first to force a notify.
        if ((mVideoWidth == width) && (mVideoHeight == height)) {
            return;
        }
        mVideoWidth = width;
        mVideoHeight = height;

        notifySizeChange();
    }

    void setVideoSar(int num, int den)
    {
        mSarNum = num;
        mSarDen = den;

        notifySizeChange();
    }

    /**
     * Scales width by the SAR and leaves height unchanged: 1440x1080 with SAR 4:3 gives 1440*4/3 =
     * 1920 wide, with integer division truncating. TXRtmpApi gets the values at once, while the
     * Intent is handed to mVideoView.handleMessage on mNotifyHandler's thread.
     */
    private void notifySizeChange() {
        int width = mVideoWidth;
        int height = mVideoHeight;
        if ((mSarNum > 0) && (mSarDen > 0)) {
            width = mVideoWidth * mSarNum / mSarDen;
        }
        final Intent intent = new Intent("com.tencent.rtmp.video.TXHWVideoDecoder.OnVideoSizeChange");
        intent.putExtra("width", width);
        intent.putExtra("height", height);

        TXRtmpApi.notifyVideoResolution(mPlayUrl, width, height);

        mNotifyHandler.post(new Runnable()
        {
            public void run()
            {
                // mVideoView is read when the Runnable runs, so a view cleared in the meantime is
                // skipped.
                if (null != mVideoView)
                    mVideoView.handleMessage(intent);
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        // The first available texture becomes the saved one; later textures are ignored in favour
        // of it.
        if (mSavedSurfaceTexture == null)
        {
            TXLog.w(TAG, "set_android_surface set video surface when onSurfaceTextureAvailable create surface");
            mSavedSurfaceTexture = surface;
        } else
        {
            TXLog.w(TAG, "set_android_surface set video surface when onSurfaceTextureAvailable use old surface");
        }
        // A saved texture that survived destruction is handed back to the view; otherwise the
        // saved texture is attached to the native player.
        if ((mSavedSurfaceTexture != null) && (mLastTextureDestroyed))
        {
            if ((mTextureView != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN))
            {
                mTextureView.setSurfaceTexture(mSavedSurfaceTexture);
            }
        } else {
            attachSurfaceAndInit(mSavedSurfaceTexture);
        }
        // Zeroing the fields before setVideoSize defeats its same-size check, so the old size is
        // re-sent for the new surface.
        int lastVideoWidth = mVideoWidth;
        int lastVideoHeight = mVideoHeight;
        mVideoWidth = (mVideoHeight = 0);
        setVideoSize(lastVideoWidth, lastVideoHeight);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        TXLog.w(TAG, "set_android_surface reset video surface when onSurfaceTextureDestroyed");
        // Marks destruction so the next start or availability callback gives the saved texture
        // back to the view.
        mLastTextureDestroyed = true;

        // If startInternal was waiting for a surface, the saved texture is handed back and the
        // wait flag is cleared.
        if ((mSavedSurfaceTexture != null) && (mRequestNewAttach))
        {
            if ((mTextureView != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN))
            {
                mTextureView.setSurfaceTexture(mSavedSurfaceTexture);
            }
            mRequestNewAttach = false;
        }
        // Under the TextureView contract, true lets the view release the texture. False is
        // returned whenever a texture is saved, which keeps it alive for reattachment.
        return mSavedSurfaceTexture == null;
    }

    private native void native_start(String url);

    private native void native_stop();

    private native void native_pause();

    private native void native_release();

    private native void native_seekTo(long msec);

    private native void native_prepareAsync();

    public native void native_setVideoSurface(Surface surface);

    private native void native_setMute(boolean mute);

    private native void native_setup(Object weakRef);

    private native void native_finalize();

    private native void native_message_loop(Object weakRef);

    private native boolean native_isPlaying();

    private native long native_getDuration();

    private native long native_getCurrentPosition();

    /**
     * native_setOption is overloaded for string and long values; initNativeSetting uses only the
     * long form.
     */
    private native void native_setOption(int category, String type, String option);

    private native void native_setOption(int category, String type, long option);

    private native void native_netStatusNotify(int videoWidth, int videoHeight, String serverIP);

    private native float native_getPropertyFloat(int id, float defaultValue);

    private native long native_getPropertyLong(int id, long defaultValue);

    private native void native_init();

    private native void native_setLogLevel(int level);

    /**
     * initNativeSetting catches every declared exception and continues with prepare.
     */
    private native void native_setDataSource(String path, String[] keys, String[] values)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    /**
     * Only a return of 1 is tested by the caller, and it then ends play type 3 normally.
     */
    private native int native_check_hls_read_to_eof(String path);
}

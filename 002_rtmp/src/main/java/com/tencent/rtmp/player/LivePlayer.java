/*
 * Plays one live stream through the native TXRtmpApi layer, with the stream URL in mPlayUrl as the
 * key for every native call. The player registers itself as the native play listener. It posts
 * each play and network event to the main looper, where it shows or resizes the TextureRenderer,
 * restarts without hardware decoding on two event codes, and ends recording before passing the
 * event to the app's listener. Recording runs from startRecord to stopRecord: a PlayRecord is fed
 * by the record* methods only while mRecording is set. Its completion and progress reach the
 * record listener on the main thread.
 */
package com.tencent.rtmp.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.VideoSizeTracker;
import com.tencent.rtmp.monitor.CpuUsageMonitor;
import com.tencent.rtmp.ugc.TXRecordCommon;
import com.tencent.rtmp.ugc.recorder.PlayRecord;
import com.tencent.rtmp.ugc.recorder.RecordBase;
import com.tencent.rtmp.video.SnapshotHelper;
import com.tencent.rtmp.video.TextureRenderer;

public class LivePlayer implements ITXLivePlayListener, TXRtmpApi.SurfaceTextureListener {
    private static final String TAG = "TXMediaPlayer";

    /**
     * Limits enforced by setConnectRetryCount and setConnectRetryInterval; the interval limits are
     * in seconds.
     */
    private final int MAX_CONNECT_RETRY_COUNT = 10;
    private final int DEFAULT_CONNECT_RETRY_COUNT = 3;
    private final int MIN_CONNECT_RETRY_COUNT = 1;
    private final int MAX_CONNECT_RETRY_INTERVAL_S = 30;
    private final int MIN_CONNECT_RETRY_INTERVAL_S = 3;

    protected Context mAppContext;

    protected int mPlayType;

    /**
     * Holds its initial value until start, so native calls made before start use that value as the
     * stream key.
     */
    protected String mPlayUrl;

    private PlayRecord mVideoRecord;
    private boolean mRecording;

    protected int mCurrentPlaybackTime;

    protected Handler mNotifyHandler;

    protected boolean mIsPlaying;

    protected TextureRenderer mVideoRender;
    protected Surface mSurface;
    protected boolean mEnableHWDec;

    protected ITXLivePlayListener mListener;
    TXRecordCommon.ITXVideoRecordListener mVideoRecordListener;
    protected CpuUsageMonitor mVcSystemInfo = new CpuUsageMonitor();

    protected int mConnectRetryCount = DEFAULT_CONNECT_RETRY_COUNT;
    protected int mConnectRetryLeftCount = DEFAULT_CONNECT_RETRY_COUNT;
    protected int mConnectRetryInterval = MIN_CONNECT_RETRY_INTERVAL_S;

    public LivePlayer(Context context, boolean bEHWDec) {
        mPlayType = 0;
        mPlayUrl = "";
        mCurrentPlaybackTime = 0;
        mIsPlaying = false;
        mEnableHWDec = false;

        mAppContext = context;
        mRecording = false;
        mListener = null;

        mEnableHWDec = bEHWDec;
        // Every event and record callback is posted through this handler, so app listeners always
        // run on the main thread.
        mNotifyHandler = new Handler(mAppContext.getMainLooper());
    }

    public void setPlayType(int type) {
        mPlayType = type;
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        // Registers this player, not the given listener, with the native layer, so events pass
        // through the handling in onPlayEvent first.
        mListener = listener;
        if (mListener != null) {
            TXRtmpApi.addPlayListener(mPlayUrl, this);
        } else {
            TXRtmpApi.delPlayListener(mPlayUrl);
        }
    }

    public void setRecordListener(TXRecordCommon.ITXVideoRecordListener listener) {
        mVideoRecordListener = listener;
    }

    public void setConnectRetryCount(int count) {
        // Accepts 1 to 10; for example 0 or 11 falls back to 3, while 5 is kept.
        if (count > MAX_CONNECT_RETRY_COUNT || count <= 0) {
            Log.e(TAG, "rtmpsdk flv set ConnectRetryCount out of range! set cout is " + count);
            count = DEFAULT_CONNECT_RETRY_COUNT;
        }
        mConnectRetryCount = count;
    }

    public void setConnectRetryInterval(int interval) {
        // Accepts 3 to 30 seconds; for example 2 or 45 falls back to 3.
        if (interval > MAX_CONNECT_RETRY_INTERVAL_S || interval < MIN_CONNECT_RETRY_INTERVAL_S) {
            Log.e(TAG, "rtmpsdk flv set ConnectRetryInterval out of range! set interval is " + interval);
            interval = MIN_CONNECT_RETRY_INTERVAL_S;
        }
        mConnectRetryInterval = interval;
    }

    public void setHWDec(boolean isEnabled) {
        mEnableHWDec = isEnabled;
        Log.w(TAG, "vrender set hw dec flag: " + isEnabled);
        TXRtmpApi.enableHardwareDecode(mPlayUrl, mEnableHWDec);
        if (mVideoRender != null) {
            mVideoRender.setHwDecode(mEnableHWDec);
        }
        // The renderer listener is attached only when enabling; disabling leaves any listener
        // already set.
        if (mEnableHWDec && mVideoRender != null) {
            mVideoRender.setListener(this);
        }
    }

    public void setMute(boolean mute) {
    }

    public void setVideoRender(TextureRenderer vr) {
        // Until start runs, the renderer receives the initial URL; start then sets the real one.
        mVideoRender = vr;
        if (mVideoRender != null) {
            mVideoRender.setListener(this);
            mVideoRender.setHwDecode(mEnableHWDec);
            mVideoRender.setStreamUrl(mPlayUrl);
        }
    }

    public void setSurface(Surface view) {
        mSurface = view;
    }

    public int start(String playUrl) {

        // The renderer and the native listener are bound to the new URL before playback starts, so
        // the earliest events and frames are not missed. Always returns 0.
        if (mVideoRender != null) {
            mVideoRender.setStreamUrl(playUrl);
            mVideoRender.setListener(this);
        }
        TXRtmpApi.addPlayListener(playUrl, this);
        TXRtmpApi.startPlay(playUrl, mPlayType);

        mIsPlaying = true;

        mPlayUrl = playUrl;

        // A recording of the earlier stream is finished, as stop() does, before the flag clears.
        if (mRecording && mVideoRecord != null) {
            mVideoRecord.stop(true);
        }
        mRecording = false;
        return 0;
    }

    public void stop() {
        // The listener is removed before playback stops, so no late event reaches onPlayEvent. Any
        // open recording is then closed.
        mIsPlaying = false;
        TXRtmpApi.delPlayListener(mPlayUrl);
        TXRtmpApi.stopPlay(mPlayUrl);
        if (mRecording && mVideoRecord != null) {
            mVideoRecord.stop(true);
            mRecording = false;
        }

        if (mVideoRender != null) {
            mVideoRender.setListener((TXRtmpApi.SurfaceTextureListener) null);
        }
    }

    public void pause() {
        // pause and resume map to stop and start on the same URL; resume restarts the stream from
        // the native layer.
        if (mIsPlaying) {
            stop();
        }
        mIsPlaying = false;
    }

    public void resume() {
        if (!mIsPlaying) {
            start(mPlayUrl);
        }
        mIsPlaying = true;
    }

    public void seek(long playTime) {
        Log.e(TAG, "play type[" + mPlayType + "] not support seek");
    }

    public boolean isPlaying() {
        // Needs both the local flag and the native state; after a -2301 event the flag is cleared
        // even if the native side still reports playing.
        return mIsPlaying && TXRtmpApi.isPlaying(mPlayUrl);
    }

    public void onVideoData(byte[] data, int frameType, int width, int height, int rotation, long timeStamp) {
    }

    public void recordAac(byte[] data, int sampleRate, int channels, long timeStamp) {
        if (mRecording && mVideoRecord != null) {
            try {
                mVideoRecord.writeAac(data, sampleRate, channels, timeStamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void recordPcm(byte[] data, int sampleRate, int channels, long timeStamp) {
        if (mRecording && mVideoRecord != null) {
            try {
                mVideoRecord.writePcm(data, sampleRate, channels, timeStamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the data, frame type and timestamp reach the recorder; len, fmt and size are ignored.
     * Exceptions are printed and dropped so the frame path continues.
     */
    public void recordH264(byte[] data, int frameType, int len, int fmt, int size, long timeStamp) {
        if (mRecording && mVideoRecord != null) {
            try {
                mVideoRecord.writeH264(data, frameType, timeStamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns -1 if a recording is running, or -2 if the type is not 1, the context is null or the
     * recorder cannot be built.
     */
    public int startRecord(final int record_type) {
        if (mRecording) {
            TXLog.e(TAG, "startRecord: there is existing uncompleted record task");
            return -1;
        }

        if (initVideoRecorder(record_type) != 0 || mVideoRecord == null) {
            TXLog.e(TAG, "startRecord: init videoRecord failed");
            return -2;
        }

        mVideoRecord.setRecordListener(new RecordBase.RecordListener() {
            @Override
            public void onComplete(int err, String videoPath, String coverPath) {
                TXLog.d(TAG, "record video result: err = " + err);
                mNotifyHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TXRecordCommon.TXRecordResult result = new TXRecordCommon.TXRecordResult();
                        // An err of 0 yields retCode 0 with both paths; any other value yields
                        // retCode -1 without paths.
                        if (err == 0) {
                            result.retCode = 0;
                            result.descMsg = "record success";
                            result.videoPath = videoPath;
                            result.coverPath = coverPath;
                        } else {
                            result.retCode = -1;
                            result.descMsg = "record video failed";
                        }
                        if (mVideoRecordListener != null) {
                            mVideoRecordListener.onRecordComplete(result);
                        }
                    }
                });
            }

            @Override
            public void onProgress(long duration) {
                mNotifyHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mVideoRecordListener != null) {
                            mVideoRecordListener.onRecordProgress(duration);
                        }
                    }
                });
            }
        });
        // The flag is set only after the recorder has started, so record* calls made before that
        // are dropped.
        mVideoRecord.start();
        mRecording = true;
        return 0;
    }

    public int stopRecord() {
        if (!mRecording) {
            TXLog.e(TAG, "stopRecord: no recording task exist");
            return -1;
        }

        if (mVideoRecord == null) {
            TXLog.e(TAG, "stopRecord: uninited videoRecorder");
            return -2;
        }

        mVideoRecord.stop(true);
        // Releasing the recorder means the next startRecord builds a new one for the current URL.
        mVideoRecord = null;
        mRecording = false;
        return 0;
    }

    private int initVideoRecorder(int record_type) {
        // Uses 480x640 unless the native layer reports at least two size values for the stream;
        // for example, {1280, 720} records at 1280x720.
        int video_width = 480;
        int video_height = 640;
        int[] videoSize = TXRtmpApi.getVideoSizeByStreamUrl(mPlayUrl);
        if (videoSize != null && videoSize.length >= 2) {
            video_width = videoSize[0];
            video_height = videoSize[1];
        }

        switch (record_type) {
            case 1:
                // With a null context this still returns 0, leaving mVideoRecord null;
                // startRecord's null check then reports -2.
                mVideoRecord = mAppContext == null ? null : new PlayRecord(mAppContext, mPlayUrl, video_width, video_height);
                return 0;
            default:
                return -1;
        }
    }

    public void snapshot() {
        // With no renderer, a null view is passed to the capture helper.
        SnapshotHelper.captureFrame(mVideoRender == null ? null : mVideoRender.getVideoView());
    }

    @Override
    public void onSurfaceTextureReady(SurfaceTexture st, int w, int h) {
    }

    // TXLivePlayListener start
    @Override
    public void onPlayEvent(final int event, final Bundle param) {
        // All handling runs on the main thread in arrival order, so renderer calls and the restart
        // never race each other.
        mNotifyHandler.post(new Runnable() {
            @Override
            public void run() {
                if (event == 2003 && mVideoRender != null) {
                    mVideoRender.show();
                }
                if (event == 2009 && mVideoRender != null) {
                    // Width and height come from EVT_PARAM1 and EVT_PARAM2; a missing key gives 0.
                    int width = param.getInt("EVT_PARAM1", 0);
                    int height = param.getInt("EVT_PARAM2", 0);
                    mVideoRender.setRenderSize(width, height);
                }

                // 关闭硬解后重新开始播放
                if (event == 2106 || event == 2108) {
                    // Stopping first removes the native listener, start re-adds it with hardware
                    // decoding off. The return means the app listener never sees these two events.
                    stop();
                    setHWDec(false);
                    start(mPlayUrl);
                    return;
                }

                // Events -2301 and 2103 end any open recording, which then reports completion
                // through the record listener.
                if (mRecording && mVideoRecord != null && (event == -2301 || event == 2103)) {
                    stopRecord();
                }

                if (mListener != null) {
                    if (event == -2301) {
                        // The flag is cleared only when an app listener is set, because this check
                        // sits inside that branch.
                        mIsPlaying = false;
                    }
                    mListener.onPlayEvent(event, param);
                }
            }
        });
    }

    @Override
    public void onNetStatus(final Bundle status) {
        mNotifyHandler.post(new Runnable() {
            @Override
            public void run() {
                // Every status bundle gets CPU_USAGE added before it reaches the app listener.
                status.putString("CPU_USAGE", mVcSystemInfo.getCpuUsage());
                if (mEnableHWDec) {
                    if (mPlayType == 0 || mPlayType == 1 || mPlayType == 2) {
                        int video_width = status.getInt("VIDEO_WIDTH");
                        int video_height = status.getInt("VIDEO_HEIGHT");
                        VideoSizeTracker.VideoSize vs = VideoSizeTracker.getVideoSize(mPlayUrl);
                        if (vs != null) {
                            // Tracker sizes override the bundle only when positive; for example, a
                            // bundle of 0x0 with a tracked 1280x720 reports 1280x720, while a
                            // tracked width of 0 keeps the bundle width.
                            video_width = vs.width > 0 ? vs.width : video_width;
                            video_height = vs.height > 0 ? vs.height : video_height;
                        }
                        status.putInt("VIDEO_WIDTH", video_width);
                        status.putInt("VIDEO_HEIGHT", video_height);
                    }
                }

                if (mListener != null) {
                    mListener.onNetStatus(status);
                }
            }
        });
    }
    // TXLivePlayListener end
}

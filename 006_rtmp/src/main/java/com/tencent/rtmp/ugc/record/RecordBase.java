/*
 * Runs a recording session around a muxer on a dedicated handler thread. Listener changes, format
 * changes, and start and stop requests are posted there as runnables, so they run in call order.
 * startRecording builds mp4 and jpg paths that share a timestamp and starts the muxer. onFormat
 * sets track formats, and onFrame adds samples and throttles progress reports. stopRecording stops
 * the muxer, saves a frame of the finished file as the cover, and reports the result. onFrame is
 * not posted; it runs on whatever thread calls it.
 */
package com.tencent.rtmp.ugc.record;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.rtmp.TXLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 封装了视频录制状态控制和视频合成功能
 */

public class RecordBase implements CaptureBase.CaptureCallback {

    /**
     * Holds the application context.
     */
    protected Context          appContext;
    /**
     * Created in startRecording and set to null in stopRecording, so each session gets a new muxer
     * for its new path.
     */
    protected RecordMuxer      muxer         = null;          // 视频合成类

    /**
     * Started in the constructor and quit only in finalize.
     */
    private   HandlerThread    recordThread  = null;          // 视频合成主线程

    protected Handler            handler    = null;

    protected RecordListener   listener;

    /**
     * Presentation time of the last progress report, used to throttle onProgress.
     */
    protected long              lastTimestampUs = 0;          // 上次进度回调的时间戳

    private   String             videoPath     = null;         // 录制文件路径
    private   String             coverPath     = null;         // 录制文件封面路径


    public RecordBase(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        recordThread = new HandlerThread("UGCRecordThread");
        recordThread.start();
        handler = new Handler(recordThread.getLooper());
    }

    /**
     * 设置录制进度与结果事件回调
     * @param listener 事件回调
     */
    public final void setRecordListener(final RecordListener listener) {
        // The listener is assigned on the record thread, so it takes effect in order with start
        // and stop requests that are already queued.
        postToRecordThread(new Runnable() {
            @Override
            public void run() {
                RecordBase.this.listener = listener;
            }
        });
    }

    /**
     * Lets the capture side queue its own work on the same thread.
     */
    @Override
    public final void post(Runnable runnable) {
        postToRecordThread(runnable);
    }

    @Override
    public final void onFormat(final int trackIndex, final MediaFormat format) {
        // A format that arrives before startRecording's runnable has created the muxer is dropped.
        postToRecordThread(new Runnable() {
            @Override
            public void run() {
                if (muxer != null) {
                    muxer.setTrackFormat(trackIndex, format);
                }
            }
        });
    }

    /**
     * 开始合成
     */
    public void startRecording() {
        postToRecordThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The stamp is truncated to whole seconds and "000" is appended to get
                    // milliseconds: 12345678 ms becomes "12345" and then 12345000. Two starts in
                    // the same second therefore get the same file names.
                    String stamp = String.valueOf(System.currentTimeMillis() / 1000);
                    String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(Long.valueOf(stamp+"000")));
                    String basePath;
                    // The external Movies directory is used if storage is mounted or not
                    // removable; otherwise the internal files directory is used.
                    if ("mounted".equals(Environment.getExternalStorageState())
                            || !Environment.isExternalStorageRemovable()) {
                        basePath = appContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath();
                    } else {
                        basePath = appContext.getFilesDir().getPath();
                    }
                    String videoName = String.format("TXUGC_%s.mp4", date);
                    videoPath = new File(basePath, videoName).getAbsolutePath();
                    String coverName = String.format("TXUGC_%s.jpg", date);
                    coverPath = new File(basePath, coverName).getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // lastTimestampUs is reset so progress starts fresh for the new file.
                try {
                    if (muxer == null) {
                        muxer = new RecordMuxer(videoPath);
                    }
                    muxer.start();
                    lastTimestampUs = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    TXLog.e("TXUGCRecord", "record: start muxier error");
                }
            }
        });
    }

    /**
     * 结束合成
     * @param success 成功标志
     */
    public void stopRecording(final boolean success) {
        postToRecordThread(new Runnable() {
            @Override
            public void run() {
                if (muxer != null) {
                    muxer.requestStop();
                    muxer = null;
                }

                // 提取本地视频封面图，并存储

                try {
                    // An existing cover at coverPath is deleted, then rewritten as a JPEG at
                    // quality 100.
                    File file = new File(videoPath);
                    if (!file.exists()) {
                        TXLog.w("TXUGCRecord", "record: video file is not exists when record finish");
                    } else {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                        retriever.setDataSource(videoPath);

                        Bitmap bitmap = retriever.getFrameAtTime();

                        File vcover = new File(coverPath);
                        if (vcover.exists()) {
                            vcover.delete();
                        }

                        FileOutputStream out = new FileOutputStream(vcover);

                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A callback fires only when success is true: retCode 0 if both the video and the
                // cover exist, otherwise -1. With success false, no onFinish is sent.
                if (success && listener != null) {

                    try {
                        File videoF = new File(videoPath);
                        File coverF = new File(coverPath);

                        if (videoF.exists() && coverF.exists()) {
                            listener.onFinish(0, videoPath, coverPath);
                        } else
                            listener.onFinish(-1, videoPath, coverPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Every sample goes to the muxer if one exists. Track 0 reports progress at most once per
     * 200000 us. For example, with the last report at 0, a frame at 150000 is skipped, a frame at
     * 210000 reports 210 ms, and the next report needs at least 410000.
     */
    @Override
    public void onFrame(int trackIndex, ByteBuffer bb, MediaCodec.BufferInfo bi, int timescale) {
        if (muxer != null) {
            muxer.addSample(new RecordMuxer.MuxSample(trackIndex, bb, bi));
        }

        if (listener != null && trackIndex == 0 && bi.presentationTimeUs >= lastTimestampUs + 200000) {
            lastTimestampUs = bi.presentationTimeUs;
            listener.onProgress(bi.presentationTimeUs / 1000);
        }
    }

    /**
     * quitSafely still runs queued runnables that are already due before the thread ends.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void finalize() throws Throwable {
        try {
            if (recordThread != null) {
                recordThread.quitSafely();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            super.finalize();
        }
    }

    /**
     * Work is silently dropped if handler is null.
     */
    protected final void postToRecordThread(Runnable work) {
        try {
            if (handler != null) {
                handler.post(work);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A mutable holder shared with the capture class. When recordMode is 0 or more, that class
     * overwrites resolution, bitrate and fps.
     */
    public static final class RecordParams {
        public int      recordMode 	        = -1;          // 录制模式
        public int      resolution 	        = -1;          // 分辨率     0:360*640   1:540*960  2:720*1280
        public int      fps                 = 0;           // 帧率
        public int      bitrate             = 0;           // 码率
        public int      quality             = 0;           // 清晰度
        public int      gop			        = 0;           // 关键帧间隔
        public Bitmap   pauseImage          = null;        // 视频暂停后显示的图片
        public int      beautyLevel 	    = 0;
        public int      whiteningLevel 	    = 0;
        public Bitmap   watermark           = null;        // 水印图片
        public float    filterMix           = 0.5f;        // 混合度
        public boolean  frontCamera         = true;        // 是否使用前置摄像头
        public boolean  mirror              = false;       // 是否开启镜像
    }

    /**
     * onFinish is called on the record thread. onProgress is called on the thread that calls
     * onFrame.
     */
    public interface RecordListener {
        /**
         * 录制过程事件回调
         * @param timestamp 时间戳
         */
        void onProgress(long timestamp);

        /**
         * 录制完成事件回调
         * @param retCode 录制结果，0成功，-1失败
         * @param videoPath 视频文件路径
         * @param coverPath 封面图路径
         */
        void onFinish(int retCode, String videoPath, String coverPath);
    }
}

/*
 * Adapts ugc.record.RecordBase to the names this package uses. start, stop and postTask forward to
 * the base's recording thread and controls, and encoded frames pass through an overridable
 * onEncodedData hook. The two listener types are wrapped in layers so that each one reaches the
 * base's RecordListener.
 */
package com.tencent.rtmp.ugc.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;

import com.tencent.rtmp.ugc.TXRecordCommon;

import java.nio.ByteBuffer;

/**
 * 录制基类：录制线程、MP4合成与结果回调都由 ugc.record.RecordBase 完成，这里给出本包使用的名字
 */
public class RecordBase extends com.tencent.rtmp.ugc.record.RecordBase {
    protected Context context;
    protected String outputPath;
    protected long lastProgressTs = 0;

    public RecordBase(Context context) {
        super(context);
        // appContext is the base class's field, filled by its constructor, so it can only be read
        // after super.
        this.context = appContext;
    }

    protected final void postTask(Runnable task) {
        postToRecordThread(task);
    }

    public void start() {
        startRecording();
    }

    /**
     * zip reaches stopRecording unchanged.
     */
    public void stop(boolean zip) {
        finishStop(zip);
    }

    /**
     * Final so that a subclass that overrides stop can still reach the base's stopRecording.
     */
    protected final void finishStop(boolean zip) {
        stopRecording(zip);
    }

    /**
     * Empty hook; nothing in this class calls it.
     */
    protected void initMuxer() {
    }

    /**
     * Final so every frame passes through onEncodedData; the rate argument is dropped here.
     */
    @Override
    public final void onFrame(int type, ByteBuffer buffer, MediaCodec.BufferInfo info, int rate) {
        onEncodedData(type, buffer, info);
    }

    /**
     * Subclasses may override this to inspect or redirect frames; this default hands them back to
     * the base with a rate of 0.
     */
    public void onEncodedData(int type, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        super.onFrame(type, buffer, info, 0);
    }

    /**
     * Wraps the package listener in the base class's listener, mapping onFinish to onComplete.
     */
    public final void setRecordListener(final RecordListener l) {
        setRecordListener(new com.tencent.rtmp.ugc.record.RecordBase.RecordListener() {
            @Override
            public void onProgress(long ms) {
                l.onProgress(ms);
            }

            @Override
            public void onFinish(int retCode, String videoPath, String coverPath) {
                l.onComplete(retCode, videoPath, coverPath);
            }
        });
    }

    /**
     * Adds one more layer on top of the RecordListener overload, building a TXRecordResult from
     * the error code, where 0 means success.
     */
    public final void setRecordListener(final ITXCameraRecordListener l) {
        setRecordListener(new RecordListener() {
            @Override
            public void onProgress(long ms) {
                l.onRecordProgress(ms);
            }

            @Override
            public void onComplete(int err, String videoPath, String coverPath) {
                TXRecordCommon.TXRecordResult result = new TXRecordCommon.TXRecordResult();
                result.retCode = err;
                result.descMsg = err == 0 ? "record success" : "record video failed";
                result.videoPath = videoPath;
                result.coverPath = coverPath;
                l.onRecordComplete(result);
            }
        });
    }

    public interface RecordListener {
        void onComplete(int err, String videoPath, String coverPath);

        void onProgress(long ms);
    }

    public interface ITXCameraRecordListener {
        void onRecordProgress(long ms);

        void onRecordComplete(TXRecordCommon.TXRecordResult result);
    }

    public static class RecordConfig {
        public int qualityPreset = -1;
        public int videoQuality = 1;
        public int bitrate = 1800;
        public int fps = 20;
        public boolean frontCamera = true;
        public int renderMode;
        public int renderRotation;
        public int orientation = 1;
        public boolean enableEffects;
        public int beautyLevel;
        public int whiteningLevel;
        public int eyeScaleLevel;
        public int faceScaleLevel;
        public Bitmap watermark;
        public int watermarkX;
        public int watermarkY;
        public float watermarkAlpha = 1f;
        public boolean torch;
    }
}

/*
 * Holds the types an app uses for UGC recording: a listener for progress and the finished result,
 * the result record itself, and two configs. One config picks a quality; the other sets
 * resolution, frame rate and bitrate directly. Both carry a watermark and the camera choice.
 */
package com.tencent.rtmp.ugc;

import android.graphics.Bitmap;

import com.tencent.rtmp.TXLivePusher;

/**
 * UGC录制相关的回调接口与配置参数
 */
public class TXRecordCommon {
    public interface ITXVideoRecordListener {
        void onRecordProgress(long milliSecond);

        void onRecordComplete(TXRecordResult result);
    }

    /**
     * Background music notifications; they come from the recorder's audio thread.
     */
    public interface ITXBGMNotify extends TXLivePusher.OnBGMNotify {
    }

    /**
     * retCode 0 comes with descMsg "record success"; any other value comes with "record video
     * failed".
     */
    public static class TXRecordResult {
        public int retCode;
        public String descMsg;
        public String videoPath;
        public String coverPath;
    }

    public static class TXUGCSimpleConfig {
        public int videoQuality = 1;
        public Bitmap watermark;
        public int watermarkX;
        public int watermarkY;
        public boolean isFront = true;
    }

    public static class TXUGCCustomConfig {
        public int videoResolution = 1;
        public int videoFps = 20;
        public int videoBitrate = 1600;
        public Bitmap watermark;
        public int watermarkX;
        public int watermarkY;
        public boolean isFront = true;
    }
}

package com.tencent.rtmp;

import android.graphics.Bitmap;

/**
 * Push settings of part 005's publisher, applied through TXRtmpApi.setPublishConfig. Bitrates are
 * in kbps, the GOP and retry interval in seconds. mHardwareAccel is 0 off, 1 on, 2 auto.
 */
public class TXLivePushConfig
{
    // Bit 0x1: the app supplies audio (no microphone); 0x2: the app supplies video (no camera);
    // 0x4 / 0x8: load an audio / video pre-process library.
    public int     mCustomModeType          = 0;

    /**
     * Beauty, whitening, eye and face levels are read by the publisher when the preview starts.
     */
    public int     mBeautyLevel             = 0;
    public int     mWhiteningLevel          = 0;
    public int     mEyeScaleLevel           = 0;
    public int     mFaceSlimLevel           = 0;

    // Side of the home button: 0 and 2 give landscape, 1 and 3 portrait (1 = home at the bottom).
    public int     mHomeOrientation         = 1;

    // 0 192x336, 1 272x480, 2 368x640, 3 544x960, 4 720x1280, 5 336x192, 6 480x272, 7 640x368,
    // 8 960x544, 9 1280x720, 10 320x480.
    public int     mVideoResolution         = 2;
    public int     mVideoFPS                = 20;
    /**
     * GOP length in seconds.
     */
    public int     mVideoEncodeGop          = 3;

    // mVideoBitrate is used as is unless mAutoAdjustBitrate is set; then the encoder moves
    // between mMinVideoBitrate and mMaxVideoBitrate.
    public int     mVideoBitrate            = 700;
    public int     mMinVideoBitrate         = 400;
    public int     mMaxVideoBitrate         = 800;
    public boolean mAutoAdjustBitrate       = false;
    public int     mAutoAdjustStrategy      = 0;

    /**
     * The publisher may rewrite this field: screen capture sets 1, and a failed hardware encode
     * sets 0. Read it back instead of assuming the value that was set.
     */
    public int     mHardwareAccel           = 0;
    public boolean mEnableVideoHardEncoderMainProfile = false;
    public boolean mFrontCamera             = true;
    public boolean mTouchFocus              = true;
    public boolean mVideoEncoderXMirror     = false;
    public boolean mEnableScreenCaptureAutoRotate = true;
    public boolean mEnableHighResolutionCapture = false;

    // Sample rate in Hz; 0 means 48000.
    public int     mAudioSample             = 48000;
    /**
     * Channel count, as sent to the engine with the sample rate (48000 1 16).
     */
    public int     mAudioChannels           = 1;
    public boolean mEnableANS               = false;
    public boolean mEnableAec               = false;
    public boolean mEnableLinkMic           = false;
    public boolean mEnablePureAudioPush     = false;

    /**
     * mWatermarkX and mWatermarkY go to the engine unchanged, together with the bitmap's width and
     * height.
     */
    public Bitmap  mWatermark               = null;
    public int     mWatermarkX              = 0;
    public int     mWatermarkY              = 0;

    /**
     * Connection retries, with mConnectRetryInterval in seconds between them.
     */
    public int     mConnectRetryCount       = 3;
    public int     mConnectRetryInterval    = 3;

    // While paused: how long (seconds) and at what frame rate filler video is sent.
    // mPauseFlag bit 0x1 pauses video, bit 0x2 pauses audio.
    public int     mPauseTime               = 300;
    public int     mPauseFps                = 10;
    public int     mPauseFlag               = 3;

    /**
     * These are used only when mCustomModeType has bit 0x4 or 0x8 set; each library name goes with
     * the function name below it.
     */
    public String  mVideoPreProcessLibrary  = null;
    public String  mVideoPreProcessFuncName = null;
    public String  mAudioPreProcessLibrary  = null;
    public String  mAudioPreProcessFuncName = null;

    /**
     * The setters store their argument as is, with no range check.
     */
    public void setFrontCamera(boolean front)
    {
        mFrontCamera = front;
    }

    public void setVideoEncoderXMirror(boolean mirror)
    {
        mVideoEncoderXMirror = mirror;
    }

    public void setBeautyFilter(int beautyLevel, int whiteningLevel)
    {
        mBeautyLevel = beautyLevel;
        mWhiteningLevel = whiteningLevel;
    }

    public void setEyeScaleLevel(int level)
    {
        mEyeScaleLevel = level;
    }

    public void setFaceSlimLevel(int level)
    {
        mFaceSlimLevel = level;
    }

    public void enableAEC(boolean enable)
    {
        mEnableAec = enable;
    }

    public void enablePureAudioPush(boolean enable)
    {
        mEnablePureAudioPush = enable;
    }

    public void setHardwareAcceleration(int mode)
    {
        mHardwareAccel = mode;
    }

    public void enableVideoHardEncoderMainProfile(boolean enable)
    {
        mEnableVideoHardEncoderMainProfile = enable;
    }

    /**
     * This is an index into the table above mVideoResolution.
     */
    public void setVideoResolution(int resolution)
    {
        mVideoResolution = resolution;
    }

    public void setAutoAdjustBitrate(boolean enable)
    {
        mAutoAdjustBitrate = enable;
    }

    public void setAutoAdjustStrategy(int strategy)
    {
        mAutoAdjustStrategy = strategy;
    }

    public void setMinVideoBitrate(int bitrate)
    {
        mMinVideoBitrate = bitrate;
    }

    public void setMaxVideoBitrate(int bitrate)
    {
        mMaxVideoBitrate = bitrate;
    }

    public void setVideoFPS(int fps)
    {
        mVideoFPS = fps;
    }

    public void setVideoBitrate(int bitrate)
    {
        mVideoBitrate = bitrate;
    }
}

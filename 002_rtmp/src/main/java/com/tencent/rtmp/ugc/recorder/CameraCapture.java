/*
 * Turns camera frames into encoded video for a recording. The constructor settles the encode size
 * and writes it into the shared RecordConfig; with a quality preset it also sets the quality
 * level, bitrate and fps there. startPreview binds the beauty surface view of a TXCloudVideoView
 * and configures it from those values, and start attaches videoCallback so that encoded output
 * flows into dispatchFormat and dispatchFrame. Every later call acts on the preview reference, so
 * startPreview has to run before start for encoding to be wired, and after stopPreview the setters
 * only update config. The setters write config first and then push the value to a live preview.
 */
package com.tencent.rtmp.ugc.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ugc.record.CaptureBase;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.video.CameraPreviewView;
import com.tencent.rtmp.video.CameraManager;
import com.tencent.rtmp.video.TXVideoSoftEncoder;

import java.nio.ByteBuffer;

/**
 * 使用 Camera 编码的方案
 */
public final class CameraCapture extends CaptureBase
{
    private static final String TAG = "TXCameraCapture";

    /**
     * Null until startPreview runs and again after stopPreview; every method that drives the
     * camera checks it first.
     */
    private CameraPreviewView         preview      = null;
    private TXVideoSoftEncoder        softEncoder  = null;
    String                            filterPath   = "";
    String                            greenScreenFile = null;
    private Bitmap                    watermark    = null;
    /**
     * The caller's RecordConfig object, changed in place by the constructor and the setters, so
     * the caller sees the chosen quality, bitrate and fps.
     */
    RecordBase.RecordConfig           config;
    /**
     * Encode size in pixels, given as width by height in portrait order; the constructor always
     * overwrites these defaults.
     */
    int                               encodeWidth  = 540;
    int                               encodeHeight = 960;

    /**
     * Example: qualityPreset 2 sets videoQuality 4, 720x1280, bitrate 2400 and fps 15, replacing
     * whatever the caller supplied. With a negative qualityPreset and videoQuality 4, only the
     * size becomes 720x1280, and bitrate and fps stay as given.
     */
    public CameraCapture(Context context, CaptureBase.CaptureCallback captureConfig, RecordBase.RecordConfig recordConfig)
    {
        super(context, captureConfig);
        config = recordConfig;

        // 使用预设档位时，由档位决定清晰度、分辨率、码率和帧率
        if (config.qualityPreset >= 0) {
            // Any preset above 2 falls to default and gets the same values as preset 1.
            switch (config.qualityPreset) {
            case 0:
                config.videoQuality = 2;
                encodeWidth = 360;
                encodeHeight = 640;
                config.bitrate = 600;
                break;
            case 1:
                config.videoQuality = 3;
                encodeWidth = 540;
                encodeHeight = 960;
                config.bitrate = 1800; // 540p的码率
                break;
            case 2:
                config.videoQuality = 4;
                encodeWidth = 720;
                encodeHeight = 1280;
                config.bitrate = 2400;
                break;
            default:
                config.videoQuality = 3;
                encodeWidth = 540;
                encodeHeight = 960;
                config.bitrate = 1800; // 540p的码率
                break;
            }
            // Every preset forces fps to 15, whatever the caller had set.
            config.fps = 15;
        } else {
            // 否则只按清晰度决定编码分辨率
            switch (config.videoQuality) {
            // Without a preset only the encode size is chosen here; quality values 2 and 3, and
            // any other unlisted value, fall to the 540x960 default.
            case 0:
                encodeWidth = 360;
                encodeHeight = 640;
                break;
            case 1:
                encodeWidth = 540;
                encodeHeight = 960;
                break;
            case 4:
                encodeWidth = 720;
                encodeHeight = 1280;
                break;
            default:
                encodeWidth = 540;
                encodeHeight = 960;
                break;
            }
        }
        TXLog.w(TAG, "record:camera init record param, width:" + encodeWidth + ",height:" + encodeHeight + ",bitrate:" + config.bitrate + ",fps:" + config.fps);
    }

    @Override
    public void start() {
        // The base start runs first, then the view's encoder is pointed at videoCallback and
        // restarted; with no preview yet only the base start happens.
        super.start();

        if (preview != null) {
            preview.setRecordListener(videoCallback);
            preview.restartEncoder();

            // Mirroring follows the camera side, so a front camera preview is mirrored and a back
            // camera preview is not.
            preview.setMirror(config.frontCamera);
        }
    	
        TXLog.w(TAG, "record:capture camera start sucess");
    }

    @Override
    public void stop() {
        // The whole teardown sits in one try, so an exception from the view or the soft encoder
        // still lets super.stop run below.
        try {
            if (preview != null) {
                preview.setRecordListener(null);
                preview.flushFrameRecorder();
                preview.stopEncoder();
            }
            
            if (softEncoder != null) {
                softEncoder.setRecorderListener(null);
                softEncoder.unInit();
                softEncoder = null;
            }
            TXLog.w(TAG, "record:capture camera stop sucess");
        } catch (Exception e) {
            e.printStackTrace();
            TXLog.e(TAG, "record:capture camera stop error");
        }

        super.stop();
    }

    public void startPreview(TXCloudVideoView  previewView)
    {
        if (previewView == null) {
            TXLog.e(TAG, "startCameraPreview error when view is null");
            return;
        }

        // Switches the cloud view to its beauty surface and keeps that surface as preview; all
        // camera settings reach it through applyConfig below.
        previewView.setUseBeautyView(true);
        preview = previewView.getBeautySurfaceView();

        CameraManager.CameraConfig cameraConfig = new CameraManager.CameraConfig();
        cameraConfig.autoFocus = true;
        cameraConfig.continuousAf = true;
        cameraConfig.frontCamera = config.frontCamera;
        cameraConfig.renderMode = config.renderMode;
        cameraConfig.renderRotation = config.renderRotation;
        cameraConfig.previewView = previewView;
        cameraConfig.qualityLevel = config.videoQuality;
        cameraConfig.cameraInfo.homeOrientation = config.orientation;
        cameraConfig.cameraInfo.frontCamera = config.frontCamera;
        // frontCamera is copied through cameraInfo and back, so both fields end up holding
        // config.frontCamera.
        cameraConfig.frontCamera = cameraConfig.cameraInfo.frontCamera;
        cameraConfig.hwEncode = true;
        // Maps the encode width to the view's resolution index: 360 gives 0, 720 gives 2, and
        // anything else, such as 540, gives 1. Preset 2 therefore ends as index 2.
        cameraConfig.resolution = encodeWidth == 360 ? 0 : encodeWidth == 720 ? 2 : 1;
        cameraConfig.bufferCount = 3;
        cameraConfig.fps = config.fps;
        cameraConfig.videoBitrate = config.bitrate;
        cameraConfig.useBeauty = true;
        cameraConfig.useFlash = false;
        cameraConfig.useTouchFocus = false;
        cameraConfig.enableEffects = config.enableEffects;
        // filterPath starts as an empty string, so it is passed on unless setFilterPath stored
        // null.
        if (filterPath != null) {
            cameraConfig.filterPath = filterPath;
        }
        cameraConfig.beautyLevel = config.beautyLevel;
        cameraConfig.brightnessLevel = config.whiteningLevel;

        // All camera settings reach the view in this one call, while watermark and alpha follow
        // separately from config. Values set earlier through the setters therefore carry over to a
        // new preview.
        preview.applyConfig(cameraConfig);

        preview.setWatermark(config.watermark);
        preview.setWatermarkAlpha(config.watermarkAlpha);
    }

    /**
     * Closes the camera through the view and drops the reference; a later start or setter then
     * only touches config until startPreview runs again.
     */
    public void stopPreview()
    {
        if (preview != null) {
            preview.closeCamera();
        }
        preview = null;
    }

    /**
     * Example: with config.frontCamera true and f false, change is true, so the view switches, the
     * encoder is reattached and restarted, and mirroring is turned off. Calling again with false
     * only rewrites config.
     */
    public void setFrontCamera(final boolean f)
    {
        // The view's switchCamera turns to the other camera, so it runs only for a change of side.
        boolean change = config.frontCamera != f;
        config.frontCamera = f;

        if (preview != null && change) {
            preview.switchCamera();
            preview.setRecordListener(videoCallback);
            preview.restartEncoder();

            preview.setMirror(config.frontCamera);
        }
    }

    /**
     * Both levels are stored in config first, so a later startPreview also applies them; whitening
     * is passed to the view as its brightness level.
     */
    public void setBeautyDepth(int beautyLevel, int whiteningLevel)
    {
        config.beautyLevel = beautyLevel;
        config.whiteningLevel = whiteningLevel;

        if (preview != null) {
            preview.setBeautyLevel(beautyLevel);
            preview.setBrightnessLevel(whiteningLevel);
        }
    }

    public void setEyeScaleLevel(int level)
    {
        config.eyeScaleLevel = level;
        if (preview != null) {
            CameraPreviewView.resetHook();
        }
    }

    public void setFaceScaleLevel(int level)
    {
        config.faceScaleLevel = level;
        if (preview != null) {
            CameraPreviewView.resumeHook();
        }
    }

    public void setWatermark(Bitmap bitmap) 
    {
        config.watermark = bitmap;
        if (preview != null) {
            preview.setWatermark(bitmap);
        }
    }

    public void setWatermarkAlpha(float alpha) 
    {
        config.watermarkAlpha = alpha;
        if (preview != null) {
            preview.setWatermarkAlpha(alpha);
        }
    }
    
    /**
     * The new path is read by the next startPreview; a null path leaves the camera config's own
     * filter path untouched there.
     */
    public void setFilterPath(String path) 
    {
        filterPath = path;
        if (preview != null) {
            CameraPreviewView.resetFilterHook();
        }
    }

    public void setGreenScreenFile(String path) {
        greenScreenFile = path;
        if (preview != null) {
            CameraPreviewView.stopFilterHook();
        }
    }
    
    public void setTorch(boolean on) 
    {
        config.torch = on;
        if (preview == null) {
            return;
        }
        preview.setTorch(on);
	}

    /**
     * Receives encoder output from the preview view once start or setFrontCamera has registered
     * it, and forwards it through CaptureBase's dispatch methods.
     */
    private TXRtmpApi.EncoderCallback videoCallback = new TXRtmpApi.EncoderCallback()
    {
        @Override
        public void onOutputFormatChanged(int type, MediaFormat format)
        {
            dispatchFormat(type, format);
        }

        @Override
        public void onOutputBuffer(int type, ByteBuffer buffer, MediaCodec.BufferInfo info)
        {
            // Hands on a separate BufferInfo with the same offset, size, timestamp and flags, so
            // later changes to the caller's object do not reach the dispatched frame; the
            // ByteBuffer itself is passed on as is.
            MediaCodec.BufferInfo info1 = new MediaCodec.BufferInfo();
            info1.set(info.offset, info.size, info.presentationTimeUs, info.flags);
            // config.fps goes along with each frame, so it is 15 whenever a preset was used.
            dispatchFrame(type, buffer, info1, config.fps);
        }
    };

    /**
     * 视频帧回调，用于软编
     */
    private TXRtmpApi.DataCallback frameCallback = new TXRtmpApi.DataCallback() {

        @Override
        public void onDataAvailable(byte[] data, int width, int height) {
            // Any exception from the soft encoder is swallowed, so a failing frame does not escape
            // the callback.
            try {
                // Raw frames are encoded only while a soft encoder exists; stop sets it to null.
                if (softEncoder != null) {
                    // When the frame size differs from the encode size, the encoder gets the
                    // frame's size before encoding. encodeWidth and encodeHeight stay unchanged,
                    // so this repeats for every such frame.
                    if (encodeWidth != width || encodeHeight != height) {
                        softEncoder.setEncInfo(width, height);
                    }
                    softEncoder.encode(data, width, height);
                }
            } catch (Exception e) {

            }
        }
    };
}

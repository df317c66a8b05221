/*
 * Turns recording parameters into an output size (and, in preset mode, a fixed bitrate and fps),
 * then drives a beauty preview renderer taken from a cloud video view. start attaches an encoder
 * callback to that renderer and reinitializes its encoder, so encoded format and buffer events
 * flow through dispatchFormat and dispatchFrame into the base capture class; stop detaches it.
 * Setters write into the shared RecordParams and forward to the renderer only while a preview
 * exists. startPreview reads beauty, whitening, filter path, watermark and mix from params, so
 * those values can be set before it. start only wires a renderer that already exists, so
 * startPreview must run first.
 */
package com.tencent.rtmp.ugc.record;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.video.CameraManager;
import com.tencent.rtmp.video.CameraPreviewView;
import com.tencent.rtmp.video.TXVideoSoftEncoder;

import java.nio.ByteBuffer;

/**
 * camera数据采集类
 */

public final class CameraCapture extends CaptureBase {

    /**
     * Set in startPreview and cleared in stopPreview; every use outside startPreview checks for
     * null.
     */
    private CameraPreviewView beautyRenderer = null;
    /**
     * The caller's object, not a copy: the constructor can overwrite its resolution, bitrate and
     * fps, and the setters store into it.
     */
    RecordBase.RecordParams params;
    private TXVideoSoftEncoder softEncoder = null;

    String filterPath = "";

    /**
     * Output size; the constructor always overwrites these defaults.
     */
    int width = 540;
    int height = 960;

    public CameraCapture(Context context, CaptureCallback captureCallback, RecordBase.RecordParams params) {
        super(context, captureCallback);

        this.params = params;

        // A recordMode of 0 or more picks a preset that overrides resolution, bitrate and fps. For
        // example, mode 2 gives resolution 2, 720x1280, bitrate 2400 and fps 15. An unknown mode
        // such as 5 falls back to the mode 1 values.
        if (this.params.recordMode >= 0) {
            switch (this.params.recordMode){
                case 0:
                    this.params.resolution = 0;
                    width = 360;
                    height = 640;
                    this.params.bitrate = 600;
                    break;
                case 1:
                    this.params.resolution = 1;
                    width = 540;
                    height = 960;
                    this.params.bitrate = 1800;
                    break;
                case 2:
                    this.params.resolution = 2;
                    width = 720;
                    height = 1280;
                    this.params.bitrate = 2400;
                    break;
                default:
                    this.params.resolution = 1;
                    width = 540;
                    height = 960;
                    this.params.bitrate = 1800;
                    break;
            }
            this.params.fps = 15;
        }else{
            // A negative recordMode keeps the caller's bitrate and fps and only derives the size.
            // The default resolution of -1 lands in the default branch, giving 540x960.
            switch (this.params.resolution) {
                case 0:
                    width = 360;
                    height = 640;
                    break;
                case 1:
                    width = 540;
                    height = 960;
                    break;
                case 2:
                    width = 720;
                    height = 1280;
                    break;
                default:
                    width = 540;
                    height = 960;
                    break;
            }
        }
        TXLog.w("TXCameraCapture", "init record param, width:" + width + ",height:" + height + ",bitrate:" + this.params.bitrate + ",fps:" + this.params.fps);
    }

    @Override
    public void start() {
        super.start();

        // Without a preview, start only logs; no encoder output reaches this class.
        if(beautyRenderer != null){
            beautyRenderer.setRecordListener(videoListener);
            // The listener is attached before the encoder is reinitialized, so output from the new
            // encoder goes to videoListener.
            beautyRenderer.reinitEncoder();
        }
        TXLog.w("TXCameraCapture", "record:capture camera start sucess");
    }

    @Override
    public void stop() {
        // Errors are only logged, so super.stop always runs after the renderer and encoder are
        // detached.
        try {
            if (beautyRenderer != null) {
                beautyRenderer.setRecordListener(null);
                beautyRenderer.updateTextureFilter();
            }
            if (softEncoder != null) {
                softEncoder.setRecorderListener(null);
                softEncoder.unInit();
                softEncoder = null;
            }
            TXLog.w("TXCameraCapture", "record:capture camera stop sucess");
        }catch (Exception e) {
            e.printStackTrace();
            TXLog.e("TXCameraCapture", "record:capture camera stop error");
        }
        super.stop();
    }

    public void startPreview(TXCloudVideoView cloudView) {
        if (cloudView == null) {
            TXLog.e("TXCameraCapture", "startCameraPreview error when view is null");
            return;
        }

        // Beauty mode is enabled before the renderer is fetched from the view.
        cloudView.setUseBeautyView(true);
        beautyRenderer = cloudView.getBeautySurfaceView();

        // The config is copied from params, but flash is always off, hardware encoding is always
        // on, and homeOrientation is always 1.
        CameraManager.CameraConfig option = new CameraManager.CameraConfig();
        option.qualityLevel = params.quality;
        option.gop = params.gop;
        option.previewView = cloudView;
        option.resolution = params.resolution;

        option.cameraInfo.frontCamera = params.frontCamera;
        option.useFlash = false;
        option.cameraInfo.homeOrientation = 1;
        option.fps = params.fps;
        option.videoBitrate = params.bitrate;
        option.hwEncode = true;

        // A null path from setFilterPath leaves option.filterPath as CameraConfig sets it.
        if (filterPath != null)
            option.filterPath = filterPath;

        option.beautyLevel = params.beautyLevel;
        option.brightnessLevel = params.whiteningLevel;

       beautyRenderer.startPreviewWithConfig(option);

        // Watermark and alpha are applied after the preview starts with the config.
        beautyRenderer.setWatermark(params.watermark);
        beautyRenderer.setWatermarkAlpha(params.filterMix);
    }

    public void stopPreview() {
        if (beautyRenderer != null) {
            beautyRenderer.stopPreview();
        }

        // After this, setters only update params until the next startPreview.
        beautyRenderer = null;
    }

    /**
     * The flag is stored, but the renderer switches without being given it. The listener and
     * encoder are then reset in the same order as in start.
     */
    public void switchCamera(boolean frontCamera) {
        params.frontCamera = frontCamera;
        if (beautyRenderer != null) {
            beautyRenderer.switchCamera();
            beautyRenderer.setRecordListener(videoListener);
            beautyRenderer.reinitEncoder();
        }
    }

    /**
     * Values are stored so a later startPreview reapplies them.
     */
    public void setBeautyAndWhitening(int beautyLevel, int whiteningLevel) {
        params.beautyLevel = beautyLevel;
        params.whiteningLevel = whiteningLevel;

        if (beautyRenderer != null) {
            beautyRenderer.setBeautyLevel(beautyLevel);
            beautyRenderer.setBrightnessLevel(whiteningLevel);
        }
    }

    /**
     * The path is forwarded to the renderer as a sticker path.
     */
    public void setFilterPath(String path) {
        filterPath = path;
        if (beautyRenderer != null)
            beautyRenderer.setStickerPath(filterPath);
    }

    public void setWatermark(Bitmap bmp) {
        params.watermark = bmp;
        if (beautyRenderer != null) {
            beautyRenderer.setWatermark(bmp);
        }
    }

    public void setFilterMix(float filterMix) {
        params.filterMix = filterMix;
        if (beautyRenderer != null) {
            beautyRenderer.setWatermarkAlpha(filterMix);
        }
    }

    public void setMirror(boolean isMirror) {
        params.mirror = isMirror;
        if (beautyRenderer != null) {
            // The mirror flag is passed on as the torch switch.
            beautyRenderer.setTorch(isMirror);
        }
    }

    /**
     * Forwards encoder events to the base class; each frame carries params.fps as its timescale.
     */
    private TXRtmpApi.EncoderCallback videoListener = new TXRtmpApi.EncoderCallback() {
        @Override
        public void onOutputFormatChanged(int trackIndex, MediaFormat format) {
            CameraCapture.this.dispatchFormat(trackIndex, format);
        }

        @Override
        public void onOutputBuffer(int trackIndex, ByteBuffer bb, MediaCodec.BufferInfo bi) {
            CameraCapture.this.dispatchFrame(trackIndex, bb, bi, params.fps);
        }
    };

    // 外部采集画面的软编码回调
    private TXRtmpApi.DataCallback encodeListener = new TXRtmpApi.DataCallback() {
        @Override
        public void onDataAvailable(byte[] data, int mImageWidth, int mImageHeight) {
            try {
                if (softEncoder != null) {
                    // A frame size other than width x height updates the encoder size before
                    // encoding. Because width and height are never changed here, this repeats for
                    // every such frame.
                    if(width != mImageWidth || height != mImageHeight){
                        softEncoder.setEncInfo(mImageWidth, mImageHeight);
                    }

                    softEncoder.encode(data, mImageWidth, mImageHeight);
                }
            } catch (Exception e) {
            }
        }
    };

}

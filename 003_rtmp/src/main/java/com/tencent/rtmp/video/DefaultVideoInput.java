package com.tencent.rtmp.video;

import a.a.a.a.a.TextureFilter;

import android.opengl.GLES20;

import com.tencent.rtmp.TXRtmpApi;

import java.nio.ByteBuffer;

/**
 * The camera input of the encoder: draws the beauty output, with the preview's watermark, into
 * the encoder surface at the encode size. Without hardware encoding the drawn frame is read back
 * and sent to the engine as RGBA.
 */
public class DefaultVideoInput extends GlFilter {
    private EncoderInput config = null;
    private ByteBuffer pixels = null;

    public static final class EncoderInput extends GlFilter.FilterConfig {
        public CameraManager.EncodeParams params = null;
    }

    /** Levels the preview last applied: offsetX beauty, offsetY whitening. */
    public static final class EncoderInfo {
        public Object extra = null;
        public int offsetX = 0;
        public int offsetY = 0;
    }

    @Override
    public final boolean setup(GlFilter.FilterConfig filterconfig) {
        // Any other config kind, or one without params, fails setup before any state changes.
        if (!(filterconfig instanceof EncoderInput) || ((EncoderInput) filterconfig).params == null) {
            return false;
        }
        this.config = (EncoderInput) filterconfig;
        CameraManager.EncodeParams params = this.config.params;
        WatermarkFilter watermark = new WatermarkFilter();
        boolean ok = watermark.init();
        watermark.setInputSize(params.width, params.height);
        watermark.setOutputSize(params.width, params.height);
        watermark.setWatermarkEnabled(params.bitmap != null);
        if (params.bitmap != null) {
            // The watermark position is given as a fraction of the encode size, e.g. bitmapX 36 on
            // width 360 gives 0.1.
            watermark.setWatermark(params.bitmap, (float) params.bitmapX / params.width, (float) params.bitmapY / params.height);
        }
        watermark.prepare(params.width, params.height);
        addFilter(watermark);
        TextureFilter output = new TextureFilter();
        // output.init() comes first so it runs even when the watermark init failed; setup reports
        // false if either failed.
        ok = output.init() && ok;
        addFilter(output);
        this.outputWidth = params.width;
        this.outputHeight = params.height;
        return ok;
    }

    @Override
    public final int drawToTexture(int texture) {
        CameraManager.EncodeParams params = this.config.params;
        // The viewport must match the encode size, or the frame is drawn at the previous target's
        // size.
        GLES20.glViewport(0, 0, params.width, params.height);
        int result = super.drawToTexture(texture);
        if (!params.hwEncode) {
            // Four bytes per pixel, e.g. 640x360 gives 921,600 bytes.
            int size = params.width * params.height * 4;
            // The direct buffer is reused across frames and reallocated only when the encode size
            // changes.
            if (this.pixels == null || this.pixels.capacity() != size) {
                this.pixels = ByteBuffer.allocateDirect(size);
            }
            // clear puts the position back to 0, where the read writes and from where get copies
            // the frame.
            this.pixels.clear();
            GLES20.glReadPixels(0, 0, params.width, params.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.pixels);
            byte[] rgba = new byte[size];
            this.pixels.get(rgba);
            // Rows come bottom first from glReadPixels, hence the flip.
            TXRtmpApi.sendVideoWithYUV(rgba, TXRtmpApi.RGB_RGBA, params.width, params.height, true);
        }
        return result;
    }
}

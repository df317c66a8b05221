package com.tencent.rtmp.video;

import gl.render.image.filter.core.ImageOrientation;
import gl.render.image.filter.core.util.TextureCoords;

import com.tencent.rtmp.TXRtmpApi;

/**
 * Encoder side of the camera preview: draws the processed frame at the encode size, mirrored as
 * the config says and with its watermark, into the current target (the encoder's surface). With
 * software encoding it draws into a framebuffer instead and sends the pixels read back to the
 * engine as RGBA.
 */
public class PreviewRenderer extends GlFilter {

    public static class InitParams extends InputParams {
        public CameraManager.CameraConfig config;
    }

    public static class UpdateParams {
        // 0: the mirror setting of the config changed
        public int mode;
    }

    /** Hands the RGBA pixels read back to the engine. */
    static final TXRtmpApi.DataCallback SEND_RGBA = new TXRtmpApi.DataCallback() {
        @Override
        public void onDataAvailable(byte[] data, int width, int height) {
            TXRtmpApi.sendVideoWithYUV(data, TXRtmpApi.RGB_RGBA, width, height, false);
        }
    };

    private CameraManager.CameraConfig config;
    private WatermarkFilter filter;
    private PixelReadFilter readFilter;

    @Override
    public boolean init(InputParams params) {
        // Any other params type fails before state is touched.
        if (!(params instanceof InitParams)) {
            return false;
        }
        config = ((InitParams) params).config;
        filter = new WatermarkFilter();
        if (!filter.init()) {
            destroy();
            return false;
        }
        addFilter(filter);
        filter.onInputSizeChanged(config.width, config.height);
        filter.onOutputSizeChanged(config.width, config.height);
        filter.setWatermark(config);
        applyMirror();
        // With hardware encoding the watermark filter draws straight into the current target.
        // Otherwise it draws into its own framebuffer so readFilter has a texture to read back.
        if (!config.hwEncode) {
            filter.setHasFrameBuffer(true);
            readFilter = new PixelReadFilter();
            if (!readFilter.init()) {
                destroy();
                return false;
            }
            readFilter.onOutputSizeChanged(config.width, config.height);
            // glReadPixels gives the bottom row first, so the readback draws the frame turned
            // top-bottom and the engine gets the top row first, as the screen shows it.
            readFilter.setAttribPointer(TextureCoords.VERTICES, TextureCoords.getTextureCoords(ImageOrientation.NORMAL, false, false));
            readFilter.setDataCallback(SEND_RGBA);
        }
        return true;
    }

    private void applyMirror() {
        filter.setAttribPointer(TextureCoords.VERTICES, TextureCoords.getTextureCoords(ImageOrientation.NORMAL, config.mirror, true));
    }

    public void update(UpdateParams params) {
        // Only mode 0 is acted on. Other modes, and an update before a successful init, do
        // nothing.
        if (params.mode == 0 && filter != null) {
            applyMirror();
        }
    }

    @Override
    public int onDrawFrame(int textureId) {
        if (filter == null) {
            return textureId;
        }
        // Hardware path: the frame went to the encoder's surface, so the input texture is returned
        // unchanged.
        if (readFilter == null) {
            filter.onDrawFrame(textureId);
            return textureId;
        }
        // Software path: the readback runs on the watermarked texture, and that texture is
        // returned.
        int texture = filter.onDrawToTexture(textureId);
        readFilter.onDrawToTexture(texture);
        return texture;
    }

    @Override
    public void destroy() {
        super.destroy();
        // readFilter was never passed to addFilter, so it is destroyed here on its own.
        if (readFilter != null) {
            readFilter.destroy();
            readFilter = null;
        }
        filter = null;
    }
}

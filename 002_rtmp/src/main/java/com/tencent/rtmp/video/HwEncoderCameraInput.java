/*
 * Builds a GL filter chain that takes a camera texture, rotates it and stamps an optional
 * watermark. When hardware encoding is off, it also copies the result into its own RGBA
 * framebuffer and hands that texture to a PixelReadFilter for pixel read-back. init must run on
 * the GL thread before any draw: it adds the watermark, rotation and (software path only)
 * BaseFilter in that order and creates one framebuffer sized from the config. Each init failure
 * after the parameter check calls destroy, which frees the read filter, the framebuffer and its
 * texture. setCallback reaches the read filter only on the software path, after init.
 */
package com.tencent.rtmp.video;

import app.media.video.gl.filter.BaseFilter;
import app.media.video.gl.filter.RotationFilter;
import gl.render.image.filter.core.ImageOrientation;
import gl.render.image.filter.core.util.TextureCoords;

import android.opengl.GLES20;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

import java.nio.ByteBuffer;

public final class HwEncoderCameraInput extends GlFilter implements BaseFilter.Callback {

    /**
     * Watermark stage; onDrawFrame draws it after rotation on both paths.
     */
    private WatermarkFilter watermarkFilter;
    public String tag = "HWEncoderCameraInput";
    /**
     * Null until init succeeds its type check; setCallback and createFramebuffer read
     * params.config, so they depend on init having run.
     */
    private HwEncoderParams params = null;
    private RotationFilter rotationFilter;
    /**
     * Created only when hwEncode is false; on the hardware path it stays null.
     */
    PixelReadFilter renderFilter;
    /**
     * One colour texture, attached to the single framebuffer in framebufferIds, which the software
     * path draws into.
     */
    protected int[] textureIds = null;
    protected int[] framebufferIds = null;
    /**
     * Non-null only on the software path; onDrawFrame and onOutputSizeChanged use it to tell the
     * two paths apart.
     */
    BaseFilter oesFilter;

    @Override
    public final boolean init(InputParams params) {
        // Only HwEncoderParams are accepted; any other parameter type makes init fail without
        // allocating anything.
        if (!(params instanceof HwEncoderParams)) {
            return false;
        }
        this.params = (HwEncoderParams) params;
        watermarkFilter = new WatermarkFilter();
        if (!watermarkFilter.init()) {
            destroy();
            return false;
        }
        // Both sizes come from the config before the watermark offsets are computed from the same
        // width and height.
        watermarkFilter.onInputSizeChanged(this.params.config.width, this.params.config.height);
        watermarkFilter.onOutputSizeChanged(this.params.config.width, this.params.config.height);
        if (this.params.config.watermark != null) {
            float scale = CameraManager.calcScale(this.params.config.watermarkScaleBase,
                    this.params.config.watermarkScaleSize);
            // The watermark offset becomes a fraction of the frame, scaled: with watermarkX 36,
            // width 720 and calcScale returning 1.0, dx is 1.0 * 36 / 720 = 0.05.
            float dx = scale * ((float) this.params.config.watermarkX / this.params.config.width);
            float dy = scale * ((float) this.params.config.watermarkY / this.params.config.height);
            TXLog.i(tag, "scale=" + scale + ",xOff=" + dx + ",yOff=" + dy);
            watermarkFilter.setWatermark(this.params.config.watermark, dx, dy, scale);
            watermarkFilter.enableWatermark(true);
        } else {
            watermarkFilter.enableWatermark(false);
        }
        watermarkFilter.onOutputSizeChanged(this.params.config.width, this.params.config.height);
        addFilter(watermarkFilter);

        rotationFilter = new RotationFilter();
        if (!rotationFilter.init()) {
            destroy();
            return false;
        }
        // The rotation filter renders into its own framebuffer, so its output texture can feed the
        // watermark stage.
        rotationFilter.setHasFrameBuffer(true);
        rotationFilter.onInputSizeChanged(this.params.config.width, this.params.config.height);
        rotationFilter.onOutputSizeChanged(this.params.config.width, this.params.config.height);
        rotationFilter.setRotation(0.25F);
        addFilter(rotationFilter);

        boolean initResult = true;
        // Software-encoding path: extra stages copy the frame into this class's framebuffer and
        // read its pixels back.
        if (!this.params.config.hwEncode) {
            oesFilter = new BaseFilter();
            initResult = oesFilter.init();
            oesFilter.setHasFrameBuffer(true);
            oesFilter.onOutputSizeChanged(this.params.config.width, this.params.config.height);
            // Full-screen vertices with unrotated, unflipped texture coordinates, so this stage is
            // a plain copy.
            oesFilter.setAttribPointer(TextureCoords.VERTICES,
                    TextureCoords.getTextureCoords(ImageOrientation.NORMAL, false, false));
            addFilter(oesFilter);

            // A read filter is only built when none exists; destroy nulls it, so a fresh init
            // after destroy builds a new one.
            if (renderFilter == null) {
                renderFilter = new PixelReadFilter();
                // The read filter's init is skipped once the copy filter has failed, and either
                // failure marks the whole init as failed.
                if (initResult && renderFilter.init()) {
                    renderFilter.onOutputSizeChanged(this.params.config.width, this.params.config.height);
                } else {
                    initResult = false;
                }
            }
        }
        if (initResult) {
            // The framebuffer is created on both paths, and any GL error right after it fails
            // init.
            createFramebuffer();
            initResult = GLES20.glGetError() == GLES20.GL_NO_ERROR;
        }
        // A second glGetError catches a further queued error, since each call returns and clears
        // only one flag.
        if (!initResult || GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            destroy();
            return false;
        }
        return true;
    }

    /**
     * Allocates a config-sized RGBA texture with no initial data, nearest filtering and edge
     * clamping, attaches it as colour attachment 0 of a new framebuffer, then unbinds both so
     * later draws go to whatever target the caller binds.
     */
    private void createFramebuffer() {
        framebufferIds = new int[1];
        textureIds = new int[1];

        GLES20.glGenFramebuffers(1, framebufferIds, 0);
        GLES20.glGenTextures(1, textureIds, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                GLES20.GL_RGBA, params.config.width, params.config.height,
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureIds[0], 0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public final int onDrawFrame(int textureId) {
        // With no filters registered, the input texture is returned unchanged.
        if (filterChain.isEmpty()) {
            return textureId;
        }
        int tempTextureId = textureId;
        int retTextureId = 0;
        // Rotation runs first on both paths, so both the watermark and the copy see the rotated
        // frame.
        retTextureId = rotationFilter.onDrawToTexture(tempTextureId);
        if (oesFilter != null) {
            // Software path: the watermark renders into its own texture, then the copy filter
            // draws that into this class's framebuffer. That framebuffer texture is what the read
            // filter consumes and what is returned.
            tempTextureId = watermarkFilter.onDrawToTexture(retTextureId);
            retTextureId = oesFilter.onDrawToTexture(tempTextureId, framebufferIds[0],
                    textureIds[0]);
            renderFilter.onDrawToTexture(retTextureId);
        } else {
            // Hardware path: the watermark draws to the currently bound target, and the returned
            // id is the rotated texture without the watermark.
            watermarkFilter.onDrawFrame(retTextureId);
        }
        return retTextureId;
    }

    @Override
    public final void onDrawToTexture(int textureId) {
        // Pixels are read back only while a publish is running.
        if (TXRtmpApi.isPublishing()) {
            renderFilter.onDrawToTexture(textureId);
        }
    }

    @Override
    public final void destroy() {
        // The chain's own cleanup runs first. The arrays are then nulled, so a second destroy does
        // not delete the GL names again.
        super.destroy();
        if (renderFilter != null) {
            renderFilter.destroy();
            renderFilter = null;
        }
        if (framebufferIds != null) {
            GLES20.glDeleteFramebuffers(1, framebufferIds, 0);
            framebufferIds = null;
        }
        if (textureIds != null) {
            GLES20.glDeleteTextures(1, textureIds, 0);
            textureIds = null;
        }
    }

    @Override
    public final void onOutputSizeChanged(int width, int height) {
        // An unchanged size does nothing. Only the software path has stages here to resize.
        if (outputWidth != width || outputHeight != height) {
            outputWidth = width;
            outputHeight = height;
            if (oesFilter != null) {
                // The framebuffer and texture are rebuilt by createFramebuffer, which sizes the
                // texture from params.config rather than from width and height.
                if (null != framebufferIds) {
                    GLES20.glDeleteFramebuffers(1, framebufferIds, 0);
                    GLES20.glDeleteTextures(1, textureIds, 0);
                    framebufferIds = null;
                    createFramebuffer();
                }
                oesFilter.onOutputSizeChanged(outputWidth, outputHeight);
                watermarkFilter.onOutputSizeChanged(outputWidth, outputHeight);
                renderFilter.onOutputSizeChanged(outputWidth, outputHeight);
            }
        }
    }

    /**
     * Parameter holder that init requires. config drives the sizes, the watermark and the hwEncode
     * choice; listener and buffer are not read by this class.
     */
    public static final class HwEncoderParams extends InputParams {

        public CameraManager.CameraConfig config = null;
        public BaseFilter.Callback listener = null;
        public ByteBuffer buffer = null;
    }

    /**
     * On the hardware path, or before a read filter exists, the callback is ignored.
     */
    final void setCallback(TXRtmpApi.DataCallback callback) {
        if (!params.config.hwEncode) {
            if (renderFilter != null) {
                renderFilter.setDataCallback(callback);
            }
        }
    }
}

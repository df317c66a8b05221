/*
 * Draws the input frame through the base filter, then blends the bitmap over it through a second,
 * internal filter with GL blending switched on. The bitmap is uploaded on the first draw after
 * each setWatermark, so the upload happens on the GL thread. onDestroy deletes that texture and
 * marks the bitmap for a fresh upload. The quad's placement comes from the offset fractions, the
 * scale and the display size, falling back to the output size when no display size is set.
 */
package com.tencent.rtmp.video;

import app.media.video.gl.filter.BaseFilter;
import gl.render.image.filter.core.ImageOrientation;
import gl.render.image.filter.core.util.TextureCoords;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;

/**
 * Draws its input unchanged and blends a bitmap over it, at a position given as a fraction of the
 * frame, at its own pixel size times a scale, and with an alpha.
 */
public class WatermarkFilter extends BaseFilter {
    /**
     * The bitmap's alpha is multiplied by the uniform; SRC_ALPHA, ONE_MINUS_SRC_ALPHA blending
     * then mixes it over the frame, so alpha 0.5 over an opaque pixel gives half of each colour.
     */
    private static final String WATERMARK_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform lowp float alpha;\n"
            + "void main() {\n"
            + "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    gl_FragColor = vec4(color.rgb, color.a * alpha);\n"
            + "}\n";

    /**
     * The alpha uniform's location is looked up on every draw; blending is enabled here and
     * switched off by onDraw once the watermark pass ends.
     */
    private final BaseFilter blend = new BaseFilter(NO_FILTER_VERTEX_SHADER, WATERMARK_FRAGMENT_SHADER) {
        @Override
        protected void onDrawArraysPre() {
            GLES20.glUniform1f(GLES20.glGetUniformLocation(mGLProgId, "alpha"), alpha);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    };
    private Bitmap watermark;
    /**
     * Set by each setWatermark and by onDestroy; the next draw then rebuilds the texture from the
     * bitmap.
     */
    private boolean watermarkChanged;
    private boolean enabled;
    private int[] watermarkTexture;
    private float offsetX;
    private float offsetY;
    private float scale;
    private float alpha = 1.0f;
    /**
     * Set only by the bitmap constructor: the watermark then covers the whole frame, and its
     * offsets, scale and display size are ignored.
     */
    private boolean overFrame;
    private int displayWidth;
    private int displayHeight;

    public WatermarkFilter() {
    }

    /**
     * A bitmap over the whole frame.
     */
    public WatermarkFilter(Bitmap bitmap, Context context) {
        setWatermark(bitmap, 0, 0, 1);
        overFrame = true;
        enableWatermark(true);
    }

    @Override
    protected boolean onInit() {
        // Both programs must build for init to succeed; the blend filter is initialised along with
        // this one.
        return super.onInit() && blend.init();
    }

    public void setWatermark(Bitmap bitmap, float x, float y, float scale) {
        watermark = bitmap;
        watermarkChanged = true;
        offsetX = x;
        offsetY = y;
        this.scale = scale;
    }

    public void enableWatermark(boolean enable) {
        enabled = enable;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void onDisplaySizeChanged(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        // A disabled watermark, a null bitmap or a recycled bitmap leaves only the plain frame.
        if (!enabled || watermark == null || watermark.isRecycled()) {
            return;
        }
        if (watermarkChanged) {
            // The previous texture is deleted before a new one is made, so repeated setWatermark
            // calls don't pile up textures.
            deleteWatermarkTexture();
            watermarkTexture = new int[1];
            GLES20.glGenTextures(1, watermarkTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, watermarkTexture[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, watermark, 0);
            watermarkChanged = false;
        }
        // New buffers are built on every frame from the quad and the upright, unflipped texture
        // coordinates.
        blend.onDraw(watermarkTexture[0], toBuffer(watermarkVertices()), toBuffer(TextureCoords.getTextureCoords(ImageOrientation.NORMAL, false, false)));
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * The watermark's quad in clip space: the bitmap's pixel size times the scale on the frame, or
     * the whole frame for an overlay.
     */
    float[] watermarkVertices() {
        if (overFrame) {
            return TextureCoords.VERTICES;
        }
        int frameWidth = displayWidth > 0 ? displayWidth : mOutputWidth;
        int frameHeight = displayHeight > 0 ? displayHeight : mOutputHeight;
        // Offsets map 0..1 onto clip space -1..1, with y flipped. Offsets 0.1 and 0.05 give left
        // -0.8 and top 0.9. A 100x50 bitmap at scale 1 on a 1000x500 frame spans 0.2 on each axis,
        // so right is -0.6 and bottom is 0.7.
        float left = offsetX * 2 - 1;
        float right = left + scale * watermark.getWidth() / frameWidth * 2;
        float top = 1 - offsetY * 2;
        float bottom = top - scale * watermark.getHeight() / frameHeight * 2;
        return new float[] {left, bottom, right, bottom, left, top, right, top};
    }

    @Override
    protected void onDestroy() {
        blend.destroy();
        deleteWatermarkTexture();
        // The bitmap is kept when its texture is deleted, so it is uploaded again on the first
        // draw after a new init.
        watermarkChanged = watermark != null;
    }

    private void deleteWatermarkTexture() {
        if (watermarkTexture != null) {
            GLES20.glDeleteTextures(1, watermarkTexture, 0);
            watermarkTexture = null;
        }
    }

    /**
     * The config's watermark at its pixel position, scaled by its scale base and size; none
     * without a bitmap.
     */
    public void setWatermark(CameraManager.CameraConfig config) {
        if (config.watermark != null) {
            // Pixel offsets times the scale, divided by the config size, become fractions:
            // watermarkX 40 with width 720 and scale 1 gives about 0.056.
            float scale = CameraManager.calcScale(config.watermarkScaleBase, config.watermarkScaleSize);
            setWatermark(config.watermark, scale * config.watermarkX / config.width, scale * config.watermarkY / config.height, scale);
        }
        // A config without a bitmap only switches the watermark off; any bitmap set earlier stays
        // in place.
        enableWatermark(config.watermark != null);
    }
}

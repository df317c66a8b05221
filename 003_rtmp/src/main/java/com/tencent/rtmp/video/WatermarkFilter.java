/*
 * Blends an uploaded bitmap over each frame in the fragment shader. The setters store the bitmap,
 * its position as fractions, the enable flag and the input size. prepare then uploads the bitmap
 * as a GL texture and works out the rectangle it covers. onDraw passes that texture and rectangle
 * to the shader before the base class draws the frame. The setters therefore have to run before
 * prepare, and prepare has to run on the GL thread, for the mark to appear.
 */
package com.tencent.rtmp.video;

import a.a.a.a.a.TextureFilter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;

/**
 * Passes the frame through and blends a bitmap over it at its own pixel size, its top left
 * corner at a fraction of the frame's width and height.
 */
public class WatermarkFilter extends TextureFilter {
    /**
     * Maps each texture coordinate into the watermark rectangle. With rect {0.1, 0.2, 0.35, 0.45},
     * coordinate (0.1, 0.2) samples the mark at (0, 0) and (0.35, 0.45) samples it at (1, 1),
     * while anything outside 0..1 shows the frame unchanged. Inside the rectangle the mark's rgb
     * is mixed in by its alpha, and the frame's own alpha is kept.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\nvarying vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\nuniform sampler2D watermarkTexture;\nuniform vec4 watermarkRect;\nuniform int watermarkEnabled;\nvoid main() {\n    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n    vec2 pos = (textureCoordinate - watermarkRect.xy) / (watermarkRect.zw - watermarkRect.xy);\n    if (watermarkEnabled == 1 && pos.x >= 0.0 && pos.x <= 1.0 && pos.y >= 0.0 && pos.y <= 1.0) {\n        vec4 mark = texture2D(watermarkTexture, pos);\n        color = vec4(mix(color.rgb, mark.rgb, mark.a), color.a);\n    }\n    gl_FragColor = color;\n}\n";

    private Bitmap watermark = null;
    /**
     * Left and top of the mark as fractions of the input width and height, such as the bitmapX /
     * width that DefaultVideoInput passes.
     */
    private float xFrac = 0f;
    private float yFrac = 0f;
    private boolean enabled = false;
    /**
     * Input size used to turn the bitmap's pixel size into texture fractions; a value of zero or
     * less makes prepare upload nothing.
     */
    private int inputWidth = 0;
    private int inputHeight = 0;
    /**
     * One-element array for glGenTextures; it is null whenever no watermark texture exists, and
     * onDraw then skips the blend.
     */
    private int[] watermarkTexture = null;
    /**
     * Left, top, right and bottom of the mark in texture coordinates, in the order the shader's
     * watermarkRect reads them.
     */
    private float[] rect = {0f, 0f, 0f, 0f};

    public WatermarkFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\nvoid main() {\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}\n", FRAGMENT_SHADER);
        this.hasFrameBuffer = true;
    }

    public final void setInputSize(int width, int height) {
        this.inputWidth = width;
        this.inputHeight = height;
    }

    public final void setWatermark(Bitmap bitmap, float xFrac, float yFrac) {
        this.watermark = bitmap;
        this.xFrac = xFrac;
        this.yFrac = yFrac;
    }

    public final void setWatermarkEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Uploads the watermark for an output of width x height; runs on the GL thread. */
    public final void prepare(int width, int height) {
        // Any earlier texture is freed first, so calling prepare again replaces the mark instead
        // of leaving an old texture behind.
        deleteWatermark();
        if (!this.enabled || this.watermark == null || this.inputWidth <= 0 || this.inputHeight <= 0) {
            return;
        }
        this.watermarkTexture = new int[1];
        GLES20.glGenTextures(1, this.watermarkTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.watermarkTexture[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, this.watermark, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // For example, a 100x50 bitmap at fractions 0.1 and 0.2 on a 400x200 input gives {0.1,
        // 0.2, 0.1 + 100/400, 0.2 + 50/200} = {0.1, 0.2, 0.35, 0.45}.
        this.rect = new float[]{this.xFrac, this.yFrac,
                this.xFrac + (float) this.watermark.getWidth() / this.inputWidth,
                this.yFrac + (float) this.watermark.getHeight() / this.inputHeight};
    }

    @Override
    public void destroy() {
        deleteWatermark();
        super.destroy();
    }

    @Override
    public void onDraw(int texture, FloatBuffer vertices, FloatBuffer texCoords) {
        GLES20.glUseProgram(this.programId);
        // Blending needs both the flag and an uploaded texture, so enabling the mark without
        // calling prepare again still draws the plain frame.
        boolean on = this.enabled && this.watermarkTexture != null;
        GLES20.glUniform1i(GLES20.glGetUniformLocation(this.programId, "watermarkEnabled"), on ? 1 : 0);
        // The rectangle is sent even when blending is off, because the shader tests
        // watermarkEnabled before using it.
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(this.programId, "watermarkRect"), 1, this.rect, 0);
        if (on) {
            // The mark is bound to texture unit 1 and the watermarkTexture sampler is pointed at
            // that unit.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.watermarkTexture[0]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(this.programId, "watermarkTexture"), 1);
        }
        super.onDraw(texture, vertices, texCoords);
    }

    private void deleteWatermark() {
        if (this.watermarkTexture != null) {
            GLES20.glDeleteTextures(1, this.watermarkTexture, 0);
            this.watermarkTexture = null;
        }
    }
}

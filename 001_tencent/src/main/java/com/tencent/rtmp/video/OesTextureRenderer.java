/*
 * Renders one camera frame per draw call from the external OES texture into a private
 * framebuffer-backed 2D texture, which later stages can sample as an ordinary texture. The
 * constructor fills default full-frame texture coordinates and an identity transform, so it works
 * before any camera data arrives. init must run on a GL thread before drawing, and setInputSize
 * must allocate the framebuffer, or draw hands back the OES id unchanged. setCameraParams only
 * rewrites the shared texCoordBuffer and setTransformMatrix only swaps the matrix; draw reads both
 * each frame.
 */
package com.tencent.rtmp.video;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import app.media.video.gl.filter.BaseFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The camera stage: draws the camera's OES texture with its SurfaceTexture matrix, turned by the
 * sensor orientation and cropped to the output's aspect, into a 2D texture of the output size.
 */
public class OesTextureRenderer {
    private static final String VERTEX_SHADER = "uniform mat4 textureTransform;\nattribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\nvoid main() {\n    gl_Position = position;\n    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n}\n";
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 textureCoordinate;\nuniform samplerExternalOES inputImageTexture;\nvoid main() {\n    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}\n";
    /**
     * Clip-space triangle strip in the order bottom-left, bottom-right, top-left, top-right;
     * setCameraParams writes its texture coordinates in the same vertex order.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    private int program = 0;
    private int[] frameBuffer = null;
    private int width = 0;
    private int height = 0;
    /**
     * Identity until setTransformMatrix replaces it; the vertex shader multiplies each texture
     * coordinate by it.
     */
    private float[] transform = new float[16];
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texCoordBuffer;

    public OesTextureRenderer() {
        vertexBuffer = BaseFilter.toBuffer(VERTICES);
        // Four vec2 coordinates, 8 floats of 4 bytes each, in a direct native-order buffer so GL
        // can read it.
        texCoordBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        android.opengl.Matrix.setIdentityM(transform, 0);
        // With a 1x1 preview, no rotation and aspect 1, no crop applies, giving the full 0..1
        // square in vertex order.
        setCameraParams(1, 1, 0, 1f);
    }

    public boolean init() {
        program = BaseFilter.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        // Reports false if any GL error flag is set after compiling and linking.
        return GLES20.glGetError() == GLES20.GL_NO_ERROR;
    }

    /** The output size. */
    public void setInputSize(int width, int height) {
        // Frees the old framebuffer and texture first, so a resize does not leave the previous
        // pair allocated.
        destroyFrameBuffer();
        this.width = width;
        this.height = height;
        frameBuffer = BeautyFilter.createFrameBuffer(width, height);
    }

    /**
     * The camera's preview size, its sensor orientation in degrees, and the output's width over
     * height as the sensor sees it.
     */
    public void setCameraParams(int previewWidth, int previewHeight, int orientation, float aspect) {
        float x = 0f;
        float y = 0f;
        // A non-positive preview height falls back to a square preview.
        float previewAspect = previewHeight > 0 ? (float) previewWidth / previewHeight : 1f;
        // Crops the axis that overflows. Preview 1280x720 (1.778) with aspect 1 gives x = (1 -
        // 1/1.778)/2 = 0.21875, so u runs 0.21875..0.78125 and v keeps 0..1.
        if (previewAspect > aspect) {
            x = (1f - aspect / previewAspect) / 2f;
        } else if (aspect > 0f) {
            y = (1f - previewAspect / aspect) / 2f;
        }
        float[] corners = {x, y, 1f - x, y, x, 1f - y, 1f - x, 1f - y};
        // Each quarter turn hands every vertex the coordinates of the corner before it.
        int[] order = {0, 1, 2, 3};
        // The turn count is normalised into 0..3: 90 gives 1, -90 gives 3, 450 gives 1; a value
        // that is not a multiple of 90 is truncated, so 100 gives 1.
        for (int turn = 0; turn < ((orientation / 90) % 4 + 4) % 4; turn++) {
            order = new int[]{order[1], order[3], order[0], order[2]};
        }
        float[] coords = new float[8];
        for (int n = 0; n < 4; n++) {
            coords[2 * n] = corners[2 * order[n]];
            coords[2 * n + 1] = corners[2 * order[n] + 1];
        }
        // Rewinds after writing so draw's glVertexAttribPointer reads from the first coordinate.
        texCoordBuffer.clear();
        texCoordBuffer.put(coords).position(0);
    }

    /** As above, with the aspect taken from the output size. */
    public void setCameraParams(int previewWidth, int previewHeight, int orientation) {
        // For 90 and 270 the sensor sees the output turned, so width and height are swapped:
        // output 720x1280 at 90 gives aspect 1280/720. It reads the size from setInputSize; before
        // that the size is 0 and the aspect falls back to 1.
        boolean turned = orientation == 90 || orientation == 270;
        int w = turned ? height : width;
        int h = turned ? width : height;
        setCameraParams(previewWidth, previewHeight, orientation, h > 0 ? (float) w / h : 1f);
    }

    public void setTransformMatrix(float[] matrix) {
        // Keeps the caller's array itself, so later changes the caller makes to it show up at the
        // next draw.
        transform = matrix;
    }

    /** Draws the OES texture into the output and returns the output texture. */
    public int draw(int oesTexture) {
        // Without a framebuffer there is nowhere to draw, so the camera texture passes through as
        // is.
        if (frameBuffer == null) {
            return oesTexture;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "position");
        int texCoord = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "textureTransform"), 1, false, transform, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputImageTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        // Unbinds the texture and framebuffer so the next stage draws to the default target.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Index 1 holds the colour texture attached to the framebuffer at index 0, as
        // destroyFrameBuffer's deletes show.
        return frameBuffer[1];
    }

    public void destroy() {
        destroyFrameBuffer();
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    private void destroyFrameBuffer() {
        if (frameBuffer != null) {
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
            GLES20.glDeleteTextures(1, frameBuffer, 1);
            frameBuffer = null;
        }
    }
}

/*
 * Draws an external OES texture, such as one a SurfaceTexture fills, through a pass-through shader
 * onto a four-vertex triangle strip. The constructor hands both shader sources to TextureFilter
 * and fills texCoordBuffer. onInit succeeds only when the base init does and no GL error is
 * pending. onDraw binds the program, runs pending tasks, feeds the two attributes and texture unit
 * 0, draws, then unbinds the external target.
 */
package com.tencent.rtmp.video;

import a.a.a.a.a.TextureFilter;
import a.a.a.a.a.Rotation;
import a.a.a.a.a.a.QuadCoords;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class ExternalOesFilter extends TextureFilter {
    
    public ExternalOesFilter() {
        super("attribute vec4 position;\nattribute highp vec4 inputTextureCoordinate;\nvarying highp vec2 textureCoordinate;\nvoid main() {\n  gl_Position =  position;\n  textureCoordinate = inputTextureCoordinate.xy;\n}\n", "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying highp vec2 textureCoordinate;\nuniform samplerExternalOES inputImageTexture;\n\nvoid main() {\n    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}\n");
        // 32 bits divided by 8 gives 4 bytes per float, times the number of entries in
        // QuadCoords.TEXTURE. For example, 8 entries would give 32 bytes, so the direct buffer
        // holds exactly one float per entry.
        int byteCount = (QuadCoords.TEXTURE.length * 32) / 8;
        this.texCoordBuffer = ByteBuffer.allocateDirect(byteCount).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Filled with the ROTATION_180 set and both flags true, unlike the NORMAL set
        // RawBuffFilter uses. position(0) rewinds the buffer so GL reads from the first
        // coordinate.
        this.texCoordBuffer.put(QuadCoords.getTextureCoords(Rotation.ROTATION_180, true, true)).position(0);
        this.hasFrameBuffer = true;
    }

    @Override
    public final boolean onInit() {

        boolean supInitialized = super.onInit();
        // A pending GL error fails initialisation even when super.onInit() succeeded.
        return supInitialized && GLES20.glGetError() == GLES20.GL_NO_ERROR;
    }

    @Override
    public final void onDraw(int srcFrameBuffer, FloatBuffer vertexBuffer, FloatBuffer texBuffer) {

        GLES20.glUseProgram(this.programId);
        // runPendingTasks() runs and isInitialized() is checked after the program is bound, so the draw can stop there with
        // the program still current.
        runPendingTasks();

        if (!isInitialized()) {
            return;
        }

        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        texBuffer.position(0);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);

        // With -1 nothing is bound here, so the draw uses whatever the sampler uniform and the
        // texture units already hold.
        if (srcFrameBuffer != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // A plain GL_TEXTURE_2D bind would not feed samplerExternalOES.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, srcFrameBuffer);
            GLES20.glUniform1i(this.textureLocation, 0);
        }

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        // The unbind hits the active unit, which is unit 0 when a texture was bound above.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

    }
}

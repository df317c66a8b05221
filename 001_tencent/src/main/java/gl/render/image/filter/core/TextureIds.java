/*
 * Makes one texture name for the external-image target, gives it linear filtering and edge
 * clamping on both axes, then unbinds it and returns the name, ready to back a SurfaceTexture.
 */
package gl.render.image.filter.core;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * Texture ids for camera and screen frames.
 */
public class TextureIds {
    /**
     * A new external (OES) texture, the kind a SurfaceTexture writes into.
     */
    public static int create() {
        // Needs a current GL context on the calling thread; the one-slot array just receives the
        // generated name.
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return texture[0];
    }
}

/*
 * Subclasses BaseFilter with a fragment shader that samples an external OES texture, and reports
 * GL_TEXTURE_EXTERNAL_OES as its texture target so the input is bound as an external texture;
 * MainFilter reuses it with a vertex shader of its own.
 */
package com.tencent.rtmp.video;

import app.media.video.gl.filter.BaseFilter;

import android.opengl.GLES11Ext;

/**
 * Copies an external (OES) texture, such as a SurfaceTexture's frame, into a 2D texture.
 */
public class OesInputFilter extends BaseFilter {
    /**
     * The #extension directive has to come before any other code in the shader, because
     * samplerExternalOES is undefined without it.
     */
    static final String OES_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    public OesInputFilter() {
        super(NO_FILTER_VERTEX_SHADER, OES_FRAGMENT_SHADER);
    }

    protected OesInputFilter(String vertexShader) {
        super(vertexShader, OES_FRAGMENT_SHADER);
    }

    @Override
    protected int getTextureTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }
}

/*
 * Turns raw frame bytes into an RGB image on the GPU. uploadYuv or uploadRgba stores the bytes in
 * four textures owned here. onDraw binds all four to units 3 to 6 and draws a quad with a shader
 * that either samples the RGBA texture or rebuilds RGB from the Y and chroma planes. Uploads
 * record isYuv, yuvType and the chroma texture size, and onDraw passes these as uniforms, so an
 * upload must come before the draw meant to show it. Textures are created in onInit and deleted in
 * onDestroy, and uploads and draws do nothing before init.
 */
package com.tencent.rtmp.video;

import app.media.video.gl.filter.BaseFilter;
import gl.render.image.filter.core.ImageOrientation;
import gl.render.image.filter.core.util.TextureCoords;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class RawBuffFilter extends BaseFilter {
    /**
     * Index 0 holds Y, 1 holds U or the interleaved chroma, 2 holds V, and 3 holds RGBA; they are
     * bound to texture units 3, 4, 5 and 6 in that order.
     */
    private int[] textureIds = null;
    /**
     * Uniform locations looked up once in onInit from the linked program.
     */
    private int isYuvLocation = 0;
    private int yuvTypeLocation = 0;
    private int textureLocation = 0;
    private int yLocation = 0;
    private int uLocation = 0;
    private int vLocation = 0;
    private int textureSizeLocation = 0;
    /**
     * Set by the last upload: true for a YUV type 1 to 3 upload, false for RGBA; it picks the
     * shader branch in onDraw.
     */
    private boolean isYuv = false;
    private int yuvType = 0;
    /**
     * Size of the interleaved chroma texture, set only by NV12/NV21 uploads and sent as
     * texture_size; for 640x480 it becomes 640x240.
     */
    private int frameWidth = 0;
    private int frameHeight = 0;
    /**
     * Chroma scratch buffer reused across uploads and reallocated only when the required size
     * changes.
     */
    private byte[] uvBuffer = null;

    public RawBuffFilter() {
        // For yuvType 1 the fragment shader reads Y, U and V from three textures at the same
        // coordinate. For types 2 and 3 it reads two neighbouring bytes of the interleaved chroma
        // row and swaps their roles between the types. Example at texture_size.x 640: v_texCoord.x
        // * 640 = 5.3 rounds to 5, which gives columns 4 and 5. Each lookup is nudged 0.2 texel to
        // the right. yuv2rgb adds a fixed offset and then takes dot products with fixed
        // coefficient rows.
        super("attribute vec4 position;\nattribute highp vec4 inputTextureCoordinate;\nuniform highp mat4 u_st_matrix;\nvarying highp vec2 v_texCoord;\nvoid main() {\n  gl_Position = position;\n  v_texCoord = inputTextureCoordinate.xy;\n}\n", "\nprecision mediump float;\nvarying highp vec2 v_texCoord;\nuniform mediump vec2 texture_size;\nuniform sampler2D s_texture_2D;\nuniform sampler2D s_texture_2D_Y;\nuniform sampler2D s_texture_2D_U;\nuniform sampler2D s_texture_2D_V;\nuniform bool isYUV;\nuniform int yuvType;\nmediump vec3 yuv2rgb(in mediump vec3 yuv)\n{\n  // YUV offset\n  const mediump vec3 offset = vec3(-0.0625, -0.5, -0.5);\n  // RGB coefficients\n  const mediump vec3 Rcoeff = vec3( 1.164, 0.000,  1.596);\n  const mediump vec3 Gcoeff = vec3( 1.164, -0.391, -0.813);\n  const mediump vec3 Bcoeff = vec3( 1.164, 2.018,  0.000);\n\n  mediump vec3 rgb;\n\n\n  yuv += offset;\n\n  rgb.r = dot(yuv, Rcoeff);\n  rgb.g = dot(yuv, Gcoeff);\n  rgb.b = dot(yuv, Bcoeff);\n  return rgb;\n}\n\nmediump vec3 get_nv12_21_yuv()\n{\n    mediump vec3 yuv;\n\n    yuv.x = texture2D(s_texture_2D_Y, v_texCoord).x;\n\n    if(yuvType == 1)\n    {\n        yuv.y  = texture2D(s_texture_2D_U, v_texCoord).x;\n        yuv.z  = texture2D(s_texture_2D_V, v_texCoord).x;\n\n        return yuv;\n    }\n\n    // nv21 ro nv12\n\n    mediump vec2 tex_cord_U, tex_cord_V;\n\n    tex_cord_U.y = tex_cord_V.y = v_texCoord.y;\n\n    mediump vec2 XY_even_odd = v_texCoord * texture_size;\n\n    int XY_even_odd_x_rounded = int(XY_even_odd.x+0.5);\n\n\n    // Get the U and V values\n    int real_U_x = (int(XY_even_odd_x_rounded / 2)) * 2;\n    int real_V_x = real_U_x + 1;\n\n    tex_cord_U.x = float(real_U_x) / texture_size.x;\n    tex_cord_V.x = float(real_V_x) / texture_size.x;\n\n    tex_cord_U.x += 0.2 / texture_size.x;\n    tex_cord_V.x += 0.2 / texture_size.x;\n\n    highp float U = texture2D(s_texture_2D_U, tex_cord_U).x;\n    highp float V = texture2D(s_texture_2D_U, tex_cord_V).x;\n\n    if(yuvType == 3)\n    {\n        yuv.y = U;\n        yuv.z = V;\n    }else if(yuvType == 2)\n    {\n        yuv.y = V;\n        yuv.z = U;\n    }\n\n    return yuv;\n}\n\nvoid main() {\n    if(isYUV) {\n      mediump vec3 yuv;\n      if((yuvType == 1) || (yuvType == 2) || (yuvType == 3))\n      {\n        yuv = get_nv12_21_yuv();\n      }\n      gl_FragColor =  vec4(yuv2rgb(yuv), 1.0);\n    }\n    else {\n      gl_FragColor = texture2D(s_texture_2D, v_texCoord);\n    }\n}\n");
        this.mHasFrameBuffer = true;
    }

    /**
     * For types 1 to 3, data must hold at least width*height*3/2 bytes with the Y plane first. Any
     * other type leaves the textures and isYuv untouched but still records yuvType; null data
     * changes nothing.
     */
    public final void uploadYuv(byte[] data, int width, int height, int type) {
        if (!this.mIsInitialized) {
            return;
        }
        if (data != null) {
            if (type == 1) {
                this.isYuv = true;
                // The wrap's limit of width*height covers just the Y plane, which is uploaded as a
                // full-size luminance texture.
                ByteBuffer wrap = ByteBuffer.wrap(data, 0, width * height);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, wrap);
                // I420 layout for 640x480: Y is bytes 0 to 307199, U is 76800 bytes from 307200,
                // and V is 76800 bytes from 384000, each plane being 320x240.
                if (this.uvBuffer == null || this.uvBuffer.length != (width * height) / 4) {
                    this.uvBuffer = new byte[((width * height) / 4)];
                }
                // The position moves to the old limit before the limit is raised; setting a limit
                // below the position or a position past the limit would throw.
                wrap.position(width * height);
                wrap.limit((width * height * 5) / 4);
                // Fills the whole scratch array, exactly the width*height/4 bytes remaining
                // between position and limit.
                wrap.get(this.uvBuffer);
                ByteBuffer wrap2 = ByteBuffer.wrap(this.uvBuffer);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[1]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width / 2, height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, wrap2);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                // The same array is refilled with V; this is fine because glTexImage2D has already
                // copied the U bytes into the texture.
                wrap.position((width * height * 5) / 4);
                wrap.limit((width * height * 3) / 2);
                wrap.get(this.uvBuffer);
                ByteBuffer wrap3 = ByteBuffer.wrap(this.uvBuffer);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[2]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width / 2, height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, wrap3);
            } else if (type == 2 || type == 3) {
                this.isYuv = true;
                // Same Y upload as for I420; the chroma that follows is one interleaved plane
                // instead of two.
                ByteBuffer wrap4 = ByteBuffer.wrap(data, 0, width * height);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, wrap4);
                // Interleaved chroma is width*height/2 bytes, stored as a width by height/2
                // luminance texture with one byte per texel, so for 640x480 it is 153600 bytes at
                // 640x240.
                if (this.uvBuffer == null || this.uvBuffer.length != (width * height) / 2) {
                    this.uvBuffer = new byte[((width * height) / 2)];
                }
                wrap4.position(width * height);
                wrap4.limit((width * height * 3) / 2);
                wrap4.get(this.uvBuffer);
                ByteBuffer wrap5 = ByteBuffer.wrap(this.uvBuffer);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[1]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, wrap5);
                // Nearest filtering keeps each even or odd column lookup on a single byte instead
                // of blending a U value with a V value.
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                // The shader needs this size to turn texture coordinates into byte columns.
                this.frameWidth = width;
                this.frameHeight = height / 2;
            }
            this.yuvType = type;
        }
    }

    /**
     * Expects width*height*4 bytes; it switches the shader to the RGBA branch but leaves
     * frameWidth and frameHeight as they were.
     */
    public final void uploadRgba(byte[] data, int width, int height) {
        if (!this.mIsInitialized) {
            return;
        }
        if (data != null) {
            this.isYuv = false;
            ByteBuffer wrap = ByteBuffer.wrap(data);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[3]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, wrap);
        }
    }

    /**
     * Runs after the base program is built: it creates the four textures, looks up the uniforms
     * and sets their defaults. It returns false if the base init failed or any GL error is
     * pending.
     */
    @Override
    public final boolean onInit() {
        boolean onInit = super.onInit();
        if (onInit) {
            this.textureIds = new int[4];
            // Four texture names are created at once; a zero name stops the loop below before any
            // parameters are set.
            GLES20.glGenTextures(4, this.textureIds, 0);
            checkGlError("Init textures for RawBuffFilter glGenTextures");
            int i = 0;
            // Texture parameters are set only when all four textures were created.
            while (true) {
                if (i >= 4) {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                    checkGlError("Init textures for RawBuffFilter glBindTexture");
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[1]);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                    checkGlError("Init textures for RawBuffFilter glBindTexture");
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[2]);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                    checkGlError("Init textures for RawBuffFilter glBindTexture");
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[3]);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                    checkGlError("Init textures for RawBuffFilter glBindTexture");
                    break;
                } else if (this.textureIds[i] == 0) {
                    break;
                } else {
                    i++;
                }
            }
            // Replaces the base texture coordinate buffer with unflipped NORMAL coordinates in a
            // direct native-order buffer.
            this.mGLTextureBuffer = ByteBuffer.allocateDirect(TextureCoords.TEXTURE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            this.mGLTextureBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.NORMAL, false, false)).position(0);
            this.isYuvLocation = GLES20.glGetUniformLocation(this.mGLProgId, "isYUV");
            this.yuvTypeLocation = GLES20.glGetUniformLocation(this.mGLProgId, "yuvType");
            this.textureLocation = GLES20.glGetUniformLocation(this.mGLProgId, "s_texture_2D");
            this.yLocation = GLES20.glGetUniformLocation(this.mGLProgId, "s_texture_2D_Y");
            this.uLocation = GLES20.glGetUniformLocation(this.mGLProgId, "s_texture_2D_U");
            this.vLocation = GLES20.glGetUniformLocation(this.mGLProgId, "s_texture_2D_V");
            this.textureSizeLocation = GLES20.glGetUniformLocation(this.mGLProgId, "texture_size");
            // The program must be in use for glUniform1i to apply; the defaults are the RGBA
            // branch and yuvType 1 until onDraw sets real values.
            GLES20.glUseProgram(this.mGLProgId);
            GLES20.glUniform1i(this.isYuvLocation, 0);
            GLES20.glUniform1i(this.yuvTypeLocation, 1);
        }
        // This glGetError also catches errors from the uniform setup; when super.onInit fails, all
        // the setup above is skipped.
        if (!onInit || GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            return false;
        }
        return true;
    }

    /**
     * Base resources are freed first, then the four textures; nulling the array prevents a second
     * delete.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (this.textureIds != null) {
            GLES20.glDeleteTextures(4, this.textureIds, 0);
            this.textureIds = null;
        }
    }

    /**
     * Draws one quad from the given vertex and texture buffers, using the state left by the last
     * upload; the textureId argument is only handed to the listener.
     */
    @Override
    public final void onDraw(int textureId, FloatBuffer vertexBuffer, FloatBuffer texBuffer) {
        // The program is bound even when the filter is not initialized; the method then returns
        // before any attribute or texture work.
        GLES20.glUseProgram(this.mGLProgId);
        if (!this.mIsInitialized) {
            return;
        }
        vertexBuffer.position(0);
        // Two floats per vertex, and four vertices drawn as a triangle strip below.
        GLES20.glVertexAttribPointer(this.mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(this.mGLAttribPosition);
        texBuffer.position(0);
        GLES20.glVertexAttribPointer(this.mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
        GLES20.glEnableVertexAttribArray(this.mGLAttribTextureCoordinate);
        GLES20.glUniform1i(this.isYuvLocation, this.isYuv ? 1 : 0);
        GLES20.glUniform1i(this.yuvTypeLocation, this.yuvType);
        // After I420 or RGBA uploads this still carries the size from the last NV upload, or 0;
        // the shader uses it only on the interleaved path.
        GLES20.glUniform2fv(this.textureSizeLocation, 1, new float[]{(float) this.frameWidth, (float) this.frameHeight}, 0);
        // All four textures are bound on every draw whatever the format, so each sampler uniform
        // points at its own unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
        GLES20.glUniform1i(this.yLocation, 3);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[1]);
        GLES20.glUniform1i(this.uLocation, 4);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[2]);
        GLES20.glUniform1i(this.vLocation, 5);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[3]);
        GLES20.glUniform1i(this.textureLocation, 6);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(this.mGLAttribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // The listener receives the textureId passed in, not a new texture.
        if (this.mListener != null) {
            this.mListener.onDrawToTexture(textureId);
        }
    }
}

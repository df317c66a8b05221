/*
 * Turns raw CPU frames into a drawn GL quad. uploadYuv and uploadRgba copy frame bytes into four
 * textures and record which kind of frame came last. onDraw hands that state to the shader as
 * uniforms and binds the textures to units 3 to 6. The fragment shader then either samples the
 * RGBA texture directly or rebuilds YUV and converts it to RGB. onInit must succeed first, because
 * it creates the textures, texture coordinates and uniform locations. Uploads and draws use the
 * current GL context, and HwEncoderRawBuffInput runs both on its render thread.
 */
package com.tencent.rtmp.video;

import a.a.a.a.a.TextureFilter;
import a.a.a.a.a.Rotation;
import a.a.a.a.a.a.QuadCoords;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class RawBuffFilter extends TextureFilter {
    /**
     * Only the semi-planar path sets these fields, to the size of the interleaved chroma texture.
     * The I420 path leaves them alone, which does not matter because the shader returns for type 1
     * before it reads texture_size.
     */
    private int frameHeight;
    private int frameWidth;
    /**
     * Selects the shader branch. uploadYuv with type 1, 2 or 3 sets it true, and uploadRgba sets
     * it false.
     */
    private boolean isYuv;
    private int isYuvLocation;
    private int sTexture2DLocation;
    private int sTextureULocation;
    private int sTextureVLocation;
    private int sTextureYLocation;
    /**
     * Index 0 is Y, 1 is U or interleaved UV, 2 is V, and 3 is RGBA. Uploads and onDraw use units
     * 3, 4, 5 and 6 for them in that order.
     */
    private int[] textureIds;
    private int textureSizeLocation;
    /**
     * Reused across frames and reallocated only when the chroma size changes.
     */
    private byte[] uvBuffer;
    private int yuvType;
    private int yuvTypeLocation;

    public RawBuffFilter() {
        // For types 2 and 3 the shader scales v_texCoord.x by texture_size.x, rounds it, and
        // clears the low bit to find the U column; the next column is V. For example, with
        // texture_size (640, 240), x 0.5016 gives 321.0, then 321, then U at 320 and V at 321.
        // Both reads use s_texture_2D_U because U and V share that one texture.
        super("attribute vec4 position;\nattribute highp vec4 inputTextureCoordinate;\nuniform highp mat4 u_st_matrix;\nvarying highp vec2 v_texCoord;\nvoid main() {\n  gl_Position = position;\n  v_texCoord = inputTextureCoordinate.xy;\n}\n", "\nprecision mediump float;\nvarying highp vec2 v_texCoord;\nuniform mediump vec2 texture_size;\nuniform sampler2D s_texture_2D;\nuniform sampler2D s_texture_2D_Y;\nuniform sampler2D s_texture_2D_U;\nuniform sampler2D s_texture_2D_V;\nuniform bool isYUV;\nuniform int yuvType;\nmediump vec3 yuv2rgb(in mediump vec3 yuv)\n{\n  // YUV offset\n  const mediump vec3 offset = vec3(-0.0625, -0.5, -0.5);\n  // RGB coefficients\n  const mediump vec3 Rcoeff = vec3( 1.164, 0.000,  1.596);\n  const mediump vec3 Gcoeff = vec3( 1.164, -0.391, -0.813);\n  const mediump vec3 Bcoeff = vec3( 1.164, 2.018,  0.000);\n\n  mediump vec3 rgb;\n\n\n  yuv += offset;\n\n  rgb.r = dot(yuv, Rcoeff);\n  rgb.g = dot(yuv, Gcoeff);\n  rgb.b = dot(yuv, Bcoeff);\n  return rgb;\n}\n\nmediump vec3 get_nv12_21_yuv()\n{\n    mediump vec3 yuv;\n\n    yuv.x = texture2D(s_texture_2D_Y, v_texCoord).x;\n\n    if(yuvType == 1)\n    {\n        yuv.y  = texture2D(s_texture_2D_U, v_texCoord).x;\n        yuv.z  = texture2D(s_texture_2D_V, v_texCoord).x;\n\n        return yuv;\n    }\n\n    // nv21 ro nv12\n\n    mediump vec2 tex_cord_U, tex_cord_V;\n\n    tex_cord_U.y = tex_cord_V.y = v_texCoord.y;\n\n    mediump vec2 XY_even_odd = v_texCoord * texture_size;\n\n    int XY_even_odd_x_rounded = int(XY_even_odd.x+0.5);\n\n\n    // Get the U and V values\n    int real_U_x = (int(XY_even_odd_x_rounded / 2)) * 2;\n    int real_V_x = real_U_x + 1;\n\n    tex_cord_U.x = float(real_U_x) / texture_size.x;\n    tex_cord_V.x = float(real_V_x) / texture_size.x;\n\n    tex_cord_U.x += 0.2 / texture_size.x;\n    tex_cord_V.x += 0.2 / texture_size.x;\n\n    highp float U = texture2D(s_texture_2D_U, tex_cord_U).x;\n    highp float V = texture2D(s_texture_2D_U, tex_cord_V).x;\n\n    if(yuvType == 3)\n    {\n        yuv.y = U;\n        yuv.z = V;\n    }else if(yuvType == 2)\n    {\n        yuv.y = V;\n        yuv.z = U;\n    }\n\n    return yuv;\n}\n\nvoid main() {\n    if(isYUV) {\n      mediump vec3 yuv;\n      if((yuvType == 1) || (yuvType == 2) || (yuvType == 3))\n      {\n        yuv = get_nv12_21_yuv();\n      }\n      gl_FragColor =  vec4(yuv2rgb(yuv), 1.0);\n    }\n    else {\n      gl_FragColor = texture2D(s_texture_2D, v_texCoord);\n    }\n}\n");
        this.textureIds = null;
        this.isYuvLocation = 0;
        this.yuvTypeLocation = 0;
        this.uvBuffer = null;
        this.sTexture2DLocation = 0;
        this.sTextureYLocation = 0;
        this.sTextureVLocation = 0;
        this.sTextureULocation = 0;
        this.textureSizeLocation = 0;
        this.isYuv = false;
        this.yuvType = 0;
        this.frameWidth = 0;
        this.frameHeight = 0;
        this.hasFrameBuffer = true;
    }

    // yuvType 1: planar I420; 2 and 3: semi-planar NV21 and NV12 with interleaved chroma
    public final void uploadYuv(byte[] yuvData, int width, int height, int yuvType) {
        // initialized is inherited state on the base class. Uploads are skipped while it is false.
        if (!this.initialized) {
            return;
        }
        // A null array returns without touching any state, including yuvType.
        if (yuvData != null) {
            if (yuvType == 1) {
                this.isYuv = true;
                // wrap sets the limit to width*height, so glTexImage2D reads only the Y plane. The
                // capacity stays at the full array, so the limits raised below require yuvData to
                // hold at least width*height*3/2 bytes; otherwise limit() throws
                // IllegalArgumentException.
                ByteBuffer frame = ByteBuffer.wrap(yuvData, 0, width * height);
                // The Y plane goes to unit 3, the unit onDraw assigns to s_texture_2D_Y.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frame);
                // A quarter of the luma size; 640x480 needs 76800 bytes.
                if (this.uvBuffer == null || this.uvBuffer.length != (width * height) / 4) {
                    this.uvBuffer = new byte[((width * height) / 4)];
                }
                // For 640x480, U spans bytes 307200 to 384000. The remaining bytes then equal
                // uvBuffer.length, so get() fills it exactly.
                frame.position(width * height);
                frame.limit((width * height * 5) / 4);
                frame.get(this.uvBuffer);
                ByteBuffer uPlane = ByteBuffer.wrap(this.uvBuffer);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[1]);
                // width/2 and height/2 truncate, so an odd width loses the last chroma column.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width / 2, height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, uPlane);
                // These filter parameters apply to the U texture, which is still bound here. The V
                // texture keeps the linear filtering set in onInit().
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                // uvBuffer is overwritten with V. glTexImage2D has finished reading client memory
                // by the time it returns, so the U texture already holds its own copy. For
                // 640x480, V spans bytes 384000 to 460800.
                frame.position((width * height * 5) / 4);
                frame.limit((width * height * 3) / 2);
                frame.get(this.uvBuffer);
                ByteBuffer vPlane = ByteBuffer.wrap(this.uvBuffer);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[2]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width / 2, height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, vPlane);
            } else if (yuvType == 2 || yuvType == 3) {
                this.isYuv = true;
                ByteBuffer frame = ByteBuffer.wrap(yuvData, 0, width * height);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frame);
                // Half the luma size, because U and V stay interleaved; 640x480 needs 153600
                // bytes.
                if (this.uvBuffer == null || this.uvBuffer.length != (width * height) / 2) {
                    this.uvBuffer = new byte[((width * height) / 2)];
                }
                frame.position(width * height);
                frame.limit((width * height * 3) / 2);
                frame.get(this.uvBuffer);
                ByteBuffer uvPlane = ByteBuffer.wrap(this.uvBuffer);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[1]);
                // The interleaved chroma is stored as a one-byte-per-texel texture of width by
                // height/2, so U and V sit in alternate columns. For 640x480, each of its 240 rows
                // holds 320 pairs.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, uvPlane);
                // Nearest filtering makes each even or odd sample return a single byte. Linear
                // filtering would blend a U byte with its V neighbour.
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                // These become texture_size in onDraw, which the shader needs to turn coordinates
                // into chroma column numbers.
                this.frameWidth = width;
                this.frameHeight = height / 2;
            }
            // Stored even when neither branch matched, in which case no texture is touched and
            // isYuv keeps its previous value.
            this.yuvType = yuvType;
        }
    }

    /**
     * rgba must hold width*height*4 bytes for the RGBA upload. The frame goes to unit 6, and
     * yuvType, frameWidth and frameHeight are left as they were.
     */
    public final void uploadRgba(byte[] rgba, int width, int height) {
        if (!this.initialized) {
            return;
        }
        if (rgba != null) {
            this.isYuv = false;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[3]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(rgba));
        }
    }

    @Override
    public final boolean onInit() {
        boolean success = super.onInit();
        if (success) {
            // Four textures match the four samplers in the shader.
            this.textureIds = new int[4];
            GLES20.glGenTextures(4, this.textureIds, 0);
            checkGlError("Init textures for RawBuffFilter glGenTextures");
            int i = 0;
            boolean ok = true;
            // texture parameters are only set when every texture was generated
            while (true) {
                if (i >= 4) {
                    break;
                } else if (this.textureIds[i] == 0) {
                    ok = false;
                    break;
                } else {
                    i++;
                }
            }
            if (ok) {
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
            }
            // 32 bits per float, divided by 8, gives 4 bytes per float. The buffer is sized to
            // hold every element of QuadCoords.TEXTURE.
            this.texCoordBuffer = ByteBuffer.allocateDirect(((QuadCoords.TEXTURE.length) * 32) / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // NORMAL rotation with both flags false, unlike ExternalOesFilter's ROTATION_180 set.
            this.texCoordBuffer.put(QuadCoords.getTextureCoords(Rotation.NORMAL, false, false)).position(0);
            // Looked up once and reused on every draw. A name the compiler dropped returns -1, and
            // glUniform calls at -1 are ignored under GL rules.
            this.isYuvLocation = GLES20.glGetUniformLocation(this.programId, "isYUV");
            this.yuvTypeLocation = GLES20.glGetUniformLocation(this.programId, "yuvType");
            this.sTexture2DLocation = GLES20.glGetUniformLocation(this.programId, "s_texture_2D");
            this.sTextureYLocation = GLES20.glGetUniformLocation(this.programId, "s_texture_2D_Y");
            this.sTextureULocation = GLES20.glGetUniformLocation(this.programId, "s_texture_2D_U");
            this.sTextureVLocation = GLES20.glGetUniformLocation(this.programId, "s_texture_2D_V");
            this.textureSizeLocation = GLES20.glGetUniformLocation(this.programId, "texture_size");
            // glUniform writes to the current program, so it is bound first. isYUV 0 makes the
            // shader sample the RGBA texture until a YUV frame arrives.
            GLES20.glUseProgram(this.programId);
            GLES20.glUniform1i(this.isYuvLocation, 0);
            GLES20.glUniform1i(this.yuvTypeLocation, 1);
        }
        // Any GL error raised during setup, including from uniform lookup, fails initialisation
        // even when super.onInit() succeeded.
        if (!success || GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            return false;
        }
        return true;
    }

    @Override
    public final void destroy() {
        super.destroy();
        // textureIds is nulled after deletion, so a second destroy skips glDeleteTextures.
        if (this.textureIds != null) {
            GLES20.glDeleteTextures(4, this.textureIds, 0);
            this.textureIds = null;
        }
    }

    @Override
    public final void onDraw(int srcFrameBuffer, FloatBuffer vertexBuffer, FloatBuffer texBuffer) {
        // The program is made current before the initialized check, so even a skipped draw leaves it
        // bound.
        GLES20.glUseProgram(this.programId);
        if (!this.initialized) {
            return;
        }
        // Both buffers are rewound because glVertexAttribPointer reads from the current position.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        texBuffer.position(0);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        // Uniforms are refreshed every draw from whatever the last upload recorded.
        GLES20.glUniform1i(this.isYuvLocation, this.isYuv ? 1 : 0);
        GLES20.glUniform1i(this.yuvTypeLocation, this.yuvType);
        GLES20.glUniform2fv(this.textureSizeLocation, 1, new float[]{this.frameWidth, this.frameHeight}, 0);
        // All four textures are bound on every draw, whichever branch the shader takes.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
        GLES20.glUniform1i(this.sTextureYLocation, 3);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[1]);
        GLES20.glUniform1i(this.sTextureULocation, 4);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[2]);
        GLES20.glUniform1i(this.sTextureVLocation, 5);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[3]);
        GLES20.glUniform1i(this.sTexture2DLocation, 6);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        // Only unit 6, the active one, is unbound; units 3 to 5 keep their textures.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // instanceof is false for null, so the listener is called only when one is set.
        if (this.drawListener instanceof TextureFilter.DrawListener) {
            this.drawListener.onDrawn(srcFrameBuffer);
        }
    }
}

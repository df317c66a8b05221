/*
 * Builds and drives the camera frame path to the encoder. init creates a watermark filter that
 * scales and mirrors the frame. Unless frameInfo.hwEncode is set, it also creates a converter
 * filter, a PixelReadFilter, and a framebuffer with its own texture. On any failure init calls
 * release and returns false. onDrawFrame sends each input texture through the watermark filter
 * and, when the converter exists, on into the own texture and then the output filter. release
 * frees what init created, and handleMessage code 0 rebuilds the watermark filter's coordinate
 * buffers.
 */
package com.tencent.rtmp.video;

import app.media.video.gl.filter.BaseFilter;
import gl.render.image.filter.core.ImageOrientation;
import gl.render.image.filter.core.util.TextureCoords;

import android.opengl.GLES20;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Camera-side input: scales the frame with an optional watermark, then, unless it draws into the
 * hardware encoder's surface, converts it into an own framebuffer texture and passes it to the
 * encoder output filter.
 */
public final class CameraEncoderInput extends GlFilter implements BaseFilter.Callback {
    /**
     * Parameters accepted by init; frameInfo supplies the frame size, watermark placement, mirror
     * flag, camera facing and hwEncode setting used throughout this class.
     */
    public static final class CameraInputConfig extends InputParams {
        public CameraManager.CameraConfig frameInfo = null;
        public BaseFilter.Callback listener = null;
        public ByteBuffer buffer = null;
    }

    /**
     * Sent to handleMessage; code 0 rebuilds the watermark filter's coordinate buffers, while the
     * default -1 or any other code does nothing.
     */
    public static final class CameraInputMessage {
        int code = -1;
    }

    public  String tag = "HWEncoderCameraInput";
    /**
     * Created in init only when hwEncode is off; it receives the converted texture from
     * onDrawFrame and, while publishing, textures passed to onDrawToTexture.
     */
    PixelReadFilter outputFilter;
    /**
     * One-element arrays holding the texture and framebuffer the converter renders into; created
     * in init, deleted and set to null in release.
     */
    protected int[] textureIds = null;
    protected int[] framebufferIds = null;
    /**
     * Non-null only when hwEncode is off, and onDrawFrame uses that to choose between the
     * converter path and drawing directly.
     */
    BaseFilter yuvConverter;
    private WatermarkFilter inputFilter;
    private CameraInputConfig config = null;

    @Override
    public final boolean init(InputParams decoderCallback) {
        // Any other parameter type fails before any state is touched.
        if (!(decoderCallback instanceof CameraInputConfig)) {
            return false;
        }
        this.config = (CameraInputConfig)decoderCallback;
        this.inputFilter = new WatermarkFilter();
        if (this.inputFilter.init()) {
            float scale;
            this.inputFilter.onInputSizeChanged(this.config.frameInfo.width, this.config.frameInfo.height);
            this.inputFilter.onOutputSizeChanged(this.config.frameInfo.width, this.config.frameInfo.height);
            if (this.config.frameInfo.watermark != null) {
                // Offsets are the watermark position as a fraction of the frame size, times scale:
                // watermarkX 36 on a 720-wide frame with scale 0.5 gives xOffset 36/720*0.5 =
                // 0.025.
                scale = CameraManager.calcScale(this.config.frameInfo.watermarkScaleBase, this.config.frameInfo.watermarkScaleSize);
                float xOffset = (((float)this.config.frameInfo.watermarkX / ((float)this.config.frameInfo.width)) * scale);
                float yOffset = (((float)this.config.frameInfo.watermarkY / ((float)this.config.frameInfo.height)) * scale);
                TXLog.i(this.tag, new StringBuilder("scale=").append(scale).append(",xOff=").append(xOffset).append(",yOff=").append(yOffset).toString());
                this.inputFilter.setWatermark(this.config.frameInfo.watermark, xOffset, yOffset, scale);
                this.inputFilter.enableWatermark(true);
            } else {
                this.inputFilter.enableWatermark(false);
            }
            this.inputFilter.onOutputSizeChanged(this.config.frameInfo.width, this.config.frameInfo.height);
            // Must come after inputFilter is assigned, because setupVertexBuffers does nothing
            // while that field is null.
            setupVertexBuffers();
            addFilter(this.inputFilter);
            boolean ready = true;
            // Hardware (surface) encode setups create neither the converter nor the encoder output,
            // so onDrawFrame later draws straight into the current surface.
            if (!this.config.frameInfo.hwEncode) {
                this.yuvConverter = new BaseFilter();
                ready = this.yuvConverter.init();
                this.yuvConverter.setHasFrameBuffer(true);
                this.yuvConverter.onOutputSizeChanged(this.config.frameInfo.width, this.config.frameInfo.height);
                // Unflipped coordinates, since the watermark filter's texture buffer has already
                // applied mirroring.
                this.yuvConverter.setAttribPointer(TextureCoords.VERTICES, TextureCoords.getTextureCoords(ImageOrientation.NORMAL, false, false));
                addFilter(this.yuvConverter);
                // An output filter that is already present is kept as is, without init or
                // resizing.
                if (this.outputFilter == null) {
                    this.outputFilter = new PixelReadFilter();
                    // If the converter failed, the output filter is never inited and ready stays
                    // false; release later destroys it.
                    if (!ready || !this.outputFilter.init()) {
                        ready = false;
                    } else {
                        this.outputFilter.onOutputSizeChanged(this.config.frameInfo.width, this.config.frameInfo.height);
                    }
                }
            }
            if (ready) {
                // The texture is allocated at frame size with no pixel data, nearest filtering and
                // edge clamping, then attached as the framebuffer's colour target; both bindings
                // are reset to 0 afterwards.
                this.framebufferIds = new int[1];
                this.textureIds = new int[1];
                GLES20.glGenFramebuffers(1, this.framebufferIds, 0);
                GLES20.glGenTextures(1, this.textureIds, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.config.frameInfo.width, this.config.frameInfo.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferIds[0]);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.textureIds[0], 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
                    ready = false;
                }
            }
            // A second glGetError catches errors raised after the first check; every failure goes
            // through release so the filters and GL objects created so far are freed.
            if (!ready || GLES20.glGetError() != GLES20.GL_NO_ERROR) {
                release();
                return false;
            }
            return true;
        }
        // Reached when the watermark filter fails to init.
        release();
        return false;
    }

    @Override
    public final void onDrawToTexture(int textureId) {
        // Textures reach the output filter only while TXRtmpApi reports publishing.
        if (TXRtmpApi.isPublishing()) {
            this.outputFilter.onDrawToTexture(textureId);
        }
    }

    @Override
    public final void release() {
        // Base cleanup runs first, then the objects owned here; nulling each field lets release
        // run again without deleting anything twice.
        super.release();
        if (this.outputFilter != null) {
            this.outputFilter.destroy();
            this.outputFilter = null;
        }
        if (this.framebufferIds != null) {
            GLES20.glDeleteFramebuffers(1, this.framebufferIds, 0);
            this.framebufferIds = null;
        }
        if (this.textureIds != null) {
            GLES20.glDeleteTextures(1, this.textureIds, 0);
            this.textureIds = null;
        }
    }

    final void handleEvent(TXRtmpApi.DataCallback callback) {
        // The listener is ignored for surface-encode setups or before the output filter exists.
        if (!this.config.frameInfo.hwEncode && this.outputFilter != null) {
            this.outputFilter.setDataCallback(callback);
        }
    }

    @Override
    public final int onDrawFrame(final int inputTexture) {
        int outputTextureId = inputTexture;
        // With no filters (init failed or release ran) nothing is drawn and the input texture is
        // returned unchanged.
        if (this.filterChain.isEmpty()) {
            return outputTextureId;
        } else {
            if (this.yuvConverter != null) {
                // The converted frame only feeds the encoder; the caller keeps the input texture.
                final int process = this.inputFilter.onDrawToTexture(inputTexture);
                // The converter renders the watermarked texture into textureIds[0] through
                // framebufferIds[0], and the texture it returns goes to the output filter.
                final int converted = this.yuvConverter.onDrawToTexture(process, this.framebufferIds[0], this.textureIds[0]);
                this.outputFilter.onDrawToTexture(converted);
            } else {
                this.inputFilter.onDrawFrame(inputTexture);
            }
            return outputTextureId;
        }
    }

    /**
     * Always returns true, whatever the code.
     */
    final boolean handleMessage(CameraInputMessage message) {
        switch (message.code) {
            case 0:
                setupVertexBuffers();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Wraps the shared vertex and texture coordinate tables in direct native-order float buffers
     * (4 bytes per float) and hands them to the watermark filter; returns false if that filter
     * does not exist yet.
     */
    private boolean setupVertexBuffers() {
        if (this.inputFilter != null) {
            FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(TextureCoords.VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertexBuffer.put(TextureCoords.VERTICES).position(0);
            // Example of the flag rule below: a front camera with mirror false asks for mirrored
            // coordinates, and a back camera with mirror false asks for unmirrored ones.
            FloatBuffer texBuffer = ByteBuffer.allocateDirect(TextureCoords.TEXTURE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // For the front camera the mirror flag is flipped before choosing the texture
            // coordinates.
            texBuffer.put(TextureCoords.getTextureCoords(ImageOrientation.NORMAL, this.config.frameInfo.cameraInfo.frontCamera ? !this.config.frameInfo.mirror : this.config.frameInfo.mirror, true)).position(0);
            this.inputFilter.setAttribPointer(vertexBuffer, texBuffer);
            return true;
        }
        return false;
    }

}

/*
 * Runs the base filter's pass into its own framebuffer. When a callback is set, it reads that
 * framebuffer into a direct buffer kept from frame to frame, copies it to a fresh array and passes
 * the array with the output size.
 */
package com.tencent.rtmp.video;

import app.media.video.gl.filter.BaseFilter;

import android.opengl.GLES20;

import com.tencent.rtmp.TXRtmpApi;

import java.nio.ByteBuffer;

/**
 * Tail of the software-encode path: draws its input into its own framebuffer at the output size,
 * reads the RGBA pixels back and hands them to the data callback.
 */
public class PixelReadFilter extends BaseFilter {
    private TXRtmpApi.DataCallback dataCallback;
    private ByteBuffer pixels;

    public PixelReadFilter() {
        setHasFrameBuffer(true);
    }

    public void setDataCallback(TXRtmpApi.DataCallback callback) {
        dataCallback = callback;
    }

    @Override
    public int onDrawToTexture(int textureId) {
        // The viewport is set to the output size so the pass fills the same area that glReadPixels
        // reads back.
        GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        int texture = super.onDrawToTexture(textureId);
        // The callback is read into a local once, so the null check and the call use the same
        // value.
        TXRtmpApi.DataCallback callback = dataCallback;
        if (texture == -1 || callback == null) {
            return texture;
        }
        // RGBA uses four bytes per pixel, so 1280x720 gives 3,686,400 bytes; the buffer is
        // reallocated only when this size changes.
        int size = mOutputWidth * mOutputHeight * 4;
        if (pixels == null || pixels.capacity() != size) {
            pixels = ByteBuffer.allocateDirect(size);
        }
        pixels.position(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
        GLES20.glReadPixels(0, 0, mOutputWidth, mOutputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // A new array is made for each frame, so the callback can keep it after the next frame
        // refills the shared buffer.
        byte[] data = new byte[size];
        pixels.get(data);
        callback.onDataAvailable(data, mOutputWidth, mOutputHeight);
        return texture;
    }
}

package com.tencent.rtmp.video;

import android.graphics.SurfaceTexture;

import com.tencent.rtmp.TXRtmpApi;

/**
 * Draws the frames that the native engine decoded itself: it loads them into GL textures of the
 * render thread's context.
 */
final class SwFrameRenderer implements TextureRenderer.Renderer {
    /**
     * The same texture name array goes to the engine on every draw.
     */
    private final int[] textures = new int[3];
    /**
     * This stays empty until setUrl is called; every engine call is keyed by this url.
     */
    private String url = "";

    SwFrameRenderer(TXRtmpApi.FinishListener listener) {
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        // Frames come from the engine rather than from a surface, so there is no SurfaceTexture,
        // and the renderer is always ready.
        return null;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void release() {
        TXRtmpApi.clearGLBuffer(url, false);
    }

    @Override
    public void drawFrame() {
        // Textures are loaded only when the engine reports a frame for this url.
        if (TXRtmpApi.canGLRender(url)) {
            TXRtmpApi.loadTexture(url, textures, false);
        }
    }

    @Override
    public void clearLastFrame(boolean force) {
        TXRtmpApi.clearGLBuffer(url, force);
    }
}

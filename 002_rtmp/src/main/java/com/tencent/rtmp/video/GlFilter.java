package com.tencent.rtmp.video;

import app.media.video.gl.filter.BaseFilter;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

/**
 * A video input of the off-screen render thread: a chain of filters that draws the input's frames
 * at the output size, with framebuffers for the passes between them.
 */
public abstract class GlFilter {

    /**
     * Base of the parameters each input takes in init.
     */
    public static class InputParams {
    }

    protected List<BaseFilter> filterChain = new ArrayList<BaseFilter>();
    protected int outputWidth = 0;
    protected int outputHeight = 0;
    protected int[] frameBuffers = null;
    protected int[] frameBufferTextures = null;
    private int frameBufferWidth = 0;
    private int frameBufferHeight = 0;

    public abstract boolean init(InputParams params);

    public abstract int onDrawFrame(int textureId);

    /**
     * The texture id the chain returns is dropped.
     */
    public void onDrawToTexture(int textureId) {
        onDrawFrame(textureId);
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void addFilter(BaseFilter filter) {
        filterChain.add(filter);
    }

    /**
     * One framebuffer per filter of the chain, at the given size; unchanged sizes keep them.
     */
    protected void resizeFramebuffer(int width, int height) {
        // When the size and the filter count are unchanged, the existing framebuffers are kept.
        // Like every method here that creates or deletes framebuffers, this needs the GL context
        // current.
        if (frameBuffers != null && frameBuffers.length == filterChain.size() && width == frameBufferWidth && height == frameBufferHeight) {
            return;
        }
        releaseFramebuffers();
        // At least one framebuffer is made, even with an empty chain.
        int count = Math.max(1, filterChain.size());
        frameBuffers = new int[count];
        frameBufferTextures = new int[count];
        for (int i = 0; i < count; i++) {
            int[] frameBuffer = new int[1];
            int[] texture = new int[1];
            BaseFilter.createFrameBuffer(frameBuffer, texture, width, height);
            frameBuffers[i] = frameBuffer[0];
            frameBufferTextures[i] = texture[0];
        }
        frameBufferWidth = width;
        frameBufferHeight = height;
    }

    private void releaseFramebuffers() {
        if (frameBuffers != null) {
            GLES20.glDeleteFramebuffers(frameBuffers.length, frameBuffers, 0);
            GLES20.glDeleteTextures(frameBufferTextures.length, frameBufferTextures, 0);
            frameBuffers = null;
            frameBufferTextures = null;
        }
        // Zero sizes make the next resizeFramebuffer allocate again.
        frameBufferWidth = frameBufferHeight = 0;
    }

    public void destroy() {
        for (BaseFilter filter : filterChain) {
            filter.destroy();
        }
        // Cleared so that a second destroy never destroys a filter twice.
        filterChain.clear();
        releaseFramebuffers();
    }

    /**
     * setSize, draw and release only forward to onOutputSizeChanged, onDrawFrame and destroy.
     */
    public void setSize(int width, int height) {
        onOutputSizeChanged(width, height);
    }

    public int draw(int textureId) {
        return onDrawFrame(textureId);
    }

    public void release() {
        destroy();
    }

    /**
     * Base of the messages an input takes on the render thread; handleMessage is true when it
     * acted on one.
     */
    public static class SourceTag {
    }

    /**
     * By default no message is acted on.
     */
    boolean handleMessage(SourceTag tag) {
        return false;
    }
}

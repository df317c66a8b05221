package com.tencent.rtmp.video;

import a.a.a.a.a.TextureFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of filters fed to the encoder surface: each one draws into the next one's input, the
 * last to the current target. Subclasses build the group in setup.
 */
public abstract class GlFilter extends TextureFilter {
    /**
     * List order is draw order: each filter feeds the next, and the last one draws to the current
     * target.
     */
    protected List<TextureFilter> filters = new ArrayList<TextureFilter>();
    protected int outputWidth = 0;
    protected int outputHeight = 0;

    /** What setup needs; each input has its own kind. */
    public static class FilterConfig {
    }

    public abstract boolean setup(FilterConfig config);

    public final void release() {
        destroy();
    }

    public final void addFilter(TextureFilter filter) {
        this.filters.add(filter);
    }

    protected void resizeFilters(int width, int height) {
        for (TextureFilter filter : this.filters) {
            filter.setOutputSize(width, height);
        }
    }

    /** Releases every filter of the group. */
    @Override
    public void destroy() {
        // The list is cleared, so a second destroy releases no filter twice.
        for (TextureFilter filter : this.filters) {
            filter.destroy();
        }
        this.filters.clear();
        super.destroy();
    }

    @Override
    public void setOutputSize(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
        resizeFilters(width, height);
    }

    @Override
    public int drawToTexture(int texture) {
        // With no filters nothing is drawn and the input is returned; otherwise the result is the
        // texture handed to the last filter.
        for (int n = 0; n < this.filters.size(); n++) {
            if (n < this.filters.size() - 1) {
                texture = this.filters.get(n).drawToTexture(texture);
            } else {
                this.filters.get(n).draw(texture);
            }
        }
        return texture;
    }

    public final void onOutputSizeChanged(int width, int height) {
        setOutputSize(width, height);
    }

    @Override
    public void draw(int texture) {
        // Same chain as drawToTexture, with the returned texture ignored.
        drawToTexture(texture);
    }
}

package com.tencent.rtmp.video;

import a.a.a.a.a.e;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of filters fed to the encoder surface: each one draws into the next one's input, the
 * last to the current target. Subclasses build the group in setup.
 */
public abstract class GlFilter extends e {
    protected List<e> filters = new ArrayList<e>();
    protected int outputWidth = 0;
    protected int outputHeight = 0;

    /** What setup needs; each input has its own kind. */
    public static class FilterConfig {
    }

    public abstract boolean setup(FilterConfig config);

    public final void release() {
        a();
    }

    public final void addFilter(e filter) {
        this.filters.add(filter);
    }

    protected void resizeFilters(int width, int height) {
        for (e filter : this.filters) {
            filter.a(width, height);
        }
    }

    /** Releases every filter of the group. */
    @Override
    public void a() {
        for (e filter : this.filters) {
            filter.a();
        }
        this.filters.clear();
        super.a();
    }

    @Override
    public void a(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
        resizeFilters(width, height);
    }

    @Override
    public int a(int texture) {
        for (int n = 0; n < this.filters.size(); n++) {
            if (n < this.filters.size() - 1) {
                texture = this.filters.get(n).a(texture);
            } else {
                this.filters.get(n).d(texture);
            }
        }
        return texture;
    }

    public final void onOutputSizeChanged(int width, int height) {
        a(width, height);
    }

    @Override
    public void draw(int texture) {
        a(texture);
    }
}

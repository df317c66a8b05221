/*
 * Mirrors screen capture into the encode chain. It keeps two SurfaceTexture and Surface pairs, a
 * 720x1280 one and a 1280x720 one, both registered with ScreenRecordMonitor. On each frame
 * drawToTexture picks the pair that matches the current rotation and latches its image. It then
 * draws through that orientation's ExternalOesFilter and WatermarkFilter, and finally through a
 * plain TextureFilter that maps the result onto the output size. setup adds the five filters in a
 * fixed order. Any failure along the way calls destroy and returns false.
 */
package com.tencent.rtmp.video;

import a.a.a.a.a.TextureFilter;
import a.a.a.a.a.TextureUtils;
import a.a.a.a.a.Rotation;
import a.a.a.a.a.a.QuadCoords;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;

public class SurfaceTextureInput extends GlFilter {
    private static final String TAG = SurfaceTextureInput.class.getSimpleName();
    private SurfaceConfig config;
    /**
     * True only when the output is strictly narrower than it is tall; a square output counts as
     * landscape.
     */
    private boolean isPortrait;
    /**
     * Index 0 belongs to the 720x1280 capture and index 1 to the 1280x720 one, in all three
     * arrays.
     */
    private int[] textureIds;
    private Surface[] surfaces;
    private SurfaceTexture[] surfaceTextures;


    public static final class SurfaceConfig extends GlFilter.FilterConfig {
        CameraManager.EncodeParams params;

        public SurfaceConfig() {
            this.params = null;
        }
    }

    public SurfaceTextureInput() {
        this.isPortrait = false;
        this.textureIds = new int[2];
        this.surfaces = new Surface[2];
        this.surfaceTextures = new SurfaceTexture[2];
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public final boolean setup(FilterConfig filterconfig) {
        if (filterconfig == null || !(filterconfig instanceof SurfaceConfig)) {
            return false;
        }
        this.config = (SurfaceConfig) filterconfig;
        this.isPortrait = this.config.params.width < this.config.params.height;
        this.textureIds[0] = TextureUtils.createOesTexture();
        this.textureIds[1] = TextureUtils.createOesTexture();
        this.surfaceTextures[0] = new SurfaceTexture(this.textureIds[0]);
        // setDefaultBufferSize needs API 15, which the TargetApi annotation covers. The size is
        // set before the Surface is created and handed to the monitor.
        this.surfaceTextures[0].setDefaultBufferSize(720, 1280);
        this.surfaces[0] = new Surface(this.surfaceTextures[0]);
        // If a registration fails, destroy() rolls back everything created so far.
        if (!ScreenRecordMonitor.getInstance().startCapture(this.surfaces[0], 720, 1280)) {
            destroy();
            return false;
        }
        this.surfaceTextures[1] = new SurfaceTexture(this.textureIds[1]);
        this.surfaceTextures[1].setDefaultBufferSize(1280, 720);
        this.surfaces[1] = new Surface(this.surfaceTextures[1]);
        if (!ScreenRecordMonitor.getInstance().startCapture(this.surfaces[1], 1280, 720)) {
            destroy();
            return false;
        }
        // These sizes are always in portrait order. For example, params of 1280x720 give
        // isPortrait false, based_width 720 and based_height 1280. filter0 then outputs 720x1280
        // and filter1 outputs 1280x720.
        int based_width = this.isPortrait ? this.config.params.width : this.config.params.height;
        int based_height = this.isPortrait ? this.config.params.height : this.config.params.width;
        ExternalOesFilter filter0 = new ExternalOesFilter();
        boolean portrait0_compile_ok = filter0.init();
        filter0.setOutputSize(based_width, based_height);
        // The filter is added even if it failed to compile. This keeps the indices used by
        // drawToTexture(int) fixed at 0 to 4.
        addFilter(filter0);
        if (!portrait0_compile_ok) {
            destroy();
            return false;
        }
        ExternalOesFilter filter1 = new ExternalOesFilter();
        boolean portrait1_compile_ok = filter1.init();
        filter1.setOutputSize(based_height, based_width);
        addFilter(filter1);
        if (!portrait1_compile_ok) {
            destroy();
            return false;
        }
        WatermarkFilter filter2 = new WatermarkFilter();
        boolean watermark_portrait0_compile_ok = filter2.init();
        filter2.setInputSize(based_width, based_height);
        filter2.setOutputSize(based_width, based_height);
        if (this.config.params.watermark != null) {
            // Fractions are taken against the portrait size, while filter3 below divides by the
            // swapped pair. watermarkX 36 gives 36/720 = 0.05 here and 36/1280 = 0.028 for filter3
            // when based_width is 720.
            float xFrac = ((float) this.config.params.watermarkX) / ((float) based_width);
            float yFrac = ((float) this.config.params.watermarkY) / ((float) based_height);
            filter2.setWatermark(this.config.params.watermark, xFrac, yFrac);
            filter2.setWatermarkEnabled(true);
        } else {
            filter2.setWatermarkEnabled(false);
        }
        filter2.prepare(based_width, based_height);
        addFilter(filter2);
        if (!watermark_portrait0_compile_ok) {
            destroy();
            return false;
        }
        WatermarkFilter filter3 = new WatermarkFilter();
        boolean watermark_portrait1_compile_ok = filter3.init();
        filter3.setInputSize(based_height, based_width);
        filter3.setOutputSize(based_height, based_width);
        if (this.config.params.watermark != null) {
            float xFrac = ((float) this.config.params.watermarkX) / ((float) based_height);
            float yFrac = ((float) this.config.params.watermarkY) / ((float) based_width);
            filter3.setWatermark(this.config.params.watermark, xFrac, yFrac);
            filter3.setWatermarkEnabled(true);
        } else {
            filter3.setWatermarkEnabled(false);
        }
        filter3.prepare(based_height, based_width);
        addFilter(filter3);
        if (!watermark_portrait1_compile_ok) {
            destroy();
            return false;
        }
        // Index 4, the final stage. It gets no size here, because drawToTexture sets its
        // coordinates and the viewport on every frame.
        TextureFilter originTextureFilter = new TextureFilter();
        boolean origin_compile_ok = originTextureFilter.init();
        addFilter(originTextureFilter);
        if (origin_compile_ok) {
            return true;
        }
        destroy();
        return false;
    }

    @Override
    public final void destroy() {
        super.destroy();
        // surfaces are not cleared, so they are passed to releaseSurface again on a repeated
        // release.
        ScreenRecordMonitor.getInstance().releaseSurface(this.surfaces[0]);
        ScreenRecordMonitor.getInstance().releaseSurface(this.surfaces[1]);
        if (this.surfaceTextures[0] != null) {
            this.surfaceTextures[0].release();
        }
        if (this.surfaceTextures[1] != null) {
            this.surfaceTextures[1].release();
        }
        this.surfaceTextures[0] = null;
        this.surfaceTextures[1] = null;
        // textureIds keeps its values after deletion.
        GLES20.glDeleteTextures(2, this.textureIds, 0);
    }

    @Override
    public final void setOutputSize(int width, int height) {
        // Filters are resized only when the size actually changes; repeating the same size does
        // nothing.
        if (this.outputWidth != width || this.outputHeight != height) {
            resizeFilters(width, height);
            this.outputWidth = width;
            this.outputHeight = height;
        }
    }

    // filters 0/1: external input per orientation, 2/3: watermark per orientation, 4: output
    @Override
    public final int drawToTexture(int srcTextureId) {
        // With no filters, the source id is passed straight back.
        if (this.filters.isEmpty()) {
            return srcTextureId;
        }
        // A rotation that is a multiple of 180 selects index 0, the 720x1280 capture, and any
        // other value selects index 1. For example, 90 selects index 1.
        int rotate = ScreenRecordMonitor.getInstance().getRotation();
        int output_width = this.isPortrait ? this.config.params.width : this.config.params.height;
        int output_height = this.isPortrait ? this.config.params.height : this.config.params.width;
        int filter_index;
        int texture_id;
        if (rotate % 180 == 0) {
            texture_id = this.textureIds[0];
            filter_index = 0;
            if (this.surfaceTextures[0] != null) {
                // updateTexImage latches the newest frame into the OES texture. It must run on the
                // thread whose GL context owns that texture.
                this.surfaceTextures[0].updateTexImage();
            }
            GLES20.glViewport(0, 0, output_width, output_height);
        } else {
            texture_id = this.textureIds[1];
            filter_index = 1;
            if (this.surfaceTextures[1] != null) {
                this.surfaceTextures[1].updateTexImage();
            }
            GLES20.glViewport(0, 0, output_height, output_width);
        }
        // The watermark stage for an orientation is always at its input index plus 2.
        texture_id = this.filters.get(filter_index).drawToTexture(texture_id);
        texture_id = this.filters.get(filter_index + 2).drawToTexture(texture_id);
        TextureFilter originTextureFilter = this.filters.get(4);
        // When the frame orientation differs from the output orientation, the output filter uses
        // the ROTATION_90 coordinate set instead of NORMAL.
        if (this.isPortrait != (rotate % 180 == 0)) {
            originTextureFilter.setCoordinates(QuadCoords.VERTICES, QuadCoords.getTextureCoords(Rotation.ROTATION_90, false, true));
        } else {
            originTextureFilter.setCoordinates(QuadCoords.VERTICES, QuadCoords.getTextureCoords(Rotation.NORMAL, false, true));
        }
        // The final viewport uses the output size unswapped.
        GLES20.glViewport(0, 0, this.config.params.width, this.config.params.height);
        originTextureFilter.draw(texture_id);
        // The id returned is the watermark stage's texture; the final draw's result is not
        // returned.
        return texture_id;
    }
}

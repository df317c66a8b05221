/*
 * Turns screen-capture frames into GL textures and draws them through a three-stage filter chain
 * for encoding. Two slots each hold a SurfaceTexture and its Surface, one per orientation.
 * setupSurfaces builds one slot, registers its Surface with ScreenRecordMonitor and adds an OES
 * input filter, a watermark filter and a BaseFilter for the final draw. onDrawFrame picks the slot
 * and, with autoRotate, follows the monitor's rotation through switchOrientation, which destroys
 * everything and rebuilds the other slot. Nothing is drawn until the chosen slot has delivered its
 * first frame. Intermediate output goes through an offscreen framebuffer of the slot's size.
 */
package com.tencent.rtmp.video;

import app.media.video.gl.filter.BaseFilter;
import gl.render.image.filter.core.ImageOrientation;
import gl.render.image.filter.core.TextureIds;
import gl.render.image.filter.core.util.TextureCoords;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

import java.lang.ref.WeakReference;

public class SurfaceCaptureInput extends GlFilter {

    // 这里采用了两套资源，在视频方向切换时让这两套资源之间转换
    private int[] textureIds = new int[2];
    /**
     * Indexed by slot: 0 when setupSurfaces got true, 1 otherwise.
     */
    private Surface[] surfaces = new Surface[2];
    private SurfaceTexture[] surfaceTextures = new SurfaceTexture[2];
    private SurfaceCaptureParams params;

    private static final String TAG = SurfaceCaptureInput.class.getSimpleName();
    /**
     * Fixed in init from the config; the size and rotation choices compare the current slot
     * against it.
     */
    private boolean landscape = false;
    // 是否收到了首帧画面
    private boolean firstFrameA = false, firstFrameB = false;
    /**
     * Orientation of the slot last built by setupSurfaces; switchOrientation compares the
     * requested one against it.
     */
    private boolean currentOrientation = false;

    private int[] framebufferIds = null;
    private int[] framebufferTextureIds = null;
    /**
     * Size of the current offscreen framebuffer; releaseFramebuffer sets both to zero.
     */
    private int rotatedWidth = 0;
    private int rotatedHeight = 0;

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public final boolean init(InputParams fparams) {
        if (fparams == null || !(fparams instanceof SurfaceCaptureParams)) {
            return false;
        }
        this.params = (SurfaceCaptureParams) fparams;
        // True exactly when the config width is below its height.
        this.landscape = (this.params.config.width < this.params.config.height);
        return setupSurfaces(this.landscape);
    }

    @Override
    public final void destroy() {
        super.destroy();
        // Releases both slots and clears the first-frame flags, so drawing waits for fresh frames,
        // then marks the pipeline's frame as not ready.
        releaseFramebuffer();
        firstFrameA = false;
        firstFrameB = false;
        ScreenRecordMonitor.getInstance().releaseSurface(surfaces[0]);
        ScreenRecordMonitor.getInstance().releaseSurface(surfaces[1]);
        if (surfaceTextures[0] != null) {
            surfaceTextures[0].release();
        }
        if (surfaceTextures[1] != null) {
            surfaceTextures[1].release();
        }
        surfaceTextures[0] = null;
        surfaceTextures[1] = null;
        // Both texture names are deleted even if one slot was never built; glDeleteTextures
        // ignores the name 0.
        GLES20.glDeleteTextures(2, textureIds, 0);
        textureIds[0] = textureIds[1] = 0;
        if (params != null && params.renderPipeline != null) {
            GLRender renderPipeline = params.renderPipeline.get();
            if (renderPipeline != null) {
                renderPipeline.setFrameReady(false);
            }
        }
    }

    private boolean setupSurfaces(final boolean landscape) {
        this.currentOrientation = landscape;
        // When the requested orientation matches the one fixed at init, the config size is used;
        // otherwise it is swapped. With a 720×1280 config (landscape true), setupSurfaces(false)
        // gives w 1280 and h 720.
        final int w = landscape == this.landscape ? params.config.width : params.config.height;
        final int h = landscape == this.landscape ? params.config.height : params.config.width;
        final int index = landscape ? 0 : 1;
        // The capture buffer size depends only on the orientation flag, not on the config.
        final int surface_width = landscape ? 720 : 1280, surface_height = landscape ? 1280 : 720;
        textureIds[index] = TextureIds.create();
        surfaceTextures[index] = new SurfaceTexture(textureIds[index]);
        surfaceTextures[index].setDefaultBufferSize(surface_width, surface_height);
        surfaceTextures[index].setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            // Marks the slot's first frame, flags the pipeline ready and posts the capture event.
            // It then removes itself, so each slot reports only once.
            public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
                if (surfaceTexture == surfaceTextures[0]) {
                    firstFrameA = true;
                }
                if (surfaceTexture == surfaceTextures[1]) {
                    firstFrameB = true;
                }
                if (params != null && params.renderPipeline != null) {
                    GLRender renderPipeline = params.renderPipeline.get();
                    if (renderPipeline != null) {
                        renderPipeline.setFrameReady(true);
                    }
                }
                surfaceTexture.setOnFrameAvailableListener(null);
                Bundle bulder = new Bundle();
                bulder.putString("EVT_DESCRIPTION", "首帧画面采集完成");
                TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA",
                        true,
                        1007,
                        bulder);
            }
        });
        surfaces[index] = new Surface(surfaceTextures[index]);
        // If the monitor refuses the surface, everything built so far is destroyed.
        if (!ScreenRecordMonitor.getInstance().startCapture(surfaces[index],
                surface_width, surface_height)) {
            destroy();
            return false;
        }

        // onDrawFrame reads the chain by index 0, 1 and 2, so these three filters must be added
        // first and in this order.
        OesInputFilter filter = new OesInputFilter();
        // No own framebuffer; onDrawFrame passes the target framebuffer and texture explicitly.
        filter.setHasFrameBuffer(false);
        boolean fresult = filter.init();
        filter.onOutputSizeChanged(w, h);
        addFilter(filter);
        if (!fresult) {
            destroy();
            return false;
        }
        WatermarkFilter filters = new WatermarkFilter();
        filters.setHasFrameBuffer(false);
        fresult = filters.init();
        filters.onInputSizeChanged(w, h);
        filters.onOutputSizeChanged(w, h);
        if (this.params.config.watermark != null) {
            float scale = CameraManager.calcScale(this.params.config.watermarkScaleBase,
                    this.params.config.watermarkScaleSize);
            // Offsets are fractions of this slot's size, so they change when width and height swap
            // between slots.
            float dx = scale * ((float) this.params.config.watermarkX / w);
            float dy = scale * ((float) this.params.config.watermarkY / h);
            TXLog.i(TAG, "scale=" + scale + ",xOff=" + dx + ",yOff=" + dy);
            filters.setWatermark(this.params.config.watermark, dx, dy, scale);
            filters.enableWatermark(true);
        } else {
            filters.enableWatermark(false);
        }
        filters.onDisplaySizeChanged(w, h);
        addFilter(filters);
        if (!fresult) {
            destroy();
            return false;
        }
        BaseFilter oesFilter = new BaseFilter();
        fresult = oesFilter.init();
        addFilter(oesFilter);
        if (!fresult) {
            destroy();
            return false;
        }

        return true;
    }

    // 视频方向切换
    private void switchOrientation(final boolean landscape) {
        // No-op when the slot already matches the requested orientation.
        if (currentOrientation == landscape) {
            return;
        }
        // The monitor stays paused during teardown and rebuild, and it is resumed even when the
        // rebuild fails.
        ScreenRecordMonitor.getInstance().setPaused(true, this);
        destroy();
        if (!setupSurfaces(landscape)) {
            // On a failed rebuild, capture is reported as stopped and an error event is sent; the
            // draw then skips this frame, since the first-frame flags are cleared.
            TXRtmpApi.setVideoCaptureState(false);
            Bundle bulder = new Bundle();
            bulder.putString("EVT_DESCRIPTION", "录屏动态切横竖屏失败。");
            TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA",
                    true,
                    -1312,
                    bulder);
        }
        ScreenRecordMonitor.getInstance().setPaused(false, this);
    }

    @Override
    public final void onOutputSizeChanged(int width, int height) {
        // A change in size resizes the base class framebuffers and this class's own offscreen one.
        if (this.outputWidth != width || this.outputHeight != height) {
            resizeFramebuffer(width, height);
            createFramebuffer(width, height);
            this.outputWidth = width;
            this.outputHeight = height;
        }
    }

    @Override
    public final int onDrawFrame(int texId) {
        // With no filters, 0 is returned rather than the input id.
        if (filterChain.isEmpty()) {
            return 0;
        }
        // Defaults without autoRotate: slot 1 with rotation 90 at the config size, or slot 0 with
        // rotation 0 when landscape is set.
        int index = 1;
        int rotation = 90;
        int w = params.config.width;
        int h = params.config.height;
        if (landscape) {
            index = 0;
            rotation = 0;
        }
        // With autoRotate, any multiple of 180 selects slot 0. For a 720×1280 config and rotation
        // 270, 270 % 180 = 90 selects slot 1, with w 1280 and h 720.
        if (params.config.autoRotate) {
            rotation = ScreenRecordMonitor.getInstance().getRotation();
            final boolean currentLandscape = rotation % 180 == 0;
            switchOrientation(currentLandscape);
            if (currentLandscape) {
                if (!firstFrameA) {
                    // Returning 0 skips the frame until this slot's listener has seen a first
                    // frame.
                    return 0;
                }
                index = 0;
                w = landscape ? params.config.width : params.config.height;
                h = landscape ? params.config.height : params.config.width;
            } else {
                if (!firstFrameB) {
                    return 0;
                }
                index = 1;
                w = landscape ? params.config.height : params.config.width;
                h = landscape ? params.config.width : params.config.height;
            }
        }
        int textureId = textureIds[index];
        if (surfaceTextures[index] != null) {
            // Latches the newest captured frame into the slot's texture before drawing.
            surfaceTextures[index].updateTexImage();
        }
        GLES20.glViewport(0, 0, w, h);
        resizeFramebuffer(w, h);
        createFramebuffer(w, h);

        // The first stage renders into the base class's first framebuffer, and the watermark stage
        // into this class's slot-sized framebuffer.
        int retTextureId = filterChain.get(0).onDrawToTexture(textureId, frameBuffers[0], frameBufferTextures[0]);
        retTextureId = filterChain.get(1).onDrawToTexture(retTextureId,
                framebufferIds[0], framebufferTextureIds[0]);
        // 修正VBO数据
        BaseFilter oesFilter = filterChain.get(2);
        // Without autoRotate this always picks NORMAL (landscape true gives 0 and landscape false
        // gives 90). Under autoRotate, a slot orientation that differs from the init one gets
        // rotated coordinates.
        if (landscape != (rotation % 180 == 0)) {
            // 需要旋转90、270
            oesFilter.setAttribPointer(TextureCoords.VERTICES,
                    TextureCoords.getTextureCoords(ImageOrientation.ROTATION_90, false, true));
        } else {
            oesFilter.setAttribPointer(TextureCoords.VERTICES,
                    TextureCoords.getTextureCoords(ImageOrientation.NORMAL, false, true));
        }
        // 修正viewport
        GLES20.glViewport(0, 0, params.config.width, params.config.height);
        // The final stage draws to the currently bound target at the config size; the id returned
        // is the watermark stage's output.
        oesFilter.onDrawFrame(retTextureId);
        return retTextureId;
    }

    private void releaseFramebuffer() {
        if (null != framebufferIds) {
            GLES20.glDeleteFramebuffers(1, framebufferIds, 0);
            framebufferIds = null;
        }
        if (null != framebufferTextureIds) {
            GLES20.glDeleteTextures(1, framebufferTextureIds, 0);
            framebufferTextureIds = null;
        }
        rotatedWidth = 0;
        rotatedHeight = 0;
    }

    /**
     * Allocates an RGBA texture of the given size with linear filtering and edge clamping,
     * attaches it to a new framebuffer, and unbinds both afterwards.
     */
    private void createFramebuffer(int width, int height) {
        if (width == rotatedWidth && height == rotatedHeight) {
            return;
        }
        rotatedWidth = width;
        rotatedHeight = height;
        releaseFramebuffer();
        framebufferIds = new int[1];
        framebufferTextureIds = new int[1];

        GLES20.glGenFramebuffers(1, framebufferIds, 0);
        GLES20.glGenTextures(1, framebufferTextureIds, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, framebufferTextureIds[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                GLES20.GL_RGBA, width, height,
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, framebufferTextureIds[0], 0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * init requires this type. The pipeline is held weakly, and each use checks get() for null.
     */
    public static final class SurfaceCaptureParams extends InputParams {

        CameraManager.CameraConfig config = null;
        WeakReference<GLRender> renderPipeline = null;
    }
}

/*
 * Builds a chain of two stages, a raw-frame upload filter followed by the watermark filter, both
 * sized to the config's width and height. Frames come in through the input methods on the caller's
 * thread, are copied and posted to the render pipeline. There the raw filter uploads each frame
 * and the pipeline is marked frame-ready. onDrawFrame then draws the uploaded frame into a
 * texture, and the watermark filter draws that texture with the watermark over it. destroy nulls
 * the filters, so uploads that were posted earlier and run afterwards do nothing.
 */
package com.tencent.rtmp.video;

import com.tencent.rtmp.TXLog;

import java.lang.ref.WeakReference;

/**
 * The raw-frame input of ScreenCaptureSession: the app's RGBA, I420, NV21 or NV12 frames are
 * copied, uploaded on the render thread and drawn, with the watermark, into the encoder's surface.
 */
public class RawBufferInput extends GlFilter {
    private static final String TAG = RawBufferInput.class.getSimpleName();
    private RawBufferParams params = null;
    private RawBuffFilter rawFilter = null;
    private WatermarkFilter watermarkFilter = null;

    @Override
    public final boolean init(InputParams inputParams) {
        // Any other parameter type makes init fail without building the chain.
        if (!(inputParams instanceof RawBufferParams)) {
            return false;
        }
        params = (RawBufferParams) inputParams;
        CameraManager.CameraConfig config = params.config;
        // Both filters join the chain before their init, so even after a failed init destroy still
        // releases them.
        rawFilter = new RawBuffFilter();
        addFilter(rawFilter);
        watermarkFilter = new WatermarkFilter();
        addFilter(watermarkFilter);
        if (!rawFilter.init() || !watermarkFilter.init()) {
            return false;
        }
        // The watermark's input, output and display sizes all match the raw filter's output, so
        // the watermark offsets are fractions of that same frame.
        rawFilter.onOutputSizeChanged(config.width, config.height);
        watermarkFilter.onInputSizeChanged(config.width, config.height);
        watermarkFilter.onOutputSizeChanged(config.width, config.height);
        watermarkFilter.setWatermark(config);
        watermarkFilter.onDisplaySizeChanged(config.width, config.height);
        return true;
    }

    @Override
    public final int onDrawFrame(int textureId) {
        // Before init, or after destroy, the input texture is returned unchanged.
        if (rawFilter == null) {
            return textureId;
        }
        // The raw frame is drawn into a texture, and the watermark filter then draws that texture
        // with the watermark onto whatever target is current; the raw texture is what gets
        // returned.
        int texture = rawFilter.onDrawToTexture(textureId);
        watermarkFilter.onDrawFrame(texture);
        return texture;
    }

    public final void inputRgba(byte[] data, int width, int height) {
        input(data, width, height, 0);
    }

    public final void inputI420(byte[] data, int width, int height) {
        input(data, width, height, 1);
    }

    public final void inputNV21(byte[] data, int width, int height) {
        input(data, width, height, 2);
    }

    public final void inputNV12(byte[] data, int width, int height) {
        input(data, width, height, 3);
    }

    /**
     * The frame is copied, so the caller may reuse its array at once; type 0 is RGBA, 1 to 3 the
     * YUV layouts of RawBuffFilter.
     */
    private void input(byte[] data, final int width, final int height, final int type) {
        // The pipeline is held weakly; before init, or once the pipeline is gone, the frame is
        // logged and dropped.
        final GLRender render = params != null && params.renderPipeline != null ? params.renderPipeline.get() : null;
        if (render == null || data == null) {
            TXLog.e(TAG, "raw input not inited");
            return;
        }
        final byte[] frame = data.clone();
        render.post(new Runnable() {
            @Override
            public void run() {
                // This is checked again on the render thread, because destroy may run between the
                // post and this task.
                if (rawFilter == null) {
                    return;
                }
                if (type == 0) {
                    rawFilter.uploadRgba(frame, width, height);
                } else {
                    rawFilter.uploadYuv(frame, width, height, type);
                }
                // The pipeline is flagged only after the upload, so a draw it triggers finds this
                // frame in place.
                render.setFrameReady(true);
            }
        });
    }

    @Override
    public final void destroy() {
        super.destroy();
        rawFilter = null;
        watermarkFilter = null;
    }

    /**
     * Set within the package before init: config supplies the size and watermark, and
     * renderPipeline is where uploads are posted.
     */
    public static final class RawBufferParams extends InputParams {
        CameraManager.CameraConfig config = null;
        WeakReference<GLRender> renderPipeline = null;
    }
}

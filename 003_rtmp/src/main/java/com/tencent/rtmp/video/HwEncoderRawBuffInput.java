/*
 * Takes raw I420, NV12, NV21 or RGBA frames on the caller's thread, copies each into an EncodeTask
 * and posts it to the render thread from the config. On that thread the task uploads the copy into
 * a RawBuffFilter and turns drawing on. setup builds a chain of that RawBuffFilter followed by a
 * WatermarkFilter, both sized to the encode parameters. Frames submitted before setup, or after
 * destroy, are logged and dropped.
 */
package com.tencent.rtmp.video;

import com.tencent.rtmp.TXLog;

public class HwEncoderRawBuffInput extends GlFilter {
    public static final String TAG = HwEncoderRawBuffInput.class.getSimpleName();
    /**
     * Set true in setup once the raw filter exists, and cleared in destroy. Both submit paths
     * check it first.
     */
    private boolean inited = false;
    private RawBuffConfig config = null;
    private RawBuffFilter rawFilter;

    public static final class RawBuffConfig extends GlFilter.FilterConfig {
        public CameraManager.EncodeParams params = null;
        public GLRenderThread thread = null;
    }

    @Override
    public final void destroy() {
        super.destroy();
        this.inited = false;
    }

    /**
     * Type code 1 makes RawBuffFilter upload three separate planes.
     */
    public final void encodeI420(byte[] frame, int width, int height) {
        submitYuvFrame(frame, width, height, 1);
    }

    /**
     * Type code 3 makes the shader read U from the even byte and V from the odd byte of each
     * interleaved pair.
     */
    public final void encodeNv12(byte[] frame, int width, int height) {
        submitYuvFrame(frame, width, height, 3);
    }

    /**
     * Type code 2 is the NV12 case with U and V swapped.
     */
    public final void encodeNv21(byte[] frame, int width, int height) {
        submitYuvFrame(frame, width, height, 2);
    }

    /**
     * Unlike the YUV path, this method has no try block, so a null frame throws a
     * NullPointerException to the caller.
     */
    public final void submitRgbaFrame(byte[] frame, int width, int height) {
        if (!this.inited) {
            TXLog.e(TAG, "HWEncoderRawBuffInput not inited");
            return;
        }
        EncodeTask encodeTask = new EncodeTask();
        // The frame is copied because the caller may reuse frame before the render thread runs the
        // task.
        encodeTask.rgbaData = new byte[frame.length];
        encodeTask.yuvData = null;
        encodeTask.width = width;
        encodeTask.height = height;
        System.arraycopy(frame, 0, encodeTask.rgbaData, 0, frame.length);
        // config is always set by the time inited is true. A missing thread drops the copy without
        // a log line.
        if (!(this.config == null || this.config.thread == null)) {
            this.config.thread.post(encodeTask);
        }
    }

    /**
     * Runs on the render thread. Each submitter sets exactly one of rgbaData or yuvData, and
     * leaves the other null.
     */
    private final class EncodeTask implements Runnable {
        byte[] rgbaData;
        byte[] yuvData;
        int yuvType;
        int width;
        int height;
        private EncodeTask() {}

        @Override
        public final void run() {
            if (HwEncoderRawBuffInput.this.rawFilter != null) {
                if (this.rgbaData != null) {
                    HwEncoderRawBuffInput.this.rawFilter.uploadRgba(this.rgbaData, this.width, this.height);
                }
                if (this.yuvData != null) {
                    HwEncoderRawBuffInput.this.rawFilter.uploadYuv(this.yuvData, this.width, this.height, this.yuvType);
                }
                // VideoEncodeSession starts raw-buffer input with drawing off, so drawing begins
                // here once the first frame has been uploaded.
                if (HwEncoderRawBuffInput.this.config.thread != null) {
                    HwEncoderRawBuffInput.this.config.thread.setDrawing(true);
                }
            }
        }
    }

    /**
     * Exceptions are logged, not thrown. A null frame causes a NullPointerException that is caught
     * here.
     */
    private void submitYuvFrame(byte[] frame, int width, int height, int yuvType) {
        try {
            if (!this.inited) {
                TXLog.e(TAG, "HWEncoderRawBuffInput not inited");
                return;
            }
            EncodeTask encodeTask = new EncodeTask();
            encodeTask.rgbaData = null;
            encodeTask.yuvData = new byte[frame.length];
            encodeTask.width = width;
            encodeTask.height = height;
            encodeTask.yuvType = yuvType;
            System.arraycopy(frame, 0, encodeTask.yuvData, 0, frame.length);
            if (!(this.config == null || this.config.thread == null)) {
                this.config.thread.post(encodeTask);
            }
        } catch (Exception e) {
            TXLog.e(TAG, "encodeYUV exception:".concat(String.valueOf(e.toString())));
        }
    }

    @Override
    public final boolean setup(GlFilter.FilterConfig filterconfig) {
        if (filterconfig == null || !(filterconfig instanceof RawBuffConfig)) {
            return false;
        }
        this.config = (RawBuffConfig) filterconfig;
        this.rawFilter = new RawBuffFilter();
        this.rawFilter.init();
        // config.params must be non-null. Its width and height size every filter in the chain.
        this.rawFilter.setOutputSize(this.config.params.width, this.config.params.height);
        addFilter(this.rawFilter);
        this.inited = true;
        WatermarkFilter filter = new WatermarkFilter();
        filter.init();
        filter.setInputSize(this.config.params.width, this.config.params.height);
        filter.setOutputSize(this.config.params.width, this.config.params.height);
        if (this.config.params.watermark != null) {
            // The watermark position is given in pixels and stored as a fraction of the frame. For
            // example, watermarkX 36 on a width of 720 gives 0.05.
            float xFrac = ((float) this.config.params.watermarkX) / ((float) this.config.params.width);
            float yFrac = ((float) this.config.params.watermarkY) / ((float) this.config.params.height);
            filter.setWatermark(this.config.params.watermark, xFrac, yFrac);
            filter.setWatermarkEnabled(true);
        } else {
            filter.setWatermarkEnabled(false);
        }
        filter.prepare(this.config.params.width, this.config.params.height);
        addFilter(filter);
        return true;
    }
}

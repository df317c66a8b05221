/*
 * Feeds raw frames (RGBA, I420, NV12, NV21) supplied by the caller to the encoder's GL renderer.
 * Each input call copies the bytes into a FrameTask and posts it to config.encoder. When the task
 * runs, it uploads the data into the RawBuffFilter and requests a render. onDrawFrame then draws
 * the uploaded frame through the watermark and scale filter. Input calls only queue frames between
 * a successful init and release; otherwise they log an error.
 */
package com.tencent.rtmp.video;

import com.tencent.rtmp.TXLog;

public class HWEncoderRawBuffInput extends GlFilter {
    public static final String TAG = HWEncoderRawBuffInput.class.getSimpleName();
    /**
     * Set by init and cleared by release; each input method checks it and logs an error instead of
     * queuing when it is false.
     */
    private boolean initialized = false;
    private RawBuffFilter rawFilter;
    private RawBuffInputConfig config = null;

    /**
     * The bytes are copied so the caller's array may change after this returns while the task
     * waits to run; yuvType travels with the frame to RawBuffFilter.uploadYuv.
     */
    private void encodeYuv(final byte[] bytes, final int width, final int height, final int yuvType) {
        try {
            if (this.initialized) {
                final FrameTask frameTask = new FrameTask();
                frameTask.rgbaData = null;
                frameTask.yuvData = new byte[bytes.length];
                frameTask.width = width;
                frameTask.height = height;
                frameTask.yuvType = yuvType;
                System.arraycopy(bytes, 0, frameTask.yuvData, 0, bytes.length);
                // With no encoder configured, the copied frame is dropped without a message.
                if (this.config != null && this.config.encoder != null) {
                    this.config.encoder.post(frameTask);
                }
            } else {
                TXLog.e(TAG, "HWEncoderRawBuffInput not inited");
            }
        }
        catch (final Exception ex) {
            TXLog.e(TAG, "encodeYUV exception:" + ex.toString());
        }
    }

    @Override
    public final boolean init(final InputParams decoderCallback) {
        if (decoderCallback != null  && decoderCallback instanceof RawBuffInputConfig) {
            this.config = (RawBuffInputConfig)decoderCallback;
            (this.rawFilter = new RawBuffFilter()).init();
            // If RawBuffFilter init fails, its uploads and draws return early because both check
            // mIsInitialized.
            this.rawFilter.onOutputSizeChanged(this.config.frameInfo.width, this.config.frameInfo.height);
            // Added first; the scale filter added below becomes the last element, which
            // onDrawFrame draws with.
            this.addFilter(this.rawFilter);
            this.initialized = true;

            final WatermarkFilter scaleFilter;
            (scaleFilter = new WatermarkFilter()).init();
            scaleFilter.onInputSizeChanged(this.config.frameInfo.width, this.config.frameInfo.height);
            scaleFilter.onOutputSizeChanged(this.config.frameInfo.width, this.config.frameInfo.height);
            float scale;
            if (this.config.frameInfo.watermark != null) {
                scale = CameraManager.calcScale(this.config.frameInfo.watermarkScaleBase, this.config.frameInfo.watermarkScaleSize);
                // Same offset rule as the camera input: watermarkY 64 on a 1280-high frame with
                // scale 0.5 gives 64/1280*0.5 = 0.025.
                final float xOffset = (float) this.config.frameInfo.watermarkX / this.config.frameInfo.width * scale;
                final float yOffset = (float) this.config.frameInfo.watermarkY / this.config.frameInfo.height * scale;
                TXLog.i(HWEncoderRawBuffInput.TAG, "scale=" + scale + ",xOff=" + xOffset + ",yOff=" + yOffset);
                scaleFilter.setWatermark(this.config.frameInfo.watermark, xOffset, yOffset, scale);
                scaleFilter.enableWatermark(true);
            }
            else {
                scaleFilter.enableWatermark(false);
            }
            scaleFilter.onDisplaySizeChanged(this.config.frameInfo.width, this.config.frameInfo.height);
            this.addFilter(scaleFilter);
            return true;
        }
        return false;
    }

    @Override
    public final int onDrawFrame(final int textureId) {
        // The raw filter draws into its framebuffer; the scale filter, added last, draws that with
        // the watermark into the encoder's surface.
        final int texture = this.rawFilter.onDrawToTexture(textureId);
        this.filterChain.get(this.filterChain.size() - 1).onDrawFrame(texture);
        return texture;
    }

    /**
     * Same queuing as encodeYuv, but it fills rgbaData, which the task uploads as an RGBA texture
     * of width*height*4 bytes.
     */
    public final void inputRgba(final byte[] array, final int width, final int height) {
        if (!this.initialized) {
            TXLog.e(TAG, "HWEncoderRawBuffInput not inited");
            return;
        }
        final FrameTask frameTask;
        (frameTask = new FrameTask()).rgbaData = new byte[array.length];
        frameTask.yuvData = null;
        frameTask.width = width;
        frameTask.height = height;
        System.arraycopy(array, 0, frameTask.rgbaData, 0, array.length);
        if (this.config != null && this.config.encoder != null) {
            this.config.encoder.post(frameTask);
        }
    }

    public final void inputI420(final byte[] array, final int width, final int height) {
        // Type 1 makes RawBuffFilter read separate Y, U and V planes.
        this.encodeYuv(array, width, height, 1);
    }

    public final void inputNV21(final byte[] array, final int width, final int height) {
        // Types 2 and 3 both carry one interleaved chroma plane; the shader swaps which byte of
        // each pair it treats as U.
        this.encodeYuv(array, width, height, 3);
    }

    public final void inputNV12(final byte[] array, final int width, final int height) {
        this.encodeYuv(array, width, height, 2);
    }

    @Override
    public final void release() {
        super.release();
        this.initialized = false;
    }

    /**
     * Uploads whichever of rgbaData and yuvData is set, then asks the encoder to render; the input
     * methods set only one of them.
     */
    private final class FrameTask implements Runnable {
        byte[] rgbaData;
        byte[] yuvData;
        int width;
        int height;
        int yuvType;

        @Override
        public final void run() {
            // Does nothing, not even a render request, before init has created the filter.
            if (HWEncoderRawBuffInput.this.rawFilter != null) {
                if (this.rgbaData != null) {
                    HWEncoderRawBuffInput.this.rawFilter.uploadRgba(this.rgbaData, this.width, this.height);
                }
                if (this.yuvData != null) {
                    HWEncoderRawBuffInput.this.rawFilter.uploadYuv(this.yuvData, this.width, this.height, this.yuvType);
                }
                if (HWEncoderRawBuffInput.this.config.encoder != null) {
                    HWEncoderRawBuffInput.this.config.encoder.requestRender();
                }
            }
        }
    }

    /**
     * frameInfo supplies the frame size and watermark settings; encoder receives the posted frame
     * tasks and the render requests.
     */
    public static final class RawBuffInputConfig extends InputParams {
        public CameraManager.CameraConfig frameInfo = null;
        public GLRender encoder = null;
    }

}

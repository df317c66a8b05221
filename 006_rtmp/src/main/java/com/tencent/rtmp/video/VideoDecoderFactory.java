/*
 * Builds one of three input objects chosen by an integer type and returns it only if its init
 * succeeds, otherwise null. The static singleton exists, but create is static and does not use it.
 */
package com.tencent.rtmp.video;

public class VideoDecoderFactory {
    public static final String TAG = VideoDecoderFactory.class.getSimpleName();
    private static VideoDecoderFactory INSTANCE;

    static {
        INSTANCE = new VideoDecoderFactory();
    }

    public static VideoDecoderFactory getInstance() {
        return INSTANCE;
    }

    private VideoDecoderFactory() {}

    /**
     * Types 0, 1 and 2 pick the object, and any other value throws. A failed init is followed by
     * release, so the caller gets null and never a half-initialised object.
     */
    public static GlFilter create(int inputType, GlFilter.InputParams callback) {
        GlFilter decoder = null;
        switch (inputType) {
            case 0:
                decoder = new CameraEncoderInput();
                break;
            case 1:
                decoder = new SurfaceCaptureInput();
                break;
            case 2:
                decoder = new RawBufferInput();
                break;
            default:
                throw new RuntimeException("No such input!");
        }
        if (! decoder.init(callback)) {
            decoder.release();
            decoder = null;
        }
        return decoder;
    }
}

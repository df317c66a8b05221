/*
 * Maps an integer type to one of three GlFilter subclasses, calls init on it with the given
 * InputParams, and returns it. When init returns false the filter is released and null is returned
 * instead.
 */
package com.tencent.rtmp.video;

public class CodecFactory {

    public static final String TAG = CodecFactory.class.getSimpleName();

    private static CodecFactory INSTANCE = new CodecFactory();

    public static CodecFactory getInstance() {
        return INSTANCE;
    }

    private CodecFactory() {

    }

    public static GlFilter createCodec(int type, GlFilter.InputParams listener) {
        GlFilter codec = null;

        switch (type) {
            case 0:
                codec = new PreviewRenderer();
                break;
            case 1:
                codec = new SurfaceCaptureInput();
                break;
            case 2:
                codec = new RawBufferInput();
                break;
            // Types outside 0 to 2 throw rather than return null, so a null result from
            // createCodec only ever means init failed.
            default:
                throw new RuntimeException("No such input!");
        }

        if(!codec.init(listener)) {
            codec.release();
            codec = null;
        }

        return codec;
    }

}

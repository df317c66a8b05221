/*
 * Builds a GlFilter video input chosen by a numeric type and prepares it with the given config.
 */
package com.tencent.rtmp.video;

public class VideoInputFactory {
    public final static String TAG = VideoInputFactory.class.getSimpleName();
    private static VideoInputFactory instance = new VideoInputFactory();
    public static VideoInputFactory getInstance() { return instance; }
    private VideoInputFactory()
    {
    }

    /**
     * Types 0, 1 and 2 each map to one input class, and any other type throws. It returns null
     * after releasing the input if setup fails, so callers must check for null.
     */
    public static GlFilter createInput(int type, GlFilter.FilterConfig config) {
        GlFilter glInput = null;
        switch (type) {
        case 0:
            glInput = new DefaultVideoInput();
            break;
        case 1:
            glInput = new SurfaceTextureInput();
            break;
        case 2:
            glInput = new HwEncoderRawBuffInput();
            break;
        default:
            throw new RuntimeException("No such input!");
            }
        boolean ret = glInput.setup(config);
        if (!ret) {
            glInput.release();
            glInput = null;
        }
        return glInput;
    }
}

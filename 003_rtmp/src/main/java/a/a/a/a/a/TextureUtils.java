package a.a.a.a.a;

import gl.render.image.filter.core.TextureIds;

/**
 * GL texture helpers.
 */
public final class TextureUtils {

    private TextureUtils() {
    }

    /** A GL_TEXTURE_EXTERNAL_OES texture for a SurfaceTexture. */
    public static int createOesTexture() {
        // Creating a GL texture needs a current GL context on the calling thread.
        return TextureIds.create();
    }
}

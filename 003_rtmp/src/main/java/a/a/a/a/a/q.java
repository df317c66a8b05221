package a.a.a.a.a;

import gl.render.image.filter.core.TextureIds;

/**
 * GL texture helpers.
 */
public final class q {

    private q() {
    }

    /** A GL_TEXTURE_EXTERNAL_OES texture for a SurfaceTexture. */
    public static int a() {
        return TextureIds.create();
    }
}

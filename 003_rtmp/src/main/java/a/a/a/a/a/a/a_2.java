package a.a.a.a.a.a;

import gl.render.image.filter.core.ImageOrientation;
import gl.render.image.filter.core.util.TextureCoords;

/**
 * Quad vertices and texture coordinates for a triangle strip.
 */
public final class a_2 {
    public static final float[] e = TextureCoords.VERTICES;
    public static final float[] a_4 = TextureCoords.TEXTURE;

    private a_2() {
    }

    /** Texture coordinates for a rotation index (a.a.a.a.a.r), flipped as asked. */
    public static float[] a(int rotation, boolean flipHorizontal, boolean flipVertical) {
        return TextureCoords.getTextureCoords(ImageOrientation.values()[rotation], flipHorizontal, flipVertical);
    }
}

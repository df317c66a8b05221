package a.a.a.a.a.a;

import gl.render.image.filter.core.ImageOrientation;
import gl.render.image.filter.core.util.TextureCoords;

/**
 * Quad vertices and texture coordinates for a triangle strip.
 */
public final class QuadCoords {
    public static final float[] VERTICES = TextureCoords.VERTICES;
    public static final float[] TEXTURE = TextureCoords.TEXTURE;

    private QuadCoords() {
    }

    /** Texture coordinates for a rotation index (a.a.a.a.a.Rotation), flipped as asked. */
    public static float[] getTextureCoords(int rotation, boolean flipHorizontal, boolean flipVertical) {
        // The rotation index picks the ImageOrientation constant at that position, so the two
        // orders must match. A negative index, or one past the last constant, throws
        // ArrayIndexOutOfBoundsException.
        return TextureCoords.getTextureCoords(ImageOrientation.values()[rotation], flipHorizontal, flipVertical);
    }
}

/*
 * Holds a clip-space quad and fixed texture-coordinate tables that pair with its corners one for
 * one, and builds a fresh coordinate array that turns the image in quarter turns and can mirror it
 * on either axis.
 */
package gl.render.image.filter.core.util;

import gl.render.image.filter.core.ImageOrientation;

/**
 * Full-screen quad vertices and the texture coordinates that rotate and flip an image on it.
 */
public class TextureCoords {
    /**
     * Corners in the order bottom-left, bottom-right, top-left, top-right, two floats each.
     */
    public static final float[] VERTICES = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Bottom corners take v = 1 and top corners v = 0, so the image is turned vertically against
     * GL's bottom-left texture origin.
     */
    public static final float[] TEXTURE = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    private static final float[] TEXTURE_ROTATED_90 = {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };

    private static final float[] TEXTURE_ROTATED_180 = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    private static final float[] TEXTURE_ROTATED_270 = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    public static float[] getTextureCoords(ImageOrientation orientation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords;
        switch (orientation) {
            case ROTATION_90:
                // Tables are cloned so the flips below never change the shared constants.
                coords = TEXTURE_ROTATED_90.clone();
                break;
            case ROTATION_180:
                coords = TEXTURE_ROTATED_180.clone();
                break;
            case ROTATION_270:
                coords = TEXTURE_ROTATED_270.clone();
                break;
            // Any orientation not listed above lands here; a null orientation throws
            // NullPointerException at the switch.
            default:
                coords = TEXTURE.clone();
                break;
        }
        // Flips apply after rotation, in texture space: with ROTATION_180 and flipHorizontal the
        // first pair (1, 0) becomes (0, 0).
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                coords[i] = 1.0f - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1.0f - coords[i + 1];
            }
        }
        return coords;
    }
}

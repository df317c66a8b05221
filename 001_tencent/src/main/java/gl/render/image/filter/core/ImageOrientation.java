package gl.render.image.filter.core;

/**
 * Rotation of an image, clockwise.
 */
public enum ImageOrientation {
    /**
     * TextureCoords gives each rotation its own table; NORMAL takes the default, unrotated one.
     */
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}

package render.gl.image.filter.core;

import a.a.a.a.a.TextureFilter;

/**
 * Draws the processed frame on the screen, fitted to the view by setDisplayArea.
 */
public class ImageFilter extends TextureFilter {
}

package gl.render.image.filter.core;

import app.media.video.gl.filter.BaseFilter;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws a texture onto the view's surface, cropped so that it fills the view at its own aspect
 * ratio.
 */
public class ScreenRenderer extends BaseFilter {
    private int outputWidth;
    private int outputHeight;

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void updateLayout(int srcWidth, int srcHeight, int viewWidth, int viewHeight, FloatBuffer textureCoords, boolean swapAxes) {
        updateLayout(srcWidth, srcHeight, viewWidth, viewHeight, textureCoords, swapAxes, false, false);
    }

    /**
     * Takes the texture coordinates of the image's rotation; srcWidth and srcHeight are the image
     * size as shown. swapAxes says that the texture's x runs along the view's y. The side that
     * overflows the view is cropped evenly on both ends, then the flips are applied as seen on the
     * view.
     */
    public void updateLayout(int srcWidth, int srcHeight, int viewWidth, int viewHeight, FloatBuffer textureCoords, boolean swapAxes, boolean flipHorizontal, boolean flipVertical) {
        // With a zero or negative size the ratios below would divide by zero or give a negative
        // crop, so the current texture buffer is kept.
        if (srcWidth <= 0 || srcHeight <= 0 || viewWidth <= 0 || viewHeight <= 0 || textureCoords == null) {
            return;
        }
        float imageRatio = (float) srcWidth / srcHeight;
        float viewRatio = (float) viewWidth / viewHeight;
        // Only the side that overflows is cropped. Example: a 16:9 image (1.78) in a 9:16 view
        // (0.5) gives cropX = (1 - 0.5 / 1.78) / 2 ≈ 0.36 per side, and cropY = 0.
        float cropX = imageRatio > viewRatio ? (1 - viewRatio / imageRatio) / 2 : 0;
        float cropY = imageRatio > viewRatio ? 0 : (1 - imageRatio / viewRatio) / 2;
        float[] coords = new float[8];
        // The buffer must hold eight floats from its start or get throws. It is rewound afterwards
        // so the caller can still read it from position 0.
        textureCoords.position(0);
        textureCoords.get(coords);
        textureCoords.position(0);
        // With swapped axes the first value of each pair runs along the view's y, so the
        // horizontal crop and flip apply to the second.
        int xIndex = swapAxes ? 1 : 0;
        for (int i = 0; i < coords.length; i += 2) {
            coords[i + xIndex] = crop(coords[i + xIndex], cropX, flipHorizontal);
            coords[i + 1 - xIndex] = crop(coords[i + 1 - xIndex], cropY, flipVertical);
        }
        mGLTextureBuffer = toBuffer(coords);
    }

    private static float crop(float value, float crop, boolean flip) {
        // Maps 0..1 onto crop..1-crop. With crop 0.25, 0 becomes 0.25 and 1 becomes 0.75. The flip
        // comes after the crop, so it mirrors within the cropped window.
        float cropped = crop + value * (1 - 2 * crop);
        return flip ? 1 - cropped : cropped;
    }

    public void draw(int textureId) {
        // Until setOutputSize is called both sizes are 0, and the viewport draws nothing.
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        onDrawFrame(textureId);
    }
}

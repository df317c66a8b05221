/*
 * Draws its input like BaseFilter but multiplies each quad corner by a rotation matrix about the z
 * axis. The picture turns within the viewport while the texture coordinates stay fixed.
 * setRotation rebuilds the matrix on the CPU, and onDrawArraysPre uploads it before every draw, so
 * a new rotation shows on the next frame.
 */
package app.media.video.gl.filter;

import android.opengl.GLES20;

/**
 * Rotates its input about the centre by a fraction of a full turn (0.25 is 90 degrees).
 */
public class RotationFilter extends BaseFilter {
    private static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 rotation;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = rotation * position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}\n";

    private final float[] mMatrix = new float[16];
    private int mRotationLocation;

    public RotationFilter() {
        super(VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
        // Zero turns gives the identity matrix, so a draw before any setRotation leaves the image
        // unturned.
        setRotation(0);
    }

    @Override
    protected boolean onInit() {
        if (!super.onInit()) {
            return false;
        }
        // Looked up only after the base class has linked the program.
        mRotationLocation = GLES20.glGetUniformLocation(mGLProgId, "rotation");
        return true;
    }

    public void setRotation(float turns) {
        // Worked example: 0.25 turns is 90 degrees about (0, 0, 1), which maps the corner (1, 0)
        // to (0, 1).
        android.opengl.Matrix.setRotateM(mMatrix, 0, turns * 360, 0, 0, 1);
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glUniformMatrix4fv(mRotationLocation, 1, false, mMatrix, 0);
    }
}

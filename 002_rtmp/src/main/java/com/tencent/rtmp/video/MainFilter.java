package com.tencent.rtmp.video;

import gl.render.image.filter.core.ImageOrientation;
import gl.render.image.filter.core.util.TextureCoords;

import android.opengl.GLES20;

/**
 * First stage of the camera preview: samples the camera's OES texture with its transform,
 * rotates it upright, mirrors and crops it to the output's aspect ratio, into a 2D texture.
 */
public class MainFilter extends OesInputFilter {
    private static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 textureTransform;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n"
            + "}\n";

    private int transformLocation;
    private float[] texMatrix = new float[16];

    public MainFilter() {
        super(VERTEX_SHADER);
        setHasFrameBuffer(true);
        android.opengl.Matrix.setIdentityM(texMatrix, 0);
    }

    @Override
    protected boolean onInit() {
        if (!super.onInit()) {
            return false;
        }
        transformLocation = GLES20.glGetUniformLocation(mGLProgId, "textureTransform");
        return true;
    }

    public void setTexMatrix(float[] matrix) {
        // Keeps the array itself, not a copy, so later writes to it reach the next draw.
        texMatrix = matrix;
    }

    /**
     * clipX and clipY are the parts of the camera image's width and height that are kept,
     * centred (1 keeps all); rotation is the camera's orientation in degrees; aspect is the width
     * to height ratio of the upright image. The rest is cropped so that the image fills the output.
     */
    public void scaleClipAndRotate(float clipX, float clipY, int rotation, float[] vertices, float aspect, boolean flipHorizontal, boolean flipVertical) {
        ImageOrientation orientation = ImageOrientation.NORMAL;
        // Normalised to 0..359, so -90 becomes 270 and 450 becomes 90. Other angles draw
        // unrotated.
        switch ((rotation % 360 + 360) % 360) {
            case 90:
                orientation = ImageOrientation.ROTATION_90;
                break;
            case 180:
                orientation = ImageOrientation.ROTATION_180;
                break;
            case 270:
                orientation = ImageOrientation.ROTATION_270;
                break;
            default:
                break;
        }
        float[] coords = TextureCoords.getTextureCoords(orientation, flipHorizontal, flipVertical);
        // At 90 and 270 degrees the upright image's height runs along the texture's x axis, so the
        // two keep factors trade places.
        boolean swap = orientation == ImageOrientation.ROTATION_90 || orientation == ImageOrientation.ROTATION_270;
        // A clip of 0 or less keeps the full side.
        float keepX = clipX > 0 ? clipX : 1;
        float keepY = clipY > 0 ? clipY : 1;
        // Before the output has a height, its ratio is taken as aspect, so only clipX and clipY
        // crop.
        float outputAspect = mOutputHeight > 0 ? (float) mOutputWidth / mOutputHeight : aspect;
        // Example: a 16:9 image (1.78) in a square output keeps 0.5625 of the width, so x
        // coordinates 0 and 1 become 0.219 and 0.781. A non-positive aspect adds no crop.
        if (aspect > outputAspect) {
            keepX *= outputAspect / aspect;
        } else if (aspect > 0) {
            keepY *= aspect / outputAspect;
        }
        for (int i = 0; i < coords.length; i += 2) {
            coords[i] = 0.5f + (coords[i] - 0.5f) * (swap ? keepY : keepX);
            coords[i + 1] = 0.5f + (coords[i + 1] - 0.5f) * (swap ? keepX : keepY);
        }
        setAttribPointer(vertices != null ? vertices : TextureCoords.VERTICES, coords);
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glUniformMatrix4fv(transformLocation, 1, false, texMatrix, 0);
    }
}

package com.tencent.rtmp.video;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import gl.render.image.filter.core.TextureIds;

/**
 * Draws a SurfaceTexture's frame (an external OES texture) over the whole current viewport with
 * the texture's transform.
 */
public class GlTextureRenderer {
	private final float[] texMatrix = new float[16];
	private MainFilter filter;
	private int textureId = -1;

	/**
	 * Needs a current GL context, and drawFrame must not run before it.
	 */
	public void setup() {
		textureId = TextureIds.create();
		filter = new MainFilter();
		filter.init();
	}

	public int getTextureId() {
		return textureId;
	}

	/**
	 * The next frame is drawn at the viewport size of that moment.
	 */
	public void reset() {
		if (filter != null) {
			filter.onOutputSizeChanged(0, 0);
		}
	}

	public void drawFrame(SurfaceTexture surfaceTexture) {
		int[] viewport = new int[4];
		// The output size follows the viewport at every draw.
		GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
		filter.onOutputSizeChanged(viewport[2], viewport[3]);
		surfaceTexture.getTransformMatrix(texMatrix);
		// The filter keeps this array, which is refilled from the SurfaceTexture each frame.
		filter.setTexMatrix(texMatrix);
		filter.onDrawFrame(textureId);
	}
}

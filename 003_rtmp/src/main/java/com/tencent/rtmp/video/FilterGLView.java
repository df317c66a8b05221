/*
 * A GLSurfaceView that acts as its own renderer. The constructor fills two direct float buffers
 * with the quad's vertex and texture coordinates, then asks for an OpenGL ES 2.0 context with
 * 8-bit RGBA and a 16-bit depth buffer, drawing only on request. onSurfaceChanged records the
 * surface size, and onDrawFrame clears the surface to transparent black.
 */
package com.tencent.rtmp.video;

import a.a.a.a.a.TextureFilter;
import a.a.a.a.a.DisplayMode;
import a.a.a.a.a.Rotation;
import a.a.a.a.a.a.QuadCoords;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FilterGLView extends GLSurfaceView implements GLSurfaceView.Renderer {

	protected TextureFilter filter;
    protected int textureId = -1;
	protected final FloatBuffer vertexBuffer;
	protected final FloatBuffer texCoordBuffer;

	protected int frameWidth = 0;
	protected int frameHeight = 0;
	protected int surfaceWidth = 0;
	protected int surfaceHeight = 0;
	protected int rotationMode = Rotation.ROTATION_90;
	private int displayMode = DisplayMode.FillMode.CROP;
	protected int scaleMode = ScaleType.CROP;

	public FilterGLView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Direct storage in native byte order lets OpenGL read the floats outside the Java heap;
		// the capacity is the coordinate count times 4 bytes.
		vertexBuffer = ByteBuffer.allocateDirect(QuadCoords.VERTICES.length * SIZEOF_FLOAT)
			.order(ByteOrder.nativeOrder())
			.asFloatBuffer();
		// Rewinding to 0 after put makes later reads start at the first coordinate rather than
		// past the end.
		vertexBuffer.put(QuadCoords.VERTICES).position(0);
		texCoordBuffer = ByteBuffer.allocateDirect(QuadCoords.TEXTURE.length * SIZEOF_FLOAT)
			.order(ByteOrder.nativeOrder())
			.asFloatBuffer();
		texCoordBuffer.put(QuadCoords.TEXTURE).position(0);

		setEGLContextClientVersion(2);
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setRenderer(this);
		// With RENDERMODE_WHEN_DIRTY, onDrawFrame runs only after requestRender or a surface
		// change, not continuously.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	@Override
	public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
		GLES20.glClearColor(0, 0, 0, 0);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	}

	@Override
	public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
		surfaceWidth = width;
		surfaceHeight = height;
	}

	@Override
	public void onDrawFrame(final GL10 gl) {
		GLES20.glClearColor(0, 0, 0, 0.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	}


	public static final class ScaleType {
		public static final int FIT = 1;
		public static final int FILL = 2;
		public static final int CROP = 3;
		private static final int[] VALUES = new int[] {
				FIT, FILL, CROP
		};
	}


	/**
	 * The corners cover clip space from -1 to 1 in bottom-left, bottom-right, top-left, top-right
	 * order, the order a four-vertex triangle strip uses to cover the whole rectangle.
	 */
	static final float[] QUAD_VERTICES = new float[] {
		-1.0f, -1.0f, 	// 左下
		 1.0f, -1.0f,	// 右下
		-1.0f,  1.0f,	// 左上
		 1.0f,  1.0f,	// 右上
	};


    /**
     * 32 bits divided by 8 gives 4 bytes per float.
     */
    static final int SIZEOF_FLOAT = Float.SIZE / Byte.SIZE;
}

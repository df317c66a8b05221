/*
 * Renders with OpenGL ES 2.0 through an EGL context marked recordable. init must come first. It
 * makes the encoder's window surface current, compiles the external-texture, RGBA and YUV programs
 * and creates six textures. Callers fill the screen textures through their ids, or upload raw
 * frames with drawRgba or drawYuv, and then call render. render clears to black, draws the chosen
 * source fitted into the encode size and blends the watermark on top. It then stamps the
 * presentation time and swaps. After release, render returns at once. Every method except the
 * getters and setters issues GL calls against that current context.
 */
package com.tencent.rtmp.video;

import android.graphics.Bitmap;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import app.media.video.gl.filter.BaseFilter;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Draws into an encoder's input Surface, on the GL thread that calls init. The picture is one of
 * the two screen textures (setRotation 0: the one in the encode orientation, 1: the other one),
 * or in raw mode (setRawMode(true)) the last RGBA or YUV frame handed in; each is fitted into the
 * encode size, and the watermark is drawn over it.
 */
public class GlRenderer
{
	/**
	 * Positions pass through unchanged, and the texture coordinate is transformed by uTexMatrix,
	 * so one vertex shader serves the caller's matrix, FLIP and IDENTITY.
	 */
	private static final String VERTEX_SHADER =
			"uniform mat4 uTexMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"    gl_Position = aPosition;\n" +
			"    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
			"}\n";

	/**
	 * Samples an external (OES) texture, the target both screen textures are created with.
	 */
	private static final String OES_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"void main() {\n" +
			"    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}\n";

	private static final String RGBA_SHADER =
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform sampler2D sTexture;\n" +
			"void main() {\n" +
			"    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}\n";

	// BT.601 video range, from the Y, U and V planes.
	private static final String YUV_SHADER =
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform sampler2D sTexture;\n" +
			"uniform sampler2D uTexture;\n" +
			"uniform sampler2D vTexture;\n" +
			"void main() {\n" +
			"    float y = 1.164 * (texture2D(sTexture, vTextureCoord).r - 0.0625);\n" +
			"    float u = texture2D(uTexture, vTextureCoord).r - 0.5;\n" +
			"    float v = texture2D(vTexture, vTextureCoord).r - 0.5;\n" +
			"    gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
			"}\n";

	/**
	 * Used by draw whenever the matrix passed is null.
	 */
	private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
	// Raw frames and bitmaps start at the top row, which GL draws at the bottom.
	private static final float[] FLIP = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};

	/**
	 * Full clip-space quad in triangle-strip order: bottom-left, bottom-right, top-left,
	 * top-right; texCoords follow the same order over 0..1.
	 */
	private final FloatBuffer vertices = BaseFilter.toBuffer(new float[] {-1, -1, 1, -1, -1, 1, 1, 1});
	private final FloatBuffer texCoords = BaseFilter.toBuffer(new float[] {0, 0, 1, 0, 0, 1, 1, 1});

	private EglCore eglCore;
	private EGLSurface eglSurface;
	private int width;
	private int height;
	private int oesProgram;
	private int rgbaProgram;
	private int yuvProgram;
	private int screenTextureId;
	/**
	 * Texture of the turned surface, whose picture is height x width.
	 */
	private int turnedScreenTextureId;
	// Raw frame: one RGBA texture, or the Y, U and V planes.
	private final int[] rawTextures = new int[3];
	/**
	 * rawWidth stays 0 until the first drawRgba or drawYuv, and render skips raw drawing while it
	 * is 0.
	 */
	private boolean rawIsYuv;
	private int rawWidth;
	private int rawHeight;
	private int watermarkTextureId;
	/**
	 * Top-left corner in encoded pixels, with y counted from the top; render converts it to GL's
	 * bottom-up origin.
	 */
	private int watermarkX;
	private int watermarkY;
	/**
	 * 0 means no watermark is drawn.
	 */
	private int watermarkWidth;
	private int watermarkHeight;
	private boolean raw;
	private int rotation;

	public void init(int width, int height, Surface surface)
	{
		this.width = width;
		this.height = height;
		// FLAG_RECORDABLE asks EglCore for a config whose surface can feed an encoder's input
		// Surface.
		eglCore = new EglCore(EglCore.FLAG_RECORDABLE);
		eglSurface = eglCore.createWindowSurface(surface);
		// The context must be current before any program or texture is created, or those GL calls
		// have nothing to act on.
		eglCore.makeCurrent(eglSurface);
		oesProgram = BaseFilter.loadProgram(VERTEX_SHADER, OES_SHADER);
		rgbaProgram = BaseFilter.loadProgram(VERTEX_SHADER, RGBA_SHADER);
		yuvProgram = BaseFilter.loadProgram(VERTEX_SHADER, YUV_SHADER);
		screenTextureId = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
		turnedScreenTextureId = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
		for (int i = 0; i < rawTextures.length; i++)
		{
			rawTextures[i] = createTexture(GLES20.GL_TEXTURE_2D);
		}
		watermarkTextureId = createTexture(GLES20.GL_TEXTURE_2D);
	}

	public int getScreenTextureId()
	{
		return screenTextureId;
	}

	public int getTurnedScreenTextureId()
	{
		return turnedScreenTextureId;
	}

	/**
	 * True: raw mode, the frames given to drawRgba and drawYuv are shown instead of the screen.
	 */
	public void setRawMode(boolean raw)
	{
		this.raw = raw;
	}

	public void setRotation(int rotation)
	{
		this.rotation = rotation;
	}

	public void drawRgba(byte[] rgba, int width, int height)
	{
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rawTextures[0]);
		// Re-specifies the texture at this frame's size on every call; rgba must hold width ×
		// height × 4 bytes, for example 921600 for 360x640.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(rgba));
		rawIsYuv = false;
		rawWidth = width;
		rawHeight = height;
	}

	/**
	 * yuvType 1: planar I420 (Y, U, V); 2: interleaved, U before V (NV12); 3: semi-planar as the
	 * camera gives it, V before U (NV21).
	 */
	public void drawYuv(byte[] yuv, int width, int height, int yuvType)
	{
		// For 360x640: ySize = 230400 and cSize = 57600, which is one 180x320 chroma plane.
		int ySize = width * height;
		int cSize = ySize / 4;
		byte[] u = new byte[cSize];
		byte[] v = new byte[cSize];
		if (yuvType == 1)
		{
			// I420 keeps the planes whole: U starts at ySize and V at ySize + cSize.
			System.arraycopy(yuv, ySize, u, 0, cSize);
			System.arraycopy(yuv, ySize + cSize, v, 0, cSize);
		}
		else
		{
			byte[] first = yuvType == 2 ? u : v;
			byte[] second = yuvType == 2 ? v : u;
			// Interleaved chroma: pair i sits at ySize + 2i and ySize + 2i + 1. NV12 fills u from
			// the first byte, NV21 fills v from it.
			for (int i = 0; i < cSize; i++)
			{
				first[i] = yuv[ySize + 2 * i];
				second[i] = yuv[ySize + 2 * i + 1];
			}
		}
		// The Y plane is used in place from yuv, without a copy; uploadPlane slices it so the
		// texture reads ySize bytes from index 0.
		uploadPlane(rawTextures[0], ByteBuffer.wrap(yuv, 0, ySize), width, height);
		uploadPlane(rawTextures[1], ByteBuffer.wrap(u), width / 2, height / 2);
		uploadPlane(rawTextures[2], ByteBuffer.wrap(v), width / 2, height / 2);
		rawIsYuv = true;
		rawWidth = width;
		rawHeight = height;
	}

	/**
	 * Places the watermark with its top left corner at x, y of the encoded picture; null removes it.
	 */
	public void setWatermark(Bitmap bitmap, int x, int y)
	{
		// Cleared first, so a null or recycled bitmap leaves no watermark at all.
		watermarkWidth = 0;
		if (bitmap == null || bitmap.isRecycled())
		{
			return;
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, watermarkTextureId);
		// Uploads the bitmap at its own size; the size is kept to place the viewport in render.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		watermarkX = x;
		watermarkY = y;
		watermarkWidth = bitmap.getWidth();
		watermarkHeight = bitmap.getHeight();
	}

	/**
	 * Draws one picture into the encoder's surface and hands it over with this time stamp.
	 */
	public void render(float[] texMatrix, long presentationNanos)
	{
		// Nothing is drawn before init or after release.
		if (eglCore == null)
		{
			return;
		}
		GLES20.glViewport(0, 0, width, height);
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		if (raw)
		{
			// In raw mode with no frame uploaded yet, only the black clear is shown.
			if (rawWidth > 0)
			{
				if (rawIsYuv)
				{
					// FLIP because raw rows start at the top of the picture.
					drawFitted(yuvProgram, GLES20.GL_TEXTURE_2D, rawTextures, FLIP, rawWidth, rawHeight);
				}
				else
				{
					drawFitted(rgbaProgram, GLES20.GL_TEXTURE_2D, new int[] {rawTextures[0]}, FLIP, rawWidth, rawHeight);
				}
			}
		}
		else if (rotation == 0)
		{
			// The source is width x height, the encode size itself, so it fills the frame;
			// texMatrix comes from the caller.
			drawFitted(oesProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, new int[] {screenTextureId}, texMatrix, width, height);
		}
		else
		{
			// The turned texture is height x width. For a 368x656 encode it is fitted to 368x206,
			// with bars above and below.
			drawFitted(oesProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, new int[] {turnedScreenTextureId}, texMatrix, height, width);
		}
		if (watermarkWidth > 0)
		{
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			// GL's viewport origin is bottom-left. For height 656, y = 20 and a 16-pixel-high
			// mark, the bottom edge is 656 - 20 - 16 = 620.
			GLES20.glViewport(watermarkX, height - watermarkY - watermarkHeight, watermarkWidth, watermarkHeight);
			draw(rgbaProgram, GLES20.GL_TEXTURE_2D, new int[] {watermarkTextureId}, FLIP);
			GLES20.glDisable(GLES20.GL_BLEND);
		}
		// The time is set before the swap, so the encoder stamps this frame with it.
		eglCore.setPresentationTime(eglSurface, presentationNanos);
		eglCore.swapBuffers(eglSurface);
	}

	public void release()
	{
		// All six textures from init are deleted together.
		int[] textures = {screenTextureId, turnedScreenTextureId, rawTextures[0], rawTextures[1], rawTextures[2], watermarkTextureId};
		GLES20.glDeleteTextures(textures.length, textures, 0);
		GLES20.glDeleteProgram(oesProgram);
		GLES20.glDeleteProgram(rgbaProgram);
		GLES20.glDeleteProgram(yuvProgram);
		// EGL objects are freed last and eglCore is nulled, which makes later render calls return
		// at once.
		if (eglCore != null)
		{
			eglCore.releaseSurface(eglSurface);
			eglCore.release();
			eglCore = null;
		}
	}

	/**
	 * Keeps the source's aspect ratio inside the encode size, with black bars where they differ.
	 */
	private void drawFitted(int program, int target, int[] textures, float[] texMatrix, int sourceWidth, int sourceHeight)
	{
		// Takes the smaller ratio so the whole source fits. For 656x368 into 368x656: scale =
		// min(0.561, 1.783) = 0.561, giving w = 368 and h = 206.
		float scale = Math.min((float) width / sourceWidth, (float) height / sourceHeight);
		int w = Math.round(sourceWidth * scale);
		int h = Math.round(sourceHeight * scale);
		// Centred, with integer halves; a 656-high frame with a 206-high picture starts at y =
		// 225.
		GLES20.glViewport((width - w) / 2, (height - h) / 2, w, h);
		draw(program, target, textures, texMatrix);
	}

	private void draw(int program, int target, int[] textures, float[] texMatrix)
	{
		GLES20.glUseProgram(program);
		String[] samplers = {"sTexture", "uTexture", "vTexture"};
		// Texture i is bound to unit i and named by the i-th sampler; one-texture programs use
		// only sTexture.
		for (int i = 0; i < textures.length; i++)
		{
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(target, textures[i]);
			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), i);
		}
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix != null ? texMatrix : IDENTITY, 0);
		int position = GLES20.glGetAttribLocation(program, "aPosition");
		int texCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
		GLES20.glEnableVertexAttribArray(position);
		// Stride 8 bytes is two floats per vertex, matching the two components read.
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, vertices);
		GLES20.glEnableVertexAttribArray(texCoord);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, texCoords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(position);
		GLES20.glDisableVertexAttribArray(texCoord);
		// Resets the active unit to 0, so later binds in drawRgba, uploadPlane and setWatermark
		// act on unit 0.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	}

	private static void uploadPlane(int texture, ByteBuffer plane, int width, int height)
	{
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		// Alignment 1 lets rows whose length is not a multiple of 4 upload correctly, such as a
		// 90-byte chroma row.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		// LUMINANCE stores one byte per texel, which the YUV shader reads as .r.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane.slice());
	}

	private static int createTexture(int target)
	{
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(target, textures[0]);
		// Linear filtering with no mipmaps, plus CLAMP_TO_EDGE, is what OpenGL ES 2.0 allows for
		// textures whose sizes are not powers of two.
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		return textures[0];
	}
}

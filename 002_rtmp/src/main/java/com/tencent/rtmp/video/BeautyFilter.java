/*
 * Renders one full-screen quad through a single shader that smooths, sharpens, whitens and
 * optionally replaces green pixels, writing into a framebuffer made in init. onDrawToTexture
 * returns that framebuffer's texture for the next stage. The setters only store values, which are
 * uploaded as uniforms on each draw, so they may be called at any time. The green-screen image is
 * decoded and uploaded lazily on the first draw after it changes or after init. All GL calls must
 * run on the thread that holds the context used in init.
 */
package com.tencent.rtmp.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.View;

import app.media.video.gl.filter.BaseFilter;
import com.tencent.rtmp.TXLog;

import java.nio.FloatBuffer;

/**
 * Skin smoothing and whitening of a 2D texture into this filter's own framebuffer, with an
 * optional unsharp mask and green-screen background. Levels are 0..9; the float forms take the
 * already scaled beauty strength (level * 0.78).
 */
public class BeautyFilter
{
    private static final String TAG = "BeautyFilter";

    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate;\n" +
            "}\n";

    // Mode 0 averages the neighbours; mode 1 weighs them by colour likeness, which keeps edges.
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D backgroundTexture;\n" +
            "uniform vec2 texelSize;\n" +
            "uniform float smoothing;\n" +
            "uniform float whitening;\n" +
            "uniform float usmRatio;\n" +
            "uniform int mode;\n" +
            "uniform int greenScreen;\n" +
            "uniform int reverse;\n" +
            "void main() {\n" +
            "    vec4 center = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 sum = center.rgb;\n" +
            "    float total = 1.0;\n" +
            "    for (int x = -2; x <= 2; x++) {\n" +
            "        for (int y = -2; y <= 2; y++) {\n" +
            "            if (x == 0 && y == 0) continue;\n" +
            "            vec3 c = texture2D(inputImageTexture, textureCoordinate + vec2(float(x), float(y)) * texelSize * 2.0).rgb;\n" +
            "            float w = mode == 0 ? 1.0 : max(0.0, 1.0 - distance(c, center.rgb) * 4.0);\n" +
            "            sum += c * w;\n" +
            "            total += w;\n" +
            "        }\n" +
            "    }\n" +
            "    vec3 blurred = sum / total;\n" +
            "    vec3 color = mix(center.rgb, blurred, smoothing);\n" +
            "    color = clamp(color + (center.rgb - blurred) * usmRatio, 0.0, 1.0);\n" +
            "    if (whitening > 0.0) {\n" +
            "        color = log(color * (whitening - 1.0) + 1.0) / log(whitening);\n" +
            "    }\n" +
            "    if (greenScreen == 1 && center.g > center.r + 0.15 && center.g > center.b + 0.15) {\n" +
            "        vec2 bg = reverse == 1 ? vec2(1.0 - textureCoordinate.x, textureCoordinate.y) : textureCoordinate;\n" +
            "        color = texture2D(backgroundTexture, bg).rgb;\n" +
            "    }\n" +
            "    gl_FragColor = vec4(color, center.a);\n" +
            "}\n";

    /**
     * Two triangles in strip order cover clip space, and the texture coordinates map corner to
     * corner with no flip.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private int width;
    private int height;
    /**
     * 0 means no program exists.
     */
    private int program = 0;
    private int[] frameBuffer = null;
    private int[] frameTexture = null;
    /**
     * -1 means no background; the shader's green-screen branch is enabled only when this texture
     * exists.
     */
    private int backgroundTexture = -1;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    /**
     * A 0..1 mix from the original pixel to the blur of its 24 neighbours, which are sampled on a
     * 5x5 grid two texels apart.
     */
    private float smoothing = 0f;
    /**
     * 0 disables whitening. Otherwise the shader maps each channel c to log(c*(w-1)+1)/log(w),
     * which lifts mid tones: w=2 turns 0.5 into about 0.585, while 0 and 1 stay where they are.
     */
    private float whitening = 0f;
    private boolean usmEnabled = false;
    /**
     * Adds (original - blurred) * ratio back to sharpen edges; the value is sent as 0 while
     * usmEnabled is false.
     */
    private float usmRatio = 0f;
    /**
     * In mode 1 a neighbour's weight is 1 - 4 * colour distance, so neighbours more than 0.25 away
     * in RGB count for nothing.
     */
    private int beautyMode = 1;
    private String greenScreenFile = null;
    private boolean greenScreenReverse = false;
    /**
     * Set when the image path changes or the GL objects are destroyed; the next draw then rebuilds
     * the background texture.
     */
    private boolean greenScreenChanged = false;

    public BeautyFilter()
    {
        vertexBuffer = BaseFilter.toBuffer(VERTICES);
        texCoordBuffer = BaseFilter.toBuffer(TEXTURE_COORDS);
    }

    /**
     * Builds the program and a width x height framebuffer on the current GL context. False when
     * GL reports an error.
     */
    public boolean init(int width, int height)
    {
        // Frees everything from a previous init first, so init may be called again, for example on
        // a resize.
        destroy();
        this.width = width;
        this.height = height;
        program = BaseFilter.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        int[] fbo = createFrameBuffer(width, height);
        frameBuffer = new int[]{fbo[0]};
        frameTexture = new int[]{fbo[1]};
        // One glGetError check covers both program and framebuffer creation. On error everything
        // made here is freed, and onDrawToTexture then passes its input through.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR)
        {
            TXLog.e(TAG, "init " + width + "x" + height + " failed, GL error " + error);
            destroy();
            return false;
        }
        return true;
    }

    /**
     * As init(width, height); the view and config are those of the preview that owns the filter.
     */
    public boolean init(int width, int height, View view, CameraManager.CameraConfig config)
    {
        return init(width, height);
    }

    public void setBeautyLevel(float level)
    {
        // Example: 3.9 gives 3.9 / 9, about 0.433; values outside 0..9 are clamped.
        smoothing = Math.max(0f, Math.min(1f, level / 9f));
    }

    /** Level 0..9, scaled as the float form expects. */
    public void setBeautyLevel(int level)
    {
        // Level 5 gives 3.9 and a smoothing of about 0.433; level 9 gives 7.02, about 0.78, so
        // this form never reaches full smoothing.
        setBeautyLevel(level * 0.78f);
    }

    /** Level 0..9; 0 leaves the colours. */
    public void setBrightnessLevel(int level)
    {
        // Level 1 gives 1.5 and level 9 gives 5.5; staying above 1 keeps log(whitening) in the
        // shader positive.
        whitening = level <= 0 ? 0f : 1f + level * 0.5f;
    }

    public void enableUSM(boolean enable)
    {
        usmEnabled = enable;
    }

    public void setUSMRatio(float ratio)
    {
        usmRatio = ratio;
    }

    /**
     * Green pixels are replaced by this image; reverse mirrors it left to right. Null turns the
     * green screen off.
     */
    public void setGreenScreenFile(String path, boolean reverse)
    {
        greenScreenFile = path;
        greenScreenReverse = reverse;
        // Only flags the change; the file is decoded on the GL thread during the next draw.
        greenScreenChanged = true;
    }

    /** 0: plain smoothing; 1: edge-keeping smoothing. */
    public void swithFaceBeautyMode(int mode)
    {
        beautyMode = mode;
    }

    /**
     * Draws the texture through the filter into the framebuffer and returns the framebuffer's
     * texture; returns the input unchanged before init.
     */
    public int onDrawToTexture(int texture)
    {
        // A null framebuffer means init failed or has not run.
        if (frameBuffer == null)
        {
            return texture;
        }
        if (greenScreenChanged)
        {
            loadBackground();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "position");
        int texCoord = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        // One texel in texture units; the max keeps a zero size from dividing by zero.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "texelSize"), 1f / Math.max(width, 1), 1f / Math.max(height, 1));
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "smoothing"), smoothing);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "whitening"), whitening);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "usmRatio"), usmEnabled ? usmRatio : 0f);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "mode"), beautyMode);
        // The flag follows whether a texture loaded, not whether a path is set, so a file that
        // fails to decode leaves the green screen off.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "greenScreen"), backgroundTexture != -1 ? 1 : 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "reverse"), greenScreenReverse ? 1 : 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputImageTexture"), 0);
        // Texture unit 1 is bound only when a background exists, and the shader samples it only in
        // that case.
        if (backgroundTexture != -1)
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundTexture);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "backgroundTexture"), 1);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        // Unit 0, no texture and the default framebuffer are restored, so the next stage starts
        // from a known state.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // The filter owns this texture: callers must not delete it, and the next draw overwrites
        // it.
        return frameTexture[0];
    }

    public void destroy()
    {
        if (frameBuffer != null)
        {
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
            GLES20.glDeleteTextures(1, frameTexture, 0);
            frameBuffer = null;
            frameTexture = null;
        }
        if (backgroundTexture != -1)
        {
            GLES20.glDeleteTextures(1, new int[]{backgroundTexture}, 0);
            backgroundTexture = -1;
        }
        if (program != 0)
        {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        // If a path is still set, the background is rebuilt on the first draw after the next init.
        greenScreenChanged = greenScreenFile != null;
    }

    private void loadBackground()
    {
        // Cleared first, so a file that cannot be decoded is not retried on every frame.
        greenScreenChanged = false;
        if (backgroundTexture != -1)
        {
            GLES20.glDeleteTextures(1, new int[]{backgroundTexture}, 0);
            backgroundTexture = -1;
        }
        // A null path or a failed decode leaves no background, which turns the green screen off.
        Bitmap bitmap = greenScreenFile == null ? null : BitmapFactory.decodeFile(greenScreenFile);
        if (bitmap == null)
        {
            return;
        }
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        setTextureParameters();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // The pixels now live in the GL texture, so the bitmap is freed at once.
        bitmap.recycle();
        backgroundTexture = tex[0];
    }

    private static void setTextureParameters()
    {
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * A width x height RGBA texture and a framebuffer drawing into it: {framebuffer, texture}.
     */
    public static int[] createFrameBuffer(int width, int height)
    {
        int[] frameBuffer = new int[1];
        int[] texture = new int[1];
        // BaseFilter fills the two one-element arrays, and their first entries are repacked in
        // that order.
        BaseFilter.createFrameBuffer(frameBuffer, texture, width, height);
        return new int[] {frameBuffer[0], texture[0]};
    }
}

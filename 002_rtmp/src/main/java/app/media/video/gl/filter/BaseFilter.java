/*
 * Wraps one GLES2 shader program that draws a texture onto a four-vertex triangle-strip quad. init
 * compiles and links through loadProgram and looks up the position, texture-coordinate and sampler
 * handles. onDraw binds those handles, lets a subclass set its uniforms in onDrawArraysPre, draws,
 * and notifies the Callback. onDrawToTexture sends the draw into the framebuffer that
 * onOutputSizeChanged allocates when setHasFrameBuffer(true) was called first. destroy frees the
 * program and the framebuffer, and every call needs a current GL context on the calling thread.
 */
package app.media.video.gl.filter;

import gl.render.image.filter.core.ImageOrientation;
import gl.render.image.filter.core.util.TextureCoords;

import android.opengl.GLES20;

import com.tencent.rtmp.TXLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A GL filter: one shader program drawing an input texture over the full viewport, either into
 * the current framebuffer or into a framebuffer of its own at the output size.
 */
public class BaseFilter {
    /**
     * Tag for logged compile, link and GL errors.
     */
    private static final String TAG = BaseFilter.class.getSimpleName();

    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}\n";
    public static final String NO_FILTER_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    /**
     * Told of each texture the filter has drawn.
     */
    public interface Callback {
        void onDrawToTexture(int textureId);
    }

    private final String mVertexShader;
    private final String mFragmentShader;
    protected int mGLProgId;
    protected int mGLAttribPosition;
    protected int mGLUniformTexture;
    protected int mGLAttribTextureCoordinate;
    /**
     * Two floats per vertex for four vertices; onDraw rewinds them and reads from position 0.
     */
    protected FloatBuffer mGLCubeBuffer;
    protected FloatBuffer mGLTextureBuffer;
    protected int mInputWidth;
    protected int mInputHeight;
    protected int mOutputWidth;
    protected int mOutputHeight;
    /**
     * Set only by init from onInit's result and cleared by destroy; onDraw, onDrawFrame and
     * onDrawToTexture all check it.
     */
    protected boolean mIsInitialized;
    /**
     * Must be set before onOutputSizeChanged, because that is where the framebuffer is made.
     */
    protected boolean mHasFrameBuffer;
    /**
     * One-element arrays, as the GLES20 gen and delete calls take them; null whenever no
     * framebuffer is allocated.
     */
    protected int[] mFrameBuffer;
    protected int[] mFrameBufferTexture;
    protected Callback mListener;

    public BaseFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public BaseFilter(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
        mGLCubeBuffer = toBuffer(TextureCoords.VERTICES);
        mGLTextureBuffer = toBuffer(TextureCoords.getTextureCoords(ImageOrientation.NORMAL, false, true));
    }

    /**
     * Final so the result is always stored; subclasses extend onInit and call super first to get
     * the program.
     */
    public final boolean init() {
        mIsInitialized = onInit();
        return mIsInitialized;
    }

    protected boolean onInit() {
        mGLProgId = loadProgram(mVertexShader, mFragmentShader);
        // A zero program leaves the handles unset and the filter uninitialized.
        if (mGLProgId == 0) {
            return false;
        }
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
        return true;
    }

    public void setHasFrameBuffer(boolean hasFrameBuffer) {
        mHasFrameBuffer = hasFrameBuffer;
    }

    public void setListener(Callback listener) {
        mListener = listener;
    }

    public void onInputSizeChanged(int width, int height) {
        mInputWidth = width;
        mInputHeight = height;
    }

    /**
     * With a framebuffer of its own, the filter reallocates it at the new size.
     */
    public void onOutputSizeChanged(int width, int height) {
        // Skips only when the size is unchanged and the framebuffer state matches: one exists, or
        // none is wanted. Example: a filter sized 368x656 without a framebuffer, then given
        // setHasFrameBuffer(true) and the same size, still allocates because mFrameBuffer is null.
        if (mOutputWidth == width && mOutputHeight == height && (mFrameBuffer != null || !mHasFrameBuffer)) {
            return;
        }
        mOutputWidth = width;
        mOutputHeight = height;
        // The old framebuffer is freed even when no new one replaces it.
        destroyFrameBuffer();
        if (mHasFrameBuffer) {
            mFrameBuffer = new int[1];
            mFrameBufferTexture = new int[1];
            createFrameBuffer(mFrameBuffer, mFrameBufferTexture, width, height);
        }
    }

    public void setAttribPointer(float[] vertices, float[] textureCoords) {
        // Each call allocates two new direct buffers from the arrays.
        setAttribPointer(toBuffer(vertices), toBuffer(textureCoords));
    }

    public void setAttribPointer(FloatBuffer vertices, FloatBuffer textureCoords) {
        mGLCubeBuffer = vertices;
        mGLTextureBuffer = textureCoords;
    }

    /**
     * Draws into the filter's own framebuffer and returns its texture, or -1 without one.
     */
    public int onDrawToTexture(int textureId) {
        // A return of -1 means no output texture, and callers must check for it.
        if (mFrameBuffer == null) {
            return -1;
        }
        return onDrawToTexture(textureId, mFrameBuffer[0], mFrameBufferTexture[0]);
    }

    public int onDrawToTexture(int textureId, int frameBuffer, int frameBufferTexture) {
        if (!mIsInitialized) {
            return -1;
        }
        // Binding frameBuffer sends the draw into its texture; rebinding 0 returns later draws to
        // the default framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return frameBufferTexture;
    }

    public void onDrawFrame(int textureId) {
        if (mIsInitialized) {
            onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);
        }
    }

    protected int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    /**
     * Sets this filter's uniforms after the program and the input texture are bound.
     */
    protected void onDrawArraysPre() {
    }

    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(mGLProgId);
        if (!mIsInitialized) {
            return;
        }
        // glVertexAttribPointer reads from the buffer's current position, so a buffer moved
        // elsewhere is rewound first.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        // A textureId of -1 skips the binding and leaves texture unit 0 as it was.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(getTextureTarget(), textureId);
            GLES20.glUniform1i(mGLUniformTexture, 0);
        }
        // Subclass uniforms go here, after glUseProgram, because glUniform calls act on the
        // program in use.
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        // Unbinding keeps this draw's texture from staying bound for later GL calls.
        GLES20.glBindTexture(getTextureTarget(), 0);
        if (mListener != null) {
            mListener.onDrawToTexture(textureId);
        }
    }

    public final void destroy() {
        mIsInitialized = false;
        destroyFrameBuffer();
        // Zeroing the size makes the next onOutputSizeChanged treat any size as new.
        mOutputWidth = mOutputHeight = 0;
        GLES20.glDeleteProgram(mGLProgId);
        mGLProgId = 0;
        onDestroy();
    }

    protected void onDestroy() {
    }

    private void destroyFrameBuffer() {
        if (mFrameBuffer != null) {
            GLES20.glDeleteFramebuffers(1, mFrameBuffer, 0);
            GLES20.glDeleteTextures(1, mFrameBufferTexture, 0);
            mFrameBuffer = null;
            mFrameBufferTexture = null;
        }
    }

    /**
     * An RGBA texture of the given size attached to a new framebuffer; both bindings are reset.
     */
    public static void createFrameBuffer(int[] frameBuffer, int[] texture, int width, int height) {
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        // Null data allocates the texture's storage without filling it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // Clamp-to-edge wrapping with a non-mipmap filter lets GLES2 sample textures whose sides
        // are not powers of two, such as 368x656.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture[0], 0);
        // Resetting both bindings means creating a framebuffer never changes where the next draw
        // lands.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public static FloatBuffer toBuffer(float[] values) {
        // A direct buffer in native byte order, four bytes per float, because GL reads the memory
        // itself; the position is reset so it is ready to read.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Compiles and links the two shaders; 0 on failure, with the reason logged.
     */
    public static int loadProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertex == 0 || fragment == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // Linked shaders can be flagged for deletion at once; GL frees them together with the
        // program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        if (status[0] == 0) {
            TXLog.e(TAG, "link program failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            TXLog.e(TAG, "compile shader failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public static void checkGlError(String op) {
        // Reads one error flag per call; any further flags are reported by later calls.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            TXLog.e(TAG, op + ": glError " + error);
        }
    }
}

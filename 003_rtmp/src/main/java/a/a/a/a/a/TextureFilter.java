package a.a.a.a.a;

import a.a.a.a.a.a.QuadCoords;

import android.opengl.GLES20;

import app.media.video.gl.filter.BaseFilter;
import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.video.BeautyFilter;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * Base GLES2 filter: one program drawing a texture on a quad, either to the current target or,
 * when hasFrameBuffer is set, into a framebuffer of its own whose texture is handed on.
 */
public class TextureFilter {
    private static final String TAG = "GLFilter";

    /**
     * The vertex shader passes position and texture coordinate through unchanged; the fragment
     * shader samples the texture as it is.
     */
    private static final String VERTEX_SHADER = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\nvoid main() {\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}\n";
    private static final String FRAGMENT_SHADER = "precision mediump float;\nvarying vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\nvoid main() {\n    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}\n";

    /** Told of each drawn frame. */
    public interface DrawListener {
        void onDrawn(int textureId);
    }

    private final String vertexShader;
    private final String fragmentShader;
    private final LinkedList<Runnable> pending = new LinkedList<Runnable>();
    private FloatBuffer vertexBuffer;
    /**
     * Null until setOutputSize runs with hasFrameBuffer set. While null, drawToTexture draws to
     * the current target.
     */
    private int[] frameBuffers = null;
    private int[] frameTextures = null;
    private int width = 0;
    private int height = 0;

    // Program, position attribute, texture-coordinate attribute, sampler uniform.
    protected int programId;
    protected int positionLocation;
    protected int texCoordLocation;
    protected int textureLocation;
    // Texture coordinates.
    protected FloatBuffer texCoordBuffer;
    // Draws into a framebuffer of its own.
    protected boolean hasFrameBuffer = false;
    // Initialised.
    protected boolean initialized = false;
    protected DrawListener drawListener = null;

    public TextureFilter() {
        this(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public TextureFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        this.vertexBuffer = BaseFilter.toBuffer(QuadCoords.VERTICES);
        this.texCoordBuffer = BaseFilter.toBuffer(QuadCoords.TEXTURE);
    }

    /** Builds the program and runs onInit(); true when both succeed. */
    public boolean init() {
        // The program id is stored before onInit, because subclasses look up their own locations
        // in it.
        this.programId = BaseFilter.loadProgram(this.vertexShader, this.fragmentShader);
        this.initialized = onInit();
        return this.initialized;
    }

    /** Looks up the attributes and the sampler of the program. */
    public boolean onInit() {
        this.positionLocation = GLES20.glGetAttribLocation(this.programId, "position");
        this.texCoordLocation = GLES20.glGetAttribLocation(this.programId, "inputTextureCoordinate");
        this.textureLocation = GLES20.glGetUniformLocation(this.programId, "inputImageTexture");
        return true;
    }

    /** Deletes the program and the framebuffer. */
    public void destroy() {
        // Cleared first, so a draw after destroy runs its pending tasks but draws nothing.
        this.initialized = false;
        GLES20.glDeleteProgram(this.programId);
        this.programId = 0;
        deleteFrameBuffer();
    }

    /** Logs a pending GL error, naming the operation. */
    public void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            TXLog.e(TAG, op + ": glError " + error);
        }
    }

    /** The output size; a filter with its own framebuffer makes one of this size. */
    public void setOutputSize(int width, int height) {
        // A call with an unchanged size returns early, unless this filter wants a framebuffer and
        // none has been made yet.
        if (this.width == width && this.height == height && (this.frameBuffers != null || !this.hasFrameBuffer)) {
            return;
        }
        this.width = width;
        this.height = height;
        // Without its own framebuffer the size is only recorded.
        if (!this.hasFrameBuffer) {
            return;
        }
        // The old framebuffer and its texture are deleted before one of the new size is made.
        deleteFrameBuffer();
        // ids[0] is the framebuffer and ids[1] its texture.
        int[] ids = BeautyFilter.createFrameBuffer(width, height);
        this.frameBuffers = new int[]{ids[0]};
        this.frameTextures = new int[]{ids[1]};
    }

    /**
     * Draws the texture into this filter's framebuffer and returns that framebuffer's texture;
     * without a framebuffer it draws to the current target and returns the texture given.
     */
    public int drawToTexture(int texture) {
        if (this.frameBuffers == null) {
            draw(texture);
            return texture;
        }
        // The viewport is left at this filter's size after the draw; a caller drawing on
        // afterwards must set its own.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBuffers[0]);
        GLES20.glViewport(0, 0, this.width, this.height);
        onDraw(texture, this.vertexBuffer, this.texCoordBuffer);
        // Binds the default framebuffer 0, not whatever was bound before the call.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return this.frameTextures[0];
    }

    /** Sets the quad's vertices and texture coordinates. */
    public void setCoordinates(float[] vertices, float[] texCoords) {
        // The quad buffers hold 4 vertices of 2 floats each. More than 8 floats overflow them.
        // position(0) makes the next draw read from the start.
        this.vertexBuffer.clear();
        this.vertexBuffer.put(vertices).position(0);
        this.texCoordBuffer.clear();
        this.texCoordBuffer.put(texCoords).position(0);
    }

    /** Draws a 2D texture (-1: the one bound) on the quad. */
    public void onDraw(int texture, FloatBuffer vertices, FloatBuffer texCoords) {
        GLES20.glUseProgram(this.programId);
        // Pending tasks run after glUseProgram, so a task can set this program's uniforms. They
        // run even before init.
        runPendingTasks();
        if (!this.initialized) {
            return;
        }
        vertices.position(0);
        // Two floats per vertex, tightly packed (stride 0).
        GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        texCoords.position(0);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        // With -1 the texture already bound to the active unit is sampled.
        if (texture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glUniform1i(this.textureLocation, 0);
        }
        // Four vertices drawn as a triangle strip make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /** Draws the texture to the current target. */
    public void draw(int texture) {
        onDraw(texture, this.vertexBuffer, this.texCoordBuffer);
    }

    /** Runs the tasks queued for the next draw. */
    public void runPendingTasks() {
        // Tasks run in the order queued, while holding the queue's monitor.
        synchronized (this.pending) {
            while (!this.pending.isEmpty()) {
                this.pending.removeFirst().run();
            }
        }
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Fits a frame of frameWidth x frameHeight to fill a surface of surfaceWidth x
     * surfaceHeight, cropping what overflows, and draws it with these texture coordinates.
     * A rotated frame is given with its sizes swapped.
     */
    public void setDisplayArea(int frameWidth, int frameHeight, int surfaceWidth, int surfaceHeight, FloatBuffer texCoords, boolean rotated) {
        // A zero or negative size leaves the coordinates as they were.
        if (frameWidth <= 0 || frameHeight <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }
        // The larger ratio makes the frame cover the surface, so x and y are at least 1 and the
        // overflow falls outside clip space. Example: a 720 x 1280 frame on a 1080 x 1080 surface
        // gives scale = max(1.5, 0.84) = 1.5, x = 1.0 and y = 1280 x 1.5 / 1080 = 1.78, so the top
        // and bottom are cut.
        float scale = Math.max((float) surfaceWidth / frameWidth, (float) surfaceHeight / frameHeight);
        float x = frameWidth * scale / surfaceWidth;
        float y = frameHeight * scale / surfaceHeight;
        float[] coords = new float[8];
        // Exactly 8 floats are read, and the caller's position is reset to 0 so the buffer can be
        // read again.
        texCoords.position(0);
        texCoords.get(coords);
        texCoords.position(0);
        // The vertex order bottom-left, bottom-right, top-left, top-right is the one the triangle
        // strip needs.
        setCoordinates(new float[]{-x, -y, x, -y, -x, y, x, y}, coords);
    }

    private void deleteFrameBuffer() {
        if (this.frameBuffers != null) {
            // Both ids are deleted and nulled, so a second call does nothing.
            GLES20.glDeleteFramebuffers(1, this.frameBuffers, 0);
            GLES20.glDeleteTextures(1, this.frameTextures, 0);
            this.frameBuffers = null;
            this.frameTextures = null;
        }
    }
}

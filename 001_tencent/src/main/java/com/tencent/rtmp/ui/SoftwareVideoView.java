package com.tencent.rtmp.ui;

import app.media.video.gl.filter.BaseFilter;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tencent.rtmp.TXRtmpApi;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the video that the engine decodes in software. On each frame of its GL view it asks the
 * engine for a new picture; the engine loads the Y, U and V planes into the view's three textures
 * and writes the picture size after their ids. The planes are drawn by render mode, rotation and
 * mirror. Nothing is drawn while hardware decoding is on.
 */
public class SoftwareVideoView extends FrameLayout {
   private static final String TAG = "SoftwareVideoView";

   private static final String VERTEX_SHADER =
         "attribute vec4 aPosition;\n" +
         "attribute vec2 aTexCoord;\n" +
         "varying vec2 vTexCoord;\n" +
         "void main() {\n" +
         "   gl_Position = aPosition;\n" +
         "   vTexCoord = aTexCoord;\n" +
         "}\n";

   /**
    * BT.601 limited range: Y is offset by 16/255 (0.0625) and stretched by 1.164, and U and V are
    * centred on 0.5.
    */
   private static final String FRAGMENT_SHADER =
         "precision mediump float;\n" +
         "varying vec2 vTexCoord;\n" +
         "uniform sampler2D yTexture;\n" +
         "uniform sampler2D uTexture;\n" +
         "uniform sampler2D vTexture;\n" +
         "void main() {\n" +
         "   float y = 1.164 * (texture2D(yTexture, vTexCoord).r - 0.0625);\n" +
         "   float u = texture2D(uTexture, vTexCoord).r - 0.5;\n" +
         "   float v = texture2D(vTexture, vTexCoord).r - 0.5;\n" +
         "   gl_FragColor = vec4(y + 1.596 * v, y - 0.392 * u - 0.813 * v, y + 2.017 * u, 1.0);\n" +
         "}\n";

   /**
    * Uniform names bound to texture units 0, 1 and 2 in drawFrame.
    */
   private static final String[] PLANES = { "yTexture", "uTexture", "vTexture" };

   private final GLSurfaceView mGLView;

   // The Y, U and V texture ids, then the picture width and height that the engine writes.
   private final int[] mFrame = new int[5];
   /**
    * Kept across frames, so the last picture is redrawn when no new one is loaded.
    */
   private boolean mHasFrame = false;
   private int mProgram = 0;
   private int mViewWidth = 0;
   private int mViewHeight = 0;
   /**
    * Refilled in drawFrame each frame: four corners of two floats.
    */
   private final FloatBuffer mVertices = BaseFilter.toBuffer(new float[8]);
   // Bottom-left, bottom-right, top-left, top-right; texture rows run top to bottom.
   private final FloatBuffer mTexCoords = BaseFilter.toBuffer(new float[] { 0, 1, 1, 1, 0, 0, 1, 0 });

   /**
    * volatile: set from the UI thread, read on the GL thread.
    */
   private volatile boolean mHardwareDecode = false;
   private volatile boolean mMirror = false;
   private volatile int mRenderMode = 1;
   private volatile int mRenderRotation = 0;

   public SoftwareVideoView(Context context, AttributeSet attrs) {
      super(context, attrs);
      mGLView = new GLSurfaceView(context, attrs);
      // The shaders are GLSL ES 2.0.
      mGLView.setEGLContextClientVersion(2);
      mGLView.setRenderer(mRenderer);
      // The engine is asked for a new picture on every frame of the display.
      mGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
      addView(mGLView);
   }

   public void onResume() {
      mGLView.onResume();
   }

   public void onPause() {
      mGLView.onPause();
   }

   public void setHardwareDecode(boolean enable) {
      mHardwareDecode = enable;
   }

   public void setMirror(boolean mirror) {
      mMirror = mirror;
   }

   /**
    * 0 fills the view and crops the overflow; 1 fits the whole picture inside it.
    */
   public void setRenderMode(int mode) {
      mRenderMode = mode;
   }

   /**
    * Clockwise rotation of the picture: 0, 90, 180 or 270.
    */
   public void setRenderRotation(int rotation) {
      mRenderRotation = rotation;
   }

   /**
    * With true the last picture is dropped, so the view stays black until the next one.
    */
   public void clearLastFrame(boolean clear) {
      if (clear) {
         mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
               // Queued to the GL thread, which is the only thread that reads or writes mHasFrame.
               mHasFrame = false;
            }
         });
      }
   }

   public void refreshLastFrame() {
      mGLView.requestRender();
   }

   public void setGLOnTouchListener(OnTouchListener listener) {
      mGLView.setOnTouchListener(listener);
   }

   private final GLSurfaceView.Renderer mRenderer = new GLSurfaceView.Renderer() {
      @Override
      public void onSurfaceCreated(GL10 gl, EGLConfig config) {
         // Runs again whenever the EGL context is recreated; ids and program are rebuilt and the
         // old picture is forgotten.
         GLES20.glGenTextures(3, mFrame, 0);
         for (int i = 0; i < 3; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrame[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Clamping with no mipmaps lets plane sizes that are not powers of two work in ES 2.0.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
         }
         mProgram = createProgram();
         mHasFrame = false;
      }

      @Override
      public void onSurfaceChanged(GL10 gl, int width, int height) {
         GLES20.glViewport(0, 0, width, height);
         mViewWidth = width;
         mViewHeight = height;
      }

      @Override
      public void onDrawFrame(GL10 gl) {
         GLES20.glClearColor(0, 0, 0, 1);
         GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
         // Cleared to black first, so hardware decoding shows black here.
         if (mHardwareDecode) {
            return;
         }
         // A set stream URL wins; otherwise the engine's current play URL.
         String url = mStreamUrl != null ? mStreamUrl : TXRtmpApi.getCurrentPlayUrl();
         if (TXRtmpApi.canGLRender(url)) {
            TXRtmpApi.loadTexture(url, mFrame, false);
            // A loaded picture has both sizes positive; a load with a zero size stops drawing
            // until a later one succeeds.
            mHasFrame = mFrame[3] > 0 && mFrame[4] > 0;
         }
         // Needs a built program and a surface that onSurfaceChanged has sized.
         if (mHasFrame && mProgram != 0 && mViewWidth > 0 && mViewHeight > 0) {
            drawFrame();
         }
      }
   };

   private void drawFrame() {
      int rotation = mRenderRotation;
      boolean turned = rotation == 90 || rotation == 270;
      // At 90 or 270 the sides swap, e.g. a 1280x720 picture gives 720/1280 = 0.5625.
      float videoAspect = turned ? (float) mFrame[4] / mFrame[3] : (float) mFrame[3] / mFrame[4];
      float viewAspect = (float) mViewWidth / mViewHeight;
      // Fit shrinks the side that would overflow; fill stretches the other past the view's edge.
      float scaleX = 1;
      float scaleY = 1;
      // Example: a 16:9 picture (1.78) in a 9:16 view (0.5625) fits with scaleY = 0.5625/1.78,
      // about 0.32, or fills with scaleX = 1.78/0.5625, about 3.16.
      if ((videoAspect > viewAspect) == (mRenderMode == 1)) {
         scaleY = viewAspect / videoAspect;
      } else {
         scaleX = videoAspect / viewAspect;
      }

      // Each corner is mirrored, turned clockwise and then scaled.
      double angle = Math.toRadians(rotation);
      // Rounded so quarter turns give exactly 0, 1 or -1 rather than values like 6e-17.
      float cos = Math.round(Math.cos(angle));
      float sin = Math.round(Math.sin(angle));
      float[] corners = { -1, -1, 1, -1, -1, 1, 1, 1 };
      for (int i = 0; i < corners.length; i += 2) {
         float x = mMirror ? -corners[i] : corners[i];
         float y = corners[i + 1];
         // Clockwise in GL coordinates: at 90 degrees the top-right corner (1, 1) moves to (1,
         // -1), bottom right.
         corners[i] = (x * cos + y * sin) * scaleX;
         corners[i + 1] = (-x * sin + y * cos) * scaleY;
      }
      // The previous call left the position at 0, so put overwrites from the start, then rewinds
      // for glVertexAttribPointer.
      mVertices.put(corners).position(0);

      GLES20.glUseProgram(mProgram);
      int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
      int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
      GLES20.glEnableVertexAttribArray(position);
      GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mVertices);
      GLES20.glEnableVertexAttribArray(texCoord);
      GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, mTexCoords);
      for (int i = 0; i < 3; i++) {
         GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrame[i]);
         // Texture unit i holds plane i.
         GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, PLANES[i]), i);
      }
      // Bottom-left, bottom-right, top-left, top-right as a strip form two triangles.
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
      GLES20.glDisableVertexAttribArray(position);
      GLES20.glDisableVertexAttribArray(texCoord);
   }

   private static int createProgram() {
      return BaseFilter.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
   }

   /**
    * Written from any thread and read on the GL thread each frame.
    */
   private volatile String mStreamUrl = null;

   /**
    * The stream whose pictures are shown; without one, the stream started last.
    */
   public void setStreamUrl(String url) {
      mStreamUrl = url;
   }
}

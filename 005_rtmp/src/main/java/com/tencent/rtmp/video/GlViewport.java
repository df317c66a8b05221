package com.tencent.rtmp.video;

import android.graphics.Matrix;
import android.view.TextureView;
import android.view.View;

/**
 * Fits the video into its TextureView: the view's transform scales and rotates the picture for the
 * video size, the view size, the rotation and the fill mode (0 fills and crops, 1 shows it whole).
 */
final class GlViewport {
    private final TextureView view;
    private int renderWidth;
    private int renderHeight;
    private int viewWidth;
    private int viewHeight;
    private int rotation;
    private int fillMode;

    GlViewport(TextureView view) {
        this.view = view;
    }

    void setRenderSize(int width, int height) {
        renderWidth = width;
        renderHeight = height;
        apply();
    }

    void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        apply();
    }

    void setRotation(int rotation) {
        this.rotation = rotation;
        apply();
    }

    void setFillMode(int mode) {
        fillMode = mode;
        apply();
    }

    void clearLastFrame(boolean force) {
    }

    void show() {
        // The visibility change is posted to the view's thread, so show() may be called from any
        // thread.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    private void apply() {
        // Nothing is applied until all four sizes are positive. Every setter calls this, so
        // whichever value arrives last sets the transform.
        if (renderWidth <= 0 || renderHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        // A rotation of 90 or 270 swaps the video's width and height; -90 also counts as turned.
        boolean turned = rotation % 180 != 0;
        float videoW = turned ? renderHeight : renderWidth;
        float videoH = turned ? renderWidth : renderHeight;
        // Example: a 368x640 video in a 720x1280 view gives 720/368 ≈ 1.957 and 1280/640 = 2. Fill
        // takes 2 and crops 8 px at each side; fit takes 1.957 and leaves about 14 px bars above
        // and below.
        float fit = fillMode == 0 ? Math.max(viewWidth / videoW, viewHeight / videoH) : Math.min(viewWidth / videoW, viewHeight / videoH);
        final Matrix matrix = new Matrix();
        float cx = viewWidth / 2f;
        float cy = viewHeight / 2f;
        // The texture is stretched to the view first; this undoes that and applies the fit.
        matrix.setScale(videoW * fit / (turned ? viewHeight : viewWidth), videoH * fit / (turned ? viewWidth : viewHeight), cx, cy);
        matrix.postRotate(rotation, cx, cy);
        // A new matrix is built on each call, so a post that is still pending is never changed by
        // a later call.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setTransform(matrix);
            }
        });
    }
}

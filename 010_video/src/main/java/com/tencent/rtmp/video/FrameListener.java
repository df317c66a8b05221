/*
 * Receives new-frame callbacks from the camera's SurfaceTexture. Until previewStarted is set, it
 * queues a task that sets it, so that onDrawFrame begins drawing. In RENDERMODE_WHEN_DIRTY it also
 * asks for a redraw on every frame.
 */
package com.tencent.rtmp.video;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;

final class FrameListener implements SurfaceTexture.OnFrameAvailableListener {

    final CameraPreviewView preview;

    FrameListener(CameraPreviewView preview) {
        this.preview = preview;
    }

    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (!preview.previewStarted) {
            preview.queueEvent(new Runnable() {
                @Override
                public final void run() {
                    preview.previewStarted = true;
                }
            });
        }

        if (preview.renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
            preview.requestFrame();
        }
    }
}

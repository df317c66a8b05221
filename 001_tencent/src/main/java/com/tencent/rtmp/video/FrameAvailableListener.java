/*
 * Relays each new camera frame to the preview's GL task queue, setting frameReady there. It
 * enqueues only while the flag is false, so later frames queue nothing.
 */
package com.tencent.rtmp.video;

import android.graphics.SurfaceTexture;

final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
    final CameraPreviewView preview;

    FrameAvailableListener(CameraPreviewView view) {
        preview = view;
    }

    public final void onFrameAvailable(SurfaceTexture texture) {
        if (!preview.frameReady) {
            preview.enqueueTask(new Runnable() {
                public final void run() {
                    preview.frameReady = true;
                }
            });
        }

    }
}

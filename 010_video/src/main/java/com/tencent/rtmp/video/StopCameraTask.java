/*
 * Stops the camera on the render thread. It can first drop queued tasks. If running, it resets the
 * camera manager, releases the GL and encoder pipeline, and clears the flags so a later start can
 * reopen. Unless keepVisible is set, it also marks the surface not ready and hides the view on the
 * main thread.
 */
package com.tencent.rtmp.video;

import android.view.View;

final class StopCameraTask implements Runnable {

    final CameraPreviewView preview;
    final boolean clearPending;
    final boolean keepVisible;

    StopCameraTask(CameraPreviewView preview, boolean clearPending, boolean keepVisible) {
        this.preview = preview;
        this.clearPending = clearPending;
        this.keepVisible = keepVisible;
    }

    @Override
    public final void run() {
        // Queued tasks are dropped even when the camera is not running.
        if (clearPending) {
            preview.pendingTasks.clear();
        }
        if (!preview.running) {
            return;
        }
        preview.running = false;
        preview.camera = null;
        preview.frameDropped = false;
        preview.cameraManager.reset();
        preview.releaseResources();
        preview.previewStarted = false;
        preview.stateCode = 0;

        if (!keepVisible) {
            preview.handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (preview) {
                        // Clearing surfaceReady makes the next start wait for onSurfaceChanged
                        // before opening the camera.
                        preview.surfaceReady = false;
                    }
                    preview.setVisibility(View.GONE);
                }
            });
        }
    }
}

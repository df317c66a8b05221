/*
 * Clears the owner's degraded flag and its copy in config. If previewing, it rebuilds the whole
 * pipeline by release, helper reset and startCamera, with previewing cleared first because
 * startCamera throws when it is set.
 */
package com.tencent.rtmp.video;

final class OverloadRecoveryTask implements Runnable {
    final boolean value;
    final CameraPreviewView owner;

    OverloadRecoveryTask(CameraPreviewView owner) {
        this.owner = owner;
        // Always false, so running this task only ever clears degraded.
        this.value = false;
    }

    @Override
    public final void run() {
        this.owner.degraded = this.value;
        this.owner.config.overloadFallback = this.owner.degraded;
        if (!this.owner.previewing) {
            return;
        }

        try {
            this.owner.previewing = false;
            this.owner.releaseResources();
            this.owner.cameraHelper.reset();
            this.owner.startCamera();
        } catch (Exception e) {
            e.printStackTrace();
            this.owner.releaseResources();
            this.owner.previewing = false;
        }

    }
}

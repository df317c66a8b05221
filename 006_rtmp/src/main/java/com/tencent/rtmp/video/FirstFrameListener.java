/*
 * Sends the first-frame event once per start. onFrameAvailable queues a GL-thread task that
 * reports event 1007 and sets firstFrameShown, which lets onDrawFrame start drawing.
 */
package com.tencent.rtmp.video;

import android.graphics.SurfaceTexture;
import android.os.Bundle;

import com.tencent.rtmp.TXRtmpApi;

final class FirstFrameListener implements SurfaceTexture.OnFrameAvailableListener {
    final CameraPreviewView owner;

    FirstFrameListener(CameraPreviewView owner) {
        this.owner = owner;
    }

    public final void onFrameAvailable(SurfaceTexture texture) {
        if (!this.owner.firstFrameShown) {
            this.owner.postTask(new Runnable() {
                public final void run() {
                    // Checked again because several frames may queue tasks before the first one
                    // runs; only the first sends the event.
                    if (!owner.firstFrameShown) {
                        Bundle bundle;
                        (bundle = new Bundle()).putString("EVT_DESCRIPTION", "首帧画面采集完成");
                        TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, 1007, bundle);
                    }

                    owner.firstFrameShown = true;
                }
            });
        }

    }
}

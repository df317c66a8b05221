/*
 * Handles one native push event on the publisher's main-looper handler, acting on a few codes
 * before passing the event to the app's listener. Event 1005 applies a new resolution and bitrate
 * by restarting whichever source is active, and 1006 changes only the bitrate of every live
 * source. Event -1310 stops screen capture, 1103 falls back to software encoding by reapplying the
 * config, and -1307 clears the publishing flag. It reads and writes the publisher's
 * package-private fields directly.
 */
package com.tencent.rtmp;

import android.os.Bundle;

import com.tencent.rtmp.video.CameraManager;

final class PushEventTask implements Runnable {

    final LivePublisher publisher;
    final int event;
    final Bundle extras;
    PushEventTask(LivePublisher livePublisher, int event, Bundle extras) {
        this.publisher = livePublisher;
        this.event = event;
        this.extras = extras;
    }

    @Override
    public final void run() {

        //切换分辨率
        if (this.event == 1005) {
            // Resolution and bitrate events are ignored when not publishing. A missing EVT_PARAM2
            // returns early, so the event is not forwarded to the listener either.
            if (this.publisher.publishing) {
                int bitrate = extras.getInt("EVT_PARAM1", 0);
                int resolution = extras.getInt("EVT_PARAM2", -1);
                if (resolution < 0) {
                    return;
                }
                if (this.publisher.pushConfig != null)
                    this.publisher.pushConfig.mVideoResolution = resolution;

                if (this.publisher.pushConfig != null) {
                    this.publisher.pushConfig.mVideoBitrate = bitrate;
                }
                // Only the first source found is restarted, checking screen capture, then the
                // camera preview, then the raw publisher.
                if (this.publisher.screenCapture != null) {
                    CameraManager.CameraConfig options = this.publisher.buildEncodeParams(false, false);
                    this.publisher.screenCapture.start(options);
                    TXLog.w("TXLivePublisher", "switch mScreenCapture resolution to " + resolution + ",bitrate to " + bitrate);
                } else if ((this.publisher.beautySurfaceView != null) && (this.publisher.pushConfig != null)) {
                    // After release the view is fetched again from the video view. The beauty
                    // levels are set on it at once, before the posted preview start runs.
                    this.publisher.releaseBeautySurface();

                    if (this.publisher.beautySurfaceView == null) {
                        this.publisher.beautySurfaceView = this.publisher.cloudVideoView.getBeautySurfaceView();
                    }
                    this.publisher.cloudVideoView.setUseBeautyView(true);
                    this.publisher.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            publisher.beautySurfaceView.startPreview(
                                    publisher.pushConfig.mHardwareAccel, publisher.pushConfig.mFrontCamera,
                                    publisher.pushConfig.mVideoEncoderXMirror, publisher.pushConfig.mWatermark,
                                    publisher.pushConfig.mWatermarkX, publisher.pushConfig.mWatermarkY,
                                    publisher.cloudVideoView, publisher.pushConfig.mVideoResolution,
                                    publisher.pushConfig.mFrontCamera, publisher.pushConfig.mTouchFocus,
                                    publisher.pushConfig.mHomeOrientation, publisher.pushConfig.mVideoFPS,
                                    publisher.pushConfig.mVideoBitrate, publisher.pushConfig.mVideoEncodeGop);
                        }
                    });

                    this.publisher.beautySurfaceView.setBeautyLevel(publisher.pushConfig.mBeautyLevel);
                    this.publisher.beautySurfaceView.setBrightnessLevel(publisher.pushConfig.mWhiteningLevel);

                    TXLog.w("TXLivePublisher", "switch mBeautySurface resolution to " + resolution + ",bitrate to " + bitrate);
                } else if (this.publisher.rawBufferPublisher != null) {
                    // Same parameters as the raw restart in setConfig: pause fps, swapped unless
                    // in screen mode.
                    CameraManager.CameraConfig localEncoderParams = this.publisher.buildEncodeParams(true, this.publisher.publishMode != 3);
                    this.publisher.rawBufferPublisher.start(localEncoderParams);
                    TXLog.w("TXLivePublisher", "switch mRawBufferPublisher resolution to " + resolution + ",bitrate to " + bitrate);
                }
            }
        }
        //动态切换码率
        else if (this.event == 1006) {
            if (this.publisher.publishing) {
                // A missing EVT_PARAM1 gives 0. Unlike 1005, the new bitrate goes to every source
                // that exists.
                int bitrate = this.extras.getInt("EVT_PARAM1", 0);
                if (this.publisher.pushConfig != null) {
                    this.publisher.pushConfig.mVideoBitrate = bitrate;
                }

                if (this.publisher.screenCapture != null) {
                    this.publisher.screenCapture.setBitrate(bitrate);
                    TXLog.w("TXLivePublisher", "change mScreenCapture bitrate to " + bitrate);
                }
                if (this.publisher.beautySurfaceView != null) {
                    this.publisher.beautySurfaceView.setEncoderBitrate(bitrate);
                    TXLog.w("TXLivePublisher", "change mBeautySurface bitrate to " + bitrate);
                }
                if (this.publisher.rawBufferPublisher != null) {
                    this.publisher.rawBufferPublisher.setBitrate(bitrate);
                    TXLog.w("TXLivePublisher", "change mRawBufferPublisher bitrate to " + bitrate);
                }
            }
        }
        //录屏取消时 停止录屏
        else if (this.event == -1310) {
            this.publisher.stopScreenCapture();
        //硬编码启动失败，走 软编 流程
        } else if (this.event == 1103) {
            // Disables hardware encoding and reapplies the config; setConfig then restarts
            // capture, because hardwareAccel differs from its snapshot.
            this.publisher.pushConfig.setHardwareAcceleration(false);
            this.publisher.setConfig(this.publisher.pushConfig);
        }
        // Event -1307 marks the push as stopped.
        if (this.event == -1307) {
            this.publisher.publishing = false;
        }
        // Every event reaches the listener except a 1005 without a resolution.
        if (this.publisher.pushListener != null) {
            this.publisher.pushListener.onPushEvent(this.event, extras);
        }
    }
}

/*
 * Adds hardware video decoding to LivePlayer. An HwVideoDecoder is created on start when hardware
 * decoding is enabled, or when a surface or surface texture arrives. onVideoData feeds it
 * compressed frames, and stop releases it. start, stop, onSurfaceTextureReady and onConnected read
 * and replace the decoder field under the instance lock.
 */
package com.tencent.rtmp.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.video.HwVideoDecoder;

public class RtmpHwPlayer extends LivePlayer {

    protected HwVideoDecoder hwDecoder;

    public RtmpHwPlayer(Context context, boolean bEHWDec) {
        super(context, bEHWDec);
    }

    @Override
    public int start(String playUrl) {
        // The base start runs first so mPlayUrl is already set when the decoder gets its stream
        // id.
        super.start(playUrl);

        if (mEnableHWDec) {
            synchronized (RtmpHwPlayer.this) {
                if (hwDecoder == null) {
                    TXLog.w("TXRtmpPlayer", "vrender: create hw decoder");
                    hwDecoder = new HwVideoDecoder();
                }
            }
        }

        if (hwDecoder != null) {
            hwDecoder.setStreamId(mPlayUrl);
        }
        return 0;
    }

    @Override
    public void stop() {
        // Native playback stops before the decoder is released; an exception from the decoder's
        // stop is printed and dropped, so stop still completes.
        super.stop();
        try {
            synchronized (RtmpHwPlayer.this) {
                TXLog.w("TXRtmpPlayer", "vrender: release hw decoder:" + hwDecoder);
                if (hwDecoder != null) {
                    hwDecoder.stop();
                    hwDecoder = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSurface(Surface view) {
        super.setSurface(view);

        if (mSurface != null) {
            // A non-null surface creates the decoder even when hardware decoding is off, and
            // reports the event before the surface is attached.
            onConnected();
            if (hwDecoder != null)
                hwDecoder.setSurface(mSurface);
        }
    }

    @Override
    public void onVideoData(byte[] data, int frameType, int width, int height, int rotation, long timeStamp) {
        // Frames are dropped while hardware decoding is off or no decoder exists.
        if (!mEnableHWDec)
            return;

        if (hwDecoder != null) {
            hwDecoder.decode(data, frameType);
        }
    }

    @Override
    public void onSurfaceTextureReady(SurfaceTexture st, int w, int h) {
        TXLog.w("TXRtmpPlayer", "vrender: surface texture ready for mediacodec, texture=" + st);
        // The decoder is created first, so the texture below is always handed to a live decoder
        // unless stop runs in between.
        onConnected();

        synchronized (RtmpHwPlayer.this) {
            if (hwDecoder != null) {
                hwDecoder.setSurfaceTexture(st, w, h);
            }
        }
    }

    //确保硬解码器已创建，并上报硬解启动事件
    private void onConnected() {
        synchronized (RtmpHwPlayer.this) {
            if (hwDecoder == null) {
                TXLog.w("TXRtmpPlayer", "vrender: create hw decoder");
                hwDecoder = new HwVideoDecoder();
            }
            // Set under the lock, so a concurrent stop() cannot null hwDecoder before this call.
            hwDecoder.setStreamId(mPlayUrl);
        }
        Bundle params = new Bundle();
        params.putString("EVT_DESCRIPTION", "启动硬解");
        // Reported on every call, including when the decoder already existed.
        TXRtmpApi.onPushEvent(mPlayUrl, false, 2008, params);
    }
}

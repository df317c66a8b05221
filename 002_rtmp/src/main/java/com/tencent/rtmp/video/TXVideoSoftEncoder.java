package com.tencent.rtmp.video;

import com.tencent.rtmp.TXRtmpApi;

/**
 * Software H.264 encoder of the native engine: RGBA frames in, encoded frames out through the
 * listener.
 */
public class TXVideoSoftEncoder {
    private TXRtmpApi.EncoderCallback listener;

    public void setRecorderListener(TXRtmpApi.EncoderCallback listener) {
        this.listener = listener;
    }

    public native void setEncInfo(int width, int height);

    public native void encode(byte[] rgba, int width, int height);

    /**
     * All the encoder's state is on the native side; unInit ends it.
     */
    public native void unInit();
}

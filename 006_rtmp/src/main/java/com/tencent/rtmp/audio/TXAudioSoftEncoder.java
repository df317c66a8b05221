/*
 * Does the same AAC encoding as AudioEncodeThread, but synchronously on the caller's thread and
 * with the same shared helpers. init must come first; if it fails, encode returns null. Each
 * encode call queues one input buffer and joins every frame the codec hands back before it reports
 * INFO_TRY_AGAIN_LATER into one array. unInit stops and releases the codec.
 */
package com.tencent.rtmp.audio;

import android.media.MediaCodec;

import com.tencent.rtmp.TXLog;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Encodes 16-bit PCM to raw AAC-LC frames (no ADTS header) as it is given; the caller supplies the
 * AudioSpecificConfig itself.
 */
public class TXAudioSoftEncoder {
    private static final String TAG = "TXAudioSoftEncoder";

    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec encoder;
    private int sampleRate;
    private int bytesPerSample;
    private long samples = 0;

    public void init(int sampleRate, int channels, int bits) {
        this.sampleRate = sampleRate;
        // Bytes per sample frame. For example, 2 channels at 16 bits gives 4.
        this.bytesPerSample = channels * bits / 8;
        try {
            encoder = AudioEncodeThread.createAacEncoder(sampleRate, channels);
        } catch (Exception e) {
            TXLog.e(TAG, "init aac encoder failed " + e);
            encoder = null;
        }
    }

    /**
     * Returns the AAC bytes the encoder gives back for this PCM, or null when it gives none yet.
     */
    public byte[] encode(byte[] pcm) {
        if (encoder == null || pcm == null) {
            return null;
        }
        samples = AudioEncodeThread.queuePcm(encoder, pcm, samples, sampleRate, bytesPerSample);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int outIndex;
        // Drains until the codec has nothing within 10 ms. Format-changed and other negative
        // indexes are passed over.
        while ((outIndex = encoder.dequeueOutputBuffer(bufferInfo, 10000)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (outIndex >= 0) {
                // Config buffers are left out, so the result holds only encoded frames.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0) {
                    byte[] frame = new byte[bufferInfo.size];
                    ByteBuffer output = encoder.getOutputBuffer(outIndex);
                    output.position(bufferInfo.offset);
                    // Reads exactly bufferInfo.size bytes starting at the buffer's offset.
                    output.get(frame);
                    out.write(frame, 0, frame.length);
                }
                encoder.releaseOutputBuffer(outIndex, false);
            }
        }
        // Several frames come back joined with no separator or length between them.
        return out.size() > 0 ? out.toByteArray() : null;
    }

    public void unInit() {
        if (encoder != null) {
            try {
                encoder.stop();
                encoder.release();
            } catch (Exception e) {
                TXLog.e(TAG, "release aac encoder failed " + e);
            }
            // Cleared so that a repeated unInit does nothing and a later encode returns null.
            encoder = null;
        }
    }
}

/*
 * Encodes 16-bit PCM to AAC on a dedicated thread. init builds and starts a MediaCodec encoder,
 * then starts the thread. feedPcm puts arrays on a blocking queue, and run takes them one at a
 * time. For each array, encode queues one input buffer and drains the ready output to the weakly
 * held callback as track 1. requestStop sets a flag and queues an empty array that wakes run,
 * which then stops and releases the encoder. The two static helpers are also used by
 * TXAudioSoftEncoder.
 */
package com.tencent.rtmp.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Encodes 16-bit PCM to AAC on its own thread and hands the format and the frames (track 1) to the
 * callback.
 */
public class AudioEncodeThread extends Thread {
    private static final String TAG = "TXAudioEncodeThread";

    private final WeakReference<TXRtmpApi.EncoderCallback> callbackRef;
    private final LinkedBlockingQueue<byte[]> pcmQueue = new LinkedBlockingQueue<byte[]>();
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Written by the caller's thread and read by the encoder thread and feedPcm, so it is
     * volatile.
     */
    private volatile boolean stopRequested = false;
    private MediaCodec encoder;
    private int sampleRate;
    private int channels;
    /**
     * Running count of sample frames queued so far; it sets each input buffer's presentation time.
     */
    private long samples = 0;

    public AudioEncodeThread(WeakReference<TXRtmpApi.EncoderCallback> callback) {
        super("TXAudioEncodeThread");
        callbackRef = callback;
    }

    /**
     * The thread starts only after the encoder is built. If building throws, run never executes
     * and encoder stays null, so feedPcm then drops every array.
     */
    public final void init(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        try {
            encoder = createAacEncoder(sampleRate, channels);
            start();
        } catch (Exception e) {
            TXLog.e(TAG, "init aac encoder failed " + e);
            encoder = null;
        }
    }

    public final void feedPcm(byte[] pcm) {
        // Arrays offered after requestStop are dropped, but arrays already queued stay ahead of
        // the empty marker and are still encoded.
        if (pcm != null && encoder != null && !stopRequested) {
            pcmQueue.offer(pcm);
        }
    }

    /**
     * Encodes what is queued, then ends; join() waits for the last frames.
     */
    public final void requestStop() {
        stopRequested = true;
        // The empty array wakes the blocked take(). Because the queue is FIFO, everything queued
        // before it is encoded first.
        pcmQueue.offer(new byte[0]);
    }

    @Override
    public final void run() {
        try {
            while (true) {
                byte[] pcm = pcmQueue.take();
                // An empty array fed through feedPcm before a stop is simply skipped, since the
                // loop ends only when stopRequested is also set.
                if (pcm.length > 0) {
                    encode(pcm);
                } else if (stopRequested) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after the loop ends or after any exception in it (such as an interrupted take),
        // so the encoder is stopped and released either way.
        try {
            encoder.stop();
            encoder.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void encode(byte[] pcm) {
        // 16-bit PCM takes 2 bytes per channel, so stereo gives 4 bytes per sample frame.
        samples = queuePcm(encoder, pcm, samples, sampleRate, 2 * channels);
        // Read once per call. If the callback has been collected, output is still drained and
        // released but delivered nowhere.
        TXRtmpApi.EncoderCallback callback = callbackRef.get();
        while (true) {
            int out = encoder.dequeueOutputBuffer(bufferInfo, 10000);
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (callback != null) {
                    callback.onOutputFormatChanged(1, encoder.getOutputFormat());
                }
            } else if (out >= 0) {
                // Codec-config buffers are not passed on as frames; the format handed over on
                // INFO_OUTPUT_FORMAT_CHANGED is sent instead.
                if (callback != null && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0) {
                    // The bytes are copied out because the codec's buffer is returned by
                    // releaseOutputBuffer below. The new BufferInfo therefore uses offset 0 to
                    // match the copy.
                    ByteBuffer data = ByteBuffer.allocate(bufferInfo.size);
                    ByteBuffer output = encoder.getOutputBuffer(out);
                    output.position(bufferInfo.offset);
                    output.limit(bufferInfo.offset + bufferInfo.size);
                    data.put(output);
                    data.flip();
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    info.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                    callback.onOutputBuffer(1, data, info);
                }
                encoder.releaseOutputBuffer(out, false);
            } else if (out == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Only INFO_TRY_AGAIN_LATER ends the drain. Other negative codes loop again.
                break;
            }
        }
    }

    /** A started AAC-LC encoder at 64 kbps. */
    static MediaCodec createAacEncoder(int sampleRate, int channels) throws java.io.IOException {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        MediaCodec codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        return codec;
    }

    /**
     * Queues as much of the PCM as one input buffer takes, stamped from the samples queued before;
     * returns the sample count after it.
     */
    static long queuePcm(MediaCodec codec, byte[] pcm, long samples, int sampleRate, int bytesPerSample) {
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            int size = Math.min(pcm.length, input.remaining());
            input.put(pcm, 0, size);
            // Timestamp in microseconds from the samples queued before this buffer. At 44100 Hz,
            // after 44100 samples it is 1000000. The long multiply comes before the divide, so
            // precision is kept.
            codec.queueInputBuffer(index, 0, size, samples * 1000000L / sampleRate, 0);
            // For example, 4096 bytes of 16-bit stereo at 4 bytes per frame adds 1024 samples.
            samples += size / bytesPerSample;
        }
        // If no input buffer frees within 10 ms, nothing is queued and the count comes back
        // unchanged.
        return samples;
    }
}

/*
 * Opens the microphone and runs a thread that reads 2048-byte mono 16-bit frames at 48 kHz. Each
 * frame is mixed with decoded music and fed to an AAC encode thread, whose output the callback
 * forwards to the recording. The music side is a MediaExtractor plus, for compressed tracks, a
 * MediaCodec decoder; playBgm swaps them in and stopBgm tears them down. The mic thread pulls from
 * them inside the synchronized mix, so the object's monitor guards that shared state. Call prepare
 * or start, then stop, then release.
 */
package com.tencent.rtmp.ugc.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Bundle;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.audio.AudioEncodeThread;
import com.tencent.rtmp.ugc.TXRecordCommon;
import com.tencent.rtmp.ugc.record.CaptureBase;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * 录制的音频来源：采集麦克风，按各自音量混入背景音乐，编码为 AAC 后作为音轨（1）交给录制
 */
public final class BgmPlayer extends CaptureBase
{
    private static final String TAG = "TXBgmPlayer";
    private static final int SAMPLE_RATE = 48000;
    /**
     * One read holds 1024 mono 16-bit samples, about 21.3 ms at 48000 Hz.
     */
    private static final int FRAME_BYTES = 2048;

    private AudioRecord       audioRecord   = null;
    private Thread            micThread     = null;
    private AudioEncodeThread encoder       = null;
    private MediaExtractor    bgmExtractor  = null;
    private MediaCodec        bgmDecoder    = null;
    private ByteBuffer        bgmPcm        = null;
    private boolean           bgmPaused     = false;
    private long              bgmDurationUs = 0;
    /**
     * Volatile because the setters run on the caller's thread while mix reads these on the mic
     * thread.
     */
    private volatile float    micVolume     = 1.0f;
    private volatile float    bgmVolume     = 1.0f;
    private TXRecordCommon.ITXBGMNotify bgmNotify = null;

    /**
     * Kept in a field so the WeakReference handed to the encoder stays reachable as long as this
     * object does. The encoder's track argument is ignored, and every format and frame is tagged
     * track 1.
     */
    private final TXRtmpApi.EncoderCallback aacCallback = new TXRtmpApi.EncoderCallback() {
        @Override
        public void onOutputFormatChanged(int track, MediaFormat format) {
            dispatchFormat(1, format);
        }

        @Override
        public void onOutputBuffer(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            dispatchFrame(1, buffer, info, SAMPLE_RATE);
        }
    };

    public BgmPlayer(Context context, RecordBase record)
    {
        super(context, record);
    }

    /**
     * Opens the microphone ahead of recording; a refusal is reported as event -1302.
     */
    public void prepare()
    {
        if (audioRecord != null) {
            return;
        }
        try {
            // The buffer is at least two frames (4096 bytes), even when the platform minimum is
            // smaller.
            int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME_BYTES * 2);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            // The constructor can return without the recorder being initialized, so that case goes
            // down the same failure path as an exception.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("state " + audioRecord.getState());
            }
        } catch (Exception e) {
            TXLog.e(TAG, "open mic failed: " + e);
            // Nulling the field makes start bail out and lets a later prepare try again.
            audioRecord = null;
            Bundle param = new Bundle();
            param.putString("EVT_DESCRIPTION", "打开麦克风失败");
            TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENMIC", true, -1302, param);
        }
    }

    @Override
    public void start()
    {
        super.start();
        // A mic that is already open is reused; if opening fails, the error event has been sent
        // and nothing more starts.
        prepare();
        if (audioRecord == null) {
            return;
        }
        encoder = new AudioEncodeThread(new WeakReference<TXRtmpApi.EncoderCallback>(aacCallback));
        // The encoder is set up for 48000 Hz and one channel, matching the mic format.
        encoder.init(SAMPLE_RATE, 1);
        audioRecord.startRecording();
        micThread = new Thread("TXBgmMicThread") {
            @Override
            public void run() {
                byte[] pcm = new byte[FRAME_BYTES];
                // The loop ends only when running turns false or audioRecord is nulled; stop's
                // join waits for that.
                while (running && audioRecord != null) {
                    int read = audioRecord.read(pcm, 0, pcm.length);
                    // Zero or negative results from read are skipped rather than fed to the
                    // encoder.
                    if (read > 0) {
                        encoder.feedPcm(mix(pcm, read));
                    }
                }
            }
        };
        micThread.start();
    }

    @Override
    public void stop()
    {
        super.stop();
        try {
            // The mic thread is joined before the encoder is stopped, so no PCM is fed to an
            // encoder that is shutting down.
            if (micThread != null) {
                micThread.join();
                micThread = null;
            }
            if (encoder != null) {
                encoder.requestStop();
                encoder.join();
                encoder = null;
            }
            if (audioRecord != null) {
                // The recorder is stopped but kept: release frees it, and a later start reuses it
                // through prepare.
                audioRecord.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release()
    {
        // The music decoder and extractor are freed first, then the microphone.
        stopBgm();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    public boolean playBgm(String path)
    {
        // Any current music is torn down first, so only one track is ever mixed.
        stopBgm();
        try {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(path);
            // Only track 0 is read; its duration in microseconds, or 0 when absent, feeds the
            // progress callbacks.
            MediaFormat format = extractor.getTrackFormat(0);
            extractor.selectTrack(0);
            String mime = format.getString(MediaFormat.KEY_MIME);
            bgmDurationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            // Raw PCM goes to the mixer as read; any other MIME type gets a decoder configured
            // from the track's own format.
            if (!"audio/raw".equals(mime)) {
                bgmDecoder = MediaCodec.createDecoderByType(mime);
                bgmDecoder.configure(format, null, null, 0);
                bgmDecoder.start();
            }
            // The extractor is published under the lock only after the decoder is running, because
            // mix takes the same lock and uses both.
            synchronized (this) {
                bgmExtractor = extractor;
                bgmPaused = false;
            }
            if (bgmNotify != null) {
                bgmNotify.onBGMStart();
            }
            return true;
        } catch (Exception e) {
            TXLog.e(TAG, "play bgm failed: " + e);
            // Releases whatever was built before the failure.
            stopBgm();
            return false;
        }
    }

    public void resumeBgm()
    {
        synchronized (this) {
            bgmPaused = false;
        }
    }

    /**
     * Synchronized so the mic thread never mixes from a decoder or extractor that is being
     * released.
     */
    public synchronized void stopBgm()
    {
        if (bgmDecoder != null) {
            bgmDecoder.release();
            bgmDecoder = null;
        }
        if (bgmExtractor != null) {
            bgmExtractor.release();
            bgmExtractor = null;
        }
        // Dropping leftover PCM keeps the next mix from playing the tail of the old track.
        bgmPcm = null;
    }

    public void setBgmVolume(float volume)
    {
        bgmVolume = volume;
    }

    public void setMicVolume(float volume)
    {
        micVolume = volume;
    }

    /**
     * Gives the duration of track 0 in milliseconds; for example, 180000000 us gives 180000. It
     * returns 0 on any failure or when no duration is stored, and the extractor is released in
     * every case.
     */
    public int getMusicDuration(String path)
    {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            MediaFormat format = extractor.getTrackFormat(0);
            return format.containsKey(MediaFormat.KEY_DURATION) ? (int) (format.getLong(MediaFormat.KEY_DURATION) / 1000) : 0;
        } catch (Exception e) {
            TXLog.e(TAG, "get music duration failed: " + e);
            return 0;
        } finally {
            extractor.release();
        }
    }

    public void setBgmNotify(TXRecordCommon.ITXBGMNotify notify)
    {
        bgmNotify = notify;
    }

    /**
     * 16-bit samples: mic times its volume plus the music times its volume, clipped.
     */
    private synchronized byte[] mix(byte[] mic, int size)
    {
        byte[] out = new byte[size];
        // Samples are little-endian: the low byte is masked to avoid sign extension and the high
        // byte is shifted with its sign kept, so bytes 0x20, 0x4E read as 20000. An odd trailing
        // byte is left as zero.
        for (int i = 0; i + 1 < size; i += 2) {
            float sample = (short) ((mic[i] & 0xff) | (mic[i + 1] << 8)) * micVolume;
            // Music is consumed two bytes per mic sample, so it is mixed as mono 16-bit PCM.
            ByteBuffer bgm = nextBgmPcm();
            if (bgm != null) {
                sample += (short) ((bgm.get() & 0xff) | (bgm.get() << 8)) * bgmVolume;
            }
            // Clipping example: 20000 from the mic plus 20000 from the music, both at volume 1,
            // gives 40000, which is held at 32767.
            int value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, (int) sample));
            out[i] = (byte) value;
            out[i + 1] = (byte) (value >> 8);
        }
        return out;
    }

    /**
     * The music's PCM with at least one sample left, or null when none plays; at its end the
     * listener hears of the completion.
     */
    private ByteBuffer nextBgmPcm()
    {
        // Absent or paused music adds silence.
        if (bgmExtractor == null || bgmPaused) {
            return null;
        }
        // Reads packets until at least one whole sample is buffered. A decode with no output
        // leaves bgmPcm null and loops to the next packet, and a single leftover byte is dropped
        // when a new packet replaces the buffer.
        while (bgmPcm == null || bgmPcm.remaining() < 2) {
            // The time of the packet about to be read serves both as the decoder input time and as
            // the progress position.
            long position = bgmExtractor.getSampleTime();
            ByteBuffer sample = ByteBuffer.allocate(64 * 1024);
            int size = bgmExtractor.readSampleData(sample, 0);
            // At end of stream the music is released and the listener gets onBGMComplete(0); the
            // caller then mixes mic audio only.
            if (size < 0) {
                stopBgm();
                if (bgmNotify != null) {
                    bgmNotify.onBGMComplete(0);
                }
                return null;
            }
            sample.position(0);
            sample.limit(size);
            bgmExtractor.advance();
            // Progress is reported in milliseconds once per packet; for example, position 5000000
            // us of 180000000 us gives 5000 of 180000.
            bgmPcm = bgmDecoder == null ? sample : decode(sample, position);
            if (bgmNotify != null) {
                bgmNotify.onBGMProgress(position / 1000, bgmDurationUs / 1000);
            }
        }
        return bgmPcm;
    }

    private ByteBuffer decode(ByteBuffer sample, long position)
    {
        // Each call queues at most one packet and takes at most one output buffer, waiting up to
        // 10 ms for each; if no input slot frees up, the packet is dropped.
        int in = bgmDecoder.dequeueInputBuffer(10000);
        if (in >= 0) {
            bgmDecoder.getInputBuffer(in).put(sample);
            bgmDecoder.queueInputBuffer(in, 0, sample.limit(), position, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out = bgmDecoder.dequeueOutputBuffer(info, 10000);
        // Negative results, which include no output yet and format or buffer change notices, yield
        // null, so nextBgmPcm reads another packet.
        if (out < 0) {
            return null;
        }
        // The PCM is copied out so the codec buffer can be released at once.
        ByteBuffer pcm = ByteBuffer.allocate(info.size);
        ByteBuffer output = bgmDecoder.getOutputBuffer(out);
        output.position(info.offset);
        output.limit(info.offset + info.size);
        pcm.put(output);
        pcm.flip();
        bgmDecoder.releaseOutputBuffer(out, false);
        return pcm;
    }
}

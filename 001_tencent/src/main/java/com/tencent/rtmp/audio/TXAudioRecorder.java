package com.tencent.rtmp.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

import java.util.Arrays;

/**
 * Microphone capture: an AudioRecord read on its own thread. Each PCM chunk goes to the record
 * listener when one is set, otherwise to the push engine. The recorder may be started again after
 * stop.
 */
public class TXAudioRecorder {
    private static final String TAG = "TXAudioRecorder";

    public interface RecordListener {
        void onRecordPcm(byte[] data);
    }

    /**
     * Read by record() when its thread begins; change them through setAudioParam.
     */
    private int mSampleRate = 44100;
    private int mChannels = 1;
    private int mBits = 16;

    private volatile boolean mMute = false;
    private volatile boolean mPaused = false;
    private volatile boolean mRunning = false;
    /**
     * Read once per chunk, so a new listener applies from the next chunk.
     */
    private volatile RecordListener mListener = null;
    /**
     * Guarded by the object lock; non-null from start() until stop().
     */
    private Thread mThread = null;

    public TXAudioRecorder() {
    }

    /**
     * Opens an AudioRecord at this rate, mono 16 bit, and releases it at once. False when the
     * RECORD_AUDIO permission or the device refuses it.
     */
    public static boolean checkPermission(int sampleRate) {
        AudioRecord record = null;
        try {
            // An error code here makes the constructor throw, and the check reports false.
            int size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            return record.getState() == AudioRecord.STATE_INITIALIZED;
        } catch (Exception e) {
            TXLog.e(TAG, "checkPermission failed: " + e.toString());
            return false;
        } finally {
            // Released in every case so the microphone is free for the real recording.
            if (record != null) {
                record.release();
            }
        }
    }

    /**
     * A running recording restarts when the parameters change.
     */
    public synchronized void setAudioParam(int sampleRate, int channels, int bits) {
        // Only a running recorder with a changed format restarts; otherwise the values wait for
        // the next start().
        boolean restart = mThread != null && (sampleRate != mSampleRate || channels != mChannels || bits != mBits);
        if (restart) {
            // stop() and start() take this same lock again, which Java allows on the same thread.
            stop();
        }
        mSampleRate = sampleRate;
        mChannels = channels;
        mBits = bits;
        if (restart) {
            start();
        }
    }

    public void setRecordListener(RecordListener listener) {
        mListener = listener;
    }

    /**
     * A muted recorder keeps reading and delivers silence of the same length.
     */
    public void setMute(boolean mute) {
        mMute = mute;
    }

    public synchronized void start() {
        if (mThread != null) {
            return;
        }
        // Set before the thread starts so its loop sees them on its first pass.
        mRunning = true;
        mPaused = false;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, TAG);
        mThread.start();
    }

    public synchronized void stop() {
        if (mThread == null) {
            return;
        }
        mRunning = false;
        try {
            // Waits at most one second for the loop to see mRunning false and release the
            // AudioRecord.
            mThread.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Cleared even if the join timed out, so start() can run again.
        mThread = null;
    }

    /**
     * Chunks read while paused are dropped; the microphone stays open.
     */
    public void Pause() {
        mPaused = true;
    }

    public void Resume() {
        mPaused = false;
    }

    private void record() {
        int channelConfig = mChannels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int encoding = mBits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        // 1024 samples a channel for each chunk, 2048 bytes for mono 16 bit.
        int chunk = 1024 * mChannels * mBits / 8;
        AudioRecord record = null;
        try {
            // At least two chunks, 4096 bytes for mono 16 bit, or the device minimum if larger.
            int size = Math.max(AudioRecord.getMinBufferSize(mSampleRate, channelConfig, encoding), chunk * 2);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, channelConfig, encoding, size);
            record.startRecording();
            TXLog.i(TAG, "start record " + mSampleRate + " " + mChannels + " " + mBits);
            byte[] buffer = new byte[chunk];
            while (mRunning) {
                int read = record.read(buffer, 0, buffer.length);
                // A negative value is an AudioRecord error code; capture ends and the finally
                // block releases the device.
                if (read < 0) {
                    TXLog.e(TAG, "read failed: " + read);
                    break;
                }
                // Paused chunks are still read from the device, then dropped.
                if (read == 0 || mPaused) {
                    continue;
                }
                // A fresh copy per chunk, trimmed to the bytes read, so the receiver may keep it
                // while buffer is reused.
                byte[] pcm = Arrays.copyOf(buffer, read);
                if (mMute) {
                    Arrays.fill(pcm, (byte) 0);
                }
                // Read into a local so a listener cleared during the chunk is not used as null.
                RecordListener listener = mListener;
                if (listener != null) {
                    listener.onRecordPcm(pcm);
                } else {
                    TXRtmpApi.sendAudioWithPCM(pcm, false, true);
                }
            }
        } catch (Exception e) {
            TXLog.e(TAG, "record failed: " + e.toString());
        } finally {
            if (record != null) {
                try {
                    // stop may throw if recording never started; release still runs.
                    record.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                record.release();
            }
            TXLog.i(TAG, "stop record");
        }
    }
}

/*
 * Settings made by setAudioParam are read only when start builds the track, so they must be set
 * first and take effect after a stop and start. start does nothing while a track exists, play
 * drops buffers until one does, and stop releases it so start can build a new one. The three are
 * synchronized on the player, so a write never overlaps the release.
 */
package com.tencent.rtmp.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.tencent.rtmp.TXLog;

/**
 * Plays the PCM that the engine hands over through a streaming AudioTrack. Each buffer is written
 * on the caller's thread; a muted player writes silence of the same length.
 */
public class TXAudioPlayer {
    private static final String TAG = "TXAudioPlayer";

    private int mSampleRate = 44100;
    private int mChannels = 1;
    private int mBits = 16;

    /**
     * Volatile because setMute is not synchronized and may run on a thread other than play's.
     */
    private volatile boolean mMute = false;
    private AudioTrack mAudioTrack = null;

    public TXAudioPlayer() {
    }

    public void setAudioParam(int sampleRate, int channels, int bits) {
        mSampleRate = sampleRate;
        mChannels = channels;
        mBits = bits;
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    /**
     * Starts playback of the PCM that comes from the given source of the engine.
     */
    public void start(String sourceId) {
        TXLog.i(TAG, "start for source " + sourceId);
        // The source id is only logged.
        start();
    }

    public synchronized void start() {
        if (mAudioTrack != null) {
            return;
        }
        // Any channel count but 2 plays mono, any width but 8 bits plays 16-bit.
        int channelConfig = mChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int encoding = mBits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        try {
            int size = AudioTrack.getMinBufferSize(mSampleRate, channelConfig, encoding);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, channelConfig, encoding, size, AudioTrack.MODE_STREAM);
            mAudioTrack.play();
            TXLog.i(TAG, "start play " + mSampleRate + " " + mChannels + " " + mBits);
        } catch (Exception e) {
            TXLog.e(TAG, "start failed: " + e.toString());
            // With no track, play drops every buffer and a later start tries again.
            mAudioTrack = null;
        }
    }

    public synchronized void play(byte[] pcm, long pts) {
        if (mAudioTrack == null || pcm == null) {
            return;
        }
        // pts is unused: buffers play in write order, and the streaming write blocks until queued.
        mAudioTrack.write(mMute ? new byte[pcm.length] : pcm, 0, pcm.length);
    }

    public synchronized void stop() {
        if (mAudioTrack == null) {
            return;
        }
        try {
            mAudioTrack.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Release runs even when stop throws.
        mAudioTrack.release();
        mAudioTrack = null;
        TXLog.i(TAG, "stop play");
    }
}

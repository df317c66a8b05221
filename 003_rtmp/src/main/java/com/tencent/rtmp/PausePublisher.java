package com.tencent.rtmp;

import android.content.Context;

import com.tencent.rtmp.video.CameraManager;

import java.util.Arrays;

/**
 * While the push is paused, sends a still black RGBA frame of the configured resolution at
 * mPauseFps for mPauseTime seconds, then runs the stop task.
 */
public class PausePublisher
{
    private static final String TAG = "PausePublisher";

    public interface PublishCallback
    {
        void onRgbaFrame(byte[] rgba, int width, int height);
    }

    private PublishCallback listener = null;
    private TXLivePushConfig config = null;
    private Runnable stopTask = null;
    private int[] size = null;
    /**
     * Volatile because the sending loop reads it on its own thread while stop() and pause() write
     * it from others.
     */
    private volatile Thread thread = null;

    public PausePublisher(Context context)
    {
    }

    public void setListener(PublishCallback listener)
    {
        this.listener = listener;
    }

    public void setConfig(TXLivePushConfig config)
    {
        this.config = config;
    }

    public void setStopTask(Runnable stopTask)
    {
        this.stopTask = stopTask;
    }

    /** Starts sending; a running send is restarted with the current config. */
    public synchronized void pause()
    {
        // Stopping first leaves at most one sending thread. The replaced thread sees thread !=
        // itself and ends without running the stop task.
        stop();
        final TXLivePushConfig cfg = config != null ? config : new TXLivePushConfig();
        // A size with a positive width wins over the configured resolution; a null size or {0, 0}
        // uses the resolution.
        final boolean ownSize = size != null && size[0] > 0;
        final int width = ownSize ? size[0] : CameraManager.getWidth(cfg.mVideoResolution);
        final int height = ownSize ? size[1] : CameraManager.getHeight(cfg.mVideoResolution);
        // 4 bytes per pixel. RGB stays 0 and every fourth byte is 255, so each pixel is opaque
        // black. Example: 640 x 360 gives 921,600 bytes.
        final byte[] rgba = new byte[width * height * 4];
        for (int i = 3; i < rgba.length; i += 4)
        {
            rgba[i] = (byte) 0xff;
        }
        // An mPauseFps below 1 counts as 1. Example: 10 fps sends a frame every 100 ms, and 0 fps
        // one every 1000 ms.
        final long interval = 1000 / Math.max(1, cfg.mPauseFps);
        // The deadline is fixed at start. Example: an mPauseTime of 300 ends the sending 300,000
        // ms later.
        final long end = System.currentTimeMillis() + cfg.mPauseTime * 1000L;
        thread = new Thread(TAG)
        {
            @Override
            public void run()
            {
                // stop() clears thread: an interrupt swallowed by the callback still ends the loop.
                while (thread == this && System.currentTimeMillis() < end)
                {
                    PublishCallback callback = listener;
                    if (callback != null)
                    {
                        // Each frame gets its own copy, so a listener that keeps or changes the
                        // array does not alter later frames.
                        callback.onRgbaFrame(Arrays.copyOf(rgba, rgba.length), width, height);
                    }
                    try
                    {
                        Thread.sleep(interval);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupted sleep ends the thread without running the stop task.
                        return;
                    }
                }
                Runnable task = stopTask;
                // Only a thread that ran out its time while still current runs the stop task.
                if (thread == this && task != null)
                {
                    TXLog.i(TAG, "pause time is over");
                    task.run();
                }
            }
        };
        thread.start();
    }

    public void start()
    {
        pause();
    }

    public void start(Runnable stopTask)
    {
        this.stopTask = stopTask;
        pause();
    }

    /** size: the frames' {width, height} in the caller's own table for the code; {0, 0}: the camera's. */
    public void start(TXLivePushConfig config, int[] size)
    {
        this.config = config;
        this.size = size;
        pause();
    }

    /** Stops sending; does nothing when not sending. */
    public synchronized void stop()
    {
        // Synchronized with pause(), so a stop never interleaves with a restart.
        if (thread != null)
        {
            thread.interrupt();
            thread = null;
        }
    }
}

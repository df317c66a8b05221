/*
 * Wraps an Android MediaCodec H.264 encoder that takes frames through an input Surface and streams
 * the encoded output. startEncoder or startEncoderWithListener starts an EncoderWorker thread and
 * waits on encodeLock until the worker has built and started the codec, then returns its input
 * surface, or null if that failed. The worker loop drains output buffers, keeps codec-config data
 * to put in front of key frames, fixes timestamps from a queue fed by addTimestamp, and either
 * sends frames through TXRtmpApi while publishing or hands buffers to the listener. Setters post
 * Runnables to pendingTasks; the worker runs them one per loop pass on its own thread. When the
 * loop ends, the worker releases the codec and surface and clears pendingTasks, so later posts are
 * dropped until the next start.
 */
package com.tencent.rtmp.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.LinkedList;

/**
 * One instance supports one running encoder at a time: startWorker refuses while codec is
 * non-null, and the worker nulls codec on exit.
 */
public class SurfaceH264Encoder {

    private static final String       TAG = SurfaceH264Encoder.class.getSimpleName();

    /**
     * Runs once per successful startWorker. It creates the codec under encodeLock, loops draining
     * output until a stop, end of stream or error, then tears everything down.
     */
    private class EncoderWorker implements Runnable {
        /**
         * Set only by the end-of-stream task, which runs inside this worker's own loop, so the
         * next check in the loop sees it on the same thread.
         */
        public  boolean             stopRequested = false;

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        public final void run() {
            // Latest codec-config buffer, which for H.264 carries the parameter sets; it is copied
            // in front of every key frame before sending.
            byte[]              headers = null;
            byte[]              outData = null;
            // Set only when the loop ends on an error; together with stopRequested being false it
            // triggers the failure event at the end of run.
            boolean             bEncFailed = false;
            // Zero means not fetched yet; the first output while publishing fills it from
            // TXRtmpApi.getStartTick, and every later PTS and DTS is taken relative to it.
            long                startTickNS = 0;
            // Starts at zero, so the first published frame closes an fps window at once against
            // the whole nanoTime count; after that each window runs just over two seconds.
            long                encStartTimeMS = 0;
            int                 frameCount = 0;
            // Counts key frames seen. gopIndex restarts at each key frame and numbers the frames
            // sent within that group.
            int                 videoFrameIndex = 0;
            int                 gopIndex = 0;
            boolean             sendStarted = false;
            // Counts creation steps passed, so the failure log shows where creation stopped: 2
            // after createEncoderByType, 3 after configure, 4 after createInputSurface, 5 after
            // start, 6 after getOutputBuffers.
            int                 stageCode = 0;
            // Buffer array indexed by the non-negative status that dequeueOutputBuffer returns; it
            // is refreshed when the codec reports that its buffers changed.
            ByteBuffer[]        outputBuffers = null;

            // Encoder creation runs under encodeLock so the waiting caller sees codec,
            // inputSurface and format set, or set to null, before startEncoder returns the
            // surface. Whether this worker runs is decided there too: once startEncoder wakes, a
            // new start may set them again.
            final boolean created;
            synchronized (encodeLock) {
                try {
                    stageCode++;
                    format = null;

                    format = MediaFormat.createVideoFormat("video/avc",
                            config.width, config.height);
                    String EncType = "Default";
                    String Profile = "base";
                    int profileCode = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
                    // The bitrate is config.videoBitrate in kbps, as setBitrate takes it. Example: 800
                    // gives 800,000.
                    format.setInteger(MediaFormat.KEY_BIT_RATE, config.videoBitrate * 1000);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, config.fps);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.gop);
                    // The capability queries for bitrate mode, complexity range and profile levels
                    // need Lollipop; below it no bitrate mode or profile is set, and the log keeps
                    // "Default" and "base".
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        // Capabilities come from the first encoder in MediaCodecList that lists
                        // video/avc, found by findEncoder.
                        MediaCodecInfo videoCodecInfo = findEncoder("video/avc");
                        MediaCodecInfo.CodecCapabilities cap = videoCodecInfo.getCapabilitiesForType("video/avc");
                        MediaCodecInfo.EncoderCapabilities encCap = cap.getEncoderCapabilities();

                        // VBR only when the config asks for it and the encoder reports support;
                        // every other case, including enableVbr false, sets CBR.
                        if (config.enableVbr &&
                                encCap.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
                            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                            EncType = "VBR";
                        } else {
                            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                            EncType = "CBR";
                        }
                        format.setInteger(MediaFormat.KEY_LEVEL, 0x0400 /* 1024 = 2^10 */);
                        format.setInteger("color-range", 1);

                        // The complexity is 5 forced into the encoder's range: a range of 0..2
                        // gives 2, a range of 0..10 keeps 5.
                        Range<Integer> range = (Range<Integer> )encCap.getComplexityRange();
                        format.setInteger("complexity", range.clamp(5));

                        // High444 wins at once and ends the scan. Otherwise Priority holds the
                        // rank of the best profile seen so far (high422 6, high10 5, high 4,
                        // extended 3, main 2, baseline 1), and a listed profile replaces it only
                        // if it ranks higher. Example: levels listed as main, high, baseline give
                        // main (2), then high (4), and baseline is skipped, so high is kept. Each
                        // taken match rewrites KEY_PROFILE, so the last write is the best one.
                        // With enableHighProfile false no profile is set and profileCode stays
                        // baseline.
                        if (config.enableHighProfile) {
                            int Priority = 0;
                            for (MediaCodecInfo.CodecProfileLevel profileLevel : cap.profileLevels) {
                                if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444) {
                                    profileCode = profileLevel.profile;
                                    Profile = "high444";
                                    format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444);
                                    break;
                                } else if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422 && Priority < 6) {
                                    Priority = 6;
                                    profileCode = profileLevel.profile;
                                    Profile = "high422";
                                    format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422);

                                }
                                if (profileLevel.profile ==  MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10 && Priority < 5) {
                                    Priority = 5;
                                    profileCode = profileLevel.profile;
                                    Profile = "high10";
                                    format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10);
                                }
                                if (profileLevel.profile ==  MediaCodecInfo.CodecProfileLevel.AVCProfileHigh && Priority < 4) {
                                    Priority = 4;
                                    profileCode = profileLevel.profile;
                                    Profile = "high";
                                    format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
                                }
                                if (profileLevel.profile ==  MediaCodecInfo.CodecProfileLevel.AVCProfileExtended && Priority < 3) {
                                    Priority = 3;
                                    profileCode = profileLevel.profile;
                                    Profile = "Extended";
                                    format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileExtended);
                                }
                                if (profileLevel.profile ==  MediaCodecInfo.CodecProfileLevel.AVCProfileMain && Priority < 2) {
                                    Priority = 2;
                                    profileCode = profileLevel.profile;
                                    Profile = "main";
                                    format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
                                }
                                // Priority <= 0 means baseline is taken only when nothing else has
                                // matched yet.
                                if (profileLevel.profile ==  MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline && Priority <= 0) {
                                    Priority = 1;
                                    profileCode = profileLevel.profile;
                                    Profile = "baseline";
                                    format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
                                }
                            }
                        }
                    }

                    Log.d("VideoEncodeType", android.os.Build.MANUFACTURER + "|" + android.os.Build.MODEL + "\nAPI:" + android.os.Build.VERSION.SDK_INT + "\n" + "EncodeType:" + EncType + "\n" + "Profile:" + Profile);

                    // The event reports profileCode as its second parameter, so listeners learn
                    // the chosen profile, or baseline when none was chosen.
                    Bundle description = new Bundle();
                    description.putString("EVT_DESCRIPTION", "启动硬编");
                    description.putInt("EVT_PARAM1", 1);
                    description.putInt("EVT_PARAM2", profileCode);
                    TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true,
                            1008, description);

                    codec = MediaCodec.createEncoderByType("video/avc");

                    stageCode++;
                    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    stageCode++;
                    // MediaCodec requires the input surface to be created after configure and
                    // before start.
                    inputSurface = codec.createInputSurface();
                    stageCode++;

                    codec.start();
                    stageCode++;
                    outputBuffers = codec.getOutputBuffers();
                    stageCode++;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    TXLog.e(TAG, "createEncoderByType error[" + stageCode + "] : " + ex.toString());
                    // stageCode 5 or more means start() returned, so stop is called only on a
                    // codec that was started.
                    if (stageCode >= 5 && codec != null) {
                        codec.stop();
                    }
                    codec = null;
                    if (inputSurface != null) {
                        inputSurface.release();
                    }
                    inputSurface = null;
                    // The worker ends below without its loop; its task list goes before
                    // startEncoder wakes, so nothing queued for it runs on the next worker.
                    synchronized (queueLock) {
                        pendingTasks = null;
                    }
                }
                // Any failed step leaves one of these null. The thread then ends below without
                // running the loop, and startEncoder returns a null surface.
                created = codec != null && outputBuffers != null && inputSurface != null;
                // 这个用于同步，必须放到end进行通知
                encodeLock.notify();
            }

            if (!created) {
                TXLog.e(TAG, "EncoderWorker return when create encoder error[" + stageCode + "]");
                return;
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean encOutputGeneratedDone = false;
            long timestamp = 0;

            // Reports the configured frame size to TXRtmpApi before any encoded data is sent.
            TXRtmpApi.setVideoPixel(config.width, config.height);
            // Main loop.  Dequeue encoded data and send to server
            while (true) {
                // At most one posted task runs per pass. When no output arrives, each pass waits
                // up to 50 ms in dequeueOutputBuffer, so three queued tasks can take up to about
                // 150 ms to all run.
                Runnable task = null;
                synchronized (queueLock) {
                    if (pendingTasks != null && !pendingTasks.isEmpty()) {
                        task = pendingTasks.removeFirst();
                    }
                }

                if (task != null) {
                    task.run();
                }

                // Checked after the task so that a stop set by the end-of-stream task takes effect
                // here. That task sets stopRequested in the same run as signalEndOfInputStream, so
                // the loop leaves without waiting for an end-of-stream buffer.
                if (encOutputGeneratedDone || stopRequested) {
                    break;
                }

                int encoderStatus = 0;
                try {
                    // The timeout is in microseconds: 50000 is 50 ms.
                    encoderStatus = codec.dequeueOutputBuffer(info, 50000);
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                    TXLog.e(TAG, "dequeueOutputBuffer error:" + ex);
                    bEncFailed = true;
                    break;
                }

                // No output yet; the loop goes back to the task check.
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    continue;
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not expected for an encoder
                    outputBuffers = codec.getOutputBuffers();
                    continue;
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Keep the output format so that a listener set later still receives it.
                    format = codec.getOutputFormat();
                    if (format != null)
                        TXLog.d(TAG, "New format " + format);

                    TXLog.w(TAG, "record:encoder format change listener:" + listener);
                    // With no listener yet, formatReady marks the kept format, and setListener's
                    // task delivers it once a listener is set.
                    if (listener != null) {
                        listener.onOutputFormatChanged(0, format);
                    } else {
                        formatReady = true;
                    }
                } else if (encoderStatus < 0) {
                    bEncFailed = true;
                    break;
                } else { // encoderStatus >= 0
                    ByteBuffer encodedData = outputBuffers[encoderStatus];

                    if (encodedData == null) {
                        TXLog.e(TAG, "============It's NULL. BREAK! dequeueOutputBuffer encoderStatus:" + encoderStatus + " =============");
                        bEncFailed = true;
                        break;   // out of while
                    }
                    // Each output buffer is copied into a new array of exactly info.size bytes;
                    // the position and limit set here stay on encodedData for the listener path.
                    outData = new byte[info.size];
                    encodedData.position(info.offset);
                    encodedData.limit(info.offset + info.size);
                    encodedData.get(outData, 0, info.size);

                    // 当数据size大于5时，把i帧前面多余的数据去掉
                    byte[] tempData = outData;
                    // Example: ten zero bytes followed by 01 at index 10. The search from m = 3
                    // first matches at m = 7 (bytes 7 to 9 zero, byte 10 is 01), so bytes 0 to 6
                    // are dropped and the data starts with 00 00 00 01. If no such pattern is
                    // found, tempIndex stays 0 and the whole buffer is kept as a copy.
                    if (info.size > 5) { // mediacodec中的i帧数据，前面多出一些0x00数据
                        boolean isAllZero = outData[0] == (byte) 0x00 && outData[1] == (byte) 0x00 && outData[2] == (byte) 0x00 && outData[3] == (byte) 0x00 && (outData[4] == (byte) 0x00) && (outData[5] == (byte) 0x00);
                        if (isAllZero) {
                            int tempIndex = 0;
                            // The bound length - 4 keeps m + 3 inside the array.
                            for (int m = 3; m < outData.length - 4; m++) {
                                if (outData[m] == (byte) 0x00
                                        && (outData[m + 1] == (byte) 0x00)
                                        && (outData[m + 2] == (byte) 0x00)
                                        && (outData[m + 3] == (byte) 0x01)
                                   ) {
                                    tempIndex = m;
                                    break;
                                }
                            }
                            byte[] outTempData = new byte[outData.length - tempIndex];
                            System.arraycopy(outData, tempIndex, outTempData, 0, outTempData.length);
                            tempData = outTempData;
                        }
                    }

                    // A zero-size buffer counts as end of stream; it is released and the loop
                    // stops at its next check.
                    if (info.size == 0) { //end of stream
                        encOutputGeneratedDone = true;
                        try {
                            codec.releaseOutputBuffer(encoderStatus, false);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Config buffers are kept and never sent on their own; the headers array
                        // is reused when the new data has the same length.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            // Keep the codec config data to put it in front of the next key frame
                            if (headers == null || headers.length != tempData.length) {
                                headers = new byte[tempData.length];
                            }
                            System.arraycopy(tempData, 0, headers, 0, tempData.length);
                            codec.releaseOutputBuffer(encoderStatus, false);
                            continue;
                        }

                        // Key frames are sent with keyFrame 0, all other frames with 1.
                        int keyFrame = 1;
                        if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                            keyFrame = 0;
                            gopIndex = 0;
                            videoFrameIndex++;
                            // Example: 30 header bytes and a 5000-byte key frame give a 5030-byte
                            // frame with the headers first.
                            byte[] out = new byte[headers.length + tempData.length];
                            System.arraycopy(headers, 0, out, 0, headers.length);
                            System.arraycopy(tempData, 0, out, headers.length, tempData.length);
                            tempData = out;
                        }

                        // Keep timestamps increasing and not later than the encoder's presentation time
                        timestamp = pollTimestamp();
                        // An empty timestamp queue gives 0, so the current nanoTime is used
                        // instead.
                        if (timestamp == 0) {
                            timestamp = System.nanoTime();
                        }
                        // Example: last 1,000,000,000 ns and a polled 999,000,000 ns give
                        // 1,000,000,001; the cap below then limits it to the presentation time in
                        // nanoseconds, so a presentation time of 1,000,000 µs brings it to
                        // 1,000,000,000.
                        if (timestamp <= lastPresentationNs) {
                            timestamp = lastPresentationNs + 1;
                        }
                        if (timestamp > info.presentationTimeUs * 1000) {
                            timestamp = info.presentationTimeUs * 1000;
                        }
                        lastPresentationNs = timestamp;

                        // While publishing, frames go to TXRtmpApi. Otherwise only the listener,
                        // if any, receives the raw buffer.
                        if (TXRtmpApi.isPublishing()) {
                            if (startTickNS == 0) {
                                startTickNS = TXRtmpApi.getStartTick(System.nanoTime());
                            }

                            long currentTimeMS = (long) (System.nanoTime() / 1000 / 1000);
                            frameCount++;
                            // Example: 61 frames over 2050 ms give 61000 / 2050, which truncates
                            // to 29 fps; the count and the window then start again.
                            if ((currentTimeMS) > encStartTimeMS + 2 * 1000) {
                                int fps = (int) (frameCount * 1000 / (currentTimeMS - encStartTimeMS));
                                frameCount = 0;
                                encStartTimeMS = currentTimeMS;
                                TXRtmpApi.setVideoEncFPS(fps);
                            }

                            // Sending starts with the first key frame
                            if (!sendStarted && keyFrame == 0) {
                                sendStarted = true;
                            }

                            if (sendStarted) {
                                // Both values are in milliseconds from the start tick. Example: a
                                // presentation time of 5,000,000 µs with a start tick of
                                // 4,000,000,000 ns gives a PTS of 5000 - 4000 = 1000 ms.
                                long ptsUsMS = info.presentationTimeUs / 1000 - startTickNS / 1000 / 1000;
                                long dtsUsMS = (timestamp - startTickNS) / 1000 / 1000;
                                // gopIndex is passed before it is incremented, so each key frame
                                // goes out with gopIndex 0.
                                TXRtmpApi.sendVideoWithH264DataWithPTS(tempData, keyFrame, videoFrameIndex, gopIndex++, dtsUsMS, ptsUsMS);
                            }
                        } else {
                            // The listener gets the codec's own buffer, not tempData, so it sees
                            // neither the header prefix nor the zero trimming. The position is
                            // reset because get() moved it, and the limit set earlier still ends
                            // at offset plus size.
                            if (listener != null) {
                                encodedData.position(info.offset);
                                listener.onOutputBuffer(0, encodedData, info);
                            }
                        }

                        // The end-of-stream flag takes effect after this buffer is released, at
                        // the next loop check.
                        encOutputGeneratedDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        try {
                            codec.releaseOutputBuffer(encoderStatus, false);
                        } catch (IllegalStateException ex) {
                            ex.printStackTrace();
                            TXLog.e(TAG, "releaseOutputBuffer error:" + ex);
                            bEncFailed = true;
                            break;
                        }
                    }
                }
            }

            TXLog.w(TAG, "exit hw264 encode thread!!! + bEncFailed:" + bEncFailed);

            // Tasks still queued when the loop exits, and any posted later, are discarded and
            // never run.
            synchronized (queueLock) {
                pendingTasks = null;
            }

            try {
                // codec is set to null on both paths, which lets startWorker start a new encoder
                // afterwards.
                if (codec != null) {
                    codec.stop();
                    codec.release();
                }
                codec = null;
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                TXLog.w(TAG, "mediacodec stop error:" + ex);
                codec = null;
            }

            if (inputSurface != null) {
                inputSurface.release();
            }
            inputSurface = null;

            format = null;
            workerThread = null;

            // A failure during an explicit stop raises no event; only an error while still running
            // is reported.
            if (!stopRequested && bEncFailed) {
                Bundle description = new Bundle();
                description.putString("EVT_DESCRIPTION", "硬编失败");
                description.putLong("EVT_TIME", System.currentTimeMillis());
                TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true,
                        -1303, description);

                String param = " Device:" + android.os.Build.MANUFACTURER + "|" + android.os.Build.MODEL +
                        " Width:" + config.width +
                        " Height:" + config.height +
                        " videoBitRate:" + config.videoBitrate + "kbps" +
                        " FPS:" + config.fps +
                        " GOP:" + config.gop;
                TXRtmpApi.reportEvt40003(2006, "Android HW encode failed", param);
            }
        }
    }

    /**
     * Thread running the current worker; the worker sets it back to null as it exits.
     */
    private Thread              workerThread        = null;
    private EncoderWorker       worker              = null;

    /**
     * Set by the worker under encodeLock and returned by startEncoder and getSurface; null while
     * no encoder exists.
     */
    private Surface             inputSurface        = null;
    /**
     * Assigned directly by startEncoderWithListener, or on the worker thread through setListener's
     * task.
     */
    private TXRtmpApi.EncoderCallback listener      = null;
    /**
     * True when the output format arrived while no listener was set; startWorker clears it.
     */
    private boolean             formatReady         = false;
    /**
     * Non-null means an encoder exists, and startWorker refuses to start another while it does.
     */
    private MediaCodec          codec               = null;
    private MediaFormat         format              = null;
    /**
     * Per-start copy of the caller's settings, which setBitrate and applyBitrateRange change
     * through posted tasks.
     */
    private CameraManager.CameraConfig config       = null;

    /**
     * startEncoder waits on this monitor and the worker notifies it once creation has finished or
     * failed.
     */
    private Object              encodeLock          = new Object();
    /**
     * Guards pendingTasks. A null list means no worker accepts tasks, and post drops anything sent
     * then.
     */
    private Object              queueLock           = new Object();
    private LinkedList<Runnable>  pendingTasks        = new LinkedList<Runnable>();

    /**
     * Guarded by this object's monitor through the synchronized add and poll, not by queueLock.
     * The worker treats the values as nanoseconds and takes one for each encoded frame that is not
     * a config buffer.
     */
    private ArrayDeque<Long>    timestamps          = new ArrayDeque<Long>(10);
    /**
     * Written only by the worker and not reset by startWorker, so a new encoder keeps the previous
     * encoder's last timestamp as its floor.
     */
    private long                lastPresentationNs  = 0;

    /**
     * Returns true when the first AVC encoder lists any profile above baseline; below Lollipop, or
     * with only baseline listed, it returns false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasAvcProfile() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			return false;
        }

        MediaCodecInfo videoCodecInfo = findEncoder("video/avc");
        MediaCodecInfo.CodecCapabilities cap = videoCodecInfo.getCapabilitiesForType("video/avc");

		for (MediaCodecInfo.CodecProfileLevel profileLevel : cap.profileLevels) {
			if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444) {
				return true;
			} else if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422) {
				return true;
			} else if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10) {
				return true;
			} else if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
				return true;
			} else if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileExtended) {
				return true;
			} else if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain) {
				return true;
			}
		}

		return false;
	}

    /**
     * Before the first start the list already exists, so tasks queue up and run in the first
     * worker. After a worker ends, the list is null and tasks are dropped until startWorker makes
     * a new one.
     */
    private void post(final Runnable task) {
        synchronized (queueLock) {
            if (pendingTasks != null) {
                pendingTasks.add(task);
            }
        }
    }

    /**
     * Runs on the worker thread. If the format was already kept because no listener was set, the
     * new listener receives it right away.
     */
    public final void setListener(final TXRtmpApi.EncoderCallback listener) {
        post(new Runnable() {
            @Override
            public void run() {
                SurfaceH264Encoder.this.listener = listener;
                TXLog.w(TAG, "record:encoder set listener:" + SurfaceH264Encoder.this.listener);
                if (formatReady && format != null && SurfaceH264Encoder.this.listener != null) {
                    SurfaceH264Encoder.this.listener.onOutputFormatChanged(0, format);
                }
            }
        });
    }

    /**
     * Capture times queued here are matched, in order, to encoded frames by pollTimestamp.
     */
    public final synchronized void addTimestamp(long value) {
        timestamps.add(value);
    }

    /**
     * Returns 0 when the queue is empty, which the worker replaces with nanoTime.
     */
    private synchronized long pollTimestamp() {
        Long value = timestamps.poll();
        if (value == null) {
            return 0;
        }

        return value;
    }

    /**
     * Blocks until the encoder thread has finished creation and notified. Returns null if creation
     * failed. When no thread is started (below API 18, a null config or an encoder already
     * running), it returns the current surface at once.
     */
    public final Surface startEncoder(CameraManager.CameraConfig config) {
        // startWorker runs while encodeLock is held, so the worker cannot reach its own
        // synchronized block and notify before this thread is waiting; the notify cannot be
        // missed.
        synchronized (encodeLock) {
            try {
                if (startWorker(config)) {
                    encodeLock.wait();
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        return inputSurface;
    }

    public final Surface startEncoderWithListener(CameraManager.CameraConfig config, TXRtmpApi.EncoderCallback encListener) {
        synchronized (encodeLock) {
            try {
                // The listener is assigned before the worker starts, so it already sees the first
                // format change. It is assigned even when no worker is started.
                listener = encListener;
                if (startWorker(config)) {
                    encodeLock.wait();
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        return inputSurface;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static MediaCodecInfo findEncoder(String mime) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mime)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean startWorker(CameraManager.CameraConfig configIn) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }

        if (configIn == null) {
            return false;
        }

        if (codec != null) {
            return false;
        }

        config = configIn.copy();
        formatReady = false;
        synchronized (queueLock) {
            if (pendingTasks == null) {
                pendingTasks = new LinkedList<Runnable>();
            }
        }

        worker = new EncoderWorker();
        workerThread = new Thread(worker, "HW264EncoderSurface");
        workerThread.start();
        return true;
    }

    /**
     * Runs as a posted task on the worker: it signals end of input to the codec and then sets
     * stopRequested, so the loop exits right after this task.
     */
    public final void signalEndOfStream() {
        post(new Runnable() {
            @Override
            public void run() {
                if (codec != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        codec.signalEndOfInputStream();
                    } catch (Exception e) {
                        TXLog.e(TAG, "signalEndOfInputStream error:" + e.toString());
                    }
                }

                if (worker != null) {
                    worker.stopRequested = true;
                }
            }
        });
    }

    /**
     * bitrate is in kbps, as in config.videoBitrate. An equal value does nothing. From KitKat on,
     * the running codec gets it in bits per second (1200 becomes 1,200,000); below KitKat only the
     * stored config changes.
     */
    public final void setBitrate(final int bitrate) {
        post(new Runnable() {
            @Override
            public void run() {
                if (bitrate == config.videoBitrate) {
                    return;
                }

                config.videoBitrate = bitrate;

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && codec != null) {
                    try {
                        Bundle params = new Bundle();
                        params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, config.videoBitrate * 1000);
                        codec.setParameters(params);
                        TXLog.w(TAG, "set BitRate to " + config.videoBitrate + "kbps");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Stores the bitrate range, the larger value as the maximum. Example: 1200 and 600 give
     * 600..1200 in either order. The running encoder is not reconfigured.
     */
    public final void applyBitrateRange(final CameraManager.CameraConfig config) {
        post(new Runnable() {
            @Override
            public void run() {
                SurfaceH264Encoder.this.config.maxBitrate = config.minBitrate < config.maxBitrate ? config.maxBitrate : config.minBitrate;
                SurfaceH264Encoder.this.config.minBitrate = config.minBitrate < config.maxBitrate ? config.minBitrate : config.maxBitrate;
            }
        });
    }

    /**
     * Returns at once without waiting for creation, so it is null before an encoder exists or
     * after it has been released.
     */
    public final Surface getSurface() {
        return inputSurface;
    }

}

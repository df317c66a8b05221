/*
 * Decodes H.264 in hardware onto a Surface, running every codec call and every queue change in
 * order on one HandlerThread. decodeFrame passes frames through a key-frame gate into a queue,
 * then calls drainDecoder repeatedly; each pass feeds one queued frame and polls one output event,
 * and output renders straight to the Surface. Format changes and the first rendered output drive
 * size-change and first-frame broadcasts and TXRtmpApi resolution, first-frame and stall reports.
 * resetDecoder re-arms the gate and first-frame reporting between streams; releaseDecoder must
 * come last, since it quits the thread.
 */
package com.tencent.rtmp.video;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

import java.nio.ByteBuffer;
import java.util.ArrayList;

final public class HwVideoDecoder
{
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec             decoder = null;
    private String                 mimeType = "video/avc";
    private int                    width = 0;
    private int                    height = 0;
    /**
     * Wall-clock time of the last rendered output frame; 0 means none since creation or the last
     * reset, so the next output counts as the first frame.
     */
    private long                   lastFrameTimeMs = 0;
    /**
     * Wall-clock time of the last stall report, which limits reports to one per 2000 ms.
     */
    private long                   lastStallTimeMs = 0;
    /**
     * True while TXRtmpApi.notifyVideoResolution is still owed for the current stream; whichever
     * of the format-change path or the first-frame path comes first clears it.
     */
    private boolean                resolutionPending = true;
    /**
     * Frames are dropped until one arrives with type 0; only then are frames queued.
     */
    private boolean                keyFrameSeen = false;
    private Context context=null;
    private Surface surface=null;
    private HandlerThread          decodeThread;
    private Handler                handler=null;
    /**
     * Frames waiting for a free codec input buffer, oldest first, touched only on the decode
     * thread. The queue holds the callers' arrays themselves, not copies, so callers must not
     * change them after decodeFrame.
     */
    private ArrayList<byte[]>      pendingFrames = new ArrayList<byte[]>();

    /**
     * Width and height are the initial configured size and the reference for later size-change
     * checks. The codec is created on the decode thread, so decoder is still null when the
     * constructor returns; an exception here is only printed.
     */
    public HwVideoDecoder(Context context, Surface surface, int width, int height)
    {
        try
        {
            this.context = context;
            this.surface = surface;
            this.width = width;
            this.height = height;
            decodeThread = new HandlerThread("TXHWVideoDecoder");
            decodeThread.start();
            handler = new Handler(decodeThread.getLooper());
            initDecoder();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initDecoder()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // With a null surface nothing is created, and each decodeFrame task then does
                // nothing; a post while a codec exists is a no-op.
                if (surface != null && decoder == null)
                {
                    try
                    {
                        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
                        decoder = MediaCodec.createDecoderByType(mimeType);
                        decoder.configure(format, surface, null, 0);
                        decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                        decoder.start();

                    }
                    catch (Exception e)
                    {
                        TXLog.e("TXHWVideoDecoder", "initDecoder Exception: " + e.toString());
                        // A codec that was created but failed configure or start is released and
                        // cleared, so a later decodeFrame retries from scratch.
                        if (decoder != null) {
                            decoder.release();
                        }
                        decoder = null;
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public final void releaseDecoder()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (decoder != null)
                    {
                        decoder.stop();
                        decoder.release();
                        decoder = null;
                    }
                }
                catch (Exception e)
                {
                    TXLog.e("TXHWVideoDecoder", "releaseDecoder Exception: " + e.toString());
                    decoder = null;
                    e.printStackTrace();
                }
                // The surface is released together with the codec, so it cannot be reused after
                // releaseDecoder.
                if (surface != null)
                {
                    surface.release();
                    surface = null;
                }
                // Once the looper quits, tasks posted after this one, including later decodeFrame
                // calls, are never run.
                decodeThread.quit();
            }
        });
    }

    public final void resetDecoder()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs as a posted task, so it takes effect only after decode tasks already
                // queued; queued frames are kept.
                lastFrameTimeMs = 0;
                resolutionPending = true;
                keyFrameSeen  = false;
            }
        });
    }

    /**
     * Type 0 marks a key frame. The null check reads decoder on the caller thread; because
     * initDecoder posts first, a missing codec is created before this frame's task runs on the
     * same FIFO thread.
     */
    public final void decodeFrame(final byte[] annexb, final int type)
    {
        if (decoder == null)
        {
            initDecoder();
        }
        handler.post(new Runnable()
        {
            @Override
            public void run() {
                try {
                    if (decoder != null) {
                        if (!keyFrameSeen)
                        {
                            if (type != 0)
                            {
                                TXLog.e("TXHWVideoDecoder", "Android硬件解码，未收到关键帧");
                                return;
                            }
                            else
                            {
                                TXLog.d("TXHWVideoDecoder", "Android硬件解码，收到关键帧");
                                keyFrameSeen = true;
                            }
                        }
                        pendingFrames.add(annexb);

                        // Each drainDecoder pass removes at most one frame, so the loop stops when
                        // the queue empties or a pass removes nothing, as when no input buffer
                        // frees up within 10 ms. Example: three frames queued and one free buffer;
                        // the first pass removes one, the second leaves the size at 2 and ends the
                        // loop.
                        while (false == pendingFrames.isEmpty()) {
                            int size = pendingFrames.size();
                            drainDecoder();
                            if (size == pendingFrames.size()) {
                                break;
                            }
                        }

                        int size = pendingFrames.size();
                        // Caps the backlog when the codec keeps refusing input: at 100 queued
                        // frames all of them are dropped.
                        if (size >= 100) {
                            TXLog.e("TXHWVideoDecoder", "clear buffer list, size = " + size);
                            pendingFrames.clear();
                        }
                    }
                }
                catch (Exception e)
                {
                    TXLog.e("TXHWVideoDecoder", "doDecode Exception: " + e.toString());
                    // After any failure the codec is released and the key-frame gate re-armed, so
                    // the next call creates a new one and decoding resumes at a key frame.
                    if (decoder != null) {
                        decoder.release();
                    }
                    decoder = null;
                    keyFrameSeen = false;
                    pendingFrames.clear();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * One pass: feeds the oldest queued frame if an input buffer frees up within 10000 µs, then
     * waits up to 10000 µs for one output event and handles it. The output poll runs even when
     * input failed, so output keeps draining while input is blocked.
     */
    private void drainDecoder()
    {
        if (decoder == null)
        {
            TXLog.e("TXHWVideoDecoder", "null decoder");
            return;
        }

        if (pendingFrames.isEmpty()) {
            TXLog.e("TXHWVideoDecoder", "empty buffer list");
            return;
        }

        byte[] buffer = pendingFrames.get(0);
        // A null or empty frame is discarded, which counts as progress for the loop in
        // decodeFrame.
        if (null == buffer || 0 == buffer.length) {
            TXLog.e("TXHWVideoDecoder", "empty buffer");
            pendingFrames.remove(0);
            return;
        }

        ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        if (null != inputBuffers && 0 != inputBuffers.length) {
            int inputBufIndex = decoder.dequeueInputBuffer(10000);
            if (inputBufIndex >= 0) {
                ByteBuffer inputBuf = inputBuffers[inputBufIndex];
                inputBuf.put(buffer);
                // The timestamp is the current time in microseconds, not a stream time, so output
                // follows queue order.
                decoder.queueInputBuffer(inputBufIndex, 0, buffer.length, System.nanoTime() / 1000, 0);

                pendingFrames.remove(0);
            } else {
                TXLog.e("TXHWVideoDecoder", "input buffer not available, dequeueInputBuffer failed");
            }

            int outIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000);
            if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                TXLog.d("TXHWVideoDecoder", "no output from decoder available");
            } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                TXLog.d("TXHWVideoDecoder", "decoder output buffers changed");
            } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = decoder.getOutputFormat();
                TXLog.d("TXHWVideoDecoder", "decoder output format changed: " + newFormat);

                // A format without crop keys crops nothing.
                int cropRight = newFormat.containsKey("crop-right") ? newFormat.getInteger("crop-right") : newFormat.getInteger("width") - 1;
                int cropLeft = newFormat.containsKey("crop-left") ? newFormat.getInteger("crop-left") : 0;
                int cropTop = newFormat.containsKey("crop-top") ? newFormat.getInteger("crop-top") : 0;
                int cropBom = newFormat.containsKey("crop-bottom") ? newFormat.getInteger("crop-bottom") : newFormat.getInteger("height") - 1;
                // Crop bounds are inclusive, hence the +1. Example: crop-left 0, crop-right 1279,
                // crop-top 0 and crop-bottom 719 on a 1280x736 buffer give 1280x720. The min with
                // the buffer size stops a crop from reporting more than the buffer holds.
                int video_width = Math.abs(cropRight - cropLeft) + 1;
                int video_height = Math.abs(cropBom - cropTop) + 1;
                int format_width = newFormat.getInteger("width");
                int format_height = newFormat.getInteger("height");
                video_width = Math.min(video_width, format_width);
                video_height = Math.min(video_height, format_height);

                // An unchanged size sends no broadcast; it only delivers the owed resolution
                // report, once, and returns.
                if (video_width == this.width && video_height == this.height){
                    if (resolutionPending){
                        resolutionPending = false;
                        TXRtmpApi.notifyVideoResolution(video_width, video_height);
                    }
                    return;
                }

                // A new size is broadcast, then becomes the reference size for the next format
                // change.
                Intent intent = new Intent("com.tencent.rtmp.video.TXHWVideoDecoder.OnVideoSizeChange");
                intent.putExtra("width", video_width);
                intent.putExtra("height", video_height);
                context.sendBroadcast(intent);

                this.width = video_width;
                this.height = video_height;
                TXRtmpApi.notifyVideoResolution(video_width, video_height);
            } else if (outIndex < 0) {
                TXLog.e("TXHWVideoDecoder", "unexpected result from decoder.dequeueOutputBuffer: " + outIndex);
            } else { // outIndex >= 0
                // Output with data is rendered to the Surface; an empty buffer is returned without
                // rendering.
                boolean doRender = (bufferInfo.size != 0);
                decoder.releaseOutputBuffer(outIndex, doRender);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    TXLog.d("TXHWVideoDecoder", "output EOS");
                }
                // Runs on the first output after creation or resetDecoder; the resolution report
                // is sent here only if no format change has sent it already.
                if (lastFrameTimeMs == 0) {
                    Intent intent = new Intent("com.tencent.rtmp.video.TXHWVideoDecoder.OnFirstVideoFrame");
                    context.sendBroadcast(intent);

                    TXRtmpApi.reportDecodeFirstIFrameEvt();
                    TXRtmpApi.reportVideoStreamBeginEvt();

                    if (resolutionPending) {
                        resolutionPending = false;
                        TXRtmpApi.notifyVideoResolution(width, height);
                    }
                }

                long nowMs = System.currentTimeMillis();
                // A stall is a gap of over 1000 ms between rendered outputs, reported at most once
                // per 2000 ms. Example: outputs at 10000 and 11500 ms, with the last report at
                // 8000 ms, give a 1500 ms stall report; a later 1200 ms gap ending at 12700 ms is
                // not reported, since it falls within 2000 ms of the 11500 report.
                if (lastFrameTimeMs > 0 && nowMs > lastFrameTimeMs + 1000 && nowMs > lastStallTimeMs + 2000) {
                    TXLog.e("TXHWVideoDecoder", "frame interval[" + (nowMs - lastFrameTimeMs) + "] > 1000");
                    Bundle params = new Bundle();
                    int stallTimeMs = (int)(nowMs - lastFrameTimeMs);
                    params.putString("EVT_DESCRIPTION", "step3：当前视频播放出现卡顿" + (nowMs - lastFrameTimeMs) + "ms");
                    TXRtmpApi.onPushEvent(2105, params);
                    lastStallTimeMs = nowMs;
                    TXRtmpApi.reportVideoStreamBlockEvt(stallTimeMs);
                }
                lastFrameTimeMs = nowMs;
            }
        } else {
            TXLog.e("TXHWVideoDecoder", "getInputBuffers failed");
        }
    }

}

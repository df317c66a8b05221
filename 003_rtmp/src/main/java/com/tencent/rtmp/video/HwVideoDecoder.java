/*
 * Decodes compressed video frames with a hardware MediaCodec that renders straight to a Surface,
 * and does all codec work on one dedicated handler thread. Every public method only posts a task
 * to that thread, so the codec, surface, pending queue and flags are changed there, in posting
 * order. decodeFrame drops frames until the first key frame, queues the bytes and calls
 * feedAndDrain while it keeps making progress. Each feedAndDrain call pushes at most one input
 * frame and takes at most one output, reporting resolution changes, the first rendered frame and
 * stalls. configureDecoder rebuilds the codec on a new surface, and releaseDecoder tears
 * everything down and stops the thread.
 */
package com.tencent.rtmp.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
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

public final class HwVideoDecoder {
    /**
     * Reused by every dequeueOutputBuffer call on the handler thread and read right after it for
     * size and flags.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec codec = null;
    /**
     * H.264; used both to build the format and to pick the decoder.
     */
    private String mimeType = "video/avc";
    /**
     * Starts as the requested size and is replaced by the decoded size when the output format
     * changes, so a later rebuild uses the last decoded size.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Wall-clock time of the last rendered frame; 0 means none since creation or reset, which
     * makes the next rendered frame count as the first.
     */
    private long lastFrameTimeMs = 0;
    private long lastStallReportTimeMs = 0;
    /**
     * True until the resolution has been reported once; reset sets it again.
     */
    private boolean pendingResolutionReport = true;
    /**
     * Gate for decodeFrame: until true, only a frame flagged as a key frame is let through.
     */
    private boolean keyFrameReceived = false;
    private Context context = null;
    private Surface surface = null;
    private HandlerThread decodeThread;
    private Handler handler = null;
    /**
     * Frames accepted but not yet queued to the codec, oldest at index 0; trimmed by clearing once
     * it reaches 100.
     */
    private ArrayList<byte[]> pendingBuffers = new ArrayList<>();

    public HwVideoDecoder(Context context, Surface surface, int width, int height) {
        try {
            this.context = context;
            this.surface = surface;
            this.width = width;
            this.height = height;
            // The thread must be started before getLooper, which waits until its looper exists.
            this.decodeThread = new HandlerThread("TXHWVideoDecoder");
            this.decodeThread.start();
            this.handler = new Handler(this.decodeThread.getLooper());
            // Only posts the setup, so the codec is not ready when the constructor returns.
            this.initDecoder();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the codec only when a surface exists and no codec does; on failure the codec stays
     * null, so a later decodeFrame call tries again.
     */
    private void initDecoder() {
        this.handler.post(new Runnable() {
            public final void run() {
                if (HwVideoDecoder.this.surface != null && HwVideoDecoder.this.codec == null) {
                    try {
                        MediaFormat format = MediaFormat.createVideoFormat(HwVideoDecoder.this.mimeType, HwVideoDecoder.this.width, HwVideoDecoder.this.height);
                        HwVideoDecoder.this.codec = MediaCodec.createDecoderByType(HwVideoDecoder.this.mimeType);
                        HwVideoDecoder.this.codec.configure(format, HwVideoDecoder.this.surface, null, 0);
                        HwVideoDecoder.this.codec.setVideoScalingMode(1);
                        HwVideoDecoder.this.codec.start();
                    } catch (Exception e) {
                        TXLog.e("TXHWVideoDecoder", "initDecoder Exception: " + e.toString());
                        if (HwVideoDecoder.this.codec != null) {
                            HwVideoDecoder.this.codec.release();
                        }
                        HwVideoDecoder.this.codec = null;
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Runs after every task posted before it, so queued frames are handled first; once the thread
     * quits, tasks posted later are not run.
     */
    public final void releaseDecoder() {
        this.handler.post(new Runnable() {
            public final void run() {
                try {
                    if (HwVideoDecoder.this.codec != null) {
                        HwVideoDecoder.this.codec.stop();
                        HwVideoDecoder.this.codec.release();
                        HwVideoDecoder.this.codec = null;
                    }

                } catch (Exception e) {
                    TXLog.e("TXHWVideoDecoder", "releaseDecoder Exception: " + e.toString());
                    // Cleared even when stop or release throws, so a broken codec is never reused.
                    HwVideoDecoder.this.codec = null;
                    e.printStackTrace();
                }
                // The surface is released after the codec, because the codec renders into it.
                if (HwVideoDecoder.this.surface != null) {
                    HwVideoDecoder.this.surface.release();
                    HwVideoDecoder.this.surface = null;
                }
                HwVideoDecoder.this.decodeThread.quit();
            }
        });
    }

    /**
     * Swaps in a surface built on the given SurfaceTexture and a fresh codec at the current width
     * and height. The key-frame gate and queue are reset because the new codec cannot decode
     * frames that depend on ones it never saw.
     */
    public final void configureDecoder(final SurfaceTexture surfaceTexture) {
        this.handler.post(new Runnable() {
            public final void run() {
                try {
                    if (HwVideoDecoder.this.codec != null) {
                        HwVideoDecoder.this.codec.stop();
                        HwVideoDecoder.this.codec.release();
                        HwVideoDecoder.this.codec = null;
                    }

                    HwVideoDecoder.this.keyFrameReceived = false;
                    HwVideoDecoder.this.pendingBuffers.clear();
                    if (HwVideoDecoder.this.surface != null) {
                        HwVideoDecoder.this.surface.release();
                    }
                    HwVideoDecoder.this.surface = new Surface(surfaceTexture);
                    MediaFormat format = MediaFormat.createVideoFormat(HwVideoDecoder.this.mimeType, HwVideoDecoder.this.width, HwVideoDecoder.this.height);
                    HwVideoDecoder.this.codec = MediaCodec.createDecoderByType(HwVideoDecoder.this.mimeType);
                    HwVideoDecoder.this.codec.configure(format, HwVideoDecoder.this.surface, null, 0);
                    HwVideoDecoder.this.codec.setVideoScalingMode(1);
                    HwVideoDecoder.this.codec.start();
                } catch (Exception e) {
                    TXLog.e("TXHWVideoDecoder", "configureDecoder Exception: " + e.toString());
                    if (HwVideoDecoder.this.codec != null) {
                        HwVideoDecoder.this.codec.release();
                    }
                    HwVideoDecoder.this.codec = null;
                    // The surface is left null, so initDecoder will not build a codec until
                    // configureDecoder succeeds.
                    HwVideoDecoder.this.surface = null;
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Leaves the codec and queue alone; the next rendered frame is treated as the first again, the
     * resolution is re-reported, and decoding waits for a key frame.
     */
    public final void reset() {
        this.handler.post(new Runnable() {
            public final void run() {
                HwVideoDecoder.this.lastFrameTimeMs = 0L;
                HwVideoDecoder.this.pendingResolutionReport = true;
                HwVideoDecoder.this.keyFrameReceived = false;
            }
        });
    }

    // isKeyFrame == 0 marks a key frame; frames before the first key frame are dropped
    public final void decodeFrame(final byte[] bytes, final int isKeyFrame) {
        // Posting the setup before the frame's task means the codec exists by the time that task
        // runs, if setup succeeds; initDecoder's own null check stops a second codec being built.
        if (this.codec == null) {
            this.initDecoder();
        }

        this.handler.post(new Runnable() {
            public final void run() {
                try {
                    if (HwVideoDecoder.this.codec != null) {
                        if (!HwVideoDecoder.this.keyFrameReceived) {
                            if (isKeyFrame != 0) {
                                TXLog.e("TXHWVideoDecoder", "Android硬件解码，未收到关键帧");
                                return;
                            }

                            TXLog.d("TXHWVideoDecoder", "Android硬件解码，收到关键帧");
                            HwVideoDecoder.this.keyFrameReceived = true;
                        }

                        // Frames are added only after the gate passes, so the queue always starts
                        // at a key frame.
                        HwVideoDecoder.this.pendingBuffers.add(bytes);

                        // Stops when a call leaves the size unchanged, meaning no input buffer was
                        // free. With 3 queued frames, if two are accepted and the third times out,
                        // 1 frame waits for the next call.
                        while (false == HwVideoDecoder.this.pendingBuffers.isEmpty()) {
                            int sizeBefore = HwVideoDecoder.this.pendingBuffers.size();
                            HwVideoDecoder.this.feedAndDrain();
                            if (sizeBefore == HwVideoDecoder.this.pendingBuffers.size()) {
                                break;
                            }
                        }

                        int size;
                        // The backlog is dropped whole once it reaches 100 frames.
                        if ((size = HwVideoDecoder.this.pendingBuffers.size()) >= 100) {
                            TXLog.e("TXHWVideoDecoder", "clear buffer list, size = " + size);
                            HwVideoDecoder.this.pendingBuffers.clear();
                        }
                    }

                } catch (Exception e) {
                    TXLog.e("TXHWVideoDecoder", "doDecode Exception: " + e.toString());
                    // Any exception releases the codec and re-arms the key-frame gate, so the next
                    // frame reinitialises it and decoding resumes at a key frame.
                    if (HwVideoDecoder.this.codec != null) {
                        HwVideoDecoder.this.codec.release();
                    }
                    HwVideoDecoder.this.codec = null;
                    HwVideoDecoder.this.keyFrameReceived = false;
                    HwVideoDecoder.this.pendingBuffers.clear();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * One step of the pipeline: it drops a null or empty head frame, or tries to queue the head
     * frame, then always tries to take one output.
     */
    private void feedAndDrain() {
        if (this.codec == null) {
            TXLog.e("TXHWVideoDecoder", "null decoder");
        } else if (this.pendingBuffers.isEmpty()) {
            TXLog.e("TXHWVideoDecoder", "empty buffer list");
        } else {
            byte[] buffer;
            // Dropping the bad head counts as progress for the caller's loop, so it goes on to the
            // next frame.
            if (null == (buffer = this.pendingBuffers.get(0)) || buffer.length == 0) {
                TXLog.e("TXHWVideoDecoder", "empty buffer");
                this.pendingBuffers.remove(0);
            } else {
                ByteBuffer[] inputBuffers;
                if ((inputBuffers = this.codec.getInputBuffers()) != null && inputBuffers.length != 0) {
                    int inputBufferId;
                    // Waits up to 10000 µs (10 ms) for an input buffer; on timeout the frame stays
                    // at the head.
                    if ((inputBufferId = this.codec.dequeueInputBuffer(10000L)) >= 0) {
                        inputBuffers[inputBufferId].put(buffer);
                        // The timestamp is arrival time in microseconds, not a stream timestamp.
                        this.codec.queueInputBuffer(inputBufferId, 0, buffer.length, System.nanoTime() / 1000L, 0);
                        this.pendingBuffers.remove(0);
                    } else {
                        TXLog.e("TXHWVideoDecoder", "input buffer not available, dequeueInputBuffer failed");
                    }

                    int outputBufferIndex;
                    // Output is polled even when input failed, which frees codec buffers so later
                    // input can succeed.
                    if ((outputBufferIndex = this.codec.dequeueOutputBuffer(this.bufferInfo, 10000L)) == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        TXLog.d("TXHWVideoDecoder", "no output from decoder available");
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        TXLog.d("TXHWVideoDecoder", "decoder output buffers changed");
                    } else {
                        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat outputFormat = this.codec.getOutputFormat();
                            TXLog.d("TXHWVideoDecoder", "decoder output format changed: " + outputFormat);
                            // Crop bounds are inclusive, hence +1: crop-left 0 and crop-right 1279
                            // give a width of 1280. A format without crop keys gives its whole size.
                            int cropWidth = outputFormat.containsKey("crop-right") ? Math.abs(outputFormat.getInteger("crop-right") - outputFormat.getInteger("crop-left")) + 1 : outputFormat.getInteger("width");
                            int cropHeight = outputFormat.containsKey("crop-bottom") ? Math.abs(outputFormat.getInteger("crop-bottom") - outputFormat.getInteger("crop-top")) + 1 : outputFormat.getInteger("height");
                            int formatWidth = outputFormat.getInteger("width");
                            int formatHeight = outputFormat.getInteger("height");
                            // Takes the smaller of the crop size and the full size. For example,
                            // width 1920, height 1088, crop-top 0 and crop-bottom 1079 give a
                            // height of 1080.
                            int newWidth = Math.min(cropWidth, formatWidth);
                            int newHeight = Math.min(cropHeight, formatHeight);
                            // An unchanged size is reported only once; a changed size is
                            // broadcast, stored and reported every time.
                            if (newWidth == this.width && newHeight == this.height) {
                                if (this.pendingResolutionReport) {
                                    this.pendingResolutionReport = false;
                                    TXRtmpApi.notifyVideoResolution(newWidth, newHeight);
                                }
                            } else {
                                Intent videoSizeChange = new Intent("com.tencent.rtmp.video.TXHWVideoDecoder.OnVideoSizeChange");
                                videoSizeChange.putExtra("width", newWidth);
                                videoSizeChange.putExtra("height", newHeight);
                                this.context.sendBroadcast(videoSizeChange);
                                this.width = newWidth;
                                this.height = newHeight;
                                TXRtmpApi.notifyVideoResolution(newWidth, newHeight);
                            }
                        } else if (outputBufferIndex < 0) {
                            TXLog.e("TXHWVideoDecoder", "unexpected result from decoder.dequeueOutputBuffer: " + outputBufferIndex);
                        } else {
                            // Renders to the surface only when the buffer holds data; a zero-size
                            // buffer is released without rendering.
                            this.codec.releaseOutputBuffer(outputBufferIndex, this.bufferInfo.size != 0);
                            if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                TXLog.d("TXHWVideoDecoder", "output EOS");
                            }

                            // First rendered frame since creation or reset: broadcast it, report
                            // the first-frame and stream-begin events, and report the resolution
                            // if not yet done.
                            if (this.lastFrameTimeMs == 0L) {
                                Intent firstFrameEvt = new Intent("com.tencent.rtmp.video.TXHWVideoDecoder.OnFirstVideoFrame");
                                this.context.sendBroadcast(firstFrameEvt);
                                TXRtmpApi.reportDecodeFirstIFrameEvt();
                                TXRtmpApi.reportVideoStreamBeginEvt();
                                if (this.pendingResolutionReport) {
                                    this.pendingResolutionReport = false;
                                    TXRtmpApi.notifyVideoResolution(this.width, this.height);
                                }
                            }

                            long now = System.currentTimeMillis();
                            // report a stall when frames are more than 1s apart, at most once every 2s
                            if (this.lastFrameTimeMs > 0L && now > this.lastFrameTimeMs + 1000L && now > this.lastStallReportTimeMs + 2000L) {
                                TXLog.e("TXHWVideoDecoder", "frame interval[" + (now - this.lastFrameTimeMs) + "] > 1000");
                                Bundle params = new Bundle();
                                // For example, a frame 1500 ms after the previous one, with the
                                // last report 3000 ms ago, sends one event and one block report
                                // with 1500.
                                int interval = (int) (now - this.lastFrameTimeMs);
                                params.putString("EVT_DESCRIPTION", "step3：当前视频播放出现卡顿" + (now - this.lastFrameTimeMs) + "ms");
                                TXRtmpApi.onPushEvent(2105, params);
                                this.lastStallReportTimeMs = now;
                                TXRtmpApi.reportVideoStreamBlockEvt(interval);
                            }

                            // Updated on every rendered frame, so the interval is the gap between
                            // rendered outputs, not between inputs.
                            this.lastFrameTimeMs = now;
                        }
                    }
                } else {
                    TXLog.e("TXHWVideoDecoder", "getInputBuffers failed");
                }
            }
        }
    }
}

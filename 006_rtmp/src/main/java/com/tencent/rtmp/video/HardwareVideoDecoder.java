/*
 * Decodes encoded H.264 frames with an Android MediaCodec that renders straight to a Surface,
 * doing the codec work on one dedicated HandlerThread. Every public method posts a Runnable to
 * that thread's handler, so the codec, the pending list, the counters and the timestamps are
 * changed only there; decodeFrame's first null check on the codec is the one read made on the
 * caller's thread. decodeFrame appends a frame, feeds held frames into codec input buffers and
 * pulls at most one output per pass. Each rendered output drives first-frame, stall and resolution
 * reports through TXRtmpApi and a weakly held player. Frames accepted but not yet rendered are
 * handed back through notifyVideoFrameConsumed when they are dropped, rendered or discarded on
 * teardown, and release ends with a task that quits the thread's looper.
 */
package com.tencent.rtmp.video;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.player.HardwareDecodePlayer;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class HardwareVideoDecoder {
    /**
     * Reused for every dequeueOutputBuffer call; it holds the size and flags of the last output
     * buffer taken.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec codec = null;
    private String mimeType = "video/avc";
    /**
     * Starts as the size given to the constructor, and is replaced by the cropped output size when
     * the codec reports a format change; the stored pair is what later changes are compared
     * against.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Wall-clock milliseconds of the last rendered frame; 0 means nothing has rendered since
     * construction or reset, which is what triggers the first-frame reports.
     */
    private long lastFrameTime = 0;
    /**
     * Milliseconds of the last stall event, or of the first rendered frame; while it is 0 the
     * stall event cannot fire.
     */
    private long lastBlockTime = 0;
    /**
     * Stays true until the resolution has been reported once since construction or reset.
     */
    private boolean pendingResolutionNotify = true;
    /**
     * Gate: until a frame with frameType 0 arrives, every frame is dropped, because a fresh codec
     * cannot decode without a key frame.
     */
    private boolean keyFrameReceived = false;
    /**
     * Held weakly, so this decoder does not by itself keep the player reachable; each use checks
     * for null.
     */
    private WeakReference<HardwareDecodePlayer> listenerRef;
    private Surface surface = null;
    private HandlerThread decodeThread;
    private Handler handler = null;
    /**
     * Frames accepted but not yet copied into the codec, oldest first; index 0 is always the next
     * one fed.
     */
    private ArrayList<byte[]> pendingBuffers = new ArrayList();
    private String streamUrl;
    /**
     * Only ever set to true, on a successful start or once the start-failure event has been sent,
     * so that event goes out at most once per instance.
     */
    private boolean decoderReady = false;
    /**
     * Frames queued into the codec but not yet rendered; together with pendingBuffers.size() it
     * gives how many frames are still owed a consumed notice.
     */
    private int pendingFrameCount = 0;

    /**
     * If thread or handler creation throws, the exception is only printed and the handler may stay
     * null.
     */
    public HardwareVideoDecoder(HardwareDecodePlayer listener, Surface surface, int videoWidth, int videoHeight) {
        try {
            this.listenerRef = new WeakReference(listener);
            this.surface = surface;
            this.width = videoWidth;
            this.height = videoHeight;
            this.decodeThread = new HandlerThread("TXHWVideoDecoder");
            this.decodeThread.start();
            TXLog.w("TXHWVideoDecoder", "create decoder thread");
            // The handler is bound to the decode thread's looper, so every post below runs there,
            // one task at a time, in posting order.
            this.handler = new Handler(this.decodeThread.getLooper());
            // initDecoder only posts a task, so the codec is still null when the constructor
            // returns.
            this.initDecoder();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Set on the decode thread so it is ordered with the decode tasks; frames handled before this
     * task runs report with the earlier value, which starts as null.
     */
    public final void setStreamUrl(final String url) {
        this.handler.post(new Runnable() {
            public final void run() {
                HardwareVideoDecoder.this.streamUrl = url;
            }
        });
    }

    /**
     * Can be posted many times, since decodeFrame calls it whenever the codec is null;
     * startDecoder's own check turns repeats into a logged no-op.
     */
    private void initDecoder() {
        this.handler.post(new Runnable() {
            public final void run() {
                startDecoder();
            }
        });
    }

    // Runs on the decoder thread.
    private void startDecoder() {
        try {
            // A codec is created only when none exists and the surface is valid; otherwise the
            // codec stays null and decode tasks drop frames one by one as consumed.
            if (this.codec == null && this.surface != null && this.surface.isValid()) {
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height);
                codec = MediaCodec.createDecoderByType(mimeType);
                // Configuring with the surface makes decoded frames render straight to it; flags 0
                // configures a decoder, not an encoder.
                codec.configure(mediaFormat, surface, null, 0);
                TXLog.w("TXHWVideoDecoder", "config decoder sucess");
                codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                TXLog.w("TXHWVideoDecoder", "set decoder scalingmod sucess");
                codec.start();
                TXLog.w("TXHWVideoDecoder", "start decoder sucess");
                decoderReady = true;
            } else {
                TXLog.e("TXHWVideoDecoder", "init decoder error, can not init ");
            }
        } catch (Exception exception) {
            TXLog.e("TXHWVideoDecoder", "init decoder exception: " + exception.toString());
            // A partly built codec is released and nulled, so a later startDecoder can retry from
            // scratch.
            if (codec != null) {
                codec.release();
            }
            codec = null;
            exception.printStackTrace();
            // The failure event is sent only when a url is known and no event or success came
            // before; if the url is still null, nothing is sent and a later failure may still
            // report.
            if (decoderReady == false && streamUrl != null) {
                decoderReady = true;
                Bundle bundle = new Bundle();
                bundle.putString("EVT_DESCRIPTION", "step3：硬解启动失败，采用软解");
                TXRtmpApi.onPushEvent(streamUrl, false, 2106, bundle);
            }
        }
    }

    /**
     * Posts the teardown and then a task that quits the looper, so the teardown always runs first;
     * tasks still queued behind the quit task do not run.
     */
    public final void release() {
        this.handler.post(new Runnable() {
            public final void run() {
                if (codec != null) {
                    try {
                        codec.stop();
                        TXLog.w("TXHWVideoDecoder", "stop decoder sucess");
                    } catch (Exception stopException) {
                        TXLog.e("TXHWVideoDecoder", "stop decoder Exception: " + stopException.toString());
                        stopException.printStackTrace();
                    } finally {
                        try {
                            codec.release();
                            TXLog.w("TXHWVideoDecoder", "release decoder sucess");
                        } catch (Exception releaseException) {
                            TXLog.e("TXHWVideoDecoder", "release decoder exception: " + releaseException.toString());
                            releaseException.printStackTrace();
                        } finally {
                            codec = null;
                        }
                    }
                    // Every frame still owed, whether inside the codec or waiting in the list, is
                    // handed back in one notice before the counters are cleared.
                    TXRtmpApi.notifyVideoFrameConsumed(streamUrl, pendingFrameCount + pendingBuffers.size());
                    pendingFrameCount = 0;
                    pendingBuffers.clear();
                }
                // Also runs when there is no codec, covering frames held while the codec was
                // absent; after the branch above it reports a count of zero.
                TXRtmpApi.notifyVideoFrameConsumed(streamUrl, pendingFrameCount + pendingBuffers.size());
                pendingFrameCount = 0;
                pendingBuffers.clear();
                // With the surface nulled, a later startDecoder cannot create a codec.
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
            }
        });
        this.handler.post(new Runnable() {
            public final void run() {
                try {
                    // This task runs on the decode thread, so myLooper() is that thread's looper,
                    // and quitting it ends the thread.
                    Looper.myLooper().quit();
                    TXLog.w("TXHWVideoDecoder", "quit decoder thread");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Tears down any running codec, swaps in a Surface wrapping the given texture, and starts a
     * fresh codec on it, all in one decode-thread task so no frame is decoded in between.
     */
    public final void setSurface(final SurfaceTexture surface) {
        this.handler.post(new Runnable() {
            public final void run() {
                if (codec != null) {
                    try {
                        codec.stop();
                        TXLog.w("TXHWVideoDecoder", "stop decoder sucess");
                    } catch (Exception stopException) {
                        TXLog.e("TXHWVideoDecoder", "stop decoder Exception: " + stopException.toString());
                        stopException.printStackTrace();
                    } finally {
                        try {
                            codec.release();
                            TXLog.w("TXHWVideoDecoder", "release decoder sucess");
                        } catch (Exception releaseException) {
                            TXLog.e("TXHWVideoDecoder", "release decoder exception: " + releaseException.toString());
                            releaseException.printStackTrace();
                        } finally {
                            codec = null;
                        }
                    }
                    TXRtmpApi.notifyVideoFrameConsumed(streamUrl, pendingFrameCount + pendingBuffers.size());
                    pendingFrameCount = 0;
                    pendingBuffers.clear();
                }
                TXRtmpApi.notifyVideoFrameConsumed(streamUrl, pendingFrameCount + pendingBuffers.size());
                pendingFrameCount = 0;
                pendingBuffers.clear();
                // The new codec needs a key frame first, so the gate is re-armed.
                keyFrameReceived = false;
                if (HardwareVideoDecoder.this.surface != null) {
                    HardwareVideoDecoder.this.surface.release();
                }
                HardwareVideoDecoder.this.surface = new Surface(surface);

                // Called directly because this already runs on the decode thread; if the start
                // fails, the codec stays null and later frames are dropped.
                HardwareVideoDecoder.this.startDecoder();
            }
        });
    }

    /**
     * Clearing only lastBlockTime delays the 1000 ms stall event: the next rendered frame seeds it
     * again before that event can fire.
     */
    public final void resetTimestamps() {
        this.handler.post(new Runnable() {
            public final void run() {
                lastBlockTime = 0L;
            }
        });
    }

    /**
     * Makes the next rendered frame count as the first again: the first-frame reports repeat, the
     * resolution is sent again, and decoding waits for a key frame.
     */
    public final void reset() {
        this.handler.post(new Runnable() {
            public final void run() {
                lastFrameTime = 0L;
                pendingResolutionNotify = true;
                keyFrameReceived = false;
            }
        });
    }

    /**
     * When the caller sees no codec, initDecoder's task is posted before this frame's task, so the
     * start attempt runs first on the decode thread.
     */
    public final void decodeFrame(final byte[] frame, final int frameType) {
        if (this.codec == null) {
            this.initDecoder();
        }

        this.handler.post(new Runnable() {
            public final void run() {
                try {
                    if (codec != null) {
                        // Before the gate opens, any frameType other than 0 is dropped and
                        // reported consumed at once.
                        if (!keyFrameReceived) {
                            if (frameType != 0) {
                                TXLog.e("TXHWVideoDecoder", "Android硬件解码，未收到关键帧");
                                TXRtmpApi.notifyVideoFrameConsumed(streamUrl, 1);
                                return;
                            }

                            TXLog.d("TXHWVideoDecoder", "Android硬件解码，收到关键帧");
                            keyFrameReceived = true;
                        }

                        // Appended at the tail, so frames held from earlier calls are fed first.
                        pendingBuffers.add(frame);

                        // Each pass feeds at most one frame and drains at most one output; the
                        // loop ends when the list is empty or a pass removes nothing.
                        while (false == (pendingBuffers.isEmpty())) {
                            // A snapshot taken so the check after the block can tell whether this
                            // pass made progress.
                            int currentPendingCount = pendingBuffers.size();

                            byte[] inputBuffer = null;

                            ByteBuffer[] inputBuffers = null;
                            // A do-while(false) lets each break jump to the progress check; the
                            // continue below also exits the block, because the condition is false.
                            do {
                                if (codec == null) {
                                    TXLog.e("TXHWVideoDecoder", "null decoder");
                                    break;
                                }
                                if (pendingBuffers.isEmpty()) {
                                    TXLog.e("TXHWVideoDecoder", "empty buffer list");
                                    break;
                                }

                                inputBuffer = pendingBuffers.get(0);
                                // A null or empty entry is removed without feeding it, which still
                                // counts as progress for this pass.
                                if (null == inputBuffer || 0 == inputBuffer.length) {
                                    TXLog.e("TXHWVideoDecoder", "empty buffer");
                                    pendingBuffers.remove(0);
                                    continue;
                                }

                                inputBuffers = codec.getInputBuffers();
                                if (inputBuffers == null || inputBuffers.length == 0) {
                                    TXLog.e("TXHWVideoDecoder", "getInputBuffers failed");
                                    break;
                                }

                                // try to get a encoded raw frame input buffer from decoder
                                int inputBufferIndex = codec.dequeueInputBuffer(10000);
                                // A negative index means no input buffer came free within 10000 µs
                                // (10 ms). The frame then stays at the head, and this pass counts
                                // as no progress.
                                if (inputBufferIndex >= 0) {
                                    // fill up input buffer with encoded raw frame
                                    inputBuffers[inputBufferIndex].put(inputBuffer);
                                    // queue input buffer to decoder
                                    codec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.length, System.nanoTime() / 1000,
                                            0);
                                    // Removing the head is what marks progress; pendingFrameCount
                                    // now owes this frame until an output is rendered.
                                    pendingBuffers.remove(0);
                                    pendingFrameCount++;
                                    // Logged only until the first frame has rendered.
                                    if (0 == lastFrameTime) {
                                        TXLog.w("TXHWVideoDecoder",
                                                "input buffer available, dequeueInputBuffer index: " + inputBufferIndex);
                                    }
                                } else {
                                    // no available input buffer, we just wait...
                                    TXLog.w("TXHWVideoDecoder", "input buffer not available, dequeueInputBuffer failed");
                                }

                                // try to get a decoded frame from decoder
                                int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
                                if (outputBufferIndex >= 0) {
                                    // queue decoded frame to surface for rendering and
                                    // release the output buffer immediately
                                    codec.releaseOutputBuffer(outputBufferIndex, bufferInfo.size != 0);
                                    // check if we reached end of stream
                                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                        TXLog.d("TXHWVideoDecoder", "output EOS");
                                    }

                                    // First rendered frame since construction or reset: the player
                                    // is told through an intent, and the first-frame and
                                    // stream-begin reports are sent.
                                    if (0 == lastFrameTime) {
                                        TXLog.w("TXHWVideoDecoder", "decode first frame sucess");
                                        HardwareDecodePlayer playerListener;
                                        if (listenerRef != null && null != (playerListener = listenerRef.get())) {
                                            playerListener.postIntent(
                                                    new Intent("com.tencent.rtmp.video.TXHWVideoDecoder.OnFirstVideoFrame"));
                                        }
                                        TXRtmpApi.reportDecodeFirstIFrameEvt(streamUrl);
                                        TXRtmpApi.reportVideoStreamBeginEvt(streamUrl);
                                        // Reports either the constructor size or the last size
                                        // from a format change, and only once, thanks to the flag.
                                        if (pendingResolutionNotify) {
                                            pendingResolutionNotify = false;
                                            TXRtmpApi.notifyVideoResolution(streamUrl, width, height);
                                        }
                                    }

                                    // A stall is the wall-clock gap between two rendered frames.
                                    long currentTimeMills = System.currentTimeMillis();
                                    if (lastFrameTime > 0) {
                                        // Example: lastFrameTime 10000, now 11500, lastBlockTime
                                        // 8000. The gap of 1500 is over 1000 and 11500 is past
                                        // 10000, so event 2105 is sent with 1500 ms and
                                        // lastBlockTime becomes 11500. A further 1200 ms gap at
                                        // 12700 is not past 13500, so it is suppressed.
                                        if (currentTimeMills > (lastFrameTime + 1000)) {
                                            if (currentTimeMills > (lastBlockTime + 2000) && lastBlockTime != 0) {
                                                TXLog.e("TXHWVideoDecoder", "frame interval[" + (currentTimeMills - lastFrameTime) + "] > 1000");
                                                Bundle bundle = new Bundle();
                                                int blockDuration = (int) (currentTimeMills - lastFrameTime);
                                                bundle.putString("EVT_DESCRIPTION", "step3：当前视频播放出现卡顿" + (currentTimeMills - lastFrameTime) + "ms");
                                                TXRtmpApi.onPushEvent(streamUrl, false, 2105, bundle);
                                                lastBlockTime = currentTimeMills;
                                                TXRtmpApi.reportVideoStreamBlockEvt(streamUrl, blockDuration);
                                            }
                                        }

                                        // Gaps over 500 ms are reported every time, without the
                                        // 2000 ms spacing used by the event above.
                                        if (currentTimeMills > (lastFrameTime + 500)) {
                                            int blockDuration = (int) (currentTimeMills - lastFrameTime);
                                            TXRtmpApi.reportVideoStreamBlockTimeEvt(streamUrl, blockDuration);
                                        }
                                    }

                                    // The first rendered frame, or the first after
                                    // resetTimestamps, seeds lastBlockTime, so the stall event
                                    // cannot fire on that same frame.
                                    if (lastBlockTime == 0) {
                                        lastBlockTime = currentTimeMills;
                                    }
                                    lastFrameTime = currentTimeMills;

                                    // One rendered output repays one queued frame; the floor keeps
                                    // the count from going below zero.
                                    if (pendingFrameCount > 0) {
                                        pendingFrameCount--;
                                    }
                                    TXRtmpApi.notifyVideoFrameConsumed(streamUrl, 1);
                                } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                    // no output available yet
                                    TXLog.d("TXHWVideoDecoder", "no output from decoder available");
                                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                    // decoder output buffers changed, but we don't care...
                                    TXLog.d("TXHWVideoDecoder", "decoder output buffers changed");
                                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                    MediaFormat newFormat = codec.getOutputFormat();

                                    TXLog.d("TXHWVideoDecoder", "decoder output format changed: " + newFormat);

                                    // Crop bounds are inclusive, hence the +1. Example: left 0 and
                                    // right 1279 give a width of 1280. Capped by KEY_WIDTH and
                                    // KEY_HEIGHT, which can include padding. A format without crop
                                    // keys gives its whole width and height.
                                    int cropWidth = newFormat.containsKey(MediaFormat.KEY_CROP_RIGHT) ? Math.abs(newFormat.getInteger(MediaFormat.KEY_CROP_RIGHT) - newFormat.getInteger(MediaFormat.KEY_CROP_LEFT)) + 1 : newFormat.getInteger(MediaFormat.KEY_WIDTH);
                                    int cropHeight = newFormat.containsKey(MediaFormat.KEY_CROP_BOTTOM) ? Math.abs(newFormat.getInteger(MediaFormat.KEY_CROP_BOTTOM) -  newFormat.getInteger(MediaFormat.KEY_CROP_TOP)) + 1 : newFormat.getInteger(MediaFormat.KEY_HEIGHT);

                                    // The full buffer size, which can include padding beyond the
                                    // crop.
                                    int width = newFormat.getInteger(MediaFormat.KEY_WIDTH);
                                    int height = newFormat.getInteger(MediaFormat.KEY_HEIGHT);

                                    int videoWidth = Math.min(cropWidth, width);
                                    int videoHeight = Math.min(cropHeight, height);

                                    // Example: built for 1280x720, with a crop of 1280x720 in a
                                    // 1280x736 buffer. The sizes match, so only a pending first
                                    // report is sent. A real change posts a size-change intent,
                                    // stores the new size and reports it.
                                    if (videoWidth != HardwareVideoDecoder.this.width || videoHeight != HardwareVideoDecoder.this.height) {
                                        final HardwareDecodePlayer playerListener;
                                        if (listenerRef != null && null != (playerListener = listenerRef.get())) {
                                            Intent intent = new Intent("com.tencent.rtmp.video.TXHWVideoDecoder.OnVideoSizeChange");
                                            intent.putExtra("streamUrl", streamUrl);
                                            intent.putExtra("width", videoWidth);
                                            intent.putExtra("height", videoHeight);
                                            playerListener.postIntent(intent);
                                        }

                                        HardwareVideoDecoder.this.width = videoWidth;
                                        HardwareVideoDecoder.this.height = videoHeight;

                                        TXRtmpApi.notifyVideoResolution(streamUrl, videoWidth, videoHeight);
                                    } else {
                                        if (pendingResolutionNotify) {
                                            pendingResolutionNotify = false;
                                            TXRtmpApi.notifyVideoResolution(streamUrl, videoWidth, videoHeight);
                                        }
                                    }
                                } else {
                                    TXLog.e("TXHWVideoDecoder",
                                            "unexpected result from decoder.dequeueOutputBuffer: " + outputBufferIndex);
                                }
                            } while (false);


                            // No frame was removed in this pass, so the codec is not taking input;
                            // the remaining frames wait for later decodeFrame calls.
                            if (currentPendingCount == pendingBuffers.size()) {
                                break;
                            }
                        }

                        // Caps the backlog: once 100 or more frames are held, every one is
                        // reported consumed individually and the list is emptied.
                        int size = pendingBuffers.size();
                        if (size >= 100) {
                            for (int i = 0; i < size; i++) {
                                TXRtmpApi.notifyVideoFrameConsumed(streamUrl, 1);
                            }

                            TXLog.e("TXHWVideoDecoder", "clear buffer list, size = " + size);
                            pendingBuffers.clear();
                        }
                    } else {
                        TXRtmpApi.notifyVideoFrameConsumed(streamUrl, 1);
                    }
                } catch (Exception exception) {
                    TXLog.e("TXHWVideoDecoder", "doDecode exception: " + exception.toString());
                    // The failed codec is released and the key-frame gate re-armed; the next
                    // decodeFrame starts a fresh codec, which waits for a key frame.
                    try {
                        codec.release();
                    } catch (Exception releaseException) {
                        releaseException.printStackTrace();
                    }
                    codec = null;
                    keyFrameReceived = false;
                    // All frames owed, in the codec and in the list, are handed back in one
                    // notice, as on release.
                    TXRtmpApi.notifyVideoFrameConsumed(streamUrl, pendingFrameCount + pendingBuffers.size());
                    pendingFrameCount = 0;
                    pendingBuffers.clear();
                    exception.printStackTrace();
                }
            }
        });
    }
}

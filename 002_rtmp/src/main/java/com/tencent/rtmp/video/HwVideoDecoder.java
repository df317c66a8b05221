/*
 * Feeds encoded video frames, by default video/avc, into a hardware MediaCodec decoder that
 * renders straight to a Surface. It reports consumed-frame, first-frame, resolution and stutter
 * events to TXRtmpApi. Every public method posts a Runnable to one HandlerThread, so the codec and
 * the fields change only on that thread and in call order. A codec exists only after setSurface or
 * setSurfaceTexture supplies a surface; until then, frames collect in pendingFrames from the first
 * key frame on. stop must come last: it releases the codec and quits the thread's looper.
 */
package com.tencent.rtmp.video;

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
import com.tencent.rtmp.VideoSizeTracker;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class HwVideoDecoder {
	/**
	 * Reused for every dequeueOutputBuffer call; only its flags are read.
	 */
	private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	private HandlerThread decodeThread;
	private Handler handler = null;
	private MediaCodec codec = null;
	/**
	 * Frames accepted but not yet copied into a codec input buffer, oldest first.
	 */
	private ArrayList<byte[]> pendingFrames = new ArrayList<byte[]>();
	private String mimeType = "video/avc";
	private String streamId;
	/**
	 * Size used to configure the codec; setSurfaceTexture and an output format change replace it
	 * with a new size.
	 */
	private int width = 0;
	private int height = 0;
	/**
	 * Wall-clock ms of the last rendered output. 0 means none since the last reset, which makes
	 * the next output count as the first frame.
	 */
	private long lastFrameTime = 0;
	/**
	 * Wall-clock ms of the last stutter report, or of the first output while no report has been
	 * made; 0 blocks the stutter event.
	 */
	private long lastBlockTime = 0;
	/**
	 * True after a successful start, or after one failed start has sent event 2106. That event
	 * therefore goes out once until setSurface or setSurfaceTexture clears this flag.
	 */
	private boolean decoderReady = false;
	private boolean resolutionPending = true;
	/**
	 * Frames with flag != 0 are dropped until a frame with flag 0 arrives, which the code treats
	 * as a key frame.
	 */
	private boolean keyFrameSeen = false;
	/**
	 * Frames queued into the codec whose output has not yet been taken; added to the consumed
	 * count when the codec is torn down.
	 */
	private int queuedFrames = 0;
	private Surface surface = null;

	public HwVideoDecoder() {
		try {
			surface = null;
			// 1280x720 is only the configure size until a texture size or an output format
			// replaces it.
			width = 1280;
			height = 720;
			decodeThread = new HandlerThread("TXHWVideoDecoder");
			decodeThread.start();
			TXLog.w("TXHWVideoDecoder", "create decoder thread");
			handler = new Handler(decodeThread.getLooper());
			decoderReady = false;
			// The surface is still null here, so this first posted init only logs and returns
			// without a codec.
			postInitDecoder();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posted rather than set directly, so the id changes in order with the decode and teardown
	 * runnables that read it.
	 */
	public final void setStreamId(final String streamId) {
		handler.post(new Runnable() {
			public final void run() {
				HwVideoDecoder.this.streamId = streamId;
			}
		});
	}

	/**
	 * Creates, configures and starts the codec on the decode thread, but only when no codec exists
	 * and a surface is set. A failed start releases any half-built codec. While decoderReady is
	 * false, it also sends event 2106, whose text says hardware decoding failed to start and
	 * software decoding is used.
	 */
	private void postInitDecoder() {
		handler.post(new Runnable() {
			public final void run() {
				try {
					if(codec != null || surface == null){
						TXLog.e("TXHWVideoDecoder", "init decoder error, can not init for decoder="+codec+",surface="+surface);
						return;
					}
					MediaFormat mediaformat = MediaFormat.createVideoFormat(mimeType, width, height);
					codec = MediaCodec.createDecoderByType(mimeType);
					codec.configure(mediaformat, surface, null, 0);
					TXLog.w("TXHWVideoDecoder", "config decoder sucess");
					// 1 is MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT.
					codec.setVideoScalingMode(1);
					TXLog.w("TXHWVideoDecoder", "set decoder scalingmod sucess");
					codec.start();
					TXLog.w("TXHWVideoDecoder", "vrender start decoder sucess");
					decoderReady = true;
				} catch (Exception exception) {
					TXLog.e("TXHWVideoDecoder", "vrender init decoder exception: " + exception.toString());
					if (codec != null) {
						codec.release();
					}
					codec = null;
					exception.printStackTrace();
					if (!decoderReady && streamId != null) {
						decoderReady = true;
						Bundle bundle = new Bundle();
						bundle.putString("EVT_DESCRIPTION", "step3：硬解启动失败，采用软解");
						TXRtmpApi.onPushEvent(streamId, false, 2106, bundle);
					}
				}
			}
		});
	}

	/**
	 * Posts two runnables on the same queue, so the teardown runs before the looper quits and
	 * after every earlier decode. Frames inside the codec and those still pending are reported
	 * consumed in one call, and the key-frame gate and first-frame state are re-armed. When no
	 * codec exists, the teardown does nothing.
	 */
	public final void stop() {
		handler.post(new Runnable() {
			public final void run() {
				if (codec != null) {
					try {
						codec.stop();
						TXLog.w("TXHWVideoDecoder", "stop decoder sucess");
					} catch (Exception e) {
						TXLog.e("TXHWVideoDecoder", "stop decoder Exception: " + e.toString());
						e.printStackTrace();
					} finally {
						try {
							codec.release();
							TXLog.w("TXHWVideoDecoder", "release decoder sucess");
						} catch (Exception exception) {
							TXLog.e("TXHWVideoDecoder", "release decoder exception: " + exception.toString());
							exception.printStackTrace();
						} finally {
							codec = null;
						}
					}
					lastFrameTime = 0;
					resolutionPending = true;
					keyFrameSeen = false;
					TXRtmpApi.notifyVideoFrameConsumed(streamId, (queuedFrames + pendingFrames.size()));
					queuedFrames = 0;
					pendingFrames.clear();
				}
			}
		});
		handler.post(new Runnable() {
			public final void run() {
				try {
					// Runs on the decode thread, so myLooper is that thread's looper; quitting it
					// ends the thread.
					Looper.myLooper().quit();
					TXLog.w("TXHWVideoDecoder", "quit decoder thread");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Tears down any current codec the same way stop does. It then wraps the texture in a new
	 * Surface and starts a codec at the given width and height.
	 */
	public final void setSurfaceTexture(final SurfaceTexture surfaceTexture, final int width, final int height) {
		handler.post(new Runnable() {
			public final void run() {
				if (codec != null) {
					try {
						codec.stop();
						TXLog.w("TXHWVideoDecoder", "stop decoder sucess");
					} catch (Exception e) {
						TXLog.e("TXHWVideoDecoder", "stop decoder Exception: " + e.toString());
						e.printStackTrace();
					} finally {
						try {
							codec.release();
							TXLog.w("TXHWVideoDecoder", "release decoder sucess");
						} catch (Exception exception) {
							TXLog.e("TXHWVideoDecoder", "release decoder exception: " + exception.toString());
							exception.printStackTrace();
						} finally {
							codec = null;
						}
					}
					lastFrameTime = 0;
					resolutionPending = true;
					keyFrameSeen = false;
					TXRtmpApi.notifyVideoFrameConsumed(streamId, (queuedFrames + pendingFrames.size()));
					queuedFrames = 0;
					pendingFrames.clear();
				}

				HwVideoDecoder.this.width = width;
				HwVideoDecoder.this.height = height;
				// Cleared before the restart so that a failed start here can send event 2106
				// again.
				decoderReady = false;
				surface = new Surface(surfaceTexture);
				try {
					if(codec != null || surface == null){
						TXLog.e("TXHWVideoDecoder", "init decoder error, can not init for decoder="+codec+",surface="+surface);
						return;
					}
					MediaFormat mediaformat = MediaFormat.createVideoFormat(mimeType, width, height);
					codec = MediaCodec.createDecoderByType(mimeType);
					codec.configure(mediaformat, surface, null, 0);
					TXLog.w("TXHWVideoDecoder", "config decoder sucess");
					codec.setVideoScalingMode(1);
					TXLog.w("TXHWVideoDecoder", "set decoder scalingmod sucess");
					codec.start();
					TXLog.w("TXHWVideoDecoder", "vrender start decoder sucess");
					decoderReady = true;
				} catch (Exception exception) {
					TXLog.e("TXHWVideoDecoder", "vrender init decoder exception: " + exception.toString());
					if (codec != null) {
						codec.release();
					}
					codec = null;
					exception.printStackTrace();
					if (!decoderReady && streamId != null) {
						decoderReady = true;
						Bundle bundle = new Bundle();
						bundle.putString("EVT_DESCRIPTION", "step3：硬解启动失败，采用软解");
						TXRtmpApi.onPushEvent(streamId, false, 2106, bundle);
					}
				}
			}
		});
	}

	/**
	 * Same teardown and restart as setSurfaceTexture, but keeps the current width and height. A
	 * null surface leaves no codec, and later frames collect in pendingFrames.
	 */
	public final void setSurface(final Surface newSurface) {
		handler.post(new Runnable() {
			public final void run() {
				if (codec != null) {
					try {
						codec.stop();
						TXLog.w("TXHWVideoDecoder", "stop decoder sucess");
					} catch (Exception e) {
						TXLog.e("TXHWVideoDecoder", "stop decoder Exception: " + e.toString());
						e.printStackTrace();
					} finally {
						try {
							codec.release();
							TXLog.w("TXHWVideoDecoder", "release decoder sucess");
						} catch (Exception exception) {
							TXLog.e("TXHWVideoDecoder", "release decoder exception: " + exception.toString());
							exception.printStackTrace();
						} finally {
							codec = null;
						}
					}
					lastFrameTime = 0;
					resolutionPending = true;
					keyFrameSeen = false;
					TXRtmpApi.notifyVideoFrameConsumed(streamId, (queuedFrames + pendingFrames.size()));
					queuedFrames = 0;
					pendingFrames.clear();
				}
				decoderReady = false;
				surface = newSurface;
				try {
					if(codec != null || surface == null){
						TXLog.e("TXHWVideoDecoder", "init decoder error, can not init for decoder="+codec+",surface="+surface);
						return;
					}
					MediaFormat mediaformat = MediaFormat.createVideoFormat(mimeType, width, height);
					codec = MediaCodec.createDecoderByType(mimeType);
					codec.configure(mediaformat, surface, null, 0);
					TXLog.w("TXHWVideoDecoder", "config decoder sucess");
					codec.setVideoScalingMode(1);
					TXLog.w("TXHWVideoDecoder", "set decoder scalingmod sucess");
					codec.start();
					TXLog.w("TXHWVideoDecoder", "vrender start decoder sucess");
					decoderReady = true;
				} catch (Exception exception) {
					TXLog.e("TXHWVideoDecoder", "vrender init decoder exception: " + exception.toString());
					if (codec != null) {
						codec.release();
					}
					codec = null;
					exception.printStackTrace();
					if (!decoderReady && streamId != null) {
						decoderReady = true;
						Bundle bundle = new Bundle();
						bundle.putString("EVT_DESCRIPTION", "step3：硬解启动失败，采用软解");
						TXRtmpApi.onPushEvent(streamId, false, 2106, bundle);
					}
				}
			}
		});
	}

	/**
	 * With lastBlockTime 0, the next output frame cannot raise the stutter event, and it restarts
	 * the 2-second window from its own time.
	 */
	public final void resetBlockTime() {
		handler.post(new Runnable() {
			public final void run() {
				lastBlockTime = 0;
			}
		});
	}

	/**
	 * After a seek the stream restarts: frames are decoded again only from the next key frame.
	 */
	public final void reset() {
		// lastFrameTime 0 makes the next rendered frame count as a first frame again, which
		// re-sends the first-frame events. resolutionPending lets the resolution be reported once
		// more.
		handler.post(new Runnable() {
			public final void run() {
				lastFrameTime = 0;
				resolutionPending = true;
				keyFrameSeen = false;
			}
		});
	}

	/**
	 * Called from any thread. The codec check here reads the field outside the decode thread and
	 * only decides whether to post an init ahead of the frame. postInitDecoder skips the init when
	 * a codec already exists.
	 */
	public final void decode(final byte[] frame, final int flag) {		
		if(codec == null){
			postInitDecoder();
		}
		
		handler.post(new Runnable() {
			public final void run() {
				try {					
					if (codec == null) {
						// Without a codec, a key frame discards the frames buffered so far,
						// reports them consumed and starts a new buffer with itself. Non-key
						// frames before any key frame are dropped.
						if (flag == 0) {							
							TXRtmpApi.notifyVideoFrameConsumed(streamId, pendingFrames.size());
							TXLog.e("TXHWVideoDecoder", "mHWVideoDecoder is null, drop " + pendingFrames.size() + " video frames");
							pendingFrames.clear();
						}
						if (!keyFrameSeen && flag != 0) {
							TXLog.e("TXHWVideoDecoder", "vrender Android硬件解码，未收到关键帧");
							TXRtmpApi.notifyVideoFrameConsumed(streamId, 1);
						} else {
							if (!keyFrameSeen) {
								TXLog.d("TXHWVideoDecoder", "vrender Android硬件解码，收到关键帧");
								keyFrameSeen = true;
							}
							pendingFrames.add(frame);
						}
						return;		
					}
					
					// The same key-frame gate applies when a codec exists; each dropped frame is
					// reported consumed at once.
					if(!keyFrameSeen && flag != 0){
						TXLog.e("TXHWVideoDecoder", "vrender Android硬件解码，未收到关键帧");
						TXRtmpApi.notifyVideoFrameConsumed(streamId, 1);
						return;
					}else{
						if(!keyFrameSeen){
							TXLog.d("TXHWVideoDecoder", "vrender Android硬件解码，收到关键帧");
							keyFrameSeen = true;
						}
					}
					
					pendingFrames.add(frame);
					// Each pass queues at most the head frame and takes at most one output buffer.
					// Frames therefore drain only while input buffers free up within the 10 ms
					// timeouts.
					while (false == pendingFrames.isEmpty()) {
						int size = pendingFrames.size();
						if(codec == null){							
							TXLog.e("TXHWVideoDecoder", "null decoder");
							break;
						}else if(pendingFrames.isEmpty()){
							TXLog.e("TXHWVideoDecoder", "empty buffer list");
							break;
						}else{
							byte[] byBuffer = pendingFrames.get(0);
							// Null or empty frames are removed without being reported consumed and
							// without using an input buffer.
							if(byBuffer == null || byBuffer.length == 0){
								TXLog.e("TXHWVideoDecoder", "empty buffer");
								pendingFrames.remove(0);
								continue;
							}else{
								ByteBuffer[] inputBuffers = codec.getInputBuffers();
								if (inputBuffers == null || inputBuffers.length == 0) {
									TXLog.e("TXHWVideoDecoder", "getInputBuffers failed");
									break;
								} else {
									// The -10000 start value stays if dequeue throws; being
									// negative, it takes the not-available branch.
									int index = -10000;
									try {
										index = codec.dequeueInputBuffer(10000);
									} catch (Exception exception) {
										TXLog.e("TXHWVideoDecoder", "dequeueInputBuffer Exception!! " + exception);
									}

									if (index >= 0) {
										ByteBuffer buffer = inputBuffers[index];
										// The frame must fit the buffer's remaining space.
										// Otherwise put throws, and the outer catch releases the
										// codec. The presentation time is the current monotonic
										// time in microseconds, not a stream timestamp.
										buffer.put(byBuffer);
										codec.queueInputBuffer(index, 0, byBuffer.length, (System.nanoTime() / 1000L), 0);
										pendingFrames.remove(0);
										queuedFrames += 1;
										if (lastFrameTime == 0) TXLog.w("TXHWVideoDecoder", "input buffer available, dequeueInputBuffer index: " + index);
									} else {
										TXLog.w("TXHWVideoDecoder", "input buffer not available, dequeueInputBuffer failed");
									}

									// A throwing dequeueOutputBuffer leaves -10000, which matches
									// none of the INFO_ codes and lands in the unexpected-result
									// branch.
									int outIndex = -10000;
									try {
										outIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
									} catch (Exception exception1) {
										exception1.printStackTrace();
										TXLog.e("TXHWVideoDecoder", "dequeueOutputBuffer exception!!" + exception1);
									}

									if (outIndex >= 0) {
										// true renders the buffer to the configured surface; no
										// bytes are read back.
										codec.releaseOutputBuffer(outIndex, true);
										if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) TXLog.d("TXHWVideoDecoder", "output EOS");

										// lastFrameTime 0 marks the first output since
										// construction or a reset. That output reports the first
										// I-frame and stream-begin events and, if still pending,
										// the configured resolution.
										if (lastFrameTime == 0) {
											TXLog.w("TXHWVideoDecoder", "decode first frame sucess");
											TXRtmpApi.reportDecodeFirstIFrameEvt(streamId);
											TXRtmpApi.reportVideoStreamBeginEvt(streamId);
											if (resolutionPending) {
												resolutionPending = false;
												TXRtmpApi.notifyVideoResolution(streamId, width, height);
											}
										}

										long nowtime = System.currentTimeMillis();
										if (lastFrameTime > 0) {
											// A stutter event needs a gap over 1000 ms since the
											// last output, over 2000 ms since the last report, and
											// a non-zero lastBlockTime. For example, lastFrameTime
											// 10000, lastBlockTime 8000 and now 11200 give a 1200
											// ms gap and 3200 ms since the last report. Event 2105
											// is then sent, and lastBlockTime becomes 11200.
											if (nowtime > (lastFrameTime + 1000) && (nowtime > (lastBlockTime + 2000)) && lastBlockTime != 0) {
												TXLog.e("TXHWVideoDecoder", "frame interval[" + (nowtime - lastFrameTime) + "] > 1000");
												Bundle bundle = new Bundle();
												int gap = (int) (nowtime - lastFrameTime);
												bundle.putString("EVT_DESCRIPTION", "step3：当前视频播放出现卡顿" + (nowtime - lastFrameTime) + "ms");
												TXRtmpApi.onPushEvent(streamId, false, 2105, bundle);
												lastBlockTime = nowtime;
												TXRtmpApi.reportVideoStreamBlockEvt(streamId, gap);
											}

											// Any gap over 500 ms is also reported as block time,
											// without the 2-second limit, so a 1200 ms gap reports
											// both events.
											if (nowtime > (lastFrameTime + 500)) {
												int block = (int) (nowtime - lastFrameTime);
												TXRtmpApi.reportVideoStreamBlockTimeEvt(streamId, block);
											}
										}

										// Seeds lastBlockTime on the first output, so a stutter in
										// the next 2 seconds is not reported.
										if (lastBlockTime == 0) lastBlockTime = nowtime;
										lastFrameTime = nowtime;
										// Each output counts as one consumed frame; queuedFrames
										// never goes below zero.
										if (queuedFrames > 0) queuedFrames--;
										TXRtmpApi.notifyVideoFrameConsumed(streamId, 1);
									} else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
										TXLog.d("TXHWVideoDecoder", "no output from decoder available");
									} else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
										TXLog.d("TXHWVideoDecoder", "decoder output buffers changed");
									} else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
										MediaFormat format = codec.getOutputFormat();
										TXLog.d("TXHWVideoDecoder", "decoder output format changed: " + format);
										// Crop bounds are inclusive, hence +1. For example,
										// crop-left 0 and crop-right 1279 give 1280. A format
										// without crop keys gives its whole width and height.
										int crop_width = format.containsKey("crop-right") ? Math.abs(format.getInteger("crop-right") - format.getInteger("crop-left")) + 1 : format.getInteger("width");
										int crop_height = format.containsKey("crop-bottom") ? Math.abs(format.getInteger("crop-bottom") - format.getInteger("crop-top")) + 1 : format.getInteger("height");
										int raw_width = format.getInteger("width");
										int raw_height = format.getInteger("height");
										// The smaller of the crop size and the raw size is kept.
										// For example, width 1920 and height 1088 with crop-top 0
										// and crop-bottom 1079 give 1920x1080. An unchanged size
										// reports the resolution if it is still pending. A new
										// size replaces width and height and goes to
										// VideoSizeTracker, and resolutionPending is left as it
										// is.
										int captureVideoWidth = Math.min(crop_width, raw_width);
										int captureVideoHeight = Math.min(crop_height, raw_height);
										if (captureVideoWidth == width && captureVideoHeight == height) {
											if (resolutionPending) {
												resolutionPending = false;
												TXRtmpApi.notifyVideoResolution(streamId, captureVideoWidth, captureVideoHeight);
											}
										} else {
											width = captureVideoWidth;
											height = captureVideoHeight;
											VideoSizeTracker.notifyVideoSizeChanged(streamId, width, height);
										}
									} else {
										TXLog.e("TXHWVideoDecoder", "unexpected result from decoder.dequeueOutputBuffer: " + outIndex);
									}

									// stop once a pass could not take a frame from the pending list
									if (size == pendingFrames.size()) {
										break;
									}
								}
							}
						}
					}

					// At 100 or more undecoded frames the whole list is dropped, with one consumed
					// notice per frame.
					int bufferSize = pendingFrames.size();
					if (bufferSize >= 100) {
						for (int i = 0; i < bufferSize; i++) {
							TXRtmpApi.notifyVideoFrameConsumed(streamId, 1);
						}
						TXLog.e("TXHWVideoDecoder", "clear buffer list, size = " + bufferSize);
						pendingFrames.clear();
					}
				} catch (Exception exception2) {
					TXLog.e("TXHWVideoDecoder", "doDecode exception: " + exception2.toString());
					// Any unexpected error releases the codec and re-arms the key-frame gate, so the
					// next decode() posts a new init that starts at a key frame. Every frame still
					// held is reported as consumed.
					if (codec != null) {
						codec.release();
					}
					codec = null;
					keyFrameSeen = false;
					TXRtmpApi.notifyVideoFrameConsumed(streamId, (queuedFrames + pendingFrames.size()));
					queuedFrames = 0;
					pendingFrames.clear();
					exception2.printStackTrace();
				}
			}
		});
	}
}

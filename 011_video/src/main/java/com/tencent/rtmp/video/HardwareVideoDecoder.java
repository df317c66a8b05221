/*
 * Decodes a compressed video stream into a Surface through Android's MediaCodec, running all codec
 * work on one HandlerThread. Public methods post Runnables to that thread, so tasks run in call
 * order. Frames enter pendingBuffers through decodeFrame, are held back until a key frame arrives,
 * and are fed by decodeStep, which makes one input attempt and one output attempt per call. Output
 * timing drives the first-frame events, stall reports and resolution notices. The constructor
 * schedules codec creation first, and release schedules teardown and then ends the thread.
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
import com.tencent.rtmp.player.VideoEventListener;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class HardwareVideoDecoder {
	/**
	 * Reused by every dequeueOutputBuffer call; it is read only on the decoder thread, straight
	 * after each dequeue.
	 */
	private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	private MediaCodec codec = null;
	private String mimeType = "video/avc";
	/**
	 * Held weakly so the decoder does not keep the listener alive; events are skipped once it has
	 * been collected.
	 */
	private WeakReference<VideoEventListener> playerRef;
	private Surface surface = null;
	private int width = 0;
	private int height = 0;
	private HandlerThread decodeThread;
	private Handler handler = null;
	/**
	 * Zero means no output has been rendered since creation or reset(); decodeStep then takes its
	 * first-frame branch.
	 */
	private long lastFrameTimeMs = 0;
	/**
	 * Zero keeps the 2105 check switched off until decodeStep seeds it with the time of a rendered
	 * frame.
	 */
	private long lastStallTimeMs = 0;
	/**
	 * Frames waiting for a codec input buffer, oldest first; decodeFrame clears the list once it
	 * reaches 100 entries.
	 */
	private ArrayList<byte[]> pendingBuffers = new ArrayList<byte[]>();
	private String streamUrl;
	/**
	 * Set after a successful start, and also set on the failure path so the fallback event is sent
	 * at most once.
	 */
	private boolean started = false;
	private boolean resolutionPending = true;
	/**
	 * Gate that makes decodeFrame drop frames until one with type 0 arrives; it is re-armed
	 * whenever the codec is rebuilt.
	 */
	private boolean keyFrameReceived = false;

	/**
	 * Exceptions here are only printed. The codec is not built in this call; it is created later
	 * by the task that initCodec posts.
	 */
	public HardwareVideoDecoder(VideoEventListener player, Surface surface, int w, int h) {
		try {
			this.playerRef = new WeakReference<VideoEventListener>(player);
			this.surface = surface;
			this.width = w;
			this.height = h;
			decodeThread = new HandlerThread("TXHWVideoDecoder");
			decodeThread.start();
			TXLog.w("TXHWVideoDecoder", "create decoder thread");
			handler = new Handler(decodeThread.getLooper());

			initCodec();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The constructor's createCodec task is queued before this one, so that first attempt still
	 * sees a null streamUrl and sends no failure event.
	 */
	public final void setStreamUrl(final String streamUrl) {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				HardwareVideoDecoder.this.streamUrl = streamUrl;
			}
		});
	}

	private void initCodec() {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				createCodec();
			}
		});
	}

	/**
	 * Runs on the decoder thread. It returns early when a codec already exists or the surface is
	 * missing or invalid, so repeated scheduling builds at most one codec.
	 */
	private void createCodec() {
		try {
			if (codec != null || surface == null || !surface.isValid()) {
				TXLog.e("TXHWVideoDecoder", "init decoder error, can not init ");
				return;
			}

			// Uses the current width and height, which start as the constructor's values and are
			// later replaced by output-format changes. Configuring with the surface makes output
			// buffers render straight to it.
			MediaFormat mediaformat = MediaFormat.createVideoFormat(mimeType, width, height);
			codec = MediaCodec.createDecoderByType(mimeType);
			codec.configure(mediaformat, surface, null, 0);
			TXLog.w("TXHWVideoDecoder", "config decoder sucess");
			codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
			TXLog.w("TXHWVideoDecoder", "set decoder scalingmod sucess");
			codec.start();
			TXLog.w("TXHWVideoDecoder", "start decoder sucess");
			this.started = true;
		} catch (Exception e) {
			TXLog.e("TXHWVideoDecoder", "init decoder exception: " + e.toString());
			stopCodec();
			e.printStackTrace();

			// Report the hardware decoder failure only once per decoder
			if (!this.started && this.streamUrl != null) {
				this.started = true;
				Bundle param = new Bundle();
				param.putString("EVT_DESCRIPTION", "step3：硬解启动失败，采用软解");
				TXRtmpApi.onPushEvent(this.streamUrl, false, 2106, param);
			}
		}
	}

	/**
	 * Posts two tasks that run in order: the codec is stopped and the surface released before the
	 * looper quits.
	 */
	public final void release() {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				stopCodec();
				if (surface != null) {
					surface.release();
					surface = null;
				}
			}
		});

		handler.post(new Runnable() {
			@Override
			public final void run() {
				try {
					// Inside the task, myLooper() is the decoder thread's looper, so quitting it
					// ends that thread.
					Looper.myLooper().quit();
					TXLog.w("TXHWVideoDecoder", "quit decoder thread");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The codec is rebuilt for the new surface, so the gate and the queue are reset and the new
	 * codec starts from a key frame.
	 */
	public final void setSurfaceTexture(final SurfaceTexture surfaceTexture) {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				stopCodec();
				HardwareVideoDecoder.this.keyFrameReceived = false;
				HardwareVideoDecoder.this.pendingBuffers.clear();
				if (HardwareVideoDecoder.this.surface != null) {
					HardwareVideoDecoder.this.surface.release();
				}
				HardwareVideoDecoder.this.surface = new Surface(surfaceTexture);
				createCodec();
			}
		});
	}

	/**
	 * Setting this to zero switches off the 2105 check until the next rendered frame seeds it
	 * again.
	 */
	public final void resetStallTimer() {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				HardwareVideoDecoder.this.lastStallTimeMs = 0L;
			}
		});
	}

	/**
	 * The next rendered output is treated as a first frame again, re-sending its events and the
	 * resolution notice.
	 */
	public final void reset() {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				HardwareVideoDecoder.this.lastFrameTimeMs = 0L;
				HardwareVideoDecoder.this.resolutionPending = true;
				HardwareVideoDecoder.this.keyFrameReceived = false;
			}
		});
	}

	/**
	 * The caller marks key frames with type 0. The frame array is queued as passed, without a
	 * copy.
	 */
	public final void decodeFrame(final byte[] frame, final int type) {
		// Read on the calling thread; when no codec exists, another createCodec task is queued
		// ahead of this frame's task.
		if (codec == null) {
			initCodec();
		}

		handler.post(new Runnable() {
			@Override
			public final void run() {
				try {
					if (codec != null) {
						if (!HardwareVideoDecoder.this.keyFrameReceived) {
							if (type != 0) {
								TXLog.e("TXHWVideoDecoder", "Android硬件解码，未收到关键帧");
								return;
							} else {
								TXLog.d("TXHWVideoDecoder", "Android硬件解码，收到关键帧");
								HardwareVideoDecoder.this.keyFrameReceived = true;
							}
						}
						// Drains the queue while each decodeStep removes a frame. The loop stops
						// once a step removes nothing, for example when no input buffer frees up
						// within 10 ms. With three queued frames where the third times out, the
						// loop exits with one left for the next call.
						pendingBuffers.add(frame);
						while (false == pendingBuffers.isEmpty()) {
							int length = pendingBuffers.size();
							decodeStep();
							if (length == pendingBuffers.size()) {
								break;
							}
						}
						int size = pendingBuffers.size();
						if (size >= 100) {
							TXLog.e("TXHWVideoDecoder", "clear buffer list, size = " + size);
							HardwareVideoDecoder.this.pendingBuffers.clear();
						}
					}
					return;
				} catch (Exception e) {
					TXLog.e("TXHWVideoDecoder", "doDecode exception: " + e.toString());
					// After an exception the codec is released and the key-frame gate re-armed. The
					// next decodeFrame call then schedules a fresh createCodec.
					stopCodec();
					keyFrameReceived = false;
					pendingBuffers.clear();
					e.printStackTrace();
					return;
				}
			}
		});
	}

	/**
	 * Stops and then releases the codec, logging each failure separately. The codec is nulled in
	 * finally so a later createCodec can build a new one even if release throws.
	 */
	private void stopCodec() {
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
				} catch (Exception e) {
					TXLog.e("TXHWVideoDecoder", "release decoder exception: " + e.toString());
					e.printStackTrace();
				} finally {
					codec = null;
				}
			}
		}
	}

	/**
	 * Each call may wait up to 10 ms for input and 10 ms for output (10000 µs each). The head
	 * frame is removed only when it is queued or is empty.
	 */
	private void decodeStep() {
		if (codec == null) {
			TXLog.e("TXHWVideoDecoder", "null decoder");
			return;
		}

		if (pendingBuffers.isEmpty()) {
			TXLog.e("TXHWVideoDecoder", "empty buffer list");
			return;
		}

		byte[] frame = pendingBuffers.get(0);
		if (frame == null || frame.length == 0) {
			TXLog.e("TXHWVideoDecoder", "empty buffer");
			pendingBuffers.remove(0);
			return;
		}

		// The array is indexed by the id that dequeueInputBuffer returns.
		ByteBuffer[] inputBuffers = codec.getInputBuffers();
		if (inputBuffers == null || inputBuffers.length == 0) {
			TXLog.e("TXHWVideoDecoder", "getInputBuffers failed");
			return;
		}

		int input_buffer_id = codec.dequeueInputBuffer(10000);
		if (input_buffer_id >= 0) {
			inputBuffers[input_buffer_id].put(frame);
			// The presentation time is wall-clock time in microseconds from System.nanoTime, not a
			// timestamp from the stream.
			codec.queueInputBuffer(input_buffer_id, 0, frame.length, System.nanoTime() / 1000, 0);
			pendingBuffers.remove(0);

			if (lastFrameTimeMs == 0L) {
				TXLog.w("TXHWVideoDecoder", "input buffer available, dequeueInputBuffer index: " + input_buffer_id);
			}
		} else {
			TXLog.w("TXHWVideoDecoder", "input buffer not available, dequeueInputBuffer failed");
		}

		int ret = codec.dequeueOutputBuffer(bufferInfo, 10000);
		if (ret >= 0) {
			// Renders to the surface only when the buffer holds data; an empty buffer is released
			// without rendering.
			codec.releaseOutputBuffer(ret, bufferInfo.size != 0);
			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				TXLog.d("TXHWVideoDecoder", "output EOS");
			}

			if (lastFrameTimeMs == 0L) {
				TXLog.w("TXHWVideoDecoder", "decode first frame sucess");

				VideoEventListener player = playerRef != null ? playerRef.get() : null;
				if (player != null) {
					Intent intent = new Intent("com.tencent.rtmp.video.TXHWVideoDecoder.OnFirstVideoFrame");
					player.onVideoEvent(intent);
				}

				//播放流程上报：视频流解码完第一个I帧时打点
				TXRtmpApi.reportDecodeFirstIFrameEvt(this.streamUrl);

				//播放流程上报：开始播放视频
				TXRtmpApi.reportVideoStreamBeginEvt(this.streamUrl);

				if (resolutionPending) {
					resolutionPending = false;
					TXRtmpApi.notifyVideoResolution(streamUrl, width, height);
				}
			}

			// Timing is measured when output is rendered, so these gaps include decoder delay as
			// well as network gaps.
			long currentTimeMs = System.currentTimeMillis();
			if (lastFrameTimeMs > 0L) {
				// A stall event (2105) fires only when the gap since the last frame is over 1 s
				// and the last report was over 2 s ago. For example, with lastFrameTimeMs=5000,
				// lastStallTimeMs=3000 and now=6200, the gap of 1200 ms passes both checks. The
				// event never fires while lastStallTimeMs is 0, which resetStallTimer sets and
				// the next frame then seeds with its time.
				if (currentTimeMs > (lastFrameTimeMs + 1000L) && currentTimeMs > (lastStallTimeMs + 2000L) && lastStallTimeMs != 0L) {
					TXLog.e("TXHWVideoDecoder", "frame interval[" + (currentTimeMs - lastFrameTimeMs) + "] > 1000");
					Bundle bundle = new Bundle();
					int stall_time = (int) (currentTimeMs - lastFrameTimeMs);
					bundle.putString("EVT_DESCRIPTION", "step3：当前视频播放出现卡顿" + (currentTimeMs - lastFrameTimeMs) + "ms");
					TXRtmpApi.onPushEvent(streamUrl, false, 2105, bundle);
					lastStallTimeMs = currentTimeMs;

					TXRtmpApi.reportVideoStreamBlockEvt(this.streamUrl, stall_time);
				}

				// The block-time report fires for any gap over 500 ms, with no stall-timer gate. A
				// 700 ms gap sends 700 here but no 2105 event.
				if (currentTimeMs > lastFrameTimeMs + 500) {
					int stallTime = (int) (currentTimeMs - lastFrameTimeMs);
					TXRtmpApi.reportVideoStreamBlockTimeEvt(this.streamUrl, stallTime);
				}
			}

			// Seeding the stall timer with the first frame's time arms the 2105 check, which can
			// fire only once 2 s have passed since this moment.
			if (lastStallTimeMs == 0L) {
				lastStallTimeMs = currentTimeMs;
			}

			lastFrameTimeMs = currentTimeMs;
		} else if (ret == MediaCodec.INFO_TRY_AGAIN_LATER) {
			TXLog.d("TXHWVideoDecoder", "no output from decoder available");
		} else if (ret == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			TXLog.d("TXHWVideoDecoder", "decoder output buffers changed");
		} else if (ret == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			MediaFormat newFormat = codec.getOutputFormat();
			TXLog.d("TXHWVideoDecoder", "decoder output format changed: " + newFormat);

			// Crop bounds are inclusive, hence the +1. For example, left=0 and right=1279 give
			// 1280. Taking the min with KEY_WIDTH/KEY_HEIGHT drops any padding the codec adds to
			// the buffer size. A format without crop keys gives its whole width and height.
			int cropw = newFormat.containsKey(MediaFormat.KEY_CROP_RIGHT) ? Math.abs(newFormat.getInteger(MediaFormat.KEY_CROP_RIGHT) - newFormat.getInteger(MediaFormat.KEY_CROP_LEFT)) + 1 : newFormat.getInteger(MediaFormat.KEY_WIDTH);
			int croph = newFormat.containsKey(MediaFormat.KEY_CROP_BOTTOM) ? Math.abs(newFormat.getInteger(MediaFormat.KEY_CROP_BOTTOM) - newFormat.getInteger(MediaFormat.KEY_CROP_TOP)) + 1 : newFormat.getInteger(MediaFormat.KEY_HEIGHT);
			int neww = newFormat.getInteger(MediaFormat.KEY_WIDTH);
			int newh = newFormat.getInteger(MediaFormat.KEY_HEIGHT);

			int min_w = Math.min(cropw, neww);
			int min_h = Math.min(croph, newh);
			// A new size updates the fields and notifies the listener and the API. An unchanged
			// size still sends one notice while resolutionPending is set.
			if (min_w != this.width || min_h != this.height) {
				VideoEventListener player = playerRef != null ? playerRef.get() : null;
				if (player != null) {
					Intent intent = new Intent("com.tencent.rtmp.video.TXHWVideoDecoder.OnVideoSizeChange");
					intent.putExtra("streamUrl", streamUrl);
					intent.putExtra("width", min_w);
					intent.putExtra("height", min_h);
					player.onVideoEvent(intent);
				}

				width = min_w;
				height = min_h;
				TXRtmpApi.notifyVideoResolution(streamUrl, min_w, min_h);
			} else if (resolutionPending) {
				resolutionPending = false;
				TXRtmpApi.notifyVideoResolution(streamUrl, min_w, min_h);
			}
		} else {
			TXLog.e("TXHWVideoDecoder", "unexpected result from decoder.dequeueOutputBuffer: " + ret);
		}
	}
}

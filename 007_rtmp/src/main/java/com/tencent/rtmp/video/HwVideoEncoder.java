/*
 * Turns screen capture, or RGBA and YUV frames pushed by the caller, into an H.264 stream for
 * TXRtmpApi. startEncoder sets up the codec for surface input and builds the renderer and the two
 * screen surfaces asynchronously, handing the surfaces to SurfaceCallback; a self-reposting
 * FrameTicker then renders at the current frame rate while content is marked dirty. DrainLoop
 * copies each encoded packet out, keeps SPS/PPS and puts them in front of every IDR frame, and
 * sends packets while publishing with millisecond timestamps relative to the first one sent. Most
 * setters post to the GL thread and act only between startEncoder and stopEncoder; setBitrateRange
 * should come before setBitrate, whose clamp uses the range.
 */
package com.tencent.rtmp.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * H.264 encoder fed through GL. Two screen SurfaceTextures plus raw RGBA/YUV frames are
 * drawn by a GlRenderer into the codec's input surface on a GL HandlerThread. A separate thread
 * drains encoded output to TXRtmpApi.
 */
public class HwVideoEncoder implements SurfaceTexture.OnFrameAvailableListener
{
	private static final String TAG = HwVideoEncoder.class.getSimpleName();

	/**
	 * Called once per startEncoder on the GL thread, after both surfaces exist; until then the
	 * surface getters return null.
	 */
	public interface SurfaceCallback {
		void onSurfacesReady(Surface screenSurface, Surface turnedScreenSurface);
	}

	/**
	 * Time of the last pushed frame or setRawMode call; in raw mode the ticker stops rendering
	 * once it is 1000 ms old.
	 */
	private long       lastInputTimeMs;
	/**
	 * Pacing state for FrameTicker: frameCount counts elapsed frame slots, whether or not anything
	 * was drawn, and startNanos holds the System.nanoTime of the first slot, with 0 meaning the
	 * clock restarts on the next tick.
	 */
	long               frameCount            = 0;
	long               startNanos            = 0;
	long               lastOrientationCheckMs = 0;
	
	private GlRenderer  renderer             = null;
	/**
	 * Presentation time in µs of the first packet sent while publishing; 0 means not yet set.
	 */
	public   long       basePts              = 0;
	private MediaCodec  encoder              = null;
	private MediaFormat outputFormat         = null;
	final   private String			mimeType = "video/avc";
	public  int       bitrateKbps            = 0;
	public  int       maxBitrate             = 0;
	public  int       minBitrate             = 0;
	/**
	 * Per-packet tags sent to TXRtmpApi: frameType is 0 for an IDR packet and 1 otherwise,
	 * idrCount counts IDR packets since start, and frameIndex numbers packets within the current
	 * IDR group, from 0 at the IDR.
	 */
	private int        frameType             = 0;
	private int        idrCount              = 0;
	private int        frameIndex            = 0;
    private Surface    inputSurface          = null;
    public  int        width                 = 0;
	public  int        height                = 0;
	/**
	 * frameRate is the startEncoder rate, targetFps the raw-mode rate, and currentFps whichever of
	 * them applyFrameRate chose for pacing.
	 */
	private int        frameRate             = 30;
	private int        currentFps            = 30;
	private int        targetFps             = 30;
	private DrainLoop	drainLoop			= null;
	private Thread		drainThread			= null;
	private SurfaceTexture	screenTexture	= null;
	private SurfaceTexture	turnedScreenTexture	= null;
	private Surface		screenSurface;
	private Surface		turnedScreenSurface;
	private HandlerThread	glThread		= null;
	private Handler		glHandler			= null;
	/**
	 * Set by stopEncoder so the ticker stops re-posting itself.
	 */
	private boolean		stopped				= false;
	/**
	 * Whether there is content to encode; the ticker renders only while it is true.
	 */
	private boolean		frameDirty			= false;
	private boolean		rawMode			= false;
	private SurfaceCallback		surfaceCallback	= null;
	/**
	 * Kept so the anonymous setup Runnable can register this encoder, not itself, as the frame
	 * listener.
	 */
	private HwVideoEncoder		self			= null;
	private Context context = null;

	public HwVideoEncoder(final SurfaceCallback callback) {
		self = this;
		surfaceCallback = callback;

	}

	/**
	 * Posted to the GL thread, so before startEncoder or after stopEncoder the call is dropped;
	 * without a context the ticker never updates rotation.
	 */
	public final void setContext(final Context c) {
		if (null != glHandler) {
			glHandler.post(new Runnable() {
				@Override
				public void run() {
					context = c;
				}
			});
		}
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// In raw mode, screen frames do not mark the picture dirty. Only pushed frames
		// and setRawMode do.
		if(!this.rawMode) {
			frameDirty = true;
		}
		surfaceTexture.updateTexImage();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public final synchronized int startEncoder(int videoEncodeWidth, int videoEncodeHeight, int fps, int bitrate, int gop)
	{
		if (null != encoder) return 0;

		try
		{
			stopped        = false;
			basePts        = 0;
			frameCount     = 0;
			startNanos     = 0;
			frameType      = 0;
			idrCount       = 0;
			frameIndex     = 0;
			width          = videoEncodeWidth;
			height         = videoEncodeHeight;
			frameRate      = fps;
			bitrateKbps    = bitrate;

			outputFormat = MediaFormat.createVideoFormat(mimeType, videoEncodeWidth, videoEncodeHeight);
			outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate * 1000);
			outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
			outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, gop);

			encoder = MediaCodec.createEncoderByType(mimeType);
			encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

			// MediaCodec requires the input surface to be created after configure and before
			// start.
			inputSurface = encoder.createInputSurface();

			glThread = new HandlerThread("GL render thread");
			glThread.start();
			glHandler = new Handler(glThread.getLooper());
			glHandler.post(new Runnable() {
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public void run() {
					renderer = new GlRenderer();
					renderer.init(width, height, inputSurface);
					renderer.setRawMode(rawMode);
					screenTexture = new SurfaceTexture(renderer.getScreenTextureId());
					// The screen buffer is 1280x720 for landscape output and 720x1280 for
					// portrait. The turned screen buffer below uses the opposite orientation.
					screenTexture.setDefaultBufferSize(width > height ? 1280 : 720, width > height ? 720 : 1280);
					screenTexture.setOnFrameAvailableListener(self, glHandler);
					screenSurface = new Surface(screenTexture);

					turnedScreenTexture = new SurfaceTexture(renderer.getTurnedScreenTextureId());
					turnedScreenTexture.setDefaultBufferSize(width > height ? 720 : 1280, width > height ? 1280 : 720);
					turnedScreenTexture.setOnFrameAvailableListener(self, glHandler);
					turnedScreenSurface = new Surface(turnedScreenTexture);

					if (null != surfaceCallback) {
						surfaceCallback.onSurfacesReady(screenSurface, turnedScreenSurface);
					}

					// The first tick waits 1000/(fps+1) ms, which is 32 ms at 30 fps.
					glHandler.postDelayed(new FrameTicker(), 1000 / (currentFps + 1));
				}
			});

			encoder.start();

			// The drain thread starts after encoder.start, so its first getOutputBuffers sees a
			// started codec.
			drainLoop	= new DrainLoop();
			drainThread	= new Thread(drainLoop, "HWVideoEnc2Thread");
			drainThread.start();
		}
		catch (Exception e)
		{
			TXLog.e(TAG, "initEncoder Exception: " + e.toString());
			encoder = null;
			e.printStackTrace();

			return -1;
		}

		return 0;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public final synchronized void stopEncoder()
	{
		try
		{
			frameDirty = false;
			stopped = true;
			if (drainLoop != null)
				drainLoop.stopRequested = true;
			if (glHandler != null) {
				glHandler.post(new Runnable() {
					@Override
					public void run() {
						if (renderer != null)
							renderer.release();
						renderer = null;
					}
				});
			}
			// quitSafely still runs the renderer release posted above, but drops tasks due later,
			// such as the next delayed tick.
			glThread.quitSafely();
			screenTexture = null;
			turnedScreenTexture = null;
			screenSurface = null;
			turnedScreenSurface = null;
			drainLoop = null;
			// The drain thread polls the codec at most 50 ms before it sees the stop request.
			drainThread.join();

			// The codec is stopped only after the drain thread has been joined, so no dequeue is
			// still in progress.
			encoder.stop();
			encoder.release();
			encoder = null;
			// The renderer release posted above is done before a restart makes a new renderer.
			glThread.join();

			drainThread = null;
			glHandler = null;
		}
		catch (Exception e)
		{
			TXLog.e(TAG, "Stop HD264Encoder error" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The value is clamped to [minBitrate, maxBitrate], set through setBitrateRange. If both bounds
	 * are still 0, the result is 0. A live update needs API 19 or later.
	 */
	public final void setBitrate(int bitrateKbps)
	{
		// Example with a 360 to 640 kbps range: a request of 800 becomes 640 and one of 200
		// becomes 360; the codec receives the result in bit/s.
		this.bitrateKbps = bitrateKbps;
		if(this.bitrateKbps < minBitrate){
			this.bitrateKbps = minBitrate;
		}
		if(this.bitrateKbps > maxBitrate){
			this.bitrateKbps = maxBitrate;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && encoder != null)
		{
			Bundle params = new Bundle();
			params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, this.bitrateKbps * 1000);
			encoder.setParameters(params);
			Log.w(TAG, "set BitRate to " + this.bitrateKbps + "kbps");
		}
	}

	/**
	 * Null until the GL setup has run, and again after stopEncoder.
	 */
	public final Surface getScreenSurface(){
		return screenSurface;
	}

	public final Surface getTurnedScreenSurface(){
		return turnedScreenSurface;
	}

	/**
	 * The pixels are copied at once, so the caller may reuse its buffer; drawing happens later on
	 * the GL thread, in order with other posted work. Before startEncoder the frame is dropped,
	 * although frameDirty is still set.
	 */
	public final void encodeFrame(byte[] rgbabuffer, int srcWidth, int srcHeight) {
		frameDirty = true;
		lastInputTimeMs = System.currentTimeMillis();
		FrameTask	task	= new FrameTask();
		task.rgbData = new byte[rgbabuffer.length];
		task.yuvData = null;
		task.width = srcWidth;
		task.height = srcHeight;
		System.arraycopy(rgbabuffer, 0, task.rgbData, 0, rgbabuffer.length);
		if (glHandler != null) {
			glHandler.post(task);
		}
	}

	public final void encodeYuvPlanar(final byte[] yuvBuffer, int srcWidth, int srcHeight){
		encodeYuv(yuvBuffer, srcWidth, srcHeight, 1);
	}

	public final void encodeYuvSemiPlanar(final byte[] yuvBuffer, int srcWidth, int srcHeight){
		encodeYuv(yuvBuffer, srcWidth, srcHeight, 3);
	}

	public final void encodeYuvInterleaved(final byte[] yuvBuffer, int srcWidth, int srcHeight){
		encodeYuv(yuvBuffer, srcWidth, srcHeight, 2);
	}

	/**
	 * The three public YUV entry points differ only in the yuvType code passed on: 1 for planar, 3
	 * for semi-planar, 2 for interleaved.
	 */
	private void encodeYuv(final byte[] yuvBuffer, int srcWidth, int srcHeight, int yuvType){
		try
		{
			frameDirty = true;
			lastInputTimeMs = System.currentTimeMillis();
			FrameTask	task = new FrameTask();
			task.rgbData = null;
			task.yuvData = new byte[yuvBuffer.length];
			task.width = srcWidth;
			task.height = srcHeight;
			task.yuvType = yuvType;
			System.arraycopy(yuvBuffer, 0, task.yuvData, 0, yuvBuffer.length);
			if (glHandler != null)
				glHandler.post(task);
		}
		catch(Exception e)
		{
			TXLog.e(TAG, "encodeYUV exception:" + e.toString());
		}
	}

	/**
	 * Runs on the GL thread and re-posts itself every 1 ms until stopped; each run checks
	 * orientation at most once per second and renders when a frame slot is due.
	 */
	private final class FrameTicker implements Runnable {

		@Override
		public void run() {
			if (System.currentTimeMillis() - lastOrientationCheckMs >= 1000) {
				lastOrientationCheckMs = System.currentTimeMillis();
				if (context != null && renderer != null) {
					int orientation = context.getResources().getConfiguration().orientation;
					if (rawMode) {
						renderer.setRotation(0);
					} else {
						// Rotation 1 is chosen when the device orientation and the output shape
						// disagree, as with a 1280x720 output on a portrait device. Raw frames are
						// never rotated, and other orientation values leave the rotation
						// unchanged.
						if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							renderer.setRotation(((width < height) ? 0 : 1));
						} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
							renderer.setRotation(((width < height) ? 1 : 0));
						}
					}
				}
			}

			long wallTimeNanos = System.nanoTime() - startNanos;
			// Slot n is due once n/currentFps seconds have passed since the first slot, so at 30
			// fps slot 2 is due at 66.6 ms. On the first tick startNanos is 0, so the test passes
			// and startNanos takes the current nanoTime.
			if (wallTimeNanos >= frameCount * 1000L * 1000L * 1000L / currentFps) {
				if (startNanos == 0)
					startNanos = wallTimeNanos;
				frameCount++;
				// Outside raw mode nothing but stopEncoder clears frameDirty, so after the first
				// screen frame the last picture is rendered again at every due slot.
				if (frameDirty && renderer != null) {
					renderer.render(textureMatrix, System.nanoTime());
					if(rawMode){
						// In raw mode, rendering stops after 1 s with no pushed input, so the
						// last frame is not re-encoded forever.
						if(System.currentTimeMillis() - lastInputTimeMs >= 1000){// no new input for a second
							frameDirty = false;
						}
					}
				}
			}

			if (!stopped && glHandler != null) {
				glHandler.postDelayed(new FrameTicker(), 1);
			}
		}
	}

	/**
	 * One copied frame, drawn on the GL thread; callers fill exactly one of rgbData and yuvData.
	 */
	private final class FrameTask implements Runnable {
		byte[] rgbData;
		byte[] yuvData;
		int width;
		int height;
		int yuvType;

		@Override
		public void run() {
			if (renderer != null) {
				if (rgbData != null) {
					renderer.drawRgba(rgbData, width, height);
				}
				if (yuvData != null)
					renderer.drawYuv(yuvData, width, height, yuvType);
			}
		}
	}

	/**
	 * Identity matrix passed to every render call; no shown code changes it.
	 */
	private float[] textureMatrix = {
			1, 0, 0, 0,
			0, 1, 0, 0,
			0, 0, 1, 0,
			0, 0, 0, 1
	};

	/**
	 * The GL part switches the renderer and draws a 20x20 all-zero picture, 400 pixels at four
	 * bytes each, and marks it dirty so the next due slot encodes it. The caller-thread part
	 * restarts the 1 s input timeout and picks the pacing rate again.
	 */
	public final void setRawMode(final boolean raw){

		if(null != glHandler) {
			glHandler.post(new Runnable() {
				@Override
				public void run() {
					if (renderer != null) {
						renderer.setRawMode(raw);
						frameDirty = true;
						byte[] cover = new byte[1600];
						Arrays.fill(cover, (byte) 0);
						renderer.drawRgba(cover, 20, 20);
					}
				}
			});
		}

		lastInputTimeMs = System.currentTimeMillis();
		rawMode = raw;
		applyFrameRate();
	}

	/**
	 * Affects pacing only while raw mode is on; otherwise the value is just stored.
	 */
	public final void setTargetFps(int fps) {
		targetFps = fps;
		applyFrameRate();
	}

	public final void setWatermark(final Bitmap watermark,final int offX,final int offY) {
		if (null != glHandler) {
			glHandler.post(new Runnable() {
				@Override
				public void run() {
					if (renderer != null)
						renderer.setWatermark(watermark, offX, offY);
				}
			});
		}
	}

	/**
	 * Raw mode uses targetFps and otherwise the fps given to startEncoder. A rate change
	 * restarts the pacing clock so frames are not bunched or skipped.
	 */
	private void applyFrameRate() {
		// Example: started at 30 fps with targetFps 15, entering raw mode moves currentFps from 30
		// to 15, and leaving it goes back to 30.
		int oldFps = currentFps;
		if (rawMode)
			currentFps = targetFps;
		else
			currentFps = frameRate;

		if (oldFps != currentFps) {
			frameCount = 0;
			startNanos = 0;
		}
	}

	/**
	 * The larger value becomes the maximum bitrate in kbps and the smaller one the minimum, in
	 * either order. For example, 640 and 360 give a range of 360 to 640 kbps.
	 */
	public final void setBitrateRange(int minKbps, int maxKbps){
		maxBitrate = minKbps < maxKbps ? maxKbps : minKbps;
		minBitrate = minKbps < maxKbps ? minKbps : maxKbps;
	}

	/**
	 * Runs on its own thread until end of stream, a stop request, a codec error or an unexpected
	 * negative index, waiting up to 50 ms for each output; stopRequested is set from stopEncoder.
	 */
	private final class DrainLoop implements Runnable {

		public boolean stopRequested = false;

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void run() {
			ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
			boolean endOfStream = false;
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			byte[] sps_pps_buf = null;
			long mLastSegmentationTime = System.currentTimeMillis();
			int frames = 0;

			while (!endOfStream && !stopRequested) {
				int index;
				try {
					index = encoder.dequeueOutputBuffer(bufferInfo, 50000);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					break;
				}

				if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				} else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					outputBuffers = encoder.getOutputBuffers();
				} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					outputFormat = encoder.getOutputFormat();
					if (outputFormat != null)
						TXLog.d(TAG, "New format " + outputFormat);
				} else if (index < 0) {
					break;
				} else {
					ByteBuffer outBuffer = outputBuffers[index];

					if (outBuffer == null) // unexpected
						break;

					// The packet is copied out so the codec buffer can be returned right away.
					byte[] outData = new byte[bufferInfo.size];
					outBuffer.position(bufferInfo.offset);
					outBuffer.limit(bufferInfo.offset + bufferInfo.size);
					outBuffer.get(outData, 0, bufferInfo.size);

					// Each packet is a non-key frame by default. A packet starting with a 4-byte
					// start code and NAL type nibble 7 (SPS) is held as codec config and not sent;
					// type 5 (IDR) marks a key frame.
					frameType = 1;
					//整理SPS/PPS
					if (outData[0] == 0x00 && outData[1] == 0x00
							&& outData[2] == 0x00 && outData[3] == 0x01
							&& (outData[4] & 0x0F) == 0x07) {

						// The config copy reuses its array when the length is unchanged.
						if(sps_pps_buf!=null && sps_pps_buf.length == outData.length){
							System.arraycopy(outData, 0, sps_pps_buf, 0, outData.length);
						}else{
							sps_pps_buf = new byte[outData.length];
							System.arraycopy(outData, 0, sps_pps_buf, 0, outData.length);
						}

						// Config packets are released and skipped by continue, so they never reach
						// the publish path.
						encoder.releaseOutputBuffer(index, false);
						continue;

					} else if (outData[0] == 0x00 && outData[1] == 0x00
							&& outData[2] == 0x00 && outData[3] == 0x01
							&& (outData[4] & 0x0F) == 0x05) {

						// An IDR packet restarts the group index and is sent with the stored
						// SPS/PPS in front, so 25 config bytes and a 4000-byte slice become a
						// 4025-byte packet. This needs a config packet to have arrived first.
						frameType	= 0;
						idrCount++;
						frameIndex  = 0;

						byte[] smashed = new byte[sps_pps_buf.length + outData.length];
						System.arraycopy(sps_pps_buf, 0, smashed, 0, sps_pps_buf.length);
						System.arraycopy(outData, 0, smashed, sps_pps_buf.length, outData.length);
						outData = smashed;
					}

					// Packets drained while not publishing are dropped, and basePts stays unset
					// until the first published packet.
					if (TXRtmpApi.isPublishing()) {

						//设置视频基准时间
						if(basePts == 0)
						{
							// Timestamps are then sent as (pts - basePts)/1000 ms, so 1533000 µs
							// against a 1500000 µs base gives 33. frameIndex is sent before it is
							// incremented, so the IDR carries 0.
							basePts = bufferInfo.presentationTimeUs;
							TXRtmpApi.setVideoPixel(width,height);
						}

						//----- 统计每2秒编码帧数计数一次，更新一次编码帧速 -----
						long ts    = System.currentTimeMillis();
						long diff  = ts - mLastSegmentationTime;

						frames++;
						// Encoder fps is averaged over windows longer than 2000 ms, so 61 packets
						// in 2030 ms give 61000/2030 = 30 after integer division.
						if(ts>mLastSegmentationTime+2*1000)
						{
							int fps =(int)(frames*1000/diff);// 平均每秒是多少帧

							frames = 0;
							mLastSegmentationTime=ts;

							TXRtmpApi.setVideoEncFPS(fps);
						}

						//----- 送帧 -----
						TXRtmpApi.sendVideoWithH264Data(outData, frameType, idrCount, frameIndex++, (bufferInfo.presentationTimeUs - basePts)/1000);
					}

					// An end-of-stream flag ends the loop once this packet has been handled.
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						endOfStream = true;
					}

					try {
						// Released without rendering, because the encoder was configured with no
						// output surface.
						encoder.releaseOutputBuffer(index, false);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}

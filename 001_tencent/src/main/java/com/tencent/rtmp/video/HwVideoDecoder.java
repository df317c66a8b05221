/*
 * Decodes H.264 frames with an Android MediaCodec that renders straight onto a Surface, with all
 * codec work done on one private HandlerThread. Each public method posts a Runnable, so calls take
 * effect in the order they are made, and the codec, the surface and pendingFrames are only touched
 * on that thread. The constructor posts the first codec set-up. decode queues frames in
 * pendingFrames and drains them through pumpDecoder, configureDecoder rebuilds the codec on a new
 * output surface, and releaseDecoder tears everything down and quits the thread. The first
 * rendered frame, output size changes and gaps between frames are reported to the RtmpMediaPlayer
 * through intents and to TXRtmpApi.
 */
package com.tencent.rtmp.video;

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
import com.tencent.rtmp.player.RtmpMediaPlayer;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class HwVideoDecoder {
	private static final String TAG = "TXHWVideoDecoder";
	
	/**
	 * Held weakly so the decoder does not keep the player reachable; every use checks get() for
	 * null first.
	 */
	private WeakReference<RtmpMediaPlayer> listenerRef;
	
	private MediaCodec decoder = null;
	private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	private Surface surface = null;
	private String mimeType = "video/avc";
	/**
	 * Last known output size: it seeds the codec format and is compared with each new output
	 * format to detect a size change.
	 */
	private int width = 0;
	private int height = 0;

	/**
	 * Zero means no frame has been rendered since construction or the last resetState, which is
	 * what triggers first-frame reporting.
	 */
	private long lastFrameTime = 0;
	/**
	 * Time of the last stall report, used to send at most one stall event every 2 seconds.
	 */
	private long lastStallTime = 0;
	/**
	 * While true, the resolution is still to be passed to TXRtmpApi once; resetState sets it
	 * again.
	 */
	private boolean resolutionPending = true;
	/**
	 * Gate that drops frames until a key frame arrives, since a fresh codec cannot decode delta
	 * frames without one.
	 */
	private boolean keyFrameReceived = false;
	
	private HandlerThread decoderThread = null;
	private Handler handler = null;
	
	private String streamUrl;

	/**
	 * Any exception is only printed, so construction never throws; the codec itself is created
	 * later on the handler thread.
	 */
	public HwVideoDecoder(final RtmpMediaPlayer listener, final Surface decodeSurface, final int initWidth, final int initHeight) {
		try {
			listenerRef = new WeakReference<RtmpMediaPlayer>(listener);
			this.surface = decodeSurface;
			this.width = initWidth;
			this.height = initHeight;
			
			decoderThread = new HandlerThread("TXHWVideoDecoder");
			decoderThread.start();
			handler = new Handler(decoderThread.getLooper());
			
			initDecoder();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posted so the write happens on the same thread that reads streamUrl in pumpDecoder, which
	 * needs no locking.
	 */
	public final void setStreamUrl (final String streamUrl){
		handler.post(new Runnable(){
			public final void run() {
				HwVideoDecoder.this.streamUrl = streamUrl;			
			}
		});
	}
	
	/**
	 * Does nothing when there is no surface or a codec already exists. Because the check runs on
	 * the handler thread, repeated posts from decode create at most one codec. On failure decoder
	 * stays null, so the next decode retries.
	 */
	private void initDecoder() {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				if(surface != null) {
					if (decoder != null) {
						return;
					}
					
					try {
						MediaFormat format =
						MediaFormat.createVideoFormat(mimeType, width, height);
						decoder = MediaCodec.createDecoderByType(mimeType);
						decoder.configure(format, surface, null, 0);
						decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
						decoder.start();							
					} catch (Exception e) {
						TXLog.e(TAG, "initDecoder Exception: " + e.toString());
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
	
	/**
	 * The surface is released here as well, since this class owns it. HandlerThread.quit drops any
	 * Runnables still queued, and later posts are never run.
	 */
	public final void releaseDecoder() {

		handler.post(new Runnable() {
			@Override
			public final void run() {
				try {
					if (decoder != null) {
						decoder.stop();
						decoder.release();
						decoder = null;
					}
				} catch (Exception e) {
					TXLog.e(TAG, "releaseDecoder Exception: " + e.toString());
					decoder = null;						
					e.printStackTrace();
				}
				if (surface != null) {
					surface.release();
					surface = null;
				}
				decoderThread.quit();
			}
		});
	}
	
	/**
	 * The output surface is fixed when the codec is configured, so moving to a new SurfaceTexture
	 * means building a new codec. The key-frame gate and backlog are reset because the new codec
	 * must start from a key frame. After a failure both decoder and surface are null, and
	 * initDecoder then does nothing until this succeeds.
	 */
	public final void configureDecoder(final SurfaceTexture surfaceTexture) {

		handler.post(new Runnable() {
			@Override
			public final void run() {
				try {					
					if (decoder != null) {
						decoder.stop();
						decoder.release();
						decoder = null;
					}
					keyFrameReceived = false;
					pendingFrames.clear();
					if (surface != null) {
						surface.release();
					}
					surface = new Surface(surfaceTexture);
					MediaFormat format =
					MediaFormat.createVideoFormat(mimeType, width, height);
					decoder = MediaCodec.createDecoderByType(mimeType);
					decoder.configure(format, surface, null, 0);
					decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
					decoder.start();	
				} catch (Exception e) {
					TXLog.e(TAG, "configureDecoder Exception: " + e.toString());
					if (decoder != null) {
						decoder.release();
					}
					decoder = null;				
					surface = null;
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Re-arms first-frame and resolution reporting and the key-frame gate; queued frames in
	 * pendingFrames are kept.
	 */
	public final void resetState() {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				lastFrameTime = 0;
				resolutionPending = true;
				keyFrameReceived = false;
			}
		});
	}
	
	/**
	 * FIFO of encoded frames waiting for a free codec input buffer; used only on the handler
	 * thread.
	 */
	private ArrayList<byte[]> pendingFrames = new ArrayList<byte[]>();
	
	/**
	 * frameType 0 is treated as a key frame. The array is stored by reference, not copied, until
	 * pumpDecoder copies it into an input buffer.
	 */
	public final void decode(byte[] data, int frameType) {
		// This read happens on the caller's thread; the init Runnable is posted before the decode
		// Runnable, so the codec exists by the time the frame is handled.
		if(decoder == null) {
			initDecoder();
		}
		
		handler.post(new Runnable() {
			@Override
			public final void run() {
				try {
					if (decoder != null) {

						if ( !keyFrameReceived ){
							if ( frameType != 0 ){
								TXLog.e(TAG, "Android硬件解码，未收到关键帧");
								return;
							}else{
								TXLog.d(TAG, "Android硬件解码，收到关键帧");
								keyFrameReceived = true;
							}
						}
						pendingFrames.add(data);

						// Each pump queues at most one frame, so the loop keeps going until a pass
						// removes nothing. Example: with 3 frames queued and 2 free input buffers,
						// two passes each remove one, the third leaves the size at 1 and the loop
						// stops, so that frame waits for the next decode call.
						while( false == pendingFrames.isEmpty() ){
							int oldListSize = pendingFrames.size();
							pumpDecoder();
							int newListSize = pendingFrames.size();
							if( oldListSize == newListSize ){//当前的数据无法解码，退出，外层buffer等待拿到OUTPUT BUFFER再来解码
								break;
							}
						}

						int newListSize = pendingFrames.size();
						// When the codec stops accepting input, the whole backlog is dropped at
						// 100 frames rather than trimming the oldest ones.
						if ( newListSize >= 100 ){
							TXLog.e(TAG, "clear buffer list, size = " + newListSize );
							pendingFrames.clear();
						}
					}
				} catch (Exception e) {
					TXLog.e(TAG, "doDecode Exception: " + e.toString());
					// After any exception the codec is released and the key-frame gate re-armed.
					// The next decode then triggers a new init, which waits for a key frame.
					if (decoder != null) {
						decoder.release();
					}
					decoder = null;
					keyFrameReceived = false;
					pendingFrames.clear();
					e.printStackTrace();
				}
			}
		});	
	}
	
	//handler线程会调用,无需外部同步
	private void pumpDecoder(){
		
		// Performs one input step and one output step per call, so output can fall behind input by
		// several frames.
		if( null== decoder){
			TXLog.e(TAG, "null decoder");
			return;
		}
		
		if (pendingFrames.isEmpty()) {
			TXLog.e(TAG, "empty buffer list");			
			return;
		}

		// A null or empty head frame is removed anyway so the decode loop still sees the list
		// shrink.
		byte[] buffer = pendingFrames.get(0);
		if( null == buffer || buffer.length == 0){
			TXLog.e(TAG, "empty buffer");
			pendingFrames.remove(0);
			return;
		}	 
		
		ByteBuffer[] inputBuffers = decoder.getInputBuffers();
		if(null == inputBuffers || inputBuffers.length ==0){
			TXLog.e(TAG, "getInputBuffers failed");
			return ;
		}
		
		// Waits up to 10 ms; on timeout the head frame stays queued and the list size is
		// unchanged.
		int inputBufferId = decoder.dequeueInputBuffer(10*1000);
		if (inputBufferId >= 0) {
			ByteBuffer byteBuffer = inputBuffers[inputBufferId];// 获取准备就绪的input 
			byteBuffer.put(buffer); 
			// The presentation time is the wall-clock queue time in microseconds; no timestamp
			// from the stream is passed to the codec.
			long ptsuSec = System.nanoTime() / 1000L;
			decoder.queueInputBuffer(inputBufferId, 0, buffer.length, ptsuSec, 0);
			pendingFrames.remove(0);
		}
		else {
			TXLog.e(TAG, "input buffer not available, dequeueInputBuffer failed");
		}
		
		// Also waits up to 10 ms, and only one output buffer or status is handled per call.
		int outputBufferId = decoder.dequeueOutputBuffer(bufferInfo,10*1000);//获取准备好了的output
		if(outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
	   		TXLog.d(TAG, "no output from decoder available");
		} else if(outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			TXLog.d(TAG, "decoder output buffers changed");
		} else if(outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			MediaFormat newFormat = decoder.getOutputFormat();
			TXLog.d(TAG, "decoder output format changed: " + newFormat);
			// A format without crop keys crops nothing.
			int cropRight = newFormat.containsKey("crop-right") ? newFormat.getInteger("crop-right") : newFormat.getInteger(MediaFormat.KEY_WIDTH) - 1;
			int cropLeft = newFormat.containsKey("crop-left") ? newFormat.getInteger("crop-left") : 0;
			int cropBottom = newFormat.containsKey("crop-bottom") ? newFormat.getInteger("crop-bottom") : newFormat.getInteger(MediaFormat.KEY_HEIGHT) - 1;
			int cropTop = newFormat.containsKey("crop-top") ? newFormat.getInteger("crop-top") : 0;
			// The crop bounds are inclusive, hence the plus one. Example: a 1920x1088 buffer with
			// crop-bottom 1079 and crop-top 0 gives a height of 1080.
			int cropWidth = Math.abs(cropRight - cropLeft) + 1;	
			int cropHeight = Math.abs(cropBottom - cropTop) + 1; 
			
			int videoOutputWidth = newFormat.getInteger(MediaFormat.KEY_WIDTH);
			int videoOutputHeight = newFormat.getInteger(MediaFormat.KEY_HEIGHT);
			
			// Taking the minimum keeps the reported size within the buffer size.
			videoOutputWidth = Math.min(cropWidth, videoOutputWidth);
			videoOutputHeight = Math.min(cropHeight, videoOutputHeight);
			
			// The early return skips the resolutionPending branch, so that flag is cleared later
			// by the first rendered frame, which reports width and height again.
			if ( videoOutputWidth != this.width || videoOutputHeight != this.height ){				
				if (listenerRef != null && listenerRef.get() != null) {
					Intent intent = new Intent("com.tencent.rtmp.video.TXHWVideoDecoder.OnVideoSizeChange");
					intent.putExtra("streamUrl", streamUrl);
					intent.putExtra("width", videoOutputWidth);
					intent.putExtra("height", videoOutputHeight);
					listenerRef.get().dispatchIntent(intent);
				}
				
				this.width = videoOutputWidth;
				this.height = videoOutputHeight;
				TXRtmpApi.notifyVideoResolution(streamUrl, videoOutputWidth, videoOutputHeight);
				return;
			}
			
			if ( resolutionPending ) {
				resolutionPending = false;
				TXRtmpApi.notifyVideoResolution(streamUrl, videoOutputWidth, videoOutputHeight);
			}
		} else if (outputBufferId < 0) {
			TXLog.e(TAG,"unexpected result from decoder.dequeueOutputBuffer: " + outputBufferId);
		} else { 

			// Empty buffers are released without being drawn to the surface.
			boolean doRender = (bufferInfo.size != 0);
			
			decoder.releaseOutputBuffer(outputBufferId, doRender); 
			
			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				TXLog.d(TAG, "output EOS");
			}
			
			// First rendered frame since construction or resetState: the first-frame intent and
			// both begin events are sent once here.
			if( lastFrameTime == 0 ){
				if (listenerRef != null && listenerRef.get() != null) {
					Intent intent = new Intent("com.tencent.rtmp.video.TXHWVideoDecoder.OnFirstVideoFrame");
		    		listenerRef.get().dispatchIntent(intent);
		    	}
		    	
		    	TXRtmpApi.reportDecodeFirstIFrameEvt(streamUrl);
		    	TXRtmpApi.reportVideoStreamBeginEvt(streamUrl);
		    	
		    	if ( resolutionPending ) {
		    		resolutionPending = false;
					TXRtmpApi.notifyVideoResolution(streamUrl, width, height);
				}
			}
			long ts = System.currentTimeMillis();
			// A stall is a gap of more than 1000 ms since the previous rendered frame, and at most
			// one is reported every 2000 ms. Example: frames at 10000 and 11500 ms give a 1500 ms
			// gap, which is reported if the last report was before 9500 ms.
			if( 0 < lastFrameTime && ts > (lastFrameTime + 1000)  && ts > (lastStallTime+2000) ) {
				TXLog.e(TAG, "frame interval[" + (ts - lastFrameTime) + "] > 1000");

				Bundle param = new Bundle();
				int stallTime = (int) (ts - lastFrameTime);
				String desc = "step3：当前视频播放出现卡顿" + (ts - lastFrameTime) + "ms";
				param.putString("EVT_DESCRIPTION", desc);
				TXRtmpApi.onPushEvent(streamUrl, false, 2105, param);
				
				lastStallTime = ts;
				TXRtmpApi.reportVideoStreamBlockEvt(streamUrl, stallTime);
			}
			
			// Updated on every rendered frame, so each gap is measured from the frame just before
			// it.
			lastFrameTime = ts;

		}
	}
	
}

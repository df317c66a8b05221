/*
 * Encodes video to H.264 with a MediaCodec fed through an input Surface, running the codec on its
 * own worker thread. startEncoding starts an EncoderWorker and blocks until the worker has built
 * the codec and handed back the surface under encoderLock. The worker loop then takes turns
 * running one task from pendingTasks and draining one output buffer. It strips leading zero
 * padding, keeps codec config data to put in front of each key frame, and passes frames to
 * TXRtmpApi once publishing has started and a key frame has been seen. The setters and
 * signalEndOfStream only enqueue tasks, so config and encoder change on the worker thread. On exit
 * the worker discards the queue, releases the codec and surface, and reports a failure unless it
 * was stopped on purpose.
 */
package com.tencent.rtmp.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class HwVideoEncoder {
    private final String MIME_TYPE = "video/avc";
    private static final String TAG = HwVideoEncoder.class.getSimpleName();
    
    private MediaCodec encoder = null;
    private MediaFormat format = null;
    private Surface inputSurface = null;
    /**
     * The caller's object is stored by reference, so the bitrate setters change that same
     * CameraConfig.
     */
    private CameraManager.CameraConfig config = null;
    private EncoderWorker worker = null;
    private Thread workerThread = null;
    
    /**
     * Guards the hand-off of encoder and inputSurface between startEncoding and the worker's
     * set-up block.
     */
    private Object encoderLock = new Object();
    private Object queueLock = new Object();
    /**
     * A null list means no worker is accepting tasks; the worker sets it to null when it ends.
     */
    private LinkedList<Runnable> pendingTasks = new LinkedList<Runnable>();

    public HwVideoEncoder() {
    }

    /**
     * When the list is null (set-up failed or the worker has ended), the task is silently dropped.
     */
    private void enqueue(Runnable runnable) {
        synchronized (queueLock) {
            if (null != pendingTasks) {
                pendingTasks.add(runnable);
            }
        }
    }
    
    /**
     * Blocks the caller until the worker has built the codec and called notify. It returns the
     * input surface, or null if creation failed. Below API 18, with a null config, or when an
     * encoder already exists, no worker is started and the current input surface is returned.
     */
    public final Surface startEncoding(final CameraManager.CameraConfig config) {
        synchronized (encoderLock) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (null != config && null == encoder) {
                        this.config = config;
                        synchronized (queueLock) {
                            // A previous worker nulls the list on exit, so it is rebuilt before a
                            // new worker starts.
                            if (null == pendingTasks) {
                                pendingTasks = new LinkedList<Runnable>();
                            }
                        }
                        this.worker = new EncoderWorker();
                        workerThread = new Thread(worker, "HW264EncoderSurface");
                        workerThread.start();
                        // startEncoding has held encoderLock since before the thread started, and
                        // the worker needs that lock for its set-up, so its notify cannot come
                        // before this wait; wait releases the lock so the worker can proceed.
                        encoderLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return inputSurface;
    }
    
    /**
     * stopped is set in the same task, so the loop breaks right after it runs and no end-of-stream
     * output is waited for.
     */
    public final void signalEndOfStream() {
        enqueue(new Runnable() {
            @Override
            public final void run() {
                if (null != encoder && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    encoder.signalEndOfInputStream();
                }
                if (null != worker) {
                    worker.stopped = true;
                }
            }
        });
    }
    
    /**
     * bitRate is in kbps and is multiplied by 1000 for the codec, so 800 becomes 800000. A
     * repeated value returns early. Below API 19, or without a codec, only config is updated.
     */
    public final void setBitRate(final int bitRate) {
        enqueue(new Runnable() {
            @Override
            public final void run() {
                if (bitRate != config.videoBitrate) {
                    config.videoBitrate = bitRate;
                } else {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && null != encoder) {
                    try {
                        Bundle param = new Bundle();
                        param.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, config.videoBitrate*1000);
                        encoder.setParameters(param);
                        TXLog.w(TAG, "set BitRate to "+config.videoBitrate + "kbps");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        });
    }
    
    /**
     * Only the bitrate range is recorded, with the larger value always stored as maxBitrate.
     * The running codec is not reconfigured.
     */
    public final void setBitrateRange(final CameraManager.CameraConfig cameraConfig) {
        enqueue(new Runnable() {
            @Override
            public final void run() {
                config.maxBitrate = cameraConfig.minBitrate < cameraConfig.maxBitrate ? cameraConfig.maxBitrate : cameraConfig.minBitrate;
                // Example: minBitrate 1200 and maxBitrate 800 are stored as max 1200 and min 800.
                config.minBitrate = cameraConfig.minBitrate < cameraConfig.maxBitrate ? cameraConfig.minBitrate : cameraConfig.maxBitrate;
            }
        });
    }
    
    /**
     * Read without a lock; it is null before a successful start and after the worker has exited.
     */
    public final Surface getInputSurface() {
        return inputSurface;
    }
    
    private final class EncoderWorker implements Runnable {
        
        /**
         * Set by the signalEndOfStream task, which runs on this same worker thread, and checked
         * once per loop pass.
         */
        public boolean stopped = false;
        
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public final void run() {
            // Holding encoderLock while creating the codec ensures that startEncoding cannot read
            // inputSurface before this block sets it or leaves it null. Whether this worker runs
            // is decided here too: once startEncoding wakes, a new start may set encoder again.
            final boolean created;
            synchronized (encoderLock) {
                // The bitrate is given in kbps and converted to bps. COLOR_FormatSurface means
                // frames arrive through inputSurface, and KEY_I_FRAME_INTERVAL takes gop in
                // seconds.
                format = MediaFormat.createVideoFormat(MIME_TYPE, config.width, config.height);
                format.setInteger(MediaFormat.KEY_BIT_RATE, config.videoBitrate * 1000);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, config.fps);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.gop);
                format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                try {
                    encoder = MediaCodec.createEncoderByType(MIME_TYPE);
                    // MediaCodec requires createInputSurface to be called after configure and
                    // before start.
                    encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    inputSurface = encoder.createInputSurface();
                    encoder.start();
                } catch (Exception e1) {
                	e1.printStackTrace();
                	TXLog.e(TAG, "createEncoderByType error : " + e1.toString());
                    encoder = null;
                    if (null != inputSurface) {
                        inputSurface.release();
                        inputSurface = null;
                    }
                    // The worker ends below without its loop; its task list goes before
                    // startEncoding wakes, so nothing queued for it runs on the next worker.
                    synchronized (queueLock) {
                        pendingTasks = null;
                    }
                }
                // Captured while the lock is still held, so the check below does not read encoder
                // after another start may have changed it.
                created = null != encoder;
                encoderLock.notify();
            }
            
            if (!created) {
                TXLog.e(TAG, "EncoderWorker return when create encoder error");
                return;
            }
            
            // sps holds the last codec config data, gopIndex counts key frames and index counts
            // frames within the current GOP.
            ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            byte[] sps = null;
            int index = 0;
            int gopIndex = 0;
            long lastTS = 0;
            int fpsFrameCount = 0;
            boolean bEncFailed = false;
            boolean isFirstKeyframe = false;
            boolean eosReached = false;
            TXRtmpApi.setVideoPixel(config.width, config.height);
            // Each pass runs at most one queued task and then waits up to 50 ms for output, so a
            // burst of tasks is spread over several passes.
            do {
                // execute tasks in background
                Runnable task = null;
                synchronized (queueLock) {
                    if (null != pendingTasks && !pendingTasks.isEmpty()) {
                        task = pendingTasks.removeFirst();
                    }
                }
                if (null != task) {
                    task.run();
                }
                
                if (eosReached) {
                    break;
                }
                
                if (stopped) {
                    break;
                }
                
                int encoderStatus = MediaCodec.INFO_TRY_AGAIN_LATER;
                try {
                    // A codec in a bad state ends the loop as a failure, which leads to the error
                    // report below.
                    encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 50000);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    TXLog.e(TAG, "dequeueOutputBuffer error:" + e);
                    bEncFailed = true;
                    break;
                }
                
                if(encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                } else if(encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = encoder.getOutputBuffers();
                } else if(encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                	format = encoder.getOutputFormat();
                	if (null != format) {
                	    TXLog.d(TAG, "New format " + format);
                	}
                } else if(encoderStatus < 0 ) {
                    bEncFailed = true;
                    break;
                } else {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (null == encodedData) {
                        TXLog.e(TAG, "============It's NULL. BREAK! dequeueOutputBuffer encoderStatus:"+encoderStatus +" =============");
                        bEncFailed = true;
                        break;
                    }
                    
                    // The data is copied out so the codec buffer can be released at the end of
                    // this pass.
                    byte[] frameData = new byte[bufferInfo.size];
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    encodedData.get(frameData, 0, bufferInfo.size);
                    
                    int start = 0;
                    int end = frameData.length;
                    // When the first six bytes are zero, bytes before the first 00 00 00 01 are
                    // dropped. Example: nine zero bytes then 01 finds the start code at i = 6, so
                    // six bytes are cut. If none is found, start stays 0 and the whole array is
                    // copied.
                    if (bufferInfo.size > 5 && (frameData[0] == 0 && frameData[1] == 0 && frameData[2] == 0) &&
                        (frameData[3] == 0 && frameData[4] == 0 && frameData[5] == 0)) {// strip leading zero padding up to the start code
                        for (int i = 3; i < frameData.length-4; i++) {
                            if (frameData[i] == 0 && frameData[i+1] == 0 && frameData[i+2] == 0 && frameData[i+3] == 1) {
                                start = i;
                                end -= i;
                                break;
                            }
                        }
                        byte[] tmpData = new byte[end];
                        System.arraycopy(frameData, start, tmpData, 0, end);
                        frameData = tmpData;
                    }

                    // An empty buffer is taken as end of stream; the next pass runs one more task
                    // and then breaks.
                    if (bufferInfo.size == 0) {
                        eosReached = true;
                        try {
                            encoder.releaseOutputBuffer(encoderStatus, false);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        continue;
                    } else if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        // keep codec config data to prepend to key frames
                        if (null == sps || sps.length != frameData.length) {
                            sps = new byte[frameData.length];
                        }
                        System.arraycopy(frameData, 0, sps, 0, frameData.length);
                        encoder.releaseOutputBuffer(encoderStatus, false);
                        continue;
                     } else if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                        gopIndex++;
                        index = 0;
                        byte[] gopFrame = new byte[sps.length + frameData.length];
                        System.arraycopy(sps, 0, gopFrame, 0, sps.length);
                        System.arraycopy(frameData, 0, gopFrame, sps.length, frameData.length);
                        frameData = gopFrame;
                    }
                    
                    // Frames encoded while not publishing are dropped and not counted in the frame
                    // rate.
                    if (TXRtmpApi.isPublishing()) {
                        long curTS = System.nanoTime()/1000/1000;
                        fpsFrameCount += 1;
                        //每2秒计算一次视频帧率
                        if (curTS > lastTS + 2000) {
                            // Example: 61 frames over 2033 ms gives 61 * 1000 / 2033 = 30 fps,
                            // using integer division.
                            int FPS = (int) (fpsFrameCount * 1000 / (curTS - lastTS));
                            fpsFrameCount = 0;
                            lastTS = curTS;
                            TXRtmpApi.setVideoEncFPS(FPS);
                        }
                        
                        // Sending starts at the first key frame seen while publishing, so the
                        // receiver never gets delta frames without a key frame first.
                        if (!isFirstKeyframe && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                            isFirstKeyframe = true;
                        }

                        if (isFirstKeyframe) {
                            // The frame type is 0 for a key frame and 1 otherwise; index++ numbers
                            // frames within the GOP starting at 0.
                            TXRtmpApi.sendVideoWithH264Data(frameData, (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME ? 0 : 1, gopIndex, index++, 0);
                        }
                    }
                    
                    // A data buffer carrying the end-of-stream flag is still sent; the loop ends
                    // on the next pass.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        eosReached = true;
                    }
                    
                    try {
                        encoder.releaseOutputBuffer(encoderStatus, false);
                    } catch (IllegalStateException e) {
                    	e.printStackTrace();
                    	TXLog.e(TAG, "releaseOutputBuffer error:" + e);
                        bEncFailed = true;
                        break;
                    }
                }
            } while(true);
            
            TXLog.w(TAG, "exit hw264 encode thread!!! + bEncFailed:"+bEncFailed);

            // Tasks still queued at exit, and any queued later, are discarded.
            synchronized (queueLock) {
                pendingTasks = null;
            }
            try {
                // Runs on the worker thread after the loop, so no task can touch the codec while
                // it is stopped and released.
                if (null != encoder) {
                    encoder.stop();
                    encoder.release();
                }
                encoder = null;
            } catch (IllegalStateException e) {
            	e.printStackTrace();
            	TXLog.w(TAG, "mediacodec stop error:" + e);
                encoder = null;
            }
            
            if (null != inputSurface) {
                inputSurface.release();
                inputSurface = null;
            }
            format = null;
            workerThread = null;
            
            // The failure event and report are sent only when the loop broke on an error and
            // signalEndOfStream had not set stopped.
            if (!stopped && bEncFailed) {
                Bundle error = new Bundle();
                error.putString("EVT_DESCRIPTION", "硬编失败");
                error.putLong("EVT_TIME", System.currentTimeMillis());
                TXRtmpApi.onPushEvent(null, true, -1303, error);
                
                // The report gives the device maker and model together with the size, bitrate,
                // frame rate and GOP from config.
                String reportStr = "" + " Device:" + android.os.Build.MANUFACTURER + "|" + android.os.Build.MODEL + " Width:" + config.width + " Height:" + config.height + " videoBitRate:" + config.videoBitrate+"kbps FPS:" + config.fps + " GOP:" + config.gop;
                TXRtmpApi.reportEvt40003(2006, "Android HW encode failed", reportStr);
            }
        }
        
    }
    
}

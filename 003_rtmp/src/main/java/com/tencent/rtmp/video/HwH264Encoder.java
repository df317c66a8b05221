/*
 * Encodes video to H.264 with a hardware MediaCodec fed through an input Surface, and sends the
 * output over TXRtmpApi while publishing. startEncoder starts an EncoderWorker thread and blocks
 * on encoderLock until the worker has created and started the codec, then returns its input
 * surface. setBitrate, setBitrateRange and signalEndOfStream only enqueue Runnables; the worker
 * runs at most one per loop pass, so codec changes happen on its thread. The worker drains output,
 * strips zero padding, caches the SPS buffer and prepends it to key frames. On exit it drops the
 * queue and releases the codec and surface.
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

public class HwH264Encoder {
    private static final String TAG = HwH264Encoder.class.getSimpleName();

	private MediaCodec codec = null;
	private MediaFormat format = null;
	private final String mimeType = "video/avc";
	private EncoderWorker worker = null;
    private Thread workerThread = null;
    private Surface inputSurface = null;

    private CameraManager.EncodeParams params = null;
	private Object encoderLock = new Object();
	private Object queueLock = new Object();

	private LinkedList<Runnable> pendingTasks = new LinkedList<Runnable>();

    /**
     * When no worker is running the list is null and the task is dropped, not kept for the next
     * start.
     */
    private void enqueue(Runnable runnable) {
        synchronized (queueLock) {
            if(pendingTasks != null) {
                pendingTasks.add(runnable);
            }
        }
    }

	public final Surface startEncoder(CameraManager.EncodeParams encodeParams) {
		synchronized (encoderLock) {
			try {
				// The encoder starts only on API 18 or later, with non-null params and no codec
				// already running. Otherwise the current inputSurface, possibly null, is returned
				// without waiting.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
						encodeParams != null &&
						codec == null) {
					params = encodeParams;
					// A previous worker nulls the list on exit, so a fresh list is made for this
					// run.
					synchronized (queueLock) {
						if (pendingTasks == null)
							pendingTasks = new LinkedList<Runnable>();
					}
					worker = new EncoderWorker();
                    workerThread = new Thread(worker, "HW264EncoderSurface");
                    workerThread.start();
                    // the worker notifies once the encoder and its input surface are set up
                    encoderLock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

        // inputSurface is null when codec setup failed.
        return inputSurface;
	}

    /**
     * Runs on the worker. The loop checks stopRequested right after running a task, so it leaves
     * on that same pass without draining further output.
     */
    public final void signalEndOfStream() {
        Runnable runnable = new Runnable() {
            public final void run() {
                if (codec != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        codec.signalEndOfInputStream();
                }
                if (worker != null)
                    worker.stopRequested = true;
            }
        };
        enqueue(runnable);
    }

    public final void setBitrate(final int bitrate) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                // Equal values are skipped. Below KitKat, or without a codec, the new value is
                // only recorded in params.
                if(bitrate != params.videoBitrate) {
                    params.videoBitrate = bitrate;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && codec != null) {
		                try {
                            Bundle p = new Bundle();
                            // params.videoBitrate is in kbps; MediaCodec expects bits per second, so
                            // 800 becomes 800000.
                            p.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, params.videoBitrate * 1000);
                            codec.setParameters(p);
                            TXLog.w(TAG, "set BitRate to " + params.videoBitrate + "kbps");
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }


    public final void setBitrateRange(final CameraManager.EncodeParams p) {
        enqueue(new Runnable() {
            public final void run() {
                // The larger of the two is the maximum, whatever order p holds them in.
                params.maxBitrate = p.minBitrate < p.maxBitrate ? p.maxBitrate : p.minBitrate;
                params.minBitrate = p.minBitrate < p.maxBitrate ? p.minBitrate : p.maxBitrate;
            }
        });
    }

    public final Surface getInputSurface(){
        return inputSurface;
    }

	private final class EncoderWorker implements Runnable {
		public boolean stopRequested = false;

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        public final void run() {
            // Whether this worker runs is decided under the lock: once startEncoder wakes, a new
            // start may set codec again.
            final boolean created;
            synchronized(encoderLock) {
                format = MediaFormat.createVideoFormat(mimeType, params.width, params.height);
                // params.videoBitrate is in kbps and KEY_BIT_RATE expects bits per second, hence
                // the factor of 1000, as in setBitrate.
                format.setInteger(MediaFormat.KEY_BIT_RATE, params.videoBitrate * 1000);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, params.fps);
                // COLOR_FormatSurface means frames arrive through the input surface instead of
                // input buffers.
                format.setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                // KEY_I_FRAME_INTERVAL is in seconds, so gop gives the seconds between key frames.
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, params.gop);
                format.setInteger(
                        MediaFormat.KEY_BITRATE_MODE,
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                try {
                    codec = MediaCodec.createEncoderByType(mimeType);
                    codec.configure(
                            format,
                            null,
                            null,
                            MediaCodec.CONFIGURE_FLAG_ENCODE);
                    // createInputSurface has to come after configure and before start.
                    inputSurface = codec.createInputSurface();
                    codec.start();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    TXLog.e(TAG, "createEncoderByType error : " + e.toString());
                    codec = null;
                    if (inputSurface != null)
                        inputSurface.release();
                    inputSurface = null;
                    // The worker ends below without its loop; its task list goes before
                    // startEncoder wakes, so nothing queued for it runs on the next worker.
                    synchronized (queueLock) {
                        pendingTasks = null;
                    }
                }
                created = codec != null;
                // The notify wakes startEncoder, which cannot resume until this block releases
                // encoderLock.
                encoderLock.notify();
            }

            if(!created){
                TXLog.e(TAG, "EncoderWorker return when create encoder error");
                return;
            }

            // The output buffer array is fetched once and refreshed on
            // INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();

            boolean outputDone = false;
            MediaCodec.BufferInfo encoderOutputInfo = new MediaCodec.BufferInfo();

            // Holds the latest SPS buffer, which is prepended to each key frame.
            byte[] headerData = null;
            int frameCount = 0;
            long lastTimestamp = 0;
            // frameIndex counts key frames, and timestamp counts frames sent since the last key
            // frame, because both are stepped or reset at each key frame.
            int frameIndex = 0;
            int isKeyFrame = 0;
            int timestamp = 0;

            // The frame size is reported once, before the first output.
            TXRtmpApi.setVideoPixel(params.width, params.height);

            while (true) {
                Runnable runnable = null;
                synchronized (queueLock) {
                    if(pendingTasks != null) {
                        if (!pendingTasks.isEmpty()) {
                            runnable = pendingTasks.removeFirst();
                        }
                    }
                }

                if(runnable != null) runnable.run();

                // stop at end of stream or when asked to
                if (outputDone || stopRequested)
                    break;

                int encoderStatus;
                try {
                    // Waits up to 50,000 microseconds, which is 50 ms, so queued tasks are still
                    // picked up while no output arrives.
                    encoderStatus = codec.dequeueOutputBuffer(encoderOutputInfo, 50000);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    break;
                }
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = codec.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    format = codec.getOutputFormat();
                    if (format != null)
                        TXLog.d(TAG, "New format " + format);
                } else if (encoderStatus >= 0) {
                    // A non-negative status is an index into encoderOutputBuffers.
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        break;
                    } else {
                        byte[] outData = new byte[encoderOutputInfo.size];
                        // Position and limit bound the read to offset..offset+size, so only this
                        // frame's bytes are copied.
                        encodedData.position(encoderOutputInfo.offset);
                        encodedData.limit(encoderOutputInfo.offset + encoderOutputInfo.size);
                        encodedData.get(outData, 0, encoderOutputInfo.size);

                        // strip leading zero padding up to the first 00 00 00 01 start code
                        int offset = 0;
                        int len = outData.length;
                        // Stripping happens only when the first six bytes are zero. With ten zero
                        // bytes followed by 01, the search from index 3 finds 00 00 00 01 at index
                        // 7, so the first 7 bytes are dropped. If no start code is found, offset
                        // stays 0 and the array is copied whole.
                        if (encoderOutputInfo.size > 5 && outData[0] == 0 && outData[1] == 0 && outData[2] == 0 && outData[3] == 0 && outData[4] == 0 && outData[5] == 0) {
                            for (int i = 3; i < outData.length - 4; i += 1) {
                                if (outData[i] == 0 && outData[i + 1] == 0 && outData[i + 2] == 0 && outData[i + 3] == 1) {
                                    offset = i;
                                    len = len - i;
                                    break;
                                }
                            }
                            byte[] tempData = new byte[len];
                            System.arraycopy(outData, offset, tempData, 0, len);
                            outData = tempData;
                        }

                        // Four bytes or fewer hold at most a start code, so the buffer is released
                        // without sending, though its end-of-stream flag still counts.
                        if (outData.length <= 4)
                        {
                            outputDone = (encoderOutputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                            try {
                                codec.releaseOutputBuffer(encoderStatus, false);
                            }catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }

                        // 0 marks a key frame
                        isKeyFrame = 1;
                        // A buffer whose NAL header after the start code has type 7 (SPS) is
                        // cached as headerData rather than sent; the array is reused when the
                        // length matches.
                        if(outData[0] == 0x00 && outData[1] == 0x00 && outData[2] == 0x00 && outData[3] == 0x01 && (outData[4] & 0x0F) == 0x07)
                        {
                            if(headerData == null || headerData.length != outData.length)
                                headerData = new byte[outData.length];

                            System.arraycopy(outData, 0, headerData, 0, outData.length);

                            codec.releaseOutputBuffer(encoderStatus, false);
                            continue;
                        } else if (outData[0] == 0x00 && outData[1] == 0x00 && outData[2] == 0x00 && outData[3] == 0x01 && ((outData[4] & 0x0F) == 0x05 || (outData[4] & 0x0F) == 0x06)) {
                            isKeyFrame = 0;
                            if ((outData[4] & 0x0F) == 0x06 && !containsIdr(outData)) {
                                isKeyFrame = 1;
                            } else {
                                frameIndex += 1;
                                timestamp = 0;
                                // 先放头部数据
                                byte[] newData = new byte[headerData.length + outData.length];
                                System.arraycopy(headerData, 0, newData, 0, headerData.length);
                                System.arraycopy(outData, 0, newData, headerData.length, outData.length);

                                outData = newData;
                            }
                        } else if ((encoderOutputInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == (MediaCodec.BUFFER_FLAG_KEY_FRAME)) {
                            isKeyFrame = 0;
                            frameIndex += 1;
                            timestamp = 0;

                            byte[] newData = new byte[headerData.length + outData.length];
                            System.arraycopy(headerData, 0, newData, 0, headerData.length);
                            System.arraycopy(outData, 0, newData, headerData.length, outData.length);

                            outData = newData;
                        }

                        // Frames are counted and sent only while publishing; otherwise they are
                        // released unsent.
                        if(TXRtmpApi.isPublishing()) {
                            long curTime = System.nanoTime() / 1000 / 1000;
                            frameCount += 1;

                            // The rate is reported once more than 2000 ms have passed; 51 frames
                            // over 2040 ms give 51 * 1000 / 2040 = 25 fps.
                            if(curTime > lastTimestamp + 2 * 1000) {
                                int fps = (int)(frameCount * 1000 / (curTime - lastTimestamp));
                                frameCount = 0;
                                lastTimestamp = curTime;
                                TXRtmpApi.setVideoEncFPS(fps);
                            }

                            // timestamp++ passes the value before incrementing, so a key frame
                            // goes out with 0, the next frame with 1, and so on.
                            TXRtmpApi.sendVideoWithH264Data(outData, isKeyFrame, frameIndex, timestamp++, 0);
                        }
                    }

                    // End of stream sets outputDone, which ends the loop on the next pass after
                    // any queued task has run.
                    outputDone = (encoderOutputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    try {
                        codec.releaseOutputBuffer(encoderStatus, false);
                    }catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other negative status ends the loop.
                    break;
                }
            }

            TXLog.w(TAG, "exit hw264 encode thread!!!");
            // Nulling the list first makes later enqueue calls drop their tasks instead of queuing
            // them for a stopped worker.
            synchronized (queueLock) {
                pendingTasks = null;
            }

            worker = null;

            // The codec is stopped before it is released, and then the input surface is released.
            if(codec != null) {
                codec.stop();
                codec.release();
            }

            codec = null;
            if(inputSurface != null)
                inputSurface.release();
            inputSurface = null;

            format = null;
            workerThread = null;
        }

        /**
         * Scans for 00 00 00 01 followed by a type-5 header. Starting at index 4 skips the
         * buffer's own leading start code, and stopping 4 short of the end keeps target[i + 4] in
         * bounds.
         */
        private boolean containsIdr(byte[] target) {
            for (int i = 4; i < target.length - 4; i++) {
                if (target[i] == 0x00 &&
                        target[i + 1] == 0x00 &&
                        target[i + 2] == 0x00 &&
                        target[i + 3] == 0x01 &&
                        (target[i + 4] & 0x0F) == 0x05) {
                    return true;
                }
            }
            return false;
        }
    }
}/* end of class HwH264Encoder */

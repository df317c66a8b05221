/*
 * Wraps an Android MediaCodec hardware H.264 encoder that turns raw YUV420 frames into encoded NAL
 * units and passes each one to TXRtmpApi.sendVideoWithH264Data. The constructor finds a hardware
 * encoder and a color format it accepts. initEncoder configures and starts the codec, encode feeds
 * one frame and drains whatever output is ready, callMethod changes bitrate or requests a key
 * frame, and stop releases the codec. The frame type, GOP and frame counters and the cached
 * SPS/PPS are shared between initEncoder and encode. The synchronized methods keep init, encode
 * and stop from running at the same time.
 */
package com.tencent.rtmp.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

import java.nio.ByteBuffer;

public class TXHWVideoEncoder {
    private static final String TAG = "TXHWVideoEncoder";
    
    /**
     * These match the MediaCodecInfo.CodecCapabilities constants COLOR_FormatYUV420Planar (19) and
     * COLOR_FormatYUV420SemiPlanar (21).
     */
    private static final int HWColorFormat_YUV420Planar = 19;
    private static final int HWColorFormat_YUV420SemiPlanar = 21;
    
    /**
     * Wait in microseconds for each dequeueOutputBuffer call: 1000 is 1 ms.
     */
    public static int TIMEOUT_US = 1000;
    
    private MediaCodec mEncoder = null;
    private MediaFormat mFormat = null;
    private final String mMimeType = "video/avc"; // H.264 Advanced Video
    
    private int mColorFormat = 0;
    
    MediaCodecInfo.VideoCapabilities vs = null;
    MediaCodecInfo.CodecCapabilities caps = null;
    MediaCodecInfo mInfo = null;
    
    byte[] mSpsPps = null;
    
    private int mFrameType = 0;// 0关键帧
                               // 1非关键帧
    private int mGopIndex = 0;
    private int mFrameIndex = 0;
    
    private int mBitRate = 0;// kbps
    private int mFPS = 0;
    
    public TXHWVideoEncoder() {
        // The order matters because getSupportColorFomat reads mInfo. With no hardware encoder,
        // mInfo stays null and the color format stays 0.
        mInfo = getEndoderInfo(mMimeType);
        mColorFormat = getSupportColorFomat();
    }
    
    /**
     * @param bitRate
     *            单位kbps
     */
    synchronized private int initEncoder(int width, int height, int fps, int bitRate, int gop) {
        // An encoder that is already running is kept as is, so a repeated call resets neither the
        // counters nor the bitrate.
        if (mEncoder != null) {
            return 0;
        }
        
        int ret = -1;
        try {
            
            mFrameType = 0;
            mGopIndex = 0;
            mFrameIndex = 0;
            
            // 配置码率和帧率
            mBitRate = bitRate;
            mFPS = fps;
            
            // 16位对齐
            mEncoder = MediaCodec.createEncoderByType(mMimeType);
            // Sizes round up to a multiple of 16, e.g. a width of 854 becomes (854+15)/16*16 =
            // 864, while 720 stays 720.
            mFormat = MediaFormat.createVideoFormat(mMimeType, (width + 15) / 16 * 16, (height + 15) / 16 * 16);
            // kbps times 1024 gives bits per second, e.g. 800 gives 819200.
            mFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate * 1024);
            mFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFPS);
            mFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
            // GOP length in frames divided by fps gives the interval in whole seconds, e.g. gop 30
            // at 15 fps gives 2, and gop 20 at 15 fps truncates to 1.
            mFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, gop / mFPS);
            
            // Variable bitrate mode is requested only on API levels above LOLLIPOP.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                mFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
            }
            
            mEncoder.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            
            mEncoder.start();
            
            ret = 0;
        } catch (Exception e) {
            TXLog.e(TAG, "initEncoder Exception: " + e.toString());
            // Clearing the field lets a later initEncoder call try again, because the early return
            // checks it.
            mEncoder = null;
            e.printStackTrace();
            ret = -1;
        }
        
        return ret;
    }
    
    synchronized public void stop() {
        try {
            // With no running encoder, the call on null throws and is caught and logged below.
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        } catch (Exception e) {
            TXLog.e(TAG, "Stop HD264Encoder error" + e.toString());
            e.printStackTrace();
        }
    }
    
    private boolean fFirstIKeyFrame = false;
    
    /**
     * 
     * @param input
     *            YUV420格式数据（编码器支持的颜色格式）
     * @param ts
     *            时间戳，单位毫秒
     */
    synchronized public void encode(byte[] input, int ts) {
        int inputBufferIndex = -1;
        int outputBufferIndex = -1;
        
        try {
            
            ByteBuffer[] inputBuffers = mEncoder.getInputBuffers();
            ByteBuffer[] outputBuffers = mEncoder.getOutputBuffers();
            // A timeout of -1 blocks until the codec frees an input buffer.
            inputBufferIndex = mEncoder.dequeueInputBuffer(-1);
            
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                // The frame must fit the buffer's capacity. Otherwise put throws, the catch at the
                // end handles it and the frame is dropped.
                inputBuffer.put(input);
                // Milliseconds become microseconds, e.g. ts 40 gives 40000.
                mEncoder.queueInputBuffer(inputBufferIndex, 0, input.length, ts * 1000L, 0);
            } else {
                Log.e(TAG, "dequeueInputBuffer failed");
            }
            
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // One short wait only, so output for this frame may come out during a later encode
            // call.
            outputBufferIndex = mEncoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            
            // These status codes are negative, so the drain loop below does not run on this call.
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mFormat = mEncoder.getOutputFormat();
                if (mFormat != null) {
                    Log.d(TAG, "New format " + mFormat);
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                Log.e(TAG, "MediaCodec INFO_OUTPUT_BUFFERS_CHANGED");
            }
            
            // Keeps draining as long as output becomes ready within TIMEOUT_US of each dequeue.
            while (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                
                // The array is sized from bufferInfo.size and filled from the buffer's current
                // position.
                byte[] outData = new byte[bufferInfo.size];
                outputBuffer.get(outData);
                {
                    // Each unit starts as a non-key frame and moves the in-GOP index forward.
                    mFrameType = 1;
                    mFrameIndex++;

				/* 缓存SPS/PPS；如果为I帧，需要把SPS/PPS信息一起发送 */
                    if (outData[0] == 0x00 && outData[1] == 0x00 && outData[2] == 0x00 && outData[3] == 0x01
                            && (outData[4] & 0x0f) == 0x07) {
                    
                        // A unit with a 4-byte start code and low header bits of 7 is taken as
                        // SPS/PPS. It is cached whole, start code included, and the array is
                        // reallocated only when its length changes. It is released without being
                        // sent, and the continue goes straight to the next output.
                        if (mSpsPps == null || mSpsPps.length != outData.length) {
                            mSpsPps = new byte[outData.length];
                            System.arraycopy(outData, 0, mSpsPps, 0, outData.length);
                        } else {
                            System.arraycopy(outData, 0, mSpsPps, 0, outData.length);
                        }
                        
                        mEncoder.releaseOutputBuffer(outputBufferIndex, false);
                        outputBufferIndex = mEncoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                        Log.d(TAG, "sps check");
                        continue;
                    } else if (outData[0] == 0x00 && outData[1] == 0x00 && outData[2] == 0x00 && outData[3] == 0x01
                            && (outData[4] & 0x0f) == 0x05) {
                    
                        // An IDR unit (low bits 5) is marked as a key frame, opens a new GOP and
                        // resets the index. The cached SPS/PPS is put in front so each key frame
                        // can be decoded alone, e.g. 30 + 5000 bytes gives 5030.
                        mFrameType = 0;
                        mGopIndex++;
                        mFrameIndex = 1;
                    
                        byte[] keyframe = new byte[mSpsPps.length + outData.length];
                        System.arraycopy(mSpsPps, 0, keyframe, 0, mSpsPps.length);
                        System.arraycopy(outData, 0, keyframe, mSpsPps.length, outData.length);
                    
                        outData = keyframe;// 赋值
                    }
                }
                // The buffer goes back to the codec before sending, and the next index is fetched
                // here because the loop condition tests it.
                mEncoder.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = mEncoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                
                // Each unit drained in this call carries the current input frame's millisecond
                // timestamp.
                TXRtmpApi.sendVideoWithH264Data(outData, mFrameType, mGopIndex, mFrameIndex, ts);
            }
        } catch (Throwable t) {
            // Any error, including one from a null codec, is printed, and the rest of this frame's
            // work is skipped.
            t.printStackTrace();
        }
    }
    
    public int getSupportColorFomat() {
        // Returns the first of the two YUV420 formats in the order the encoder lists them, or 0 if
        // neither is listed or no encoder was found.
        int ret = 0;
        if (mInfo == null) {
            return ret;
        }
        MediaCodecInfo.CodecCapabilities caps = mInfo.getCapabilitiesForType(mMimeType);
        int[] fms = caps.colorFormats;
        
        Log.d(TAG, "Supportted color format:");
        for (int j = 0; j < fms.length; j++) {
            Log.d(TAG, ">>>> " + fms[j]);
        }
        for (int j = 0; j < fms.length; j++) {
            if (fms[j] == HWColorFormat_YUV420Planar) {
                ret = fms[j];
                break;
            } else if (fms[j] == HWColorFormat_YUV420SemiPlanar) {
                ret = fms[j];
                break;
            }
        }
        
        return ret;
    }
    
    /**
     * Option codes for callMethod. SetFps, SetImageFormat and SetIGop reach the default case and
     * change nothing.
     */
    public static final int def_Method_SetFps = 1;
    public static final int def_Method_SetBitrate = 2;
    public static final int def_Method_SetFrameType = 3;
    public static final int def_Method_SetImageFormat = 4;
    public static final int def_Method_SetIGop = 5;
    public static final int def_Method_GetEncFps = 8;
    public static final int def_Method_GetEncBitrate = 9;
    
    public int callMethod(int option, int val) {
        // Returns 0 on success, -1 when a setter needs API 19 and the device is older, or the
        // stored value for the two getters.
        int ret = 0;
        switch (option) {
        case def_Method_SetBitrate:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Bundle bundle = new Bundle();
                // mBitRate is stored in kbps before the codec is updated, so
                // def_Method_GetEncBitrate reports the new value.
                mBitRate = val;
                bundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, mBitRate * 1024);
                mEncoder.setParameters(bundle);
                Log.d(TAG, "set BitRate to " + mBitRate + "kbps");
            } else {
                ret = -1;
                Log.e(TAG, "set BitRate failed, because current ANDROID API is less than 19");
            }
            break;
        case def_Method_SetFrameType:
            if (val == 0) {// 设置关键帧
                Log.d(TAG, "request KeyFrame");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Bundle bundle = new Bundle();
                    // Having this key in the bundle asks the codec to make an upcoming output
                    // frame a sync frame.
                    bundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                    mEncoder.setParameters(bundle);
                } else {
                    ret = -1;
                    Log.e(TAG, "request KeyFrame failed, because current ANDROID API is less than 19");
                }
            }
            
            break;
        case def_Method_GetEncFps:
            ret = mFPS;
            break;
        case def_Method_GetEncBitrate:
            ret = mBitRate;
            break;
        default:
            break;
        }
        
        return ret;
    }
    
    /**
     * get the capabilities of a coder for certain mime type
     */
    public static MediaCodecInfo.CodecCapabilities getCodecCapabilities(MediaCodecInfo info, String mime) {
        return info.getCapabilitiesForType(mime);
    }
    
    /**
     * search for a hardware encoder which supports certain mime type
     */
    public static MediaCodecInfo getEndoderInfo(String mime) {
        MediaCodecInfo ret = null;
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; ++i) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            // Skips decoders and any codec whose name has ".sw.", ".SW." or a form of "google".
            // The first remaining encoder that lists the mime type (case-insensitive match) is
            // returned, or null if none does.
            if (!info.isEncoder()
                    || (info.getName().contains(".sw.") || info.getName().contains(".SW.")
                            || info.getName().contains("google") || info.getName().contains("Google") || info.getName()
                                    .contains("GOOGLE"))) {
                continue;
            }
            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length; ++j) {
                if (types[j].equalsIgnoreCase(mime)) {
                    ret = info;
                    break;
                }
            }
            // Ends the outer search as soon as the inner loop finds a match.
            if (null != ret) {
                break;
            }
        }
        
        return ret;
    }
}

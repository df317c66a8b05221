/*
 * Records a stream that is being played. Callers push video through writeH264 and audio through
 * writeAac or writePcm; these calls are queued into StreamCapture and PlayAudioCapture, and the
 * encoded output comes back through onEncodedData into the muxer. onEncodedData waits for a type 0
 * key frame before starting, tracks the latest timestamp of each type and reports progress. stop
 * raises a flag at once and finishes one second later, dropping meanwhile any frame whose
 * timestamp passes the other type's latest one.
 */
package com.tencent.rtmp.ugc.recorder;

import android.content.Context;
import android.media.MediaCodec;

import com.tencent.liteav.data_report.TXDRApi;
import com.tencent.liteav.data_report.TXDRDef;
import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ugc.record.PlayAudioCapture;
import com.tencent.rtmp.ugc.record.RecordMuxer;
import com.tencent.rtmp.ugc.record.StreamCapture;

import java.nio.ByteBuffer;

/**
 * 播放录制，视频与音频数据分别由 StreamCapture、PlayAudioCapture 提供
 */
public final class PlayRecord extends RecordBase
{
    private static final String TAG = "TXUGCPlayRecord";

    private StreamCapture    videoSource   = null;
    private PlayAudioCapture audioSource   = null;

    public PlayRecord(Context context, String path, int width, int height)
    {
        super(context);

        // Both sources get the application context, while the base class receives the context as
        // passed.
        Context appContext = context.getApplicationContext();
        videoSource = new StreamCapture(appContext, this, path, width, height);
        audioSource = new PlayAudioCapture(appContext, this);
    }

    @Override
    public void start()
    {
        TXLog.w(TAG, "record: start record play");
        super.start();

        postTask(new Runnable() {
            @Override
            public void run() {
                audioSource.start();
                videoSource.start();

                // The counters are reset inside the task after the sources start, which also
                // clears a stopping flag left by an earlier stop.
                startTs = 0;
                lastProgressTs = 0;
                videoTs = 0;
                audioTs = 0;
                stopping = false;

                int[] versions = TXRtmpApi.getSDKVersion();
                String verName = "";
                if (versions != null && versions.length >= 4) {
                    verName = String.format("%d.%d.%d.%d", versions[0], versions[1], versions[2], versions[3]);
                }
                TXDRApi.txReportDAU(context, TXDRDef.DR_DAU_EVENT_ID_UGC_PLAY_RECORD, 0, "",
                        TXDRDef.DR_SDK_ID_RTMPSDK, verName);
            }
        });
    }

    private long startTs = 0;
	private long videoTs = 0; // 录制视频的最大时间戳，stop 后晚于该时间的音频帧会被丢弃
	private long audioTs = 0;
	private boolean stopping = false; // 标识是否外部已经调用到了stop接口
	
    @Override
    public void stop(final boolean zip)
    {
    	// Set on the caller's thread right away, so onEncodedData begins dropping late frames
    	// before the delayed teardown runs.
    	stopping = true;
        TXLog.w(TAG, "record: stop record play");
        
        try {
        	// The sources are stopped and finishStop is called one second later on handler; with
        	// no handler nothing is scheduled and the flag stays set.
        	if (handler != null) {
        		handler.postDelayed(new Runnable() {
    				@Override
    				public void run() {
                        audioSource.stop();
                        videoSource.stop();
                        finishStop(zip);
    				}
        			
        		}, 1 * 1000);
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEncodedData(int type, ByteBuffer buffer, MediaCodec.BufferInfo info)
    {
    	// While stopping, a type 0 frame newer than audioTs or a type 1 frame newer than videoTs
    	// is dropped. Example: with audioTs 5,000,000 and videoTs 4,900,000, a type 0 frame at
    	// 5,033,000 and a type 1 frame at 4,950,000 are dropped, but a type 1 frame at 4,880,000
    	// is kept.
    	if (stopping) {
    		if (type == 0 && info.presentationTimeUs > audioTs) {
    			return;
    		}
    		if (type == 1 && info.presentationTimeUs > videoTs) {
    			return; // stop 之后drop掉多余的音频帧
    		}
    	}
    	
        // Type 0 frames are discarded until the first one flagged as a key frame, whose timestamp
        // becomes startTs; type 1 frames pass through in the meantime.
        if (startTs == 0 && type == 0) {
            if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != MediaCodec.BUFFER_FLAG_KEY_FRAME)
                return;
            startTs = info.presentationTimeUs;

            TXLog.w(TAG, "record: data[" + type + "] ts " + info.presentationTimeUs + " set start ts " + startTs);
        }

        if (type == 0) {
            videoTs = info.presentationTimeUs;
        }

        if (type == 1) {
            audioTs = info.presentationTimeUs;
        }

        if (muxer != null) {
            muxer.addSample(new RecordMuxer.MuxSample(type, buffer, info));
        }
        
        // Progress fires on type 0 frames at least 200,000 µs after the last report and is given
        // in ms. With lastProgressTs 0, a frame at 150,000 is skipped, one at 210,000 reports 210,
        // and the next report needs 410,000. The timestamp is absolute, not measured from startTs.
        if (listener != null && type == 0 && info.presentationTimeUs >= (lastProgressTs + 200000)) {
            lastProgressTs = info.presentationTimeUs;
            listener.onProgress(lastProgressTs / 1000); // 进度抛出
        }
    }

    /**
     * Audio and video writes share the one task queue, so they reach the sources in call order.
     */
    public void writeAac(final byte[] data, final int sampleRate,final int channels, final long ts)
    {
        postTask(new Runnable() {
            @Override
            public void run() {
                if (audioSource != null) {
                    audioSource.feedAudioFrame(data, sampleRate, channels, ts);
                }
            }
        });
    }
    
    public void writePcm(final byte[] data, final int sampleRate,final int channels, final long ts)
    {
        postTask(new Runnable() {
            @Override
            public void run() {
                if (audioSource != null) {
                    audioSource.feedPcm(data, sampleRate, channels);
                }
            }
        });
    }

    public void writeH264(final byte[] data, final int frameType, final long ts)
    {
        postTask(new Runnable() {
            @Override
            public void run() {
                if (videoSource != null) {
                    videoSource.feedVideoFrame(data, frameType, ts);
                }
            }
        });
    }
}

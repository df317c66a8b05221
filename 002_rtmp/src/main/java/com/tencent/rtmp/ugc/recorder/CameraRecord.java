/*
 * Drives a camera recording by pairing a CameraCapture, which supplies encoded video, with a
 * BgmPlayer for background music; both are built with this object as their callback. Almost every
 * public method wraps its work in postTask, so camera and music actions run as queued tasks in
 * call order rather than on the caller's thread; getMusicDuration is the only one that runs
 * directly. start and stop combine the base class lifecycle with starting or stopping both
 * sources, and initMuxer lazily creates the RecordMuxer for outputPath.
 */
package com.tencent.rtmp.ugc.recorder;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.liteav.data_report.TXDRApi;
import com.tencent.liteav.data_report.TXDRDef;
import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ugc.TXRecordCommon;
import com.tencent.rtmp.ugc.record.RecordMuxer;
import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * 摄像头录制，视频来自 Camera 采集，背景音由 BgmPlayer 处理
 */
public final class CameraRecord extends RecordBase
{
    private static final String TAG = "TXUGCCameraRecord";

    private CameraCapture cameraCapture = null;
    private BgmPlayer     bgmPlayer     = null;

    public CameraRecord(Context context, RecordConfig config) 
    {
        super(context);

        // The same RecordConfig object is handed to CameraCapture, whose constructor rewrites its
        // quality, bitrate and fps when a preset is set.
        cameraCapture = new CameraCapture(context, this, config);
        bgmPlayer = new BgmPlayer(context, this);
    }

    @Override
    public void start()
    {
        // The base start runs on the caller's thread before the queued task starts the music and
        // then the camera.
        super.start();
        postTask(new Runnable() {
            @Override
            public void run() {
                bgmPlayer.start();
                cameraCapture.start();
                // Four or more version numbers a, b, c, d become the string a.b.c.d; a null or
                // shorter array reports an empty name.
                int[] versions = TXRtmpApi.getSDKVersion();
                String verName = "";
                if (versions != null && versions.length >= 4) {
                    verName = String.format("%d.%d.%d.%d", versions[0], versions[1], versions[2], versions[3]);
                }
                TXDRApi.txReportDAU(context, TXDRDef.DR_DAU_EVENT_ID_UGC_PUSH_RECORD, 0, "", TXDRDef.DR_SDK_ID_RTMPSDK, verName);
            }
        });
    }

    @Override
    public void stop(final boolean zip)
    {
        // The camera is stopped before the music, and any exception is printed so the task ends
        // without propagating it.
        postTask(new Runnable() {
            @Override
            public void run() {
                try {
                    if (cameraCapture != null) {
                        cameraCapture.stop();
                    }
                    if (bgmPlayer != null) {
                        bgmPlayer.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // super.stop is called right after queuing the task on the caller's thread, not from
        // inside the task.
        super.stop(zip);
    }

    /**
     * The null check runs on the caller's thread; inside the task the music is prepared before the
     * camera preview is bound to the view.
     */
    public void startPreview(final TXCloudVideoView view)
    {
        if (view == null) {
            TXLog.e(TAG, "startCameraPreview error when view is null");
            return;
        }
        postTask(new Runnable() {
            @Override
            public void run() {
            	if (bgmPlayer != null) {
            		bgmPlayer.prepare();
            	}
            	if (cameraCapture != null) {
            		cameraCapture.startPreview(view);
            	}
            }
        });
    }
    
    /**
     * Tears down in queued order: the camera preview is closed, then capture is stopped, then the
     * music is released and stopped. Both objects stay referenced afterwards.
     */
    public void release() 
    {
    	postTask(new Runnable() {

			@Override
			public void run() {
            	if (cameraCapture != null) {
            		cameraCapture.stopPreview();
            		cameraCapture.stop();
            	}
            	if (bgmPlayer != null) {
            		bgmPlayer.release();
                    bgmPlayer.stop();
            	}
			}

    	});
    }

    /**
     * Like every setter here, this only queues work, so a setting made right after startPreview is
     * applied after the preview task has run.
     */
    public void setFrontCamera(final boolean f)
    {
        postTask(new Runnable() {
            @Override
            public void run() {
                if (cameraCapture != null) {
                    cameraCapture.setFrontCamera(f);
                }
            }
        });
    }
    
    public void setBeautyDepth(final int beautyLevel, final int whiteningLevel)
    {
        postTask(new Runnable() {
            @Override
            public void run() {
                if (cameraCapture != null) {
                    cameraCapture.setBeautyDepth(beautyLevel, whiteningLevel);
                }
            }
        });
    }

    public void setEyeScaleLevel(final int level)
    {
        postTask(new Runnable() {
            @Override
            public void run() {
                if (cameraCapture != null) {
                    cameraCapture.setEyeScaleLevel(level);
                }
            }
        });
    }

    public void setFaceScaleLevel(final int level)
    {
        postTask(new Runnable() {
            @Override
            public void run() {
                if (cameraCapture != null) {
                    cameraCapture.setFaceScaleLevel(level);
                }
            }
        });
    }
    
    public void setWatermark(final Bitmap bitmap) 
    {
    	postTask(new Runnable() {
    		
    		@Override
    		public void run() {
    			if (cameraCapture != null) {
    				cameraCapture.setWatermark(bitmap);
    			}
    		}
    	});
    }
    
    public void setFilterPath(final String path)
    {
        postTask(new Runnable() {
            @Override
            public void run() {
            	if (cameraCapture != null) {
            		cameraCapture.setFilterPath(path);
            	}
            }
        });
    }
    
    public void setGreenScreenFile(final String path, final boolean loop)
    {
        postTask(new Runnable() {
            @Override
            public void run() {
                if (cameraCapture != null) {
                    cameraCapture.setGreenScreenFile(path);
                }
            }
        });
    }
    
    public void setWatermarkAlpha(final float alpha) 
    {
    	postTask(new Runnable() {
    		
    		@Override
    		public void run() {
    			if (cameraCapture != null) {
    				cameraCapture.setWatermarkAlpha(alpha);
    			}
    		}
    	});
    }

    public void setTorch(final boolean on)
    {
        postTask(new Runnable() {
            @Override
            public void run() {
                if (cameraCapture != null) {
                    cameraCapture.setTorch(on);
                }
            }
        });
    }

    /**
     * Returns true as soon as the task is queued, before the music action runs, so the result does
     * not report success. resumeBgm, stopBgm, setBgmVolume and setMicVolume behave the same way.
     */
    public boolean playBgm(final String path)
    {
        postTask(new Runnable() {
            @Override
            public void run() {
                if (bgmPlayer != null) {
                    bgmPlayer.playBgm(path);
                }
            }
        });
        return true;
    }

    public boolean resumeBgm()
    {
        postTask(new Runnable() {
            @Override
            public void run() {
            	if (bgmPlayer != null) {
            		bgmPlayer.resumeBgm();
            	}
            }
        });
        return true;
    }

    public boolean stopBgm()
    {
        postTask(new Runnable() {
            @Override
            public void run() {
            	if (bgmPlayer != null) {
            		bgmPlayer.stopBgm();
            	}
            }
        });
        return true;
    }

    public boolean setBgmVolume(final float volume)
    {
        postTask(new Runnable() {
            @Override
            public void run() {
            	if (bgmPlayer != null) {
            		bgmPlayer.setBgmVolume(volume);
            	}
            }
        });
        return true;
    }

    public boolean setMicVolume(final float volume)
    {
        postTask(new Runnable() {
            @Override
            public void run() {
            	if (bgmPlayer != null) {
            		bgmPlayer.setMicVolume(volume);
            	}
            }
        });
        return true;
    }

    /**
     * Unlike the other methods, this runs on the caller's thread; it returns 0 when there is no
     * player or when the lookup throws.
     */
    public int getMusicDuration(String path) 
    {
        try {
            if (bgmPlayer == null) {
                return 0;
            }
            return bgmPlayer.getMusicDuration(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public void setBgmNotify(final TXRecordCommon.ITXBGMNotify notify)
    {
        postTask(new Runnable() {
            @Override
            public void run() {
                if (bgmPlayer != null) {
                    bgmPlayer.setBgmNotify(notify);
                }
            }
        });
    }
    
    /**
     * Creates the muxer only when none exists, so repeated calls reuse it; if construction throws,
     * the error is logged and muxer stays null.
     */
    @Override
    protected void initMuxer() 
    {
    	try {
            if (muxer == null) {
                muxer = new RecordMuxer(outputPath);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		TXLog.e(TAG, "record: start muxier error");
    	}
    }
}

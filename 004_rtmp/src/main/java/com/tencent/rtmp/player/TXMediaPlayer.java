/*
 * Forwards playback control to TXRtmpApi and relays its callbacks to a user listener on the main
 * thread. start and stop drive the native player and track mIsPlaying. setPlayListener registers
 * or removes this object as a TXRtmpApi listener, and each callback is posted to a Handler on the
 * context's main looper. pause, resume and seek only log an error.
 */
package com.tencent.rtmp.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXRtmpApi;

public class TXMediaPlayer implements ITXLivePlayListener{
	private static final String		TAG 				= "TXMediaPlayer";
	
    protected Context               mAppContext;
		
	/**
	 * Passed to TXRtmpApi.startPlay together with the URL, so set it with setPlayType before
	 * start.
	 */
	protected int					mPlayType 			= 0;
	protected String				mPlayUrl			= "";
	protected int 					mCurrentPlaybackTime= 0;				//播放当前时间戳
	
	protected boolean 				mIsPlaying 			= false;
	
	protected ITXLivePlayListener	mListener;
	protected Handler            	mNotifyHandler;	
    protected boolean 				mEnableHWDec 		= false;
		
	public TXMediaPlayer(Context context) {
		mAppContext	 		= context;
		mListener 			= null;
		// Binding to the main looper makes listener calls run on the UI thread, whatever thread
		// TXRtmpApi reports from.
		mNotifyHandler		= new Handler(mAppContext.getMainLooper());
		
	}
	
	public int start(String playUrl) {
		Log.d(TAG, "start play");
		mIsPlaying = true;
		// The URL is not stored in mPlayUrl, and the return value is always 0.
		TXRtmpApi.startPlay(playUrl, mPlayType);
		return 0;
	}
	
	public void stop() {
		Log.d(TAG, "stop play");
		
		mIsPlaying = false;
		TXRtmpApi.stopPlay();
	}
	
	public void pause() {
		Log.e(TAG,"play type[" + mPlayType + "] not support pause");
	}
	
	public void resume() {
		Log.e(TAG,"play type[" + mPlayType + "] not support resume");
	}
	
	public void seek(long timeMs) {
		Log.e(TAG,"play type[" + mPlayType + "] not support seek");
	}
	
	public boolean isPlaying() {
		// mIsPlaying is cleared by stop or by event -2301, and the native state may end
		// separately, so both must hold.
		if (mIsPlaying && TXRtmpApi.isPlaying()) {
			return true;
		}
		
		return false;
	}
	
	public void setPlayType(int nType) {
		mPlayType = nType;
	}
	
	public void setPlayListener(ITXLivePlayListener listener) {
		mListener = listener;
		// Passing null unregisters this object, so no further callbacks are posted.
		if (mListener != null) {
			TXRtmpApi.addPlayListener(this);
		}
		else {
			TXRtmpApi.delPlayListener(this);
		}
	}
	
	public void setHWDec(boolean bEnable) {
		mEnableHWDec = bEnable;
	}
	
	@Override
	public void onPlayEvent(final int event, final Bundle param) {
		mNotifyHandler.post( new Runnable() {
	        @Override
	        public final void run() {
	        	// The listener is checked when the posted task runs, so events posted before the
	        	// listener is cleared are dropped. mIsPlaying is cleared on -2301 only while a
	        	// listener is set.
	        	if (mListener != null) {
	        		
	        		if (event == -2301) {
	        			mIsPlaying = false;
	        		} 
	        		
	        		mListener.onPlayEvent(event, param);
				}
	        };
			
		});
	}

	@Override
	public void onNetStatus(final Bundle status) {
		mNotifyHandler.post( new Runnable() {
	        @Override
	        public final void run() {
	        	if (mListener != null) {
					mListener.onNetStatus(status);
				}
	        };
			
		});
	}
}

/*
 * Bridges Java callers and the "txrtmpsdk" native library for live pushing and playing, entirely
 * through static members. Setters such as setPublishConfig and setPlayConfig unpack config objects
 * into native calls. Native code calls back into the static on* methods. Those methods route
 * events, network status, raw audio and video data, render and BGM notices to listeners held as
 * weak references. The listeners are keyed by stream URL, or kept as single unkeyed fallbacks.
 * Overloads without a URL act on getCurrentPlayUrl(). setDeviceInfo(url, context) stores the
 * context that GetNetworkType later reads. initAudioEngine appends library search paths before it
 * starts the audio engine.
 */
package com.tencent.rtmp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.UUID;

public class TXRtmpApi
{
	/**
	 * Set only by setDeviceInfo(url, context). Until then GetNetworkType passes null to
	 * getNetworkType and gets NETWORK_TYPE_UNKNOWN (255).
	 */
	private static Context      mApplicationContext;
	
    static
    {
        try
        {
            // Runs once, when the class is first used. A load failure is only printed, so the
            // class still loads, and the first native call then throws UnsatisfiedLinkError.
            System.loadLibrary("txrtmpsdk");
        }
        catch (UnsatisfiedLinkError lerr)
        {
            lerr.printStackTrace();
        }

        // The field is declared later without an initializer, so this assignment stands. An
        // initializer added at the declaration would run after this block and replace the map.
        s_mapRenderNotify = new HashMap<String, WeakReference<RenderNotifyListener>>();
    }

    private final static String TAG = TXRtmpApi.class.getSimpleName();
    /**
     * Weakly held, so the caller must keep its listener reachable, or push events and status are
     * silently dropped.
     */
    private static WeakReference<ITXLivePushListener> sTXLivePushListener = null;
    /**
     * Each of these maps is keyed by stream URL. A second put for the same URL replaces the
     * earlier listener, and a null key is accepted as an ordinary key.
     */
    private static HashMap<String, WeakReference<ITXLivePlayListener>> smapTXLivePlayListener = new HashMap<String, WeakReference<ITXLivePlayListener>>();
    private static HashMap<String, WeakReference<FlvConnectListener>> smapTXFlvConnectListener = new HashMap<String, WeakReference<FlvConnectListener>>();
    private static HashMap<String, WeakReference<RtmpDataListener>>   smapTXRtmpDataListener   = new HashMap<String, WeakReference<RtmpDataListener>>();
    /**
     * The single play listener and data listener of the players that name no stream URL; play
     * events and status for a URL without a listener of its own go to this play listener.
     */
    private static WeakReference<ITXLivePlayListener> sTXLivePlayListener = null;
    /**
     * Fed only by the URL-less onPcmData and onVideoData overloads further down.
     */
    private static WeakReference<IRtmpDataListener>   sTXRtmpDataListener = null;
    
    /**
     * Threshold for onLogCallback: messages whose level is at most this value are written to the
     * log file. setLogLevelProxy keeps it equal to the native level.
     */
    static int     mLogLevel  = 2;
    /**
     * Set by initCrashReport only after the version string has been committed. A failed or skipped
     * attempt is therefore retried on the next call.
     */
    static boolean mInitRpt   = false;
    /**
     * Read and written only inside the two synchronized BGM methods.
     */
    static WeakReference<TXLivePusher.OnBGMNotify> mBGMNotify;
    public static HashMap<String, WeakReference<RenderNotifyListener>> s_mapRenderNotify;
    
    /**
     * Receives the three integer parameters of a native render notice. The stream URL is used only
     * to pick the listener and is not passed on.
     */
    public interface RenderNotifyListener {
        void onRenderNotify(int nID, int param1, int param2);
    }
    
    public static native void initTraeAudioEngine(Context context);
    public static native void uninitTraeAudioEngine();
    
    public static native void startTraeAudioRecord();  // 开始Trae引擎录制
    public static native void stopTraeAudioRecord();   // 停止Trae引擎录制
    
    /**
     * initAudioEngine calls this with strings prefixed "add_libpath:".
     */
    public  static native void appendLibraryPath(String path);
    
    /**
     * The URL is passed with every callback, so one listener object can be registered under
     * several stream URLs and still tell them apart.
     */
    public interface RtmpDataListener {
        /**
         * 截获音频数据的回调
         *
         * @param data        声音数据
         * @param size        声音大小
         * @param timestamp   声音time
         */
        void onPcmData(String url, byte[] data, int size, int timestamp, long pts);
        
        /**
         * 视频数据的回调
         *
         * @param data
         * @param width
         * @param height
         */
        void onVideoData(String url, byte[] data, int width, int height, int timestamp, int type,long pts);

        /** Encoded audio of the stream, where the engine gives it; nothing by default. */
        default void onAacData(String url, byte[] data, int sampleRate, int channels, long pts) {
        }
    }
    
    /**
     * Stores a weak reference. Once the listener is collected, the map entry stays but onPcmData
     * and onVideoData deliver nothing for that URL.
     */
    public static void addRtmpDataListener(String url, RtmpDataListener listener)
    {
        smapTXRtmpDataListener.put(url, new WeakReference<RtmpDataListener>(listener));
    }
    
    public static void delRtmpDataListener(String url)
    {
        // An unknown URL leaves the map unchanged.
        if (smapTXRtmpDataListener.containsKey(url))
        {
            smapTXRtmpDataListener.remove(url);
        }
    }

    /**
     * URL-less counterpart of RtmpDataListener. Audio carries sample rate and channel count
     * instead of size and timestamp, and video carries frame type and rotation.
     */
    public interface IRtmpDataListener {
        void onPcmData(byte[] data, int sampleRate, int channels, long pts);

        void onVideoData(byte[] data, int frameType, int width, int height, int rotation, long pts);
    }

    /**
     * Sets the data listener of the stream started without a URL key; null clears it.
     */
    public static void setRtmpDataListener(IRtmpDataListener listener)
    {
        // Only a weak reference is stored, so data reaches the listener only while the caller
        // keeps it reachable.
        sTXRtmpDataListener = listener == null ? null : new WeakReference<IRtmpDataListener>(listener);
    }
    
    /**
     * 设置推流器参数
     * 
     * @param param 推流器参数
     */
	public static void setPublishConfig(TXLivePushConfig param)
	{
		// With customSize null, bit 0x02 of mCustomModeType picks the encoder size from
		// mVideoResolution.
		setPublishConfig(param, null);
	}

	/** customSize: the custom-video size of a part with its own codes; {0, 0}: the code has none. */
	public static void setPublishConfig(TXLivePushConfig param, int[] customSize)
	{
		setANS(param.mEnableANS);
		setBeautyFilter(param.mBeautyLevel, param.mWhiteningLevel);
		setHardwareAcceleration(param.mHardwareAccel);

        // Mono 16-bit is applied first. Bit 0x01 below sends setAudioParam again with the
        // configured channel count, overriding this call.
        setAudioParam(param.mAudioSample, 1, 16);

        // Auto mode sends the configured range, starting at the top: min 800 and max 1500 become
        // (800, 1500, 1500). Otherwise all three arguments equal mVideoBitrate, which pins the
        // encoder to one rate.
        if (param.mAutoAdjustBitrate) {
            setVideoEncodeBitrate(param.mMinVideoBitrate, param.mMaxVideoBitrate, param.mMaxVideoBitrate, param.mVideoResolution);
        } else {
            setVideoEncodeBitrate(param.mVideoBitrate, param.mVideoBitrate, param.mVideoBitrate, param.mVideoResolution);
        }
        setAutoAdjustBitrate(param.mAutoAdjustBitrate);
        setAutoAdjustStrategy(param.mAutoAdjustStrategy);

		setVideoEncodeGop(param.mVideoEncodeGop);
		setVideoEncodeFPS(param.mVideoFPS);

		// Without a watermark bitmap, any watermark set earlier is removed. Reapplying a config
		// therefore clears it.
		if (param.mWatermark != null) {
            AddWatermark(param.mWatermark, param.mWatermarkX, param.mWatermarkY);
        } else {
            disableWatermark();
        }

		// push = true with a null URL addresses the push stream, not a player.
		setConnectRetryCount(true, null, param.mConnectRetryCount);
		setConnectRetryInterval(true, null, param.mConnectRetryInterval);
		
		// Bit 0x01: custom audio, where the configured channel count replaces the mono default
		// above.
		if ((param.mCustomModeType & 0x01) == 0x01) 
		{
		    setAudioParam(param.mAudioSample, param.mAudioChannels, 16);
		}
		
		// Bit 0x02 maps mVideoResolution 0 to 5 onto fixed sizes: 0 to 2 are portrait, 360x640 up
		// to 720x1280, and 3 to 5 are the same sizes in landscape; a given customSize stands instead.
		if ((param.mCustomModeType & 0x02) == 0x02) 
		{
		    int width = 0, height = 0;
		    // customSize must hold at least two entries. Index 0 is the width and index 1 the
		    // height.
		    if (customSize != null)
		    {
		        width = customSize[0];
		        height = customSize[1];
		    }
		    else switch(param.mVideoResolution)
		    {
		    case 0:
	            width = 360;
	            height = 640;
	            break;
		    case 1:
                width = 540;
                height = 960;
                break;
		    case 2:
                width = 720;
                height = 1280;
                break;
		    case 3:
                width = 640;
                height = 360;
                break;
		    case 4:
                width = 960;
                height = 540;
                break;
		    case 5:
                width = 1280;
                height = 720;
                break;
		    default:
		        TXLog.e(TAG, "setPublishConfig: invalid video_resolution");
		        break;
		    }
		    
		    // A zero dimension from an unmapped resolution (for example 7) or from customSize {0,
		    // 0} skips both calls. Resolution 4 instead gives setVideoCaptureState(true) and then
		    // setVideoEncoderParam(960, 540, 0).
		    if (width != 0 && height != 0) 
		    {
		        setVideoCaptureState(true);
		        setVideoEncoderParam(width, height, 0);
		    }
		}
		
		// Bit 0x08 sets the video pre-process library. It is checked before bit 0x04, which sets
		// the audio one.
		if ((param.mCustomModeType & 0x08) == 0x08) 
		{
		    setCustomVideoPreProcessLibrary(param.mVideoPreProcessLibrary, param.mVideoPreProcessFuncName);
		}
		
		if ((param.mCustomModeType & 0x04) == 0x04) 
        {
            setCustomAudioPreProcessLibrary(param.mAudioPreProcessLibrary, param.mAudioPreProcessFuncName);
        }
	}

    /**
     * 设置播放器参数
     * 
     * @param param 播放器参数
     */
    public static void setPlayConfig(String url, TXLivePlayConfig param)
    {
        // A null config returns before any native call, so the player keeps its earlier settings.
        if (param == null)
        {
            return;
        }

        // With auto cache on, only the min and max cache times are sent and mCacheTime is ignored.
        // With it off, only the fixed cache time is sent.
        SetAutoAdjustCache(url, param.mAutoAdjustCacheTime);
        if (param.mAutoAdjustCacheTime) {
            SetMaxAutoAdjustCacheTime(url, param.mMaxAutoAdjustCacheTime);
            SetMinAutoAdjustCacheTime(url, param.mMinAutoAdjustCacheTime);
        } else {
            setCacheTime(url, param.mCacheTime);
        }

        // push = false with the URL addresses the retry settings of this player only.
        setConnectRetryCount(false, url, param.mConnectRetryCount);
        setConnectRetryInterval(false, url, param.mConnectRetryInterval);
        
        enableLinkMicState(false, url, param.mEnableLinkMic);
    }

    public static void setPlayConfig(TXLivePlayConfig param)
    {
        // Targets whatever stream plays now. With none playing the URL is "", and the settings go
        // to the stream started next.
        setPlayConfig(getCurrentPlayUrl(), param);
    }
    
    public static native void enableLinkMicState(boolean bPush, String url, boolean enable);
    
	public static native void startPublishRtmp(String url);

	public static native void stopPublishRtmp();
	public static native void startPlay(String url, int type);
	public static native void stopPlay(String url);
	/**
	 * The stream that plays, "" once stopped; the forms without a URL act on it, and what they set
	 * while none plays goes to the stream started next.
	 */
	public static native String getCurrentPlayUrl();

	public static void stopPlay()
	{
		stopPlay(getCurrentPlayUrl());
	}

	public static boolean isPlaying()
	{
		return isPlaying(getCurrentPlayUrl());
	}

	/**
	 * The Context overload below fills this with the model, the SDK level as text, the
	 * network-type code, the library directory and a fresh random id.
	 */
	public static native void setDeviceInfo(String url, String deviceType, String drm, int netType, String dataDir, String deviceId);

	public static native void setVideoEncoderParam(int width, int height, int fps);
	public static native void setVideoPixel(int width, int height);
	public static native void setVideoEncFPS(int fps);
	public static native void setVideoEncodeBitrate(int minBitrate, int maxBitrate, int bitrate, int resolution);
	public static native void setVideoEncodeGop(int gop);
	public static native void setVideoEncodeFPS(int fps);
	public static native void switchCamera(boolean isFront);
    public static native void setAutoAdjustBitrate(boolean auto);
    public static native void setAutoAdjustStrategy(int mode);

	public static native void setBeautyFilter(int beauty, int whiteness);
	public static native void setHardwareAcceleration(boolean enable);

	/**
	 * Replaces any earlier push listener. A null argument is wrapped too, which drops events from
	 * then on.
	 */
	public static void setPushListener(ITXLivePushListener listener) {
		sTXLivePushListener =  new WeakReference<ITXLivePushListener>(listener);
	}
	
	public static void addPlayListener(String url, ITXLivePlayListener listener)
	{
	    smapTXLivePlayListener.put(url,  new WeakReference<ITXLivePlayListener>(listener));
	}
	
	public static void delPlayListener(String url)
	{
	    if (smapTXLivePlayListener.containsKey(url))
	        smapTXLivePlayListener.remove(url);
	}

	/**
	 * Becomes the fallback for every URL that has no entry in smapTXLivePlayListener.
	 */
	public static void addPlayListener(ITXLivePlayListener listener)
	{
	    sTXLivePlayListener = new WeakReference<ITXLivePlayListener>(listener);
	}

	/**
	 * Clears the fallback listener used for URLs without a listener of their own.
	 */
	public static void delPlayListener(ITXLivePlayListener listener)
	{
	    sTXLivePlayListener = null;
	}

	/**
	 * The listener registered for url, or else the one of the player without a URL key.
	 */
	private static ITXLivePlayListener getPlayListener(String url)
	{
	    // containsKey is tested, not the referent. A URL whose listener was collected yields null
	    // and does not fall back to the unkeyed listener.
	    WeakReference<ITXLivePlayListener> ref = smapTXLivePlayListener.containsKey(url) ? smapTXLivePlayListener.get(url) : sTXLivePlayListener;
	    return ref != null ? ref.get() : null;
	}
    
	public static void addFlvConnectListener(String url, FlvConnectListener listener) {
		smapTXFlvConnectListener.put(url, new WeakReference<FlvConnectListener>(listener));
	}
	public static void delFlvConnectListener(String url) {
		if (smapTXFlvConnectListener.containsKey(url))
			smapTXFlvConnectListener.remove(url);
	}
	
    public static native int  sendVideoBackgroudWithRBGA(byte[] jpeg, int width, int height);
	/**
	 * dataType takes one of the constants YUV_420SP to RGB_RGBA declared near the end of the
	 * class.
	 */
	public static native int  sendVideoWithYUV(byte[] data, int width, int height, int dataType, boolean isNeedFlip);
	public static native void sendVideoWithH264Data(byte[] nalData, int nalLen, int frameType, long pts);
	public static native int  sendVideoWithYUV(byte[] data, int width, int height, boolean isNeedFlip);
	public static native void sendVideoWithH264Data(byte[] nalData, int frameType, int gopIndex, int frameIndex, long pts);

	public static native void  setAudioParam(int samplerate, int channel, int bits);
	public static native void  setANS(boolean ans);
	public static native long  getPublishStartTime();

	public static native void  sendAudioWithPCM(byte[] data, boolean isHeader, boolean is16BitLittleEndian);
	public static native void  sendAudioWithPCM(byte[] data, boolean is16BitLittleEndian);
	public static native void  sendAudioWithAAC(byte[] data);

    public static native int[] getSDKVersion();


	// flv
	public static native int parseStreamData(String url, byte[] data, int size);
	
	/**
	 * The argument is named url but is used here as a temporary path.
	 */
	public static native void setTempPath(String url);
    
	public static native void enableHardwareDecode(String url, boolean enable);

	public static void enableHardwareDecode(boolean enable)
	{
		// The URL-less wrappers here and below look up the current play URL on every call, so they
		// follow whichever stream is playing at that moment.
		enableHardwareDecode(getCurrentPlayUrl(), enable);
	}
	
	public static native void setLogLevel(int level);
	public static native void setCacheTime(String url, float time);

    public static native void SetAutoAdjustCache(String url, boolean enable);
    public static native void SetMaxAutoAdjustCacheTime(String url, float time);
    public static native void SetMinAutoAdjustCacheTime(String url, float time);
	
	public static native void setConnectRetryCount(boolean push, String url, int count);
	public static native void setConnectRetryInterval(boolean push,String url, int interval);
	public static native int getConnectRetryCount(boolean push, String url);
	public static native int getConnectRetryInterval(boolean push, String url);

	/**
	 * Both getters read the player side (push = false) of the current stream, never the push
	 * settings.
	 */
	public static int getConnectRetryCount()
	{
		return getConnectRetryCount(false, getCurrentPlayUrl());
	}

	public static int getConnectRetryInterval()
	{
		return getConnectRetryInterval(false, getCurrentPlayUrl());
	}
	
	public static native void setCpuUse(int cpu);
	public static native void setAppCpuUse(int appCpu);
	
	public static native void reportDecodeFirstIFrameEvt(String url);
	public static native void reportVideoStreamBlockEvt(String url, int blockTime);
	public static native void reportVideoStreamBlockTimeEvt(String url, int blockTime);
    public static native void reportVideoStreamBeginEvt(String url);
    public static native void reportEvt40003(int errorCode, String url, String deviceSrc);
	public static native void notifyVideoResolution(String url, int width, int height);

	public static void reportDecodeFirstIFrameEvt()
	{
		reportDecodeFirstIFrameEvt(getCurrentPlayUrl());
	}

	public static void reportVideoStreamBlockEvt(int blockTime)
	{
		reportVideoStreamBlockEvt(getCurrentPlayUrl(), blockTime);
	}

	public static void reportVideoStreamBeginEvt()
	{
		reportVideoStreamBeginEvt(getCurrentPlayUrl());
	}

	public static void notifyVideoResolution(int width, int height)
	{
		notifyVideoResolution(getCurrentPlayUrl(), width, height);
	}

	public static native void notifyConnectedServerIP(String url, String serverIP);
	
	public static native void setCustomVideoPreProcessLibrary(String libName, String fn_name);
	public static native void setCustomAudioPreProcessLibrary(String libName, String fn_name);
	
	public static void setLogLevelProxy(int _logLevel)
	{
        // The level is kept in Java as well, because onLogCallback filters by mLogLevel before
        // writing.
        mLogLevel = _logLevel;
        setLogLevel(mLogLevel);
	}
	
	public static native int seek(String url, int pos);
	public static native boolean OnAudioControl(int vol, int pan);
	
	public static native boolean playBGM(String uri);
	public static native int curBGMProgress();
	public static native int getMusicDuration(String url);
	
	public static native void pause(String url);
	public static native void resume(String url);
	public static native int  getFileOffset(String url);
	public static native void setLoadFinished(String url, int v);
	public static native int  getLoadFinished(String url);
	public static native void loadTexture(String url, int[] array, boolean paused);
	public static native void clearGLBuffer(String url, boolean paused);

	public static void clearGLBuffer(boolean paused)
	{
		clearGLBuffer(getCurrentPlayUrl(), paused);
	}

	public static native boolean canGLRender(String url);
	public static native boolean canRefresh(String url);

	/**
	 * A null or empty URL is ignored, so no render listener can be registered for the "" that
	 * getCurrentPlayUrl returns when stopped.
	 */
	public static void addRenderNotify(String url, RenderNotifyListener listener)
    {
        if (url != null && url.length() > 0)
        {
            s_mapRenderNotify.put(url, new WeakReference<RenderNotifyListener>(listener));
        }
    }

    public static void delRenderNotify(String url)
    {
        if (s_mapRenderNotify.containsKey(url))
        {
            s_mapRenderNotify.remove(url);
        }
    }

    /**
     * Nothing happens when no listener is registered for the URL or its weak reference has been
     * cleared.
     */
    private static void onRenderNofity(String url, int param0, int param1, int param2)
    {
        RenderNotifyListener listener = null;
        if (s_mapRenderNotify.containsKey(url))
        {
            // get(url) cannot be null here, because addRenderNotify always stores a WeakReference
            // object, though its referent may be gone.
            listener = s_mapRenderNotify.get(url).get();
        }

        if (listener != null)
        {
            listener.onRenderNotify(param0, param1, param2);
        }
    }
    
    /**
     * Delivers audio only to the listener registered under this URL; the unkeyed data listener is
     * not used as a fallback. Any exception from the listener is caught and printed, so it does
     * not propagate out to the caller.
     */
    private static void onPcmData(String url, byte[] data, int size, int timestamp, long pts)
    {
        try
        {
            RtmpDataListener listener = null;
            if (smapTXRtmpDataListener.containsKey(url))
            {
                listener = smapTXRtmpDataListener.get(url).get();
                if (listener != null)
                {
                    listener.onPcmData(url, data, size, timestamp, pts);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Same lookup and exception handling as the keyed onPcmData, for video frames.
     */
    private static void onVideoData(String url, byte[] data, int width, int height, int timestamp, int type, long pts)
    {
        try
        {
            RtmpDataListener listener = null;
            if (smapTXRtmpDataListener.containsKey(url))
            {
                listener = smapTXRtmpDataListener.get(url).get();
                if (listener != null)
                {
                    listener.onVideoData(url, data, width, height, timestamp, type, pts);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Invoked from native code for the stream started without a URL key.
     */
    static void onPcmData(byte[] data, int sampleRate, int channels, long pts)
    {
        try
        {
            IRtmpDataListener listener = sTXRtmpDataListener != null ? sTXRtmpDataListener.get() : null;
            if (listener != null)
            {
                listener.onPcmData(data, sampleRate, channels, pts);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Pairs with the URL-less onPcmData and uses the same weak-reference check. An exception from
     * the listener is printed, not propagated.
     */
    static void onVideoData(byte[] data, int frameType, int width, int height, int rotation, long pts)
    {
        try
        {
            IRtmpDataListener listener = sTXRtmpDataListener != null ? sTXRtmpDataListener.get() : null;
            if (listener != null)
            {
                listener.onVideoData(data, frameType, width, height, rotation, pts);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with setBGMNotify on the class, so a notice never sees a half-replaced
     * reference. Type 0 means start, 1 progress with both values passed through, and 2 completion.
     * Any other type is ignored.
     */
    public static synchronized void onBGMNotify(int nType, long param1, long param2)
    {
        if (mBGMNotify == null)
        {
            return;
        }

        TXLivePusher.OnBGMNotify notify = mBGMNotify.get();
        if (notify == null)
        {
            return;
        }

        switch (nType)
        {
        case 0:
            notify.onBGMStart();
            break;
        case 1:
            notify.onBGMProgress(param1, param2);
            break;
        case 2:
            // The long is narrowed to int, which keeps only its low 32 bits.
            notify.onBGMComplete((int) param1);
            break;
        default:
            break;
        }
    }

    public static synchronized void setBGMNotify(TXLivePusher.OnBGMNotify notify)
    {
        mBGMNotify = new WeakReference<TXLivePusher.OnBGMNotify>(notify);
    }

	/**
	 * Routes one native event. Push events go to the push listener. Play events go to the listener
	 * of their URL, or else to the unkeyed fallback.
	 */
	public static void onPushEvent(String url, boolean bPushStream, int event, Bundle param)
    {
	    // Events whose URL names the mic or camera source count as push events even when flagged
	    // as play. A null URL compares false here.
	    if (!bPushStream && 
	            ("TXRTMPSDK_PUSHEVENT_SOURCE_OPENMIC".equalsIgnoreCase(url) ||
	                    "TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA".equalsIgnoreCase(url)))
        {
            bPushStream = true;
        }
        // Every push event, 2005 and 2006 included, is also broadcast once a UGC context is set,
        // before any listener runs.
        if (bPushStream && sUGCContext != null) {
            sendUGCEvent(event, param);
        }
	    
        // 2006 和 2005 事件不打印日志
        if (event == 2006 ||
            event == 2005) {
            if (bPushStream) {
                if (sTXLivePushListener != null)
                {
                    ITXLivePushListener listener = sTXLivePushListener.get();
                    if (listener != null)
                    {
                        listener.onPushEvent(event, param);
                    }
                    
                }
            } else {
                // The lookup runs only when a listener could exist, meaning the URL is registered
                // or the fallback is set.
                if (smapTXLivePlayListener.containsKey(url) || sTXLivePlayListener != null) {
                    ITXLivePlayListener listener = getPlayListener(url);
                    if (listener != null)
                    {
                        listener.onPlayEvent(event, param);
                    }
                }
            }
		} else {  
	        // All other events have their description logged at error level when it is non-empty.
	        // They are then routed exactly as above.
	        String message = param.getString("EVT_DESCRIPTION");
	        if (!message.isEmpty()) {
	            TXLog.e(TAG, "rtmpsdk event: id = "+ event + " description = " + message);
	        }
	        
	        if (bPushStream) {
	            if (sTXLivePushListener != null)
                {
                    ITXLivePushListener listener = sTXLivePushListener.get();
                    if (listener != null)
                    {
                        listener.onPushEvent(event, param);
                    }
                }
	        } else {
	            if (smapTXLivePlayListener.containsKey(url) || sTXLivePlayListener != null) {
	                ITXLivePlayListener listener = getPlayListener(url);
                    if (listener != null)
                    {
                        listener.onPlayEvent(event, param);
                    }
	            }
	        }
		}
	}

    /**
     * Events raised without a URL: play events (2xxx, -2xxx) go to the play listener, the rest to
     * the push listener.
     */
    public static void onPushEvent(int event, Bundle param)
    {
        // The thousands digit decides the side. 2004 and -2301 give 2 and go to players; 1002,
        // -1307 and 3003 do not, and go to the push listener. With a null URL, a play event
        // reaches a listener registered under the null key, if any, or else the fallback.
        onPushEvent(null, Math.abs(event) / 1000 != 2, event, param);
    }

    /**
     * Routed like onPushEvent, but without the mic and camera override, the UGC broadcast and
     * logging.
     */
    public static void onNetStatus(String url, boolean bPushStream, Bundle statusBundle)
    {
        if (bPushStream) {
            if (sTXLivePushListener != null)
            {
                ITXLivePushListener listener = sTXLivePushListener.get();
                if (listener != null)
                {
                    listener.onNetStatus(statusBundle);
                }
                
            }
        } else {
            if (smapTXLivePlayListener.containsKey(url) || sTXLivePlayListener != null) {
                ITXLivePlayListener listener = getPlayListener(url);
                if (listener != null) listener.onNetStatus(statusBundle);
            }
        }
    }
	
	/**
	 * Only the listener registered under this exact URL is notified. An unknown URL or a collected
	 * listener does nothing.
	 */
	public static void onRecvConnectNotify(String url) {
		if (smapTXFlvConnectListener.containsKey(url)) {
			FlvConnectListener listener = smapTXFlvConnectListener.get(url).get();
			if (listener != null) listener.onConnectNotify();
		}
	}
	
	static void onLogCallback(int level, String module, String content)
	{
	    // Every message goes to the TXLiveBase listener whatever its level. Only the file write
	    // below is filtered.
	    if (TXLiveBase.getInstance().listener != null) 
	        TXLiveBase.getInstance().listener.OnLog(level, module, content);
	    
	    // With mLogLevel 2, level 1 and 2 messages are written and level 3 is not. Each line reads
	    // "time|level:n|module:m|content". A new SimpleDateFormat is built per call, so calls on
	    // different threads share no formatter.
	    if (level <= mLogLevel)
	    {
	        SimpleDateFormat simLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	        String time = simLog.format(System.currentTimeMillis());
	        writeLogMessage(time + "|level:" + level + "|module:" + module + "|" + content + "\n");
	    }
	}

    private static native void writeLogMessage(String log);

    public static void setDeviceInfo(Context context)
    {
        setDeviceInfo(null, context);
    }

    /**
     * soDir defaults to the parent of the files directory plus "/lib". When the class loader is a
     * BaseDexClassLoader, findLibrary returns the full path of the loaded library, and soDir can
     * become that file's directory. soDir is what native code receives as its data directory. The
     * device id is a new random UUID on each call.
     */
    public static void setDeviceInfo(String url, Context context)
    {
        if (context == null)
        {
            return;
        }

        // Kept for GetNetworkType, which has no context argument of its own.
        mApplicationContext = context;

        int netType = getNetworkType(context);
        File file = context.getFilesDir();
        String dataDir = null, soDir = file.getParent() + "/lib";
        ClassLoader classLoader;
        if ((classLoader = context.getClassLoader()) != null && classLoader instanceof BaseDexClassLoader)
        {
            BaseDexClassLoader baseClassLoader = (BaseDexClassLoader) classLoader;
            dataDir = baseClassLoader.findLibrary("txrtmpsdk");
            if (dataDir != null)
            {
                File tempFile = new File(dataDir);
                if (file.exists())
                    soDir = tempFile.getParent();
            }
        }

        String deviceId = UUID.randomUUID().toString();
        setDeviceInfo(url, Build.MODEL, String.valueOf(Build.VERSION.SDK_INT), netType, soDir, deviceId);

        Log.d("rtmpsdk", "deviceinfo:" + Build.MODEL + "," + Build.VERSION.SDK_INT + "," + soDir);

        TXLog.e(TAG, "********************************************************************************");
        TXLog.e(TAG, "***************************       Device and Net        ************************");
        TXLog.e(TAG, "********************************************************************************");
        TXLog.e(TAG, "***************************   deive type : " + Build.MODEL);
        TXLog.e(TAG, "***************************     net type : " + netType);
        TXLog.e(TAG, "***************************     platform : " + "Android ");
        TXLog.e(TAG, "*********************************************************************************");
    }
	
	/**
	 * Maps the active network to a code: Wi-Fi gives 1. GPRS or EDGE gives 2G (4). UMTS or HSPA
	 * gives 3G (3). LTE, or any mobile type not listed, gives 4G (2). No context, no active
	 * network or another connection type gives 255.
	 */
	public static int getNetworkType(Context context) {
		if (context == null) {
			return NETWORK_TYPE_UNKNOWN;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info == null) {
			return NETWORK_TYPE_UNKNOWN;
		}
		
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NETWORK_TYPE_WIFI;
		} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			// Various types of network connections
			switch (telephonyManager.getNetworkType()) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case TelephonyManager.NETWORK_TYPE_GPRS:
					return NETWORK_TYPE_2G;

				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA :
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_UMTS :
					return NETWORK_TYPE_3G;
				case TelephonyManager.NETWORK_TYPE_LTE:
					return NETWORK_TYPE_4G;
				default:
					return NETWORK_TYPE_4G;
			}
		} else {
			return NETWORK_TYPE_UNKNOWN;
		}
	}

    /**
     * Depends on setDeviceInfo having stored a context first.
     */
    public static int GetNetworkType()
    {
        return getNetworkType(mApplicationContext);
    }
	
	/**
	 * Stores the native version as "major.minor.patch " (with a trailing space) in a private
	 * shared-preferences file. commit writes synchronously. A version array shorter than three
	 * entries stores nothing and leaves mInitRpt false, so the next call tries again.
	 */
	public static void initCrashReport(Context context) {
		try {
			// 记录SDK版本供Bugly上报
			if (!mInitRpt) {
				int[] version = getSDKVersion();
				if (version != null && version.length >= 3) {
					SharedPreferences sp = context.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("9e1be14b9e", String.format("%d.%d.%d ",version[0], version[1], version[2]));
					edit.commit();
					mInitRpt = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * These codes are what setDeviceInfo passes to native code as netType.
     */
    static final int NETWORK_TYPE_UNKNOWN  = 255;
    static final int NETWORK_TYPE_WIFI     = 1;
    static final int NETWORK_TYPE_4G       = 2;
    static final int NETWORK_TYPE_3G       = 3;
    static final int NETWORK_TYPE_2G       = 4;
    
    public static native void setWatermark(int[] bmp, int width, int height, int pos_x, int pos_y);
    public static native void disableWatermark();
    public static native boolean checkUrl(String url);
    
    /**
     * Both sides are rounded down to multiples of 4, so 203x98 becomes 200x96. A bitmap still
     * above 1280 on either side returns early and leaves any earlier watermark in place. Pixels
     * are read row by row and repacked with red in the low byte. An ARGB value of 0x80FF0000
     * therefore becomes 0x800000FF.
     */
    public static void AddWatermark(Bitmap bmp, int offsetx, int offsety)
    {
        int bmpWidth = bmp.getWidth() / 4 * 4;
        int bmpHeight = bmp.getHeight() / 4 * 4;
        if (bmpWidth > 1280 || bmpHeight > 1280)
        {
            return;
        }

        int byteNum = bmpWidth * bmpHeight * 4;
        int[] argbbuf = new int[byteNum];
        int index = 0;

        for (int i = 0; i < bmpHeight; i++)
        {
            for (int j = 0; j < bmpWidth; j++)
            {
                int pixel = bmp.getPixel(j, i);
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);
                int a = Color.alpha(pixel);

                int abgr = ((a << 24) | (b << 16) | (g << 8) | (r));
                argbbuf[index++] = abgr;
            }
        }

        setWatermark(argbbuf, bmpWidth, bmpHeight, offsetx, offsety);
    }
	
	public static native boolean setVideoCaptureState(boolean start);
    public static native boolean isPublishing();
    public static native boolean isPlaying(String url);
    public static native void log(int level, String module, String content);
    public static native void notifyAudioPlayPTS(String url, long ts, long play_ts);	
	
    /**
     * A failure to load stlport_shared is only printed. The three search paths, the app's native
     * library directory first, are appended before initTraeAudioEngine so the engine already has
     * them when it starts.
     */
    public static void initAudioEngine(Context context)
    {
        try
        {
            System.loadLibrary("stlport_shared");
        }
        catch (UnsatisfiedLinkError lerr)
        {
            lerr.printStackTrace();
        }
        
        ApplicationInfo ai = context.getApplicationInfo();
        
        appendLibraryPath("add_libpath:" + ai.nativeLibraryDir);
        appendLibraryPath("add_libpath:" + ai.dataDir + "/lib");
        appendLibraryPath("add_libpath:" + "data/data/" + ai.packageName + "/lib");
        
        initTraeAudioEngine(context);
    }
    
    public static void unInitAudioEngine()
    {
        uninitTraeAudioEngine();
    }
    
    public static native int[] getVideoSize();
    public static native String getCurrentPushUrl();

    
    /**
     * dataType codes for sendVideoWithYUV. VIDEO_DATA_TYPE_MAX equals the highest code, 5.
     */
    public static final int YUV_420SP = 1;
    public static final int YUV_420YpCbCr = 2;
    public static final int YUV_420P = 3;
    public static final int RGB_BGRA = 4;
    public static final int RGB_RGBA = 5;
    public static final int VIDEO_DATA_TYPE_MAX = RGB_RGBA; 

    public interface FlvConnectListener {
        void onConnectNotify();
    }

    /**
     * Encoded output of the hardware encoder while it is not publishing (recording).
     */
    public interface EncoderCallback {
        void onOutputFormatChanged(int track, android.media.MediaFormat format);

        void onOutputBuffer(int track, java.nio.ByteBuffer buffer, android.media.MediaCodec.BufferInfo info);
    }

    /**
     * Raw RGBA frames read back from GL for software encoding.
     */
    public interface DataCallback {
        void onDataAvailable(byte[] data, int width, int height);
    }

    /**
     * The push start as a System.nanoTime() value, given the caller's current nanoTime.
     */
    public static native long getStartTick(long nowNs);
    /**
     * Unlike the other H.264 senders, this one takes decode and presentation timestamps
     * separately.
     */
    public static native void sendVideoWithH264DataWithPTS(byte[] nalData, int frameType, int gopIndex, int frameIndex, long dts, long pts);

    public interface SurfaceTextureListener {
        void onSurfaceTextureReady(android.graphics.SurfaceTexture surfaceTexture, int width, int height);
    }

    public interface FinishListener {
        void onFinished();
    }

    public static native void notifyVideoFrameConsumed(String url, int count);
    public static native int[] getVideoSizeByStreamUrl(String url);
    public static native void setVodDuration(String url, int durationMs);
    public static native void setVideoRecord(String url, boolean on);

    /**
     * Null until setAppContext is called. onPushEvent broadcasts only when it is set.
     */
    private static Context sUGCContext;

    /**
     * The UGC recorder's context: push-side events are then also broadcast to it as
     * "TXUGCRECORDEVENT" (extras "eventId", "eventParam").
     */
    public static void setAppContext(Context context) {
        sUGCContext = context;
    }

    /**
     * setPackage limits delivery to receivers in the context's own package. The event Bundle
     * travels whole as the "eventParam" extra.
     */
    private static void sendUGCEvent(int event, Bundle param) {
        android.content.Intent intent = new android.content.Intent("TXUGCRECORDEVENT").setPackage(sUGCContext.getPackageName());
        sUGCContext.sendBroadcast(intent.putExtra("eventId", event).putExtra("eventParam", param));
    }

    /** Part 006's push: the flag says whether the engine allocated the Trae recorder itself. */
    public static native void stopTraeAudioRecord(boolean traeAlloced);
    public static native void setTraeMute(boolean mute);

    /** Part 005's push: its config gives the hardware encode as 0 off, 1 on, 2 auto. */
    public static void setHardwareAcceleration(int mode) {
        // Any nonzero mode, including auto (2), turns hardware acceleration on.
        setHardwareAcceleration(mode != 0);
    }
    public static native void setReverb(int type);
    public static native void setTraeReverb(int type);
}

package com.tencent.rtmp;

/**
 * Player settings, applied through TXRtmpApi.setPlayConfig. Times are in seconds.
 */
public class TXLivePlayConfig
{
    // With auto adjustment the cache floats between the min and max times below;
    // otherwise it is held at mCacheTime.
    public boolean mAutoAdjustCacheTime    = true;
    public float   mCacheTime              = 5.0f;
    /**
     * The defaults give a cache range of 1 to 5 seconds.
     */
    public float   mMaxAutoAdjustCacheTime = 5.0f;
    public float   mMinAutoAdjustCacheTime = 1.0f;

    // Reconnect attempts and the delay between them, in seconds.
    public int     mConnectRetryCount      = 3;
    /**
     * With the defaults, three attempts 3 seconds apart.
     */
    public int     mConnectRetryInterval   = 3;

    public boolean mEnableLinkMic          = false;
}

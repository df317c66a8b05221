package com.tencent.rtmp;

import android.graphics.Bitmap;

/**
 * The player facade's members that this part uses: the snapshot result and the SDK version.
 */
public class TXLivePlayer {
    public interface ITXSnapshotListener {
        void onSnapshot(Bitmap bmp);
    }

    /**
     * Returns the same array as TXRtmpApi.getSDKVersion. Callers here check it for null and for at
     * least four entries.
     */
    public static int[] getSDKVersion() {
        return TXRtmpApi.getSDKVersion();
    }
}

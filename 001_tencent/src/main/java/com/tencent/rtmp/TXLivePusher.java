package com.tencent.rtmp;

/**
 * Holder of the push-side callback interfaces and the SDK version query.
 */
public class TXLivePusher
{
    /**
     * Background music notifications, called from TXRtmpApi.onBGMNotify.
     */
    public interface OnBGMNotify
    {
        void onBGMStart();

        void onBGMProgress(long progress, long duration);

        void onBGMComplete(int err);
    }

    /**
     * Lets the app process each preview texture on the GL thread before it is encoded.
     * The returned texture id replaces the input one.
     */
    public interface VideoCustomProcessListener
    {
        /**
         * Runs on the GL thread; returning textureId itself leaves the frame unchanged.
         */
        int onTextureCustomProcess(int textureId, int width, int height);

        /**
         * Called when the preview textures go away, after which ids returned earlier are not
         * passed in again.
         */
        void onTextureDestoryed();
    }

    /**
     * Version of the native library as {major, minor, patch}.
     */
    public static int[] getSDKVersion()
    {
        return TXRtmpApi.getSDKVersion();
    }
}

package com.tencent.rtmp;

/**
 * Process-wide log sink. When listener is set, TXRtmpApi.onLogCallback hands it every log line.
 */
public class TXLiveBase
{
    public interface ITXLiveBaseListener
    {
        void OnLog(int level, String module, String log);
    }

    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static final TXLiveBase sInstance = new TXLiveBase();

    /**
     * A plain public field, read and written without locking.
     */
    public ITXLiveBaseListener listener = null;

    private TXLiveBase()
    {
    }

    public static TXLiveBase getInstance()
    {
        return sInstance;
    }
}

package com.tencent.liteav.data_report;

import android.content.Context;

import com.tencent.rtmp.TXLog;

/**
 * Daily-active-use report of the SDK's features. There is no report server here, so a report is
 * written to the log only.
 */
public class TXDRApi
{
    private static final String TAG = TXDRApi.class.getSimpleName();

    /**
     * Only writes a log line. The context is not used, and a null errInfo or sdkVersion is printed
     * as "null".
     */
    public static void txReportDAU(Context context, int eventId, int errCode, String errInfo, int sdkId, String sdkVersion)
    {
        TXLog.i(TAG, "DAU event:" + eventId + " err:" + errCode + " " + errInfo + " sdk:" + sdkId + " " + sdkVersion);
    }
}

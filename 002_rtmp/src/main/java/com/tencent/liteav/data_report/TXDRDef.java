/*
 * Plain integer constants with no behaviour: one SDK id, 1, and event ids running consecutively
 * from 1001 to 1006.
 */
package com.tencent.liteav.data_report;

/**
 * Event and SDK ids of the daily-active-use report.
 */
public class TXDRDef
{
    public static final int DR_SDK_ID_RTMPSDK = 1;

    public static final int DR_DAU_EVENT_ID_LIVE_PUSH = 1001;
    public static final int DR_DAU_EVENT_ID_SCREEN_CAPTURE = 1002;
    public static final int DR_DAU_EVENT_ID_FILTER = 1003;
    public static final int DR_DAU_EVENT_ID_REVERB = 1004;
    public static final int DR_DAU_EVENT_ID_UGC_PUSH_RECORD = 1005;
    public static final int DR_DAU_EVENT_ID_UGC_PLAY_RECORD = 1006;
}

/*
 * Sends log messages to TXRtmpApi.onLogCallback at level 4 for d, 3 for i, 2 for w and 1 for e,
 * each prefixed with the calling thread's ID and a fixed line marker.
 */
package com.tencent.rtmp;

public class TXLog {
    public static void d(String id, String msg) {
        wrietLogMessage(4, id, msg);
    }

    public static void i(String id, String msg) {
        wrietLogMessage(3, id, msg);
    }

    public static void w(String id, String msg) {
        wrietLogMessage(2, id, msg);
    }

    public static void e(String id, String msg) {
        wrietLogMessage(1, id, msg);
    }

    private static void wrietLogMessage(int level, String id, String msg) {
        TXRtmpApi.onLogCallback(level, id, "thread ID:" + Thread.currentThread().getId() + "|line:-1|" + msg);
    }
}

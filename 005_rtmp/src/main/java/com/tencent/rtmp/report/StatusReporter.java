package com.tencent.rtmp.report;

import android.os.Bundle;

import com.tencent.rtmp.monitor.CpuUsageMonitor;

/**
 * Completes each push status bundle before the app sees it: the CPU usage since the previous one,
 * as "app%/sys%" under CPU_USAGE.
 */
public class StatusReporter {
    private final CpuUsageMonitor cpuMonitor = new CpuUsageMonitor();

    public void handleNotification(Bundle status) {
        // A null bundle is skipped, and no CPU reading is taken for it.
        if (status != null) {
            status.putString("CPU_USAGE", cpuMonitor.getCpuUsage());
        }
    }
}

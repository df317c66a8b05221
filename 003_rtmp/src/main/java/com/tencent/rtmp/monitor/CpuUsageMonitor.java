package com.tencent.rtmp.monitor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU usage of this process and of the whole system since the previous call, as "app%/sys%".
 * Where /proc/stat cannot be read (Android 8 and later), the elapsed time of all cores stands in
 * for the system total, and the system figure repeats the app figure.
 */
public class CpuUsageMonitor {
    // Kernel clock ticks per second of /proc times.
    private static final long TICKS_PER_SECOND = 100;

    /**
     * -1 means no earlier sample, so the first call returns "0%/0%" and only records the counters.
     */
    private long mLastAppTicks = -1;
    private long mLastTotalTicks = 0;
    private long mLastIdleTicks = 0;

    public synchronized String getCpuUsage() {
        long appTicks = readAppTicks();
        long[] system = readSystemTicks();
        long totalTicks;
        long idleTicks;
        if (system != null) {
            totalTicks = system[0];
            idleTicks = system[1];
        } else {
            // Elapsed wall time in ticks of all cores: ms x 100 / 1000, times the core count.
            // Example: 8 cores over 1 s give 800 ticks, so one fully busy core reads 12%.
            totalTicks = System.currentTimeMillis() * TICKS_PER_SECOND / 1000 * Runtime.getRuntime().availableProcessors();
            // -1 marks that there is no idle figure, so sys repeats app below.
            idleTicks = -1;
        }

        int app = 0;
        int sys = 0;
        long total = totalTicks - mLastTotalTicks;
        if (mLastAppTicks >= 0 && total > 0) {
            // Percent of the elapsed total. Example: 50 app ticks out of 800 give 6%.
            app = (int) ((appTicks - mLastAppTicks) * 100 / total);
            // Busy ticks are the total minus the growth in idle ticks.
            sys = idleTicks < 0 ? app : (int) ((total - (idleTicks - mLastIdleTicks)) * 100 / total);
        }
        mLastAppTicks = appTicks;
        mLastTotalTicks = totalTicks;
        mLastIdleTicks = idleTicks;
        // A negative figure, as when a failed read returns 0 after a real value, is shown as 0.
        return Math.max(app, 0) + "%/" + Math.max(sys, 0) + "%";
    }

    /**
     * User and system time of this process: fields 14 and 15 of /proc/self/stat.
     */
    private static long readAppTicks() {
        String line = readLine("/proc/self/stat");
        if (line == null) {
            return 0;
        }
        // The command name in parentheses may hold spaces, so fields are counted after it.
        String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
        try {
            // A short or unparsable line gives 0 rather than an error.
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Total and idle (idle + iowait) ticks of all cores from the first line of /proc/stat, or null.
     */
    private static long[] readSystemTicks() {
        String line = readLine("/proc/stat");
        if (line == null || !line.startsWith("cpu ")) {
            return null;
        }
        // Fields after "cpu " are user, nice, system, idle, iowait and the rest. Index 3 is idle
        // and index 4 is iowait, and the total sums every column.
        String[] fields = line.substring(4).trim().split("\\s+");
        long total = 0;
        try {
            for (String field : fields) {
                total += Long.parseLong(field);
            }
            return new long[] { total, Long.parseLong(fields[3]) + Long.parseLong(fields[4]) };
        } catch (Exception e) {
            return null;
        }
    }

    private static String readLine(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            // Only the first line is needed by both callers.
            return reader.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

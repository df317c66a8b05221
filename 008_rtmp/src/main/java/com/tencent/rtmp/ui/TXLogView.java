package com.tencent.rtmp.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Debug overlay of a video view: the latest network status and a log of the play or push
 * events. It is called on the main thread.
 */
public class TXLogView extends LinearLayout {
    private final TextView mStatusView;
    private final TextView mEventView;
    private final StringBuilder mEventLog = new StringBuilder();
    /**
     * The class is used only on the main thread, so one formatter is shared. Locale.US keeps the
     * digits ASCII on any device.
     */
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private boolean mDisableLog = false;

    public TXLogView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // ARGB: black at alpha 0x60, about 38 percent opaque.
        setBackgroundColor(0x60000000);
        mStatusView = new TextView(context);
        mStatusView.setTextColor(Color.WHITE);
        mStatusView.setTextSize(10);
        addView(mStatusView);
        mEventView = new TextView(context);
        mEventView.setTextColor(Color.WHITE);
        mEventView.setTextSize(10);
        addView(mEventView);
    }

    /**
     * A disabled log is hidden and takes no more status or events.
     */
    public void disableLog(boolean disable) {
        mDisableLog = disable;
        // Enabling again leaves visibility as it is; show(true) brings the view back.
        if (disable) {
            setVisibility(GONE);
        }
    }

    public void show(boolean show) {
        setVisibility(show ? VISIBLE : GONE);
    }

    public void clearLog() {
        mEventLog.setLength(0);
        mStatusView.setText("");
        mEventView.setText("");
    }

    /**
     * Shows status in place of the previous one and appends the event, when either is given.
     */
    public void setLogText(Bundle status, Bundle event, int eventId) {
        if (mDisableLog) {
            return;
        }
        if (status != null) {
            StringBuilder text = new StringBuilder();
            // Bundle key order is unspecified; the TreeSet sorts the keys so each line keeps its
            // place between updates.
            for (String key : new TreeSet<String>(status.keySet())) {
                text.append(key).append(": ").append(status.get(key)).append('\n');
            }
            mStatusView.setText(text.toString());
        }
        if (event != null) {
            // The log keeps every event since the last clearLog. An event with no description
            // still gets a line with its time and id.
            mEventLog.append('[').append(mTimeFormat.format(new Date())).append("] ").append(eventId).append(' ')
                    .append(event.getString("EVT_DESCRIPTION", "")).append('\n');
            mEventView.setText(mEventLog.toString());
        }
    }
}

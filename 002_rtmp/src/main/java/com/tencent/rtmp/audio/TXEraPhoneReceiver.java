/*
 * Passes headset plug and unplug broadcasts to the native audio engine through OnAudioControl,
 * with 1 for plugged and 0 otherwise.
 */
package com.tencent.rtmp.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

/**
 * 耳机插拔时通知音频引擎打开或关闭耳返
 */
public class TXEraPhoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // Any state other than 1, including a missing extra, counts as unplugged.
            int state = intent.getIntExtra("state", 0) == 1 ? 1 : 0;
            TXLog.w("TXEraPhoneReceiver", "headset plugged: " + state);
            TXRtmpApi.OnAudioControl(4, state);
        }
    }
}

package com.tencent.rtmp;

import android.os.Bundle;

/**
 * Receives push events and periodic network status from the push engine.
 */
public interface ITXLivePushListener
{
    /**
     * event is a push event code; param holds its details.
     */
    void onPushEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}

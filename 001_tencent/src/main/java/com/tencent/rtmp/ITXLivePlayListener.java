package com.tencent.rtmp;

import android.os.Bundle;

/**
 * Receives play events and periodic network status from a player.
 */
public interface ITXLivePlayListener
{
    /**
     * event is a player event code; param holds its details.
     */
    void onPlayEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}

package com.tencent.rtmp.player;

import android.content.Intent;

/**
 * Receives the hardware decoder's events (first frame, size change) as Intents. It is called on
 * the decoder thread.
 */
public interface VideoEventListener {
	/**
	 * Called off the main thread, so shared state needs its own locking.
	 */
	void onVideoEvent(Intent intent);
}

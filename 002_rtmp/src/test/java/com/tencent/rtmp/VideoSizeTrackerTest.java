/*
 * Checks that VideoSizeTracker passes a size to the play listener registered for that URL only
 * when it differs from the size last recorded for the stream. It also checks that removeStream
 * forgets that size, so the same size is reported again afterwards.
 */
package com.tencent.rtmp;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoSizeTrackerTest {
	/**
	 * The Bundles the listener got, in order. The counts below are checked right after each notify
	 * with no wait, so delivery is expected before the notify call returns.
	 */
	private final List<Bundle> events = new ArrayList<Bundle>();

	@Test
	public void onlyAChangedSizeReachesThePlayListener() {
		String url = "rtmp://127.0.0.1/live/size";
		ITXLivePlayListener listener = new ITXLivePlayListener() {
			@Override
			public void onPlayEvent(int event, Bundle param) {
				assertEquals(2009, event);
				events.add(param);
			}

			@Override
			public void onNetStatus(Bundle status) {
			}
		};
		TXRtmpApi.addPlayListener(url, listener);
		VideoSizeTracker.notifyVideoSizeChanged(url, 640, 360);
		VideoSizeTracker.notifyVideoSizeChanged(url, 640, 360);
		VideoSizeTracker.notifyVideoSizeChanged(url, 1280, 720);
		// Three notifies give two events because the repeated 640x360 is dropped, and the second
		// event carries 1280x720.
		assertEquals(2, events.size());
		assertEquals(1280, events.get(1).getInt("EVT_PARAM1"));
		assertEquals(720, events.get(1).getInt("EVT_PARAM2"));
		assertEquals(1280, VideoSizeTracker.getVideoSize(url).width);

		// A removed stream starts over: the same size is news again.
		VideoSizeTracker.removeStream(url);
		VideoSizeTracker.notifyVideoSizeChanged(url, 1280, 720);
		assertEquals(3, events.size());
		TXRtmpApi.delPlayListener(url);
	}
}

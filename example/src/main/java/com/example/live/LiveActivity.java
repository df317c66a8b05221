/*
 * Publishes the camera and microphone to one RTMP URL and plays the same URL back in a second view
 * stacked under the preview. onCreate builds both views, starts the publisher's preview and then
 * its push, and finally starts the player. The lifecycle callbacks forward resume and pause to
 * both views. onDestroy stops playback and publishing before destroying the views. Push, play and
 * network events are only logged under TAG.
 */
package com.example.live;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXLivePublisher;
import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Pushes the camera and microphone to an RTMP URL and plays that URL back below the preview.
 * The URL comes from the Intent's "url" extra; when it is missing or empty, DEFAULT_URL.
 */
public class LiveActivity extends Activity implements ITXLivePushListener, ITXLivePlayListener {
	public static final String TAG = "LiveActivity";
	public static final String EXTRA_URL = "url";
	public static final String DEFAULT_URL = "rtmp://127.0.0.1/live/example";

	private TXCloudVideoView mPushView;
	private TXCloudVideoView mPlayView;
	private TXLivePublisher mPublisher;
	private TXLivePlayer mPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra(EXTRA_URL);
		// An empty extra is treated like a missing one, so "" becomes DEFAULT_URL.
		if (url == null || url.isEmpty()) {
			url = DEFAULT_URL;
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mPushView = new TXCloudVideoView(this);
		mPlayView = new TXCloudVideoView(this);
		// A height of 0 with weight 1 on both views splits the vertical space equally between
		// them.
		layout.addView(mPushView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(mPlayView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		mPublisher = new TXLivePublisher(this);
		mPublisher.setPushListener(this);
		// The preview is bound to its view before the push to the URL starts.
		mPublisher.startPreview(mPushView);
		mPublisher.startPublish(url);

		mPlayer = new TXLivePlayer(this);
		mPlayer.setPlayerView(mPlayView);
		mPlayer.setPlayListener(this);
		mPlayer.startPlay(url, TXLivePlayer.PLAY_TYPE_LIVE_RTMP);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPushView.onResume();
		mPlayView.onResume();
	}

	@Override
	protected void onPause() {
		// The views pause before super.onPause, mirroring onResume, which calls super first.
		mPushView.onPause();
		mPlayView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Playback and publishing stop before the views they were given are destroyed.
		mPlayer.stopPlay(true);
		mPublisher.stopPublish();
		mPublisher.stopPreview();
		mPushView.onDestroy();
		mPlayView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onPushEvent(int event, Bundle param) {
		Log.i(TAG, "push event " + event + " " + param.getString("EVT_DESCRIPTION"));
	}

	@Override
	public void onPlayEvent(int event, Bundle param) {
		Log.i(TAG, "play event " + event + " " + param.getString("EVT_DESCRIPTION"));
	}

	@Override
	public void onNetStatus(Bundle status) {
		Log.i(TAG, "status " + status);
	}
}

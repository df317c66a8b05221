package com.tencent.rtmp.video;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import com.tencent.rtmp.TXLivePlayer;

public final class SnapshotHelper {
	/**
	 * Holds one pending request. A newer takeSnapshot replaces it before it is served.
	 */
	private static volatile TXLivePlayer.ITXSnapshotListener snapshotListener = null;

	public static void takeSnapshot(TXLivePlayer.ITXSnapshotListener listener, TextureView mVideoView) {
		snapshotListener = listener;
		captureFrame(mVideoView);
	}

	public static void captureFrame(TextureView mVideoView) {
		if(snapshotListener == null){
			return;
		}
		
		Bitmap snapshot = null;
		if (mVideoView != null){
			Bitmap original = mVideoView.getBitmap();
			snapshot = original;
			if(original != null){
				Matrix transform = mVideoView.getTransform(null);
				// Applies the view's transform so the snapshot matches what is shown. The source
				// bitmap is recycled after the copy.
				snapshot = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), transform, true);
				original.recycle();
			}
		}		
		final Bitmap result = snapshot;

		// Checked again because another caller may have served and cleared the request while the
		// bitmap was built.
		if (snapshotListener == null) return;

		final TXLivePlayer.ITXSnapshotListener listener = snapshotListener;
		snapshotListener = null;
		// The listener is always called on the main thread. The result may be null when the view
		// or its bitmap is missing.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public final void run() {
				if (listener != null) {
					listener.onSnapshot(result);
				}
			}
		});
	}
}

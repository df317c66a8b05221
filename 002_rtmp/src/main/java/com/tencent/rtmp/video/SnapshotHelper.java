package com.tencent.rtmp.video;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import com.tencent.rtmp.TXLivePlayer;

public final class SnapshotHelper {
	/**
	 * Holds the request of the takeSnapshot that is capturing the frame.
	 */
	private static volatile TXLivePlayer.ITXSnapshotListener snapshotListener = null;

	public static synchronized void takeSnapshot(TXLivePlayer.ITXSnapshotListener listener, TextureView mVideoView) {
		snapshotListener = listener;
		captureFrame(mVideoView);
	}

	public static synchronized void captureFrame(TextureView mVideoView) {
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

		// Both entries hold the class lock, so each request is taken and cleared by the capture it
		// started, and served once.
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

/*
 * Checks that SnapshotHelper.takeSnapshot, given a laid-out TextureView that owns a
 * SurfaceTexture, hands the listener one Bitmap with the view's size once the main looper has run.
 */
package com.tencent.rtmp.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.tencent.rtmp.TXLivePlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnapshotHelperTest {
	@Test
	public void snapshotOfThePlayViewReachesTheListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextureView view = new TextureView(activity);
		view.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(36, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 64, 36);
		// The player's picture arrives in the view's texture.
		view.setSurfaceTexture(new SurfaceTexture(false));
		final List<Bitmap> shots = new ArrayList<Bitmap>();
		SnapshotHelper.takeSnapshot(new TXLivePlayer.ITXSnapshotListener() {
			@Override
			public void onSnapshot(Bitmap bmp) {
				shots.add(bmp);
			}
		}, view);
		// Running the main looper's queued tasks lets a snapshot delivered through the main thread
		// arrive before the list is counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shots.size());
		// The bitmap matches the 64 x 36 size from the measure and layout calls above.
		assertEquals(64, shots.get(0).getWidth());
		assertEquals(36, shots.get(0).getHeight());
	}
}

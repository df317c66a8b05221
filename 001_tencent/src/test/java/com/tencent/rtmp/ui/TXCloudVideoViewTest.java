/*
 * Robolectric tests of how TXCloudVideoView places decoded video and the camera preview. Each test
 * lays a fresh view out at 720x1280 in a started activity; decoder notices are passed as Intents
 * straight to handleMessage, and the TextureView's visibility, scale and rotation are then read
 * back.
 */
package com.tencent.rtmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TXCloudVideoViewTest {
	private TXCloudVideoView layout() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TXCloudVideoView view = new TXCloudVideoView(activity);
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 720, 1280);
		return view;
	}

	@Test
	public void decodedVideoIsFittedFilledTurnedAndMirrored() {
		TXCloudVideoView view = layout();
		TextureView video = view.getHWVideoView();
		view.enableHardwareDecode(true);
		// With hardware decode on, the TextureView stays invisible until the first-frame notice.
		assertEquals(View.INVISIBLE, video.getVisibility());
		// A 1280x720 stream is letterboxed in the 720x1280 view, as 720x405.
		Intent size = new Intent("com.tencent.rtmp.video.TXHWVideoDecoder.OnVideoSizeChange");
		size.putExtra("width", 1280);
		size.putExtra("height", 720);
		view.handleMessage(size);
		view.handleMessage(new Intent("com.tencent.rtmp.video.TXHWVideoDecoder.OnFirstVideoFrame"));
		assertEquals(View.VISIBLE, video.getVisibility());
		// The default mode fits the picture, which needs no extra scale.
		assertEquals(1f, video.getScaleX(), 0.001f);

		view.setRenderMode(0);
		// Mode 0 fills: the fitted 720x405 picture is scaled by 1280/405, about 3.16, to cover the
		// height.
		assertEquals(1280f / 405, video.getScaleX(), 0.001f);
		view.setRenderMode(1);
		view.setRenderRotation(90);
		// Mode 1 with rotation 90 turns the TextureView to 270 and scales it by 1280/720, about
		// 1.78.
		assertEquals(270f, video.getRotation(), 0f);
		assertEquals(1280f / 720, video.getScaleX(), 0.001f);
		view.setMirror(true);
		// Mirroring negates only scaleX.
		assertEquals(-1280f / 720, video.getScaleX(), 0.001f);
		assertEquals(1280f / 720, video.getScaleY(), 0.001f);

		view.clearLastFrame(true);
		// Clearing the last frame with true hides the whole view as GONE.
		assertEquals(View.GONE, view.getVisibility());
	}

	@Test
	public void previewTouchFocusAndTheCameraSurface() {
		TXCloudVideoView view = layout();
		view.setUseBeautyView(true);
		shadowOf(Looper.getMainLooper()).idle();
		// The beauty view shows once the main looper has run.
		assertEquals(View.VISIBLE, view.getBeautySurfaceView().getVisibility());
		// The preview's rotation turns its picture, never the view.
		view.setRenderRotation(90);
		assertEquals(0f, view.getBeautySurfaceView().getRotation(), 0f);

		// A touch focus adds a FocusIndicatorView child; the loop keeps the last one found.
		view.onTouchFocus(300, 500, 210);
		FocusIndicatorView indicator = null;
		for (int i = 0; i < view.getChildCount(); i++) {
			if (view.getChildAt(i) instanceof FocusIndicatorView) {
				indicator = (FocusIndicatorView) view.getChildAt(i);
			}
		}
		assertTrue(indicator != null);
		assertEquals(View.VISIBLE, indicator.getVisibility());
		// No camera surface is ever made here; the wait gives up.
		assertNull(view.getSurfaceView());
	}
}

/*
 * Robolectric tests for TXCloudVideoView laid out at 720x1280. One test feeds H.264 frames through
 * a broadcast into a shadow hardware decoder, then checks the TextureView transform for each
 * render mode, rotation and mirror. The other test checks the log text and the tap gesture that
 * shows the log view. setUp clears EngineRecord so each test sees only its own engine calls.
 * Engine calls are polled for, with a timeout, instead of being expected right after a frame is
 * sent.
 */
package com.tencent.rtmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import enginestub.EngineRecord;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class TXCloudVideoViewTest {
	/**
	 * Annex B start code then the NAL header: 0x65 & 0x1F = 5 is an IDR slice and 0x41 & 0x1F = 1
	 * a non-IDR slice, both per H.264.
	 */
	private static final byte[] KEY_FRAME = { 79, 17, 85, 87, 0x08, 113, 8, 28 };
	private static final byte[] P_FRAME = { 0, 0, 0, 1, 0x41, 4 };

	private Activity activity;
	private TXCloudVideoView view;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new TXCloudVideoView(activity);
		// The fit and fill numbers asserted below assume this exact 720x1280 size.
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 720, 1280);
		EngineRecord.clear();
	}

	@After
	public void tearDown() {
		view.onDestroy();
	}

	@Test
	public void hardwareDecodeFillsTheTextureViewByModeRotationAndMirror() throws Exception {
		// A decoder that passes its input through and reports a 1280x720 picture.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				out.put(in);
			}

			@Override
			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				// Crop bounds are inclusive, so 0..1279 by 0..719 gives a full 1280x720 picture.
				format.setInteger(MediaFormat.KEY_WIDTH, 1280);
				format.setInteger(MediaFormat.KEY_HEIGHT, 720);
				format.setInteger(MediaFormat.KEY_CROP_LEFT, 0);
				format.setInteger(MediaFormat.KEY_CROP_TOP, 0);
				format.setInteger(MediaFormat.KEY_CROP_RIGHT, 1279);
				format.setInteger(MediaFormat.KEY_CROP_BOTTOM, 719);
			}
		}));
		view.enableHardwareDecode(true);
		TextureView texture = view.getTextureView();
		assertEquals(View.VISIBLE, texture.getVisibility());
		assertEquals(View.INVISIBLE, child(SoftwareVideoView.class).getVisibility());

		// A key frame that comes before the surface waits in the cache; clearVideoDataCache drops it,
		// so the decoder, once there, has no key frame and drops the next frame.
		sendFrame(KEY_FRAME, 0);
		view.clearVideoDataCache();
		// Only now does the decoder get a surface, after the cached key frame was dropped.
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
		sendFrame(P_FRAME, 1);
		waitUntilEngine("|module:TXHWVideoDecoder|");
		// Without a key frame the P frame is dropped, so no resolution reaches the engine.
		assertFalse(recorded("notifyVideoResolution"));

		sendFrame(KEY_FRAME, 0);
		sendFrame(P_FRAME, 1);
		waitUntilEngine("reportVideoStreamBeginEvt");
		// Runs the view updates posted to the main thread before the transform is read.
		shadowOf(Looper.getMainLooper()).idle();

		// Fit: 1280x720 in 720x1280 shows 720x405, centred.
		float[] values = new float[9];
		// Fit: scale = min(720/1280, 1280/720) = 0.5625, so the picture is 720x405. The
		// TextureView first stretches it to 720x1280, which makes the matrix x scale 1 and the y
		// scale 405/1280, with y offset (1280 - 405) / 2 = 437.5.
		texture.getTransform(new Matrix()).getValues(values);
		assertEquals(1f, values[Matrix.MSCALE_X], 0.001f);
		assertEquals(405f / 1280, values[Matrix.MSCALE_Y], 0.001f);
		assertEquals(437.5f, values[Matrix.MTRANS_Y], 0.5f);
		assertEquals(1f, texture.getScaleX(), 0.001f);

		view.setRenderMode(0);
		// Fill enlarges the 405-high picture to cover 1280: the factor is 1280/405, about 3.16.
		assertEquals(1280f / 405, texture.getScaleX(), 0.001f);
		view.setRenderRotation(90);
		// A render rotation of 90 shows as a view rotation of 270. Turned sideways, the 720 side
		// must cover 1280, giving 1280/720 = 1.778.
		assertEquals(270f, texture.getRotation(), 0.001f);
		assertEquals(1280f / 720, texture.getScaleX(), 0.001f);
		view.setMirror(true);
		// Mirroring flips only the x scale's sign.
		assertEquals(-1280f / 720, texture.getScaleX(), 0.001f);
		assertEquals(1280f / 720, texture.getScaleY(), 0.001f);
	}

	@Test
	public void tenQuickTapsOpenTheLogOnlyOnceItIsEnabled() {
		TXLogView log = child(TXLogView.class);
		Bundle status = new Bundle();
		status.putInt("NET_SPEED", 800);
		Bundle event = new Bundle();
		event.putString("EVT_DESCRIPTION", "connected");
		view.setLogText(status, null, 0);
		view.setLogText(null, event, 1002);
		assertTrue(text(log, 0).contains("NET_SPEED: 800"));
		assertTrue(text(log, 1).contains("1002 connected"));

		// While the log is disabled, ten taps leave it hidden. Once enabled, nine taps still leave
		// it hidden and one more shows it.
		tap(10);
		assertEquals(View.GONE, log.getVisibility());
		view.disableLog(false);
		tap(9);
		assertEquals(View.GONE, log.getVisibility());
		tap(1);
		assertEquals(View.VISIBLE, log.getVisibility());

		view.clearLog();
		assertEquals("", text(log, 0));
		assertEquals("", text(log, 1));
	}

	private void tap(int times) {
		for (int i = 0; i < times; i++) {
			long now = SystemClock.uptimeMillis();
			// Down and up carry the same timestamp, so each tap has no duration.
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
		}
	}

	/**
	 * frameType is 0 for KEY_FRAME and 1 for P_FRAME here. Idling the main looper lets the
	 * receiver handle the broadcast before returning.
	 */
	private void sendFrame(byte[] frame, int frameType) {
		Intent intent = new Intent("com.tencent.rtmp.TXLivePlayer.OnReceiveVideoFrame");
		intent.putExtra("buffer", frame);
		intent.putExtra("frameType", frameType);
		activity.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitUntilEngine(String text) throws Exception {
		// Polls every 10 ms and fails after 15 s.
		long end = System.currentTimeMillis() + 15000;
		while (!recorded(text)) {
			if (System.currentTimeMillis() > end) {
				fail("the engine never got " + text);
			}
			Thread.sleep(10);
		}
	}

	private static boolean recorded(String text) {
		for (String line : EngineRecord.lines()) {
			if (line.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static String text(TXLogView log, int line) {
		return ((TextView) log.getChildAt(line)).getText().toString();
	}

	/**
	 * Returns the first child of the type; a missing child fails the test.
	 */
	private <T> T child(Class<T> type) {
		for (int i = 0; i < view.getChildCount(); i++) {
			if (type.isInstance(view.getChildAt(i))) {
				return type.cast(view.getChildAt(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}
}

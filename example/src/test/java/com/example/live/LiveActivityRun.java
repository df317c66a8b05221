package com.example.live;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;

import enginestub.EngineRecord;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs LiveActivity under Robolectric: Android's part only (a device with a front and a back
 * camera, a microphone that gives a chunk every 20 ms, the permissions granted, an empty url
 * extra, one camera frame), then prints what reached the Activity's listeners. With
 * TXRTMPSDK_TRACE set, the engine stand-in prints each call it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityRun {
	@Test
	public void run() throws Exception {
		// Facing equals the id: camera 0 faces back at 90°, camera 1 faces front at 270°.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			info.orientation = id == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(id, info);
		}
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					// Paces reads at one chunk per 20 ms, each reported as a full buffer.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		EngineRecord.clear();

		Intent intent = new Intent(app, LiveActivity.class).putExtra(LiveActivity.EXTRA_URL, "");
		ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class, intent).create().start().resume();
		Camera camera = null;
		// The camera takes its preview callback before its preview starts, so a frame waits for both.
		for (long end = SystemClock.uptimeMillis() + 5000; (camera == null || !shadowOf(camera).isPreviewing()) && SystemClock.uptimeMillis() < end; Thread.sleep(20)) {
			// field gives null while any link is still unset, so polling continues rather than
			// failing.
			camera = (Camera) field(field(controller.get(), "mPublisher"), "mVideoRecorder", "camera");
		}
		// 640 × 480 × 3 / 2 = 460800 bytes, one YUV 4:2:0 frame at 12 bits per pixel.
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		// Waits up to 5 s for the first microphone chunk; a timeout goes unnoticed.
		for (long end = SystemClock.uptimeMillis() + 5000; !reached("sendAudioWithPCM") && SystemClock.uptimeMillis() < end; ) {
			Thread.sleep(20);
		}
		// Runs tasks posted to the main thread so listener messages are logged before teardown.
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop().destroy();

		List<String> calls = Arrays.asList(EngineRecord.lines());
		System.out.println("Reached the Activity's listeners:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LiveActivity.TAG)) {
			System.out.println("  " + item.msg);
		}
		// The empty url extra is expected to fall back to DEFAULT_URL.
		assertTrue(calls.contains("startPublishRtmp " + LiveActivity.DEFAULT_URL));
		assertTrue(calls.contains("startPlay " + LiveActivity.DEFAULT_URL + " " + 0));
	}

	private static boolean reached(String call) {
		for (String line : EngineRecord.lines()) {
			// Prefix match, because each line has the call's arguments after its name.
			if (line.startsWith(call)) {
				return true;
			}
		}
		return false;
	}

	private static Object field(Object owner, String... path) throws Exception {
		for (String name : path) {
			if (owner == null) {
				return null;
			}
			// Finds only fields declared by the runtime class itself, not inherited ones.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			owner = field.get(owner);
		}
		return owner;
	}
}

package com.tencent.rtmp.video;

import android.hardware.Camera;

import org.robolectric.shadows.ShadowCamera;

/** A phone's two cameras: the back one (id 0) at 90 degrees, the front one (id 1) at 270. */
public final class TestCameras {
	private TestCameras() {
	}

	public static void install() {
		// The loop index is both the camera id and its facing value, as CAMERA_FACING_BACK is 0
		// and CAMERA_FACING_FRONT is 1.
		for (int facing = 0; facing < 2; facing++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			info.orientation = facing == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(facing, info);
		}
	}
}

/*
 * Drives the renderer against a real TextureView inside an activity: it waits for the
 * hardware-decode texture to reach the listener, checks the view transform for fill and fit modes,
 * checks that software decode's clear reaches the engine stub, and checks that stopping releases
 * the renderer on the render thread. Each wait polls up to 500 times, 10 ms apart.
 */
package com.tencent.rtmp.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.rtmp.TXRtmpApi;

import enginestub.EngineRecord;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class TextureRendererTest {
	private static final String URL = "rtmp://127.0.0.1/live/play";

	@Test
	public void decoderGetsItsTextureAndTheViewFitsTheVideo() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextureView view = new TextureView(activity);
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(view, new FrameLayout.LayoutParams(720, 1280));
		activity.setContentView(frame);
		// The view starts invisible so that the check after show() means something.
		view.setVisibility(View.INVISIBLE);
		shadowOf(Looper.getMainLooper()).idle();
		// The window has given the view its texture.
		view.setSurfaceTexture(new SurfaceTexture(false));
		final List<SurfaceTexture> ready = new ArrayList<SurfaceTexture>();
		TextureRenderer render = new TextureRenderer(view);
		render.setListener(new TXRtmpApi.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureReady(SurfaceTexture surfaceTexture, int width, int height) {
				synchronized (ready) {
					ready.add(surfaceTexture);
				}
			}
		});
		render.setStreamUrl(URL);
		render.setHwDecode(true);
		// The hardware decoder is given the renderer's texture to decode into.
		for (int i = 0; i < 500 && ready.isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals(1, ready.size());

		// A 640x360 video fills the portrait view, cropped at the sides; fit mode shows it whole.
		render.setRenderSize(640, 360);
		render.show();
		// Fill uses max(720/640, 1280/360) ≈ 3.56, so x = 640 * 3.56 / 720 ≈ 3.16 and y = 1; fit
		// uses 720/640 = 1.125, so x = 1 and y = 360 * 1.125 / 1280 ≈ 0.32.
		waitForScale(view, 640 * 1280f / 360 / 720, 1f);
		assertEquals(View.VISIBLE, view.getVisibility());
		render.setFillMode(1);
		waitForScale(view, 1f, 360 * 720f / 640 / 1280);

		// Software decode draws the engine's frames; clearing the last frame clears its buffer.
		EngineRecord.clear();
		render.setHwDecode(false);
		render.clearLastFrame(true);
		// The 1 at the end of the line is the force flag that clearLastFrame(true) passed on.
		for (int i = 0; i < 500 && !Arrays.asList(EngineRecord.lines()).contains("clearGLBuffer " + URL + " 1"); i++) {
			Thread.sleep(10);
		}
		assertTrue(Arrays.asList(EngineRecord.lines()).toString(), Arrays.asList(EngineRecord.lines()).contains("clearGLBuffer " + URL + " 1"));

		// Stopping releases the renderer on the render thread, between its frames.
		final List<String> releasedOn = new ArrayList<String>();
		// A proxy replaces the renderer field and records the thread each release() call runs on.
		ReflectionHelpers.setField(render, "renderer", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { TextureRenderer.Renderer.class }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("release")) {
					releasedOn.add(Thread.currentThread().getName());
				}
				return null;
			}
		}));
		render.stopRender(true);
		for (int i = 0; i < 500 && releasedOn.isEmpty(); i++) {
			Thread.sleep(10);
		}
		// Exactly one release is expected, on a thread whose name starts with TXVideoRenderThread.
		assertTrue(releasedOn.toString(), releasedOn.size() == 1 && releasedOn.get(0).startsWith("TXVideoRenderThread"));
	}

	private static void waitForScale(TextureView view, float scaleX, float scaleY) throws InterruptedException {
		float[] values = new float[9];
		for (int i = 0; i < 500; i++) {
			// The transform is set in a task posted to the main looper, so each poll idles the
			// looper before reading it; the final asserts report the last values read.
			shadowOf(Looper.getMainLooper()).idle();
			view.getTransform(new Matrix()).getValues(values);
			if (Math.abs(values[Matrix.MSCALE_X] - scaleX) < 0.01f && Math.abs(values[Matrix.MSCALE_Y] - scaleY) < 0.01f) {
				return;
			}
			Thread.sleep(10);
		}
		assertEquals(scaleX, values[Matrix.MSCALE_X], 0.01f);
		assertEquals(scaleY, values[Matrix.MSCALE_Y], 0.01f);
	}
}

package com.tencent.rtmp.video;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Surface;

import com.tencent.rtmp.TXRtmpApi;

import enginestub.EngineRecord;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceInputCodec.class)
public class ScreenCaptureSessionTest {
	@Test
	public void rawFramesGoThroughTheEncoderToTheEngine() throws Exception {
		SurfaceInputCodec.install();
		EngineRecord.clear();
		// Encoded frames reach the engine only while publishing.
		TXRtmpApi.startPublishRtmp("rtmp://127.0.0.1/live/raw");
		ScreenCaptureSession session = new ScreenCaptureSession();
		// start returns once the render thread has the raw input ready.
		session.start(TXScreenCaptureTest.config());
		assertTrue(TXScreenCaptureTest.engineLines().contains("setVideoCaptureState 1"));
		RawBufferInput input = (RawBufferInput) session.getRenderer();
		// 720 × 1280 × 4 = 3,686,400 bytes of RGBA.
		input.inputRgba(new byte[720 * 1280 * 4], 720, 1280);
		// NV21 takes 1.5 bytes a pixel: 720 × 1280 × 3 / 2 = 1,382,400 bytes.
		input.inputNV21(new byte[720 * 1280 * 3 / 2], 720, 1280);

		TXScreenCaptureTest.encodeStream();
		List<String> sent = TXScreenCaptureTest.waitForFrames(2);
		// Only the start of the line is fixed; the rest of it is not checked.
		assertTrue(sent.get(0), sent.get(0).startsWith("sendVideoWithH264DataWithPTS 19 0 1 0 "));
		assertTrue(TXScreenCaptureTest.engineLines().contains("setVideoEncoderParam 720 1280 0"));
		session.stop();
		TXRtmpApi.stopPublishRtmp();
	}

	@Test
	public void encoderStartedAgainReturnsAndAfterAStopEncodesAgain() throws Exception {
		SurfaceInputCodec.install();
		EngineRecord.clear();
		final SurfaceH264Encoder encoder = new SurfaceH264Encoder();
		Surface surface = encoder.startEncoder(TXScreenCaptureTest.config());
		// A second start while it runs gives the running encoder's surface, without waiting.
		FutureTask<Surface> again = new FutureTask<Surface>(new Callable<Surface>() {
			@Override
			public Surface call() {
				return encoder.startEncoder(TXScreenCaptureTest.config());
			}
		});
		Thread starter = new Thread(again);
		// A daemon thread, so a start that never returns does not hold the JVM; the 5 s get fails
		// the test instead.
		starter.setDaemon(true);
		starter.start();
		assertSame(surface, again.get(5, TimeUnit.SECONDS));

		// A stop asked again after the encoder has ended does not end the next one.
		encoder.signalEndOfStream();
		// The worker's thread field is the last that it clears as it ends.
		for (int i = 0; i < 500 && ReflectionHelpers.getField(encoder, "workerThread") != null; i++) {
			Thread.sleep(10);
		}
		encoder.signalEndOfStream();
		// Nor does one asked after a start whose codec could not be made.
		SurfaceInputCodec.refuse = true;
		// With the codec refused, the start returns null.
		assertNull(encoder.startEncoder(TXScreenCaptureTest.config()));
		encoder.signalEndOfStream();
		SurfaceInputCodec.refuse = false;
		SurfaceInputCodec.encoder = null;
		// Publishing again so that the next encoder's frames reach the engine.
		TXRtmpApi.startPublishRtmp("rtmp://127.0.0.1/live/again");
		assertNotNull(encoder.startEncoder(TXScreenCaptureTest.config()));
		TXScreenCaptureTest.encodeStream();
		TXScreenCaptureTest.waitForFrames(2);
		encoder.signalEndOfStream();
		TXRtmpApi.stopPublishRtmp();
	}
}

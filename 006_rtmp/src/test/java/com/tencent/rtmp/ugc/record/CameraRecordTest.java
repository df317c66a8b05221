/*
 * Drives CameraRecord and PlayAudioCapture under Robolectric, with the SurfaceInputCodec shadow in
 * place of the hardware encoder and the engine stub's log as the record of what happened. The
 * first test starts a preview, starts a recording and waits for the encoder and muxer log lines.
 * It then feeds encoded frames by hand, stops the recording and checks the finish callback and the
 * MP4's bytes. The second opens the camera through a shadow that throws and waits for event -1301
 * on the push listener. The third checks the sample rate passed with played PCM frames.
 */
package com.tencent.rtmp.ugc.record;

import static com.tencent.rtmp.ugc.RecordedFiles.indexOf;
import static com.tencent.rtmp.ugc.RecordedFiles.waitFor;
import static com.tencent.rtmp.ugc.RecordedFiles.waitForFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;

import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ugc.RecordedFiles;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.video.SurfaceInputCodec;

import enginestub.EngineRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** UGC recording of the camera and the mic to MP4, as an app does it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SurfaceInputCodec.class, RecordedFiles.FirstFrame.class })
public class CameraRecordTest {
	// Written to the encoder as its key frame; waitForFile and the final indexOf look for this
	// exact byte sequence in the MP4.
	static final byte[] KEY_FRAME = { 0, 0, 0, 1, 0x65, 7, 7, 7 };
	/** Four 16-bit samples of 1000, as the mic gives them. */
	static final byte[] MIC = { (byte) 0xe8, 3, (byte) 0xe8, 3, (byte) 0xe8, 3, (byte) 0xe8, 3 };
	// Each onFinish call appends {retCode, videoPath, coverPath}; the test polls this list until
	// it is no longer empty.
	private final List<Object[]> finished = new ArrayList<Object[]>();
	private TXCloudVideoView view;
	private CameraRecord record;
	private CaptureBase.CaptureCallback audioCallback;

	@Before
	public void setUp() {
		// EngineRecord is static, so its lines are cleared before each test; otherwise the waits
		// below could match lines left by an earlier test.
		EngineRecord.clear();
		// setup() takes the Activity through create, start and resume; RecordedFiles then prepares
		// camera, mic and the view used as the preview target.
		view = RecordedFiles.cameraMicAndView(Robolectric.buildActivity(Activity.class).setup().get());
		RecordBase.RecordParams params = new RecordBase.RecordParams();
		params.recordMode = 0;
		record = new CameraRecord(view.getContext(), params);
		// Progress is ignored; only the finish results are checked.
		record.setRecordListener(new RecordBase.RecordListener() {
			@Override
			public void onProgress(long timestamp) {
			}

			@Override
			public void onFinish(int retCode, String videoPath, String coverPath) {
				finished.add(new Object[] { retCode, videoPath, coverPath });
			}
		});
	}

	@After
	public void tearDown() {
		// tearDown also runs after a failed assertion, so the camera capture and the preview
		// surface are released however the test ended.
		record.stopCameraCapture();
		view.getBeautySurfaceView().surfaceDestroyed(view.getBeautySurfaceView().getHolder());
	}

	@Test
	public void cameraAndMicAreRecordedToMp4() throws Exception {
		record.startPreview(view);
		// Recording starts only after the engine has logged capture state 1 for the preview.
		waitFor("setVideoCaptureState 1");
		// Cleared again so the log waits below see only lines produced by the recording.
		EngineRecord.clear();
		record.startRecording();
		// Once the recording's own encoder reports to the capture and the muxer has both tracks,
		// the encoder gives a header, a key frame and a P frame.
		waitForLog("encoder format change listener:" + CameraCapture.class.getName());
		waitForLog("muxer start muxer sucess");
		// The recording's encoder replaces the preview's, which is ended.
		waitForLog("exit hw264 encode thread");
		// Each encode passes bytes with a MediaCodec flag: BUFFER_FLAG_CODEC_CONFIG for the
		// header, BUFFER_FLAG_KEY_FRAME for the key frame, and 0 for the P frame.
		SurfaceInputCodec.encode(new byte[] { 0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2 }, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
		SurfaceInputCodec.encode(KEY_FRAME, MediaCodec.BUFFER_FLAG_KEY_FRAME);
		SurfaceInputCodec.encode(new byte[] { 0, 0, 0, 1, 0x41, 4 }, 0);
		// Returns the recording's file once it holds the mic samples; waiting on the same file for
		// KEY_FRAME means both tracks reached the muxer before the stop.
		File file = waitForFile(view.getContext(), MIC);
		waitForFile(view.getContext(), KEY_FRAME);
		record.stopRecording(true);
		// Up to 1500 rounds of 10 ms, about 15 seconds, for onFinish to arrive.
		for (int i = 0; i < 1500 && finished.isEmpty(); i++) {
			Thread.sleep(10);
		}
		// Exactly one finish, with code 0, the same path the bytes were found in, and a cover file
		// that exists.
		assertEquals(1, finished.size());
		assertEquals(0, finished.get(0)[0]);
		assertEquals(file.getPath(), finished.get(0)[1]);
		assertTrue(new File((String) finished.get(0)[2]).exists());
		byte[] written = Files.readAllBytes(file.toPath());
		assertTrue(indexOf(written, KEY_FRAME) >= 0);
		assertTrue(indexOf(written, MIC) >= 0);

		// The recorder's camera switch reaches the engine.
		record.switchCamera(false);
		// switchCamera(false) shows up in the engine log as "switchCamera 0".
		waitFor("switchCamera 0");
	}

	@Test
	@Config(shadows = NoCamera.class)
	public void aCameraThatMayNotBeOpenedIsReported() throws Exception {
		final List<Integer> events = new ArrayList<Integer>();
		// The engine bridge holds the listener weakly; the test keeps it.
		ITXLivePushListener listener = new ITXLivePushListener() {
			@Override
			public void onPushEvent(int event, Bundle param) {
				events.add(event);
			}

			@Override
			public void onNetStatus(Bundle status) {
			}
		};
		// Set statically on TXRtmpApi rather than on the recorder.
		TXRtmpApi.setPushListener(listener);
		record.startPreview(view);
		// The failed open is followed by capture state 0 in the engine log.
		waitFor("setVideoCaptureState 0");
		// Up to 500 rounds of 10 ms; the main Looper is idled each round so any task posted to it
		// runs.
		for (int i = 0; i < 500 && !events.contains(-1301); i++) {
			Thread.sleep(10);
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		// On failure the message shows the listener and every event seen.
		assertTrue(listener + " " + events, events.contains(-1301));
	}

	@Test
	public void playedPcmFramesCarryTheirSampleRate() throws Exception {
		final List<Integer> rates = new ArrayList<Integer>();
		audioCallback = new CaptureBase.CaptureCallback() {
			@Override
			public void onFormat(int type, MediaFormat format) {
			}

			@Override
			public void onFrame(int type, ByteBuffer data, MediaCodec.BufferInfo info, int sampleRate) {
				rates.add(sampleRate);
			}

			// Runs each task at once on the caller's thread, so the capture needs no Looper to
			// deliver frames.
			@Override
			public void post(Runnable task) {
				task.run();
			}
		};
		PlayAudioCapture capture = new PlayAudioCapture(view.getContext(), audioCallback);
		capture.start();
		// 4096 zero bytes at 44100 Hz; the first onFrame must report that same rate.
		capture.feedPcm(new byte[4096], 44100, 1);
		for (int i = 0; i < 500 && rates.isEmpty(); i++) {
			Thread.sleep(10);
		}
		// Stopped before the assertion, so the capture ends even when the assertion fails.
		capture.stop();
		assertEquals(rates.toString(), 44100, (int) rates.get(0));
	}

	/** Waits for a line of the SDK's log, which reaches the engine. */
	private static void waitForLog(String part) throws InterruptedException {
		// Re-reads the engine lines on each round: every 10 ms, up to 1500 times. The final assert
		// uses part as its message, so a timeout names the missing line.
		for (int i = 0; i < 1500 && !Arrays.toString(EngineRecord.lines()).contains(part); i++) {
			Thread.sleep(10);
		}
		assertTrue(part, Arrays.toString(EngineRecord.lines()).contains(part));
	}

	/** A camera the app has no permission for. */
	@Implements(Camera.class)
	public static class NoCamera extends ShadowCamera {
		/**
		 * Every open by id throws, as the platform does when the camera service refuses the
		 * connection.
		 */
		@Implementation
		protected static Camera open(int cameraId) {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}
}

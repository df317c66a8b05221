/*
 * Tests TXUGCRecord on Robolectric with a shadowed pair of cameras, a mic whose samples are all
 * 1000, a pass-through audio encoder and SurfaceInputCodec, whose encode calls act as the video
 * encoder's output. Each test starts a simple camera preview on a 720x1280 TXCloudVideoView and
 * waits for the engine's setVideoCaptureState 1 line. The tests then record, mix background music,
 * fail on the mic, switch cameras and light the torch, replace the preview, or set a filter.
 * Written MP4 files are searched for known byte runs rather than parsed, and results and progress
 * arrive through the listener field.
 */
package com.tencent.rtmp.ugc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.tencent.rtmp.ugc.RecordedFiles.indexOf;
import static com.tencent.rtmp.ugc.RecordedFiles.waitFor;
import static com.tencent.rtmp.ugc.RecordedFiles.waitForFile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;

import com.tencent.rtmp.TXLiveBase;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.video.SurfaceInputCodec;

import enginestub.EngineRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SurfaceInputCodec.class, RecordedFiles.FirstFrame.class })
public class TXUGCRecordTest {
	// Emitted by the encoder as the key frame; the written file must contain these bytes.
	static final byte[] KEY_FRAME = { 0, 0, 0, 1, 0x65, 7, 7, 7 };
	// Filled by the listener on whatever thread calls it; the tests poll it while idling the main
	// looper.
	private final List<Long> progress = new ArrayList<Long>();
	private final List<TXRecordCommon.TXRecordResult> results = new ArrayList<TXRecordCommon.TXRecordResult>();
	private final TXRecordCommon.ITXVideoRecordListener listener = new TXRecordCommon.ITXVideoRecordListener() {
		@Override
		public void onRecordProgress(long ms) {
			progress.add(ms);
		}

		@Override
		public void onRecordComplete(TXRecordCommon.TXRecordResult result) {
			results.add(result);
		}
	};
	private Activity activity;
	private TXCloudVideoView view;
	private TXUGCRecord record;

	@Before
	public void setUp() {
		EngineRecord.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Installs the cameras, mic and codecs, and returns the view laid out at 720x1280 with its
		// preview surface created.
		view = RecordedFiles.cameraMicAndView(activity);
		record = new TXUGCRecord(activity);
		record.setVideoRecordListener(listener);
	}

	@After
	public void tearDown() {
		// Stops the preview and destroys its surface so that the camera is released between tests.
		record.stopCameraPreview();
		view.getBeautySurfaceView().surfaceDestroyed(view.getBeautySurfaceView().getHolder());
	}

	@Test
	public void cameraAndMicAreRecordedToMp4() throws Exception {
		TXRecordCommon.TXUGCSimpleConfig config = new TXRecordCommon.TXUGCSimpleConfig();
		// isFront false must open camera id 0, which ShadowCamera confirms below.
		config.isFront = false;
		assertEquals(0, record.startCameraSimplePreview(config, view));
		waitFor("setVideoCaptureState 1");
		// The simple config's camera choice reaches the camera.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(0, startRecord());
		// samples(1000) matches the mic's data of eight samples of 1000, so the file is returned
		// once the mic's audio is in it.
		String file = recordFrames(samples(1000)).getPath();
		// The P frame, 300 ms after the key frame, reports progress; the stop waits for it.
		for (int i = 0; i < 1500 && progress.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, record.stopRecord());
		TXRecordCommon.TXRecordResult result = waitForResult();
		// descMsg serves as the assertion message, shown if retCode is not 0.
		assertEquals(result.descMsg, 0, result.retCode);
		assertTrue(result.videoPath.endsWith(".mp4"));
		assertTrue(new File(result.coverPath).exists());
		// The muxer wrote the encoder's key frame and the mic's audio.
		byte[] written = Files.readAllBytes(new File(result.videoPath).toPath());
		assertTrue(indexOf(written, KEY_FRAME) >= 0);
		assertTrue(indexOf(written, samples(1000)) >= 0);
		// The file found by its audio is the one the result names.
		assertEquals(file, result.videoPath);
		assertTrue(progress.size() > 0);
	}

	@Test
	public void musicIsMixedAtItsOwnVolumeUntilStopped() throws Exception {
		String music = "/sdcard/music.pcm";
		MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 48000, 1);
		// 60 000 000 µs is 60 s, which getMusicDuration is expected to give back as 60000 ms.
		format.setLong(MediaFormat.KEY_DURATION, 60000000L);
		// Sixty seconds of 48000 Hz mono 16-bit PCM. Each low byte is 100 and each high byte 0, so
		// every sample is 100.
		byte[] pcm = new byte[48000 * 2 * 60];
		for (int i = 0; i < pcm.length; i += 2) {
			pcm[i] = 100;
		}
		// The extractor shadow serves this track for the music path.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(music), format, pcm);
		final List<String> notified = new ArrayList<String>();
		record.startCameraSimplePreview(new TXRecordCommon.TXUGCSimpleConfig(), view);
		record.setBGMNofify(new TXRecordCommon.ITXBGMNotify() {
			@Override
			public void onBGMStart() {
				notified.add("start");
			}

			@Override
			public void onBGMProgress(long progress, long duration) {
			}

			@Override
			public void onBGMComplete(int err) {
			}
		});
		assertEquals(60000, record.getMusicDuration(music));
		record.setMicVolume(0.5f);
		record.setBGMVolume(2f);
		assertTrue(record.playBGM(music));
		// A change of song keeps one headset receiver.
		assertTrue(record.playBGM(music));
		// Waits for the engine line OnAudioControl 4 0 before counting receivers.
		waitFor("OnAudioControl 4 0");
		// Exactly one headset-plug receiver remains after two playBGM calls.
		assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(new android.content.Intent(android.content.Intent.ACTION_HEADSET_PLUG)).size());
		waitFor("setVideoCaptureState 1");
		startRecord();
		// 1000 at half volume and 100 at double volume.
		byte[] mixed = samples(700);
		File file = recordFrames(mixed);
		assertTrue(record.stopBGM());
		// stopBGM unregisters the headset receiver.
		assertEquals(0, shadowOf(activity.getApplication()).getReceiversForIntent(new android.content.Intent(android.content.Intent.ACTION_HEADSET_PLUG)).size());
		// Then the mic alone.
		waitForAudio(samples(500));
		byte[] written = Files.readAllBytes(file.toPath());
		// The mixed run must come before the mic-only run in the file.
		assertTrue(indexOf(written, mixed) < indexOf(written, samples(500)));
		assertEquals("start", notified.get(0));
	}

	@Test
	@Config(shadows = { SurfaceInputCodec.class, NoMic.class })
	public void micThatCannotOpenEndsTheRecording() throws Exception {
		record.startCameraSimplePreview(new TXRecordCommon.TXUGCSimpleConfig(), view);
		waitFor("setVideoCaptureState 1");
		record.startRecord();
		TXRecordCommon.TXRecordResult result = waitForResult();
		assertEquals(-1, result.retCode);
		assertEquals("打开麦克风失败", result.descMsg);
		// The recorder may start again.
		assertEquals(0, record.startRecord());
	}

	private com.tencent.rtmp.ITXLivePushListener pushListener;

	@Test
	@Config(shadows = { SurfaceInputCodec.class, TorchCamera.class })
	public void cameraSwitchesAndLightsItsTorch() throws Exception {
		final List<Integer> opened = new ArrayList<Integer>();
		// TXRtmpApi holds the listener weakly: the field keeps it while the test runs.
		pushListener = new com.tencent.rtmp.ITXLivePushListener() {
			@Override
			public void onPushEvent(int event, android.os.Bundle param) {
				// Each 1003 event records the id of the camera opened last.
				if (event == 1003) {
					opened.add(ShadowCamera.getLastOpenedCameraId());
				}
			}

			@Override
			public void onNetStatus(android.os.Bundle status) {
			}
		};
		TXRtmpApi.setPushListener(pushListener);
		record.startCameraSimplePreview(new TXRecordCommon.TXUGCSimpleConfig(), view);
		waitFor("setVideoCaptureState 1");
		// The front camera is kept, then the back one taken.
		assertTrue(record.switchCamera(true));
		assertTrue(record.switchCamera(false));
		// Waits for the engine to hear the switch to camera 0.
		waitFor("switchCamera 0");
		// The front camera, then the back one.
		for (int i = 0; i < 1500 && opened.size() < 2; i++) {
			Thread.sleep(10);
		}
		assertEquals("[1, 0]", opened.toString());
		record.toggleTorch(true);
		// TorchCamera keeps the flash mode the recorder last set, so the test polls for torch.
		for (int i = 0; i < 1500 && !"torch".equals(TorchCamera.flashMode); i++) {
			Thread.sleep(10);
		}
		assertEquals("torch", TorchCamera.flashMode);
		// No switch back to the front follows.
		Thread.sleep(2000);
		assertFalse(java.util.Arrays.asList(EngineRecord.lines()).contains("switchCamera 1"));
		// Clears the push listener so that later tests do not call into this one.
		TXRtmpApi.setPushListener(null);
	}

	@Test
	public void secondPreviewStopsTheFirst() throws Exception {
		record.startCameraSimplePreview(new TXRecordCommon.TXUGCSimpleConfig(), view);
		waitFor("setVideoCaptureState 1");
		// Cleared so that the capture-state line waited on below comes from the second preview.
		EngineRecord.clear();
		record.startCameraSimplePreview(new TXRecordCommon.TXUGCSimpleConfig(), view);
		// The first recorder's receiver is gone with it; one is left, and the camera opens again.
		assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(new android.content.Intent("TXUGCRECORDEVENT")).size());
		waitFor("setVideoCaptureState 1");
	}

	@Test
	public void filterPictureReachesThePreview() throws Exception {
		record.startCameraSimplePreview(new TXRecordCommon.TXUGCSimpleConfig(), view);
		waitFor("setVideoCaptureState 1");
		final List<String> reports = new ArrayList<String>();
		// Set on the shared TXLiveBase instance and reset to null below so that other tests' logs
		// are not collected.
		TXLiveBase.getInstance().listener = new TXLiveBase.ITXLiveBaseListener() {
			@Override
			public void OnLog(int level, String module, String log) {
				// Keeps only log lines containing DAU event:1003 and records their module.
				if (log.contains("DAU event:1003 ")) {
					reports.add(module);
				}
			}
		};
		// The picture is blended over the preview; its use is reported.
		record.setFilter(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 1500 && reports.isEmpty(); i++) {
			Thread.sleep(10);
		}
		TXLiveBase.getInstance().listener = null;
		// Exactly one report, from the module TXDRApi.
		assertEquals("[TXDRApi]", reports.toString());
	}

	/** Starts recording once the preview's encoder is up; returns when the recording's is. */
	private int startRecord() throws InterruptedException {
		// The first setVideoPixel line marks the preview's encoder. Clearing the log makes the
		// second wait match only the line the recording's start produces.
		waitFor("setVideoPixel ");
		EngineRecord.clear();
		int result = record.startRecord();
		waitFor("setVideoPixel ");
		return result;
	}

	/**
	 * Encoder output while recording: the stream header, a key frame and a P frame; returns the
	 * file once it holds the audio.
	 */
	private File recordFrames(byte[] audio) throws Exception {
		// Sends the codec-config buffer first, ahead of any frame.
		SurfaceInputCodec.encode(new byte[] { 0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2 }, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
		SurfaceInputCodec.encode(KEY_FRAME, MediaCodec.BUFFER_FLAG_KEY_FRAME);
		// Leaves 300 ms between the key frame and the P frame; the P frame's progress report is
		// what the first test waits for.
		Thread.sleep(300);
		SurfaceInputCodec.encode(new byte[] { 0, 0, 0, 1, 0x41, 4 }, 0);
		return waitForAudio(audio);
	}

	private File waitForAudio(byte[] audio) throws Exception {
		return waitForFile(activity, audio);
	}

	// Idles the main looper so the completion callback posted there runs. Exactly one result is
	// expected.
	private TXRecordCommon.TXRecordResult waitForResult() throws InterruptedException {
		for (int i = 0; i < 1500 && results.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, results.size());
		return results.get(0);
	}

	/** Eight 16-bit samples of the value. */
	static byte[] samples(int value) {
		byte[] out = new byte[16];
		for (int i = 0; i < out.length; i += 2) {
			out[i] = (byte) value;
			out[i + 1] = (byte) (value >> 8);
		}
		return out;
	}

	// Sleeps and restores the interrupt flag instead of throwing.
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A camera with a torch; it keeps the flash mode last set. */
	@Implements(Camera.class)
	public static class TorchCamera extends ShadowCamera {
		/**
		 * Volatile because it is written by whatever thread sets the parameters and polled by the
		 * test thread.
		 */
		static volatile String flashMode;

		@Implementation
		protected Camera.Parameters getParameters() {
			Camera.Parameters parameters = super.getParameters();
			// Adds torch to the supported modes so that the recorder can select it.
			shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
			return parameters;
		}

		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			super.setParameters(parameters);
			flashMode = parameters.getFlashMode();
		}
	}

	/** A microphone the app may not use. */
	@Implements(AudioRecord.class)
	public static class NoMic {
		@Implementation
		protected int getState() {
			// The uninitialized state makes the mic fail to open.
			return AudioRecord.STATE_UNINITIALIZED;
		}
	}
}

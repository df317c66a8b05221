package com.tencent.rtmp.ugc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.video.CameraPreviewView;
import com.tencent.rtmp.video.SurfaceInputCodec;
import com.tencent.rtmp.video.TestCameras;

import enginestub.EngineRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Waits for what the engine and the recorders produce, and the device's retriever. */
public class RecordedFiles {
	/** The recorded file once it holds the bytes. */
	public static File waitForFile(android.content.Context context, byte[] part) throws Exception {
		// Polls for up to about 15 s and rereads every .mp4 in full, because the bytes arrive
		// while the recorders run.
		File dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES);
		for (int i = 0; i < 1500; i++) {
			File[] files = dir.listFiles();
			// listFiles gives null when the folder cannot be listed.
			if (files != null) {
				for (File f : files) {
					if (f.getName().endsWith(".mp4") && indexOf(Files.readAllBytes(f.toPath()), part) >= 0) {
						return f;
					}
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("not written");
	}

	/** Waits for the engine line, or for one that begins so when it ends with a space. */
	public static void waitFor(String line) throws InterruptedException {
		// Up to 1500 passes of 10 ms, about 15 s; the failure message is the awaited line. Waiting
		// for "setVideoPixel " accepts any size.
		for (int i = 0; i < 1500; i++) {
			for (String l : EngineRecord.lines()) {
				if (line.endsWith(" ") ? l.startsWith(line) : l.equals(line)) {
					return;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError(line);
	}

	public static int indexOf(byte[] data, byte[] part) {
		// A plain scan for the first match. An empty part matches at 0, and a part longer than the
		// data gives -1.
		for (int i = 0; i + part.length <= data.length; i++) {
			int j = 0;
			while (j < part.length && data[i + j] == part[j]) {
				j++;
			}
			if (j == part.length) {
				return i;
			}
		}
		return -1;
	}

	/** The first picture of the recorded file, as a device decodes it for the cover. */
	@Implements(MediaMetadataRetriever.class)
	public static class FirstFrame extends ShadowMediaMetadataRetriever {
		@Implementation
		protected Bitmap getFrameAtTime(long timeUs, int option) {
			// Any 36x64 picture lets the cover be written; the time and option are ignored.
			return Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888);
		}
	}

	/** The app's record listener: the results it was given. */
	public static class Results implements TXRecordCommon.ITXVideoRecordListener {
		public final List<TXRecordCommon.TXRecordResult> results = new ArrayList<TXRecordCommon.TXRecordResult>();

		@Override
		public void onRecordProgress(long ms) {
		}

		@Override
		public void onRecordComplete(TXRecordCommon.TXRecordResult result) {
			results.add(result);
		}

		/** The one result, once the recorder has ended, letting time pass on the main looper's clock. */
		public TXRecordCommon.TXRecordResult waitForOne() throws InterruptedException {
			// Each pass moves the looper clock 100 ms, so a result delayed by a second comes
			// within about ten passes; exactly one result is required.
			for (int i = 0; i < 1500 && results.isEmpty(); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			assertEquals(1, results.size());
			return results.get(0);
		}
	}

	/**
	 * A phone's two cameras, a mic giving 1024 samples of 1000 every 20 ms, codecs that pass data
	 * through, and the app's view at 720x1280 with its camera preview's surface.
	 */
	public static TXCloudVideoView cameraMicAndView(Activity activity) {
		TestCameras.install();
		SurfaceInputCodec.install();
		// An AAC encoder that copies its input, so the mic's samples appear unchanged in the file.
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				out.put(in);
			}
		}));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					// Paces the source at one read per 20 ms.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// Writes 1000 as little-endian 16-bit samples, bytes 0xE8 0x03; an odd last byte
				// is left as it was.
				for (int i = offset; i + 1 < offset + size; i += 2) {
					data[i] = (byte) 1000;
					data[i + 1] = (byte) (1000 >> 8);
				}
				return size;
			}
		});
		TXCloudVideoView view = new TXCloudVideoView(activity);
		// An exact 720x1280 measure and layout give the view its size before the preview gets a
		// surface.
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 720, 1280);
		CameraPreviewView preview = view.getBeautySurfaceView();
		// The surface callbacks are called directly to give the preview a 720x1280 surface.
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), 0, 720, 1280);
		return view;
	}
}

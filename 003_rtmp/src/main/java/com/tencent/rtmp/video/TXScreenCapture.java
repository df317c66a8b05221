package com.tencent.rtmp.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Pushes the screen: ScreenRecordMonitor mirrors it into SurfaceTextureInput's surfaces, which
 * the encode session draws into the hardware encoder.
 */
public class TXScreenCapture {
    /**
     * Final, so every start and stop of this instance drives the same session.
     */
    private final VideoEncodeSession session = new VideoEncodeSession();

    /**
     * Shows the consent dialog that ScreenRecordMonitor puts in the extra SCREEN_CAPTURE_INTENT
     * and broadcasts the answer to this app.
     */
    public static class TXScreenCaptureAssistantActivity extends Activity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                // If starting the dialog throws, the activity closes without broadcasting, so no
                // answer ever arrives.
                startActivityForResult((Intent) getIntent().getParcelableExtra("SCREEN_CAPTURE_INTENT"), 1001);
            } catch (Exception e) {
                finish();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // setPackage keeps the broadcast inside this app; a cancelled dialog is forwarded too,
            // with its result code and data as given.
            sendBroadcast(new Intent("TXScreenCapture.OnAssistantActivityResult").setPackage(getPackageName())
                    .putExtra("RESULT_CODE", resultCode).putExtra("RESULT_DATA", data));
            finish();
        }
    }

    public TXScreenCapture(Context context) {
        ScreenRecordMonitor.getInstance().init(context);
    }

    public final void start(CameraManager.EncodeParams params) {
        this.session.start(params, 1);
    }

    public final void stop() {
        this.session.stop();
    }

    public final void setBitrate(int bitrate) {
        this.session.setBitrate(bitrate);
    }

    public final void setBitrateRange(int minBitrate, int maxBitrate) {
        this.session.setBitrateRange(minBitrate, maxBitrate);
    }
}

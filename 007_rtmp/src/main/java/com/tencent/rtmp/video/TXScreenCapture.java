package com.tencent.rtmp.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Surface;

/**
 * The screen as a video source: ScreenRecordMonitor mirrors it into the two surfaces it is given,
 * the first at width x height and the second turned, at height x width.
 */
public class TXScreenCapture {
    private Surface[] surfaces = new Surface[0];

    /**
     * Shows the consent dialog that ScreenRecordMonitor puts in the extra SCREEN_CAPTURE_INTENT
     * and broadcasts the answer to this app.
     */
    public static class TXScreenCaptureAssistantActivity extends Activity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                // If the extra cannot be started, the activity finishes and nothing is broadcast.
                startActivityForResult((Intent) getIntent().getParcelableExtra("SCREEN_CAPTURE_INTENT"), 1001);
            } catch (Exception e) {
                finish();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // setPackage keeps the answer inside this app. data may be null when the user
            // declines.
            sendBroadcast(new Intent("TXScreenCapture.OnAssistantActivityResult").setPackage(getPackageName())
                    .putExtra("RESULT_CODE", resultCode).putExtra("RESULT_DATA", data));
            finish();
        }
    }

    public TXScreenCapture(Context context) {
        ScreenRecordMonitor.getInstance().init(context);
    }

    public final void startCapture(int width, int height, Surface surface, Surface turnedSurface) {
        // The surfaces are kept so stopCapture releases exactly the ones handed in.
        surfaces = new Surface[] {surface, turnedSurface};
        ScreenRecordMonitor.getInstance().startCapture(surface, width, height);
        // The second surface gets the sizes swapped.
        ScreenRecordMonitor.getInstance().startCapture(turnedSurface, height, width);
    }

    public final void stopCapture() {
        for (Surface surface : surfaces) {
            ScreenRecordMonitor.getInstance().releaseSurface(surface);
        }
        // Emptied, so a second stop releases nothing.
        surfaces = new Surface[0];
    }
}

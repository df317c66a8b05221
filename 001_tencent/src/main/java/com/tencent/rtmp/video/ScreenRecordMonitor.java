/*
 * Keeps one process-wide screen capture shared by every caller that hands it a Surface. init
 * stores the application context, a main-looper Handler and the projection service; until then
 * startCapture fails. startCapture records each surface's size and either makes its virtual
 * display at once or, on the first request without a projection, opens the consent activity and
 * waits for its result broadcast. onConsent then builds displays for every recorded surface, while
 * releaseSurface, setPaused and the projection's stop callback tear them down. All of this shared
 * state is guarded by the instance's monitor, including callbacks arriving on the main looper.
 */
package com.tencent.rtmp.video;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.WindowManager;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Owns the screen capture: asks the user's consent once through TXScreenCaptureAssistantActivity,
 * then mirrors the screen into a virtual display on each surface it is given. The capture stops
 * when the last surface is released, unless an owner has paused it to keep it for later.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecordMonitor {
    private static final String TAG = ScreenRecordMonitor.class.getSimpleName();
    /**
     * The result broadcast must carry this action, with RESULT_CODE and RESULT_DATA extras as
     * resultReceiver reads them.
     */
    private static final String ACTION_RESULT = "TXScreenCapture.OnAssistantActivityResult";
    private static ScreenRecordMonitor instance;

    private Context context;
    private Handler handler;
    private MediaProjectionManager projectionManager;
    private MediaProjection projection;
    /**
     * True from launching the consent activity until onConsent runs; surfaces added meanwhile are
     * only recorded.
     */
    private boolean consentPending = false;
    /**
     * Compared by identity, so only the same object can unpause.
     */
    private Object pausedOwner = null;
    /**
     * Requested width and height per surface, kept while consent is pending so displays can be
     * built afterwards; stopIfUnused checks it for emptiness.
     */
    private final Map<Surface, int[]> surfaces = new HashMap<Surface, int[]>();
    /**
     * Holds only the surfaces whose virtual display actually exists.
     */
    private final Map<Surface, VirtualDisplay> displays = new HashMap<Surface, VirtualDisplay>();

    public static synchronized ScreenRecordMonitor getInstance() {
        if (instance == null) {
            instance = new ScreenRecordMonitor();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        // Only the first non-null context is kept; the application context outlives any activity
        // passed in.
        if (this.context == null && context != null) {
            this.context = context.getApplicationContext();
            this.handler = new Handler(this.context.getMainLooper());
            this.projectionManager = (MediaProjectionManager) this.context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
    }

    /**
     * Mirrors the screen into surface at width x height, at once if the capture runs, else once
     * the user has agreed. False when there is nothing to capture with.
     */
    public synchronized boolean startCapture(Surface surface, int width, int height) {
        // projectionManager stays null until init, so capture cannot start before it.
        if (surface == null || projectionManager == null) {
            return false;
        }
        surfaces.put(surface, new int[] {width, height});
        if (projection != null) {
            createDisplay(surface);
        } else if (!consentPending) {
            // Set before launching so a second call does not register the receiver or open the
            // activity again.
            consentPending = true;
            IntentFilter filter = new IntentFilter(ACTION_RESULT);
            // The export flag exists from API 33; not exported means the receiver gets only this
            // app's broadcasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(resultReceiver, filter);
            }
            Intent intent = new Intent(context, TXScreenCapture.TXScreenCaptureAssistantActivity.class);
            // Needed because the activity is started from the application context rather than from
            // an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("SCREEN_CAPTURE_INTENT", projectionManager.createScreenCaptureIntent());
            context.startActivity(intent);
        }
        // True even while only waiting for consent; a refusal is reported later as event -1308.
        return true;
    }

    public synchronized void releaseSurface(Surface surface) {
        if (surface == null) {
            return;
        }
        surfaces.remove(surface);
        VirtualDisplay display = displays.remove(surface);
        if (display != null) {
            display.release();
        }
        // Stops the projection if this was the last surface and nothing holds a pause.
        stopIfUnused();
    }

    /**
     * The display's rotation in degrees.
     */
    public synchronized int getRotation() {
        // Before init there is no window manager to ask, so 0 is returned.
        if (context == null) {
            return 0;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * While paused by an owner, the capture outlives its surfaces; only that owner resumes it.
     */
    public synchronized void setPaused(boolean paused, Object owner) {
        // A new pause replaces any earlier owner; an unpause from any other object is ignored.
        if (paused) {
            pausedOwner = owner;
        } else if (pausedOwner == owner) {
            pausedOwner = null;
            // Surfaces released during the pause did not stop the capture, so it is checked now.
            stopIfUnused();
        }
    }

    private void stopIfUnused() {
        if (surfaces.isEmpty() && pausedOwner == null && projection != null) {
            MediaProjection stopped = projection;
            projection = null;
            // The callback is removed before stopping, so a deliberate stop does not raise the
            // interruption event in onStop.
            stopped.unregisterCallback(projectionCallback);
            stopped.stop();
        }
    }

    private void createDisplay(Surface surface) {
        int[] size = surfaces.get(surface);
        // The virtual display uses the density of the real screen.
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        displays.put(surface, projection.createVirtualDisplay("TXScreenCapture", size[0], size[1], dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, surface, null, null));
    }

    private synchronized void onConsent(int resultCode, Intent data) {
        consentPending = false;
        // The receiver is registered only while consent is pending, so it is removed on the single
        // result.
        context.unregisterReceiver(resultReceiver);
        // Without RESULT_OK and data no projection is obtained, and the code below treats it as a
        // refusal.
        if (resultCode == Activity.RESULT_OK && data != null) {
            projection = projectionManager.getMediaProjection(resultCode, data);
        }
        if (projection == null) {
            TXLog.e(TAG, "screen capture refused");
            // Waiting surfaces are dropped; no display was made for them, so there is nothing to
            // release.
            surfaces.clear();
            onCaptureEvent(-1308, "录屏授权失败");
            return;
        }
        // Stop notifications come on the main-looper handler.
        projection.registerCallback(projectionCallback, handler);
        for (Surface surface : surfaces.keySet()) {
            createDisplay(surface);
        }
        // Every surface may have been released while consent was pending; then the new projection
        // stops at once unless paused.
        stopIfUnused();
    }

    private static void onCaptureEvent(int event, String description) {
        Bundle bundle = new Bundle();
        bundle.putString("EVT_DESCRIPTION", description);
        TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, event, bundle);
    }

    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras fall back to RESULT_CANCELED and null data, which counts as a
            // refusal.
            onConsent(intent.getIntExtra("RESULT_CODE", Activity.RESULT_CANCELED), (Intent) intent.getParcelableExtra("RESULT_DATA"));
        }
    };

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // Runs on the handler's thread, so it takes the same monitor as the public methods.
            synchronized (ScreenRecordMonitor.this) {
                // Surfaces stay recorded, so a later startCapture asks for consent again and
                // onConsent rebuilds displays for all of them.
                projection = null;
                for (VirtualDisplay display : displays.values()) {
                    display.release();
                }
                displays.clear();
            }
            // The event is sent after leaving the lock.
            onCaptureEvent(-1310, "录屏被中断");
        }
    };
}

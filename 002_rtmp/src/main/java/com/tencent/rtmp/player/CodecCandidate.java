package com.tencent.rtmp.player;

import android.media.MediaCodecInfo;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * A decoder that the native player may use for a MIME type, ranked by its name: software decoders
 * rank low, hardware decoders of known vendors high. A rank of 600 or more is acceptable.
 */
public class CodecCandidate {
    private static final String TAG = "CodecCandidate";

    public static final int RANK_NON_STANDARD = 100;
    public static final int RANK_SOFTWARE = 200;
    public static final int RANK_ACCEPTABLE = 600;
    public static final int RANK_KNOWN_VENDOR = 800;

    private static final String[] KNOWN_VENDORS = {
            "omx.qcom.", "omx.mtk.", "omx.exynos.", "omx.sec.", "omx.nvidia.", "omx.ti.", "omx.img.",
            "omx.hisi.", "omx.k3.", "omx.amlogic.", "omx.rk.", "omx.intel.", "c2.qti.", "c2.mtk.", "c2.exynos." };

    public MediaCodecInfo codecInfo;
    public int rank;

    /**
     * The candidate for a decoder, or null for one without a name or an encoder.
     */
    public static CodecCandidate of(MediaCodecInfo codecInfo, String mimeType) {
        if (codecInfo == null || codecInfo.isEncoder() || TextUtils.isEmpty(codecInfo.getName())) {
            return null;
        }
        String name = codecInfo.getName().toLowerCase(Locale.US);
        CodecCandidate candidate = new CodecCandidate();
        candidate.codecInfo = codecInfo;
        if (!name.startsWith("omx.") && !name.startsWith("c2.")) {
            candidate.rank = RANK_NON_STANDARD;
        } else if (name.startsWith("omx.google.") || name.startsWith("c2.android.") || name.startsWith("omx.ffmpeg.")
                || name.contains(".sw.")) {
            candidate.rank = RANK_SOFTWARE;
        } else {
            candidate.rank = RANK_ACCEPTABLE;
            for (String vendor : KNOWN_VENDORS) {
                if (name.startsWith(vendor)) {
                    candidate.rank = RANK_KNOWN_VENDOR;
                    break;
                }
            }
        }
        return candidate;
    }

    /**
     * Logs the profiles and levels the decoder supports for the MIME type.
     */
    public void select(String mimeType) {
        try {
            MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(mimeType);
            if (caps == null || caps.profileLevels == null) {
                return;
            }
            for (MediaCodecInfo.CodecProfileLevel profileLevel : caps.profileLevels) {
                Log.i(TAG, String.format(Locale.US, "  %s profile: %d, level: %d", codecInfo.getName(), profileLevel.profile, profileLevel.level));
            }
        } catch (Throwable e) {
            Log.i(TAG, "profile-level: exception " + e.toString());
        }
    }
}

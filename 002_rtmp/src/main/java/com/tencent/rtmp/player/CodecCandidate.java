package com.tencent.rtmp.player;

import android.media.MediaCodecInfo;

import com.tencent.rtmp.TXLog;

import java.util.Locale;

/**
 * A decoder that the native player may use for a MIME type. Software decoders rank below 600,
 * the least rank the player accepts; the others rank 600.
 */
public class CodecCandidate {
    private static final String TAG = "CodecCandidate";

    public MediaCodecInfo codecInfo;
    public int rank;

    public static CodecCandidate of(MediaCodecInfo codecInfo, String mimeType) {
        String name = codecInfo.getName().toLowerCase(Locale.US);
        CodecCandidate candidate = new CodecCandidate();
        candidate.codecInfo = codecInfo;
        // The name was lowercased above, so "OMX.google." and "C2.android." also match. The MIME
        // type plays no part in the rank.
        candidate.rank = name.startsWith("omx.google.") || name.startsWith("c2.android.") ? 200 : 600;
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
                TXLog.i(TAG, String.format(Locale.US, "  %s profile: %d, level: %d", codecInfo.getName(), profileLevel.profile, profileLevel.level));
            }
        } catch (Throwable e) {
            TXLog.i(TAG, "profile-level: exception " + e.toString());
        }
    }
}

/*
 * Declares a single integer-valued decoder type accessor for implementers.
 */
package com.tencent.rtmp.video;

public interface DecoderType {
    int getDecoderType();
}

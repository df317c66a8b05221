/*
 * Declares an empty interface with no methods, usable only as a type.
 */
package com.tencent.rtmp.video;

public interface FrameSink
{
}

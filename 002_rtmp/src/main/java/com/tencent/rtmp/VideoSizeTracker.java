/*
 * Keeps the last reported width and height for each non-empty stream id in a static concurrent
 * map, and raises push event 2009 when a report differs from the stored size.
 * notifyVideoSizeChanged stores and compares, getVideoSize reads, and removeStream drops an entry,
 * so the next report for that id is compared against 0*0.
 */
package com.tencent.rtmp;

import android.os.Bundle;

import java.util.concurrent.ConcurrentHashMap;

public final class VideoSizeTracker {
  private static ConcurrentHashMap<String, VideoSize> streamSizes = new ConcurrentHashMap<>();
  
  public static VideoSize getVideoSize(String streamId)
  {
    if ((streamId == null) || (streamId.isEmpty())) {
      return null;
    }
    return streamSizes.get(streamId);
  }
  
  public static void notifyVideoSizeChanged(String streamId, int width, int height)
  {
    if ((streamId == null) || (streamId.isEmpty())) {
      return;
    }
    int oldWidth = 0;
    int oldHeight = 0;
    // One put both reads the old size and stores the new one, so a stream removed or resized by
    // another thread in between is neither read as null nor reported twice.
    VideoSize oldSize = streamSizes.put(streamId, new VideoSize(width, height));
    if (oldSize != null)
    {
      oldWidth = oldSize.width;
      oldHeight = oldSize.height;
    }
    // A stream with no stored size is compared as 0*0, so its first report of 1280*720 fires the
    // event, while a second report of 1280*720 fires nothing.
    if ((oldWidth != width) || (oldHeight != height))
    {
      TXLog.i("com.tencent.rtmp.TXVideoSizeChangeObserver", "video size change. old:[" + oldWidth + "*" + oldHeight + "]" + ", new:[" + width + "*" + height + "]");
      Bundle bundle = new Bundle();
      bundle.putString("EVT_DESCRIPTION", "分辨率改变");
      bundle.putInt("EVT_PARAM1", width);
      bundle.putInt("EVT_PARAM2", height);
      TXRtmpApi.onPushEvent(streamId, false, 2009, bundle);
    }
  }
  
  public static void removeStream(String streamId)
  {
    if ((streamId == null) || (streamId.isEmpty())) {
      return;
    }
    streamSizes.remove(streamId);
  }
  
  public static final class VideoSize
  {
    public int width = 0;
    public int height = 0;
    
    public VideoSize(int width, int height)
    {
      this.width = width;
      this.height = height;
    }
  }
}

package com.tencent.rtmp.sharp.jni;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays one ring tone with android.media.MediaPlayer and tells its CompletionListener when the
 * ring has finished.
 */
public class TraeMediaPlayer
  implements MediaPlayer.OnCompletionListener
{
  /** Called once when the ring has played to its end. */
  public interface CompletionListener
  {
    void onCompletion();
  }

  private final Context context;
  private final CompletionListener listener;
  private MediaPlayer mediaPlayer;

  public TraeMediaPlayer(Context paramContext, CompletionListener paramCompletionListener)
  {
    this.context = paramContext;
    this.listener = paramCompletionListener;
  }

  /** Starts playing the ring at ringUri; returns false if it cannot be played. */
  public boolean playRing(Uri ringUri)
  {
    // Only one MediaPlayer exists per instance; a previous one is stopped and released first.
    stopRing();
    MediaPlayer localMediaPlayer = new MediaPlayer();
    try {
      localMediaPlayer.setDataSource(this.context, ringUri);
      // The listener is set before start so the completion of even a short ring is reported.
      localMediaPlayer.setOnCompletionListener(this);
      localMediaPlayer.prepare();
      localMediaPlayer.start();
    } catch (Exception localException) {
      QLog.w("TRAE", QLog.CLR, "TraeMediaPlayer playRing failed: " + localException);
      // The failed player is released here. mediaPlayer stays null, so a later stopRing returns at
      // once.
      localMediaPlayer.release();
      return false;
    }
    this.mediaPlayer = localMediaPlayer;
    return true;
  }

  /** Stops the ring (if any) and releases the player. */
  public void stopRing()
  {
    MediaPlayer localMediaPlayer = this.mediaPlayer;
    if (localMediaPlayer == null) {
      return;
    }
    // Cleared first, so a late onCompletion from this player no longer matches and a repeated
    // stopRing returns early.
    this.mediaPlayer = null;
    try {
      localMediaPlayer.stop();
    } catch (IllegalStateException localIllegalStateException) {
      // already stopped or never started; releasing is enough
    }
    localMediaPlayer.release();
  }

  @Override
  public void onCompletion(MediaPlayer paramMediaPlayer)
  {
    // Completions from a replaced or stopped player are ignored.
    if ((paramMediaPlayer == this.mediaPlayer) && (this.listener != null)) {
      this.listener.onCompletion();
    }
  }
}

package com.tencent.sharp.jni;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays one ring tone with android.media.MediaPlayer and tells its RingCompletionListener when
 * the ring has finished.
 */
public class TraeMediaPlayer
  implements MediaPlayer.OnCompletionListener
{
  /** Called once when the ring has played to its end. */
  public interface RingCompletionListener
  {
    void onRingPlaybackCompleted();
  }

  private final Context context;
  private final RingCompletionListener listener;
  private MediaPlayer mediaPlayer;

  public TraeMediaPlayer(Context context, RingCompletionListener listener)
  {
    this.context = context;
    this.listener = listener;
  }

  /** Starts playing the ring at ringUri; returns false if it cannot be played. */
  public boolean playRing(Uri ringUri)
  {
    // The previous player is released first; see onCompletion for why its late completion is
    // harmless.
    stopRing();
    MediaPlayer player = new MediaPlayer();
    try {
      player.setDataSource(this.context, ringUri);
      player.setOnCompletionListener(this);
      // prepare is synchronous and blocks until the source is ready.
      player.prepare();
      player.start();
    } catch (Exception e) {
      QLog.w("TRAE", QLog.CLR, "TraeMediaPlayer playRing failed: " + e);
      player.release();
      return false;
    }
    // Only a player that started becomes current; a failed one is released above.
    this.mediaPlayer = player;
    return true;
  }

  /** Stops the ring (if any) and releases the player. */
  public void stopRing()
  {
    MediaPlayer player = this.mediaPlayer;
    if (player == null) {
      return;
    }
    // Cleared before stopping, so the released player can no longer match in onCompletion.
    this.mediaPlayer = null;
    try {
      player.stop();
    } catch (IllegalStateException e) {
      // already stopped or never started; releasing is enough
    }
    player.release();
  }

  @Override
  public void onCompletion(MediaPlayer mp)
  {
    // A completion from a replaced or stopped player is ignored.
    if ((mp == this.mediaPlayer) && (this.listener != null)) {
      this.listener.onRingPlaybackCompleted();
    }
  }
}

/*
 * When ring playback completes, asks the owning session to stop the ring, marked as host side, and
 * then broadcasts a ring-completion notice carrying the session id and the ring's user data.
 */
package com.tencent.rtmp.sharp.jni;

import android.content.Intent;

import java.util.HashMap;

final class RingCompletionCallback
  implements TraeMediaPlayer.CompletionListener
{
  /**
   * Supplies the audio manager, session id and user data used on completion.
   */
  final TraeAudioManager.RingSession ringSession;

  RingCompletionCallback(TraeAudioManager.RingSession paramRingSession)
  {
    this.ringSession = paramRingSession;
  }
  
  @Override
  public final void onCompletion()
  {
    if (QLog.isColorLevel()) {
      QLog.w("TRAE", QLog.CLR, "_ringPlayer onCompletion _activeMode:" + this.ringSession.audioManager._activeMode + " _preRingMode:" + this.ringSession.preRingMode);
    }
    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put("PARAM_ISHOSTSIDE", Boolean.valueOf(true));
    this.ringSession.sendMessage(TraeAudioManager.MSG_STOP_RING, params);
    // A new map keeps the host-side flag out of the broadcast parameters.
    params = new HashMap<String, Object>();
    params.put("PARAM_SESSIONID", this.ringSession.sessionId);
    params.put("PARAM_OPERATION", "NOTIFY_RING_COMPLETION");
    Intent localIntent = new Intent();
    localIntent.putExtra("PARAM_RING_USERDATA_STRING", this.ringSession.ringUserData);
    // The notice goes out with result code 0.
    this.ringSession.audioManager.sendResBroadcast(localIntent, params, 0);
  }
}

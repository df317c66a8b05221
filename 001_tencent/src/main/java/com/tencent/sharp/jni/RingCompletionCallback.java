package com.tencent.sharp.jni;

import android.content.Intent;

import java.util.HashMap;

/**
 * Ring-completion callback for one ring request; it captures the RingContext so the completion
 * reports against that request's manager, session and user data.
 */
final class RingCompletionCallback
  implements TraeMediaPlayer.RingCompletionListener
{
  final TraeAudioManager.RingContext ringContext;

  RingCompletionCallback(TraeAudioManager.RingContext ringContext)
  {
    this.ringContext = ringContext;
  }
  
  @Override
  public final void onRingPlaybackCompleted()
  {
    if (QLog.isColorLevel()) {
      QLog.w("TRAE", QLog.CLR, "_ringPlayer onCompletion _activeMode:" + this.ringContext.manager._activeMode + " _preRingMode:" + this.ringContext.preRingMode);
    }
    HashMap stopParams = new HashMap();
    // The stop message carries ringContext, so handleMessage stops only this ring and not one
    // started since.
    stopParams.put("PARAM_ISHOSTSIDE", Boolean.valueOf(true));
    // MSG_STOP_RING is posted with PARAM_ISHOSTSIDE true before the completion broadcast, so that
    // work is queued ahead of listeners hearing of it.
    this.ringContext.sendMessage(TraeAudioManager.MSG_STOP_RING, stopParams);
    // Tell listeners that the ring has finished playing
    HashMap params = new HashMap();
    params.put("PARAM_SESSIONID", this.ringContext.sessionId);
    params.put("PARAM_OPERATION", "NOTIFY_RING_COMPLETION");
    Intent intent = new Intent();
    // User data travels as a direct intent extra; session and operation are copied in from params.
    intent.putExtra("PARAM_RING_USERDATA_STRING", this.ringContext.ringUserData);
    // Result code 0 accompanies the NOTIFY_RING_COMPLETION operation.
    this.ringContext.manager.sendResBroadcast(intent, params, 0);
  }
}

package com.tencent.sharp.jni;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Audio manager of the audio engine, ring part only: plays a ring for a session, restores the
 * pre-ring mode when the ring ends and answers with a response broadcast.
 */
public class TraeAudioManager
{
  public static final String ACTION_TRAEAUDIOMANAGER_RES = "com.tencent.sharp.ACTION_TRAEAUDIOMANAGER_RES";
  public static final String PARAM_RES_ERRCODE = "PARAM_RES_ERRCODE";
  public static final String PARAM_RING_CONTEXT = "PARAM_RING_CONTEXT";

  /** Stop the ring and go back to the mode that was active before it (0x800F). */
  public static final int MSG_STOP_RING = 32783;

  public static final String MODE_NORMAL = "MODE_NORMAL";
  public static final String MODE_RING = "MODE_RING";

  final Context context;
  final MessageHandler handler;
  String _activeMode = MODE_NORMAL;
  TraeMediaPlayer _ringPlayer;
  RingContext _ringContext;

  public TraeAudioManager(Context context)
  {
    this.context = context.getApplicationContext();
    // The main looper means MSG_STOP_RING runs on the main thread, the same thread startRing must
    // be called on.
    this.handler = new MessageHandler(Looper.getMainLooper(), this);
  }

  /**
   * Plays the ring at ringUri for sessionId. When it ends, message MSG_STOP_RING restores the
   * current mode and a NOTIFY_RING_COMPLETION broadcast carries sessionId and userData.
   * Call on the main thread.
   */
  public boolean startRing(String sessionId, Uri ringUri, String userData)
  {
    // The earlier ring is stopped first and its mode restored, so preRingMode never records an
    // earlier ring's MODE_RING.
    stopRing();
    RingContext ringContext = new RingContext();
    ringContext.manager = this;
    ringContext.sessionId = sessionId;
    ringContext.ringUserData = userData;
    ringContext.preRingMode = this._activeMode;
    this._activeMode = MODE_RING;
    TraeMediaPlayer ringPlayer = new TraeMediaPlayer(this.context, new RingCompletionCallback(ringContext));
    // Both are set before playRing so the failure path's stopRing can restore the pre-ring mode.
    this._ringContext = ringContext;
    this._ringPlayer = ringPlayer;
    if (!ringPlayer.playRing(ringUri)) {
      // On failure the mode goes back and no completion will follow.
      stopRing();
      return false;
    }
    return true;
  }

  /** Stops the current ring (if any) and restores its pre-ring mode. */
  void stopRing()
  {
    if (this._ringPlayer != null) {
      this._ringPlayer.stopRing();
      this._ringPlayer = null;
    }
    if (this._ringContext != null) {
      this._activeMode = this._ringContext.preRingMode;
      this._ringContext = null;
    }
  }

  void handleMessage(Message msg)
  {
    if (msg.what != MSG_STOP_RING) {
      return;
    }
    HashMap<?, ?> params = (HashMap<?, ?>) msg.obj;
    // Only the ring that posted the message is stopped; a newer ring keeps playing.
    if ((params != null) && (params.get(PARAM_RING_CONTEXT) == this._ringContext)) {
      stopRing();
    }
  }

  /** Copies params into intent, adds the result code and broadcasts it inside this app. */
  void sendResBroadcast(Intent intent, HashMap<String, Object> params, int errCode)
  {
    for (Map.Entry<String, Object> entry : params.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      // null goes in as a String extra. Values of any other non-Serializable type are dropped.
      if ((value == null) || ((value instanceof String))) {
        intent.putExtra(key, (String) value);
      } else if ((value instanceof Boolean)) {
        intent.putExtra(key, ((Boolean) value).booleanValue());
      } else if ((value instanceof Integer)) {
        intent.putExtra(key, ((Integer) value).intValue());
      } else if ((value instanceof Serializable)) {
        intent.putExtra(key, (Serializable) value);
      }
    }
    // Added after params, so a param of the same name is overwritten.
    intent.putExtra(PARAM_RES_ERRCODE, errCode);
    intent.setAction(ACTION_TRAEAUDIOMANAGER_RES);
    // setPackage limits delivery to receivers in this app.
    intent.setPackage(this.context.getPackageName());
    this.context.sendBroadcast(intent);
  }

  /** One ring request: its manager, session, user data and the mode to return to. */
  static final class RingContext
  {
    TraeAudioManager manager;
    String preRingMode;
    String sessionId;
    String ringUserData;

    /** Posts what to the manager's message loop with params and this ring context attached. */
    void sendMessage(int what, HashMap<String, Object> params)
    {
      // The caller's map is copied, so it is left unchanged.
      HashMap<String, Object> message = new HashMap<String, Object>(params);
      // handleMessage compares this reference by identity to _ringContext.
      message.put(PARAM_RING_CONTEXT, this);
      this.manager.handler.obtainMessage(what, message).sendToTarget();
    }
  }

  /** Message loop of the manager. */
  static final class MessageHandler
    extends Handler
  {
    final TraeAudioManager audioManager;

    MessageHandler(Looper looper, TraeAudioManager audioManager)
    {
      super(looper);
      this.audioManager = audioManager;
    }

    @Override
    public void handleMessage(Message msg)
    {
      this.audioManager.handleMessage(msg);
    }
  }
}

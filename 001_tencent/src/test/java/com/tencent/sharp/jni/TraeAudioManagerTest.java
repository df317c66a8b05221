/*
 * Checks in Robolectric the end of a ring that TraeAudioManager started. When it finishes, the
 * manager returns to normal mode and releases its MediaPlayer. Only then does it send a single
 * completion broadcast carrying the session id and user data. The ring file gets a 1000 ms length
 * in ShadowMediaPlayer, and the main looper is advanced by that much to reach the end.
 */
package com.tencent.sharp.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TraeAudioManagerTest
{
  @Test
  public void ringCompletionRestoresModeThenBroadcasts()
  {
    Application app = RuntimeEnvironment.getApplication();
    Uri ringUri = Uri.parse("file:///sdcard/ring.ogg");
    // Registers the ring URI as a 1000 ms file that prepares with no delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringUri), new ShadowMediaPlayer.MediaInfo(1000, 0));
    final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    // Keeps each created player's shadow so its final state can be checked.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    final TraeAudioManager manager = new TraeAudioManager(app);
    // A listener records the mode it sees, to show message 32783 was handled before it heard.
    final List<String> modesSeen = new ArrayList<String>();
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        modesSeen.add(manager._activeMode);
      }
    }, new IntentFilter(TraeAudioManager.ACTION_TRAEAUDIOMANAGER_RES), Context.RECEIVER_NOT_EXPORTED);

    assertTrue(manager.startRing("session-1", ringUri, "user-data"));
    assertEquals(TraeAudioManager.MODE_RING, manager._activeMode);
    // Advancing by the ring's full 1000 ms runs playback to completion, along with the handler
    // messages that follow it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    // Exactly one broadcast means startRing itself sent none and completion sent one.
    assertEquals(1, sent.size());
    Intent res = sent.get(0);
    assertEquals("NOTIFY_RING_COMPLETION", res.getStringExtra("PARAM_OPERATION"));
    assertEquals("session-1", res.getStringExtra("PARAM_SESSIONID"));
    assertEquals("user-data", res.getStringExtra("PARAM_RING_USERDATA_STRING"));
    assertEquals(0, res.getIntExtra(TraeAudioManager.PARAM_RES_ERRCODE, -1));
    assertEquals(Collections.singletonList(TraeAudioManager.MODE_NORMAL), modesSeen);
    assertNull(manager._ringPlayer);
    assertEquals(1, players.size());
    // END is the player state after release.
    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
  }
}

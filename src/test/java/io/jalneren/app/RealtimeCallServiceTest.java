/*
 * Tests RealtimeCallService without the page. Intents come from the service's static factories and
 * go straight to onStartCommand, and the state is read back through currentStateJson. A loopback
 * ServerSocket plays the relay and stays silent unless a test speaks WebSocket on it by hand. A
 * microphone that returns no samples trips a latch on its first read, so start can wait until
 * capture is running. The tests cover scoped stops, a refused microphone, reconnecting after a
 * bare close frame, concurrent event publishing, mic commands and wake-word actions.
 */
package io.jalneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class RealtimeCallServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Released by the first microphone read; start waits on it.
   */
  private final CountDownLatch micReading = new CountDownLatch(1);
  // Takes the relay connection but never answers, so the lanes stay connecting for the whole test.
  private ServerSocket relay;
  private ServiceController<RealtimeCallService> call;

  @Before
  public void setUp() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        // Trips the latch, then returns no samples every 20 ms, so the call has a running but
        // silent microphone.
        micReading.countDown();
        try { Thread.sleep(20); } catch (InterruptedException ignored) {}
        return 0;
      }
    });
    // Port 0 takes any free port, with a backlog of 1, bound to loopback; session() puts this
    // address in appUrl.
    relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
  }

  @After
  public void tearDown() throws Exception {
    if (call != null) call.destroy();
    relay.close();
  }

  private JSONObject start(String realtimeSessionId) throws Exception {
    // Runs create and then startCommand with startId 1, using the intent startIntent builds from
    // the session JSON.
    call = Robolectric.buildService(RealtimeCallService.class,
        RealtimeCallService.startIntent(app, session("conversation", realtimeSessionId))).create().startCommand(0, 1);
    // The capture thread publishes its state before its first read: after it, only the test publishes.
    assertTrue(micReading.await(10, TimeUnit.SECONDS));
    return state();
  }

  private String session(String mode, String realtimeSessionId) throws Exception {
    // The relay url is a path that keeps %2F encoded; the reconnect test checks that the lane
    // requests it exactly so.
    return new JSONObject()
        .put("mode", mode)
        .put("realtimeSessionId", realtimeSessionId)
        .put("appUrl", "http://" + relay.getInetAddress().getHostAddress() + ":" + relay.getLocalPort())
        .put("voiceRelay", new JSONObject()
            .put("url", "/api/live/realtime-immersion-relay?region=eu%2Fwest").put("ticket", "ticket-1").put("model", "voice"))
        .toString();
  }

  private JSONObject state() throws Exception {
    return new JSONObject(RealtimeCallService.currentStateJson(app));
  }

  /**
   * Calls onStartCommand on the live service directly, so each intent takes effect at once.
   */
  private void send(Intent intent, int startId) {
    call.get().onStartCommand(intent, 0, startId);
  }

  @Test
  public void startAdmitsTheCallInTheForegroundWithItsNotification() throws Exception {
    JSONObject state = start("rt-1");
    // Still connecting, because the relay socket never completes a handshake.
    assertEquals("connecting", state.getString("status"));
    assertTrue(state.getBoolean("running"));
    assertTrue(state.getBoolean("micCaptureReady"));
    assertEquals("rt-1", state.getString("realtimeSessionId"));
    assertEquals(1603, shadowOf(call.get()).getLastForegroundNotificationId());
    assertEquals("Ozzz realtime call",
        shadowOf(call.get()).getLastForegroundNotification().extras.getString("android.title"));
  }

  @Test
  public void scopedStopIsIgnoredWhenStaleAndStopsTheCurrentSession() throws Exception {
    start("rt-1");
    // A stop naming assistant-1, and then one naming rt-0, both differ from the running call and
    // must leave it running.
    send(RealtimeCallService.stopIntent(app, "bridge", "assistant-1", ""), 2);
    send(RealtimeCallService.stopIntent(app, "bridge", "", "rt-0"), 3);
    assertTrue(state().getBoolean("running"));
    assertFalse(shadowOf(call.get()).isStoppedBySelf());
    // The id arrives with spaces around it, and the call still stops, so the id is trimmed before
    // it is compared with rt-1.
    send(RealtimeCallService.stopIntent(app, "bridge", "", " rt-1 "), 4);
    assertEquals("idle", state().getString("status"));
    assertTrue(shadowOf(call.get()).isForegroundStopped());
    assertTrue(shadowOf(call.get()).isStoppedBySelf());
  }

  @Test
  public void startRefusedForTheMicrophoneLeavesTheListenOnlyRadioRunning() throws Exception {
    // With the microphone permission denied, a radio-mode call still starts and runs.
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    call = Robolectric.buildService(RealtimeCallService.class,
        RealtimeCallService.startIntent(app, session("conversation_radio", "rt-radio"))).create().startCommand(0, 1);
    assertTrue(state().getBoolean("running"));
    // A conversation start needs the microphone, so it is refused with
    // microphone_permission_required, and the service keeps its foreground for the radio call.
    send(RealtimeCallService.startIntent(app, session("conversation", "rt-2")), 2);
    assertEquals("microphone_permission_required", state().getString("code"));
    assertFalse(shadowOf(call.get()).isForegroundStopped());
    assertFalse(shadowOf(call.get()).isStoppedBySelf());
  }

  @Test
  public void relayLaneOpensItsEncodedAddressAndReconnectsAfterACloseWithoutCode() throws Exception {
    start("rt-1");
    // Waits up to 10 s for the lane to connect.
    relay.setSoTimeout(10_000);
    try (Socket lane = relay.accept()) {
      BufferedReader request = new BufferedReader(
          new InputStreamReader(lane.getInputStream(), StandardCharsets.ISO_8859_1));
      // The request line must carry the relay path with its %2F intact.
      assertEquals("GET /api/live/realtime-immersion-relay?region=eu%2Fwest HTTP/1.1", request.readLine());
      String key = "";
      // Reads headers up to the blank line and keeps the key's value; 18 is the length of
      // sec-websocket-key:.
      for (String line; !(line = request.readLine()).isEmpty(); ) {
        if (line.toLowerCase(Locale.ROOT).startsWith("sec-websocket-key:")) key = line.substring(18).trim();
      }
      // The accept value of the WebSocket handshake: the Base64 of a SHA-1 hash over the key
      // joined with the protocol's fixed GUID; without it the client rejects the upgrade.
      String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
          .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
      OutputStream relayOut = lane.getOutputStream();
      relayOut.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
          + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
      // A close frame with no status code in it.
      relayOut.write(new byte[] {(byte) 0x88, 0});
      relayOut.flush();
      // With short accept timeouts, each pass advances the main looper by 250 ms and then checks
      // for a new connection; 40 passes cover 10 s of looper time.
      relay.setSoTimeout(100);
      for (int tick = 0; tick < 40; tick++) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        try (Socket again = relay.accept()) {
          return;
        } catch (SocketTimeoutException notYet) {
          // The lane waits out its reconnect delay.
        }
      }
      fail("The lane did not reconnect.");
    }
  }

  @Test
  public void eventsPublishedAtOnceAllReachTheRecentHistory() throws Exception {
    // Created without a start intent, so no call runs and only the event history is exercised.
    call = Robolectric.buildService(RealtimeCallService.class).create();
    JSONObject session = new JSONObject().put("realtimeSessionId", "rt-1");
    // Two threads each publish 50 events at the same time; all 100 must appear, so no concurrent
    // append may be lost.
    Thread[] lanes = new Thread[2];
    for (int index = 0; index < lanes.length; index += 1) {
      lanes[index] = new Thread(() -> {
        for (int count = 0; count < 50; count += 1) {
          RealtimeCallService.publishDurableArtifactEvent(app, session, new JSONObject());
        }
      });
      lanes[index].start();
    }
    for (Thread lane : lanes) lane.join();
    assertEquals(100, new JSONArray(RealtimeCallService.recentEventsJson(app)).length());
  }

  @Test
  public void micCommandChangesThePublishedState() throws Exception {
    start("rt-1");
    // A mic command with enabled set to false must pause capture and set the state's message.
    send(RealtimeCallService.commandIntent(app, "{\"type\":\"ozzz.native.mic\",\"enabled\":false}"), 2);
    JSONObject state = state();
    assertTrue(state.getBoolean("micPaused"));
    assertEquals("Native realtime mic muted.", state.getString("message"));
  }

  @Test
  public void wakeWordActionsReportTheUnavailableStateAndStop() throws Exception {
    // The wake word is stored as enabled first, so the test shows that each action turns it off.
    app.getSharedPreferences("ozzz_wake_word", 0).edit().putBoolean("enabled", true).commit();
    // The enable intent and the reconcile intent must behave alike.
    for (Intent intent : new Intent[] {
        RealtimeCallService.enableWakeWordIntent(app), RealtimeCallService.reconcileWakeWordIntent(app)}) {
      // Clears broadcasts on each pass, so findFirst reads the state this intent published.
      shadowOf(app).clearBroadcastIntents();
      ServiceController<RealtimeCallService> service =
          Robolectric.buildService(RealtimeCallService.class, intent).create().startCommand(0, 1);
      Intent published = shadowOf(app).getBroadcastIntents().stream()
          .filter(sent -> RealtimeCallService.ACTION_WAKE_WORD_STATE.equals(sent.getAction()))
          .findFirst().get();
      JSONObject state = new JSONObject(published.getStringExtra(RealtimeCallService.EXTRA_WAKE_WORD_STATE_JSON));
      // available follows the build flag, while enabled comes back false, the stored flag is
      // cleared and the service stops itself.
      assertEquals(BuildConfig.WAKE_WORD_AVAILABLE, state.getBoolean("available"));
      assertFalse(state.getBoolean("enabled"));
      assertFalse(RealtimeCallService.isWakeWordEnabled(app));
      assertTrue(shadowOf(service.get()).isStoppedBySelf());
      // Destroyed on each pass, since each pass builds a new service.
      service.destroy();
    }
  }
}

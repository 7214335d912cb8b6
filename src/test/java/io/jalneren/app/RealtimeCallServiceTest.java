package io.jalneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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
        micReading.countDown();
        try { Thread.sleep(20); } catch (InterruptedException ignored) {}
        return 0;
      }
    });
    relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
  }

  @After
  public void tearDown() throws Exception {
    if (call != null) call.destroy();
    relay.close();
  }

  private JSONObject start(String realtimeSessionId) throws Exception {
    String session = new JSONObject()
        .put("mode", "conversation")
        .put("realtimeSessionId", realtimeSessionId)
        .put("appUrl", "http://" + relay.getInetAddress().getHostAddress() + ":" + relay.getLocalPort())
        .put("voiceRelay", new JSONObject()
            .put("url", "/api/live/realtime-immersion-relay").put("ticket", "ticket-1").put("model", "voice"))
        .toString();
    call = Robolectric.buildService(
        RealtimeCallService.class, RealtimeCallService.startIntent(app, session)).create().startCommand(0, 1);
    // The capture thread publishes its state before its first read: after it, only the test publishes.
    assertTrue(micReading.await(10, TimeUnit.SECONDS));
    return state();
  }

  private JSONObject state() throws Exception {
    return new JSONObject(RealtimeCallService.currentStateJson(app));
  }

  private void send(Intent intent, int startId) {
    call.get().onStartCommand(intent, 0, startId);
  }

  @Test
  public void startAdmitsTheCallInTheForegroundWithItsNotification() throws Exception {
    JSONObject state = start("rt-1");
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
    send(RealtimeCallService.stopIntent(app, "bridge", "assistant-1", ""), 2);
    send(RealtimeCallService.stopIntent(app, "bridge", "", "rt-0"), 3);
    assertTrue(state().getBoolean("running"));
    assertFalse(shadowOf(call.get()).isStoppedBySelf());
    send(RealtimeCallService.stopIntent(app, "bridge", "", " rt-1 "), 4);
    assertEquals("idle", state().getString("status"));
    assertTrue(shadowOf(call.get()).isForegroundStopped());
    assertTrue(shadowOf(call.get()).isStoppedBySelf());
  }

  @Test
  public void micCommandChangesThePublishedState() throws Exception {
    start("rt-1");
    send(RealtimeCallService.commandIntent(app, "{\"type\":\"ozzz.native.mic\",\"enabled\":false}"), 2);
    JSONObject state = state();
    assertTrue(state.getBoolean("micPaused"));
    assertEquals("Native realtime mic muted.", state.getString("message"));
  }

  @Test
  public void wakeWordActionsReportTheUnavailableStateAndStop() throws Exception {
    app.getSharedPreferences("ozzz_wake_word", 0).edit().putBoolean("enabled", true).commit();
    for (Intent intent : new Intent[] {
        RealtimeCallService.enableWakeWordIntent(app), RealtimeCallService.reconcileWakeWordIntent(app)}) {
      shadowOf(app).clearBroadcastIntents();
      ServiceController<RealtimeCallService> service =
          Robolectric.buildService(RealtimeCallService.class, intent).create().startCommand(0, 1);
      Intent published = shadowOf(app).getBroadcastIntents().stream()
          .filter(sent -> RealtimeCallService.ACTION_WAKE_WORD_STATE.equals(sent.getAction()))
          .findFirst().get();
      JSONObject state = new JSONObject(published.getStringExtra(RealtimeCallService.EXTRA_WAKE_WORD_STATE_JSON));
      assertEquals(BuildConfig.WAKE_WORD_AVAILABLE, state.getBoolean("available"));
      assertFalse(state.getBoolean("enabled"));
      assertFalse(RealtimeCallService.isWakeWordEnabled(app));
      assertTrue(shadowOf(service.get()).isStoppedBySelf());
      service.destroy();
    }
  }
}

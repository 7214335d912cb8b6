package io.jalneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.webkit.WebView;
import io.jalneren.app.host.AppHost;
import io.jalneren.app.host.CameraHardware;
import io.jalneren.app.host.ServerStandIn;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

/** A realtime call as the page starts it through the bridge, against the server stand-in's relay. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.RecordingWebView.class, CameraHardware.StillCapture.class,
    CameraHardware.StillImage.class, CameraHardware.VideoRecording.class})
public class RealtimeCallEndToEndTest {
  private static ServerStandIn standIn;
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> controller;
  private WebView webView;
  // The JavaScript interface object; bridge(String...) finds its methods on it by name.
  private Object bridge;
  // Set by startCall; closePage destroys it when a test started a call.
  private ServiceController<RealtimeCallService> call;
  // True once a test has paused and stopped the activity itself, so that closePage skips doing so
  // again.
  private boolean hidden;
  // The logical turn id that relayCamera stamps on its requests; only the camera test sets it.
  private String turn;

  @BeforeClass
  public static void startStandIn() throws Exception {
    standIn = ServerStandIn.start();
  }

  @AfterClass
  public static void stopStandIn() throws Exception {
    standIn.stop();
  }

  @Before
  public void openPage() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
        Manifest.permission.POST_NOTIFICATIONS);
    // The microphone hears a 440 Hz tone at 48 kHz, in real time.
    ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
      // A running sample index kept across reads, so the sine wave stays continuous from one
      // buffer to the next.
      long sample;

      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        for (int index = 0; index < size; index += 1, sample += 1) {
          // Amplitude 8000 on the 16-bit scale; one period spans 48000 / 440, about 109 samples,
          // and sample 0 is 0.
          data[offset + index] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 48000.0));
        }
        // Sleeps size / 48 ms, the time that many samples take at 48 per millisecond; for example,
        // 4800 samples block for 100 ms.
        try { Thread.sleep(size / 48); } catch (InterruptedException ignored) { }
        return size;
      }
    });
    // setup() drives the activity through create, start and resume.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    // The activity keeps its WebView in a private field named webView, which is read here by
    // reflection.
    webView = ReflectionHelpers.getField(controller.get(), "webView");
    bridge = shadowOf(webView).getJavascriptInterface("OzzzNative");
    // Tells the native side that the page is ready, as the page's script does, before any test
    // uses the other bridge methods.
    bridge("appReady");
  }

  @After
  public void closePage() throws Exception {
    // Destroys the service first, so the call has ended before the wait for its artifacts begins.
    if (call != null) call.destroy();
    // The ended call's artifacts upload now, while this class's stand-in still answers.
    for (long deadline = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < deadline
        && !NativeRealtimeArtifactStore.pendingArtifacts(app).isEmpty(); ) {
      // Polls every 50 ms for up to 10 s until no artifact is pending; if time runs out, teardown
      // goes on anyway.
      Thread.sleep(50);
    }
    // Skipped when the test already paused and stopped the activity, so those lifecycle steps are
    // not run twice.
    if (!hidden) controller.pause().stop();
    controller.destroy();
  }

  /** Calls the bridge as the page's script does, then runs what it posted. */
  private Object bridge(String name, String... args) throws Exception {
    // The lookup expects every parameter to be a String, which is how the page passes arguments.
    Class<?>[] types = new Class<?>[args.length];
    Arrays.fill(types, String.class);
    Method method = bridge.getClass().getMethod(name, types);
    // Lets invoke reach the method even when its declaring class is not public.
    method.setAccessible(true);
    Object result = method.invoke(bridge, (Object[]) args);
    // Runs what the call posted to the main looper, so its effects are in place when this returns.
    pump();
    return result;
  }

  /** Lets 20 ms pass on the main looper's clock, running what falls due. */
  private void pump() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
  }

  // Checks the condition, and between checks advances the main looper 20 ms of virtual time and
  // sleeps 20 ms of real time; it fails with the given label after 30 s of real time.
  private void await(String what, BooleanSupplier condition) throws Exception {
    long deadline = System.currentTimeMillis() + 30_000;
    for (pump(); !condition.getAsBoolean(); pump()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
      Thread.sleep(20);
    }
  }

  /** The page events of the given name, as their detail objects. */
  private List<JSONObject> pageEvents(String name) {
    List<JSONObject> details = new ArrayList<>();
    // Each event script starts with this prefix and ends with a fixed suffix, so the JSON detail
    // is the text between the two.
    String prefix = "try{window.dispatchEvent(new CustomEvent(" + JSONObject.quote(name) + ",{detail:";
    // Reads every script the RecordingWebView shadow captured, in the order they were run.
    for (String script : ((AppHost.RecordingWebView) Shadow.extract(webView)).scripts) {
      if (!script.startsWith(prefix)) continue;
      try {
        // Strips the suffix by its length; a detail that is not valid JSON fails the test.
        details.add(new JSONObject(script.substring(prefix.length(), script.length() - "}));}catch(e){}".length())));
      } catch (JSONException error) {
        throw new AssertionError(error);
      }
    }
    return details;
  }

  /** The realtime state the page was told with the given status, or null. */
  private JSONObject pageState(String status) {
    // Returns the first published state with that status, not the most recent one.
    return pageEvents("ozzz:native-realtime-state").stream()
        .filter(state -> state.optString("status").equals(status)).findFirst().orElse(null);
  }

  /** A realtime session from the stand-in's token endpoint, asked with the signed-in cookie as the page asks. */
  private JSONObject session(String mode) throws Exception {
    // A new random sessionId on each call, so two sessions asked for in one test are distinct
    // requests.
    JSONObject asked = new JSONObject().put("mode", mode).put("sessionId", UUID.randomUUID().toString())
        .put("visitorId", "visitor-1").put("nativeLanguage", "en-US").put("targetLanguage", "es-MX");
    Request request = new Request.Builder().url("https://webapp.example/api/live/realtime-immersion-token")
        .header("Cookie", standIn.sessionCookie())
        .post(RequestBody.create(asked.toString(), MediaType.parse("application/json"))).build();
    try (Response response = new OkHttpClient().newCall(request).execute()) {
      assertEquals(200, response.code());
      return new JSONObject(response.body().string());
    }
  }

  /** The page starts the call; the service runs the intent the activity started. */
  private JSONObject startCall(String mode) throws Exception {
    JSONObject session = session(mode);
    // The bridge answers with JSON whose status must be starting; at this point the call has only
    // been handed to the service.
    JSONObject answer = new JSONObject((String) bridge("startRealtimeCall", session.toString()));
    assertEquals("starting", answer.getString("status"));
    Intent started = shadowOf(app).getNextStartedService();
    assertNotNull(started);
    // Builds the service from the exact intent the activity queued, with startId 1; later starts
    // are delivered through deliverStartedService with 2 and up.
    call = Robolectric.buildService(RealtimeCallService.class, started).create().startCommand(0, 1);
    await("the page told the call runs", () -> pageState("running") != null);
    return session;
  }

  // Wraps any failure in an AssertionError, so that the lambdas passed to await can call it
  // without a checked exception.
  private JSONObject state() {
    try {
      return new JSONObject((String) bridge("getRealtimeCallState"));
    } catch (Exception error) {
      throw new AssertionError(error);
    }
  }

  @Test
  public void startAdmitsTheCallInTheForegroundWithOneLanePerTicket() throws Exception {
    JSONObject session = startCall("conversation_practice");
    // The service must hold the foreground with notification id 1603, the same id
    // RealtimeCallServiceTest checks.
    assertEquals(1603, shadowOf(call.get()).getLastForegroundNotificationId());
    // Conversation practice opens two relay lanes, voice and practice_translation, and each must
    // receive audio.
    await("both lanes' audio", () -> standIn.getLaneAudio("voice").length > 0
        && standIn.getLaneAudio("practice_translation").length > 0);
    // Index 0 checks order: the relay session update must be the first message on the voice lane.
    assertEquals("ozzz.relay.session_update", standIn.getLaneMessages("voice").get(0).getString("type"));
    JSONObject published = pageState("running");
    JSONObject state = state();
    // The session id must pass unchanged from the token endpoint through the published running
    // state to the state the bridge reports.
    assertEquals(session.getString("realtimeSessionId"), published.getString("realtimeSessionId"));
    assertEquals(published.getString("realtimeSessionId"), state.getString("realtimeSessionId"));
    assertEquals("conversation_practice", state.getString("mode"));
    assertTrue(state.getBoolean("running"));
  }

  @Test
  public void microphoneToneReachesTheRelayAt24kHzAsBase64Pcm() throws Exception {
    startCall("conversation");
    // 48_000 bytes of 16-bit PCM are 24_000 samples, which is one second at 24 kHz.
    await("a second of audio at the relay", () -> standIn.getLaneAudio("voice").length >= 48_000);
    assertTrue(standIn.getLaneMessages("voice").stream()
        .anyMatch(event -> event.optString("type").equals("input_audio_buffer.append")));
    byte[] pcm = standIn.getLaneAudio("voice");
    // Two bytes per sample.
    int samples = pcm.length / 2;
    int crossings = 0;
    // For 48_000 samples (2 s at 24 kHz) the expected count is 48_000 × 880 / 24_000 = 1760, with
    // 5% (88) allowed; audio sent at any other rate would shift the count by the ratio of the
    // rates.
    for (int index = 1; index < samples; index += 1) {
      // Counts each sign change between neighbouring samples.
      if ((sample(pcm, index - 1) < 0) != (sample(pcm, index) < 0)) crossings += 1;
    }
    // The 440 Hz tone crosses zero 880 times a second, whatever the rate: counted in 24 kHz samples.
    assertEquals(samples * 880.0 / 24_000, crossings, samples * 880.0 / 24_000 * 0.05);
  }

  // Reads a little-endian signed 16-bit sample: the low byte is masked to 0–255 and the high byte
  // stays signed when shifted, so bytes 0x18, 0xFC give -1000.
  private static short sample(byte[] pcm, int index) {
    return (short) ((pcm[2 * index] & 0xff) | (pcm[2 * index + 1] << 8));
  }

  @Test
  public void relayAnswerIsPlayedAndSettledWithItsByteCountAndHash() throws Exception {
    ByteArrayOutputStream played = new ByteArrayOutputStream();
    // Collects every byte handed to the AudioTrack shadow for playback; the listener is registered
    // statically, so finally removes it for later tests.
    ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.write(data, 0, data.length);
    ShadowAudioTrack.addAudioDataListener(listener);
    try {
      startCall("conversation");
      JSONObject settlement = answerOneTurn();
      byte[] heard = played.toByteArray();
      assertEquals("completed", settlement.getString("outcome"));
      // The settlement's byte count and hash must describe exactly the bytes that were played.
      assertEquals(heard.length, settlement.getLong("pcmBytesReceived"));
      assertEquals(sha256(heard), settlement.getString("pcmSha256Received"));
      // The stand-in echoes what it heard, so the answer is the start of the call's audio.
      assertEquals(sha256(heard), sha256(Arrays.copyOf(standIn.getLaneAudio("voice"), heard.length)));
      // Playback progress must also reach the page, as a realtime event.
      await("progress on the page", () -> pageEvents("ozzz:native-realtime-event").stream()
          .anyMatch(event -> event.optJSONObject("event").optString("type").equals("ozzz.native.playback.progress")));
    } finally {
      ShadowAudioTrack.removeAudioDataListener(listener);
    }
  }

  /**
   * Plays the voice model's turn detection and transcription after half a second of speech; the
   * stand-in answers the service's response request. Returns the answer's settlement.
   */
  private JSONObject answerOneTurn() throws Exception {
    // Counts the settlements first, so the one this turn adds is found at that index even after
    // earlier turns.
    int settled = standIn.getSettlements().size();
    // 24_000 bytes are half a second of 16-bit audio at 24 kHz.
    await("half a second of audio at the relay", () -> standIn.getLaneAudio("voice").length >= 24_000);
    // Sends the commit and then the transcription of item-1, in the order the voice model sends
    // them.
    assertTrue(standIn.sendToVoiceLane("{\"type\":\"input_audio_buffer.committed\",\"item_id\":\"item-1\"}"));
    assertTrue(standIn.sendToVoiceLane("{\"type\":\"conversation.item.input_audio_transcription.completed\","
        + "\"item_id\":\"item-1\",\"transcript\":\"Hola\"}"));
    await("the settlement", () -> standIn.getSettlements().size() > settled);
    return standIn.getSettlements().get(settled);
  }

  // Lower-case hex, two digits per byte, so the result compares as text with the settlement's
  // hash.
  private static String sha256(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
      hex.append(String.format("%02x", value & 0xff));
    }
    return hex.toString();
  }

  /** Hands the service the intent the activity started, as Android would. */
  private void deliverStartedService(int startId) {
    // Takes the oldest queued start; if the bridge call started no service, assertNotNull fails
    // here.
    Intent intent = shadowOf(app).getNextStartedService();
    assertNotNull(intent);
    // Sets the controller's intent, then runs onStartCommand with the given startId.
    call.withIntent(intent).startCommand(0, startId);
  }

  @Test
  public void commandsReachTheRelayAndStopClosesTheLanesAndTheService() throws Exception {
    startCall("conversation");
    // Bridge commands reach the service as service starts, so each one takes effect only once it
    // is delivered on the next line.
    bridge("sendRealtimeCallCommand", "{\"type\":\"ozzz.native.mic\",\"enabled\":false}");
    deliverStartedService(2);
    assertTrue(state().getBoolean("micPaused"));
    // Muted, the relay hears nothing more for half a second (the microphone sends every 85 ms).
    int heard = -1;
    // Samples the byte count every 500 ms until two reads agree, meaning no audio arrived in half
    // a second, and fails after 10 s; heard starts at -1 so that the first pass always runs.
    for (long deadline = System.currentTimeMillis() + 10_000; heard != standIn.getLaneAudio("voice").length;
        Thread.sleep(500)) {
      assertTrue("audio went on reaching the relay", System.currentTimeMillis() < deadline);
      heard = standIn.getLaneAudio("voice").length;
    }
    int muted = heard;
    bridge("sendRealtimeCallCommand", "{\"type\":\"ozzz.native.mic\",\"enabled\":true}");
    deliverStartedService(3);
    await("audio again", () -> standIn.getLaneAudio("voice").length > muted);
    // A new target language must reach the relay as a session update on the voice lane.
    bridge("sendRealtimeCallCommand", "{\"type\":\"session.update\",\"targetLanguage\":\"fr-FR\"}");
    deliverStartedService(4);
    await("the session update", () -> standIn.getLaneMessages("voice").stream()
        .anyMatch(event -> event.optString("targetLanguage").equals("fr-FR")));
    // The next turn's automatic response request asks for the updated language.
    assertTrue(standIn.sendToVoiceLane("{\"type\":\"input_audio_buffer.committed\",\"item_id\":\"item-2\"}"));
    await("a response request in the new language", () -> standIn.getLaneMessages("voice").stream()
        .anyMatch(event -> event.optString("type").equals("ozzz.relay.response_create")
            && event.optString("targetLanguage").equals("fr-FR")));

    // Stops with reason bridge; the lane must then close with 1000, the WebSocket normal-closure
    // code, and the service must leave the foreground and stop itself.
    bridge("stopRealtimeCall", "bridge");
    deliverStartedService(5);
    await("the lane closed", () -> standIn.getLaneCloseCode("voice") != null);
    assertEquals(1000, (int) standIn.getLaneCloseCode("voice"));
    assertEquals("idle", state().getString("status"));
    assertTrue(shadowOf(call.get()).isForegroundStopped());
    assertTrue(shadowOf(call.get()).isStoppedBySelf());
  }

  @Test
  public void secondStartTearsDownTheFirstCallAndKeepsTheServiceForTheSecond() throws Exception {
    startCall("conversation");
    // A second session, asked for while the first call runs and started through the same bridge
    // method.
    JSONObject second = session("conversation");
    bridge("startRealtimeCall", second.toString());
    deliverStartedService(2);
    // Waits until the state is running again under the second session's id.
    await("the second call runs", () -> state().optBoolean("running")
        && second.optString("realtimeSessionId").equals(state().optString("realtimeSessionId")));
    // The service must stay alive for the new call rather than stopping itself after it tears down
    // the first.
    assertFalse(shadowOf(call.get()).isStoppedBySelf());
  }

  @Test
  public void finishedCallUploadsItsTranscriptAndAnswerAudio() throws Exception {
    startCall("conversation");
    // Counts uploads before the call, so only this test's uploads are compared.
    int messages = standIn.getTranscriptMessages().size();
    int audio = standIn.getFluencyArtifacts().size();
    JSONObject settlement = answerOneTurn();
    bridge("stopRealtimeCall", "bridge");
    deliverStartedService(2);
    // Expects two transcript messages, the user's Hola and the answer, plus one audio artifact for
    // the answer.
    await("both messages and the answer's audio", () -> standIn.getTranscriptMessages().size() == messages + 2
        && standIn.getFluencyArtifacts().size() == audio + 1);
    assertEquals("Hola", standIn.getTranscriptMessages().get(messages).getString("text"));
    assertTrue(standIn.getTranscriptMessages().get(messages + 1).getString("text").startsWith("You said "));
    byte[] wav = standIn.getFluencyArtifacts().get(audio).get("audio");
    // The uploaded WAV is the answer's PCM plus 44 bytes, the size of a standard WAV header.
    assertEquals(settlement.getLong("pcmBytesReceived") + 44, wav.length);
  }

  @Test
  public void cameraRequestsFromTheRelayAreCapturedPostedAndAnswered() throws Exception {
    // A single back-facing camera with id 0 gives the service a camera to open.
    CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
    startCall("conversation");
    // The model asks for the camera within the turn the app asked it to answer, which binds the
    // request to that turn's language assignment.
    answerOneTurn();
    // Takes the logicalTurnId of the last response request, which belongs to the turn
    // answerOneTurn just ran, so that relayCamera binds its requests to it.
    turn = standIn.getLaneMessages("voice").stream().filter(event -> event.optString("type")
        .equals("ozzz.relay.response_create")).reduce((first, last) -> last).get().getString("logicalTurnId");
    // The page turns the camera on while visible; then the user leaves the app.
    bridge("sendRealtimeCallCommand", "{\"type\":\"ozzz.native.camera.sync\",\"enabled\":true}");
    deliverStartedService(2);
    // Stopping the activity queues another service start, which is delivered as start 3.
    controller.pause().stop();
    hidden = true;
    deliverStartedService(3);
    // Advances the main looper by two segment lengths, so the camera buffer has two finished
    // segments before the retrospective request.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * NativeCameraBuffer.SEGMENT_MS));

    JSONObject photo = relayCamera("camera_scene_capture_requested", "photo-1",
        "{\"captureKind\":\"photo\",\"prompt\":\"What is on the desk?\"}", "camera_scene_result", standIn::getCameraScenes);
    assertTrue(photo.toString(), photo.getBoolean("ok"));
    assertTrue(Arrays.equals(CameraHardware.JPEG, standIn.getCameraScenes().get(0).get("photo")));
    JSONObject past = relayCamera("camera_scene_capture_requested", "past-1",
        "{\"captureKind\":\"retrospective\",\"lookbackSeconds\":10}", "camera_scene_result", standIn::getCameraScenes);
    assertTrue(past.toString(), past.getBoolean("ok"));
    // The two segments recorded and the one in progress, each holding what the recorder wrote.
    assertEquals(3 * CameraHardware.JPEG.length, standIn.getCameraScenes().get(1).get("segments").length);
    // The stand-in asks for a portrait view, which the camera has no control for: each adjust is
    // applied and looked at again, up to the three attempts of "iterate".
    JSONObject control = relayCamera("camera_control_requested", "control-1",
        "{\"visualFeedback\":\"iterate\",\"feedbackObjective\":\"A portrait view of the desk\",\"quality\":\"high\"}",
        "camera_control_result", standIn::getCameraFeedback);
    assertTrue(control.toString(), control.getBoolean("ok"));
    assertEquals(3, control.getInt("visualFeedbackAttempts"));
    assertEquals("high", control.getString("requestedQuality"));
    assertEquals(3, standIn.getCameraFeedback().size());
  }

  /**
   * Sends the voice model's camera request of that type, in the turn, and returns the app's answer
   * of that type on the lane once the app has posted to the stand-in.
   */
  private JSONObject relayCamera(String type, String requestId, String fields, String answer,
      Supplier<List<?>> posts) throws Exception {
    // Counts the posts first, so the check after the answer sees this request's post.
    int posted = posts.get().size();
    // The request type is the given one with the relay prefix, tagged with its requestId and with
    // the current turn.
    assertTrue(standIn.sendToVoiceLane(new JSONObject(fields).put("type", "ozzz.relay." + type)
        .put("requestId", requestId).put("logicalTurnId", turn).toString()));
    await(answer + " for " + requestId, () -> standIn.getLaneMessages("voice").stream().anyMatch(event ->
        event.optString("type").equals("ozzz.relay." + answer) && event.optString("requestId").equals(requestId)));
    assertTrue(posts.get().size() > posted);
    // Returns the first matching answer; await has already shown that one exists, so get() cannot
    // fail.
    return standIn.getLaneMessages("voice").stream().filter(event -> event.optString("requestId").equals(requestId)
        && event.optString("type").equals("ozzz.relay." + answer)).findFirst().get();
  }
}

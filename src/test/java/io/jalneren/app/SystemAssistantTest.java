/*
 * Drives the app's system assistant under Robolectric. One server is started for the whole class,
 * and each test builds a fresh AssistantPlatform, triggers assist gestures through it and pumps it
 * until the overlay, the realtime call state or the system session reaches the expected point.
 * Call state is read as JSON from RealtimeCallService. Server traffic is checked by counting
 * recorded requests by path prefix, before and after an action. Sign-in is simulated by writing
 * server-issued tokens into the client's shared preferences.
 */
package io.jalneren.app;

import static io.jalneren.app.host.AssistantPlatform.shadow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.AttributionSource;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.service.voice.VoiceInteractionSession;
import android.speech.IRecognitionListener;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import io.jalneren.app.host.AssistantPlatform;
import io.jalneren.app.host.ServerStandIn;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SystemAssistantTest {
  private static ServerStandIn server;
  private final Application app = RuntimeEnvironment.getApplication();
  private AssistantPlatform platform;

  @BeforeClass
  public static void startServer() throws Exception {
    server = ServerStandIn.start();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.stop();
  }

  @Before
  public void setUp() {
    // RECORD_AUDIO is the microphone permission, granted before each test so that listening paths
    // are not stopped by a permission check.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    platform = new AssistantPlatform();
  }

  @After
  public void tearDown() {
    platform.stop();
  }

  private void await(BooleanSupplier condition) throws Exception {
    // A false result from pumpUntil means the condition never held within the 10_000 limit, and
    // the test fails with "timed out".
    assertTrue("timed out", platform.pumpUntil(condition, 10_000));
  }

  private JSONObject state() throws Exception {
    return new JSONObject(RealtimeCallService.currentStateJson(app));
  }

  private AssistantOverlayView overlay() {
    return panel(platform.overlay.get());
  }

  private static AssistantOverlayView panel(Activity activity) {
    // The AssistantOverlayView is expected as the first child of the activity's content root; any
    // other view there makes the cast throw ClassCastException.
    return (AssistantOverlayView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private void close() {
    ArrayList<View> found = new ArrayList<>();
    // The close button is found by content description, not by id, and found.get(0) throws
    // IndexOutOfBoundsException when no view carries "Close assistant".
    overlay().findViewsWithText(found, "Close assistant", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    found.get(0).performClick();
  }

  private boolean listening() {
    // contentEquals needs the status text to be exactly "Listening", so any other or longer status
    // counts as not listening.
    return "Listening".contentEquals(overlay().status.getText());
  }

  private boolean callRunning() {
    // Wrapped so it can serve inside a BooleanSupplier passed to await, which cannot throw checked
    // exceptions; a JSON failure surfaces as an AssertionError.
    try {
      return state().getBoolean("running");
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** Stores the tokens where the app's sign-in stores them. */
  private void signIn() throws Exception {
    JSONObject tokens = server.issueTokens();
    // commit() writes synchronously, so the tokens are stored before the next gesture reads them.
    app.getSharedPreferences(NativeAssistantClient.PREFS, 0).edit()
        .putString("access_token", tokens.getString("access_token"))
        .putString("refresh_token", tokens.getString("refresh_token")).commit();
  }

  private long requests(String path) {
    // Matches by prefix, so query strings and sub-paths count too.
    return server.getRequests().stream().filter(request -> request.getPath().startsWith(path)).count();
  }

  @Test
  public void assistGestureEndsInARealtimeCallThatASecondGestureKeepsAndClosingEnds() throws Exception {
    signIn();
    // A session cookie the server no longer knows: the token request gets 401 once.
    NativeAssistantClient.rememberSessionCookies(app.getSharedPreferences(NativeAssistantClient.PREFS, 0),
        Collections.singletonList("standin_session=expired"));
    // Baselines taken before the gesture. With the expired cookie, the first token request is
    // refused, one session transfer follows, and the retry succeeds, which gives tokens + 2 and
    // transfers + 1.
    long tokens = requests("/api/live/realtime-immersion-token");
    long transfers = requests("/api/auth/native/session-transfer");
    VoiceInteractionSession session = platform.gesture();
    Activity overlay = platform.overlay.get();
    // The launch lease reaches the overlay as an intent extra and must equal the
    // assistantLaunchLease that the call state records.
    String lease = overlay.getIntent().getStringExtra(AndroidAssistantLaunchLease.EXTRA_ASSISTANT_LAUNCH_LEASE);
    await(this::listening);
    JSONObject call = state();
    assertEquals(lease, call.getString("assistantLaunchLease"));
    // At least one preroll chunk must already have been flushed into the call by the time the
    // overlay shows Listening.
    assertTrue(call.getInt("assistantPrerollFlushedChunks") > 0);
    assertEquals(tokens + 2, requests("/api/live/realtime-immersion-token"));
    assertEquals(transfers + 1, requests("/api/auth/native/session-transfer"));
    await(() -> server.getLaneAudio("voice").length > 0);

    // A second gesture while the call runs must keep the same overlay activity and the same
    // realtimeSessionId, and must fetch no new token.
    platform.gesture();
    assertSame(overlay, platform.overlay.get());
    assertEquals(call.getString("realtimeSessionId"), state().getString("realtimeSessionId"));
    assertTrue(callRunning());
    assertEquals(tokens + 2, requests("/api/live/realtime-immersion-token"));

    close();
    // Closing must finish the system session and stop the call, after which the current lease is
    // the empty string.
    await(() -> shadow(session).isFinishing() && !callRunning());
    assertEquals("", AndroidAssistantLaunchLease.current());
  }

  @Test
  public void dismissBroadcastEndsTheCallAndTheInteractorRefusesTheEndedSession() throws Exception {
    signIn();
    VoiceInteractionSession session = platform.gesture();
    await(this::listening);
    Intent shown = platform.overlay.get().getIntent();
    // The bind intent copies the overlay's extras, so it names the same system session id and
    // generation as the session being shown.
    Intent bind = new Intent(app, OzzzAssistantInteractorLivenessService.class).putExtras(shown);
    OzzzAssistantInteractorLivenessService liveness =
        Robolectric.buildService(OzzzAssistantInteractorLivenessService.class).create().get();
    // While the session is live the liveness service returns a binder; after the dismiss the same
    // bind intent gets null, so the ended session is refused.
    assertNotNull(liveness.onBind(bind));
    // The dismiss broadcast names the session by id and generation, with 0 standing in for a
    // missing generation extra.
    app.sendBroadcast(OzzzAssistantSessionDismissReceiver.dismissIntent(app, "assistant_dismissed",
        shown.getStringExtra(OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_ID),
        shown.getLongExtra(OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_GENERATION, 0)));
    await(() -> shadow(session).isFinishing() && !callRunning());
    assertEquals("", AndroidAssistantLaunchLease.current());
    assertNull(liveness.onBind(bind));
  }

  @Test
  public void sessionEndsWhenTheAppSideGoesAway() throws Exception {
    VoiceInteractionSession session = platform.gesture();
    Intent shown = platform.overlay.get().getIntent();
    IBinder.DeathRecipient[] death = new IBinder.DeathRecipient[1];
    // linkToDeath is overridden to capture the recipient the app registers, so the test can call
    // binderDied itself.
    Binder appSide = new Binder() {
      @Override
      public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
        death[0] = recipient;
      }
    };
    app.sendBroadcast(OzzzAssistantSessionDismissReceiver.registerProcessLivenessIntent(app,
        shown.getStringExtra(OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_ID),
        shown.getLongExtra(OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_GENERATION, 0), appSide));
    // Registering the liveness binder alone, followed by one pump, must leave the session running.
    platform.pump();
    assertFalse(shadow(session).isFinishing());
    // The platform reports that the app's process died.
    death[0].binderDied();
    await(() -> shadow(session).isFinishing());
  }

  @Test
  public void withoutSignInTheOverlayOffersTheAppsSignIn() throws Exception {
    VoiceInteractionSession session = platform.gesture();
    // Without stored tokens the overlay shows its action button with the sign-in text.
    await(() -> overlay().action.getVisibility() == View.VISIBLE);
    assertEquals("Sign in to OZZZ", overlay().status.getText().toString());
    long starts = requests("/api/auth/native/start");
    overlay().action.performClick();
    // The click starts an activity flagged ozzz_native_sign_in and finishes the assistant session.
    Intent open = shadowOf(app).getNextStartedActivity();
    assertTrue(open.getBooleanExtra("ozzz_native_sign_in", false));
    platform.pump();
    assertTrue(shadow(session).isFinishing());
    // Running MainActivity with that intent must open a browser view of /api/auth/native/start and
    // add exactly one server request on that path.
    Robolectric.buildActivity(MainActivity.class, open).setup();
    await(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent browser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("/api/auth/native/start", browser.getData().getPath());
    assertEquals(starts + 1, requests("/api/auth/native/start"));
  }

  @Test
  public void onASecureLockScreenTheSessionAsksToUnlockAndGoesOnAfterIt() throws Exception {
    signIn();
    platform.setLocked(true);
    // On a locked screen the gesture finishes at once, launching no assistant activity and
    // starting no call.
    VoiceInteractionSession locked = platform.gesture();
    assertTrue(shadow(locked).isFinishing());
    assertTrue(shadow(locked).getAssistantActivityIntents().isEmpty());
    assertFalse(callRunning());
    // An ACTION_ASSIST launch of MainActivity while locked also finishes immediately.
    Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_ASSIST)).create().get();
    assertTrue(main.isFinishing());

    panel(platform.unlockPanel.get()).action.performClick();
    platform.setLocked(false);
    // The null check on platform.overlay covers the time before the unlock is handled and an
    // overlay exists; the new overlay must carry the source keyguard_unlock.
    await(() -> platform.overlay != null && listening());
    assertEquals("keyguard_unlock",
        platform.overlay.get().getIntent().getStringExtra(OzzzAssistantIntents.EXTRA_ASSISTANT_SOURCE));
    close();
    await(() -> !callRunning());
  }

  @Test
  public void wakeWordStaysUnavailable() throws Exception {
    // The build flag, the detector constructor and the JavaScript bridge must all report the wake
    // word as off; even after setWakeWordEnabled(true), available and enabled both read false.
    assertFalse(BuildConfig.WAKE_WORD_AVAILABLE);
    assertThrows(UnsupportedOperationException.class, () -> new OzzzWakeWordDetector(app.getAssets()));
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Read by field name through reflection, so renaming webView in MainActivity breaks this test.
    WebView webView = ReflectionHelpers.getField(main, "webView");
    Object bridge = shadowOf(webView).getJavascriptInterface("OzzzNative");
    for (Object answer : new Object[] {
        call(bridge, "setWakeWordEnabled", true), call(bridge, "getWakeWordState")}) {
      JSONObject state = new JSONObject((String) answer);
      assertFalse(state.getBoolean("available"));
      assertFalse(state.getBoolean("enabled"));
    }
  }

  private static Object call(Object bridge, String name, Object... args) throws Exception {
    // Matches on name and argument count only, so the first matching overload from getMethods
    // wins; setAccessible lets invoke work even when the bridge's class itself is not public.
    for (Method method : bridge.getClass().getMethods()) {
      if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
      method.setAccessible(true);
      return method.invoke(bridge, args);
    }
    throw new AssertionError(name);
  }

  @Test
  public void recognitionServiceRefusesEveryRequest() throws Exception {
    OzzzVoiceRecognitionService service =
        Robolectric.buildService(OzzzVoiceRecognitionService.class).create().get();
    List<String> heard = new ArrayList<>();
    // A dynamic proxy logs each callback as its method name plus its first argument, so the test
    // sees exactly which calls the service made.
    IRecognitionListener listener = (IRecognitionListener) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {IRecognitionListener.class},
        (proxy, method, args) -> {
          heard.add(method.getName() + (args == null ? "" : " " + args[0]));
          return null;
        });
    // The Callback constructor is not public, so it is called through reflection, with a null
    // AttributionSource.
    RecognitionService.Callback callback = ReflectionHelpers.callConstructor(RecognitionService.Callback.class,
        ClassParameter.from(RecognitionService.class, service),
        ClassParameter.from(IRecognitionListener.class, listener),
        ClassParameter.from(AttributionSource.class, null));
    service.onStartListening(new Intent(), callback);
    // The only call allowed is onError with ERROR_CLIENT; any other call, or none at all, fails
    // the comparison.
    assertEquals(Collections.singletonList("onError " + SpeechRecognizer.ERROR_CLIENT), heard);
  }
}

/*
 * Tests the notification-expectation flow end to end under Robolectric. Expectations are synced
 * through the OzzzNative bridge or NotificationExpectationStore, and OzzzNotificationListener does
 * the matching. Delivery happens either through AnnouncementSessionService, which speaks a
 * presence prompt and the announcement, or through a waiting notification the user taps. Many
 * steps run on other threads, so helpers poll with 10 ms sleeps up to 500 times for a started
 * service, a posted notification, a pending match or spoken texts. Static helpers build the bridge
 * from a fresh MainActivity, call its String-argument methods by reflection and build posted
 * StatusBarNotifications.
 */
package io.jalneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class NotificationAnnouncementTest {
  /**
   * One active expectation, e1: a notification from com.example.chat with sender Anna about a
   * parcel at the door. It carries an en-US announcement and a presence prompt.
   */
  static final String EXPECTATIONS = "{\"version\":1,\"visitorId\":\"v1\",\"expectations\":[{"
      + "\"id\":\"e1\",\"sourcePackage\":\"com.example.chat\",\"sender\":\"Anna\",\"condition\":"
      + "\"parcel at the door\",\"announcement\":\"Anna says your parcel is at the door.\","
      + "\"languageTag\":\"en-US\",\"presencePrompt\":\"Are you there?\",\"status\":\"active\"}]}";
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // Each test starts with the app marked as not visible, music volume at 8 and en-US speech
    // available.
    AndroidAppVisibility.onActivityPaused();
    app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
    ShadowTextToSpeech.addLanguageAvailability(Locale.US);
  }

  @Test
  public void onlyTheAwaitedNotificationFromTheAwaitedAppAndSenderMatchesThroughTheListener() throws Exception {
    call(bridge(), "syncNotificationExpectations", EXPECTATIONS);
    OzzzNotificationListener listener = connectedListener();
    // Only post 4 matches package, sender and text together; each of the other three misses one of
    // them.
    listener.onNotificationPosted(posted(1, "com.example.chat", "Anna", "Still at work"));
    listener.onNotificationPosted(posted(2, "com.example.shop", "Anna", "The parcel is at the door"));
    listener.onNotificationPosted(posted(3, "com.example.chat", "Bob", "The parcel is at the door"));
    listener.onNotificationPosted(posted(4, "com.example.chat", "Anna", "The parcel is at the door"));
    // The pending match's observation key holds the notification id as its third |-separated
    // field.
    assertEquals("4", awaitPending().observation.key.split("\\|")[2]);
  }

  @Test
  public void afterUnlockTheSessionPromptsHearsAVoiceAnnouncesAndTheAcknowledgeButtonAcknowledges() throws Exception {
    NotificationExpectationStore.get(app).syncSnapshot(EXPECTATIONS);
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    // Makes OzzzVoiceInteractionService the active voice interaction service.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.VOICE_INTERACTION_SERVICE,
        new ComponentName(app, OzzzVoiceInteractionService.class).flattenToString());
    int[] reads = {0};
    // Each read takes 40 ms. The first five return silence and later ones a constant level of
    // 4000, so a voice appears after about 200 ms of audio.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
        SystemClock.sleep(40);
        Arrays.fill(audio, offset, offset + size, (short) (reads[0]++ < 5 ? 0 : 4000));
        return size;
      }
    });
    connectedListener().onNotificationPosted(posted(4, "com.example.chat", "Anna", "The parcel is at the door"));
    awaitPending();
    // After the unlock broadcast, the next started service is the announcement session for the
    // pending match.
    app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
    shadowOf(Looper.getMainLooper()).idle();

    AnnouncementSessionService service = runService(shadowOf(app).getNextStartedService());
    // The session runs in the foreground with notification id 42865.
    assertEquals(42865, shadowOf(service).getLastForegroundNotificationId());
    // With a voice heard, the prompt is spoken first and then the announcement, after which e1 is
    // ANNOUNCED.
    assertEquals(Arrays.asList("Are you there?", "Anna says your parcel is at the door."), speak(2));
    assertEquals(NotificationExpectation.Status.ANNOUNCED, NotificationExpectationStore.get(app).getExpectation("e1").status);
    // The first action of the acknowledgement notification moves e1 to ACKNOWLEDGED.
    acknowledgement().actions[0].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(NotificationExpectation.Status.ACKNOWLEDGED, NotificationExpectationStore.get(app).getExpectation("e1").status);
  }

  @Test
  public void withoutPresenceTheWaitingNotificationIsPostedAndItsTapDelivers() throws Exception {
    NotificationExpectationStore.get(app).syncSnapshot(EXPECTATIONS);
    // Only POST_NOTIFICATIONS is granted here. The match posts waiting notification 42866 and no
    // service starts. Tapping that notification starts a session that speaks just the
    // announcement, with no prompt.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    connectedListener().onNotificationPosted(posted(4, "com.example.chat", "Anna", "The parcel is at the door"));
    Notification waiting = waiting();
    assertNull(shadowOf(app).getNextStartedService());

    waiting.contentIntent.send();
    runService(shadowOf(app).getNextStartedService());
    assertEquals(Arrays.asList("Anna says your parcel is at the door."), speak(1));
  }

  @Test
  public void presenceConfirmedThroughTheBridgeThenReplayedAndAcknowledged() throws Exception {
    Object bridge = bridge();
    call(bridge, "syncNotificationExpectations", EXPECTATIONS);
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    connectedListener().onNotificationPosted(posted(4, "com.example.chat", "Anna", "The parcel is at the door"));
    // The service is started from another thread, so the test waits up to five seconds for it.
    for (int wait = 0; wait < 500 && shadowOf(app).peekNextStartedService() == null; wait++) Thread.sleep(10);
    runService(shadowOf(app).getNextStartedService());
    assertEquals(Arrays.asList("Are you there?"), speak(1));
    // Confirming presence through the bridge answers "confirmed", and the session then speaks the
    // announcement as its second text.
    assertEquals("confirmed", call(bridge, "confirmNotificationExpectationPresence"));
    assertEquals("Anna says your parcel is at the door.", speak(2).get(1));

    // The second action replays the announcement: a new session speaks only the announcement.
    // Acknowledging through the bridge afterwards removes the two-action notification.
    acknowledgement().actions[1].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    runService(shadowOf(app).getNextStartedService());
    assertEquals(Arrays.asList("Anna says your parcel is at the door."), speak(1));
    assertEquals("acknowledged", call(bridge, "acknowledgeNotificationExpectation", "e1"));
    assertNull(acknowledgement());
  }

  @Test
  public void readinessReportsListenerPermissionsChannelsSpeechAndAssistantAsTheyStand() throws Exception {
    Object bridge = bridge();
    // With nothing set up, four blocking issues are reported in this order.
    assertEquals("[\"notification_listener_disabled\",\"record_audio_not_granted\",\"post_notifications_not_granted\","
        + "\"tts_engine_unavailable\"]", readiness(bridge).getJSONArray("blockingIssues").toString());

    enableListener();
    connectedListener();
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    // A resolvable TTS service and an available assistant role make the report ready. The
    // assistant and accessibility steps remain as optional improvements.
    ResolveInfo engine = new ResolveInfo();
    engine.serviceInfo = new ServiceInfo();
    engine.serviceInfo.packageName = "com.example.tts";
    engine.serviceInfo.name = "Engine";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
    shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_ASSISTANT);
    JSONObject ready = readiness(bridge);
    assertTrue(ready.getBoolean("ready"));
    assertEquals("[\"select_ozzz_as_assistant\",\"enable_presence_accessibility\"]",
        ready.getJSONArray("optionalImprovements").toString());

    // Creating the waiting channel with IMPORTANCE_NONE turns it into the only blocking issue.
    app.getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel("ozzz_announcement_waiting", "Waiting", NotificationManager.IMPORTANCE_NONE));
    assertEquals("[\"announcement_channel_disabled\"]", readiness(bridge).getJSONArray("blockingIssues").toString());
  }

  @Test
  public void afterBootThePendingMatchIsOfferedAgainAndTheListenerAskedToRebind() throws Exception {
    NotificationExpectationStore.get(app).syncSnapshot(EXPECTATIONS);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    enableListener();
    connectedListener().onNotificationPosted(posted(4, "com.example.chat", "Anna", "The parcel is at the door"));
    waiting();
    // Clearing all notifications imitates the state after a reboot. BOOT_COMPLETED must then
    // request one listener rebind and post the waiting notification again.
    app.getSystemService(NotificationManager.class).cancelAll();

    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount());
    waiting().contentIntent.send();
    runService(shadowOf(app).getNextStartedService());
    assertEquals(Arrays.asList("Anna says your parcel is at the door."), speak(1));
  }

  private JSONObject readiness(Object bridge) throws Exception {
    return new JSONObject(call(bridge, "getNotificationExpectationReadiness"));
  }

  /**
   * Builds a resumed MainActivity and reads its private webView field to reach the OzzzNative
   * interface.
   */
  static Object bridge() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Field field = MainActivity.class.getDeclaredField("webView");
    field.setAccessible(true);
    return shadowOf((WebView) field.get(activity)).getJavascriptInterface("OzzzNative");
  }

  /**
   * Looks up a public method taking exactly as many String parameters as args are given, and
   * returns its result cast to String.
   */
  static String call(Object bridge, String method, String... args) throws Exception {
    Class<?>[] types = new Class<?>[args.length];
    Arrays.fill(types, String.class);
    return (String) bridge.getClass().getMethod(method, types).invoke(bridge, (Object[]) args);
  }

  static OzzzNotificationListener connectedListener() {
    // Each call creates a new listener instance.
    OzzzNotificationListener listener = Robolectric.buildService(OzzzNotificationListener.class).create().get();
    listener.onListenerConnected();
    return listener;
  }

  static StatusBarNotification posted(int id, String packageName, String title, String text) {
    return posted(id, packageName, new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
        .setContentTitle(title).setContentText(text).build());
  }

  static StatusBarNotification posted(int id, String packageName, Notification notification) {
    // The tag is null, the uid is Process.myUid() and the post time is 1000 + id, so each id gets
    // a distinct post time.
    return new StatusBarNotification(packageName, packageName, id, null, Process.myUid(), 0,
        notification, UserHandle.getUserHandleForUid(Process.myUid()), null, 1000L + id);
  }

  private static AnnouncementSessionService runService(Intent intent) {
    // Runs onCreate, then onStartCommand with flags 0 and start id 1, on the intent the app
    // started.
    return Robolectric.buildService(AnnouncementSessionService.class, intent).create().startCommand(0, 1).get();
  }

  /** Plays the text-to-speech engine: initializes it, then waits until it spoke that many texts. */
  private static List<String> speak(int count) throws InterruptedException {
    // Uses the most recently created TextToSpeech and completes its init successfully. Up to 500
    // idle-and-sleep passes then wait until count texts have been spoken.
    ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    for (int wait = 0; wait < 500 && tts.getSpokenTextList().size() < count; wait++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
    return tts.getSpokenTextList();
  }

  private void enableListener() {
    // Lists OzzzNotificationListener in the secure setting of enabled notification listeners.
    Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
        new ComponentName(app, OzzzNotificationListener.class).flattenToString());
  }

  /** The user-action notification, once the listener's thread has posted it. */
  private Notification waiting() throws InterruptedException {
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    // 42866 is the id of the waiting notification; the result is null if it did not appear within
    // about five seconds.
    for (int wait = 0; wait < 500 && shadowOf(notifications).getNotification(42866) == null; wait++) Thread.sleep(10);
    return shadowOf(notifications).getNotification(42866);
  }

  private Notification acknowledgement() {
    for (Notification posted : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
      // The acknowledgement notification is recognised as the first one with exactly two actions;
      // the result is null when there is none.
      if (posted.actions != null && posted.actions.length == 2) return posted;
    }
    return null;
  }

  private NotificationExpectationStore.PendingMatch awaitPending() throws InterruptedException {
    NotificationExpectationStore store = NotificationExpectationStore.get(app);
    // Polls the store for up to five seconds for a pending match and returns it, or null.
    for (int wait = 0; wait < 500 && store.getNextPending() == null; wait++) Thread.sleep(10);
    return store.getNextPending();
  }
}

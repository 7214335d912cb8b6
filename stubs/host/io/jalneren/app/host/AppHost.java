package io.jalneren.app.host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.role.RoleManager;
import android.content.AttributionSource;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PermissionChecker;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.service.voice.VoiceInteractionServiceInfo;
import android.speech.IRecognitionListener;
import android.speech.IRecognitionService;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;
import com.taltato.ketchum.GlyphFrame;
import com.taltato.ketchum.GlyphManager;
import io.jalneren.app.AssistantUnlockActivity;
import io.jalneren.app.MainActivity;
import io.jalneren.app.OzzzNotificationListener;
import io.jalneren.app.OzzzPresenceAccessibilityService;
import io.jalneren.app.OzzzVoiceInteractionService;
import io.jalneren.app.RealtimeCallService;
import io.jalneren.app.ScreenRecordingService;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part for the start command: Robolectric plays Android and launches MainActivity
 * from the launcher (created, started, resumed), and this class prints what the app shows. As the
 * WebView runs no page here, it then plays the page: it reports each page the app loads through the
 * app's WebViewClient, and reads lines from standard input until its end, each a call of an
 * OzzzNative bridge method ({@code methodName arg ...}, JSON values; a JSON object given for a
 * String parameter is passed as its text), or a host verb doing Android's or the user's part:
 * notify, unlock, touch, tap, assist (the assist gesture, through AssistantPlatform; {@code assist
 * locked} on a securely locked keyguard), navigate (the page navigates), press (a dialog button,
 * or a button with that text or description on the front screen),
 * serverVersion (the stand-in's current Android version), relay ({@code relay [lane] {json}}: the
 * model of that open lane, by default the voice lane, sends the event), hide (the user
 * leaves the app: MainActivity paused and stopped), show (the user returns: restarted and
 * resumed), back (the Back button), key (a hardware key, {@code key VOLUME_UP}), keyboard (the
 * on-screen keyboard's height in px, 0 hidden), permission (allow or deny the latest permission
 * request), bluetooth (a headset of that name connects; {@code bluetooth off}), serverWebBuild
 * (the web build the stand-in offers), consent ok|cancel (the user answers the screen-capture
 * consent screen the app opened), wait ms (that many ms pass), alarm (the next alarm the app set
 * fires), boot (the phone restarts: alarms and notifications gone, BOOT_COMPLETED delivered), open
 * (the user taps a notification's body; the activity it starts comes to MainActivity as a new
 * intent), recognize (another app asks for speech recognition from the app's recognition
 * service), offline (the page's
 * main document fails to load), crash (the WebView's renderer dies) and media (the page at an
 * origin asks for media, {@code media <origin> <resource>...}). The phone has a
 * back camera, whose stills and video CameraHardware plays, and a screen the app may record, which
 * ScreenHardware plays; the app holds the assistant role. A
 * {@code startRealtimeCall} whose settings carry no relay ticket first asks the server for the
 * session, as the page does. The server stand-in runs for the whole run. After each line it idles
 * the main looper, waits for the app's background work, runs the services the app started and
 * prints the return value, the status overlay when it changed, the pages loaded and activities
 * started, the scripts the app evaluated in the page (its events), haptic feedback, toasts, the
 * primary clip, what text-to-speech spoke, the dialogs shown, the notifications posted since the
 * line before, and {@code finished} once the app finishes its task.
 * With the system property {@code phone} set to a light device's model code (the start command's
 * {@code -Dphone=22111}), the run poses as that phone and also prints each new frame the light
 * device received.
 *
 * <p>Where the app hands work to a platform program Robolectric lacks, this class does that
 * program's part: the browser (an https page the app opens is fetched from the stand-in, and a
 * redirect to {@code ozzz://} comes back to the app as a VIEW intent) and the download manager (an
 * enqueued download is fetched into its destination, served at its content URI, and
 * ACTION_DOWNLOAD_COMPLETE is broadcast).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.RecordingWebView.class, AppHost.MicrophoneGranted.class,
    CameraHardware.StillCapture.class, CameraHardware.StillImage.class, CameraHardware.VideoRecording.class,
    ScreenHardware.EncoderSurface.class, ScreenHardware.Mirror.class,
    ScreenHardware.PlaybackCapture.class})
public class AppHost {
  /**
   * WebView's shadow that keeps every script the app evaluates, not only the last one, every URL
   * it loads (a reload of the same one included) and the haptic feedback it performs.
   */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();
    public final List<String> loads = new ArrayList<>();
    public final List<Integer> haptics = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
      loads.add(url);
      super.loadUrl(url);
    }

    @Implementation
    @Override
    protected boolean performHapticFeedback(int feedbackConstant) {
      haptics.add(feedbackConstant);
      return super.performHapticFeedback(feedbackConstant);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /**
   * Stand-in for Android's permission checker service, which Robolectric lacks and a recognition
   * service asks: the app asking for recognition holds the microphone permission.
   */
  @Implements(value = PermissionChecker.class, isInAndroidSdk = false)
  public static class MicrophoneGranted {
    @Implementation
    protected static int checkPermissionForPreflight(Context context, String permission, AttributionSource source) {
      return PermissionChecker.PERMISSION_GRANTED;
    }

    @Implementation
    protected static int checkPermissionAndStartDataDelivery(Context context, String permission,
        AttributionSource source, String message) {
      return PermissionChecker.PERMISSION_GRANTED;
    }

    @Implementation
    protected static void finishDataDelivery(Context context, String permission, AttributionSource source) { }
  }

  private final Set<Notification> reported = Collections.newSetFromMap(new IdentityHashMap<>());
  private final Map<TextToSpeech, Integer> spoken = new IdentityHashMap<>();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private ServerStandIn server;
  private ActivityController<MainActivity> controller;
  private long downloads;
  private AlertDialog shownDialog;
  private String reportedStatus;
  private int toasts;
  private ClipData reportedClip;
  private boolean finished;
  private MainActivity app;
  private WebView webView;
  private OzzzNotificationListener listener;
  private OzzzPresenceAccessibilityService presence;
  private int notificationId;
  private int startId;
  private GlyphFrame reportedFrame;
  private AssistantPlatform assistant;
  private AudioDeviceInfo headset;

  @Test
  public void run() throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName())
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The user has allowed notifications, so the ones the app posts can be shown.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // And has let it install its updates.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    // The app's server: its stand-in on this machine, once a test run there has freed port 443.
    for (long deadline = System.currentTimeMillis() + 300_000; server == null; Thread.sleep(1000)) {
      try {
        server = ServerStandIn.start();
      } catch (java.net.BindException busy) {
        if (System.currentTimeMillis() > deadline) throw busy;
      }
    }
    // The user has allowed the app the microphone, which hears a tone in real time, and the camera;
    // the phone has a back camera (CameraHardware plays its still captures).
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAMERA);
    CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", back);
    AssistantPlatform.hearTone();
    // The phone offers the assistant role, and the app holds it (AssistantPlatform binds it as the
    // selected assistant).
    RoleManager roles = RuntimeEnvironment.getApplication().getSystemService(RoleManager.class);
    shadowOf(roles).addAvailableRole(RoleManager.ROLE_ASSISTANT);
    shadowOf(roles).addHeldRole(RoleManager.ROLE_ASSISTANT);
    // The phone's screen can be recorded (ScreenHardware plays it and the encoders).
    ScreenHardware.registerEncoders();
    String phone = System.getProperty("phone", "");
    if (!phone.isEmpty()) ShadowBuild.setModel(phone);
    controller = Robolectric.buildActivity(MainActivity.class, launcher);
    app = controller.create().start().resume().get();
    // The user has given the app notification access and turned its presence service on, so
    // Android binds both; the phone's media volume is up and a text-to-speech engine installed,
    // speaking every language.
    ContentResolver settings = app.getContentResolver();
    Settings.Secure.putString(settings, "enabled_notification_listeners",
        new ComponentName(app, OzzzNotificationListener.class).flattenToString());
    Settings.Secure.putInt(settings, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
    Settings.Secure.putString(settings, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        new ComponentName(app, OzzzPresenceAccessibilityService.class).flattenToString());
    listener = Robolectric.buildService(OzzzNotificationListener.class).create().get();
    listener.onListenerConnected();
    presence = Robolectric.buildService(OzzzPresenceAccessibilityService.class).create().get();
    ReflectionHelpers.callInstanceMethod(presence, "onServiceConnected");
    app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
    ResolveInfo engine = new ResolveInfo();
    engine.serviceInfo = new ServiceInfo();
    engine.serviceInfo.packageName = "com.example.tts";
    engine.serviceInfo.name = "com.example.tts.Engine";
    shadowOf(app.getPackageManager())
        .addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
    for (Locale locale : Locale.getAvailableLocales()) ShadowTextToSpeech.addLanguageAvailability(locale);
    shadowOf(Looper.getMainLooper()).idle();
    // The page's part: the WebView reports the page loaded, then the page calls the bridge.
    loadPage();
    shadowOf(Looper.getMainLooper()).idle();
    report();
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, UTF_8));
    for (String line; (line = input.readLine()) != null; ) {
      if (line.isBlank()) continue;
      System.out.println("> " + line);
      try {
        Object result = run(line.trim());
        settle();
        System.out.println("return: " + result);
      } catch (Exception error) {
        // A failed call fails that line only, as a script error would on the page.
        System.out.println("error: " + (error.getCause() != null ? error.getCause() : error));
      }
      report();
    }
    if (assistant != null) assistant.stop();
    server.stop();
  }

  /** Runs one input line: the first word picks a host verb, any other word is a bridge call. */
  private Object run(String line) throws Exception {
    String verb = line.split("\\s+", 2)[0];
    String rest = line.substring(verb.length());
    switch (verb) {
      case "notify": return notify(values(rest));
      case "unlock": return unlock();
      case "touch": return touch();
      case "tap": return tap(values(rest));
      case "assist": return assist("locked".equals(rest.trim()));
      case "navigate":
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, rest.trim());
      case "press": return press(rest.trim());
      case "hide":
        // The user leaves the app: another app comes to the front.
        controller.pause().stop();
        return "hidden";
      case "show":
        // The user returns to the app.
        controller.restart().resume();
        return "shown";
      case "serverVersion":
        String[] version = rest.trim().split("\\s+", 2);
        server.setCurrentVersion(Integer.parseInt(version[0]), version[1], new File("target/app.ap_"));
        return version[0];
      case "relay": return relay(rest.trim());
      case "startRealtimeCall": return startRealtimeCall(rest.trim());
      case "back":
        // The user presses Back; the activity asks the page first.
        app.onBackPressed();
        return "back";
      case "key": return key(rest.trim());
      case "keyboard": return keyboard(Integer.parseInt(rest.trim()));
      case "permission": return permission("allow".equals(rest.trim()));
      case "bluetooth": return bluetooth(rest.trim());
      case "serverWebBuild":
        server.setWebBuildId(rest.trim());
        return rest.trim();
      case "offline": return offline();
      case "crash":
        // The WebView's renderer process dies; the app's own client decides what follows.
        return shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, new RenderProcessGoneDetail() {
          @Override public boolean didCrash() { return true; }
          @Override public int rendererPriorityAtExit() { return WebView.RENDERER_PRIORITY_IMPORTANT; }
        });
      case "media": return media(rest.trim().split("\\s+"));
      case "consent": return consent("ok".equals(rest.trim()));
      case "wait": return waitFor(Long.parseLong(rest.trim()));
      case "alarm": return alarm();
      case "boot": return boot();
      case "open": return open(values(rest).get(0).toString());
      case "recognize": return recognize();
      default:
        Object result = callBridge(verb, rest);
        if (verb.startsWith("stopRealtimeCall") || verb.equals("sendRealtimeCallCommand")) runCall();
        if (verb.equals("stopScreenRecording")) printSavedRecording();
        return result;
    }
  }

  /**
   * startRealtimeCall {settings}: the page asks the server for a realtime session with these
   * settings (with the web session the app's sign-in established) unless they already carry its relay tickets,
   * and hands the session to the bridge; then the call runs.
   */
  private Object startRealtimeCall(String settings) throws Exception {
    JSONObject session = new JSONObject(settings.isEmpty() ? "{}" : settings);
    if (!session.has("voiceRelay") && !session.has("fluencyRelay") && !session.has("bilingualDubRelay")) {
      Request request = new Request.Builder().url("https://webapp.example/api/live/realtime-immersion-token")
          .header("Cookie", String.valueOf(CookieManager.getInstance().getCookie("https://webapp.example")))
          .post(RequestBody.create(session.toString(), MediaType.parse("application/json"))).build();
      try (Response response = new OkHttpClient().newCall(request).execute()) {
        session = new JSONObject(response.body().string());
      }
    }
    Object result = callBridge("startRealtimeCall", session.toString());
    runCall();
    return result;
  }

  /**
   * relay [lane] {json}: that lane's model (the voice lane's unless named, e.g. bilingual_dub,
   * fluency_shadow) sends the event on the open lane; then the call runs. A request of the model
   * (with a requestId, such as a camera request) runs until the app has answered it on the lane (a
   * staged answer's initial stage is followed by its final one), at most 15 s more, as the page may
   * be told nothing meanwhile (the app hidden); the answers' types and the camera posts the
   * stand-in kept are printed.
   */
  private Object relay(String rest) throws Exception {
    String lane = rest.startsWith("{") ? "voice" : rest.split("\\s+", 2)[0];
    JSONObject event = new JSONObject(rest.substring(rest.indexOf('{')));
    String requestId = event.optString("requestId");
    if (!server.sendToLane(lane, event.toString())) {
      throw new IllegalStateException("No " + lane + " lane is open.");
    }
    runCall();
    for (long end = System.currentTimeMillis() + 15_000; !requestId.isEmpty() && System.currentTimeMillis() < end
        && server.getLaneMessages(lane).stream().noneMatch(sent -> requestId.equals(sent.optString("requestId"))
            && !"initial".equals(sent.optString("nativeStage")));
        Thread.sleep(50)) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      settle();
    }
    for (JSONObject sent : server.getLaneMessages(lane)) {
      if (!requestId.isEmpty() && requestId.equals(sent.optString("requestId"))) {
        System.out.println(("lane: " + sent.optString("type") + " ok=" + sent.optBoolean("ok")
            + " (stand-in kept camera scenes " + server.getCameraScenes().size() + ", camera feedback "
            + server.getCameraFeedback().size() + ") " + sent.optString("description")).trim());
      }
    }
    return "sent";
  }

  /**
   * Android runs in real time while the call works (lanes, playback, uploads): until the page has
   * been told nothing new for a second, at most 15 s.
   */
  private void runCall() throws InterruptedException {
    List<String> scripts = ((RecordingWebView) shadowOf(webView)).scripts;
    long end = System.currentTimeMillis() + 15_000;
    for (long quietSince = System.currentTimeMillis();
        System.currentTimeMillis() < Math.min(end, quietSince + 1000); ) {
      int told = scripts.size();
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      settle();
      if (scripts.size() != told) quietSince = System.currentTimeMillis();
    }
  }

  /** offline: the page the WebView is loading fails as its main document with a connection error. */
  private Object offline() {
    Uri url = Uri.parse(shadowOf(webView).getLastLoadedUrl());
    shadowOf(webView).getWebViewClient().onReceivedError(webView, new WebResourceRequest() {
      @Override public Uri getUrl() { return url; }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    }, new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
      @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
    });
    return "offline";
  }

  /** media origin resource...: the page at that origin asks for media; prints the app's answer. */
  private Object media(String[] words) {
    String[] resources = Arrays.copyOfRange(words, 1, words.length);
    shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(words[0]); }
      @Override public String[] getResources() { return resources; }
      @Override public void grant(String[] granted) { System.out.println("media: granted " + Arrays.toString(granted)); }
      @Override public void deny() { System.out.println("media: denied"); }
    });
    return "asked";
  }

  /**
   * consent ok|cancel: the user answers the screen-capture consent screen the app opened; on ok,
   * Android hands the app the screen's projection (ScreenHardware) with the result.
   */
  private Object consent(boolean ok) {
    ShadowActivity.IntentForResult screen = shadowOf(app).getNextStartedActivityForResult();
    if (screen == null) throw new IllegalStateException("No consent screen is open.");
    shadowOf(app).receiveResult(screen.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
        ok ? ScreenHardware.consent() : null);
    return ok ? "started" : "cancelled";
  }

  /**
   * After stopScreenRecording, the recording stops in real time (until the page has been told
   * nothing new for a second); the file saved is printed with its size, as the run's files go when
   * it ends.
   */
  private void printSavedRecording() throws Exception {
    runCall();
    String saved = new JSONObject(ScreenRecordingService.currentStateJson(app)).optString("outputPath");
    if (!saved.isEmpty()) System.out.println("file: " + saved + " (" + new File(saved).length() + " bytes)");
  }

  /** Calls the bridge method of that name and argument count, as the page's script would. */
  private Object callBridge(String name, String argumentText) throws Exception {
    List<Object> arguments = values(argumentText);
    Object bridge = shadowOf(webView).getJavascriptInterface("OzzzNative");
    for (Method method : bridge.getClass().getMethods()) {
      if (!method.getName().equals(name) || method.getParameterCount() != arguments.size()
          || !method.isAnnotationPresent(JavascriptInterface.class)) continue;
      Class<?>[] types = method.getParameterTypes();
      Object[] values = new Object[types.length];
      for (int index = 0; index < types.length; index++) {
        Object value = arguments.get(index);
        // The bridge takes String, int and boolean parameters.
        values[index] = value == JSONObject.NULL ? null
            : types[index] == String.class ? value.toString()
            : types[index] == int.class ? ((Number) value).intValue()
            : value;
      }
      method.setAccessible(true);
      return method.invoke(bridge, values);
    }
    throw new IllegalArgumentException("OzzzNative has no " + name + " taking " + arguments.size());
  }

  /** The JSON values of a line, in order. */
  private static List<Object> values(String text) throws Exception {
    List<Object> values = new ArrayList<>();
    JSONTokener tokens = new JSONTokener(text);
    while (tokens.nextClean() != 0) {
      tokens.back();
      values.add(tokens.nextValue());
    }
    return values;
  }

  /**
   * notify package title text [imagefile]: Android posts that app's notification (the image as
   * its big picture) to the connected listener. Returns once the listener has matched it.
   */
  private Object notify(List<Object> values) throws Exception {
    String packageName = values.get(0).toString();
    Notification.Builder builder = new Notification.Builder(app, "host")
        .setContentTitle(values.get(1).toString())
        .setContentText(values.get(2).toString());
    if (values.size() > 3) {
      builder.setStyle(new Notification.BigPictureStyle()
          .bigPicture(BitmapFactory.decodeFile(values.get(3).toString())));
    }
    StatusBarNotification posted = new StatusBarNotification(packageName, packageName,
        ++notificationId, null, Process.myUid(), 0, builder.build(),
        UserHandle.getUserHandleForUid(Process.myUid()), null, System.currentTimeMillis());
    listener.onNotificationPosted(posted);
    ReflectionHelpers.<ExecutorService>getField(listener, "matcherExecutor").submit(() -> { }).get();
    return posted.getKey();
  }

  /**
   * press text: the user presses that button of the dialog shown, else the visible clickable view
   * with that text or content description on the front screen (the unlock panel, the assistant
   * overlay or the app); Android then runs the assistant's part.
   */
  private Object press(String text) throws Exception {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
      if (dialog != null && dialog.isShowing() && dialog.getButton(button) != null
          && text.equals(String.valueOf(dialog.getButton(button).getText()))) {
        return dialog.getButton(button).performClick();
      }
    }
    Activity front = assistant != null && shown(assistant.unlockPanel) ? assistant.unlockPanel.get()
        : assistant != null && shown(assistant.overlay) ? assistant.overlay.get() : app;
    View view = find(front.getWindow().getDecorView(), text);
    if (view == null) throw new IllegalArgumentException("No dialog or screen shows a button " + text);
    boolean clicked = view.performClick();
    if (assistant != null) assistant.pump();
    return clicked;
  }

  private static View find(View view, String text) {
    if (view.isShown() && view.isClickable() && (text.equals(String.valueOf(view.getContentDescription()))
        || view instanceof TextView && text.equals(((TextView) view).getText().toString()))) return view;
    for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
      View found = find(((ViewGroup) view).getChildAt(index), text);
      if (found != null) return found;
    }
    return null;
  }

  /** key NAME: the user presses and releases that hardware key (KeyEvent's name without KEYCODE_). */
  private Object key(String name) {
    int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
    if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("No key " + name);
    return app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code))
        | app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  /**
   * keyboard px: the on-screen keyboard shows that high (0 hides it), and the window's insets say
   * so; the app draws edge to edge, so its content gets them whole.
   */
  private Object keyboard(int height) {
    app.findViewById(android.R.id.content).dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, height))
        .setVisible(WindowInsets.Type.ime(), height > 0).build());
    return height;
  }

  /** permission allow|deny: the user answers the app's latest runtime-permission request. */
  private Object permission(boolean allow) {
    ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
    if (request == null) throw new IllegalStateException("The app requested no permission.");
    if (allow) shadowOf(app.getApplication()).grantPermissions(request.requestedPermissions);
    else shadowOf(app.getApplication()).denyPermissions(request.requestedPermissions);
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    return allow ? "allowed" : "denied";
  }

  /**
   * bluetooth name: a Bluetooth headset of that name connects (its SCO device is an output, an
   * input and offered for calls) and the app's AudioDeviceCallback hears of it; bluetooth off
   * disconnects it, and a call route to it ends.
   */
  private Object bluetooth(String name) {
    AudioManager manager = app.getSystemService(AudioManager.class);
    ShadowAudioManager audio = shadowOf(manager);
    if (headset != null) {
      if (headset == manager.getCommunicationDevice()) manager.clearCommunicationDevice();
      audio.removeAvailableCommunicationDevice(headset, false);
      audio.removeOutputDevice(headset, true);
      audio.removeInputDevice(headset, true);
      headset = null;
    }
    if (name.equals("off")) return "disconnected";
    headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
    ReflectionHelpers.setField(ReflectionHelpers.getField(headset, "mPort"), "mName", name);
    audio.addAvailableCommunicationDevice(headset, false);
    audio.addOutputDevice(headset, true);
    audio.addInputDevice(headset, true);
    return "connected";
  }

  /** unlock: the user unlocks the phone (the keyguard clears), and Android broadcasts USER_PRESENT. */
  private Object unlock() {
    if (assistant != null) assistant.setLocked(false);
    app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
    return "user present";
  }

  /** touch: the user touches the screen, and Android tells the presence service. */
  private Object touch() {
    presence.onAccessibilityEvent(
        AccessibilityEvent.obtain(AccessibilityEvent.TYPE_TOUCH_INTERACTION_START));
    return "touched";
  }

  /** tap notification action: the user taps that button of the app's newest such notification. */
  private Object tap(List<Object> values) throws Exception {
    List<Notification> posted =
        shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    for (int index = posted.size() - 1; index >= 0; index--) {
      Notification notification = posted.get(index);
      if (notification.actions == null || !values.get(0).toString()
          .equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) continue;
      for (Notification.Action action : notification.actions) {
        if (!values.get(1).toString().equals(String.valueOf(action.title))) continue;
        action.actionIntent.send();
        return "tapped";
      }
    }
    throw new IllegalArgumentException("No notification " + values.get(0) + " with " + values.get(1));
  }

  /**
   * open title: the user taps the body of the app's newest notification with that title (Android
   * cancels it if it cancels itself); the activity its content intent starts comes to the running
   * MainActivity as a new intent, bringing it to the front if hidden (a content intent that starts
   * no activity is just sent).
   */
  private Object open(String title) throws Exception {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    StatusBarNotification[] posted = manager.getActiveNotifications();
    for (int index = posted.length - 1; index >= 0; index--) {
      Notification notification = posted[index].getNotification();
      if (!title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) continue;
      notification.contentIntent.send();
      if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
        manager.cancel(posted[index].getTag(), posted[index].getId());
      }
      return browse() ? "opened" : "sent";
    }
    throw new IllegalArgumentException("No notification " + title);
  }

  /**
   * wait ms: that much time passes on the phone, in real time and on the main looper's clock alike
   * (delayed work runs, and the WorkManager stand-in's retries).
   */
  private Object waitFor(long ms) throws InterruptedException {
    for (long left = ms; left > 0; left -= 50) {
      Thread.sleep(Math.min(50, left));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, left)));
    }
    return ms;
  }

  /** alarm: the phone's clock reaches the next alarm the app set, and Android fires it. */
  private Object alarm() {
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
    if (next == null) throw new IllegalStateException("No alarm is set.");
    shadowOf(Looper.getMainLooper())
        .idleFor(Duration.ofMillis(Math.max(0, next.triggerAtTime - System.currentTimeMillis())));
    alarms.fireAlarm(next);
    return "fired " + shadowOf(next.operation).getSavedIntent().toUri(0);
  }

  /**
   * boot: the phone restarts: the alarms set and the notifications shown are gone, and
   * BOOT_COMPLETED is delivered to the app's package. Returns the alarms set then.
   */
  private Object boot() {
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    while (shadowOf(alarms).getNextScheduledAlarm() != null) { }
    app.getSystemService(NotificationManager.class).cancelAll();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();
    List<String> set = new ArrayList<>();
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      set.add(shadowOf(alarm.operation).getSavedIntent().toUri(0));
    }
    return "alarms " + set;
  }

  /**
   * recognize: another app asks for speech recognition: Android binds the recognition service the
   * app's voice interaction settings name and starts listening; the listener's callbacks are printed.
   */
  private Object recognize() throws Exception {
    ServiceInfo interaction = app.getPackageManager().getServiceInfo(
        new ComponentName(app, OzzzVoiceInteractionService.class), PackageManager.GET_META_DATA);
    String name = new VoiceInteractionServiceInfo(app.getPackageManager(), interaction).getRecognitionService();
    Intent bind = new Intent(RecognitionService.SERVICE_INTERFACE).setClassName(app, name);
    Service service = Robolectric.buildService(
        ReflectionHelpers.loadClass(getClass().getClassLoader(), name).asSubclass(Service.class), bind).create().get();
    Binder token = new Binder();
    IRecognitionListener listener = (IRecognitionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {IRecognitionListener.class}, (proxy, method, args) -> {
          if (method.getName().equals("asBinder")) return token;
          System.out.println("recognition: " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
          return null;
        });
    IRecognitionService.Stub.asInterface(service.onBind(bind)).startListening(
        new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), listener,
        new AttributionSource.Builder(Process.myUid()).setPackageName("com.example.notes").build());
    return name;
  }

  /**
   * The assist gesture as Android plays it (AssistantPlatform binds the assistant on first use),
   * with the keyguard securely locked for {@code assist locked}. Android then runs for at most 15 s,
   * until the call runs or the assistant shows a choice; returns the panel's text and the call's
   * state.
   */
  private Object assist(boolean locked) throws Exception {
    if (assistant == null) {
      assistant = new AssistantPlatform(this::settle);
    }
    ActivityController<?> earlierUnlockPanel = assistant.unlockPanel;
    assistant.setLocked(locked);
    assistant.gesture();
    BooleanSupplier newUnlockPanelShown =
        () -> assistant.unlockPanel != earlierUnlockPanel && shown(assistant.unlockPanel);
    assistant.pumpUntil(() -> newUnlockPanelShown.getAsBoolean() || shown(assistant.overlay)
        && (ReflectionHelpers.<View>getField(assistant.overlay.get(), "action").isShown()
            || RealtimeCallService.currentStateJson(app).contains("\"status\":\"running\"")), 15_000);
    Activity panel = newUnlockPanelShown.getAsBoolean() ? assistant.unlockPanel.get()
        : shown(assistant.overlay) ? assistant.overlay.get() : null;
    List<String> texts = new ArrayList<>();
    if (panel != null) collectTexts(panel.getWindow().getDecorView(), texts);
    return new JSONObject().put("panel", new JSONArray(texts))
        .put("call", new JSONObject(RealtimeCallService.currentStateJson(app)));
  }

  private static boolean shown(ActivityController<?> panel) {
    return panel != null && !panel.get().isFinishing();
  }

  private static void collectTexts(View view, List<String> texts) {
    if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        collectTexts(((ViewGroup) view).getChildAt(index), texts);
      }
    }
  }

  /**
   * Android's part after a line: delivers what the main looper holds, waits for the app's
   * background work (its one executor runs the HTTP calls), runs the services the app started (one
   * instance each, destroyed once it stopped itself), has the text-to-speech engine finish
   * starting, loads the pages the app opens in its WebView and plays the browser and the download
   * manager for what the app handed them, until nothing more happens.
   */
  private void settle() {
    for (boolean busy = true; busy; ) {
      shadowOf(Looper.getMainLooper()).idle();
      busy = false;
      try {
        ReflectionHelpers.<ExecutorService>getField(app, "executor").submit(() -> { }).get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        busy = loadPage() | browse() | download();
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
      for (Intent start; (start = shadowOf(app.getApplication()).getNextStartedService()) != null; busy = true) {
        String name = start.getComponent().getClassName();
        if (!services.containsKey(name)) {
          services.put(name, Robolectric.buildService(
              ReflectionHelpers.loadClass(getClass().getClassLoader(), name).asSubclass(Service.class)).create());
        }
        services.get(name).withIntent(start).startCommand(0, ++startId);
      }
      for (Iterator<ServiceController<? extends Service>> running = services.values().iterator(); running.hasNext(); ) {
        ServiceController<? extends Service> service = running.next();
        if (!shadowOf(service.get()).isStoppedBySelf()) continue;
        service.destroy();
        running.remove();
        busy = true;
      }
      TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
      if (speech != null && !spoken.containsKey(speech)) {
        spoken.put(speech, 0);
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        busy = true;
      }
    }
  }

  /** The WebView: the next page the app opened loads, and the app's WebViewClient is told so. */
  private boolean loadPage() {
    // After the renderer died the app has no WebView until its recovery builds a new one.
    WebView current = ReflectionHelpers.getField(app, "webView");
    if (current == null) return false;
    webView = current;
    List<String> loads = ((RecordingWebView) shadowOf(webView)).loads;
    if (loads.isEmpty()) return false;
    String url = loads.remove(0);
    System.out.println("url: " + url);
    shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    return true;
  }

  /**
   * The activities the app starts are printed (AssistantPlatform starts the unlock panel); one for
   * MainActivity reaches the running one as a new intent, bringing it to the front; the browser
   * fetches the https page the app opened, and a redirect to ozzz:// goes to the app.
   */
  private boolean browse() throws Exception {
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    if (started == null || started.getComponent() != null
        && AssistantUnlockActivity.class.getName().equals(started.getComponent().getClassName())) return false;
    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    System.out.println("activity: " + started);
    if (started.getComponent() != null && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
      // MainActivity runs as a single task: it comes to the front with the new intent.
      boolean hidden = !app.isResumed();
      if (hidden) controller.restart();
      controller.newIntent(started);
      if (hidden) controller.resume();
      return true;
    }
    if (!Intent.ACTION_VIEW.equals(started.getAction())) return true;
    String url = started.getDataString();
    for (int hop = 0; url != null && url.startsWith("https://") && hop < 5; hop++) {
      HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
      page.setInstanceFollowRedirects(false);
      page.setConnectTimeout(15000);
      page.setReadTimeout(30000);
      System.out.println("browser: " + page.getResponseCode() + " " + url);
      url = page.getHeaderField("Location");
      page.disconnect();
    }
    if (url != null && url.startsWith("ozzz://")) {
      controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
    }
    return true;
  }

  /** The download manager: fetches the next enqueued download and reports it complete. */
  private boolean download() throws Exception {
    DownloadManager manager = app.getSystemService(DownloadManager.class);
    ShadowDownloadManager shadow = shadowOf(manager);
    // The shadow numbers downloads from 0 in the order they were enqueued.
    DownloadManager.Request request = shadow.getRequest(downloads);
    if (request == null) return false;
    long id = downloads++;
    ShadowDownloadManager.ShadowRequest queued = shadowOf(request);
    File destination = new File(queued.getDestination().getPath());
    destination.getParentFile().mkdirs();
    HttpURLConnection body = (HttpURLConnection) new URL(queued.getUri().toString()).openConnection();
    body.setConnectTimeout(15000);
    body.setReadTimeout(30000);
    try (InputStream in = body.getInputStream()) {
      Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    queued.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    byte[] bytes = Files.readAllBytes(destination.toPath());
    shadowOf(app.getContentResolver()).registerInputStreamSupplier(
        manager.getUriForDownloadedFile(id), () -> new ByteArrayInputStream(bytes));
    System.out.println("download: " + destination.length() + " bytes from " + queued.getUri());
    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    return true;
  }

  /**
   * Prints what changed since the last report: the status overlay, the scripts evaluated, what was
   * spoken, the toasts, haptic feedback and primary clip, the dialog, the notifications posted, the
   * light frame, and the app finishing its task.
   */
  private void report() {
    boolean statusShown = ReflectionHelpers.getField(app, "statusVisible");
    String status = !statusShown ? "hidden" : ReflectionHelpers.getField(app, "statusTitleText") + " | "
        + ReflectionHelpers.getField(app, "statusBodyText");
    if (!status.equals(reportedStatus)) System.out.println("status: " + status);
    reportedStatus = status;
    RecordingWebView page = (RecordingWebView) shadowOf(webView);
    for (String script : page.scripts) System.out.println("event: " + script);
    page.scripts.clear();
    for (int haptic : page.haptics) System.out.println("haptic: " + haptic);
    page.haptics.clear();
    List<Toast> shownToasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
    for (Toast toast : shownToasts.subList(toasts, shownToasts.size())) {
      System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
    }
    toasts = shownToasts.size();
    ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
    if (clip != null && clip != reportedClip) System.out.println("clipboard: " + clip.getItemAt(0).getText());
    reportedClip = clip;
    for (Map.Entry<TextToSpeech, Integer> speech : spoken.entrySet()) {
      List<String> texts = shadowOf(speech.getKey()).getSpokenTextList();
      for (String text : texts.subList(speech.getValue(), texts.size())) System.out.println("spoken: " + text);
      speech.setValue(texts.size());
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
      shownDialog = dialog;
      System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
    }
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    for (Notification notification : shadowOf(notifications).getAllNotifications()) {
      if (!reported.add(notification)) continue;
      System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    GlyphFrame frame = GlyphManager.getInstance(app.getApplicationContext()).getLastFrame();
    if (frame != null && frame != reportedFrame) System.out.println("light frame: " + frame);
    reportedFrame = frame;
    if (app.isFinishing() && !finished) System.out.println("finished");
    finished = app.isFinishing();
  }
}

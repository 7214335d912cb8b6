/*
 * Launches MainActivity under Robolectric with a WebView shadow that records evaluated scripts,
 * then plays the page's part. Tests invoke methods on the registered JavaScript bridge by
 * reflection and check both the events the activity sends back and system effects such as
 * notifications, alarms, audio mode, window flags, permission requests and started services.
 * launch and call are the entry points for every test; sent searches the recorded scripts, and
 * posted finds a notification by its title. Each bridge call drains the main looper, so posted
 * work finishes before the assertions run.
 */
package io.jalneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import io.jalneren.app.host.AppHost;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class MainActivityTest {
  /**
   * Data URL passed to the picture-pin bridge call as its image.
   */
  private static final String PNG = "data:image/png;base64,"
      + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by launch; tests reach the activity, root and web view through these fields.
   */
  private ActivityController<MainActivity> controller;
  private ViewGroup root;
  private WebView webView;

  /** Launches the app from the launcher; with pageReady the page loads and calls appReady. */
  private MainActivity launch(boolean pageReady) throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, MainActivity.class);
    controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    // root is the first child of the content frame, and the web view is root's first child; the
    // renderer test re-reads both after the web view is replaced.
    root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    webView = (WebView) root.getChildAt(0);
    if (pageReady) {
      // Runs the loaded URL through the client's page-started and page-finished callbacks, then
      // calls appReady, as a real page load would.
      String url = shadowOf(webView).getLastLoadedUrl();
      shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
      shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
      call("appReady");
    }
    return controller.get();
  }

  /** Calls an OzzzNative method as the page does, then lets the main looper run. */
  private Object call(String name, Object... args) throws Exception {
    Object bridge = shadowOf(webView).getJavascriptInterface("OzzzNative");
    // Methods are matched only by name and argument count, so with two overloads of equal arity
    // the first one getMethods returns is used.
    for (Method method : bridge.getClass().getMethods()) {
      if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
      // Forced access, because reflection can refuse to invoke a public method declared on a class
      // that is not public.
      method.setAccessible(true);
      Object result = method.invoke(bridge, args);
      // Idling after each call lets any work the bridge posted to the main thread finish before
      // the test asserts.
      shadowOf(Looper.getMainLooper()).idle();
      return result;
    }
    throw new AssertionError("no bridge method " + name);
  }

  private JSONObject json(Object text) throws Exception {
    return new JSONObject((String) text);
  }

  /** Whether the app sent the page the event, with a detail holding the given text. */
  private boolean sent(String event, String detail) {
    for (String script : ((AppHost.RecordingWebView) shadowOf(webView)).scripts) {
      // The event name may appear in either quote style; the detail only has to occur somewhere in
      // the same script.
      if (script.contains("'" + event + "'") || script.contains("\"" + event + "\"")) {
        if (script.contains(detail)) return true;
      }
    }
    return false;
  }

  private Notification posted(String title) {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    for (Notification notification : shadowOf(manager).getAllNotifications()) {
      // First notification whose title extra equals the given title, or null when none does.
      if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) return notification;
    }
    return null;
  }

  @Test
  public void launchLoadsTheAppUrlAndRegistersTheBridge() throws Exception {
    launch(false);
    assertEquals("https://webapp.example/app?native=android", shadowOf(webView).getLastLoadedUrl());
    assertNotNull(shadowOf(webView).getJavascriptInterface("OzzzNative"));
  }

  @Test
  public void aRepeatAssistantLaunchWhileThePageLoadsHandsThePageTheCurrentLease() throws Exception {
    launch(false);
    // Two launches arrive before the page is ready; the event sent on appReady must carry the
    // lease that is current at that point.
    call("launchAssistant");
    call("launchAssistant");
    call("appReady");
    assertTrue(sent("ozzz:native-assistant-launch",
        "\"assistantLaunchLease\":\"" + AndroidAssistantLaunchLease.current() + "\""));
  }

  @Test
  public void themeAndInsetsReachTheSystemBarsAndThePage() throws Exception {
    MainActivity activity = launch(true);
    // Light is the theme before any setTheme call.
    assertEquals("light", call("getTheme"));
    call("setTheme", "dark");
    assertEquals("dark", call("getTheme"));
    int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
    // The dark theme clears the light-status-bar flag.
    assertEquals(0, flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

    // Insets of 24 at the top and 48 at the bottom are both sent to the page as an event and
    // readable on demand.
    root.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(sent("ozzz:native-safe-area-insets", "top:24,right:0,bottom:48,left:0"));
    assertEquals(48, json(call("getSafeAreaInsets")).getInt("bottom"));
  }

  @Test
  public void mediaVolumeAndPhoneCallMode() throws Exception {
    launch(true);
    AudioManager audio = app.getSystemService(AudioManager.class);
    call("setMediaVolume", 40);
    int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // 40 is a percentage of the music stream's maximum, rounded; with a maximum of 15 that gives
    // 6.
    assertEquals(Math.round(0.4f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertEquals("music", json(call("getMediaVolume")).getString("stream"));

    call("setPhoneCallModeEnabled", true);
    // Enabling call mode sets the communication audio mode and moves the volume API to the voice
    // call stream.
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertTrue(sent("ozzz:native-phone-call-mode", "{\"enabled\":true}"));
    assertEquals("voice_call", json(call("getMediaVolume")).getString("stream"));
  }

  @Test
  public void picturePinPostsANotificationThatOpensThePictureInThePage() throws Exception {
    // Posting requires the notification permission to be granted first.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    launch(true);
    String pin = new JSONObject().put("conversationId", "c1").put("messageId", "m1")
        .put("title", "Sunset").put("imageDataUrl", PNG).toString();
    assertTrue(json(call("showPinnedPictureNotification", pin)).getBoolean("posted"));

    Notification notification = posted("Sunset");
    // Delivers the notification's content intent to the running activity, as a tap would; the
    // activity must then send the page the pin's ids.
    controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(sent("ozzz:picture-pin-open", "\"conversationId\":\"c1\",\"messageId\":\"m1\""));
  }

  @Test
  public void timerAlarmPostsItsNotificationIsCancelledAndReArmedAfterBoot() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    launch(true);
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    String timer = new JSONObject().put("timerId", "t1").put("cueKey", "t1:done").put("title", "Tea")
        .put("body", "Steeped.").put("fireAtMs", System.currentTimeMillis() + 60_000).toString();
    assertTrue(json(call("scheduleTimerNotification", timer)).getBoolean("scheduled"));
    // Sending the alarm's PendingIntent directly delivers the timer without waiting out the
    // minute.
    shadowOf(alarms).peekNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Steeped.", posted("Tea").extras.getString(Notification.EXTRA_TEXT));

    call("scheduleTimerNotification", timer);
    call("cancelTimerNotifications", "t1");
    // Cancelling by timer id removes the alarm that the second schedule armed.
    assertNull(shadowOf(alarms).peekNextScheduledAlarm());

    call("scheduleTimerNotification", timer);
    // A reboot drops the armed alarms; the stored timer is armed again on BOOT_COMPLETED.
    alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm().operation);
    // Aimed at the app's own package, so the broadcast reaches the app's boot handling.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
  }

  @Test
  public void notificationExpectationsSyncIntoTheStoredState() throws Exception {
    launch(true);
    // A version 1 snapshot with one active expectation, in the shape the page sends.
    String snapshot = "{\"version\":1,\"expectations\":[{\"id\":\"e1\",\"sender\":\"Ana\","
        + "\"sourcePackage\":\"com.example.chat\",\"announcement\":\"Ana wrote.\","
        + "\"presencePrompt\":\"Are you there?\",\"status\":\"active\"}]}";
    assertTrue(json(call("syncNotificationExpectations", snapshot)).getBoolean("ok"));
    // Reading the state back returns the synced expectation, not just an acknowledgement.
    JSONObject expectation = json(call("getNotificationExpectationState"))
        .getJSONArray("expectations").getJSONObject(0);
    assertEquals("e1", expectation.getString("id"));
    assertEquals("Ana", expectation.getString("sender"));
  }

  @Test
  public void screenRecordingAsksForMicrophoneAndConsentThenStartsTheService() throws Exception {
    MainActivity activity = launch(true);
    call("startScreenRecording", "{\"audioMode\":\"mic\"}");
    // Microphone audio mode requests RECORD_AUDIO before anything else.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // The grant is reported through the activity's own callback, after which the activity starts a
    // consent activity for a result.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
    assertNotNull(consent);
    // Answering that consent request with RESULT_OK starts ScreenRecordingService.
    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
    Intent service = shadowOf(app).getNextStartedService();
    assertEquals(ScreenRecordingService.class.getName(), service.getComponent().getClassName());
  }

  @Test
  public void pageTroublesReconnectRebuildTheWebViewAndGrantMediaOnlyToTheAppOrigin() throws Exception {
    MainActivity activity = launch(true);
    Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
    // A connection error on the main-frame request for the page itself.
    shadowOf(webView).getWebViewClient().onReceivedError(webView, new WebResourceRequest() {
      @Override public Uri getUrl() { return page; }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    }, new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
      @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
    });
    shadowOf(Looper.getMainLooper()).idle();
    // Status state is read from private fields by reflection.
    assertEquals("Reconnecting", ReflectionHelpers.getField(activity, "statusTitleText"));
    assertTrue(ReflectionHelpers.<Boolean>getField(activity, "statusVisible"));
    // After 900 ms of virtual time the page is reloaded with a retry parameter added.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
    assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://webapp.example/app?native=android&retry="));

    WebView failed = webView;
    // Returning true reports the renderer crash as handled.
    assertTrue(shadowOf(failed).getWebViewClient().onRenderProcessGone(failed, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return WebView.RENDERER_PRIORITY_IMPORTANT; }
    }));
    // After 750 ms a new web view has replaced the failed one, so root and the web view are looked
    // up again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
    root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    webView = (WebView) root.getChildAt(0);
    assertTrue(webView != failed);
    // The replacement loads the page with a rendererRecovery parameter.
    assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://webapp.example/app?native=android&rendererRecovery="));

    // With the app already holding the microphone permission, only the origin decides the answer.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    List<String> answers = new ArrayList<>();
    // The same audio capture request arrives from the app's origin and from one other origin; only
    // the first is granted.
    for (String origin : new String[] {"https://webapp.example", "https://other.example"}) {
      shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] granted) { answers.add(origin + " granted " + granted.length); }
        @Override public void deny() { answers.add(origin + " denied"); }
      });
    }
    assertEquals(List.of("https://webapp.example granted 1", "https://other.example denied"), answers);
  }
}

package io.jalneren.app.host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import io.jalneren.app.MainActivity;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part for the start command: Robolectric plays Android and launches MainActivity
 * from the launcher (created, started, resumed), and this class prints what the app shows. As the
 * WebView runs no page here, it then plays the page: it reports the page loaded through the app's
 * WebViewClient, and reads lines from standard input until its end, each a call of an OzzzNative
 * bridge method ({@code methodName arg ...}, JSON values; a JSON object given for a String
 * parameter is passed as its text). After each line it idles the main looper and prints the
 * return value, the scripts the app evaluated in the page (its events) and the notifications it
 * posted since the line before.
 *
 * <p>Before the launch it starts the server stand-in. Where the app hands work to a platform
 * program Robolectric lacks, this class does that program's part: the browser (an https page the
 * app opens is fetched from the stand-in, and a redirect to {@code ozzz://} comes back to the app
 * as a VIEW intent) and the download manager (an enqueued download is fetched into its
 * destination, served at its content URI, and ACTION_DOWNLOAD_COMPLETE is broadcast). Besides the
 * bridge calls, the input may say {@code navigate <url>} (the page navigates), {@code press
 * <button text>} (the user presses a button of the dialog shown) and {@code serverVersion <code>
 * <name>} (the stand-in's current Android version).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class AppHost {
  /** WebView's shadow that keeps every script the app evaluates, not only the last one. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  private final Set<Notification> reported = Collections.newSetFromMap(new IdentityHashMap<>());
  private ServerStandIn standIn;
  private ActivityController<MainActivity> controller;
  private long downloads;
  private AlertDialog shownDialog;
  private MainActivity app;
  private WebView webView;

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
    standIn = ServerStandIn.start();
    controller = Robolectric.buildActivity(MainActivity.class, launcher);
    app = controller.create().start().resume().get();
    shadowOf(Looper.getMainLooper()).idle();
    webView = ReflectionHelpers.getField(app, "webView");
    String url = shadowOf(webView).getLastLoadedUrl();
    System.out.println("url: " + url);
    TextView title = ReflectionHelpers.getField(app, "statusTitle");
    TextView body = ReflectionHelpers.getField(app, "statusBody");
    System.out.println("status: " + title.getText() + " | " + body.getText());

    // The page's part: the WebView reports the page loaded, then the page calls the bridge.
    WebViewClient client = shadowOf(webView).getWebViewClient();
    client.onPageStarted(webView, url, null);
    client.onPageFinished(webView, url);
    shadowOf(Looper.getMainLooper()).idle();
    settle();
    report();
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, UTF_8));
    for (String line; (line = input.readLine()) != null; ) {
      if (line.isBlank()) continue;
      System.out.println("> " + line);
      try {
        Object result = run(line.trim());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("return: " + result);
      } catch (Exception error) {
        // A failed call fails that line only, as a script error would on the page.
        System.out.println("error: " + (error.getCause() != null ? error.getCause() : error));
      }
      settle();
      report();
    }
    standIn.stop();
  }

  /**
   * Waits for the app's background work (its one executor runs the HTTP calls) and plays the
   * browser and the download manager for what the app handed them, until nothing more happens.
   */
  private void settle() throws Exception {
    ExecutorService work = ReflectionHelpers.getField(app, "executor");
    boolean acted;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      work.submit(() -> { }).get(60, TimeUnit.SECONDS);
      shadowOf(Looper.getMainLooper()).idle();
      acted = browse() | download();
    } while (acted);
  }

  /** The browser: fetches the https page the app opened; a redirect to ozzz:// goes to the app. */
  private boolean browse() throws Exception {
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    if (started == null) return false;
    System.out.println("activity: " + started);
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
    byte[] file = Files.readAllBytes(destination.toPath());
    shadowOf(app.getContentResolver()).registerInputStreamSupplier(
        manager.getUriForDownloadedFile(id), () -> new ByteArrayInputStream(file));
    System.out.println("download: " + destination.length() + " bytes from " + queued.getUri());
    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    return true;
  }

  /** Runs one input line: the first word picks a host verb, any other word is a bridge call. */
  private Object run(String line) throws Exception {
    String verb = line.split("\\s+", 2)[0];
    String rest = line.substring(verb.length());
    switch (verb) {
      // Further host verbs go here: case "word": return word(rest);
      case "navigate":
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, rest.trim());
      case "press":
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
          if (dialog != null && dialog.isShowing() && dialog.getButton(button) != null && rest.trim().equals(String.valueOf(dialog.getButton(button).getText()))) {
            return dialog.getButton(button).performClick();
          }
        }
        throw new IllegalArgumentException("No dialog shows a button " + rest.trim());
      case "serverVersion":
        String[] version = rest.trim().split("\\s+", 2);
        standIn.setCurrentVersion(Integer.parseInt(version[0]), version[1], new File("target/app.ap_"));
        return version[0];
      default:
        return callBridge(verb, rest);
    }
  }

  /** Calls the bridge method of that name and argument count, as the page's script would. */
  private Object callBridge(String name, String argumentText) throws Exception {
    List<Object> arguments = new ArrayList<>();
    JSONTokener tokens = new JSONTokener(argumentText);
    while (tokens.nextClean() != 0) {
      tokens.back();
      arguments.add(tokens.nextValue());
    }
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

  /** Prints the scripts evaluated and the notifications posted since the last report. */
  private void report() {
    RecordingWebView page = (RecordingWebView) shadowOf(webView);
    for (String script : page.scripts) System.out.println("event: " + script);
    page.scripts.clear();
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
  }
}

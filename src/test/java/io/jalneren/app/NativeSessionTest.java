/*
 * Drives MainActivity's WebView-based sign-in, session restore and update check against
 * ServerStandIn under Robolectric. Each test launches the activity and finds its WebView. It can
 * also play a finished page load plus the web app's appReady call, and it invokes methods of the
 * OzzzNative JavaScript interface by reflection. Because the app does its HTTP work in the
 * background, await alternates sleeping and idling the main looper until the expected effect shows
 * in preferences, cookies, loaded URLs or evaluated JavaScript.
 */
package io.jalneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import io.jalneren.app.host.ServerStandIn;
import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity's sign-in, session restore and update check against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NativeSessionTest {
  /**
   * The URL the app is expected to load once a session is established or restored.
   */
  private static final String APP_PAGE = "https://webapp.example/app?native=android";
  private static ServerStandIn standIn;
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> controller;
  private WebView webView;

  @BeforeClass
  public static void startStandIn() throws Exception {
    standIn = ServerStandIn.start();
  }

  @AfterClass
  public static void stopStandIn() throws Exception {
    standIn.stop();
  }

  @Test
  public void signInCallbackStoresTokensAndSessionCookieAndReloadsThePage() throws Exception {
    launchWithPageReady();
    shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
    // The page's sign-in link; the app opens the sign-in page in the browser instead.
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://webapp.example/auth/sign-in"));
    Intent[] browser = new Intent[1];
    await(() -> (browser[0] = shadowOf(app).getNextStartedActivity()) != null);
    assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
    // No browser runs, so the sign-in URL is fetched directly with redirects off. That exposes the
    // Location header carrying the app callback and its code.
    HttpURLConnection page = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
    page.setInstanceFollowRedirects(false);
    page.setConnectTimeout(5000);
    page.setReadTimeout(5000);
    String callback = page.getHeaderField("Location");
    assertTrue(callback, callback.startsWith("ozzz://auth/callback?code="));

    // Delivers the callback as a browser would: a browsable VIEW intent sent to the running
    // activity.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)).addCategory(Intent.CATEGORY_BROWSABLE));
    // The code exchange counts as complete once the app has evaluated JavaScript mentioning
    // nativePlatform. Tokens, the session cookie and the reload are checked after that.
    await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("nativePlatform"));
    assertTrue(prefs().getString("access_token", "").length() > 0);
    assertTrue(prefs().getString("refresh_token", "").length() > 0);
    assertTrue(CookieManager.getInstance().getCookie("https://webapp.example").contains("standin_session="));
    assertEquals(APP_PAGE, shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void storedRefreshTokenRestoresTheWebSession() throws Exception {
    // Tokens issued directly by ServerStandIn seed the preferences before launch, so the restore
    // runs on startup without any sign-in.
    String refreshToken = standIn.issueTokens().getString("refresh_token");
    prefs().edit().putString("refresh_token", refreshToken).commit();
    launch();
    await(() -> APP_PAGE.equals(shadowOf(webView).getLastLoadedUrl()));
    assertTrue(CookieManager.getInstance().getCookie("https://webapp.example").contains("standin_session="));
    // The stored refresh token must have been replaced by a new one after use.
    assertNotEquals(refreshToken, prefs().getString("refresh_token", ""));
  }

  @Test
  public void refusedRefreshTokenSendsTheRestoreFailedEventAndClearsTheTokens() throws Exception {
    launchWithPageReady();
    // ServerStandIn refuses this token. The test expects the restore-failed event with
    // session_expired and an emptied refresh_token.
    prefs().edit().putString("refresh_token", "revoked").commit();
    bridge("reestablishSession");
    await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("ozzz:native-session-restore-failed"));
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("session_expired"));
    assertEquals("", prefs().getString("refresh_token", ""));
  }

  @Test
  public void updateCheckReportsTheNewerVersionAndStartsItsDownload() throws Exception {
    // A three-byte file is served as the newer APK, and version 80 is what the update state must
    // report.
    File apk = File.createTempFile("update", ".apk");
    Files.write(apk.toPath(), new byte[] {1, 2, 3});
    standIn.setCurrentVersion(80, "0.1.74-android16", apk);
    try {
      shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
      launchWithPageReady();
      bridge("checkForAndroidUpdate");
      await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
      JSONObject state = new JSONObject((String) bridge("getAndroidUpdateState"));
      assertEquals("available", state.getString("status"));
      assertEquals(80, state.getInt("currentVersionCode"));

      // Confirming the dialog moves the state to downloading and enqueues a DownloadManager
      // request whose id the state carries.
      ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      state = new JSONObject((String) bridge("getAndroidUpdateState"));
      assertEquals("downloading", state.getString("status"));
      DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE))
          .getRequest(state.getLong("downloadId"));
      assertEquals("https://webapp.example/api/android/apk", shadowOf(request).getUri().toString());
    } finally {
      // Puts ServerStandIn back to this build's own version so later tests sharing the same
      // ServerStandIn see no update.
      standIn.setCurrentVersion(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, new File("target/app.ap_"));
    }
  }

  private void launch() {
    // setup() takes the activity through its lifecycle up to resumed and visible.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    webView = findWebView(controller.get().getWindow().getDecorView());
  }

  /** The WebView reports the first page finished and the web app calls OzzzNative.appReady(). */
  private void launchWithPageReady() throws Exception {
    launch();
    WebViewClient client = shadowOf(webView).getWebViewClient();
    client.onPageStarted(webView, webView.getUrl(), null);
    client.onPageFinished(webView, webView.getUrl());
    bridge("appReady");
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Only no-argument methods can be called this way. getDeclaredMethod with setAccessible also
   * reaches non-public ones, and the method's return value is passed back.
   */
  private Object bridge(String name) throws Exception {
    Object bridge = shadowOf(webView).getJavascriptInterface("OzzzNative");
    Method method = bridge.getClass().getDeclaredMethod(name);
    method.setAccessible(true);
    return method.invoke(bridge);
  }

  private SharedPreferences prefs() {
    return app.getSharedPreferences("ozzz_native_auth", Context.MODE_PRIVATE);
  }

  /**
   * Depth-first search of the view tree; returns the first WebView found, or null.
   */
  private static WebView findWebView(View view) {
    if (view instanceof WebView) return (WebView) view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      WebView found = findWebView(((ViewGroup) view).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  /** Runs the main looper until the app's background HTTP work has led to the condition. */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Fails after 20 seconds. Each 20 ms pass idles the main looper so the posted results of
    // background work get handled.
    long deadline = System.currentTimeMillis() + 20_000L;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      Thread.sleep(20L);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}

package io.jalneren.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class MainActivity extends Activity {
  private static final int INSTALLED_VERSION_CODE = 79;
  private static final String INSTALLED_VERSION_NAME = "0.1.73-android16";
  private static final int MINIMUM_VERSION_CODE = 80;
  private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
  private static final String UPDATE_PROMPT_VERSION_CODE = "update_prompt_version_code";
  private static final String UPDATE_PROMPT_AT = "update_prompt_at";
  private static final String WEB_BUILD_ID = "web_build_id";
  private static final String PENDING_WEB_BUILD_ID = "pending_web_build_id";
  private static final String PENDING_WEB_BUILD_AT = "pending_web_build_at";
  private static final long UPDATE_CHECK_INTERVAL_MS = 2 * 60_000L;
  private static final long UPDATE_PROMPT_COOLDOWN_MS = 30 * 60_000L;

  private WebView webView;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private volatile boolean activityResumed;
  private volatile boolean handlingAuthCallback;
  private boolean webContentReady;
  private boolean updateDownloadReceiverRegistered;
  private final Runnable updateCheckRunnable = new Runnable() {
    @Override
    public void run() {
      if (!handlingAuthCallback && webContentReady) checkForUpdate();
      scheduleUpdateChecks();
    }
  };
  private volatile long activeUpdateDownloadId = -1L;
  private volatile int activeUpdateDownloadVersionCode = 0;
  private volatile String activeUpdateDownloadUrl = "";
  private volatile String activeUpdateDownloadSha256 = "";
  private volatile String activeUpdateDownloadVersionName = "";
  private volatile String androidUpdateStateJson = "{\"status\":\"idle\"}";
  private String pendingUpdateDownloadUrl = "";
  private String pendingUpdateDownloadSha256 = "";
  private String pendingUpdateDownloadVersionName = "";
  private int pendingUpdateDownloadVersionCode = 0;

  private void scheduleUpdateChecks() {
    if (!activityResumed) return;
    mainHandler.removeCallbacks(updateCheckRunnable);
    mainHandler.postDelayed(updateCheckRunnable, UPDATE_CHECK_INTERVAL_MS);
  }

  private String normalizeWebBuildId(String value) {
    var normalized = value == null ? "" : value.trim();
    if (normalized.isEmpty()) return "";
    if (normalized.length() > 120) normalized = normalized.substring(0, 120);
    return normalized.matches("[A-Za-z0-9._-]+") ? normalized : "";
  }

  private String confirmedWebBuildId() {
    return normalizeWebBuildId(prefs().getString(WEB_BUILD_ID, ""));
  }

  private String pendingWebBuildId() {
    return normalizeWebBuildId(prefs().getString(PENDING_WEB_BUILD_ID, ""));
  }

  private void rememberPendingWebBuildReload(String buildId) {
    var normalized = normalizeWebBuildId(buildId);
    if (normalized.isEmpty()) return;
    prefs().edit()
      .putString(PENDING_WEB_BUILD_ID, normalized)
      .putLong(PENDING_WEB_BUILD_AT, System.currentTimeMillis())
      .apply();
  }

  private void clearPendingWebBuildReload(String buildId) {
    var normalized = normalizeWebBuildId(buildId);
    var pending = pendingWebBuildId();
    if (pending.isEmpty()) return;
    if (!normalized.isEmpty() && !normalized.equals(pending)) return;
    prefs().edit()
      .remove(PENDING_WEB_BUILD_ID)
      .remove(PENDING_WEB_BUILD_AT)
      .apply();
  }

  private boolean androidUpdateStateTargetsWebBuild(String status, String buildId) {
    if (!"reloading".equals(status) || buildId == null || buildId.isEmpty()) return false;
    try {
      var expected = normalizeWebBuildId(new JSONObject(androidUpdateStateJson).optString("webBuildId", ""));
      return expected.isEmpty() || buildId.equals(expected);
    } catch (Exception ignored) {
      return false;
    }
  }

  private void publishAndroidUpdateCurrentForWebBuild(String buildId, String source) {
    var state = androidUpdateState("current", source);
    try {
      state.put("updateAvailable", false)
        .put("trigger", "none")
        .put("webUpdateAvailable", false)
        .put("webBuildId", buildId);
    } catch (Exception error) {
      Log.w("OzzzAndroid", "Could not build confirmed Android update state", error);
    }
    publishAndroidUpdateState(state);
  }

  private void confirmLoadedWebBuild(String buildId, String source) {
    var normalized = normalizeWebBuildId(buildId);
    if (normalized.isEmpty()) return;
    var previous = confirmedWebBuildId();
    var pending = pendingWebBuildId();
    var editor = prefs().edit().putString(WEB_BUILD_ID, normalized);
    if (normalized.equals(pending)) editor.remove(PENDING_WEB_BUILD_ID).remove(PENDING_WEB_BUILD_AT);
    editor.apply();
    if (!normalized.equals(previous)) {
      Log.i("OzzzAndroid", "Web build confirmed " + normalized + " previous=" + previous + " source=" + source);
    }
    if (androidUpdateStateTargetsWebBuild("reloading", normalized)) {
      publishAndroidUpdateCurrentForWebBuild(normalized, source);
    }
  }

  private void dispatchPendingWebBuildReload(String reason) {
    var pending = pendingWebBuildId();
    if (pending.isEmpty()) return;
    if (pending.equals(confirmedWebBuildId())) {
      clearPendingWebBuildReload(pending);
      return;
    }
    if (webView == null || handlingAuthCallback || !webContentReady || !isAppUrl(webView.getUrl())) return;
    Log.i("OzzzAndroid", "Replaying pending web build reload target=" + pending + " reason=" + reason);
    dispatchWebEvent("ozzz:native-build-available", "{\"webBuildId\":" + JSONObject.quote(pending) + "}");
  }

  private void handleWebBuildUpdateIfNeeded(String reportedBuildId) {
    var buildId = normalizeWebBuildId(reportedBuildId);
    if (buildId.isEmpty()) return;
    var confirmed = confirmedWebBuildId();
    if (buildId.equals(confirmed)) {
      clearPendingWebBuildReload(buildId);
      return;
    }

    rememberPendingWebBuildReload(buildId);
    Log.i("OzzzAndroid", "Web build changed from " + confirmed + " to " + buildId + "; notifying WebView");
    mainHandler.post(() -> {
      if (webView == null || handlingAuthCallback) return;
      if (webContentReady && isAppUrl(webView.getUrl())) {
        dispatchWebEvent("ozzz:native-build-available", "{\"webBuildId\":" + JSONObject.quote(buildId) + "}");
        return;
      }
      showStatus("Updating Ozzz", "Loading the newest conversation surface.", true);
      webView.stopLoading();
      CookieManager.getInstance().flush();
      loadAppUrl("web_build_update", appUrlWithQueryParams(nativeAppUrl(), "webBuild", buildId, "reload", String.valueOf(System.currentTimeMillis())));
    });
  }

  private void promptForUpdateIfNeeded(int registryVersionCode, String downloadUrl, boolean required, JSONObject response) {
    if (registryVersionCode <= INSTALLED_VERSION_CODE || downloadUrl == null || downloadUrl.isEmpty()) return;
    var prefs = prefs();
    var now = System.currentTimeMillis();
    var lastPromptCode = prefs.getInt(UPDATE_PROMPT_VERSION_CODE, 0);
    var lastPromptAt = prefs.getLong(UPDATE_PROMPT_AT, 0L);
    if (!required && lastPromptCode == registryVersionCode && now - lastPromptAt < UPDATE_PROMPT_COOLDOWN_MS) return;
    var versionName = response == null ? "" : response.optString("currentVersionName", "");
    var sha256 = response == null ? "" : response.optString("sha256", "");
    prefs.edit()
      .putInt(UPDATE_PROMPT_VERSION_CODE, registryVersionCode)
      .putLong(UPDATE_PROMPT_AT, now)
      .apply();
    mainHandler.post(() -> {
      if (!activityResumed || isFinishing()) return;
      hideStatus();
      new AlertDialog.Builder(this)
        .setTitle("Update ready")
        .setMessage("Install the newest Android build to keep voice, sign-in, and reload behavior current.")
        .setPositiveButton("Install update", (dialog, which) -> openUpdateDownload(downloadUrl, versionName, registryVersionCode, sha256))
        .setNegativeButton("Not now", null)
        .show();
    });
  }

  private JSONObject androidUpdateState(String status, String source) {
    try {
      return new JSONObject()
        .put("status", status)
        .put("source", source == null ? "" : source)
        .put("installedVersionCode", INSTALLED_VERSION_CODE)
        .put("installedVersionName", INSTALLED_VERSION_NAME)
        .put("packageName", "io.jalneren.app")
        .put("checkedAt", System.currentTimeMillis());
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

  private JSONObject androidUpdateStateFromResponse(JSONObject response, String status, String source) {
    var state = androidUpdateState(status, source);
    if (response == null) return state;
    try {
      state.put("updateAvailable", response.optBoolean("updateAvailable", false))
        .put("trigger", response.optString("trigger", "none"))
        .put("webUpdateAvailable", response.optBoolean("webUpdateAvailable", false))
        .put("webBuildId", response.optString("webBuildId", ""))
        .put("channel", response.optString("channel", "standard"))
        .put("label", response.optString("label", "Android"))
        .put("currentVersionCode", response.optInt("currentVersionCode", 0))
        .put("currentVersionName", response.optString("currentVersionName", ""))
        .put("downloadUrl", response.optString("downloadUrl", ""))
        .put("sha256", response.optString("sha256", ""));
    } catch (Exception error) {
      Log.w("OzzzAndroid", "Could not build Android update state", error);
    }
    return state;
  }

  private void publishAndroidUpdateErrorState(String source, String message) {
    var state = androidUpdateState("error", source);
    try {
      state.put("message", message == null ? "Android update failed" : message);
    } catch (Exception error) {
      Log.w("OzzzAndroid", "Could not build Android update error state", error);
    }
    publishAndroidUpdateState(state);
  }

  private void publishAndroidUpdateState(JSONObject state) {
    var json = state == null ? "{\"status\":\"idle\"}" : state.toString();
    androidUpdateStateJson = json;
    mainHandler.post(() -> dispatchWebEvent("ozzz:android-update-status", json));
  }

  private void openUpdateDownload(String downloadUrl, String versionName, int versionCode, String sha256) {
    mainHandler.post(() -> startUpdateDownload(downloadUrl, versionName, versionCode, sha256));
  }

  private void startUpdateDownload(String downloadUrl, String versionName, int versionCode, String sha256) {
    if (downloadUrl == null || downloadUrl.isEmpty()) {
      publishAndroidUpdateErrorState("download", "Update download URL was missing");
      showProblem("Update download is missing.");
      return;
    }
    if (!canInstallDownloadedPackages()) {
      promptForInstallPermission(downloadUrl, versionName, versionCode, sha256);
      return;
    }
    var downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    if (downloadManager == null) {
      publishAndroidUpdateErrorState("download", "Android Download Manager was unavailable");
      showProblem("Android Download Manager is unavailable.");
      return;
    }
    try {
      var uri = Uri.parse(downloadUrl);
      var fileName = updateDownloadFileName(downloadUrl, versionCode);
      var request = new DownloadManager.Request(uri)
        .setTitle("Ozzz update")
        .setDescription(versionName == null || versionName.isEmpty() ? "Downloading newest Android build." : "Downloading Ozzz " + versionName + ".")
        .setMimeType(APK_MIME_TYPE)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setAllowedOverMetered(true)
        .setAllowedOverRoaming(true)
        .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
      var downloadId = downloadManager.enqueue(request);
      activeUpdateDownloadId = downloadId;
      activeUpdateDownloadUrl = downloadUrl;
      activeUpdateDownloadSha256 = sha256 == null ? "" : sha256;
      activeUpdateDownloadVersionName = versionName == null ? "" : versionName;
      activeUpdateDownloadVersionCode = versionCode;
      var state = androidUpdateState("downloading", "download");
      state.put("downloadId", downloadId)
        .put("downloadUrl", downloadUrl)
        .put("currentVersionName", activeUpdateDownloadVersionName)
        .put("currentVersionCode", activeUpdateDownloadVersionCode);
      publishAndroidUpdateState(state);
      showProblem("Downloading Ozzz update...");
    } catch (Exception error) {
      Log.e("OzzzAndroid", "Could not start Android update download", error);
      publishAndroidUpdateErrorState("download", "Could not start Android update download");
      showProblem("Could not start update download.");
    }
  }

  private boolean canInstallDownloadedPackages() {
    return getPackageManager().canRequestPackageInstalls();
  }

  private void promptForInstallPermission(String downloadUrl, String versionName, int versionCode, String sha256) {
    pendingUpdateDownloadUrl = downloadUrl == null ? "" : downloadUrl;
    pendingUpdateDownloadVersionName = versionName == null ? "" : versionName;
    pendingUpdateDownloadVersionCode = versionCode;
    pendingUpdateDownloadSha256 = sha256 == null ? "" : sha256;
    publishAndroidUpdateState(androidUpdateState("permission_required", "download"));
    if (!activityResumed || isFinishing()) return;
    new AlertDialog.Builder(this)
      .setTitle("Allow Ozzz updates")
      .setMessage("Android needs permission before Ozzz can open the downloaded update installer.")
      .setPositiveButton("Allow installs", (dialog, which) -> openInstallPermissionSettings())
      .setNegativeButton("Not now", (dialog, which) -> clearPendingUpdateDownload())
      .show();
  }

  private void openInstallPermissionSettings() {
    try {
      var intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
      startActivity(intent);
    } catch (Exception error) {
      Log.w("OzzzAndroid", "Could not open unknown app source settings", error);
      try {
        startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
      } catch (Exception fallbackError) {
        Log.e("OzzzAndroid", "Could not open Android security settings", fallbackError);
        showProblem("Open Android settings to allow Ozzz updates.");
      }
    }
  }

  private void maybeContinuePendingUpdateDownload() {
    if (pendingUpdateDownloadUrl == null || pendingUpdateDownloadUrl.isEmpty()) return;
    if (!canInstallDownloadedPackages()) return;
    var downloadUrl = pendingUpdateDownloadUrl;
    var versionName = pendingUpdateDownloadVersionName;
    var versionCode = pendingUpdateDownloadVersionCode;
    var sha256 = pendingUpdateDownloadSha256;
    clearPendingUpdateDownload();
    startUpdateDownload(downloadUrl, versionName, versionCode, sha256);
  }

  private void clearPendingUpdateDownload() {
    pendingUpdateDownloadUrl = "";
    pendingUpdateDownloadVersionName = "";
    pendingUpdateDownloadSha256 = "";
    pendingUpdateDownloadVersionCode = 0;
  }

  private String updateDownloadFileName(String downloadUrl, int versionCode) {
    String fallback;
    try {
      fallback = Uri.parse(downloadUrl).getLastPathSegment();
    } catch (Exception ignored) {
      fallback = "";
    }
    if (fallback == null || fallback.trim().isEmpty()) {
      fallback = "ozzz-android-update-" + Math.max(versionCode, MINIMUM_VERSION_CODE) + ".apk";
    }
    var safeName = fallback.replaceAll("[^A-Za-z0-9._-]", "-");
    if (!safeName.toLowerCase().endsWith(".apk")) safeName += ".apk";
    var dotAt = safeName.toLowerCase().lastIndexOf(".apk");
    var prefix = safeName.substring(0, dotAt);
    var suffix = safeName.substring(dotAt);
    // Timestamp keeps each download's file name unique.
    var uniqueSuffix = "-" + System.currentTimeMillis();
    return prefix + uniqueSuffix + suffix;
  }

  private void handleUpdateDownloadCompleted(long downloadId) {
    executor.execute(() -> {
      try {
        var downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (downloadManager == null) throw new IllegalStateException("Android Download Manager was unavailable.");
        var status = queryDownloadStatus(downloadManager, downloadId);
        if (status != DownloadManager.STATUS_SUCCESSFUL) throw new IllegalStateException("Download status " + status);
        var uri = downloadManager.getUriForDownloadedFile(downloadId);
        if (uri == null) throw new IllegalStateException("Downloaded APK URI was unavailable.");
        if (!verifyDownloadedApkSha256(uri, activeUpdateDownloadSha256)) {
          throw new IllegalStateException("Downloaded APK checksum did not match.");
        }
        var state = androidUpdateState("installing", "download");
        state.put("downloadId", downloadId)
          .put("currentVersionName", activeUpdateDownloadVersionName)
          .put("currentVersionCode", activeUpdateDownloadVersionCode);
        publishAndroidUpdateState(state);
        mainHandler.post(() -> launchUpdateInstaller(uri));
      } catch (Exception error) {
        Log.e("OzzzAndroid", "Android update download failed", error);
        publishAndroidUpdateErrorState("download", "Downloaded update could not be installed");
        showProblem("Downloaded update could not be installed.");
      } finally {
        activeUpdateDownloadId = -1L;
      }
    });
  }

  private int queryDownloadStatus(DownloadManager downloadManager, long downloadId) {
    var query = new DownloadManager.Query().setFilterById(downloadId);
    try (Cursor cursor = downloadManager.query(query)) {
      if (cursor != null && cursor.moveToFirst()) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
      }
    } catch (Exception error) {
      Log.w("OzzzAndroid", "Could not query update download status", error);
    }
    return -1;
  }

  private boolean verifyDownloadedApkSha256(Uri uri, String expectedSha256) {
    var expected = expectedSha256 == null ? "" : expectedSha256.trim().toLowerCase();
    if (expected.isEmpty()) return true;
    try (InputStream input = getContentResolver().openInputStream(uri)) {
      if (input == null) return false;
      var digest = MessageDigest.getInstance("SHA-256");
      var buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) > 0) {
        digest.update(buffer, 0, read);
      }
      return expected.equals(bytesToHex(digest.digest()));
    } catch (Exception error) {
      Log.w("OzzzAndroid", "Could not verify Android update APK checksum", error);
      return false;
    }
  }

  private String bytesToHex(byte[] bytes) {
    var output = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      var text = Integer.toHexString(value & 0xff);
      if (text.length() == 1) output.append('0');
      output.append(text);
    }
    return output.toString();
  }

  private void launchUpdateInstaller(Uri uri) {
    try {
      var install = new Intent(Intent.ACTION_VIEW);
      install.setDataAndType(uri, APK_MIME_TYPE);
      install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(install);
    } catch (Exception error) {
      Log.e("OzzzAndroid", "Could not open Android update installer", error);
      publishAndroidUpdateErrorState("install", "Could not open Android update installer");
      showProblem("Could not open update installer.");
    }
  }

  private void registerUpdateDownloadReceiver() {
    if (updateDownloadReceiverRegistered) return;
    var filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    registerReceiver(updateDownloadReceiver, filter, RECEIVER_NOT_EXPORTED);
    updateDownloadReceiverRegistered = true;
  }

  private void unregisterUpdateDownloadReceiver() {
    if (!updateDownloadReceiverRegistered) return;
    try {
      unregisterReceiver(updateDownloadReceiver);
    } catch (Exception error) {
      Log.w("OzzzAndroid", "Could not unregister update download receiver", error);
    }
    updateDownloadReceiverRegistered = false;
  }

}

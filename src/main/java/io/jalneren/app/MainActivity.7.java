package io.jalneren.app;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private volatile boolean assistantLaunchMode;
    private volatile boolean checkingForUpdate;
    private volatile boolean establishingWebSession;
    private volatile boolean handlingAuthCallback;
    private boolean pendingAssistantLaunch;
    private boolean wakeWordSetupRequested;
    private boolean webContentReady;
    private WebView webView;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String exchangingAuthCode = "";
    private String lastHandledAuthCode = "";
    private long lastHandledAuthCodeAt = 0L;
    private int mainFrameRetryCount = 0;
    private volatile String androidUpdateStateJson = "{\"status\":\"idle\"}";
    private String pendingAssistantLaunchSource = "";

    private void handleAuthCallback(Uri uri) {
        Log.i("OzzzAndroid", "Handling native auth callback");
        String error = uri.getQueryParameter("error");
        // An error parameter wins over any code in the same callback.
        if (error != null && !error.isEmpty()) {
            handlingAuthCallback = false;
            clearAuthTransaction();
            hideStatus();
            showProblem("Sign-in was cancelled.");
            loadAppUrl("auth_cancelled", nativeAppUrl());
            return;
        }
        String code = uri.getQueryParameter("code");
        String incomingState = uri.getQueryParameter("state");
        // This check runs before handlingAuthCallback is set and before any status is shown, so a
        // repeated delivery of the same callback leaves the running exchange and its screen
        // untouched.
        if (isDuplicateAuthCodeCallback(code)) {
            Log.i("OzzzAndroid", "Ignoring duplicate native auth callback");
            return;
        }
        handlingAuthCallback = true;
        showStatus("Finishing sign-in", "Returning to your conversation.", true);
        String expectedState = prefs().getString("auth_state", "");
        String codeVerifier = prefs().getString("code_verifier", "");
        if (code == null || code.isEmpty() || codeVerifier == null || codeVerifier.isEmpty()) {
            handlingAuthCallback = false;
            clearAuthTransaction();
            hideStatus();
            showProblem("Sign-in did not return a valid code.");
            loadAppUrl("auth_invalid_code", nativeAppUrl());
            return;
        }
        // State is compared only when a state was stored. An empty stored state skips the check,
        // while a null incoming state against a stored one fails.
        if (expectedState != null && !expectedState.isEmpty() && !expectedState.equals(incomingState)) {
            handlingAuthCallback = false;
            clearAuthTransaction();
            hideStatus();
            showProblem("Sign-in state did not match.");
            loadAppUrl("auth_state_mismatch", nativeAppUrl());
            return;
        }
        // The code is marked before the exchange is queued, so a second callback with this code
        // that arrives meanwhile is rejected.
        markAuthCodeExchangeStarted(code);
        exchangeCodeForTokens(code, codeVerifier);
    }

    private void exchangeCodeForTokens(String code, String codeVerifier) {
        showStatus("Finishing sign-in", "Securing the app session.", true);
        // The single-thread executor runs token exchange, session restore and update checks one at
        // a time, in the order they were submitted.
        executor.execute(() -> {
            try {
                JSONObject exchanged = postJson("https://service.example/api/auth/native/token", new JSONObject()
                    .put("code", code)
                    .put("code_verifier", codeVerifier));
                saveTokens(exchanged.getString("access_token"), exchanged.getString("refresh_token"));
                // With a transfer token the cookies are installed here. Without one,
                // establishWebSession(true) gets a transfer token using the refresh token just
                // saved.
                if (exchanged.has("session_transfer_token")) {
                    String transferToken = exchanged.getString("session_transfer_token");
                    List<String> setCookies = fetchSetCookies("https://service.example/api/auth/native/establish?token=" + Uri.encode(transferToken));
                    // A response with no Set-Cookie headers counts as failure. The catch block
                    // then clears the tokens saved above.
                    if (setCookies.isEmpty()) {
                        throw new IllegalStateException("Native session cookie missing.");
                    }
                    NativeAssistantClient.rememberSessionCookies(prefs(), setCookies);
                    // Recording the time restarts the eight-minute window checked by
                    // nativeSessionRestoreRequired.
                    prefs().edit().putLong("last_session_established_at", System.currentTimeMillis()).apply();
                    clearAuthTransaction();
                    // The code is marked finished only after the cookies are stored, so duplicates
                    // stay ignored for the whole exchange.
                    markAuthCodeExchangeFinished(code, true);
                    handlingAuthCallback = false;
                    // Cookies go to CookieManager on the main thread and are flushed before
                    // navigation, so the page load carries them.
                    mainHandler.post(() -> {
                        CookieManager cookieManager = CookieManager.getInstance();
                        for (String setCookie : setCookies) {
                            cookieManager.setCookie("https://service.example", setCookie);
                        }
                        cookieManager.flush();
                        loadAppUrl("auth_signed_in", nativeAppUrl());
                    });
                    return;
                }
                clearAuthTransaction();
                markAuthCodeExchangeFinished(code, true);
                handlingAuthCallback = false;
                // Passing true forces navigation to the return URL once cookies are set, even if
                // an app page is already showing.
                establishWebSession(true);
            } catch (Exception e) {
                // On failure only the in-flight mark is cleared, so the same code is not treated
                // as a duplicate afterwards.
                markAuthCodeExchangeFinished(code, false);
                handlingAuthCallback = false;
                clearTokens();
                mainHandler.post(() -> showStatus(
                    "Sign-in needs attention",
                    "The secure browser sign-in did not connect back to Ozzz. Your conversation is still here; try signing in again.",
                    false
                ));
                showProblem("Sign-in did not finish.");
                mainHandler.post(() -> loadAppUrl("auth_exchange_failed", nativeAppUrl()));
            }
        });
    }

    /**
     * A code counts as a duplicate while its exchange is in flight, or for 120000 ms (two minutes)
     * after it succeeded. A null or empty code is never a duplicate, so it reaches the
     * invalid-code branch instead. A failed exchange does not set lastHandledAuthCode, so the same
     * callback can be tried again.
     */
    private synchronized boolean isDuplicateAuthCodeCallback(String code) {
        if (code == null || code.isEmpty()) return false;
        long now = System.currentTimeMillis();
        if (code.equals(exchangingAuthCode)) {
            return true;
        }
        return code.equals(lastHandledAuthCode)
            && now - lastHandledAuthCodeAt < 120000L;
    }

    private synchronized void markAuthCodeExchangeStarted(String code) {
        exchangingAuthCode = code == null ? "" : code;
    }

    private synchronized void markAuthCodeExchangeFinished(String code, boolean success) {
        if (code != null && code.equals(exchangingAuthCode)) {
            exchangingAuthCode = "";
        }
        if (success && code != null && !code.isEmpty()) {
            lastHandledAuthCode = code;
            lastHandledAuthCodeAt = System.currentTimeMillis();
        }
    }

    private void requestNotificationExpectationRuntimePermissions() {
        ArrayList<String> missing = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.RECORD_AUDIO);
        }
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!missing.isEmpty()) {
            // Both notification-expectation paths share request code 15.
            requestPermissions(missing.toArray(new String[0]), 15);
        } else {
            NotificationExpectationReadiness.setPermissionRequestPending(false);
            Toast.makeText(this, "Notification announcement permissions are granted.", Toast.LENGTH_SHORT).show();
        }
    }

    private void requestNotificationExpectationRuntimePermission(String permission) {
        if (permission == null || permission.isEmpty() || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            NotificationExpectationReadiness.setPermissionRequestPending(false); return;
        }
        // A permanently denied permission can no longer be asked for by dialog, so the matching
        // settings screen is opened instead.
        if (NotificationExpectationReadiness.permissionPermanentlyDenied(this, permission)) {
            NotificationExpectationReadiness.setPermissionRequestPending(false);
            if (Manifest.permission.POST_NOTIFICATIONS.equals(permission)) { openAppNotificationSettings(); } else { openAppPermissionSettings(); } return;
        }
        requestPermissions(new String[]{permission}, 15);
    }

    private void offerPendingNotificationAnnouncement(boolean userVisible) {
        // Nothing happens when no announcement is queued. If delivery fails to start, the
        // announcement stays queued.
        if (NotificationExpectationStore.get(this).getNextPending() == null) return;
        try { AnnouncementSessionService.requestDelivery(this, userVisible); }
        catch (RuntimeException error) { Log.w("OzzzAndroid", "Pending notification announcement remains queued", error); }
    }

    private boolean notificationListenerEnabled() {
        return NotificationExpectationReadiness.notificationListenerEnabled(this);
    }

    private void maybeOpenNotificationListenerSettings() {
        if (notificationListenerEnabled()) return;
        long now = System.currentTimeMillis();
        long last = prefs().getLong("notification_listener_prompt_at", 0);
        // Prompt at most once a day.
        if (now - last < 86400000L) return;
        // The timestamp is saved before settings open, so even if no settings screen opens, the
        // next prompt waits a full day.
        prefs().edit().putLong("notification_listener_prompt_at", now).apply();
        Toast.makeText(this, "Enable Ozzz notification access so it can watch for this update.", Toast.LENGTH_LONG).show();
        openNotificationListenerSettingsScreen();
    }

    private void openNotificationListenerSettingsScreen() {
        try {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        } catch (RuntimeException error) {
            try { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
            catch (RuntimeException fallback) { Log.w("OzzzAndroid", "Could not open notification access settings", fallback); showProblem("Open Android Settings, then Notifications, Special app access, Notification access, and enable Ozzz."); }
        }
    }

    private String assistantRoleStateJson() {
        try {
            RoleManager roleManager = getSystemService(RoleManager.class);
            // When the role manager is missing or the role is unavailable, selected is false and
            // isRoleHeld is not called.
            boolean available = roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_ASSISTANT);
            boolean selected = available && roleManager.isRoleHeld(RoleManager.ROLE_ASSISTANT);
            return new JSONObject().put("available", available).put("selected", selected).put("packageName", getPackageName()).toString();
        } catch (Exception error) {
            Log.w("OzzzAndroid", "Could not read assistant role state", error);
            return "{\"available\":false,\"selected\":false}";
        }
    }

    private void openAssistantRoleSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS));
        } catch (Exception first) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
            } catch (Exception second) {
                Log.e("OzzzAndroid", "Could not open assistant settings", second);
                showProblem("Open Android Settings, then Apps, Default apps, Digital assistant app.");
            }
        }
    }

    private void openAssistantRoleSetup() {
        openAssistantRoleSettings();
    }

    /**
     * The steps are checked in order: enabled, assistant role, microphone, notifications. Each
     * unmet step publishes the current state and stops. Only a call made after a permission result
     * goes on to prompt for that step.
     */
    private void continueWakeWordEnableSetup(boolean afterPermissionRequest) {
        if (!RealtimeCallService.isWakeWordEnabled(this)) {
            wakeWordSetupRequested = false;
            dispatchWakeWordState();
            return;
        }
        if (!RealtimeCallService.isOzzzSelectedAssistant(this)) {
            dispatchWakeWordState();
            if (afterPermissionRequest && wakeWordSetupRequested) {
                openAssistantRoleSettings();
            }
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            dispatchWakeWordState();
            if (afterPermissionRequest) {
                // Request codes 17 and 18 tell microphone results apart from notification results.
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 17);
            }
            return;
        }
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            dispatchWakeWordState();
            if (afterPermissionRequest) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 18);
            }
            return;
        }
        // The flag is cleared before the start attempt, so a failed start does not reopen
        // assistant settings on a later call.
        wakeWordSetupRequested = false;
        try {
            startForegroundService(RealtimeCallService.reconcileWakeWordIntent(this));
        } catch (RuntimeException error) {
            Log.e("OzzzAndroid", "Could not enable local wake-word listening", error);
            showProblem("Android could not start wake-word listening.");
        }
        dispatchWakeWordState();
    }

    private void stopWakeWordListening() {
        try {
            startService(RealtimeCallService.reconcileWakeWordIntent(this));
        } catch (RuntimeException error) {
            Log.w("OzzzAndroid", "Could not send wake-word disable action", error);
            // If the action cannot be delivered, the service is stopped outright.
            stopService(new Intent(this, RealtimeCallService.class));
        }
        dispatchWakeWordState();
    }

    private void dispatchWakeWordState() {
        dispatchWebEvent("ozzz:native-wake-word-state", RealtimeCallService.currentWakeWordStateJson(this));
    }

    private void repairWakeWordNotificationDisclosure() {
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Marking setup as requested lets a later continueWakeWordEnableSetup(true) open
            // assistant settings.
            wakeWordSetupRequested = true;
            openAppNotificationSettings();
            return;
        }
        try {
            startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, "ozzz_wake_word"));
        } catch (RuntimeException error) {
            Log.w("OzzzAndroid", "Could not open wake-word notification channel settings", error);
            openAppNotificationSettings();
        }
    }

    private void openAppNotificationSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        } catch (RuntimeException error) {
            Log.w("OzzzAndroid", "Could not open app notification settings", error);
            openAppPermissionSettings();
        }
    }

    private void openAppPermissionSettings() {
        try {
            Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())
            );
            startActivity(intent);
        } catch (RuntimeException error) {
            Log.w("OzzzAndroid", "Could not open app permission settings", error);
            showProblem("Open Android Settings, then Apps, Ozzz, Permissions, and allow Microphone.");
        }
    }

    private boolean hasStoredNativeSession() {
        String refreshToken = prefs().getString("refresh_token", "");
        return refreshToken != null && !refreshToken.isEmpty();
    }

    /**
     * This returns false when no refresh token is stored. A missing timestamp reads as 0, so a
     * session never established always needs a restore.
     */
    private boolean nativeSessionRestoreRequired() {
        if (!hasStoredNativeSession()) {
            return false;
        }
        long lastEstablishedAt = prefs().getLong("last_session_established_at", 0);
        // Restore once the web session is at least eight minutes old.
        return System.currentTimeMillis() - lastEstablishedAt >= 480000L;
    }

    private void maybeRestoreNativeSession() {
        // Nothing starts while a restore or a sign-in callback is in progress, so the two cannot
        // race.
        if (!hasStoredNativeSession() || establishingWebSession || handlingAuthCallback) {
            return;
        }
        if (nativeSessionRestoreRequired()) {
            establishWebSession();
        }
    }

    private void dispatchWebEvent(String eventName, String detailJson) {
        // Events sent before the page is ready are dropped, not queued.
        if (webView == null || !webContentReady) {
            return;
        }
        // detailJson is inserted raw as a JavaScript object literal, so it must be valid JSON;
        // null or empty becomes {}. The event name is quoted, and errors thrown by page handlers
        // are swallowed by the try/catch.
        String detail = detailJson == null || detailJson.isEmpty() ? "{}" : detailJson;
        webView.evaluateJavascript(
            "try{window.dispatchEvent(new CustomEvent(" +
                JSONObject.quote(eventName) +
                ",{detail:" +
                detail +
                "}));}catch(e){}",
            null
        );
    }

    private String sessionRestoreTargetUrl() {
        // A pending assistant launch takes priority over the page currently shown.
        if (assistantLaunchMode && pendingAssistantLaunch) {
            return nativeAssistantAppUrl(pendingAssistantLaunchSource);
        }
        String currentUrl = webView == null ? "" : webView.getUrl();
        // Sign-in pages and native auth endpoints are never used as return targets, so a restore
        // does not land back on sign-in.
        return isAppUrl(currentUrl)
            && !isAppPath(currentUrl, "/auth/")
            && !isAppPath(currentUrl, "/api/auth/native/")
            ? stripNativeStateFromAppUrl(currentUrl)
            : nativeAppUrl();
    }

    private void establishWebSession() {
        establishWebSession(false, false);
    }

    private void establishWebSession(boolean authenticatedNavigation) {
        establishWebSession(authenticatedNavigation, true);
    }

    /**
     * establishingWebSession is set on the calling thread before work is queued and cleared on
     * every exit path of the worker, so only one restore runs at a time.
     */
    private void establishWebSession(boolean authenticatedNavigation, boolean allowSignInPrompts) {
        if (establishingWebSession) {
            return;
        }
        establishingWebSession = true;
        // The return URL is captured now, while the WebView can be read on this thread, before the
        // page can change.
        String returnUrl = sessionRestoreTargetUrl();
        if (authenticatedNavigation || !webContentReady || handlingAuthCallback) {
            showStatus("Restoring session", "Reconnecting to your saved context.", true);
        }
        executor.execute(() -> {
            SharedPreferences prefs = prefs();
            String accessToken = prefs.getString("access_token", "");
            String refreshToken = prefs().getString("refresh_token", "");
            if (refreshToken == null || refreshToken.isEmpty()) {
                establishingWebSession = false;
                mainHandler.post(() -> loadAppUrl("session_missing_refresh", nativeAppUrl()));
                return;
            }
            try {
                JSONObject refreshed = postJson(
                    "https://service.example/api/auth/native/session-transfer",
                    new JSONObject()
                        .put("access_token", accessToken == null ? "" : accessToken)
                        .put("refresh_token", refreshToken)
                );
                // Tokens are replaced only when both arrive; otherwise the stored pair is kept.
                if (refreshed.has("access_token") && refreshed.has("refresh_token")) {
                    saveTokens(refreshed.getString("access_token"), refreshed.getString("refresh_token"));
                }
                // getString throws when session_transfer_token is absent, which sends this case to
                // the catch block.
                List<String> setCookies = fetchSetCookies("https://service.example/api/auth/native/establish?token=" + Uri.encode(refreshed.getString("session_transfer_token")));
                if (setCookies.isEmpty()) {
                    throw new IllegalStateException("Native session cookie missing.");
                }
                NativeAssistantClient.rememberSessionCookies(prefs(), setCookies);
                prefs().edit().putLong("last_session_established_at", System.currentTimeMillis()).apply();
                establishingWebSession = false;
                mainHandler.post(() -> {
                    CookieManager cookieManager = CookieManager.getInstance();
                    for (String setCookie : setCookies) {
                        cookieManager.setCookie("https://service.example", setCookie);
                    }
                    cookieManager.flush();
                    String currentUrl = webView == null ? "" : webView.getUrl();
                    // The page is reloaded only when navigation is forced or the current page is
                    // not a usable app page. Otherwise the page stays, keeping its in-page state,
                    // and is told about the restore by an event.
                    if (authenticatedNavigation ||
                        !webContentReady ||
                        !isAppUrl(currentUrl) ||
                        isAppPath(currentUrl, "/auth/") ||
                        isAppPath(currentUrl, "/api/auth/native/")) {
                        loadAppUrl("session_restored", returnUrl);
                        return;
                    }
                    hideStatus();
                    dispatchWebEvent("ozzz:native-session-restored", "{\"reason\":\"session_restored\"}");
                });
            } catch (Exception e) {
                establishingWebSession = false;
                // Only an expired session clears the tokens. Other failures keep them so a later
                // restore can retry.
                if (isSessionExpiredError(e)) {
                    clearTokens();
                    mainHandler.post(() -> {
                        dispatchWebEvent(
                            "ozzz:native-session-restore-failed",
                            "{\"code\":\"session_expired\",\"reason\":\"session_transfer\"}"
                        );
                        // A silent restore, started through establishWebSession() with no
                        // arguments, hides the status instead of asking the user to sign in.
                        if (allowSignInPrompts) {
                            showStatus(
                                "Sign in again",
                                "Your account session expired. Sign in again to restore saved conversations and balance.",
                                false
                            );
                            showProblem("Sign in again to restore your account.");
                        } else {
                            hideStatus();
                        }
                        String currentUrl = webView == null ? "" : webView.getUrl();
                        if (!webContentReady || !isAppUrl(currentUrl) || isWebViewErrorUrl(currentUrl)) {
                            loadAppUrl("session_expired", returnUrl);
                        }
                    });
                    return;
                }
                Log.w("OzzzAndroid", "Could not restore native web session", e);
                mainHandler.post(() -> {
                    String currentUrl = webView == null ? "" : webView.getUrl();
                    // If a working app page is already shown, a failed restore stays silent.
                    if (webContentReady && isAppUrl(currentUrl) && !isWebViewErrorUrl(currentUrl)) {
                        hideStatus();
                        return;
                    }
                    showStatus(
                        "Still offline",
                        "Could not refresh your saved session. Check the connection and reopen Ozzz.",
                        false
                    );
                    // The retry count is reset so this failure starts with a full set of retries.
                    mainFrameRetryCount = 0;
                    scheduleMainFrameRetry("Reconnecting", "Network lookup failed. Reopening Ozzz.", returnUrl);
                });
            }
        });
    }

    private void checkForUpdate() {
        requestAndroidUpdateCheck(false, "auto");
    }

    private String requestAndroidUpdateCheck(boolean showFeedback, String trigger) {
        // A second request while one is running is not queued; it republishes "checking" and
        // returns the current state.
        if (checkingForUpdate) {
            publishAndroidUpdateState(androidUpdateState("checking", trigger));
            if (showFeedback) showProblem("Already checking for an Android update.");
            return androidUpdateStateJson;
        }
        checkingForUpdate = true;
        publishAndroidUpdateState(androidUpdateState("checking", trigger));
        if (showFeedback) showProblem("Checking for Android update...");
        executor.execute(() -> {
            try {
                JSONObject response = getJson(appUrlWithQueryParams(
                    "https://service.example/api/android/update-check",
                    "versionCode", String.valueOf(79),
                    "versionName", "0.1.73-android16",
                    "packageName", "io.jalneren.app",
                    "webBuildId", confirmedWebBuildId()
                ));
                boolean updateAvailable = response.optBoolean("updateAvailable", false);
                boolean shouldReloadWeb = response.optBoolean("webUpdateAvailable", false) ||
                    "reload_web".equals(response.optString("trigger", ""));
                // An app update takes precedence, so a web reload in the same response is not
                // acted on.
                if (updateAvailable) {
                    int currentVersionCode = response.optInt("currentVersionCode", 0);
                    // The default download URL is used when the response has none.
                    String downloadUrl = response.optString("downloadUrl", "https://service.example/api/android/apk");
                    publishAndroidUpdateState(androidUpdateStateFromResponse(response, "available", trigger));
                    promptForUpdateIfNeeded(currentVersionCode, downloadUrl, showFeedback, response);
                    return;
                }
                // When no reload is needed, any pending web-build reload is cleared.
                if (shouldReloadWeb) {
                    handleWebBuildUpdateIfNeeded(response.optString("webBuildId", ""));
                } else {
                    clearPendingWebBuildReload(response.optString("webBuildId", ""));
                }
                publishAndroidUpdateState(androidUpdateStateFromResponse(
                    response,
                    shouldReloadWeb ? "reloading" : "current",
                    trigger
                ));
                if (showFeedback) showProblem(shouldReloadWeb ? "Updating Ozzz..." : "Ozzz is up to date.");
            } catch (Exception e) {
                Log.w("OzzzAndroid", "Android update check failed", e);
                publishAndroidUpdateErrorState(trigger, "Android update check failed");
                if (showFeedback) showProblem("Could not check for an Android update.");
            } finally {
                // The flag is cleared on every path, including the early return for an available
                // update.
                checkingForUpdate = false;
            }
        });
        // This is the state at call time. The worker publishes the result later.
        return androidUpdateStateJson;
    }

}

package io.jalneren.app;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WebView webView;
    private FrameLayout statusOverlay;
    private LinearLayout statusPanel;
    private TextView statusTitle;
    private TextView statusBody;
    private ProgressBar statusProgress;
    private boolean statusVisible;
    private boolean statusBusy;
    private String statusTitleText = "";
    private String statusBodyText = "";
    private boolean webContentReady;
    private boolean webRendererNeedsRecovery;
    private int webRendererRecoveryCount;
    private boolean mainFrameErrorActive;
    private int mainFrameRetryCount = 0;
    private int lastKeyboardInsetBottom;
    private int lastKeyboardViewportHeight;
    private boolean lastKeyboardVisible;
    private int lastSafeAreaInsetTop;
    private int lastSafeAreaInsetRight;
    private int lastSafeAreaInsetBottom;
    private int lastSafeAreaInsetLeft;
    private boolean volumeButtonCaptureEnabled;
    private boolean phoneCallModeEnabled;
    private boolean screenRecordingStatusReceiverRegistered;
    private boolean wakeWordStatusReceiverRegistered;
    private boolean realtimeCallStatusReceiverRegistered;
    private long webViewGeneration;

    /**
     * volatile so that a value written on another thread is seen when appReady reads it on the
     * main thread.
     */
    private volatile String androidUpdateStateJson = "{\"status\":\"idle\"}";

    /**
     * The flag makes registering idempotent. RECEIVER_NOT_EXPORTED limits the broadcast to this
     * app.
     */
    private void registerScreenRecordingStatusReceiver() {
        if (screenRecordingStatusReceiverRegistered) return;
        IntentFilter filter = new IntentFilter("io.jalneren.app.SCREEN_RECORDING_STATUS");
        registerReceiver(screenRecordingStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        screenRecordingStatusReceiverRegistered = true;
    }

    /**
     * The flag is cleared even if unregistering throws, so a later register is not skipped.
     */
    private void unregisterScreenRecordingStatusReceiver() {
        if (!screenRecordingStatusReceiverRegistered) return;
        try {
            unregisterReceiver(screenRecordingStatusReceiver);
        } catch (Exception error) {
            Log.w("OzzzAndroid", "Could not unregister screen recording receiver", error);
        }
        screenRecordingStatusReceiverRegistered = false;
    }

    private void registerRealtimeCallStatusReceiver() {
        if (realtimeCallStatusReceiverRegistered) return;
        IntentFilter filter = new IntentFilter("io.jalneren.app.REALTIME_CALL_STATUS");
        registerReceiver(realtimeCallStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        realtimeCallStatusReceiverRegistered = true;
    }

    private void unregisterRealtimeCallStatusReceiver() {
        if (!realtimeCallStatusReceiverRegistered) return;
        try {
            unregisterReceiver(realtimeCallStatusReceiver);
        } catch (Exception error) {
            Log.w("OzzzAndroid", "Could not unregister native realtime receiver", error);
        }
        realtimeCallStatusReceiverRegistered = false;
    }

    private void registerWakeWordStatusReceiver() {
        if (wakeWordStatusReceiverRegistered) return;
        IntentFilter filter = new IntentFilter("io.jalneren.app.WAKE_WORD_STATE");
        registerReceiver(wakeWordStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        wakeWordStatusReceiverRegistered = true;
    }

    private void unregisterWakeWordStatusReceiver() {
        if (!wakeWordStatusReceiverRegistered) return;
        try {
            unregisterReceiver(wakeWordStatusReceiver);
        } catch (RuntimeException error) {
            Log.w("OzzzAndroid", "Could not unregister wake-word state receiver", error);
        }
        wakeWordStatusReceiverRegistered = false;
    }

    private JSONObject getJson(String rawUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(rawUrl).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        int status = connection.getResponseCode();
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String body = readBody(stream);
        connection.disconnect();
        if (status < 200 || status >= 300) {
            // The exception message here is the raw body alone, without the "HTTP <status>" prefix
            // that postJson adds.
            throw new IllegalStateException(body);
        }
        return new JSONObject(body);
    }

    private List<String> fetchSetCookies(String rawUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(rawUrl).openConnection();
        // Redirects are not followed so that the Set-Cookie headers of the 3xx response itself can
        // be read. Only a 3xx that sets at least one cookie counts as success.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty(
            "Accept",
            "text/html,application/xhtml+xml,application/json"
        );
        int status = connection.getResponseCode();
        List<String> setCookies = null;
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                // Header names are matched case-insensitively. The null key holds the status line.
                if (entry.getKey() != null && "Set-Cookie".equalsIgnoreCase(entry.getKey())) {
                    setCookies = entry.getValue();
                    break;
                }
            }
        }
        InputStream stream = status >= 400
            ? connection.getErrorStream()
            : connection.getInputStream();
        readBody(stream);
        connection.disconnect();
        if (status < 300 || status >= 400 || setCookies == null || setCookies.isEmpty()) {
            throw new IllegalStateException("HTTP " + status + ": native session cookie was not set.");
        }
        // Returns a copy, so callers can change the list without touching the connection's header
        // map.
        return new ArrayList<>(setCookies);
    }

    private JSONObject postJson(String rawUrl, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(rawUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        // The declared length is in UTF-8 bytes, not characters, so non-ASCII text still matches
        // Content-Length.
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(payload);
        }

        int status = connection.getResponseCode();
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String responseBody = readBody(stream);
        connection.disconnect();
        if (status < 200 || status >= 300) {
            throw new IllegalStateException("HTTP " + status + ": " + responseBody);
        }
        return new JSONObject(responseBody);
    }

    /**
     * Lower-cased substring match against the exception message. A null error or null message
     * gives false.
     */
    private boolean isSessionExpiredError(Exception error) {
        String message = error == null || error.getMessage() == null
            ? ""
            : error.getMessage().toLowerCase();
        return message.contains("http 401")
            || message.contains("session_expired")
            || message.contains("session expired")
            || message.contains("native_token_expired");
    }

    /**
     * Lines are joined without separators, which keeps JSON intact. A null stream (no error body)
     * yields "".
     */
    private String readBody(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(stream, StandardCharsets.UTF_8)
        )) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    private void saveTokens(String accessToken, String refreshToken) {
        // apply() writes asynchronously. The values are visible in memory at once.
        prefs().edit()
            .putString("access_token", accessToken)
            .putString("refresh_token", refreshToken)
            .apply();
    }

    /**
     * Logging out also drops the native session cookie and any pending auth transaction values.
     */
    private void clearTokens() {
        NativeAssistantClient.clearSessionCookie(prefs());
        prefs()
            .edit()
            .remove("access_token")
            .remove("refresh_token")
            .remove("code_verifier")
            .remove("auth_state")
            .apply();
    }

    /**
     * Drops only the pending auth transaction values. Stored tokens are kept.
     */
    private void clearAuthTransaction() {
        prefs().edit()
            .remove("code_verifier")
            .remove("auth_state")
            .apply();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("ozzz_native_auth", MODE_PRIVATE);
    }

    /**
     * Posted to the main thread so it can be called from a worker thread.
     */
    private void showProblem(String message) {
        mainHandler.post(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    private void injectNativeMode(WebView view) {
        String theme = currentTheme();
        // The theme is spliced into single-quoted JavaScript strings. max-age 31536000 is 365
        // days. Storage errors are swallowed inside the page.
        String js = "try{"
            + "document.documentElement.dataset.nativePlatform='android';"
            + "sessionStorage.setItem('ozzz-native-platform','android');"
            + "document.documentElement.dataset.theme='" + theme + "';"
            + "localStorage.setItem('ozzz-theme','" + theme + "');"
            + "document.cookie='ozzz-theme=" + theme + ";path=/;max-age=31536000;samesite=lax';"
            + "}catch(e){}";
        view.evaluateJavascript(js, null);
    }

    private void showStatus(String title, String body, boolean busy) {
        mainHandler.post(() -> {
            // Prefers the full-screen overlay and falls back to the panel alone. Nothing is shown
            // until the panel exists.
            View overlay = statusPanel == null ? null : (statusOverlay != null ? statusOverlay : statusPanel);
            if (overlay == null) return;
            // Repeating an identical busy, title and body while shown is a no-op, so the overlay
            // does not flicker.
            if (statusVisible && statusBusy == busy && title.equals(statusTitleText) && body.equals(statusBodyText)) {
                return;
            }
            statusTitleText = title;
            statusBodyText = body;
            statusBusy = busy;
            overlay.bringToFront();
            statusTitle.setText(title);
            statusBody.setText(body);
            statusProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
            if (!statusVisible || overlay.getVisibility() != View.VISIBLE) {
                // Cancels any fade started by hideStatus. A cancelled animation does not run its
                // end action, so the overlay is not set to GONE right after being shown.
                overlay.animate().cancel();
                overlay.setAlpha(1f);
                overlay.setVisibility(View.VISIBLE);
            }
            statusVisible = true;
        });
    }

    private void hideStatus() {
        mainHandler.post(() -> {
            View overlay = statusPanel == null ? null : (statusOverlay != null ? statusOverlay : statusPanel);
            if (overlay == null) return;
            if (!statusVisible && overlay.getVisibility() == View.GONE) return;
            final View finalOverlay = overlay;
            overlay.animate()
                .alpha(0f)
                .setDuration(220)
                .withEndAction(() -> {
                    finalOverlay.setVisibility(View.GONE);
                    // Alpha is reset after hiding so the next show starts fully opaque.
                    finalOverlay.setAlpha(1f);
                })
                .start();
            // statusVisible is cleared at once, while the fade is still running, so a following
            // showStatus restores the overlay.
            statusVisible = false;
        });
    }

    /**
     * Falls back to "unknown" when the package, or its version, is missing or blank, or when the
     * lookup throws. shouldUseSoftwareWebViewRendering treats that as needing software rendering.
     */
    private String currentWebViewVersionName() {
        try {
            PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
            String versionName = webViewPackage == null ? null : webViewPackage.versionName;
            return versionName == null || versionName.trim().isEmpty()
                ? "unknown"
                : versionName.trim();
        } catch (RuntimeException error) {
            Log.w("OzzzAndroid", "Could not read the current WebView version", error);
            return "unknown";
        }
    }

    /**
     * Only Android 10 (Q) and earlier can use software rendering. On those, a missing, "unknown"
     * or unparseable WebView version, or a major version below 80, selects it. For example, sdk 29
     * with "79.0.3945.136" gives true, with "83.0.4103.106" gives false, and sdk 30 always gives
     * false.
     */
    static boolean shouldUseSoftwareWebViewRendering(int sdkInt, String webViewVersionName) {
        if (sdkInt > Build.VERSION_CODES.Q) return false;
        if (webViewVersionName == null || webViewVersionName.trim().isEmpty()
            || "unknown".equals(webViewVersionName)) {
            return true;
        }
        String trimmed = webViewVersionName.trim();
        int separator = trimmed.indexOf('.');
        String major = separator >= 0 ? trimmed.substring(0, separator) : trimmed;
        try {
            return Integer.parseInt(major) < 80;
        } catch (NumberFormatException ignored) {
            return true;
        }
    }

    /**
     * Converts physical pixels to CSS pixels. Negative input becomes 0, and a NaN, infinite or
     * non-positive density is treated as 1. For example, 300 px at density 2.75 gives
     * round(109.09) = 109.
     */
    static int devicePixelsToCssPixels(int pixels, float density) {
        float safeDensity = Float.isNaN(density) || Float.isInfinite(density) || density <= 0
            ? 1
            : density;
        return Math.max(0, Math.round(Math.max(0, pixels) / safeDensity));
    }

    private int cssPixels(int pixels) {
        return devicePixelsToCssPixels(pixels, getResources().getDisplayMetrics().density);
    }

    /**
     * dp to pixels. For example, 16 at density 2.75 gives 44.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * URL-safe Base64 without padding or line breaks. For example, 32 random bytes give a
     * 43-character string.
     */
    private String randomBase64Url(int byteCount) {
        byte[] bytes = new byte[byteCount];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Hashes the ASCII bytes of value. The 32-byte SHA-256 digest encodes to 43 URL-safe
     * characters without padding.
     */
    private String sha256Base64Url(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private boolean isPhoneCallRecordKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_HEADSETHOOK
            || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
            || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
            || keyCode == KeyEvent.KEYCODE_MEDIA_RECORD;
    }

    /**
     * Only connection-level failures count as retryable. Other main-frame errors are not retried.
     */
    private boolean isRetryableMainFrameError(int errorCode) {
        return errorCode == WebViewClient.ERROR_CONNECT
            || errorCode == WebViewClient.ERROR_HOST_LOOKUP
            || errorCode == WebViewClient.ERROR_TIMEOUT
            || errorCode == WebViewClient.ERROR_UNKNOWN;
    }

    private boolean isVolumeButtonKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }

    /**
     * Colors are ARGB, with the top byte as alpha. For example, 0xEE is 238/255, about 93% opaque.
     */
    private int statusPanelColor() { return 0xEE202821; }
    private int statusAmbientOneColor() { return 0x5562B8A9; }
    private int statusAmbientTwoColor() { return 0x36E0AC4E; }
    private int statusAccentColor() { return 0xFF62B8A9; }
    private int statusInkColor() { return 0xFFEEF4EF; }
    private int statusMutedColor() { return 0xFFA7B2AB; }
    private int statusLineColor() { return 0x55C7DBD2; }

    /**
     * Default delay is 0 ms. Subclasses may override it to defer stopping the assistant in the
     * background.
     */
    protected long assistantBackgroundStopDelayMs() {
        return 0L;
    }

    protected void onDeferredAssistantBackgroundStopCancelled() {
    }

    private class NativeBridge {
        private final long generation;

        NativeBridge(long generation) {
            this.generation = generation;
        }

        @JavascriptInterface
        public void appReady() {
            mainHandler.post(() -> {
                // Drops calls from a bridge whose WebView was replaced, and calls made while the
                // view is not on an app URL.
                if (generation != webViewGeneration || webView == null) return;
                if (!isAppUrl(webView.getUrl())) return;
                Log.i("OzzzAndroid", "Web app ready");
                // The ready flag and recovery and retry counters are reset before insets and state
                // events go out. Pending reloads, launches and pins are dispatched last, once the
                // page can handle them.
                webContentReady = true;
                webRendererRecoveryCount = 0;
                webRendererNeedsRecovery = false;
                cancelWebRendererRecovery();
                dispatchSafeAreaInsetsToWeb();
                dispatchKeyboardInsetsToWeb();
                mainFrameErrorActive = false;
                cancelMainFrameRetry();
                mainFrameRetryCount = 0;
                hideStatus();
                dispatchWebEvent(
                    "ozzz:native-realtime-state",
                    RealtimeCallService.currentStateJson(MainActivity.this)
                );
                dispatchWebEvent(
                    "ozzz:native-assistant-role-state",
                    assistantRoleStateJson()
                );
                dispatchWakeWordState();
                dispatchWebEvent("ozzz:android-update-status", androidUpdateStateJson);
                dispatchPendingWebBuildReload("app_ready");
                dispatchPendingAssistantLaunch("app_ready");
                dispatchPendingPicturePinOpen("app_ready");
            });
        }

        @JavascriptInterface
        public void confirmWebBuild(String buildHash) {
            mainHandler.post(() -> {
                if (generation != webViewGeneration || webView == null) return;
                if (!isAppUrl(webView.getUrl())) return;
                confirmLoadedWebBuild(buildHash, "bridge_confirm");
            });
        }

        @JavascriptInterface
        public boolean hasNativeSession() {
            return hasStoredNativeSession();
        }

        @JavascriptInterface
        public void reestablishSession() {
            mainHandler.post(() -> {
                // Without a stored native session the failure is reported to the page. The app URL
                // is reloaded only if the page never reported ready, so a working page is not
                // thrown away.
                if (!hasStoredNativeSession()) {
                    hideStatus();
                    dispatchWebEvent(
                        "ozzz:native-session-restore-failed",
                        "{\"code\":\"missing_native_session\",\"reason\":\"bridge_restore\"}"
                    );
                    if (!webContentReady) {
                        loadAppUrl("session_missing_refresh", nativeAppUrl());
                    }
                    return;
                }
                establishWebSession();
            });
        }

        @JavascriptInterface
        public String getTheme() {
            return currentTheme();
        }

        @JavascriptInterface
        public String getKeyboardInsets() {
            try {
                return new JSONObject()
                    .put("visible", lastKeyboardVisible)
                    .put("bottom", cssPixels(lastKeyboardInsetBottom))
                    .put("height", cssPixels(lastKeyboardViewportHeight))
                    .toString();
            } catch (Exception error) {
                return "{\"visible\":false,\"bottom\":0,\"height\":0}";
            }
        }

        @JavascriptInterface
        public String getSafeAreaInsets() {
            try {
                return new JSONObject()
                    .put("top", cssPixels(lastSafeAreaInsetTop))
                    .put("right", cssPixels(lastSafeAreaInsetRight))
                    .put("bottom", cssPixels(lastSafeAreaInsetBottom))
                    .put("left", cssPixels(lastSafeAreaInsetLeft))
                    .toString();
            } catch (Exception error) {
                return "{\"top\":0,\"right\":0,\"bottom\":0,\"left\":0}";
            }
        }

        @JavascriptInterface
        public String getMediaVolume() {
            try {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int stream = activePlaybackVolumeStream();
                // With an AudioManager present, max is at least 1. Without one, every field is 0.
                int max = audioManager == null ? 0 : Math.max(1, audioManager.getStreamMaxVolume(stream));
                int current = audioManager == null ? 0 : Math.max(0, audioManager.getStreamVolume(stream));
                int percent = max <= 0 ? 0 : streamVolumePercent(audioManager, stream);
                return new JSONObject()
                    .put("percent", percent)
                    .put("current", current)
                    .put("max", max)
                    .put("stream", phoneCallModeEnabled ? "voice_call" : "music")
                    .toString();
            } catch (Exception error) {
                return "{\"percent\":0,\"current\":0,\"max\":0}";
            }
        }

        @JavascriptInterface
        public void setMediaVolume(int percent) {
            mainHandler.post(() -> {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager == null) return;
                // Page input is clamped to 0..100; for example, 150 becomes 100 and -5 becomes 0.
                int clamped = Math.max(0, Math.min(100, percent));
                int stream = activePlaybackVolumeStream();
                setStreamVolumePercent(audioManager, stream, clamped);
                if (phoneCallModeEnabled) {
                    // In phone-call mode the media stream follows the same slider.
                    setStreamVolumePercent(audioManager, AudioManager.STREAM_MUSIC, clamped);
                }
            });
        }

        @JavascriptInterface
        public void setVolumeButtonCaptureEnabled(boolean enabled) {
            // Phone-call mode keeps volume-key capture on even if the page asks to turn it off.
            mainHandler.post(() -> volumeButtonCaptureEnabled = enabled || phoneCallModeEnabled);
        }

        @JavascriptInterface
        public String getPhoneCallModeState() {
            return "{\"available\":true,\"enabled\":" + phoneCallModeEnabled + "}";
        }

        @JavascriptInterface
        public void setPhoneCallModeEnabled(boolean enabled) {
            mainHandler.post(() -> MainActivity.this.setPhoneCallModeEnabled(enabled));
        }

        @JavascriptInterface
        public String getBluetoothAudioRouteState() {
            return bluetoothAudioRouteStateJson();
        }

        @JavascriptInterface
        public void setPreferBluetoothAudioEnabled(boolean enabled) {
            mainHandler.post(() -> MainActivity.this.setPreferBluetoothAudioEnabled(enabled));
        }

    }
}

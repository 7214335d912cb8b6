package io.jalneren.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Bound to the main looper so that bridge calls arriving on the background thread can hand
     * work to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Lets the newest wake-word toggle invalidate delayed work queued by an
     * older toggle.
     */
    private final AtomicLong wakeWordMenuMutationGeneration = new AtomicLong();
    /**
     * Volatile because the bridge thread reads it while other threads may replace it. Readers get
     * the latest published string without locking.
     */
    private volatile String androidUpdateStateJson = "{\"status\":\"idle\"}";
    private String pendingPicturePinConversationId = "";
    private String pendingPicturePinMessageId = "";
    private WebView webView;
    private GlyphPlaybackController glyphPlaybackController;
    private boolean wakeWordSetupRequested;

    /**
     * Methods here are called by WebView on a background bridge thread, not the UI thread.
     * Anything that touches views, starts activities or requests permissions is posted to
     * mainHandler. A returned status therefore describes the moment of the call, before the posted
     * work has run.
     */
    private class NativeBridge {
        @JavascriptInterface public String requestBluetoothAudioPermission() {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED) {
                // Request code 11 lets the permission-result callback tell this Bluetooth request
                // apart from the notification request, which uses 10.
                mainHandler.post(() -> requestPermissions(
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    11));
                return "requested";
            }
            // With the permission already held, the call mode and route state are re-applied right
            // away instead of waiting for a permission result.
            mainHandler.post(() -> {
                applyPhoneCallModeRuntime();
                dispatchBluetoothAudioRouteState();
            });
            return "granted";
        }
        @JavascriptInterface public void setTheme(String theme) {
            // Only the exact strings "dark" and "light" are stored. Null or any other value is
            // ignored and leaves the saved theme unchanged.
            if (!"dark".equals(theme) && !"light".equals(theme)) return;
            prefs().edit().putString("theme", theme).apply();
            applyNativeTheme();
        }
        @JavascriptInterface public void haptic(String type) {
            mainHandler.post(() -> {
                // The activity may have dropped its WebView before this posted work runs.
                if (webView == null) return;
                // A null cue falls through to the default keyboard-press effect, as does any
                // unrecognised cue.
                String cue = type == null ? "" : type;
                int effect;
                if ("start".equals(cue) || "stop".equals(cue)) {
                    effect = HapticFeedbackConstants.CONFIRM;
                } else if ("error".equals(cue)) {
                    effect = HapticFeedbackConstants.REJECT;
                } else if ("cancel".equals(cue)) {
                    effect = HapticFeedbackConstants.LONG_PRESS;
                } else if ("selection".equals(cue)) {
                    effect = HapticFeedbackConstants.CLOCK_TICK;
                } else {
                    effect = HapticFeedbackConstants.KEYBOARD_PRESS;
                }
                webView.performHapticFeedback(effect);
            });
        }
        @JavascriptInterface public String getNotificationPermissionState() {
            return ReminderScheduler.notificationState(MainActivity.this);
        }
        @JavascriptInterface public String requestNotificationPermission() {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) {
                mainHandler.post(() -> requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    10));
                return "requested";
            }
            return ReminderScheduler.notificationState(MainActivity.this);
        }
        @JavascriptInterface public String showPinnedPictureNotification(String optionsJson) {
            return PicturePinNotifications.show(MainActivity.this, optionsJson);
        }
        @JavascriptInterface public String cancelPinnedPictureNotification(String key) {
            return PicturePinNotifications.cancel(MainActivity.this, key);
        }
        @JavascriptInterface public String syncPinnedPictureNotifications(String payloadJson) {
            return PicturePinNotifications.syncActiveKeys(MainActivity.this, payloadJson);
        }

        /** Clears the pending picture-pin target once the page reports opening exactly that message. */
        @JavascriptInterface public String acknowledgePinnedPictureOpen(String payloadJson) {
            try {
                // A null payload is read as an empty object, so both ids become empty strings.
                JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
                String conversationId = payload.optString("conversationId", "").trim();
                String messageId = payload.optString("messageId", "").trim();
                // Both ids must equal the pending pair, and the pair must produce a non-empty
                // stable key. A pair without a usable key never clears the pending target.
                boolean matches = conversationId.equals(pendingPicturePinConversationId) &&
                    messageId.equals(pendingPicturePinMessageId) &&
                    !PicturePinNotifications.stableKey(conversationId, messageId).isEmpty();
                if (matches) {
                    pendingPicturePinConversationId = "";
                    pendingPicturePinMessageId = "";
                }
                return new JSONObject().put("acknowledged", matches).toString();
            } catch (Exception err) {
                // Malformed JSON or any other failure reports no acknowledgement and leaves the
                // pending target in place.
                return "{\"acknowledged\":false}";
            }
        }
        @JavascriptInterface public String scheduleTimerNotification(String optionsJson) {
            return ReminderScheduler.scheduleTimer(MainActivity.this, optionsJson);
        }
        @JavascriptInterface public void cancelTimerNotifications(String payloadJson) {
            mainHandler.post(() -> ReminderScheduler.cancelTimer(MainActivity.this, payloadJson));
        }
        @JavascriptInterface public String syncNotificationExpectations(String payloadJson) {
            try {
                JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
                // A null cookie becomes an empty string before it is passed on.
                String cookie = CookieManager.getInstance().getCookie("https://webapp.example");
                // A failure to refresh the analysis context is only logged. The expectation sync
                // below still runs with the original payload.
                NotificationMediaAnalysisContext.update(
                    MainActivity.this,
                    "https://webapp.example",
                    cookie == null ? "" : cookie,
                    payload.optString("visitorId", ""),
                    payload.optString("expectedAuthUserId", ""),
                    payload.optString("analyticsAccessKind", ""),
                    payload.optBoolean("analyticsTestAccess", false)
                );
            } catch (RuntimeException | JSONException err) {
                Log.w("OzzzAndroid", "Could not refresh notification media analysis context", err);
            }
            String result = NotificationExpectationStore.get(MainActivity.this)
                .syncSnapshot(payloadJson);
            // Let the announcement session catch up with the synced expectations.
            mainHandler.post(() -> AnnouncementSessionService.reconcileExpectationState(
                MainActivity.this));
            return result;
        }
        @JavascriptInterface public String getNotificationExpectationState() {
            return NotificationExpectationStore.get(MainActivity.this).getStateJson();
        }

        @JavascriptInterface public String getNotificationExpectationReadiness() {
            return NotificationExpectationReadiness.json(MainActivity.this);
        }

        @JavascriptInterface public String requestNotificationExpectationPermissions() {
            // The pending flag is set before the readiness JSON is built, so the returned state
            // already shows the request in progress.
            NotificationExpectationReadiness.setPermissionRequestPending(true);
            // A rebind is asked for only when the listener is enabled in settings but not
            // currently connected.
            if (NotificationExpectationReadiness.notificationListenerEnabled(MainActivity.this) &&
                    !OzzzNotificationListener.isListenerConnected()) {
                NotificationExpectationReadiness.requestNotificationListenerRebind(MainActivity.this);
            }
            mainHandler.post(() -> requestNotificationExpectationRuntimePermissions());
            return NotificationExpectationReadiness.json(MainActivity.this);
        }

        @JavascriptInterface public String requestNotificationExpectationMicrophonePermission() {
            NotificationExpectationReadiness.setPermissionRequestPending(true);
            mainHandler.post(() ->
                requestNotificationExpectationRuntimePermission(Manifest.permission.RECORD_AUDIO));
            return NotificationExpectationReadiness.json(MainActivity.this);
        }

        @JavascriptInterface public String requestNotificationExpectationAlertPermission() {
            NotificationExpectationReadiness.setPermissionRequestPending(true);
            mainHandler.post(() ->
                requestNotificationExpectationRuntimePermission(Manifest.permission.POST_NOTIFICATIONS));
            return NotificationExpectationReadiness.json(MainActivity.this);
        }

        @JavascriptInterface public String requestNotificationExpectationListenerRebind() {
            return NotificationExpectationReadiness.requestNotificationListenerRebind(MainActivity.this)
                ? "requested" : "unavailable";
        }

        /** Confirms only an already-waiting announcement session. */
        @JavascriptInterface public String confirmNotificationExpectationPresence() {
            return AnnouncementSessionService.confirmPresenceIfWaiting(
                "foreground_visual_attention") ? "confirmed" : "not_waiting";
        }

        @JavascriptInterface public String acknowledgeNotificationExpectation(String notificationId) {
            // A null id is passed to the store as an empty string.
            String result = NotificationExpectationStore.get(MainActivity.this)
                .acknowledge(notificationId == null ? "" : notificationId, "web_manager");
            // The announcement is dismissed only when the store actually acknowledged this id.
            // Other results leave it showing.
            if ("acknowledged".equals(result)) {
                AnnouncementSessionService.dismissAcknowledgement(
                    MainActivity.this,
                    notificationId
                );
            }
            return result;
        }

        @JavascriptInterface public String openNotificationListenerSettings() {
            mainHandler.post(() -> openNotificationListenerSettingsScreen());
            // Reports the listener state as it is at call time, while the settings screen opens
            // regardless.
            return notificationListenerEnabled() ? "enabled" : "opening";
        }

        @JavascriptInterface public String openPresenceAccessibilitySettings() {
            mainHandler.post(() -> {
                try {
                    startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                } catch (RuntimeException err) {
                    Log.w("OzzzAndroid", "Could not open accessibility settings", err);
                    showProblem("Open Android Settings, then Accessibility, and enable Ozzz presence signals.");
                }
            });
            return "opening";
        }

        @JavascriptInterface public String openPresenceAppInfo() {
            mainHandler.post(() -> {
                try {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:" + getPackageName())));
                } catch (RuntimeException err) {
                    Log.w("OzzzAndroid", "Could not open Ozzz app info", err);
                    showProblem("Open Android Settings, then Apps, Ozzz, and Allow restricted settings.");
                }
            });
            return "opening";
        }

        @JavascriptInterface public String copySensitiveNotificationAccessCommand() {
            String command = NotificationExpectationReadiness
                .sensitiveNotificationProvisioningCommand(MainActivity.this);
            // An empty command means provisioning is not offered, and nothing is copied.
            if (command.isEmpty()) return "unavailable";
            ClipboardManager clipboard =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard == null) return "unavailable";
            // The clip is set on the main thread, so "copied" is returned before the copy has
            // actually happened.
            mainHandler.post(() -> clipboard.setPrimaryClip(
                ClipData.newPlainText("Ozzz Android setup command", command)));
            return "copied";
        }

        @JavascriptInterface public String openNotificationExpectationNotificationSettings() {
            mainHandler.post(() -> {
                try {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                } catch (RuntimeException err) {
                    // Falls back to the app details screen when the per-app notification settings
                    // screen cannot be started.
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:" + getPackageName())));
                }
            });
            return "opening";
        }
        @JavascriptInterface public String openNotificationExpectationTtsSettings() {
            mainHandler.post(() -> {
                try {
                    startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
                } catch (RuntimeException err) {
                    showProblem("Open Android Settings, then Accessibility, Text-to-speech output.");
                }
            });
            return "opening";
        }
        @JavascriptInterface public String getScreenRecordingCapabilities() {
            return ScreenRecordingService.capabilitiesJson(MainActivity.this);
        }
        @JavascriptInterface public String getScreenRecordingState() {
            return ScreenRecordingService.currentStateJson(MainActivity.this);
        }
        @JavascriptInterface public String startScreenRecording(String optionsJson) {
            mainHandler.post(() -> requestNativeScreenRecordingStart(optionsJson));
            return ScreenRecordingService.currentStateJson(MainActivity.this);
        }
        @JavascriptInterface public String stopScreenRecording() {
            mainHandler.post(() -> stopNativeScreenRecording("bridge"));
            return ScreenRecordingService.currentStateJson(MainActivity.this);
        }
        @JavascriptInterface public String getRealtimeCallState() {
            return RealtimeCallService.currentStateJson(MainActivity.this);
        }
        @JavascriptInterface public String getRealtimeCallRecentEvents() {
            return RealtimeCallService.recentEventsJson(MainActivity.this);
        }
        @JavascriptInterface public String prepareAssistantAudio() {
            return prepareAssistantAudioFromBridge();
        }
        @JavascriptInterface public String startRealtimeCall(String optionsJson) {
            // Clearing first makes the recent-events list describe only this start attempt.
            RealtimeCallService.clearRecentEvents(MainActivity.this);
            Log.i("OzzzAndroid", "Native realtime start requested from web bridge");
            // Null means the options were not a JSON object. That is reported as invalid_session
            // and nothing is posted.
            String session = normalizeRealtimeCallSession(optionsJson);
            if (session == null) {
                return realtimeCallBridgeStateJson(
                    "error",
                    "invalid_session",
                    "Native realtime session options must be a JSON object."
                );
            }
            // A prepared assistant realtime session is promoted instead of
            // starting a new one.
            if (promotePreparedAssistantRealtimeFromBridge(session)) {
                return realtimeCallBridgeStateJson(
                    "starting",
                    "",
                    "Starting native realtime."
                );
            }
            // Without microphone permission, report it instead of starting.
            if (nativeRealtimeSessionRequiresRecordAudio(session) &&
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                return realtimeCallBridgeStateJson(
                    "permission_required",
                    "microphone_permission_required",
                    "Microphone permission is required before native realtime can start."
                );
            }
            mainHandler.post(() -> requestNativeRealtimeCallStart(session));
            return realtimeCallBridgeStateJson(
                "starting",
                "",
                "Starting native realtime."
            );
        }
        @JavascriptInterface public String stopRealtimeCall(String reason) {
            // A null or empty reason is recorded as "bridge".
            mainHandler.post(() -> stopNativeRealtimeCall(reason == null || reason.isEmpty() ? "bridge" : reason));
            return RealtimeCallService.currentStateJson(MainActivity.this);
        }

        /** Stops the realtime call on behalf of the given owner session and callback token. */
        @JavascriptInterface public String stopRealtimeCallOwned(
                String reason,
                String ownerSessionId,
                String ownerCallbackToken
        ) {
            // The owner session id and callback token are passed unchanged to the stop call.
            mainHandler.post(() -> stopNativeRealtimeCall(
                reason == null || reason.isEmpty() ? "bridge" : reason,
                ownerSessionId,
                ownerCallbackToken
            ));
            return RealtimeCallService.currentStateJson(MainActivity.this);
        }

        @JavascriptInterface public String sendRealtimeCallCommand(String optionsJson) {
            mainHandler.post(() -> sendNativeRealtimeCallCommand(optionsJson));
            return RealtimeCallService.currentStateJson(MainActivity.this);
        }

        @JavascriptInterface public String consumePendingAssistantLaunch() {
            return consumePendingAssistantLaunchJson("bridge_consume");
        }

        @JavascriptInterface public String openScreenRecording(String uriOrPath) {
            try {
                return new JSONObject()
                    .put("status", "unsupported")
                    .put("code", "open_not_configured")
                    .put("message",
                        "Native opening is not configured yet; use outputPath/outputUri from getScreenRecordingState().")
                    .put("uriOrPath", uriOrPath == null ? "" : uriOrPath)
                    .toString();
            } catch (Exception err) {
                // Fixed fallback used if building the JSON throws.
                return "{\"status\":\"unsupported\",\"code\":\"open_not_configured\"}";
            }
        }

        @JavascriptInterface public String getAndroidUpdateState() {
            return androidUpdateStateJson;
        }

        @JavascriptInterface public String checkForAndroidUpdate() {
            return requestAndroidUpdateCheck(true, "manual_bridge");
        }

        @JavascriptInterface public String getAssistantRoleState() {
            return assistantRoleStateJson();
        }

        @JavascriptInterface public String requestAssistantRole() {
            mainHandler.post(() -> openAssistantRoleSetup());
            return assistantRoleStateJson();
        }

        @JavascriptInterface public String launchAssistant() {
            mainHandler.post(() -> handleAssistantIntent(
                OzzzAssistantIntents.mainIntent(MainActivity.this, "assistant_setup_test")
            ));
            return "launching";
        }

        @JavascriptInterface public String getWakeWordState() {
            return RealtimeCallService.currentWakeWordStateJson(MainActivity.this);
        }

        /**
         * Worked example: a disable at generation 5 is queued for 48 ms. An enable then arrives at
         * generation 6 and is posted at once, so it runs first. When the generation-5 runnable
         * finally runs it sees 6 and returns, and the newer enable keeps the outcome.
         */
        @JavascriptInterface public String setWakeWordEnabled(boolean enabled) {
            // Invalidate work queued by earlier toggles before changing the
            // durable preference.
            long mutationGeneration = wakeWordMenuMutationGeneration.incrementAndGet();
            // Commit the preference before choosing the foreground action.
            RealtimeCallService.setWakeWordPreference(MainActivity.this, enabled);
            Runnable mutation = () -> {
                // A newer toggle owns the outcome; drop this stale continuation.
                if (wakeWordMenuMutationGeneration.get() != mutationGeneration) return;
                if (enabled) {
                    // Written only from the main-thread runnable, so the toggles never race on
                    // this flag.
                    wakeWordSetupRequested = true;
                    continueWakeWordEnableSetup(true);
                } else {
                    wakeWordSetupRequested = false;
                    stopWakeWordListening();
                }
            };
            // Enabling runs right away; disabling is briefly delayed.
            if (enabled) {
                mainHandler.post(mutation);
            } else {
                // The 48 ms delay gives a quick re-enable the chance to bump the generation before
                // teardown, so the stale disable is dropped instead of stopping listening.
                mainHandler.postDelayed(mutation, 48);
            }
            // The queued setup or teardown may not have run yet.
            return RealtimeCallService.currentWakeWordStateJson(MainActivity.this);
        }

        @JavascriptInterface public String repairWakeWordNotificationDisclosure() {
            mainHandler.post(() -> MainActivity.this.repairWakeWordNotificationDisclosure());
            return RealtimeCallService.currentWakeWordStateJson(MainActivity.this);
        }

        @JavascriptInterface public void glyphPlayback(String streamId, int mouth) {
            // The wake-mode update is posted even when there is no glyph controller.
            mainHandler.post(() -> setNativePlaybackAwakeForMode(streamId));
            if (glyphPlaybackController == null) return;
            // Unlike the wake-mode update, the controller is called directly on the bridge thread.
            glyphPlaybackController.setPlayback(streamId, mouth, "assistant");
        }
        @JavascriptInterface public void glyphPlaybackVoice(String streamId, int mouth, String voiceProfileId) {
            mainHandler.post(() -> setNativePlaybackAwakeForMode(streamId));
            if (glyphPlaybackController == null) return;
            glyphPlaybackController.setPlayback(streamId, mouth, voiceProfileId);
        }
        @JavascriptInterface public void glyphAudio(int level, int low, int mid, int high) {
            if (glyphPlaybackController == null) return;
            glyphPlaybackController.setAudioSignal(level, low, mid, high, "assistant");
        }
        @JavascriptInterface public void glyphAudioVoice(int level, int low, int mid, int high, String voiceProfileId) {
            if (glyphPlaybackController == null) return;
            glyphPlaybackController.setAudioSignal(level, low, mid, high, voiceProfileId);
        }
        @JavascriptInterface public void glyphAudioWave(int level, int low, int mid, int high, int release, String voiceProfileId) {
            if (glyphPlaybackController == null) return;
            glyphPlaybackController.setAudioSignal(level, low, mid, high, release, voiceProfileId);
        }
        @JavascriptInterface public void glyphTtsPacket(String packetJson, int mouth) {
            if (glyphPlaybackController == null) return;
            glyphPlaybackController.pulseTtsPacket(packetJson, mouth);
        }
        @JavascriptInterface public void exitApp() {
            // Close the local shell through the platform lifecycle.
            mainHandler.post(() -> finishAndRemoveTask());
        }
    }
}

package io.jalneren.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

// This file shows one part of the MainActivity class. This part handles assistant interactor
// liveness, native realtime call commands and status, picture pin launches, assistant launch
// leases and native sign-in. It uses these members declared in other parts of the class:
//   private final ServiceConnection assistantInteractorLivenessConnection
//   private String nativeAppUrl()
//   private String nativeAssistantAppUrl(String s)
//   private boolean isAppUrl(String s)
//   private String appUrlWithQueryParams(String s, String... ss)
//   private void loadAppUrl(String s, String s1)
//   private String normalizeRealtimeCallCommand(String s)
//   private void stopNativeRealtimeCall(String s)
//   protected final boolean rejectSecureKeyguardAssistantEntry(Intent intent, String s)
//   private void handleAuthCallback(Uri uri)
//   private boolean nativeSessionRestoreRequired()
//   private void dispatchWebEvent(String s, String s1)
//   private void establishWebSession()
//   private void establishWebSession(boolean z)
//   private void establishWebSession(boolean z, boolean z1)
//   private JSONObject postJson(String s, JSONObject object) throws Exception
//   private void clearAuthTransaction()
//   private SharedPreferences prefs()
//   private void showProblem(String s)
//   private void showStatus(String s, String s1, boolean z)
//   private void hideStatus()
//   private String randomBase64Url(int i)
//   private String sha256Base64Url(String s)
public class MainActivity extends Activity {
  private static final String NATIVE_AUTH_URL = "https://app.example/api/auth/native/start";
  private static final String TAG = "OzzzAndroid";

  /**
   * A single thread, so auth start requests run one at a time off the main thread.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  private WebView webView;

  private boolean webContentReady;
  /**
   * Volatile because it is written from the executor thread as well as the main thread.
   */
  private volatile boolean startingNativeSignIn;
  private volatile boolean assistantLaunchMode;
  private volatile boolean activityResumed;
  /**
   * "" means no active launch lease.
   */
  private volatile String activeAssistantLaunchLease = "";
  private volatile String activeSystemAssistantSessionId = "";
  /**
   * Zero means no session. A higher generation supersedes a lower one.
   */
  private volatile long activeSystemAssistantSessionGeneration;
  private boolean assistantInteractorLivenessRequired;
  private boolean assistantInteractorLivenessBound;
  private boolean assistantInteractorLivenessBindingRegistered;
  private String assistantInteractorSystemSessionId = "";
  private long assistantInteractorSystemSessionGeneration;
  private boolean pendingAssistantLaunch;
  private String pendingAssistantLaunchSource = "";
  private String pendingAssistantLaunchLease = "";
  private long pendingAssistantLaunchAt = 0L;
  private String pendingPicturePinConversationId = "";
  private String pendingPicturePinMessageId = "";

  private void releaseAssistantInteractorLiveness() {
    assistantInteractorLivenessRequired = false;
    // Read before clearing, so a second call sees false and does not unbind twice.
    boolean shouldUnbind = assistantInteractorLivenessBindingRegistered;
    assistantInteractorLivenessBindingRegistered = false;
    assistantInteractorLivenessBound = false;
    assistantInteractorSystemSessionId = "";
    assistantInteractorSystemSessionGeneration = 0L;
    if (!shouldUnbind) {
      return;
    }
    try {
      unbindService(assistantInteractorLivenessConnection);
    } catch (Exception unbindError) {
      // The binding may already be gone.
    }
  }

  private void handleAssistantInteractorUnavailable(String reason) {
    // Does nothing unless liveness was required or an assistant launch is active. Otherwise it
    // clears all assistant state, stops the call and finishes the task.
    if (!assistantInteractorLivenessRequired && !assistantLaunchMode) return;
    Log.w(TAG, "Assistant interactor became unavailable; failing closed");
    assistantInteractorLivenessRequired = false;
    releaseAssistantInteractorLiveness();
    stopNativeRealtimeCall(reason);
    assistantLaunchMode = false;
    activeAssistantLaunchLease = "";
    activeSystemAssistantSessionId = "";
    activeSystemAssistantSessionGeneration = 0L;
    if (!isFinishing()) finishAndRemoveTask();
  }

  private void stopNativeRealtimeCall(
      String reason,
      String assistantLaunchLease,
      String systemAssistantSessionId
  ) {
    String launchLease = AndroidAssistantLaunchLease.normalize(
        assistantLaunchLease
    );
    // An empty lease counts as current, so a stop without a lease clears all pending launch state.
    // A lease that matches neither the active lease nor the current one leaves a newer queued
    // launch in place.
    boolean hasCurrentLease = launchLease.isEmpty()
        || launchLease.equals(activeAssistantLaunchLease)
        || AndroidAssistantLaunchLease.isCurrent(launchLease);
    if (hasCurrentLease) {
      pendingAssistantLaunchLease = "";
      pendingAssistantLaunch = false;
      pendingAssistantLaunchSource = "";
      pendingAssistantLaunchAt = 0L;
      activeAssistantLaunchLease = "";
    }
    try {
      dispatchRealtimeCallBridgeStatus(
          "stopping",
          "",
          "Stopping native realtime."
      );
      startService(RealtimeCallService.stopIntent(
          this,
          reason,
          launchLease,
          systemAssistantSessionId
      ));
    } catch (Exception error) {
      // If the service cannot be told to stop, the lease is revoked so it cannot authorize more
      // audio. When no lease was given, whatever lease is current is revoked instead.
      if (hasCurrentLease) {
        if (!launchLease.isEmpty()) {
          AndroidAssistantLaunchLease.invalidateIfCurrent(launchLease);
        } else {
          AndroidAssistantLaunchLease.invalidate();
        }
      }
      Log.e(TAG, "Could not stop native realtime service", error);
      dispatchRealtimeCallBridgeStatus(
          "error",
          "service_stop_failed",
          "Could not stop native realtime."
      );
    }
  }

  private void sendNativeRealtimeCallCommand(String payload) {
    String command = normalizeRealtimeCallCommand(payload);
    // A payload that does not normalize is reported to the page and never sent to the service.
    if (command == null) {
      dispatchRealtimeCallBridgeStatus(
          "error",
          "invalid_command",
          "Native realtime command must be a JSON object."
      );
      return;
    }
    try {
      startService(RealtimeCallService.commandIntent(this, command));
    } catch (Exception error) {
      Log.e(TAG, "Could not send native realtime command", error);
      dispatchRealtimeCallBridgeStatus(
          "error",
          "command_failed",
          "Could not send native realtime command."
      );
    }
  }

  private void sendNativeRealtimeVisibility(boolean visible) {
    try {
      JSONObject state = new JSONObject(RealtimeCallService.currentStateJson(this));
      // Visibility is sent only while the service reports running. A state that fails to parse is
      // logged and dropped.
      if (!state.optBoolean("running", false)) return;
      sendNativeRealtimeCallCommand(new JSONObject()
          .put("type", "ozzz.native.app_visibility")
          .put("visible", visible)
          .toString()
      );
    } catch (Exception error) {
      Log.w(TAG, "Could not sync native realtime visibility", error);
    }
  }

  private void dispatchRealtimeCallBridgeStatus(
      String status,
      String code,
      String message
  ) {
    dispatchWebEvent(
        "ozzz:native-realtime-state",
        realtimeCallBridgeStateJson(status, code, message)
    );
  }

  private String realtimeCallBridgeStateJson(
      String status,
      String code,
      String message
  ) {
    try {
      // running is true for starting, running and stopping, so a call being stopped still reads as
      // live. Null fields become empty strings.
      return new JSONObject()
          .put("status", status == null ? "" : status)
          .put(
              "running",
              "starting".equals(status)
                  || "running".equals(status)
                  || "stopping".equals(status)
          )
          .put("native", true)
          .put("supported", true)
          .put("code", code == null ? "" : code)
          .put("message", message == null ? "" : message)
          .put("updatedAt", System.currentTimeMillis())
          .toString();
    } catch (Exception error) {
      Log.w(TAG, "Could not build native realtime bridge status", error);
      // Fallback used if building the JSON fails. It has no running, code, message or updatedAt
      // fields.
      return "{\"status\":\"error\",\"native\":true,\"supported\":true}";
    }
  }

  private void dispatchRealtimeCallPayload(String eventType, String payloadJson) {
    // An empty type means state, and an empty payload means the service's current state. Only
    // "event" goes to the event channel; every other type goes to state.
    String type = eventType == null || eventType.isEmpty() ? "state" : eventType;
    String payload = payloadJson == null || payloadJson.isEmpty()
        ? RealtimeCallService.currentStateJson(this)
        : payloadJson;
    if ("event".equals(type)) {
      dispatchWebEvent("ozzz:native-realtime-event", payload);
      return;
    }
    dispatchWebEvent("ozzz:native-realtime-state", payload);
  }

  private void loadInitialUrl() {
    // A saved refresh token restores the session instead of loading the initial app URL.
    String refreshToken = prefs().getString("refresh_token", "");
    if (refreshToken != null && !refreshToken.isEmpty()) {
      showStatus("Restoring session", "Reconnecting to your saved context.", true);
      establishWebSession();
      return;
    }
    showStatus("Opening Ozzz", "Loading the conversation surface.", true);
    loadAppUrl("initial", nativeAppUrl());
  }

  private boolean handleLaunchIntent(Intent intent) {
    if (intent != null && intent.getBooleanExtra("ozzz_native_sign_in", false)) {
      // Removed so the same Intent, if handled again, does not start sign-in twice.
      intent.removeExtra("ozzz_native_sign_in");
      startNativeSignIn();
      return true;
    }
    // Handlers run in this order, and the first that returns true stops the rest.
    return handlePicturePinIntent(intent) || handleAuthIntent(intent) || handleAssistantIntent(intent);
  }

  private boolean handlePicturePinIntent(Intent intent) {
    if (intent == null || !"io.jalneren.app.OPEN_PICTURE_PIN".equals(intent.getAction())) return false;

    Uri data = intent.getData();
    String conversationId = intent.getStringExtra("conversationId");
    String messageId = intent.getStringExtra("messageId");
    // Extras take priority. A missing or blank extra falls back to the query parameter of the same
    // name on the data URI.
    if ((conversationId == null || conversationId.trim().isEmpty()) && data != null) {
      conversationId = data.getQueryParameter("conversationId");
    }
    if ((messageId == null || messageId.trim().isEmpty()) && data != null) {
      messageId = data.getQueryParameter("messageId");
    }

    String safeConversationId = conversationId == null ? "" : conversationId.trim();
    String safeMessageId = messageId == null ? "" : messageId.trim();
    // An identity with no stable key is still consumed (returns true), so no later handler sees
    // the intent, but nothing is opened.
    if (PicturePinNotifications.stableKey(safeConversationId, safeMessageId).isEmpty()) {
      Log.w(TAG, "Ignoring invalid pinned picture launch identity");
      return true;
    }

    assistantLaunchMode = false;
    pendingPicturePinConversationId = safeConversationId;
    pendingPicturePinMessageId = safeMessageId;

    if (webContentReady && webView != null && isAppUrl(webView.getUrl())) {
      dispatchPendingPicturePinOpen("picture_pin_intent_warm");
      // The pending ids are not cleared after a dispatch, so a warm page may receive the same open
      // event up to three times: at once, after 750 ms and after 2000 ms.
      mainHandler.postDelayed(() -> dispatchPendingPicturePinOpen("picture_pin_intent_retry"), 750L);
      mainHandler.postDelayed(() -> dispatchPendingPicturePinOpen("picture_pin_intent_retry"), 2000L);
    } else {
      showStatus("Opening pinned photo", "Loading your saved picture.", true);
      String entryUrl = appUrlWithQueryParams(
          nativeAppUrl(),
          "pictureConversation",
          safeConversationId,
          "pictureMessage",
          safeMessageId,
          "picturePin",
          "1"
      );
      loadAppUrl(
          "picture_pin",
          entryUrl
      );
    }
    return true;
  }

  private void dispatchPendingPicturePinOpen(String reason) {
    if (!webContentReady
        || PicturePinNotifications.stableKey(
            pendingPicturePinConversationId,
            pendingPicturePinMessageId
        ).isEmpty()) return;
    try {
      dispatchWebEvent(
          "ozzz:picture-pin-open",
          new JSONObject()
              .put("conversationId", pendingPicturePinConversationId)
              .put("messageId", pendingPicturePinMessageId)
              .put("reason", reason == null ? "" : reason)
              .toString()
      );
    } catch (Exception error) {
      Log.w(TAG, "Could not dispatch pinned picture launch", error);
    }
  }

  private boolean handleAuthIntent(Intent intent) {
    Uri uri = intent == null ? null : intent.getData();
    if (uri == null || !"ozzz".equals(uri.getScheme()) || !"auth".equals(uri.getHost())) return false;
    handleAuthCallback(uri);
    return true;
  }

  private boolean handleAssistantIntent(Intent intent) {
    String action = intent == null ? "" : intent.getAction();
    if (!isAssistantLaunchIntent(intent)) return false;
    // A rejected secure-keyguard launch still counts as handled, so no other handler runs.
    if (rejectSecureKeyguardAssistantEntry(intent, "activity_handle_intent")) {
      return true;
    }
    boolean alreadyAssistantLaunch = assistantLaunchMode;
    String carrierSource = OzzzAssistantIntents.normalizeSource(
        intent == null ? "" : intent.getStringExtra(
            "io.jalneren.app.extra.ASSISTANT_SOURCE")
    );
    String carrierSystemSessionId = OzzzAssistantIntents
        .normalizeSystemSessionId(intent == null ? "" : intent.getStringExtra(
            "io.jalneren.app.extra.SYSTEM_ASSISTANT_SESSION_ID"));
    long carrierSystemSessionGeneration = intent == null ? 0L : intent.getLongExtra(
        "io.jalneren.app.extra.SYSTEM_ASSISTANT_SESSION_GENERATION",
        0L
    );
    String source = carrierSource;
    // The platform ASSIST and VOICE_COMMAND actions override any source carried in the extras.
    if ("android.intent.action.ASSIST".equals(action)) {
      source = "assist_intent";
    } else if ("android.intent.action.VOICE_COMMAND".equals(action)) {
      source = "voice_command";
    }
    String launchLease = AndroidAssistantLaunchLease.normalize(
        intent == null ? "" : intent.getStringExtra(
            "io.jalneren.app.extra.ASSISTANT_LAUNCH_LEASE"
        )
    );
    String alreadyActiveLease = AndroidAssistantLaunchLease.normalize(
        activeAssistantLaunchLease
    );
    if (alreadyActiveLease.isEmpty()) {
      alreadyActiveLease = AndroidAssistantLaunchLease.current();
    }
    // Reuse the active lease while a live assistant capture is already running.
    if (alreadyAssistantLaunch && !alreadyActiveLease.isEmpty()) {
      try {
        JSONObject liveState = new JSONObject(RealtimeCallService.currentStateJson(this));
        // Reuse requires the service to be running with the microphone ready, and either in
        // pre-roll or holding a realtime session id. The reused lease overrides any lease the
        // intent carried and is written back into the intent.
        if (liveState.optBoolean("running", false)
            && liveState.optBoolean("micCaptureReady", false)
            && ("assistant_preroll".equals(liveState.optString("mode", ""))
                || !liveState.optString("realtimeSessionId", "").isEmpty())) {
          launchLease = alreadyActiveLease;
          if (intent != null) intent.putExtra(
              "io.jalneren.app.extra.ASSISTANT_LAUNCH_LEASE",
              launchLease
          );
        }
      } catch (Exception ignored) {}
    }
    if (launchLease.isEmpty()) {
      launchLease = AndroidAssistantLaunchLease.issue();
      if (intent != null) intent.putExtra(
          "io.jalneren.app.extra.ASSISTANT_LAUNCH_LEASE",
          launchLease
      );
    }
    // A lease that cannot be activated is treated as revoked. The method returns false, so the
    // caller sees the intent as unhandled and no assistant state has changed yet.
    if (!AndroidAssistantLaunchLease.activate(this, launchLease)) {
      Log.w(TAG, "Ignoring revoked Android assistant launch intent");
      return false;
    }
    // A carrier session replaces the active one only if it has an id and a generation above zero.
    // It must also meet one of these: no session is active, its generation is higher, or it
    // repeats the active id at the same generation. With "a" active at generation 3, "b" at
    // generation 3 is logged as stale, while "a" at 4 is taken.
    if (!carrierSystemSessionId.isEmpty()
        && carrierSystemSessionGeneration > 0L
        && (activeSystemAssistantSessionId.isEmpty()
            || carrierSystemSessionGeneration > activeSystemAssistantSessionGeneration
            || (carrierSystemSessionGeneration == activeSystemAssistantSessionGeneration
                && carrierSystemSessionId.equals(activeSystemAssistantSessionId)))) {
      activeSystemAssistantSessionId = carrierSystemSessionId;
      activeSystemAssistantSessionGeneration = carrierSystemSessionGeneration;
    } else if (!carrierSystemSessionId.isEmpty()) {
      Log.i(TAG, "Ignoring stale Android system-assistant session metadata");
    }
    // The session fields above must be set first, because the pre-roll passes the active system
    // session id and generation to the service.
    assistantLaunchMode = true;
    activeAssistantLaunchLease = launchLease;
    prepareNativeAssistantAudio(launchLease);
    // A repeat launch while the page is on an app URL but not yet ready only shows status. It
    // neither queues another launch nor reloads the page.
    if (alreadyAssistantLaunch
        && !webContentReady
        && webView != null
        && isAppUrl(webView.getUrl())) {
      showStatus("Ozzz Assistant", "Connecting your voice conversation…", true);
      return true;
    }
    // The launch is queued before any restore or load, so it waits until the web content is ready
    // and is then consumed once.
    queueAssistantLaunch(source, launchLease);
    if (nativeSessionRestoreRequired()) {
      Log.i(TAG, "Restoring native account session before assistant web bootstrap");
      showStatus(
          "Ozzz Assistant",
          "Response conversation · Restoring your session.",
          true
      );
      establishWebSession(true, false);
      return true;
    }
    if (webContentReady && webView != null && isAppUrl(webView.getUrl())) {
      dispatchPendingAssistantLaunch("assistant_intent_warm");
    } else {
      showStatus("Ozzz Assistant", "Connecting your voice conversation…", true);
      loadAppUrl("assistant", nativeAssistantAppUrl(source));
    }
    return true;
  }

  private boolean isAssistantLaunchIntent(Intent intent) {
    return isAssistantLaunchAction(intent);
  }

  /**
   * Static, so it can be checked without an Activity instance.
   */
  static boolean isAssistantLaunchAction(Intent intent) {
    String action = intent == null ? "" : intent.getAction();
    return "io.jalneren.app.action.ASSISTANT_START".equals(action)
        || "android.intent.action.ASSIST".equals(action)
        || "android.intent.action.VOICE_COMMAND".equals(action);
  }

  private void prepareNativeAssistantAudio(String launchLease) {
    String lease = AndroidAssistantLaunchLease.normalize(launchLease);
    if (lease.isEmpty()) {
      Log.w(TAG, "Ignoring assistant audio pre-roll without an active launch lease");
      return;
    }
    // A lease that is not current may still be activated here. If activation fails, the pre-roll
    // is skipped.
    if (!AndroidAssistantLaunchLease.isCurrent(lease)
        && !AndroidAssistantLaunchLease.activate(this, lease)) {
      Log.w(TAG, "Ignoring revoked assistant audio pre-roll lease");
      return;
    }
    // Without RECORD_AUDIO the pre-roll is skipped and the web handoff continues unchanged.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      // No microphone permission: skip the pre-roll.
      return;
    }
    try {
      Log.i(TAG, "Starting assistant audio pre-roll before web handoff");
      startForegroundService(RealtimeCallService.prepareAssistantIntent(
          this,
          lease,
          activeSystemAssistantSessionId,
          activeSystemAssistantSessionGeneration
      ));
    } catch (Exception prerollError) {
      Log.w(TAG, "Could not prepare assistant audio", prerollError);
    }
  }

  private String prepareAssistantAudioFromBridge() {
    String lease = AndroidAssistantLaunchLease.current();
    if (lease.isEmpty()) {
      // A new lease is issued only while the Activity is visible in assistant mode. Otherwise the
      // returned state carries an empty lease.
      if (!assistantLaunchMode || !activityResumed) {
        Log.w(TAG, "Ignoring assistant re-prepare outside a visible assistant launch");
        return realtimeStateWithAssistantLaunchLease("");
      }
      lease = AndroidAssistantLaunchLease.issue();
      if (!AndroidAssistantLaunchLease.activate(this, lease)) {
        return realtimeStateWithAssistantLaunchLease("");
      }
      activeAssistantLaunchLease = lease;
    }
    final String expectedLease = lease;
    // This runs later on the main thread, so mode, visibility and lease are checked again. The
    // Activity may have paused or lost the lease since the bridge call.
    mainHandler.post(() -> {
      if (!assistantLaunchMode
          || !activityResumed
          || !AndroidAssistantLaunchLease.isCurrent(expectedLease)) {
        Log.i(TAG, "Cancelled assistant re-prepare after Activity lost launch authority");
        return;
      }
      prepareNativeAssistantAudio(expectedLease);
    });
    // Returns the state with the lease at once, before the pre-roll has started.
    return realtimeStateWithAssistantLaunchLease(lease);
  }

  private String realtimeStateWithAssistantLaunchLease(String launchLease) {
    try {
      JSONObject state = new JSONObject(RealtimeCallService.currentStateJson(this));
      state.put(
          "assistantLaunchLease",
          AndroidAssistantLaunchLease.normalize(launchLease)
      );
      return state.toString();
    } catch (Exception ignored) {
      // Falls back to the plain service state, without the assistantLaunchLease field.
      return RealtimeCallService.currentStateJson(this);
    }
  }

  private void queueAssistantLaunch(String source, String launchLease) {
    pendingAssistantLaunch = true;
    pendingAssistantLaunchSource = OzzzAssistantIntents.normalizeSource(source);
    pendingAssistantLaunchLease = AndroidAssistantLaunchLease.normalize(launchLease);
    pendingAssistantLaunchAt = System.currentTimeMillis();
  }

  private JSONObject pendingAssistantLaunchPayload(String consumer) {
    try {
      // An empty source defaults to "assistant".
      return new JSONObject()
          .put(
              "source",
              pendingAssistantLaunchSource == null || pendingAssistantLaunchSource.isEmpty()
                  ? "assistant"
                  : pendingAssistantLaunchSource
          )
          .put("queuedAt", pendingAssistantLaunchAt)
          .put(
              "assistantLaunchLease",
              pendingAssistantLaunchLease
          )
          .put("consumedBy", consumer == null ? "" : consumer)
          .put("native", true);
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

  private String consumePendingAssistantLaunchJson(String consumer) {
    // One-shot: returns "{}" when nothing is queued. The payload is built before the fields are
    // cleared, since clearing first would send empty values.
    if (!pendingAssistantLaunch) return "{}";
    Log.i(TAG, "Pending assistant launch consumed by " + (consumer == null ? "" : consumer));
    JSONObject payload = pendingAssistantLaunchPayload(consumer);
    pendingAssistantLaunch = false;
    pendingAssistantLaunchSource = "";
    pendingAssistantLaunchLease = "";
    pendingAssistantLaunchAt = 0L;
    return payload.toString();
  }

  private void dispatchPendingAssistantLaunch(String consumer) {
    // Without ready web content the launch stays queued for a later consumer.
    if (!pendingAssistantLaunch || !webContentReady) return;
    dispatchWebEvent("ozzz:native-assistant-launch", consumePendingAssistantLaunchJson(consumer));
  }

  private void startNativeSignIn() {
    // Guards against a second start until the browser launch or the failure path resets the flag.
    if (startingNativeSignIn) {
      Log.i(TAG, "Ignoring duplicate native auth start");
      return;
    }
    startingNativeSignIn = true;
    // Any assistant call is stopped before leaving for the browser.
    if (assistantLaunchMode) stopNativeRealtimeCall("assistant_sign_in_required");
    showStatus("Opening sign-in", "Use the secure browser window to continue.", true);

    // PKCE: the challenge is the SHA-256 of the verifier, base64url encoded. The verifier and
    // state are saved before the request so the auth callback can check them.
    String codeVerifier = randomBase64Url(32);
    String state = randomBase64Url(18);
    String codeChallenge = sha256Base64Url(codeVerifier);

    prefs()
        .edit()
        .putString("code_verifier", codeVerifier)
        .putString("auth_state", state)
        .apply();

    executor.execute(() -> {
      try {
        Log.i(TAG, "Starting native auth session");
        JSONObject body = new JSONObject()
            .put("code_challenge", codeChallenge)
            .put("provider", "authkit")
            .put("state", state);

        JSONObject payload = postJson(NATIVE_AUTH_URL, body);
        // getString throws when authorization_url is missing. That lands in the failure path,
        // which resets the flag and clears the auth transaction.
        String authorizationUrl = payload.getString("authorization_url");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(authorizationUrl));
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);

        mainHandler.post(() -> {
          startingNativeSignIn = false;
          hideStatus();
          try {
            Log.i(TAG, "Launching browser for native auth");
            startActivity(browserIntent);
          } catch (Exception error) {
            Log.e(TAG, "Could not launch browser for native auth", error);
            showStatus("Sign-in unavailable", "No browser could open the secure sign-in page.", false);
            showProblem("Could not open sign-in.");
          }
        });
      } catch (Exception error) {
        startingNativeSignIn = false;
        clearAuthTransaction();
        Log.e(TAG, "Could not start native auth", error);
        mainHandler.post(() -> showStatus("Sign-in unavailable", "Check the connection, then try again.", false));
        showProblem("Could not start sign-in.");
      }
    });
  }
}

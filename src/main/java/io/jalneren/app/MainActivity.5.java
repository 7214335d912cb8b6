package io.jalneren.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;

/**
 * The main activity owns the WebView media grants and the native screen recording and realtime
 * starts. It also tracks assistant launch leases and system assistant sessions by ID and
 * generation.
 */
public class MainActivity extends Activity {
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private PermissionRequest pendingPermissionRequest;
  private String[] pendingPermissionResources = new String[0];
  private String pendingScreenRecordingOptionsJson = "{}";
  private String pendingRealtimeCallSessionJson = "{}";
  /**
   * These fields are volatile so that writes made on one thread are seen by reads on another.
   */
  private volatile String activeAssistantLaunchLease = "";
  private volatile String activeSystemAssistantSessionId = "";
  private volatile long activeSystemAssistantSessionGeneration;
  /**
   * One Binder lives for the whole activity and is sent with each liveness registration broadcast.
   */
  private final IBinder assistantProcessLivenessToken = new Binder();
  private boolean assistantInteractorLivenessBindingRegistered;
  private boolean assistantInteractorLivenessRequired;
  private String assistantInteractorSystemSessionId = "";
  private long assistantInteractorSystemSessionGeneration;
  private volatile boolean assistantLaunchMode;
  private boolean pendingAssistantLaunch;
  private String pendingAssistantLaunchLease = "";
  private String pendingAssistantLaunchSource = "";
  private long pendingAssistantLaunchAt = 0L;

  private void grantMediaPermission(PermissionRequest request) {
    String[] resources = request.getResources();
    if (!onlySupportedMediaResources(resources)) {
      request.deny();
      return;
    }
    String[] missingPermissions = missingAndroidMediaPermissions(resources);
    if (missingPermissions.length == 0) {
      // No permission is missing, so every requested resource passes the filter here.
      request.grant(grantableMediaResources(resources));
      return;
    }
    // Only one WebView request can wait for an Android permission result. An older one is denied
    // first so it is not left unanswered.
    if (pendingPermissionRequest != null) {
      pendingPermissionRequest.deny();
    }
    pendingPermissionRequest = request;
    pendingPermissionResources = resources;
    // Request code 9 is the WebView media prompt. It must stay distinct from 12, 13 and 14 used
    // elsewhere in this class.
    requestPermissions(missingPermissions, 9);
  }

  private boolean onlySupportedMediaResources(String[] resources) {
    // A null or empty resource list is denied, not granted as an empty set.
    if (resources == null || resources.length == 0) return false;
    for (String resource : resources) {
      if (!"android.webkit.resource.AUDIO_CAPTURE".equals(resource)
          && !"android.webkit.resource.VIDEO_CAPTURE".equals(resource)) return false;
    }
    return true;
  }

  private String[] missingAndroidMediaPermissions(String[] resources) {
    Set<String> missing = new HashSet<>();
    for (String resource : resources) {
      if ("android.webkit.resource.AUDIO_CAPTURE".equals(resource)
          && checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
        missing.add("android.permission.RECORD_AUDIO");
      }
      if ("android.webkit.resource.VIDEO_CAPTURE".equals(resource)
          && checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
        missing.add("android.permission.CAMERA");
      }
    }
    String[] permissions = missing.toArray(new String[0]);
    // The HashSet removes duplicates, and sorting gives a fixed order. If both are missing the
    // result is [CAMERA, RECORD_AUDIO].
    Arrays.sort(permissions);
    return permissions;
  }

  private String[] grantableMediaResources(String[] resources) {
    List<String> grantable = new ArrayList<>();
    for (String resource : resources) {
      if ("android.webkit.resource.AUDIO_CAPTURE".equals(resource)
          && checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
        grantable.add("android.webkit.resource.AUDIO_CAPTURE");
      }
      if ("android.webkit.resource.VIDEO_CAPTURE".equals(resource)
          && checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
        grantable.add("android.webkit.resource.VIDEO_CAPTURE");
      }
    }
    return grantable.toArray(new String[0]);
  }

  private void requestNativeScreenRecordingStart(String optionsJson) {
    String normalized = normalizeScreenRecordingOptions(optionsJson);
    if (normalized == null) {
      dispatchScreenRecordingBridgeStatus(
          "error",
          "invalid_options",
          "Native screen recording options must be a JSON object.");
      return;
    }
    pendingScreenRecordingOptionsJson = normalized;
    // The normalized options are stored before the microphone prompt (code 13) so they are still
    // pending after the prompt.
    if (ScreenRecordingService.optionsRequireMicrophone(normalized)
        && checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
      dispatchScreenRecordingBridgeStatus(
          "permission_required",
          "microphone_permission_required",
          "Microphone permission is required before recording with mic audio.");
      requestPermissions(new String[] {"android.permission.RECORD_AUDIO"}, 13);
      return;
    }
    requestNativeScreenRecordingConsent(normalized);
  }

  private String normalizeScreenRecordingOptions(String optionsJson) {
    try {
      // Blank input becomes "{}". Input that is not a JSON object throws, which yields null so
      // callers report invalid_options.
      return optionsJson == null || optionsJson.trim().isEmpty()
          ? "{}"
          : new org.json.JSONObject(optionsJson).toString();
    } catch (Exception exception) {
      Log.w("OzzzAndroid", "Invalid screen recording options", exception);
      return null;
    }
  }

  private void requestNativeScreenRecordingConsent(String optionsJson) {
    // A null or empty value falls back to "{}", so the consent result never passes a missing
    // options string.
    pendingScreenRecordingOptionsJson = optionsJson == null || optionsJson.isEmpty() ? "{}" : optionsJson;
    try {
      MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
      if (manager == null) {
        dispatchScreenRecordingBridgeStatus(
            "error",
            "projection_manager_missing",
            "Android MediaProjection was unavailable.");
        return;
      }
      dispatchScreenRecordingBridgeStatus(
          "consent_requested",
          "",
          "Waiting for Android screen recording consent.");
      startActivityForResult(manager.createScreenCaptureIntent(), 12);
    } catch (Exception exception) {
      Log.e("OzzzAndroid", "Could not request screen recording consent", exception);
      dispatchScreenRecordingBridgeStatus(
          "error",
          "consent_request_failed",
          "Could not open Android screen recording consent.");
    }
  }

  private void handleScreenRecordingConsentResult(int resultCode, Intent data) {
    // The result counts as denied if the user cancels or no projection data is returned.
    if (resultCode != RESULT_OK || data == null) {
      dispatchScreenRecordingBridgeStatus(
          "denied",
          "consent_denied",
          "Android screen recording consent was not granted.");
      return;
    }
    try {
      Intent serviceIntent = ScreenRecordingService.startIntent(
          this,
          resultCode,
          data,
          pendingScreenRecordingOptionsJson
      );
      // "starting" is sent before the service start. If the start throws, an error status follows
      // it.
      dispatchScreenRecordingBridgeStatus("starting", "", "Starting native screen recording.");
      startForegroundService(serviceIntent);
    } catch (Exception exception) {
      Log.e("OzzzAndroid", "Could not start screen recording service", exception);
      dispatchScreenRecordingBridgeStatus(
          "error",
          "service_start_failed",
          "Could not start native screen recording.");
    }
  }

  private void stopNativeScreenRecording(String reason) {
    try {
      dispatchScreenRecordingBridgeStatus("stopping", "", "Stopping native screen recording.");
      startService(ScreenRecordingService.stopIntent(this, reason));
    } catch (Exception exception) {
      Log.e("OzzzAndroid", "Could not stop screen recording service", exception);
      dispatchScreenRecordingBridgeStatus(
          "error",
          "service_stop_failed",
          "Could not stop native screen recording.");
    }
  }

  /**
   * The flags are derived from status. For example, "consent_requested" gives starting=true and
   * running=false, "stopping" gives running=true and stopping=true, and only "running" sets
   * recording. The error field carries the code only when status is "error".
   */
  private void dispatchScreenRecordingBridgeStatus(String status, String code, String message) {
    try {
      JSONObject event = new JSONObject()
          .put("status", status == null ? "" : status)
          .put("running", "starting".equals(status) || "running".equals(status) || "stopping".equals(status))
          .put("available", true)
          .put("supported", true)
          .put("recording", "running".equals(status))
          .put("starting", "starting".equals(status)
              || "consent_requested".equals(status)
              || "permission_required".equals(status))
          .put("stopping", "stopping".equals(status))
          .put("permissionNeeded", "permission_required".equals(status))
          .put("code", code == null ? "" : code)
          .put("message", message == null ? "" : message)
          .put("error", "error".equals(status) && code != null ? code : "")
          .put("updatedAt", System.currentTimeMillis())
          .put(
              "capabilities",
              new JSONObject(ScreenRecordingService.capabilitiesJson(this))
          );
      dispatchWebEvent("ozzz:native-screen-recording-state", event.toString());
    } catch (Exception exception) {
      Log.w("OzzzAndroid", "Could not dispatch screen recording bridge status", exception);
    }
  }

  private String normalizeRealtimeCallSession(String sessionJson) {
    try {
      return sessionJson == null || sessionJson.trim().isEmpty()
          ? "{}"
          : new org.json.JSONObject(sessionJson).toString();
    } catch (Exception exception) {
      Log.w("OzzzAndroid", "Invalid native realtime session payload", exception);
      return null;
    }
  }

  private static boolean nativeRealtimeSessionRequestsRadioListenOnly(String sessionJson) {
    try {
      JSONObject session = new JSONObject(
          sessionJson == null || sessionJson.trim().isEmpty() ? "{}" : sessionJson
      );
      // Listen-only applies only to a non-assistant session whose mode is "conversation_radio". A
      // missing mode defaults to "conversation". Unparsable JSON returns false, so that session
      // needs the microphone.
      return !AndroidAssistantReinvokePolicy.isDedicatedAssistantSession(
              session.optBoolean("androidAssistant", false),
              session.optString("conversationId", "")
          )
          && "conversation_radio".equals(session.optString("mode", "conversation"));
    } catch (Exception ignored) {
      return false;
    }
  }

  /** Only non-assistant radio sessions may run without microphone access. */
  private static boolean nativeRealtimeSessionRequiresRecordAudio(String sessionJson) {
    return !nativeRealtimeSessionRequestsRadioListenOnly(sessionJson);
  }

  private String normalizeRealtimeCallCommand(String command) {
    try {
      return command == null || command.trim().isEmpty()
          ? "{}"
          : new org.json.JSONObject(command).toString();
    } catch (Exception exception) {
      Log.w("OzzzAndroid", "Invalid native realtime command payload", exception);
      return null;
    }
  }

  private void requestNativeRealtimeCallStart(String sessionJson) {
    String normalized = normalizeRealtimeCallSession(sessionJson);
    if (normalized == null) {
      dispatchRealtimeCallBridgeStatus(
          "error",
          "invalid_session",
          "Native realtime session options must be a JSON object.");
      return;
    }
    pendingRealtimeCallSessionJson = normalized;
    // Listen-only radio sessions skip the RECORD_AUDIO check entirely.
    if (!nativeRealtimeSessionRequiresRecordAudio(normalized)) {
      startNativeRealtimeCallService(normalized);
      return;
    }
    if (checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
      dispatchRealtimeCallBridgeStatus(
          "permission_required",
          "microphone_permission_required",
          "Microphone permission is required before native realtime can start.");
      // Request code 14 is the realtime microphone prompt. The session is stored in
      // pendingRealtimeCallSessionJson just before it.
      requestPermissions(new String[] {"android.permission.RECORD_AUDIO"}, 14);
      return;
    }
    startNativeRealtimeCallService(normalized);
  }

  private void startNativeRealtimeCallService(String sessionJson) {
    try {
      JSONObject session = new JSONObject(sessionJson == null || sessionJson.isEmpty() ? "{}" : sessionJson);
      boolean assistantSession = AndroidAssistantReinvokePolicy.isDedicatedAssistantSession(
          session.optBoolean("androidAssistant", false),
          session.optString("conversationId", "")
      );
      String leaseId = AndroidAssistantLaunchLease.normalize(session.optString("assistantLaunchLease", ""));
      // A dedicated assistant session must hold the current launch lease. A stale one is rejected
      // before any "starting" status is sent or a service is started.
      if (assistantSession && !AndroidAssistantLaunchLease.isCurrent(leaseId)) {
        Log.w("OzzzAndroid", "Rejected stale Android assistant session before service launch");
        dispatchRealtimeCallBridgeStatus(
            "error",
            "assistant_launch_lease_stale",
            "This Android assistant launch is no longer active.");
        return;
      }
      dispatchRealtimeCallBridgeStatus("starting", "", "Starting native realtime.");
      session.put("appUrl", "https://jalneren.io");
      if (assistantSession) {
        // Assistant sessions do not inherit the WebView's cookies.
        session.put("cookie", "");
      } else {
        String cookies = CookieManager.getInstance().getCookie("https://jalneren.io");
        session.put("cookie", cookies != null ? cookies : "");
      }
      startForegroundService(RealtimeCallService.startIntent(this, session.toString()));
    } catch (Exception exception) {
      Log.e("OzzzAndroid", "Could not start native realtime service", exception);
      dispatchRealtimeCallBridgeStatus(
          "error",
          "service_start_failed",
          "Could not start native realtime.");
    }
  }

  /**
   * Hands a dedicated assistant session with a current launch lease to the realtime service's
   * prepared session. Returns false when the session does not qualify.
   */
  private boolean promotePreparedAssistantRealtimeFromBridge(String sessionJson) {
    String normalized = normalizeRealtimeCallSession(sessionJson);
    // This path never prompts for permission. Without RECORD_AUDIO it returns false, leaving the
    // caller to use another path.
    if (normalized == null
        || checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    try {
      JSONObject session = new JSONObject(normalized);
      boolean assistantSession = AndroidAssistantReinvokePolicy.isDedicatedAssistantSession(
          session.optBoolean("androidAssistant", false),
          session.optString("conversationId", "")
      );
      String leaseId = AndroidAssistantLaunchLease.normalize(
          session.optString("assistantLaunchLease", "")
      );
      if (!assistantSession || !AndroidAssistantLaunchLease.isCurrent(leaseId)) {
        return false;
      }
      session.put("appUrl", "https://jalneren.io");
      // The cookie is blanked here for the same reason as in startNativeRealtimeCallService:
      // assistant sessions get no WebView cookies.
      session.put("cookie", "");
      return RealtimeCallService.promotePreparedAssistantSession(session.toString());
    } catch (Exception exception) {
      Log.w("OzzzAndroid", "Could not prepare fast assistant bridge handoff", exception);
      return false;
    }
  }

  private void stopNativeRealtimeCall(String reason) {
    // Stop by the assistant launch lease; the running session ID is read only when a lease is known.
    String stopLeaseId = AndroidAssistantLaunchLease.normalize(activeAssistantLaunchLease);
    // When no active lease is stored, this falls back to the process-wide current lease. The lease
    // can stay empty, and then no session ID is read.
    if (stopLeaseId.isEmpty()) stopLeaseId = AndroidAssistantLaunchLease.current();
    String expectedSessionId = "";
    if (!stopLeaseId.isEmpty()) {
      try {
        // A failure to read or parse the service state leaves the expected session ID empty.
        expectedSessionId =
            new JSONObject(RealtimeCallService.currentStateJson(this))
                .optString("realtimeSessionId", "")
                .trim();
      } catch (Exception ignored) {
      }
    }
    stopNativeRealtimeCall(reason, stopLeaseId, expectedSessionId);
  }

  /** Releases the interactor binding and asks the system assistant session to dismiss. */
  private void dismissSystemAssistantSession(String reason) {
    // The fields are cleared before the emptiness check. A second call for the same session
    // therefore sends no second dismiss broadcast.
    releaseAssistantInteractorLiveness();
    String sessionId = activeSystemAssistantSessionId;
    long generation = activeSystemAssistantSessionGeneration;
    activeSystemAssistantSessionId = "";
    activeSystemAssistantSessionGeneration = 0L;
    if (sessionId.isEmpty() || generation <= 0L) return;
    try {
      sendBroadcast(
          OzzzAssistantSessionDismissReceiver.dismissIntent(this, reason, sessionId, generation));
    } catch (Exception exception) {
      Log.w("OzzzAndroid", "Could not dismiss Android's system assistant session", exception);
    }
  }

  private void registerAssistantProcessLiveness(Intent intent) {
    if (!isAssistantLaunchIntent(intent)) return;
    String sessionId = OzzzAssistantIntents.normalizeSystemSessionId(
        intent.getStringExtra("io.jalneren.app.extra.SYSTEM_ASSISTANT_SESSION_ID"));
    long generation = intent.getLongExtra(
        "io.jalneren.app.extra.SYSTEM_ASSISTANT_SESSION_GENERATION", 0L);
    // Both a non-empty session ID and a positive generation are needed. Without them nothing is
    // bound or broadcast.
    if (sessionId.isEmpty() || generation <= 0L) return;
    // Ignore metadata that is older than, or conflicts with, the session already tracked.
    long activeGeneration = Math.max(
        activeSystemAssistantSessionGeneration,
        assistantInteractorSystemSessionGeneration
    );
    // The incoming session is stale when its generation is below the newest one tracked, or equal
    // to it under a different ID. The ID is compared against the interactor ID, or the active ID
    // when that is empty. Example: with generation 5 tracked, generation 4 is ignored, generation
    // 5 with another ID is ignored, and generation 6 is accepted.
    if (activeGeneration > 0L
        && (
            generation < activeGeneration
                || (
                    generation == activeGeneration
                        && !sessionId.equals(
                            assistantInteractorSystemSessionId.isEmpty()
                                ? activeSystemAssistantSessionId
                                : assistantInteractorSystemSessionId
                        )
                )
        )) {
      Log.i("OzzzAndroid", "Ignoring stale assistant process-liveness metadata");
      return;
    }
    requireAssistantInteractorLiveness(sessionId, generation);
    try {
      sendBroadcast(
          OzzzAssistantSessionDismissReceiver.registerProcessLivenessIntent(
              this, sessionId, generation, assistantProcessLivenessToken));
    } catch (Exception exception) {
      Log.w("OzzzAndroid", "Could not register assistant UI process liveness", exception);
    }
  }

  /** True for an assistant launch while the device is securely locked. */
  static boolean isSecureKeyguardAssistantIntent(Context context, Intent intent) {
    return isAssistantLaunchAction(intent)
        && AndroidSecureKeyguard.isSecurelyLocked(context);
  }

  /** Rejects an assistant launch across a secure keyguard and clears its assistant state. */
  protected final boolean rejectSecureKeyguardAssistantEntry(Intent intent, String activityName) {
    // This returns false without touching any state unless the intent is an assistant launch on a
    // securely locked device.
    if (!isSecureKeyguardAssistantIntent(this, intent)) return false;
    String reason = activityName == null || activityName.trim().isEmpty()
        ? "activity_entry"
        : activityName.trim();
    Log.i("OzzzAndroid", "Rejected assistant Activity at " + reason + " across secure keyguard");
    String leaseId = AndroidAssistantLaunchLease.normalize(
        intent == null ? "" : intent.getStringExtra("io.jalneren.app.extra.ASSISTANT_LAUNCH_LEASE"));
    String sessionId = OzzzAssistantIntents.normalizeSystemSessionId(
        intent == null ? "" : intent.getStringExtra("io.jalneren.app.extra.SYSTEM_ASSISTANT_SESSION_ID"));
    long generation = intent == null
        ? 0L
        : intent.getLongExtra("io.jalneren.app.extra.SYSTEM_ASSISTANT_SESSION_GENERATION", 0L);
    try {
      startService(RealtimeCallService.secureKeyguardWakeRejectedIntent(this, reason));
    } catch (RuntimeException exception) {
      Log.w("OzzzAndroid", "Could not report secure-keyguard Activity rejection", exception);
    }
    // The system session is dismissed only when the intent carries both an ID and a positive
    // generation.
    if (!sessionId.isEmpty() && generation > 0L) {
      try {
        sendBroadcast(
            OzzzAssistantSessionDismissReceiver.dismissIntent(
                this, "secure_keyguard_at_" + reason, sessionId, generation));
      } catch (RuntimeException exception) {
        Log.w("OzzzAndroid", "Could not dismiss secure-keyguard assistant session", exception);
      }
    }
    try {
      sendBroadcast(OzzzAssistantSessionDismissReceiver.releaseScreenWakeIntent(this));
    } catch (RuntimeException exception) {
      Log.w("OzzzAndroid", "Could not release interactor screen-wake lock", exception);
    }
    AssistantActivity.releasePendingScreenWakeLock();
    // The lease is invalidated only if it is still the current one, so a newer launch's lease
    // survives.
    AndroidAssistantLaunchLease.invalidateIfCurrent(leaseId);
    releaseAssistantInteractorLiveness();
    pendingAssistantLaunch = false;
    pendingAssistantLaunchLease = "";
    pendingAssistantLaunchSource = "";
    pendingAssistantLaunchAt = 0L;
    assistantLaunchMode = false;
    activeAssistantLaunchLease = "";
    activeSystemAssistantSessionId = "";
    activeSystemAssistantSessionGeneration = 0L;
    // The finishing check avoids calling finishAndRemoveTask twice if the activity is already
    // closing.
    if (!isFinishing()) finishAndRemoveTask();
    return true;
  }

  private void rejectAssistantLaunch(Intent intent, String reason) {
    String leaseId =
        AndroidAssistantLaunchLease.normalize(
            intent == null ? "" : intent.getStringExtra("io.jalneren.app.extra.ASSISTANT_LAUNCH_LEASE"));
    String sessionId =
        OzzzAssistantIntents.normalizeSystemSessionId(
            intent == null
                ? ""
                : intent.getStringExtra("io.jalneren.app.extra.SYSTEM_ASSISTANT_SESSION_ID"));
    long generation =
        intent == null
            ? 0L
            : intent.getLongExtra("io.jalneren.app.extra.SYSTEM_ASSISTANT_SESSION_GENERATION", 0L);
    releaseAssistantInteractorLiveness();
    // No expected session ID is passed, so the stop is keyed only by this intent's lease.
    stopNativeRealtimeCall(reason, leaseId, "");
    if (!sessionId.isEmpty() && generation > 0L) {
      try {
        sendBroadcast(
            OzzzAssistantSessionDismissReceiver.dismissIntent(this, reason, sessionId, generation));
      } catch (Exception exception) {
        Log.w("OzzzAndroid", "Could not dismiss a rejected assistant launch", exception);
      }
    }
    assistantLaunchMode = false;
    activeAssistantLaunchLease = "";
    activeSystemAssistantSessionId = "";
    activeSystemAssistantSessionGeneration = 0L;
    // Unlike the secure-keyguard path, the task is removed without checking isFinishing.
    finishAndRemoveTask();
  }

  private void requireAssistantInteractorLiveness(
      String sessionId, long generation) {
    assistantInteractorLivenessRequired = true;
    // The required flag is set before this early return, so a repeat call for the same session and
    // generation keeps the existing binding and still marks liveness as required.
    if (assistantInteractorLivenessBindingRegistered
        && generation == assistantInteractorSystemSessionGeneration
        && sessionId.equals(assistantInteractorSystemSessionId)) {
      return;
    }
    // Keep an existing binding for the same session; a different session releases it first.
    if (assistantInteractorLivenessBindingRegistered) {
      releaseAssistantInteractorLiveness();
      // The flag is set again after the release, so the new session is still marked as requiring
      // liveness whatever the release did to it.
      assistantInteractorLivenessRequired = true;
    }
    assistantInteractorSystemSessionId = sessionId;
    assistantInteractorSystemSessionGeneration = generation;
    try {
      assistantInteractorLivenessBindingRegistered =
          bindService(
              new Intent(this, OzzzAssistantInteractorLivenessService.class)
                  .putExtra("io.jalneren.app.extra.SYSTEM_ASSISTANT_SESSION_ID", sessionId)
                  .putExtra(
                      "io.jalneren.app.extra.SYSTEM_ASSISTANT_SESSION_GENERATION", generation),
              assistantInteractorLivenessConnection,
              BIND_AUTO_CREATE);
      // A refused bind is posted to the main handler instead of handled inline, so it runs only
      // after this method has finished updating the binding fields.
      if (!assistantInteractorLivenessBindingRegistered) {
        mainHandler.post(() -> handleAssistantInteractorUnavailable("assistant_interactor_bind_rejected"));
      }
    } catch (Exception exception) {
      Log.w("OzzzAndroid", "Could not bind the assistant interactor liveness service", exception);
      mainHandler.post(() -> handleAssistantInteractorUnavailable("assistant_interactor_bind_failed"));
    }
  }
}

/*
 * Runs a realtime voice session: it captures microphone audio, routes it and JSON commands to
 * relay lanes, and tracks assistant, wake-word, camera and playback state. JSON commands enter
 * through handleCommand. Local commands act on this service directly, and the rest are rewritten
 * if needed and routed by sendCommand to matching lanes. A dedicated capture thread reads 48 kHz
 * mono PCM and converts it to 24 kHz. That audio goes to the assistant pre-roll while preparing,
 * and otherwise to every lane as base64. Lane callbacks and failures check running and the current
 * lane before publishing state, and every failure ends in the synchronized stopRealtime. The lanes
 * list is guarded by lanesLock, and flags read by both threads are volatile.
 */
package io.jalneren.app;
import android.app.Service;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import org.json.JSONObject;

/** Foreground service and native transport owner for Ozzz realtime voice calls. */
public class RealtimeCallService extends Service {
  /**
   * Main-looper handler: lane failure reports and the capture thread's lock check post here, and
   * the pre-roll timeout is scheduled here.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Held while iterating lanes: command routing, audio sending or pre-roll filling on the capture
   * thread, and lane shutdown in stopRealtime.
   */
  private final Object lanesLock = new Object();
  /**
   * True for an active session. The capture loop exits once it is false, and stopRealtime's
   * getAndSet decides between the short idle path and full teardown.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);
  private final List<RealtimeLane> lanes = new ArrayList<>();
  /**
   * In-flight camera upload calls; every one is cancelled and the map cleared on full teardown.
   */
  private final Map<String, Call> cameraUploadCalls = new ConcurrentHashMap<>();
  /**
   * Collects 24 kHz frames captured while assistantPreparing is set, instead of sending them to
   * lanes; it is cleared on every stop.
   */
  private final AssistantAudioPrerollBuffer assistantPreroll =
      new AssistantAudioPrerollBuffer(256);
  /**
   * Bumped by each startCapture. A posted lock-triggered stop compares it, so a stop scheduled by
   * an earlier capture cannot end a newer one.
   */
  private final AtomicLong captureGeneration = new AtomicLong();
  /**
   * Count of 48 kHz samples read since the current capture started.
   */
  private final AtomicLong capturedInputSamples = new AtomicLong();
  /**
   * Response-id to playback binding map, paired with the reverse map below; both are cleared on
   * every stop path.
   */
  private final Map<String, RealtimePlaybackBinding> playbackBindingsByResponseId =
      new ConcurrentHashMap<>();
  private final Map<String, String> playbackResponseIdsByPlaybackId = new ConcurrentHashMap<>();
  private volatile NativeRealtimeArtifactStore realtimeArtifactStore;
  private volatile boolean radioHandsFreeInterrupt;
  private volatile String wakeWordStatus = "disabled";
  private volatile String wakeWordMessage = "Wake-word listening is off.";
  private volatile long assistantPrepareStartedAtMs;
  private volatile boolean assistantPreparing;
  private volatile boolean androidAssistantSession;
  private volatile boolean clientResponseDispatch;
  /**
   * Peak absolute sample value seen since the current capture started; it is reset to 0 in
   * startCapture.
   */
  private volatile int maxCaptureAmplitude;
  /**
   * Set once startRecording succeeds; cleared on stop and when a secure lock ends assistant
   * capture.
   */
  private volatile boolean micCaptureReady;
  /**
   * While set, captured audio is dropped unless the assistant is preparing.
   */
  private volatile boolean micPaused;
  private volatile NativePcmPlayback pcmPlayback;
  /**
   * When non-null, capture uses it to build pre-roll chunks instead of the plain 48 kHz to 24 kHz
   * resample.
   */
  private volatile WakeWordPcm16RateHalver wakeWordAssistantRateHalver;
  private volatile OzzzWakeWordDetector wakeWordDetector;
  private volatile boolean wakeWordSecureUnlockPending;
  private volatile boolean wakeWordStandby;
  /**
   * Android assistant session identity. stopRealtime snapshots and clears it, and a dismissal
   * needs a non-empty id plus a positive generation.
   */
  private String systemAssistantSessionId = "";
  private long systemAssistantSessionGeneration;
  private volatile boolean cameraDesired;
  private volatile boolean cameraForegroundPromoted;
  private NativeCameraBuffer cameraBuffer;
  private AudioRecord audioRecord;
  private Thread audioThread;
  private boolean holdToEarMode;
  /**
   * A single Runnable instance, so that removeCallbacks in stopRealtime can cancel the pending
   * timeout.
   */
  private final Runnable assistantPrerollTimeoutRunnable = this::handleAssistantPrerollTimeout;

  /**
   * Only a "running" transport status is reported as running; any other status is shown as
   * connecting. Nothing is published after stop, so late lane events cannot revive a stopped
   * session.
   */
  private void publishRealtimeTransportState() {
    if (!running.get()) return;
    final String status = currentRealtimeTransportStatus();
    if ("running".equals(status)) {
      publishState("running", "", "Native realtime is active.");
    } else {
      publishState("connecting", "", "Waiting for native realtime relay readiness.");
    }
  }

  /**
   * Readiness from a lane that is no longer current, for example from a previous session, is
   * ignored.
   */
  private void handleRealtimeLaneReady(RealtimeLane lane) {
    if (!running.get() || !isCurrentRealtimeLane(lane)) return;
    publishRealtimeTransportState();
  }

  /**
   * Reports reconnecting or connecting depending on the flag and names the lane, but never stops
   * the session.
   */
  private void handleRealtimeLaneUnavailable(RealtimeLane lane, boolean reconnecting) {
    if (!running.get() || !isCurrentRealtimeLane(lane)) return;
    publishState(reconnecting ? "reconnecting" : "connecting", "",
        reconnecting
            ? String.format(java.util.Locale.US, "Reconnecting native realtime %s.", lane.name)
            : String.format(java.util.Locale.US, "Waiting for native realtime %s relay readiness.", lane.name));
  }

  /**
   * May be called off the main thread, so the work is posted. An overflow on any one lane ends the
   * whole session.
   */
  private void failRealtimeLaneAudioQueue(RealtimeLane lane, long queuedBytes) {
    mainHandler.post(() -> {
      if (!running.get() || !isCurrentRealtimeLane(lane)) return;
      String message = String.format(
          java.util.Locale.US,
          "Native realtime %s relay was not ready before its local audio queue reached %d PCM bytes.",
          lane.name,
          queuedBytes);
      Log.e("OzzzRealtimeCall", message);
      publishState("error", "relay_audio_queue_overflow", message);
      stopRealtime("relay_audio_queue_overflow");
    });
  }

  /**
   * The message falls back to fixed text when the error or its message is null, so the format call
   * always has a detail.
   */
  private void failRealtimeLaneUpgrade(
      RealtimeLane lane, int httpStatus, Throwable error) {
    mainHandler.post(() -> {
      if (!running.get() || !isCurrentRealtimeLane(lane)) return;
      String detail = error != null && error.getMessage() != null
          ? error.getMessage()
          : "Native realtime relay rejected the websocket upgrade.";
      String message = String.format(
          java.util.Locale.US,
          "Native realtime %s relay upgrade failed with HTTP %d: %s",
          lane.name,
          httpStatus,
          detail);
      Log.e("OzzzRealtimeCall", message, error);
      publishState("error", "relay_upgrade_failed", message);
      stopRealtime("relay_upgrade_failed");
    });
  }

  /**
   * A lane is created only when the relay object exists and carries a non-empty ticket; otherwise
   * nothing is added and no error is raised. The URL falls back to the default relay path, and
   * both the relay's model and the caller's model are kept.
   */
  private void addLaneFrom(JSONObject relay, String name, String model, boolean background) {
    if (relay != null && !relay.optString("ticket", "").isEmpty()) {
      lanes.add(new RealtimeLane(
          name,
          relay.optString("url", "/api/live/realtime-immersion-relay"),
          relay.optString("ticket", ""),
          relay.optString("model", ""),
          model,
          background));
    }
  }

  private void stopRealtime(String reason) {
    // A startId of 0 makes the final stop use plain stopSelf.
    stopRealtime(reason, 0);
  }

  private void stopRealtime(String reason, int startId) {
    // By default the Android assistant launch lease is invalidated.
    stopRealtime(reason, startId, true);
  }

  /**
   * Synchronized so stops from the capture thread and from main-thread posts run one at a time.
   * shouldReturnToStandby and assistantSessionWasActive are computed first, because the flags they
   * read are cleared right below.
   */
  private synchronized void stopRealtime(String reason, int startId, boolean invalidateAssistantLease) {
    final String stopReason = reason == null ? "stop" : reason;
    final boolean wasWakeWordStandby = wakeWordStandby;
    // The service only returns to wake-word standby when it was not already in standby, standby
    // can start now, and the reason is none of the listed terminal reasons.
    final boolean shouldReturnToStandby = !wasWakeWordStandby
        && canStartWakeWordStandbyNow()
        && !"service_destroy".equals(stopReason)
        && !"assistant_role_shutdown".equals(stopReason)
        && !"process_restart_without_session".equals(stopReason)
        && !"restart".equals(stopReason)
        && !"capture_failed".equals(stopReason)
        && !"wake_word_recovery_failed".equals(stopReason);
    final boolean assistantSessionWasActive =
        !"assistant_native_start_failed".equals(stopReason)
            && (assistantPreparing
            || androidAssistantSession
            || !AndroidAssistantLaunchLease.current().isEmpty());
    // Snapshot before clearing, so the dismissal targets this session's id and generation.
    final String dismissedAssistantSessionId = systemAssistantSessionId;
    final long dismissedAssistantGeneration = systemAssistantSessionGeneration;
    systemAssistantSessionId = "";
    systemAssistantSessionGeneration = 0L;
    if (invalidateAssistantLease) AndroidAssistantLaunchLease.invalidate();
    // Cancels any pending pre-roll timeout so it cannot fire after stop.
    mainHandler.removeCallbacks(assistantPrerollTimeoutRunnable);
    wakeWordStandby = false;
    wakeWordSecureUnlockPending = false;
    clearPendingUnlockAdmission();
    assistantPreparing = false;
    androidAssistantSession = false;
    clientResponseDispatch = false;
    radioHandsFreeInterrupt = false;
    micPaused = false;
    micCaptureReady = false;
    assistantPreroll.clear();
    clearAcceptedWakeWordAudioHandoff();
    closeWakeWordDetector();
    clearRealtimeLanguageAssignments();
    // Short path: the session was already not running and nothing was allocated, so only idle
    // state, dismissal and wake-word follow-up run. Unlike full teardown, a disabled wake word
    // leaves the status unchanged here.
    if (!running.getAndSet(false) && lanes.isEmpty() && audioRecord == null && pcmPlayback == null) {
      playbackBindingsByResponseId.clear();
      playbackResponseIdsByPlaybackId.clear();
      publishState("idle", "", "Native realtime is idle.");
      dismissSystemAssistantSessionIfNeeded(
          assistantSessionWasActive,
          reason,
          dismissedAssistantSessionId,
          dismissedAssistantGeneration);
      if (shouldReturnToStandby) {
        reconcileWakeWord(stopReason, startId);
        return;
      }
      // A service_destroy with a durable wake-word block stops without republishing wake-word
      // state.
      if ("service_destroy".equals(stopReason) && isDurableWakeWordBlockStatus(wakeWordStatus)) {
        stopSelfForStart(startId);
        return;
      }
      if ("assistant_role_shutdown".equals(stopReason) && isWakeWordEnabled(this)) {
        wakeWordStatus = "assistant_role_required";
        wakeWordMessage = "Choose Ozzz as Android's assistant to listen for “Ozz”.";
      } else if (isWakeWordEnabled(this)) {
        wakeWordStatus = wasWakeWordStandby ? "error" : "stopped";
        wakeWordMessage = wasWakeWordStandby
            ? "Wake-word listening stopped unexpectedly."
            : "Wake-word listening is not currently running.";
      }
      publishWakeWordState();
      stopSelfForStart(startId);
      return;
    }
    // Full teardown: the artifact session is finished and capture and playback are stopped before
    // the lanes are closed under the lock.
    publishState("stopping", "", "Stopping native realtime.");
    if (realtimeArtifactStore != null) realtimeArtifactStore.finishSession();
    stopCapture();
    stopPlayback();
    synchronized (lanesLock) {
      // Lanes close with the caller's reason, or "stop" when it is null.
      for (RealtimeLane lane : lanes) lane.close(reason == null ? "stop" : reason);
      lanes.clear();
    }
    playbackBindingsByResponseId.clear();
    playbackResponseIdsByPlaybackId.clear();
    cameraDesired = false;
    cameraForegroundPromoted = false;
    if (cameraBuffer != null) cameraBuffer.stop(true);
    for (Call call : cameraUploadCalls.values()) call.cancel();
    cameraUploadCalls.clear();
    releaseRealtimeAudioRoute();
    releaseWakeLock();
    holdToEarMode = false;
    // Idle is published before the foreground state is dropped and the assistant UI is dismissed.
    publishState("idle", "", "Native realtime stopped.");
    stopForegroundCompat();
    dismissSystemAssistantSessionIfNeeded(
        assistantSessionWasActive,
        reason,
        dismissedAssistantSessionId,
        dismissedAssistantGeneration);
    // Standby is reconciled with the same startId, so the service is not stopped here.
    if (shouldReturnToStandby) {
      reconcileWakeWord(stopReason, startId);
      return;
    }
    // Status rules: role shutdown with wake word enabled requires the assistant role. Otherwise,
    // if enabled, it is "error" when standby itself ended and "stopped" when a call ended; if
    // disabled, it is "disabled".
    if ("assistant_role_shutdown".equals(stopReason) && isWakeWordEnabled(this)) {
      wakeWordStatus = "assistant_role_required";
      wakeWordMessage = "Choose Ozzz as Android's assistant to listen for “Ozz”.";
    } else if (isWakeWordEnabled(this)) {
      wakeWordStatus = wasWakeWordStandby ? "error" : "stopped";
      wakeWordMessage = wasWakeWordStandby
          ? "Wake-word listening stopped unexpectedly."
          : "Wake-word listening is not currently running.";
    } else {
      wakeWordStatus = "disabled";
      wakeWordMessage = "Wake-word listening is off.";
    }
    publishWakeWordState();
    stopSelfForStart(startId);
  }

  /** Dismiss Android's own active assistant UI after its microphone lifetime ends. */
  private void dismissSystemAssistantSessionIfNeeded(
      boolean wasActive, String reason, String sessionId, long generation) {
    // Returns early unless a session was active and has a non-empty id and a positive generation.
    if (!wasActive || sessionId == null || sessionId.isEmpty() || generation <= 0L) return;
    // A failed broadcast is only logged, so stop still completes.
    try {
      sendBroadcast(OzzzAssistantSessionDismissReceiver.dismissIntent(
          this, reason, sessionId, generation));
    } catch (Exception exception) {
      Log.w("OzzzRealtimeCall", "Could not dismiss Android's system assistant session", exception);
    }
  }

  private void stopSelfForStart(int startId) {
    // stopSelfResult stops only if startId is still the latest start request; zero or negative ids
    // stop unconditionally.
    if (startId > 0) stopSelfResult(startId); else stopSelf();
  }

  private void handleCommand(String payload) {
    try {
      // A null or empty payload parses as an empty object, so its type is "" and it falls through
      // to sendCommand.
      JSONObject command = new JSONObject(payload == null || payload.isEmpty() ? "{}" : payload);
      String type = command.optString("type", "");
      // The types below are handled locally and return without reaching any lane.
      if ("ozzz.native.stop".equals(type)) {
        stopRealtime(command.optString("reason", "bridge"));
        return;
      }
      if ("ozzz.native.radio_hands_free_interrupt".equals(type)) {
        setRadioHandsFreeInterrupt(false);
        return;
      }
      if ("ozzz.native.mic".equals(type)) {
        boolean enabled = command.optBoolean("enabled", true);
        // Radio listen-only forces mute whatever "enabled" says.
        if (radioListenOnlyActive()) {
          micPaused = true;
          publishState(currentRealtimeTransportStatus(), "", "Immersion Radio is playing without microphone capture.");
        } else {
          micPaused = !enabled;
          publishState(currentRealtimeTransportStatus(), "", micPaused ? "Native realtime mic muted." : "Native realtime mic active.");
        }
        return;
      }
      if ("ozzz.native.app_visibility".equals(type)) {
        handleAppVisibility(command.optBoolean("visible", true));
        return;
      }
      if ("ozzz.native.camera.sync".equals(type)) {
        handleCameraSync(command);
        return;
      }
      // Rewritten into a relay session update, with defaults for absent fields and the settlement
      // protocol fixed at 1. Any "lane" or "event" keys are not carried over, so sendCommand
      // routes the new object by type to every accepting lane.
      if ("session.update".equals(type)) {
        command = copyRealtimeTurnIdentity(command, new JSONObject()
            .put("type", "ozzz.relay.session_update")
            .put("targetLanguage", command.optString("targetLanguage", ""))
            .put("nativeLanguage", command.optString("nativeLanguage", ""))
            .put("practiceLanguage", command.optString("practiceLanguage", ""))
            .put("practiceLanguageEnabled", command.optBoolean("practiceLanguageEnabled", true))
            .put("translingualUtteranceEnabled", command.optBoolean("translingualUtteranceEnabled", false))
            .put("responseLevel", command.optString("responseLevel", ""))
            .put("playbackSettlementProtocolVersion", 1)
            .put("analyticsAccessKind", command.optString("analyticsAccessKind", ""))
            .put("analyticsAccessReason", command.optString("analyticsAccessReason", ""))
            .put("analyticsSyntheticAccess", command.optBoolean("analyticsSyntheticAccess", false))
            .put("analyticsTestAccess", command.optBoolean("analyticsTestAccess", false)), "");
      } else if ("response.create".equals(type)) {
        // Same rewrite for response creation, but with only the language and level fields.
        command = copyRealtimeTurnIdentity(command, new JSONObject()
            .put("type", "ozzz.relay.response_create")
            .put("targetLanguage", command.optString("targetLanguage", ""))
            .put("nativeLanguage", command.optString("nativeLanguage", ""))
            .put("practiceLanguage", command.optString("practiceLanguage", ""))
            .put("practiceLanguageEnabled", command.optBoolean("practiceLanguageEnabled", true))
            .put("translingualUtteranceEnabled", command.optBoolean("translingualUtteranceEnabled", false))
            .put("responseLevel", command.optString("responseLevel", "")), "");
      }
      sendCommand(command);
    } catch (Exception error) {
      Log.w("OzzzRealtimeCall", "Invalid native realtime command", error);
      publishState("error", "invalid_command", error.getMessage());
    }
  }

  /** Copies turn and message identity fields from source into target, filling item and turn ids. */
  static JSONObject copyRealtimeTurnIdentity(JSONObject source, JSONObject target, String defaultItemId) {
    // Each field present and non-null in source is copied verbatim, untrimmed, before the derived
    // ids below are filled in.
    final String[] identityFields = {
        "logicalTurnId",
        "turnId",
        "itemId",
        "item_id",
        "userMessageId",
        "assistantMessageId",
        "ozzz_turn_id",
        "ozzz_user_message_id",
        "ozzz_assistant_message_id",
    };
    try {
      for (String field : identityFields) {
        if (source.has(field) && !source.isNull(field)) target.put(field, source.opt(field));
      }
      // item_id wins over itemId, else the trimmed default is used. Example: source {itemId:" a "}
      // copies " a " to target.itemId, which is non-blank and kept, while target.item_id is empty
      // and becomes "a".
      String itemId = firstRealtimeIdentity(source, "item_id", "itemId");
      if (itemId.isEmpty() && defaultItemId != null) itemId = defaultItemId.trim();
      if (!itemId.isEmpty()) {
        if (target.optString("item_id", "").trim().isEmpty()) target.put("item_id", itemId);
        if (target.optString("itemId", "").trim().isEmpty()) target.put("itemId", itemId);
      }
      // The turn id falls back through logicalTurnId, turnId and ozzz_turn_id to the item id, and
      // fills each target key only where it is blank.
      String logicalTurnId = firstRealtimeIdentity(source, "logicalTurnId", "turnId", "ozzz_turn_id");
      if (logicalTurnId.isEmpty()) logicalTurnId = itemId;
      if (!logicalTurnId.isEmpty()) {
        if (target.optString("logicalTurnId", "").trim().isEmpty()) {
          target.put("logicalTurnId", logicalTurnId);
        }
        if (target.optString("turnId", "").trim().isEmpty()) {
          target.put("turnId", logicalTurnId);
        }
      }
      String userMessageId = firstRealtimeIdentity(source, "userMessageId", "ozzz_user_message_id");
      String assistantMessageId = firstRealtimeIdentity(source, "assistantMessageId", "ozzz_assistant_message_id");
      // Unlike item and turn ids, the message ids overwrite the copied values with their trimmed
      // form.
      if (!userMessageId.isEmpty()) target.put("userMessageId", userMessageId);
      if (!assistantMessageId.isEmpty()) target.put("assistantMessageId", assistantMessageId);
    } catch (Exception error) {
      Log.w("OzzzRealtimeCall", "Could not preserve native realtime turn identity", error);
    }
    return target;
  }

  /**
   * Returns the first non-blank trimmed value among the fields in order, or "" when all are blank
   * or absent.
   */
  private static String firstRealtimeIdentity(JSONObject source, String... fields) {
    for (String field : fields) {
      String value = source.optString(field, "").trim();
      if (!value.isEmpty()) return value;
    }
    return "";
  }

  private void sendCommand(JSONObject command) {
    // The lane is read from the outer command before an "event" object replaces it, so only the
    // event is sent.
    String lane = command.optString("lane", "");
    JSONObject event = command.optJSONObject("event");
    if (event != null) command = event;
    String type = command.optString("type", "");
    synchronized (lanesLock) {
      for (RealtimeLane existing : lanes) {
        // A named lane gets the command without any type check; an unknown name matches no lane
        // and the command is dropped silently.
        if (!lane.isEmpty() && !lane.equals(existing.name)) continue;
        // Without a lane name, the command goes to every lane whose acceptsCommand accepts the
        // type.
        if (lane.isEmpty() && !existing.acceptsCommand(type)) continue;
        existing.sendJson(command);
      }
    }
  }

  /** Switches Immersion Radio to listen-only: the microphone is muted and capture is released. */
  private synchronized void setRadioHandsFreeInterrupt(boolean interrupted) {
    radioHandsFreeInterrupt = false;
    micPaused = true;
    // Capture is torn down and the audio route reapplied only when a recorder exists.
    if (audioRecord != null) {
      stopCapture();
      applyRealtimeAudioRoute();
    }
    // The notification is refreshed; the camera foreground flag is passed only when the camera is
    // both promoted and desired.
    startForegroundFor(
        activeNotificationTitle(),
        activeListeningNotificationBody(),
        cameraForegroundPromoted && cameraDesired);
    publishState(currentRealtimeTransportStatus(), "", "Immersion Radio is listen-only.");
  }

  private void startCapture() throws Exception {
    // The realtime audio route is skipped in standby, where only the wake-word detector uses the
    // mic.
    if (!wakeWordStandby) applyRealtimeAudioRoute();
    int minimum = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    // Twice the platform minimum, but never below 19200; an error code of 0 or less falls back to
    // 19200. Example: a minimum of 3840 gives max(7680, 19200) = 19200.
    int bufferSize = Math.max(minimum <= 0 ? 0 : minimum * 2, 19200);
    audioRecord = new AudioRecord(
        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        48000,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        bufferSize);
    // A recorder that failed to initialize throws back to the caller before any thread starts.
    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
      throw new IllegalStateException("Native realtime microphone could not initialize.");
    }
    enableCaptureAudioEffects(audioRecord);
    // Counters are reset and the generation bumped before the thread starts, so the loop only sees
    // this capture's values.
    capturedInputSamples.set(0);
    maxCaptureAmplitude = 0;
    captureGeneration.incrementAndGet();
    audioThread = new Thread(this::runCaptureLoop, "OzzzRealtimeMic");
    audioThread.start();
  }

  private void runCaptureLoop() {
    // Each read fills up to 4096 mono 16-bit samples.
    short[] buffer = new short[4096];
    try {
      audioRecord.startRecording();
      micCaptureReady = true;
      if (wakeWordStandby) {
        // A pending secure unlock survives only while the device is still securely locked.
        wakeWordSecureUnlockPending = wakeWordSecureUnlockPending
            && AndroidSecureKeyguard.isSecurelyLocked(this);
        wakeWordStatus = wakeWordSecureUnlockPending ? "detected_pending_unlock" : "listening";
        wakeWordMessage = wakeWordSecureUnlockPending
            ? "Unlock to talk to Ozzz."
            : "Listening locally for “Ozz”.";
        startWakeWordForeground(wakeWordMessage);
        publishWakeWordState();
      } else if (assistantPreparing) {
        Log.i("OzzzRealtimeCall", "Assistant microphone capture ready after "
            + (SystemClock.elapsedRealtime() - assistantPrepareStartedAtMs)
            + "ms");
      }
      // Reported state: wake_word_listening in standby, preparing during assistant pre-roll,
      // otherwise running or connecting by lane readiness.
      boolean ready = !wakeWordStandby && !assistantPreparing && requiredRealtimeLanesReady();
      publishState(
          wakeWordStandby ? "wake_word_listening" : (assistantPreparing ? "preparing" : (ready ? "running" : "connecting")),
          "",
          wakeWordStandby ? wakeWordMessage : (assistantPreparing ? "Capturing assistant pre-roll." : (ready ? "Native realtime is active." : "Waiting for native realtime relay readiness.")));
      // 0 forces a notification permission check on the first pass, then once per second.
      long nextStandbyPermissionCheckAtMs = 0L;
      while (running.get()) {
        // The microphone permission is checked on every pass; revocation throws into the
        // capture_failed path.
        if (!hasRecordAudioPermission()) {
          throw new SecurityException("Microphone permission was revoked during native realtime.");
        }
        if (wakeWordStandby) {
          long now = SystemClock.elapsedRealtime();
          if (now >= nextStandbyPermissionCheckAtMs) {
            nextStandbyPermissionCheckAtMs = now + 1000L;
            if (!hasNotificationPermission()) {
              blockWakeWord(
                  "notification_permission_required",
                  "Turn notifications back on so Android can show when Ozzz is listening.",
                  0);
              // Blocking the wake word exits the loop without taking the error path.
              break;
            }
          }
        }
        int read = audioRecord.read(buffer, 0, buffer.length);
        // The lock check runs after every blocking read, even a failed one, so a secure lock ends
        // assistant capture promptly.
        if (assistantPreparing || androidAssistantSession) {
          /* Assistant capture stops as soon as the device is securely locked. */
          if (AndroidSecureKeyguard.isSecurelyLocked(this)) {
            long generation = captureGeneration.get();
            micCaptureReady = false;
            // The stop is posted and rechecked on the main thread: it runs only if no newer
            // capture started and the assistant is still active and locked.
            mainHandler.post(() -> {
              if (captureGeneration.get() == generation
                  && (assistantPreparing || androidAssistantSession)
                  && AndroidSecureKeyguard.isSecurelyLocked(this)) {
                stopRealtime("assistant_locked_during_capture");
              }
            });
            break;
          }
        }
        // Negative values are platform error codes and end capture.
        if (read < 0) throw new IllegalStateException("Native realtime microphone read failed with code " + read + ".");
        if (read > 0) {
          capturedInputSamples.addAndGet(read);
          int amplitude = maxCaptureAmplitude;
          // The sample is widened to int before Math.abs, so -32768 yields 32768 instead of
          // overflowing.
          for (int i = 0; i < read; i += 1) amplitude = Math.max(amplitude, Math.abs((int) buffer[i]));
          maxCaptureAmplitude = amplitude;
        }
        // In standby, audio only feeds the detector. Samples reach lanes or pre-roll only if
        // handling a detection left standby without consuming the buffer.
        if (read > 0 && wakeWordStandby) {
          OzzzWakeWordDetector detector = wakeWordDetector;
          String triggerPhrase = detector == null
              ? ""
              : detector.accept(buffer, read);
          if (!triggerPhrase.isEmpty() && handleWakeWordDetected(triggerPhrase)) continue;
          if (wakeWordStandby) continue;
        }
        // Pause and playback suppression do not apply while preparing, so pre-roll keeps filling.
        if (read == 0 || (!assistantPreparing && (micPaused || shouldSuppressCaptureForPlayback()))) continue;
        /* Capture runs at 48 kHz; lanes and pre-roll receive 24 kHz PCM. */
        List<short[]> frames;
        // The volatile field is read once, so one buffer uses a single converter even if the field
        // changes.
        WakeWordPcm16RateHalver rateHalver = wakeWordAssistantRateHalver;
        if (rateHalver != null) {
          frames = assistantPrerollPcmChunksFromPcm48k(buffer, read, rateHalver);
        } else {
          short[] downsampled = resamplePcm16(buffer, read, 48000, 24000);
          // An empty resample result is skipped, not sent.
          if (downsampled.length == 0) continue;
          frames = Collections.singletonList(downsampled);
        }
        if (frames.isEmpty()) continue;
        // The lock keeps the lane list stable during sending and makes the preparing check and
        // pre-roll add one consistent step.
        synchronized (lanesLock) {
          if (assistantPreparing) {
            try {
              assistantPreroll.addAll(frames);
            } finally {
              // The frames are zeroed after the pre-roll add, even if the add throws.
              zeroPcmChunks(frames);
            }
          } else {
            for (short[] frame : frames) {
              try {
                // Encoded once and sent as the same payload to every lane; the frame is zeroed
                // afterwards.
                String payload = base64FromPcm16(frame);
                for (RealtimeLane lane : lanes) {
                  lane.sendAudio(payload);
                }
              } finally {
                Arrays.fill(frame, (short) 0);
              }
            }
          }
        }
      }
    } catch (Throwable error) {
      // Errors after the session stopped are ignored, for example a read failing because teardown
      // released the recorder.
      if (running.get()) {
        Log.e("OzzzRealtimeCall", "Native realtime capture failed", error);
        if (wakeWordStandby) {
          wakeWordStatus = "error";
          wakeWordMessage = "Wake-word microphone capture stopped unexpectedly.";
          publishWakeWordState();
        }
        publishState("error", "capture_failed", error.getMessage());
        stopRealtime("capture_failed");
      }
    }
  }

}

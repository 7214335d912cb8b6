/*
 * Runs a local wake-word standby that listens for the wake phrase, turns an accepted hit into
 * buffered assistant pre-roll audio, and then either asks the system assistant to open a session
 * or holds the command on the device until a secure unlock. The synchronized methods move the
 * service between standby, preparation, pending unlock and stopped states, and they share the
 * running flag, the mode string, the detector and the pre-roll buffer. Each transition publishes
 * its new state through publishState and publishWakeWordState. An 18000 ms timeout posted on the
 * main looper bounds every preparation. Camera settings follow sync messages and app visibility,
 * and background camera use is allowed only after a foreground promotion while the app was
 * visible.
 */
package io.jalneren.app;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

public class RealtimeCallService extends Service {
  /**
   * Posts and cancels the pre-roll timeout, so that timeout always runs on the main thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * True while standby or a session is active. The blocking and rejection paths test it to decide
   * whether the foreground start must be finished and the service stopped.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);

  /**
   * Holds the chunks seeded from an accepted wake tail. It is cleared whenever standby re-arms or
   * recovers from a failed launch.
   */
  private final AssistantAudioPrerollBuffer assistantPreroll =
      new AssistantAudioPrerollBuffer(256);
  private NativeCameraBuffer cameraBuffer;
  /**
   * Readers copy this field into a local once, so a concurrent close that nulls it cannot null the
   * object between their check and their use.
   */
  private volatile OzzzWakeWordDetector wakeWordDetector;
  /**
   * Values set here are "wake_word" during standby, "assistant_preroll" or
   * "assistant_pending_unlock" after an accepted wake, and "" once standby is disabled.
   */
  private volatile String mode = "";
  private String realtimeSessionId = "";
  private volatile String wakeWordPauseReason = "";
  private volatile String wakeWordStatus = "disabled";
  private volatile String wakeWordMessage = "Wake-word listening is off.";
  private volatile String lastWakeWordPhrase = "";
  private volatile long lastWakeWordDetectedAt;
  private volatile long lastWakeWordDetectedElapsedNanos;
  private volatile boolean wakeWordSecureUnlockPending;
  /**
   * handleWakeWordDetected continues only when tryAcquire accepts the current elapsed-realtime
   * value. Every path that re-arms standby resets the gate.
   */
  private final WakeWordTriggerGate wakeWordTriggerGate =
      new WakeWordTriggerGate(3500L);
  /**
   * Created for each accepted wake, so the session can keep converting later audio from the same
   * halver state.
   */
  private volatile WakeWordPcm16RateHalver wakeWordAssistantRateHalver;
  private volatile boolean wakeWordAssistantServiceReady;
  /**
   * Identifies the current pending-unlock admission, with zero meaning none. Locked wakes mint
   * positive values by pre-incrementing nextWakeWordPendingUnlockNonce.
   */
  private long activeWakeWordPendingUnlockNonce;
  private long nextWakeWordPendingUnlockNonce;
  /**
   * Set to assistantPrepareStartedAtMs plus 18000 whenever a nonce is minted, and zeroed together
   * with the nonce.
   */
  private long wakeWordPendingUnlockDeadlineElapsedMs;

  private String systemAssistantSessionId = "";
  private long systemAssistantSessionGeneration;
  /**
   * Kept as one instance so that removeCallbacks matches the runnable that postDelayed scheduled.
   */
  private final Runnable assistantPrerollTimeoutRunnable = this::handleAssistantPrerollTimeout;

  private volatile boolean micPaused;
  private volatile boolean micCaptureReady;
  private volatile boolean assistantPreparing;
  private volatile long assistantPrepareStartedAtMs;
  private volatile boolean androidAssistantSession;
  private volatile boolean appVisible = true;
  private volatile long appVisibleSinceMs = System.currentTimeMillis();
  private volatile boolean cameraDesired;
  private volatile boolean cameraForegroundPromoted;
  private volatile boolean wakeWordStandby;
  private volatile int lastAssistantPrerollFlushedChunks;
  private volatile int lastWakeWordTailTransferredInputSamples;
  private volatile int lastWakeWordTailTransferredRelaySamples;
  private String cameraFacingMode = "back";
  private String cameraDisplayMode = "preview";
  private String cameraQuality = "balanced";
  private String cameraOrientation = "source";
  private String cameraAspectRatio = "source";
  private String cameraAnalyticsAccessKind = "";
  private String cameraAnalyticsAccessReason = "";
  private boolean cameraAnalyticsTestAccess;
  private boolean cameraAnalyticsSyntheticAccess;

  /**
   * A null or blank reason becomes "assistant_service_unavailable". During a preparation or
   * session, the status and message are assigned after stopRealtime returns, so these are the
   * values this method publishes.
   */
  private synchronized void handleWakeWordAssistantUnavailable(String nativeReason, int serviceStartId) {
    String detail = nativeReason == null || nativeReason.trim().isEmpty()
        ? "assistant_service_unavailable"
        : nativeReason.trim();
    // Cancelled first so the timeout cannot fire against a preparation this method is tearing
    // down.
    mainHandler.removeCallbacks(assistantPrerollTimeoutRunnable);
    if (assistantPreparing || androidAssistantSession) {
      stopRealtime(detail, serviceStartId);
      wakeWordStatus = "assistant_service_unavailable";
      wakeWordMessage =
          "Android disconnected the Ozzz assistant. Reselect Ozzz under Digital assistant app.";
      publishWakeWordState();
    } else {
      blockWakeWord(
          "assistant_service_unavailable",
          "Android disconnected the Ozzz assistant. Reselect Ozzz under Digital assistant app.",
          serviceStartId);
    }
    Log.w("OzzzRealtimeCall", "Wake-word listening paused because the selected assistant service is unavailable");
  }

  /**
   * In standby it stops capture, closes the detector and releases the wake lock. Otherwise it
   * stops only an assistant start still in a wake-originated mode. The status is then recorded as
   * the pause reason and published.
   */
  private synchronized void blockWakeWord(
      String status,
      String message,
      int serviceStartId) {
    wakeWordSecureUnlockPending = false;
    clearPendingUnlockAdmission();
    // A preparation in any other mode keeps running, and only the status fields change.
    boolean pendingAssistantStart =
        assistantPreparing && ("assistant_pending_unlock".equals(mode) || "assistant_preroll".equals(mode));
    if (wakeWordStandby) {
      wakeWordStandby = false;
      running.set(false);
      stopCapture();
      closeWakeWordDetector();
      releaseWakeLock();
    } else if (pendingAssistantStart) {
      stopRealtime(status, serviceStartId);
    }
    wakeWordPauseReason = status;
    wakeWordStatus = status;
    wakeWordMessage = message;
    Log.i("OzzzRealtimeCall", "Wake-word admission blocked with status=" + status);
    publishWakeWordState();
    // The standby branch always leaves running false, so that path always finishes the rejected
    // start.
    if (!running.get()) {
      finishRejectedForegroundStart(serviceStartId);
    }
  }

  /**
   * Returns true only for the four permission, role, notification and service statuses. Because
   * the literal comes first in each comparison, a null status returns false.
   */
  private static boolean isDurableWakeWordBlockStatus(String status) {
    return "permission_required".equals(status)
        || "assistant_role_required".equals(status)
        || "notification_permission_required".equals(status)
        || "assistant_service_unavailable".equals(status);
  }
  /**
   * All five checks must hold. wakeWordAssistantServiceReady is a stored flag, while the other
   * checks read current settings and permissions.
   */
  private boolean canStartWakeWordStandbyNow() {
    return isWakeWordEnabled(this)
        && isOzzzSelectedAssistant(this)
        && wakeWordAssistantServiceReady
        && hasRecordAudioPermission()
        && hasNotificationPermission();
  }

  /**
   * When admission no longer holds, reconcileWakeWord decides the outcome. Otherwise stale handoff
   * state and the old detector are dropped before a new detector is built. The foreground
   * notification is posted before running is set and capture begins.
   */
  private synchronized void startWakeWordStandby(String reason, int serviceStartId) {
    if (!canStartWakeWordStandbyNow()) {
      reconcileWakeWord("standby_admission_changed", serviceStartId);
      return;
    }
    try {
      clearAcceptedWakeWordAudioHandoff();
      closeWakeWordDetector();
      wakeWordDetector = new OzzzWakeWordDetector(getAssets());
      wakeWordTriggerGate.reset();
      wakeWordStandby = true;
      wakeWordPauseReason = "";
      wakeWordSecureUnlockPending = false;
      clearPendingUnlockAdmission();
      wakeWordStatus = "starting";
      wakeWordMessage = "Starting local wake-word listening.";
      mode = "wake_word";
      realtimeSessionId = "";
      androidAssistantSession = false;
      assistantPreparing = false;
      micPaused = false;
      micCaptureReady = false;
      assistantPreroll.clear();
      startWakeWordForeground(wakeWordMessage);
      running.set(true);
      publishState("wake_word_listening", "", wakeWordMessage);
      publishWakeWordState();
      startCapture();
      Log.i("OzzzRealtimeCall", "Local wake-word standby started after " + reason);
    } catch (Throwable e) {
      Log.e("OzzzRealtimeCall", "Could not start local wake-word detector", e);
      wakeWordSecureUnlockPending = false;
      wakeWordStandby = false;
      running.set(false);
      closeWakeWordDetector();
      stopCapture();
      releaseWakeLock();
      wakeWordStatus = "engine_unavailable";
      wakeWordMessage = "Local wake-word listening could not start.";
      publishWakeWordState();
      finishRejectedForegroundStart(serviceStartId);
    }
  }

  /**
   * Always clears the last phrase, the detection time and the unlock admission. Outside standby, a
   * preparation in progress is stopped, and otherwise the service stops only if nothing is
   * running. Inside standby, everything is torn down to idle.
   */
  private synchronized void disableWakeWord(String reason, int serviceStartId) {
    wakeWordSecureUnlockPending = false;
    clearPendingUnlockAdmission();
    wakeWordPauseReason = "";
    wakeWordStatus = "disabled";
    wakeWordMessage = "Wake-word listening is off.";
    lastWakeWordPhrase = "";
    lastWakeWordDetectedAt = 0;
    if (!wakeWordStandby) {
      if (assistantPreparing) {
        stopRealtime(reason, serviceStartId);
        return;
      }
      publishWakeWordState();
      if (!running.get()) {
        stopForegroundCompat();
        stopSelfForStart(serviceStartId);
      }
      return;
    }
    wakeWordStandby = false;
    running.set(false);
    stopCapture();
    closeWakeWordDetector();
    clearAcceptedWakeWordAudioHandoff();
    assistantPreroll.clear();
    mode = "";
    releaseWakeLock();
    publishState("idle", "", "Native realtime is idle.");
    publishWakeWordState();
    stopForegroundCompat();
    stopSelfForStart(serviceStartId);
    Log.i("OzzzRealtimeCall", "Local wake-word standby disabled after " + reason);
  }


  /**
   * Returns true only when a hit becomes pre-roll. Eligibility and the gate are checked first,
   * then the detector's 48 kHz tail is drained and converted, and only then does the service leave
   * standby. A locked device keeps the command and waits for unlock, while an unlocked one
   * broadcasts a session request.
   */
  private synchronized boolean handleWakeWordDetected(String phrase) {
    if (!wakeWordStandby || !running.get() || !isWakeWordEnabled(this)) {
      return false;
    }
    long nowElapsed = SystemClock.elapsedRealtime();
    // A refused hit returns before any state changes, so standby keeps listening.
    if (!wakeWordTriggerGate.tryAcquire(nowElapsed)) {
      return false;
    }
    // A null or blank phrase falls back to "Ozz".
    String detectedPhrase = phrase == null || phrase.trim().isEmpty()
        ? "Ozz"
        : phrase.trim();
    lastWakeWordPhrase = detectedPhrase;
    lastWakeWordDetectedAt = System.currentTimeMillis();
    lastWakeWordDetectedElapsedNanos = SystemClock.elapsedRealtimeNanos();
    // apply() persists the phrase and time without blocking this synchronized method.
    getSharedPreferences("ozzz_wake_word", MODE_PRIVATE)
        .edit()
        .putString("last_phrase", lastWakeWordPhrase)
        .putLong("last_detected_at", lastWakeWordDetectedAt)
        .apply();
    OzzzWakeWordDetector activeDetector = wakeWordDetector;
    // A missing detector yields an empty tail, which the next check rejects.
    short[] acceptedTail = activeDetector == null
        ? new short[0]
        : activeDetector.drainAcceptedPcm48k();
    if (acceptedTail.length == 0) {
      // Without the accepted PCM tail there is no audio to seed the pre-roll.
      Log.e("OzzzRealtimeCall", "Rejected wake hit without its bounded PCM tail");
      // The reset discards the detector's partial state so listening can continue after the
      // rejected hit.
      if (activeDetector != null) activeDetector.reset();
      return false;
    }
    WakeWordPcm16RateHalver rateHalver = new WakeWordPcm16RateHalver();
    List<short[]> acceptedPreroll;
    try {
      // A fresh halver converts the whole tail. It is later stored as wakeWordAssistantRateHalver,
      // so later audio continues from its state.
      acceptedPreroll = assistantPrerollPcmChunksFromPcm48k(
          acceptedTail,
          acceptedTail.length,
          rateHalver);
    } finally {
      // The tail is zeroed even if conversion throws. After this only its length is read.
      Arrays.fill(acceptedTail, (short) 0);
    }
    if (acceptedPreroll.isEmpty()) {
      Log.e("OzzzRealtimeCall", "Rejected wake hit whose PCM tail could not seed pre-roll");
      rateHalver.reset();
      return false;
    }
    // The keyguard is checked only after the audio is secured, so a locked device still keeps the
    // command.
    boolean securelyLocked = AndroidSecureKeyguard.isSecurelyLocked(this);
    long nowElapsedForPreroll = SystemClock.elapsedRealtime();
    assistantPrepareStartedAtMs = nowElapsedForPreroll;
    wakeWordStandby = false;
    wakeWordPauseReason = "assistant_session";
    wakeWordSecureUnlockPending = securelyLocked;
    if (securelyLocked) {
      // Because of the pre-increment the first nonce is 1, which keeps zero free to mean "no
      // admission".
      activeWakeWordPendingUnlockNonce = ++nextWakeWordPendingUnlockNonce;
      wakeWordPendingUnlockDeadlineElapsedMs =
          assistantPrepareStartedAtMs + 18000L;
    } else {
      clearPendingUnlockAdmission();
    }
    wakeWordStatus = securelyLocked ? "detected_pending_unlock" : "detected";
    wakeWordMessage = securelyLocked
        ? "Unlock now to send this request; your command stays on this phone until then."
        : "Opening your Ozzz response conversation.";
    // The detector is closed before the mode changes, so no second hit can arrive during
    // preparation.
    closeWakeWordDetector();
    mode = securelyLocked ? "assistant_pending_unlock" : "assistant_preroll";
    realtimeSessionId = "";
    androidAssistantSession = false;
    assistantPreparing = true;
    micPaused = false;
    try {
      // replaceAll drops any older pre-roll. The source chunks are zeroed even if it throws.
      assistantPreroll.replaceAll(acceptedPreroll);
    } finally {
      zeroPcmChunks(acceptedPreroll);
    }
    wakeWordAssistantRateHalver = rateHalver;
    lastWakeWordTailTransferredInputSamples = acceptedTail.length;
    // This is the 48 kHz count halved and rounded up. For example, a 4801-sample tail gives
    // (4801+1)/2 = 2401. Zero-filling left the length unchanged.
    lastWakeWordTailTransferredRelaySamples = (acceptedTail.length + 1) / 2;
    lastAssistantPrerollFlushedChunks = 0;
    acknowledgeAcceptedWake(securelyLocked);
    if (securelyLocked) {
      startWakeWordForeground(wakeWordMessage);
    } else {
      startForegroundFor("Ozzz Assistant", "Listening while Ozzz opens.", false);
    }
    publishState(
        "preparing",
        securelyLocked ? "assistant_pending_unlock" : "",
        securelyLocked
            ? wakeWordMessage
            : "Capturing assistant pre-roll.");
    publishWakeWordState();
    // Removing before posting keeps at most one timeout pending for each accepted wake.
    mainHandler.removeCallbacks(assistantPrerollTimeoutRunnable);
    mainHandler.postDelayed(assistantPrerollTimeoutRunnable, 18000L);
    if (!securelyLocked) {
      sendBroadcast(wakeWordSessionIntent(this, detectedPhrase));
    }
    Log.i("OzzzRealtimeCall", "Wake word accepted with " + acceptedTail.length
        + " ordered 48 kHz tail samples; "
        + (securelyLocked
            ? "retaining command locally until secure unlock"
            : "requested system assistant session without restarting capture"));
    return true;
  }

  /**
   * A preparation without a realtime session keeps its command and moves to pending unlock. A
   * preparation with a session, or an active assistant session, is stopped. Standby re-arms
   * listening. Otherwise the lease is dropped and an idle start is finished. A blank reason
   * becomes "secure_keyguard_at_unknown".
   */
  private synchronized void handleSecureKeyguardWakeRejected(
      String reason,
      int serviceStartId) {
    String detail = reason == null || reason.trim().isEmpty()
        ? "secure_keyguard_at_unknown"
        : reason.trim();
    boolean secureNow = AndroidSecureKeyguard.isSecurelyLocked(this);
    // Taken from the current keyguard state. The standby branch below clears it again.
    wakeWordSecureUnlockPending = secureNow;
    if (assistantPreparing) {
      if (realtimeSessionId.isEmpty()) {
        AndroidAssistantLaunchLease.invalidate();
        systemAssistantSessionId = "";
        systemAssistantSessionGeneration = 0;
        publishWakeWordPendingUnlock();
      } else {
        stopRealtime(detail, serviceStartId);
      }
      return;
    }
    if (androidAssistantSession) {
      stopRealtime(detail, serviceStartId);
      return;
    }
    if (wakeWordStandby && running.get()) {
      wakeWordSecureUnlockPending = false;
      wakeWordStatus = "listening";
      wakeWordMessage = "Listening locally for “Ozz”.";
      wakeWordTriggerGate.reset();
      startWakeWordForeground(wakeWordMessage);
      publishWakeWordState();
      return;
    }
    AndroidAssistantLaunchLease.invalidate();
    systemAssistantSessionId = "";
    systemAssistantSessionGeneration = 0;
    if (!running.get()) {
      finishRejectedForegroundStart(serviceStartId);
    }
  }

  /**
   * Not synchronized itself; handleSecureKeyguardWakeRejected calls it while holding the service
   * lock.
   */
  private void publishWakeWordPendingUnlock() {
    wakeWordSecureUnlockPending = true;
    // An active nonce and its deadline are reused. A new one is minted only when the nonce is
    // zero, and its deadline counts from the preparation start, not from now.
    if (activeWakeWordPendingUnlockNonce <= 0L) {
      activeWakeWordPendingUnlockNonce = ++nextWakeWordPendingUnlockNonce;
      wakeWordPendingUnlockDeadlineElapsedMs =
          assistantPrepareStartedAtMs + 18000L;
    }
    wakeWordStatus = "detected_pending_unlock";
    wakeWordMessage = assistantPreparing
        ? "Unlock now to send this request; your command stays on this phone until then."
        : "Unlock to talk to Ozzz.";
    String pendingMode = "assistant_pending_unlock";
    if (assistantPreparing) {
      // Keep the locally buffered command while waiting for the secure unlock.
      mode = pendingMode;
    } else {
      // No command is held outside a preparation, so the detector is only reset to drop its
      // partial audio.
      OzzzWakeWordDetector activeDetector = wakeWordDetector;
      if (activeDetector != null) {
        activeDetector.reset();
      }
    }
    startWakeWordForeground(wakeWordMessage);
    publishState(
        assistantPreparing ? "preparing" : "wake_word_listening",
        assistantPreparing ? pendingMode : "",
        wakeWordMessage);
    publishWakeWordState();
  }

  /**
   * Acts only while a wake-originated preparation has no realtime session. It cancels the timeout
   * and drops the pre-roll, the handoff and the launch lease. Standby is then rebuilt with a new
   * detector if admission still holds; otherwise realtime is stopped. A null reason becomes
   * "wake_word_launch_failed".
   */
  private synchronized void recoverWakeWordAfterLaunchFailure(String reason) {
    if (!assistantPreparing
        || (!"assistant_preroll".equals(mode) && !"assistant_pending_unlock".equals(mode))
        || !realtimeSessionId.isEmpty()) {
      return;
    }
    mainHandler.removeCallbacks(assistantPrerollTimeoutRunnable);
    assistantPreparing = false;
    assistantPreroll.clear();
    clearAcceptedWakeWordAudioHandoff();
    AndroidAssistantLaunchLease.invalidate();
    systemAssistantSessionId = "";
    systemAssistantSessionGeneration = 0;
    if (!canStartWakeWordStandbyNow()) {
      stopRealtime(reason == null ? "wake_word_launch_failed" : reason);
      return;
    }
    try {
      wakeWordDetector = new OzzzWakeWordDetector(getAssets());
      wakeWordStandby = true;
      wakeWordPauseReason = "";
      wakeWordSecureUnlockPending = false;
      clearPendingUnlockAdmission();
      wakeWordStatus = "listening";
      wakeWordMessage = "Listening locally for “Ozz”.";
      wakeWordTriggerGate.reset();
      mode = "wake_word";
      startWakeWordForeground(wakeWordMessage);
      publishState("wake_word_listening", "", wakeWordMessage);
      publishWakeWordState();
    } catch (Throwable e) {
      Log.e("OzzzRealtimeCall", "Could not recover wake-word listening after launch failure", e);
      stopRealtime("wake_word_recovery_failed");
    }
  }

  /**
   * The field is nulled before close, so a second call finds nothing to close. A RuntimeException
   * from close is logged and does not interrupt teardown.
   */
  private synchronized void closeWakeWordDetector() {
    OzzzWakeWordDetector detector = wakeWordDetector;
    wakeWordDetector = null;
    if (detector == null) {
      return;
    }
    try {
      detector.close();
    } catch (RuntimeException e) {
      Log.w("OzzzRealtimeCall", "Could not release local wake-word detector", e);
    }
  }

  /**
   * Resets and drops the halver handed over by the accepted wake, and zeros both transfer
   * counters.
   */
  private void clearAcceptedWakeWordAudioHandoff() {
    WakeWordPcm16RateHalver halver = wakeWordAssistantRateHalver;
    wakeWordAssistantRateHalver = null;
    if (halver != null) halver.reset();
    lastWakeWordTailTransferredInputSamples = 0;
    lastWakeWordTailTransferredRelaySamples = 0;
  }

  /**
   * publishWakeWordPendingUnlock treats a zero nonce as "no admission" and then mints a new one.
   */
  private void clearPendingUnlockAdmission() {
    activeWakeWordPendingUnlockNonce = 0L;
    wakeWordPendingUnlockDeadlineElapsedMs = 0L;
  }

  private String wakeWordStateJson() {
    setWakeWordPreference(this, false);
    return unavailableWakeWordStateJson();
  }

  /**
   * Stores the JSON under "state_json" and broadcasts it with setPackage, so only this package
   * receives it.
   */
  private void publishWakeWordState() {
    String state = wakeWordStateJson();
    getSharedPreferences("ozzz_wake_word", MODE_PRIVATE)
        .edit()
        .putString("state_json", state)
        .apply();
    sendBroadcast(new Intent("io.jalneren.app.WAKE_WORD_STATE")
        .setPackage(getPackageName())
        .putExtra("wake_word_state_json", state));
  }

  /**
   * When the app becomes visible, a preparation only refreshes its notification. Otherwise the
   * camera buffer stops and foreground is re-promoted, with the camera flag only if the camera is
   * desired and permitted, and the result is recorded in cameraForegroundPromoted. When the app is
   * hidden, a background start is attempted only if the camera is desired.
   */
  private void handleAppVisibility(boolean visible) {
    appVisible = visible;
    if (visible) {
      appVisibleSinceMs = System.currentTimeMillis();
      if (assistantPreparing) {
        startForegroundFor("Ozzz Assistant", "Listening while Ozzz opens.", false);
        publishState("preparing", "", "Capturing assistant pre-roll.");
        return;
      }
      if (cameraBuffer != null) cameraBuffer.stop(false);
      if (cameraDesired && hasCameraPermission()) {
        startForegroundFor(activeNotificationTitle(), activeCameraReadyNotificationBody(), true);
        cameraForegroundPromoted = true;
      } else {
        startForegroundFor(activeNotificationTitle(), activeListeningNotificationBody(), false);
        cameraForegroundPromoted = false;
      }
      publishState(currentRealtimeTransportStatus(), "", "Native realtime is active.");
    } else if (cameraDesired) {
      startBackgroundCameraIfAllowed();
    }
  }

  /**
   * Missing keys take the defaults shown. Matching is case-sensitive, so "BACKGROUND" becomes
   * "preview" and any facing other than "front" becomes "back". Quality is always "balanced".
   */
  private void handleCameraSync(JSONObject message) {
    cameraDesired = message.optBoolean("enabled", false);
    cameraDisplayMode = "background".equals(message.optString("displayMode", "preview")) ? "background" : "preview";
    cameraFacingMode = "front".equals(message.optString("cameraFacingMode", "back")) ? "front" : "back";
    cameraQuality = "balanced";
    cameraOrientation = normalizeOrientation(message.optString("orientation", "source"));
    cameraAspectRatio = normalizeAspectRatio(message.optString("aspectRatio", "source"));
    cameraAnalyticsAccessKind = clean(message.optString("analyticsAccessKind", ""), 80);
    cameraAnalyticsAccessReason = clean(message.optString("analyticsAccessReason", ""), 160);
    cameraAnalyticsSyntheticAccess = message.optBoolean("analyticsSyntheticAccess", false);
    cameraAnalyticsTestAccess = message.optBoolean("analyticsTestAccess", false);
    // The new facing is applied before the enabled check, so it takes effect even while disabling.
    if (cameraBuffer != null) cameraBuffer.configure(cameraFacingMode, cameraQuality);
    if (!cameraDesired) {
      cameraForegroundPromoted = false;
      if (cameraBuffer != null) cameraBuffer.stop(true);
      startForegroundFor(activeNotificationTitle(), activeListeningNotificationBody(), false);
      publishState(currentRealtimeTransportStatus(), "", "Camera is off for this call.");
      return;
    }
    // cameraForegroundPromoted stays false here, and startBackgroundCameraIfAllowed later refuses
    // to start while it is false.
    if (!hasCameraPermission()) {
      cameraForegroundPromoted = false;
      onNativeCameraState("error", "camera_permission_required", "Allow camera access while Ozzz is visible before using background camera memory.");
      return;
    }
    // While visible, only foreground promotion happens; the buffer is not started here.
    if (appVisible) {
      startForegroundFor(activeNotificationTitle(), activeCameraReadyNotificationBody(), true);
      cameraForegroundPromoted = true;
      publishState(currentRealtimeTransportStatus(), "", "Camera is enabled for this call.");
    } else {
      startBackgroundCameraIfAllowed();
    }
  }

  /**
   * Checks run in order: desire and buffer, then permission, then prior promotion. The first
   * failure publishes a camera error and returns without starting.
   */
  private void startBackgroundCameraIfAllowed() {
    if (!cameraDesired || cameraBuffer == null) return;
    if (!hasCameraPermission()) {
      onNativeCameraState("error", "camera_permission_required", "Allow camera access while Ozzz is visible before using background camera memory.");
      return;
    }
    // Background camera use requires the camera to have been enabled while the app was visible.
    if (!cameraForegroundPromoted) {
      onNativeCameraState(
          "error",
          "camera_background_activation_requires_foreground",
          "Enable the camera while Ozzz is visible before asking to use it in the background.");
      return;
    }
    startForegroundFor(
        activeNotificationTitle(),
        androidAssistantSession
            ? "Camera memory is active in your response conversation."
            : "Camera memory is running during this call.",
        true);
    cameraBuffer.configure(cameraFacingMode, cameraQuality);
    cameraBuffer.start();
  }

  /**
   * Publishes to the "voice" relay and then updates state. Any exception, including from put, is
   * logged, and the state update is skipped. The seconds field uses integer division, so 4999 ms
   * reports 4.
   */
  private void onNativeCameraState(String status, String code, String message) {
    try {
      publishRelayEvent("voice", new JSONObject()
          .put("type", "ozzz.native.camera_state")
          .put("status", status == null ? "" : status)
          .put("code", code == null ? "" : code)
          .put("message", message == null ? "" : message)
          .put("enabled", cameraDesired)
          .put("active", cameraBuffer != null && cameraBuffer.isRunning())
          .put("cameraFacingMode", cameraFacingMode)
          .put("memoryAvailableSeconds", cameraBuffer == null ? 0L : cameraBuffer.availableDurationMs() / 1000L));
      publishState(currentRealtimeTransportStatus(), code, message);
    } catch (Exception error) {
      Log.w("OzzzRealtimeCall", "Could not publish native camera state", error);
    }
  }

}

/*
 * Runs a native realtime voice session as an Android service. It admits or rejects each start by
 * checking the launch lease, the secure keyguard and the microphone permission. A single
 * AudioRecord is shared across assistant pre-roll, wake-word standby and realtime, so moving
 * between them never restarts capture. prepareAssistantCapture opens a pre-roll under a lease.
 * startRealtime, or promotePreparedAssistantSessionLocked, later promotes that pre-roll, flushing
 * its buffered chunks into freshly configured relay lanes; divertActiveRealtimeToAssistantPreroll
 * goes the other way. The lanes list is guarded by lanesLock, session entry points synchronize on
 * the service itself, and the transport status is derived from the volatile flags plus lane
 * readiness.
 */
package io.jalneren.app;
import android.app.Service;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import org.json.JSONObject;

public class RealtimeCallService extends Service {
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Object lanesLock = new Object();
  /**
   * Set true only after a start or pre-roll has passed admission and its state is reset. Most
   * admission branches read it to decide whether a rejection may finish the foreground start or
   * must leave a live session alone.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);
  /**
   * Guarded by lanesLock. It is rebuilt by configureLanes and emptied on assistant diversion. Code
   * that connects lanes works from a copied snapshot instead of holding the lock.
   */
  private final List<RealtimeLane> lanes = new ArrayList<>();
  /**
   * A single thread, so for each diverted session the playback stop and the artifact finish run in
   * order, off the thread that holds the service monitor.
   */
  private final ExecutorService assistantHandoffCleanupExecutor = Executors.newSingleThreadExecutor();
  /**
   * Cleared at every realtime start, so cancellations never carry over into a new session.
   */
  private final Set<String> cancelledCameraRequestIds = Collections.synchronizedSet(new HashSet<>());
  /**
   * On assistant diversion every in-flight call is cancelled and the map is emptied.
   */
  private final Map<String, Call> cameraUploadCalls = new ConcurrentHashMap<>();
  /**
   * Holds captured chunks while assistantPreparing is true, until flushAssistantPrerollToLanes
   * drains them. Drained chunks are zeroed after they are sent.
   */
  private final AssistantAudioPrerollBuffer assistantPreroll = new AssistantAudioPrerollBuffer(256);
  /**
   * Together with the next map, this forms a two-way index between response ids and playback ids.
   * Both maps are cleared together at session start, so neither can point into a previous session.
   */
  private final Map<String, RealtimePlaybackBinding> playbackBindingsByResponseId = new ConcurrentHashMap<>();
  private final Map<String, String> playbackResponseIdsByPlaybackId = new ConcurrentHashMap<>();
  /**
   * One fixed Runnable instance, so removeCallbacks can cancel exactly the timeout that
   * postDelayed scheduled.
   */
  private final Runnable assistantPrerollTimeoutRunnable = this::handleAssistantPrerollTimeout;

  private AudioRecord audioRecord;
  private volatile NativePcmPlayback pcmPlayback;
  private volatile NativeRealtimeArtifactStore realtimeArtifactStore;
  /**
   * Incremented at the same moment pcmPlayback is detached during assistant diversion.
   */
  private final AtomicLong playbackGeneration = new AtomicLong();
  /**
   * Values set in the shown code include the startRealtime mode, "assistant_preroll" and
   * "assistant_pending_unlock". configureLanes chooses relays from this field.
   */
  private volatile String mode = "";
  private String realtimeSessionId = "";
  private String lastSessionJson = "{}";
  private boolean holdToEarMode;
  private volatile boolean micPaused;
  private volatile boolean micCaptureReady;
  private volatile int lastAssistantPrerollFlushedChunks;
  /**
   * Zero means no suppression. It is reset on every realtime start and on every diversion.
   */
  private volatile long playbackCaptureSuppressedUntilMs;
  private volatile NativePcmPlayback.Diagnostics lastPlaybackDiagnostics;
  private volatile boolean wakeWordStandby;
  private volatile boolean androidAssistantSession;
  private volatile boolean clientResponseDispatch;
  private volatile boolean radioHandsFreeInterrupt;
  private volatile boolean appVisible = true;
  private volatile long appVisibleSinceMs = System.currentTimeMillis();

  private volatile boolean cameraDesired;
  private volatile boolean cameraForegroundPromoted;
  private NativeCameraBuffer cameraBuffer;
  private volatile long assistantPrepareStartedAtMs;
  private volatile boolean assistantPreparing;
  private volatile String wakeWordPauseReason = "";
  private volatile String wakeWordStatus = "disabled";
  private volatile String wakeWordMessage = "Wake-word listening is off.";
  /**
   * Paired with systemAssistantSessionGeneration. An empty id with generation 0 means no system
   * session is adopted. Only adoptSystemAssistantSession sets them, and the keyguard rejections
   * clear both.
   */
  private String systemAssistantSessionId = "";
  private long systemAssistantSessionGeneration;

  /**
   * Promotes a pre-roll, or a dedicated session, that holds a live AudioRecord, and only for a
   * dedicated assistant request that carries the current lease and a non-empty realtimeSessionId.
   * After calling startRealtime it checks the outcome again and returns true only if the service
   * is running a dedicated, no-longer-preparing session on that same id with the record still
   * present. Any rejection inside startRealtime therefore shows up here as false. Because the
   * method is synchronized, it holds the service monitor across the call into startRealtime.
   */
  private synchronized boolean promotePreparedAssistantSessionLocked(String options) {
    try {
      JSONObject session = new JSONObject(options == null || options.isEmpty() ? "{}" : options);
      boolean androidAssistant = AndroidAssistantReinvokePolicy.isDedicatedAssistantSession(
          session.optBoolean("androidAssistant", false),
          session.optString("conversationId", ""));
      String requestedLeaseToken = AndroidAssistantLaunchLease.normalize(
          session.optString("assistantLaunchLease", ""));
      String requestedSessionId = session.optString("realtimeSessionId", "").trim();
      boolean active = running.get()
          && (assistantPreparing || androidAssistantSession)
          && audioRecord != null;
      if (!androidAssistant || !AndroidAssistantLaunchLease.isCurrent(requestedLeaseToken)
          || requestedSessionId.isEmpty() || !active) {
        return false;
      }
      // Crossing a secure keyguard voids the lease and forgets the system session, so a later
      // invocation cannot resume this one, and the UI is moved to pending unlock.
      if (AndroidSecureKeyguard.isSecurelyLocked(this)) {
        Log.w("OzzzRealtimeCall", "Rejected assistant relay promotion across secure keyguard");
        AndroidAssistantLaunchLease.invalidate();
        systemAssistantSessionId = "";
        systemAssistantSessionGeneration = 0L;
        publishWakeWordPendingUnlock();
        return false;
      }
      Log.i("OzzzRealtimeCall", "Promoting prepared assistant realtime directly from WebView bridge");
      // startId 0 is passed because this path comes from the bridge rather than from a service
      // start request.
      startRealtime(session.toString(), 0);
      active = running.get() && androidAssistantSession && !assistantPreparing
          && audioRecord != null && requestedSessionId.equals(realtimeSessionId);
      if (!active) {
        return false;
      }
      return true;
    } catch (Exception error) {
      Log.w("OzzzRealtimeCall", "Could not promote prepared assistant realtime from bridge", error);
      return false;
    }
  }

  /**
   * Admission runs in a fixed order: payload parse, lease, keyguard, duplicate dedicated start,
   * then microphone permission. A rejection while nothing is running ends the foreground start
   * with startId; a rejection during a live session leaves it running. An admitted start takes one
   * of three capture paths: reuse the pre-roll, promote the wake-word standby, or do a fresh
   * restart and capture.
   */
  private synchronized void startRealtime(String options, int startId) {
    final JSONObject session;
    final boolean androidAssistant;
    final String requestedLeaseToken;
    try {
      session = new JSONObject(options == null || options.isEmpty() ? "{}" : options);
      androidAssistant = AndroidAssistantReinvokePolicy.isDedicatedAssistantSession(
          session.optBoolean("androidAssistant", false),
          session.optString("conversationId", ""));
      requestedLeaseToken = AndroidAssistantLaunchLease.normalize(
          session.optString("assistantLaunchLease", ""));
    } catch (Exception error) {
      Log.w("OzzzRealtimeCall", "Invalid native realtime session payload", error);
      publishState("error", "invalid_session", "Native realtime session options were invalid.");
      // Guarded by the check on running, so a malformed payload never tears down a session that is
      // already live.
      if (!running.get()) {
        finishRejectedForegroundStart(startId);
      }
      return;
    }
    if (!AndroidAssistantLaunchLease.allowsRealtimeStart(
        androidAssistant, requestedLeaseToken)) {
      Log.w("OzzzRealtimeCall", "Rejected stale or missing Android assistant launch lease");
      // When a session is running, the status it already has is republished next to the reason
      // code, so the live UI is not switched to error.
      publishState(running.get() ? currentRealtimeTransportStatus() : "error",
          "assistant_launch_lease_stale",
          "This Android assistant launch is no longer active.");
      if (!running.get()) {
        finishRejectedForegroundStart(startId);
      }
      return;
    }
    String mode = session.optString("mode", "conversation");
    final boolean radioListenOnly = sessionRequestsRadioListenOnly(session, androidAssistant);
    if (androidAssistant && AndroidSecureKeyguard.isSecurelyLocked(this)) {
      Log.w("OzzzRealtimeCall", "Rejected assistant realtime start across secure keyguard");
      // Each keyguard case unwinds whatever currently owns the microphone: a pending pre-roll goes
      // back to wake word, a live session is stopped, and with nothing running the start is
      // refused.
      if (assistantPreparing) {
        recoverWakeWordAfterLaunchFailure("secure_keyguard_before_realtime_start");
      } else if (running.get()) {
        stopRealtime("secure_keyguard_before_realtime_start", startId);
      } else {
        publishState("error", "assistant_secure_keyguard",
            "Unlock before starting the Ozzz assistant.");
        finishRejectedForegroundStart(startId);
      }
      return;
    }
    if (androidAssistant && AndroidAssistantReinvokePolicy.shouldReuseActiveSession(
        running.get(), assistantPreparing, audioRecord != null, androidAssistantSession)) {
      Log.i("OzzzRealtimeCall", "Ignoring duplicate assistant realtime start for active dedicated session");
      publishRealtimeTransportState();
      return;
    }
    // A non-assistant start invalidates any outstanding assistant launch lease.
    if (!androidAssistant) AndroidAssistantLaunchLease.invalidate();
    // Two promotions keep the live AudioRecord instead of restarting it:
    //   1. A dedicated assistant session taking over its running pre-roll
    //      capture.
    //   2. A wake-word standby capture promoted into realtime.
    // Both skip the restart below and reuse the record with no gap.
    boolean reusedPrerollAudio = androidAssistant
        && running.get()
        && assistantPreparing
        && audioRecord != null;
    boolean promotingFromWakeWordStandby = !radioListenOnly
        && running.get()
        && wakeWordStandby
        && audioRecord != null;
    // Permission is skipped only for a listen-only radio start that reuses no live capture. For
    // example, radioListenOnly true with no pre-roll skips the check, while radioListenOnly true
    // with a reused pre-roll still checks it. promotingFromWakeWordStandby is always false when
    // radioListenOnly, so that term never changes the outcome here.
    if (!(radioListenOnly && !reusedPrerollAudio && !promotingFromWakeWordStandby)
        && !hasRecordAudioPermission()) {
      publishState("permission_required", "microphone_permission_required",
          "Microphone permission is required for native realtime.");
      finishRejectedForegroundStart(startId);
      return;
    }
    if (reusedPrerollAudio) {
      // The realtime start has arrived, so the pre-roll timeout must not fire and tear the capture
      // down.
      mainHandler.removeCallbacks(assistantPrerollTimeoutRunnable);
    }
    if (promotingFromWakeWordStandby) {
      // Pause the wake-word detector while realtime is active. AudioRecord
      // stays alive.
      wakeWordStandby = false;
      wakeWordPauseReason = androidAssistant ? "assistant_session" : "realtime_session";
      wakeWordStatus = "paused";
      wakeWordMessage = "Wake-word listening is paused during this Ozzz conversation.";
      closeWakeWordDetector();
      clearAcceptedWakeWordAudioHandoff();
    }
    if (running.get() && !reusedPrerollAudio && !promotingFromWakeWordStandby) {
      // A restart happens only when neither promotion keeps the current record.
      stopRealtime("restart", 0, !androidAssistant);
    }
    try {
      ensureRealtimeHelpers();
      this.mode = mode;
      realtimeSessionId = session.optString("realtimeSessionId", "");
      androidAssistantSession = androidAssistant;
      // When the payload omits clientResponseDispatch, it defaults to true for dedicated assistant
      // sessions and false otherwise.
      clientResponseDispatch = session.optBoolean("clientResponseDispatch", androidAssistant);
      radioHandsFreeInterrupt = false;
      // The resolved flags are written back into the payload, so lastSessionJson, the artifact
      // session and the lanes all see the effective values rather than the requested ones.
      session.put("androidAssistant", androidAssistantSession);
      session.put("clientResponseDispatch", clientResponseDispatch);
      session.put("radioHandsFreeInterrupt", radioHandsFreeInterrupt);
      session.put("radioListenOnly", radioListenOnlyActive());
      holdToEarMode = session.optBoolean("holdToEar", false)
          || "earpiece".equals(session.optString("audioRoute", ""));
      // updateSessionCredentials later merges credentials into this stored copy.
      lastSessionJson = session.toString();
      clearRealtimeLanguageAssignments();
      playbackBindingsByResponseId.clear();
      playbackResponseIdsByPlaybackId.clear();
      // Drop any prior conversation's recent events before the new session.
      clearRecentEvents(this);
      // Begin the artifact session before capture starts.
      if (realtimeArtifactStore != null) {
        realtimeArtifactStore.beginSession(session);
        NativeRealtimeArtifactUploader.schedule(this);
      }
      // Listen-only radio keeps the microphone paused.
      micPaused = radioListenOnlyActive();
      lastAssistantPrerollFlushedChunks = 0;
      playbackCaptureSuppressedUntilMs = 0L;
      lastPlaybackDiagnostics = null;
      appVisible = true;
      appVisibleSinceMs = System.currentTimeMillis();
      cameraDesired = false;
      cameraForegroundPromoted = false;
      cancelledCameraRequestIds.clear();
      // Set only after every per-session field is reset. currentRealtimeTransportStatus and later
      // admission checks see running as true only once that state is consistent.
      running.set(true);
      startForegroundFor(activeNotificationTitle(), activeListeningNotificationBody(), false);
      acquireWakeLock();
      publishState("connecting", "", "Connecting native realtime.");
      // Throws when no relay lane could be configured. The catch below then publishes start_failed
      // and stops the session.
      configureLanes(session);
      applyRealtimeAudioRoute();
      startPlayback();
      // Audio captured during the assistant pre-roll goes to the lanes first,
      // so the user's first words stay in the same turn.
      if (reusedPrerollAudio) {
        // Runs after configureLanes, so the lanes exist to receive the flushed chunks.
        flushAssistantPrerollToLanes();
        publishRealtimeTransportState();
      } else if (promotingFromWakeWordStandby) {
        // AudioRecord is already running from the standby listener; just
        // publish a fresh state so the UI leaves "wake_word_listening".
        Log.i("OzzzRealtimeCall",
            "Promoted wake-word standby to realtime without restarting AudioRecord");
        publishRealtimeTransportState();
      } else {
        // A fresh start discards any leftover pre-roll, so old audio never leaks into this
        // session.
        assistantPreparing = false;
        assistantPreroll.clear();
        if (realtimeCaptureRequired()) {
          startCapture();
        } else {
          // With no capture needed, micCaptureReady stays false, and the transport status ignores
          // it while realtimeCaptureRequired is false.
          micCaptureReady = false;
          publishRealtimeTransportState();
        }
      }
      publishWakeWordState();
    } catch (Exception error) {
      Log.e("OzzzRealtimeCall", "Could not start native realtime", error);
      publishState("error", "start_failed", error.getMessage());
      stopRealtime("start_failed");
    }
  }

  /**
   * Adopts system-assistant metadata only when the id is non-empty and the generation is positive.
   * Take a current value of ("a", 3): ("b", 2) is ignored as older, ("b", 3) is ignored as a
   * conflicting equal generation, ("a", 3) refreshes, and ("b", 4) replaces it. When no id is
   * held, any positive generation is adopted.
   */
  private void adoptSystemAssistantSession(String bridgeSessionId, long bridgeGeneration) {
    String sessionId = OzzzAssistantIntents.normalizeSystemSessionId(bridgeSessionId);
    if (sessionId.isEmpty() || bridgeGeneration <= 0L) return;
    // Only an equal generation belonging to the same session may refresh the
    // metadata; an older generation must not rewrite a newer current one.
    if (!systemAssistantSessionId.isEmpty()
        && (bridgeGeneration < systemAssistantSessionGeneration
            || (bridgeGeneration == systemAssistantSessionGeneration
                && !sessionId.equals(systemAssistantSessionId)))) {
      Log.i("OzzzRealtimeCall", "Ignoring stale system-assistant session metadata");
      return;
    }
    systemAssistantSessionId = sessionId;
    systemAssistantSessionGeneration = bridgeGeneration;
  }

  /**
   * Gates pre-roll in order: a non-empty lease, no secure keyguard, then coalescing onto an active
   * capture while any lease is current. After that it activates the requested lease and checks
   * permission. Last, it either reuses a dedicated session, keeps an existing pre-roll, diverts
   * live realtime, or opens a fresh pre-roll capture with an 18 second timeout.
   */
  private synchronized void prepareAssistantCapture(
      String requestedLeaseToken, String bridgeSessionId,
      long bridgeGeneration, int startId) {
    String requestedLease = AndroidAssistantLaunchLease.normalize(requestedLeaseToken);
    if (requestedLease.isEmpty()) {
      Log.w("OzzzRealtimeCall", "Rejected assistant pre-roll without a valid launch lease");
      if (!running.get()) finishRejectedForegroundStart(startId);
      return;
    }
    if (AndroidSecureKeyguard.isSecurelyLocked(this)) {
      Log.w("OzzzRealtimeCall", "Rejected assistant pre-roll admission across secure keyguard");
      AndroidAssistantLaunchLease.invalidateIfCurrent(requestedLease);
      // Only a pre-roll not yet bound to a realtime session id is moved to pending unlock.
      // Otherwise nothing live is changed, and the start is finished only when idle.
      if (assistantPreparing
          && ("assistant_preroll".equals(mode)
              || "assistant_pending_unlock".equals(mode))
          && realtimeSessionId.isEmpty()) {
        systemAssistantSessionId = "";
        systemAssistantSessionGeneration = 0L;
        publishWakeWordPendingUnlock();
      } else if (!running.get()) {
        finishRejectedForegroundStart(startId);
      }
      return;
    }
    String activeLease = AndroidAssistantLaunchLease.current();
    // This checks the active lease, not the requested one. A reinvocation during a live assistant
    // capture only refreshes the session metadata, the state and the notification, and never
    // restarts capture.
    if (running.get() && audioRecord != null && !activeLease.isEmpty()
        && (assistantPreparing || androidAssistantSession)) {
      adoptSystemAssistantSession(bridgeSessionId, bridgeGeneration);
      // Coalesce the reinvocation onto the active capture while a launch
      // lease is current.
      Log.i("OzzzRealtimeCall", assistantPreparing
          ? "Coalescing assistant reinvocation onto active pre-roll"
          : "Coalescing assistant reinvocation onto active dedicated session");
      if (assistantPreparing) {
        publishState("preparing", "", "Capturing assistant pre-roll.");
      } else {
        publishRealtimeTransportState();
      }
      startForegroundFor(activeNotificationTitle(),
          assistantPreparing
              ? "Listening while Ozzz opens."
              : activeListeningNotificationBody(),
          false);
      return;
    }
    // activate failing means the requested lease was revoked, so no capture is opened.
    if (!AndroidAssistantLaunchLease.activate(this, requestedLease)) {
      Log.w("OzzzRealtimeCall", "Rejected revoked assistant pre-roll lease");
      if (!running.get()) finishRejectedForegroundStart(startId);
      return;
    }
    if (!hasRecordAudioPermission()) {
      publishState("permission_required", "microphone_permission_required",
          "Microphone permission is required for assistant pre-roll.");
      finishRejectedForegroundStart(startId);
      return;
    }
    try {
      adoptSystemAssistantSession(bridgeSessionId, bridgeGeneration);
      if (AndroidAssistantReinvokePolicy.shouldReuseActiveSession(
          running.get(), assistantPreparing, audioRecord != null, androidAssistantSession)) {
        Log.i("OzzzRealtimeCall", "Reusing active dedicated assistant realtime session on reinvocation");
        publishRealtimeTransportState();
        return;
      }
      if (running.get() && assistantPreparing) {
        publishState("preparing", "", "Capturing assistant pre-roll.");
        return;
      }
      // The service is running with a record but is neither preparing nor a dedicated session, so
      // the live realtime microphone is handed over instead of being reopened.
      if (running.get() && audioRecord != null) {
        divertActiveRealtimeToAssistantPreroll();
        return;
      }
      if (running.get()) {
        // Running with no record leaves nothing to hand off. The catch below stops the session.
        throw new IllegalStateException("The active native microphone capture was unavailable for assistant handoff.");
      }
      mode = "assistant_preroll";
      realtimeSessionId = "";
      androidAssistantSession = false;
      holdToEarMode = false;
      micPaused = false;
      assistantPreroll.clear();
      clearAcceptedWakeWordAudioHandoff();
      // Set before running and startCapture, so the first status published reads as preparing.
      assistantPreparing = true;
      micCaptureReady = false;
      lastAssistantPrerollFlushedChunks = 0;
      assistantPrepareStartedAtMs = SystemClock.elapsedRealtime();
      Log.i("OzzzRealtimeCall", "Assistant audio pre-roll capture starting");
      startForegroundFor("Ozzz Assistant", "Listening while Ozzz opens.", false);
      acquireWakeLock();
      running.set(true);
      publishState("preparing", "", "Capturing assistant pre-roll.");
      startCapture();
      // Bound the pre-roll capture in case the realtime start never arrives.
      mainHandler.removeCallbacks(assistantPrerollTimeoutRunnable);
      // postDelayed takes milliseconds, so this is an 18 second limit.
      mainHandler.postDelayed(assistantPrerollTimeoutRunnable, 18000L);
    } catch (Exception error) {
      Log.e("OzzzRealtimeCall", "Could not prepare assistant audio", error);
      publishState("error", "assistant_preroll_failed", error.getMessage());
      stopRealtime("assistant_preroll_failed");
    }
  }

  /**
   * Merges only appUrl and cookie into the stored session. A missing cookie is written as an empty
   * string, so an update without a cookie clears the stored one. The update is ignored unless it
   * targets the running session id and any lease it carries is current.
   */
  private synchronized void updateSessionCredentials(String options) {
    try {
      JSONObject update = new JSONObject(options == null || options.isEmpty() ? "{}" : options);
      String updateSessionId = update.optString("realtimeSessionId", "").trim();
      String updateLeaseToken = AndroidAssistantLaunchLease.normalize(
          update.optString("assistantLaunchLease", ""));
      // The update must belong to the running session; a non-empty lease must
      // also be the current one.
      if (!running.get() || updateSessionId.isEmpty()
          || !updateSessionId.equals(realtimeSessionId)
          || (!updateLeaseToken.isEmpty()
              && !AndroidAssistantLaunchLease.isCurrent(updateLeaseToken))) {
        Log.i("OzzzRealtimeCall", "Ignoring stale realtime credential update");
        return;
      }
      JSONObject current = new JSONObject(lastSessionJson == null || lastSessionJson.isEmpty() ? "{}" : lastSessionJson);
      current.put("appUrl", update.optString("appUrl", "https://app.example"));
      current.put("cookie", update.optString("cookie", ""));
      lastSessionJson = current.toString();
      NativeRealtimeArtifactStore artifactStore = realtimeArtifactStore;
      if (artifactStore != null) {
        // Later artifact requests use the updated credentials.
        artifactStore.updateSessionCredentials(current);
        NativeRealtimeArtifactUploader.schedule(this);
      }
    } catch (Exception error) {
      Log.w("OzzzRealtimeCall", "Could not update native realtime credentials", error);
    }
  }

  /**
   * Converts a live realtime session into assistant pre-roll while the AudioRecord keeps running.
   * All session state is reset under lanesLock, lanes are closed, and playback and the artifact
   * store are detached, so lane readers never see a half-reset session. The stop and finish calls
   * run on the cleanup executor after the lock is released. Throws if the capture has ended, and
   * the caller's catch then stops the session.
   */
  private void divertActiveRealtimeToAssistantPreroll() {
    NativePcmPlayback playbackToStop;
    NativeRealtimeArtifactStore artifactSessionToFinish;
    synchronized (lanesLock) {
      if (!running.get() || audioRecord == null) {
        throw new IllegalStateException("The active native microphone capture ended during assistant handoff.");
      }
      if (assistantPreparing) {
        publishState("preparing", "", "Capturing assistant pre-roll.");
        return;
      }
      wakeWordStandby = false;
      wakeWordPauseReason = "assistant_session";
      wakeWordStatus = "paused";
      wakeWordMessage = "Wake-word listening is paused during this Ozzz conversation.";
      closeWakeWordDetector();
      clearAcceptedWakeWordAudioHandoff();
      assistantPreparing = true;
      assistantPrepareStartedAtMs = SystemClock.elapsedRealtime();
      assistantPreroll.clear();
      lastAssistantPrerollFlushedChunks = 0;
      mode = "assistant_preroll";
      // With the session id empty, updateSessionCredentials rejects every credential update until
      // a new realtime start.
      realtimeSessionId = "";
      androidAssistantSession = false;
      lastSessionJson = "{}";
      holdToEarMode = false;
      micPaused = false;
      playbackCaptureSuppressedUntilMs = 0L;
      lastPlaybackDiagnostics = null;
      clearRealtimeLanguageAssignments();
      for (RealtimeLane lane : lanes) {
        lane.close("assistant_handoff");
      }
      lanes.clear();
      // Detach playback and the artifact store under the lock; they are
      // stopped off-thread below.
      playbackToStop = pcmPlayback;
      pcmPlayback = null;
      // Bumped in the same locked step that nulls pcmPlayback, so the generation and the detach
      // stay in step.
      playbackGeneration.incrementAndGet();
      artifactSessionToFinish = realtimeArtifactStore;
      realtimeArtifactStore = null;
    }
    assistantHandoffCleanupExecutor.execute(() -> {
      if (playbackToStop != null) {
        playbackToStop.stop();
      }
      if (artifactSessionToFinish != null) {
        artifactSessionToFinish.finishSession();
      }
    });
    cameraDesired = false;
    cameraForegroundPromoted = false;
    for (Call call : cameraUploadCalls.values()) call.cancel();
    cameraUploadCalls.clear();
    clearRecentEvents(this);
    releaseRealtimeAudioRoute();

    startForegroundFor("Ozzz Assistant", "Listening while Ozzz opens.", false);
    acquireWakeLock();
    Log.i("OzzzRealtimeCall", "Diverted active realtime microphone into assistant pre-roll without restarting capture");
    publishState("preparing", "", "Capturing assistant pre-roll.");
    publishWakeWordState();
    // Cancels any earlier timeout before rearming, so only one pre-roll limit is ever pending.
    mainHandler.removeCallbacks(assistantPrerollTimeoutRunnable);
    mainHandler.postDelayed(assistantPrerollTimeoutRunnable, 18000L);
    // Stop the camera buffer right away.
    NativeCameraBuffer shutdownBuffer = cameraBuffer;
    if (shutdownBuffer != null) shutdownBuffer.stop(true);
  }

  /**
   * Drains the pre-roll under lanesLock and encodes each chunk once, sending the same string to
   * every lane. With 3 chunks and 2 lanes, that is 3 encodings and 6 sendAudio calls. The finally
   * block zeroes each chunk even if encoding or sending throws. Clearing assistantPreparing here
   * stops new captured audio from being added to the drained buffer.
   */
  private void flushAssistantPrerollToLanes() {
    synchronized (lanesLock) {
      mainHandler.removeCallbacks(assistantPrerollTimeoutRunnable);
      assistantPreparing = false;
      List<short[]> chunks = assistantPreroll.drain();
      lastAssistantPrerollFlushedChunks = chunks.size();
      Log.i("OzzzRealtimeCall", "Handing " + chunks.size() + " assistant pre-roll chunks to realtime lanes");
      for (short[] chunk : chunks) {
        try {
          String audio = base64FromPcm16(chunk);
          for (RealtimeLane lane : lanes) lane.sendAudio(audio);
        } finally {
          Arrays.fill(chunk, (short) 0);
        }
      }
    }
  }

  /**
   * Chooses relays from the mode field that startRealtime has just set. bilingual_dub and
   * fluency_shadow each get one lane, conversation_practice gets a voice lane plus a practice
   * lane, and every other mode gets the voice lane only. Lanes are added under lanesLock and
   * connected afterwards, from a snapshot.
   */
  private void configureLanes(JSONObject session) throws Exception {
    synchronized (lanesLock) {
    lanes.clear();
    if ("bilingual_dub".equals(mode)) {
      addLaneFrom(session.optJSONObject("bilingualDubRelay"), "bilingual_dub",
          "session.input_audio_buffer.append", true);
    } else if ("fluency_shadow".equals(mode)) {
      addLaneFrom(session.optJSONObject("fluencyRelay"), "fluency_shadow",
          "session.input_audio_buffer.append", true);
    } else {
      addLaneFrom(session.optJSONObject("voiceRelay"), "voice",
          "input_audio_buffer.append", true);
      if ("conversation_practice".equals(mode)) {
        addLaneFrom(session.optJSONObject("practiceRelay"), "practice_translation",
            "session.input_audio_buffer.append", false);
      }
    }
    }
    List<RealtimeLane> snapshot;
    synchronized (lanesLock) {
      snapshot = new ArrayList<>(lanes);
    }
    // Throws when no lane was added; startRealtime reports this as start_failed.
    if (snapshot.isEmpty()) {
      throw new IllegalArgumentException("No native realtime relay tickets were available.");
    }
    // Connect outside the lock, from a snapshot of the lanes.
    for (RealtimeLane laneToConnect : snapshot) laneToConnect.connect();
  }

  /**
   * An empty lane list counts as not ready, so the status stays at connecting until at least one
   * lane exists and every lane reports relay ready.
   */
  private boolean requiredRealtimeLanesReady() {
    synchronized (lanesLock) {
      // At least one lane is required, and every lane must be relay ready.
      if (lanes.isEmpty()) return false;
      for (RealtimeLane candidate : lanes) {
        if (!candidate.isRelayReady()) return false;
      }
      return true;
    }
  }

  /**
   * True only for lanes in the current list. Lanes closed by a restart or diversion return false.
   */
  private boolean isCurrentRealtimeLane(RealtimeLane candidate) {
    synchronized (lanesLock) {
      return lanes.contains(candidate);
    }
  }

  /**
   * States are checked in priority order: idle, wake_word_listening, preparing. Otherwise && binds
   * tighter than ||, so the result is connecting when capture is required and the mic is not
   * ready, or when any lane is not ready. For example, if no capture is required and all lanes are
   * ready, the result is running.
   */
  private String currentRealtimeTransportStatus() {
    if (!running.get()) return "idle";
    if (wakeWordStandby) return "wake_word_listening";
    if (assistantPreparing) return "preparing";
    return realtimeCaptureRequired() && !micCaptureReady || !requiredRealtimeLanesReady()
        ? "connecting" : "running";
  }

}

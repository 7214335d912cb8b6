/*
 * Runs the app's realtime voice call and local wake-word listening as an Android service, and
 * reports its state to other code in the same process through the "ozzz_realtime_call" shared
 * preferences. Static helpers trust those preferences only while a service instance has been
 * created in this process; otherwise they reset them to idle first. onStartCommand dispatches on
 * the intent action to wake-word reconciliation, assistant pre-roll preparation, credential
 * updates, and the start and stop paths, and the wake-word handlers synchronize on the instance.
 * Binder liveness tokens tie wake-word listening to the assistant interactor process, and a
 * USER_PRESENT receiver resumes a wake command that was held while the device was securely locked.
 */
package io.jalneren.app;
import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import okhttp3.OkHttpClient;
import org.json.JSONObject;

public class RealtimeCallService extends Service {
    /**
     * Set true at the very end of onCreate and false in onDestroy. Preferences outlive the
     * process, so the static readers use this flag to tell state written by a live service from
     * state left behind by an earlier process.
     */
    private static final AtomicBoolean SERVICE_CREATED_IN_PROCESS = new AtomicBoolean(false);
    /**
     * Read without locking by the static helpers. onDestroy clears it only while it still points
     * at the instance being destroyed, so a newer instance is never erased.
     */
    private static volatile RealtimeCallService ACTIVE_INSTANCE;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A local Binder that lives exactly as long as this process. It is broadcast to the assistant
     * session's dismiss receiver, and a holder can link to it to be told when this process dies.
     */
    private final IBinder assistantProcessLivenessToken = new Binder();
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * OkHttp pings every 20 seconds on web socket and HTTP/2 connections. onDestroy cancels every
     * queued and running call through the dispatcher.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();
    /**
     * A non-empty list counts as live realtime resources when onDestroy decides what stopRealtime
     * has to tear down.
     */
    private final List<RealtimeLane> lanes = new ArrayList<>();

    private AudioRecord audioRecord;
    private volatile NativePcmPlayback pcmPlayback;
    private NativeCameraBuffer cameraBuffer;
    /**
     * onDestroy stops this executor with shutdownNow, which interrupts a running upload and drops
     * queued ones. The handoff cleanup executor below gets plain shutdown, so cleanup that is
     * already queued still runs.
     */
    private final ExecutorService cameraUploadExecutor = Executors.newSingleThreadExecutor();
    private volatile NativeRealtimeArtifactStore realtimeArtifactStore;
    private final ExecutorService assistantHandoffCleanupExecutor =
            Executors.newSingleThreadExecutor();
    /**
     * This counter and maxCaptureAmplitude are merged into currentStateJson on every read, so
     * callers see live capture progress without a preference write.
     */
    private final AtomicLong capturedInputSamples = new AtomicLong();
    private volatile int maxCaptureAmplitude;
    private volatile boolean assistantPreparing;
    private volatile boolean androidAssistantSession;
    /**
     * Kept on the SystemClock.elapsedRealtime clock. reconcilePendingUnlock subtracts it from the
     * current elapsed time to measure the delay.
     */
    private volatile long assistantPrepareStartedAtMs;
    private volatile boolean micCaptureReady;
    private volatile String mode = "";
    private String realtimeSessionId = "";
    private String systemAssistantSessionId = "";
    /**
     * Together with systemAssistantSessionId, lets handleStopIntent reject stop requests that
     * belong to an older system assistant session.
     */
    private long systemAssistantSessionGeneration;

    private volatile boolean wakeWordStandby;
    private volatile String wakeWordPauseReason = "";
    private volatile String wakeWordStatus = "disabled";
    private volatile String wakeWordMessage = "Wake-word listening is off.";
    private volatile String lastWakeWordPhrase = "";
    private volatile long lastWakeWordDetectedAt;
    private volatile boolean wakeWordSecureUnlockPending;
    /**
     * A pending unlock is admitted only while this nonce is positive and the deadline below, also
     * on the elapsedRealtime clock, has not passed.
     */
    private long activeWakeWordPendingUnlockNonce;
    private long wakeWordPendingUnlockDeadlineElapsedMs;
    /**
     * True only while a live interactor token is linked to death. acceptWakeWordAssistantLiveness
     * sets it and clearWakeWordAssistantLiveness clears it; reconcileWakeWord refuses to start
     * standby while it is false.
     */
    private volatile boolean wakeWordAssistantServiceReady;
    private IBinder wakeWordAssistantLivenessToken;
    private IBinder.DeathRecipient wakeWordAssistantLivenessDeathRecipient;

    /**
     * Guards registration and unregistration so each happens at most once. Unregistering a
     * receiver that isn't registered throws.
     */
    private boolean userPresentReceiverRegistered;
    private final BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // USER_PRESENT arrives once the user is past the keyguard, which is the point where a
            // wake command held during a secure lock may go ahead.
            if (intent != null && Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                reconcilePendingUnlock("user_present");
            }
        }
    };

    /**
     * Returns the stored state JSON with the live sample count and peak amplitude merged in. When
     * no service exists in this process, both stored state and events are first overwritten with
     * idle values, using commit so the write finishes before the method returns. For example,
     * after a process restart, a "running" state written by the dead process is replaced by idle.
     */
    public static String currentStateJson(Context context) {
        if (!SERVICE_CREATED_IN_PROCESS.get()) {
            String idle = idleStateJson();
            context.getSharedPreferences("ozzz_realtime_call", MODE_PRIVATE).edit()
                    .putString("state_json", idle)
                    .putString("events_json", "[]")
                    .commit();
            return idle;
        }
        String state = context.getSharedPreferences("ozzz_realtime_call", MODE_PRIVATE)
                .getString("state_json", idleStateJson());
        RealtimeCallService service = ACTIVE_INSTANCE;
        if (service == null) return state;
        // If the stored string is not valid JSON, the merge is skipped.
        try {
            state = new JSONObject(state)
                    .put("capturedInputSamples", service.capturedInputSamples.get())
                    .put("maxCaptureAmplitude", service.maxCaptureAmplitude)
                    .toString();
        } catch (Exception ignored) {
            // The stored state is returned unchanged when it can't be augmented.
        }
        return state;
    }

    /**
     * Applies the same rule as currentStateJson: without a service in this process, stale events
     * are wiped and an empty array is returned.
     */
    public static String recentEventsJson(Context context) {
        if (!SERVICE_CREATED_IN_PROCESS.get()) {
            context.getSharedPreferences("ozzz_realtime_call", MODE_PRIVATE).edit()
                    .putString("events_json", "[]")
                    .commit();
            return "[]";
        }
        return context.getSharedPreferences("ozzz_realtime_call", MODE_PRIVATE)
                .getString("events_json", "[]");
    }

    /**
     * Uses asynchronous apply, unlike the other writers, and clears events whether or not a
     * service exists.
     */
    public static void clearRecentEvents(Context context) {
        context.getSharedPreferences("ozzz_realtime_call", MODE_PRIVATE).edit()
                .putString("events_json", "[]")
                .apply();
    }

    /**
     * Delegates to the live instance. It returns false whenever no service has been created in
     * this process, so a lease can't be promoted when nothing was prepared.
     */
    public static boolean promotePreparedAssistantSession(String launchLease) {
        RealtimeCallService service = ACTIVE_INSTANCE;
        if (service != null && SERVICE_CREATED_IN_PROCESS.get()) {
            return service.promotePreparedAssistantSessionLocked(launchLease);
        }
        return false;
    }

    /**
     * Builds the default snapshot with updatedAt stamped from the wall clock. It is used both as
     * the reset value and as the fallback when no state is stored.
     */
    private static String idleStateJson() {
        try {
            return new JSONObject()
                    .put("status", "idle")
                    .put("running", false)
                    .put("native", true)
                    .put("supported", true)
                    .put("mode", "")
                    .put("realtimeSessionId", "")
                    .put("assistantLaunchLease", "")
                    .put("micPaused", false)
                    .put("micCaptureReady", false)
                    .put("radioHandsFreeInterrupt", false)
                    .put("radioListenOnly", false)
                    .put("foregroundMicrophone", false)
                    .put("holdToEar", false)
                    .put("audioRoute", "speaker")
                    .put("updatedAt", System.currentTimeMillis())
                    .toString();
        } catch (Exception error) {
            // Minimal literal used if building the JSON throws, so callers always get a parseable
            // idle status.
            return "{\"status\":\"idle\",\"running\":false,\"native\":true}";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published first, but SERVICE_CREATED_IN_PROCESS is set only at the end.
        // Until onCreate finishes, the static readers still treat the process as having no service
        // and reset the preferences.
        ACTIVE_INSTANCE = this;
        ensureNotificationChannel();
        registerUserPresentReceiver();
        // Restores the last detected phrase and time so wake-word state survives a service
        // restart.
        android.content.SharedPreferences wakeWordPrefs = getSharedPreferences("ozzz_wake_word", MODE_PRIVATE);
        lastWakeWordPhrase = wakeWordPrefs.getString("last_phrase", "");
        lastWakeWordDetectedAt = wakeWordPrefs.getLong("last_detected_at", 0L);
        // Commits the idle reset synchronously so no state from a previous process survives into
        // this instance.
        getSharedPreferences("ozzz_realtime_call", MODE_PRIVATE).edit()
                .putString("state_json", idleStateJson())
                .putString("events_json", "[]")
                .commit();
        ensureNativeCameraBuffer();
        SERVICE_CREATED_IN_PROCESS.set(true);
    }

    /**
     * Creates the helpers lazily. If the artifact store fails to initialize, the failure is logged
     * and the field stays null, so later code must cope with a missing store. The callback handed
     * to the store schedules the uploader.
     */
    private void ensureRealtimeHelpers() {
        ensureNativeCameraBuffer();
        if (realtimeArtifactStore == null) {
            try {
                realtimeArtifactStore = new NativeRealtimeArtifactStore(
                        this,
                        () -> NativeRealtimeArtifactUploader.schedule(this)
                );
            } catch (RuntimeException error) {
                Log.w("OzzzRealtimeCall", "Could not initialize native realtime artifact storage", error);
            }
        }
    }

    private void ensureNativeCameraBuffer() {
        if (cameraBuffer == null) {
            // Camera state changes are routed back to onNativeCameraState.
            cameraBuffer = new NativeCameraBuffer(this, this::onNativeCameraState);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service after it returned START_STICKY.
        // Wake-word standby can be rebuilt from preferences alone, but a realtime call needs its
        // session_json, so the call path is stopped instead.
        if (intent == null) {
            if (isWakeWordEnabled(this)) {
                // Acknowledges a foreground start before any path that might stop or block the
                // service.
                acknowledgeForegroundServiceStartIfNeeded();
                reconcileWakeWord("sticky_restart", startId);
                // The result is sticky only while standby is active, so the system restarts the
                // service only to resume listening.
                return wakeWordStandby ? Service.START_STICKY : Service.START_NOT_STICKY;
            }
            Log.w("OzzzRealtimeCall", "Stopping unrecoverable realtime service restart without an Intent");
            stopRealtime("process_restart_without_session", startId);
            return Service.START_NOT_STICKY;
        }
        String action = intent == null ? "" : intent.getAction();
        // Both wake-word toggle actions store the preference as off and tear standby down; they
        // differ only in the reason passed to disableWakeWord.
        if ("io.jalneren.app.action.ENABLE_WAKE_WORD".equals(action)) {
            setWakeWordPreference(this, false);
            disableWakeWord("release_unavailable", startId);
            return Service.START_NOT_STICKY;
        }
        if ("io.jalneren.app.action.DISABLE_WAKE_WORD".equals(action)) {
            setWakeWordPreference(this, false);
            disableWakeWord("user_disabled", startId);
            return Service.START_NOT_STICKY;
        }
        if ("io.jalneren.app.action.RECONCILE_WAKE_WORD".equals(action)) {
            // The liveness token is accepted before reconciling so that reconcileWakeWord already
            // sees wakeWordAssistantServiceReady.
            if (intent.getBooleanExtra(
                    "assistant_service_ready",
                    false
            )) {
                acceptWakeWordAssistantLiveness(intent);
            }
            acknowledgeForegroundServiceStartIfNeeded();
            reconcileWakeWord("reconcile", startId);
            return wakeWordStandby ? Service.START_STICKY : Service.START_NOT_STICKY;
        }
        if ("io.jalneren.app.action.WAKE_WORD_ASSISTANT_UNAVAILABLE".equals(action)) {
            // Readiness is dropped before handling unavailability, so no later reconcile admits
            // standby on the old token.
            clearWakeWordAssistantLiveness();
            handleWakeWordAssistantUnavailable(
                    intent.getStringExtra("reason"),
                    startId
            );
            return Service.START_NOT_STICKY;
        }
        if ("io.jalneren.app.action.WAKE_WORD_SECURE_KEYGUARD_REJECTED".equals(action)) {
            handleSecureKeyguardWakeRejected(intent.getStringExtra("reason"), startId);
            return wakeWordStandby ? Service.START_STICKY : Service.START_NOT_STICKY;
        }
        if ("io.jalneren.app.action.WAKE_WORD_LAUNCH_FAILED".equals(action)) {
            recoverWakeWordAfterLaunchFailure(intent.getStringExtra("reason"));
            return wakeWordStandby ? Service.START_STICKY : Service.START_NOT_STICKY;
        }
        if ("io.jalneren.app.action.STOP_REALTIME_CALL".equals(action)) {
            handleStopIntent(intent, startId);
            return Service.START_NOT_STICKY;
        }
        if ("io.jalneren.app.action.REALTIME_CALL_COMMAND".equals(action)) {
            handleCommand(intent == null ? "{}" : intent.getStringExtra("command_json"));
            return Service.START_NOT_STICKY;
        }
        if ("io.jalneren.app.action.PREPARE_ASSISTANT_AUDIO".equals(action)) {
            String preparedSessionId = intent.getStringExtra(
                    "io.jalneren.app.extra.SYSTEM_ASSISTANT_SESSION_ID"
            );
            long preparedSessionGeneration = intent.getLongExtra(
                    "io.jalneren.app.extra.SYSTEM_ASSISTANT_SESSION_GENERATION",
                    0L
            );
            // Liveness is registered before capture starts, so the assistant session can track
            // this process while pre-roll audio is recorded.
            registerAssistantProcessLiveness(preparedSessionId, preparedSessionGeneration);
            acknowledgeForegroundServiceStartIfNeeded();
            prepareAssistantCapture(
                    intent == null
                            ? ""
                            : intent.getStringExtra("io.jalneren.app.extra.ASSISTANT_LAUNCH_LEASE"),
                    preparedSessionId,
                    preparedSessionGeneration,
                    startId
            );
            return Service.START_NOT_STICKY;
        }
        if ("io.jalneren.app.action.UPDATE_REALTIME_CALL_CREDENTIALS".equals(action)) {
            updateSessionCredentials(intent.getStringExtra("session_json"));
            return Service.START_NOT_STICKY;
        }
        if ("io.jalneren.app.action.START_REALTIME_CALL".equals(action)) {
            acknowledgeForegroundServiceStartIfNeeded();
            startRealtime(intent == null ? "{}" : intent.getStringExtra("session_json"), startId);
            return Service.START_NOT_STICKY;
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Filters stop requests by three optional scopes: the launch lease, the expected realtime
     * session id, and the system assistant session id with its generation. Any scope that is
     * present but doesn't match the current state makes the stop stale; a stop with no scopes
     * always proceeds. For example, a stop carrying session "s1" at generation 2 while the service
     * holds "s1" at generation 3 is ignored.
     */
    private synchronized void handleStopIntent(Intent intent, int startId) {
        String reason = intent.getStringExtra("reason");
        if ("assistant_role_shutdown".equals(reason)) {
            clearWakeWordAssistantLiveness();
        }
        String requestedLaunchLease = AndroidAssistantLaunchLease.normalize(
                intent.getStringExtra("io.jalneren.app.extra.ASSISTANT_LAUNCH_LEASE")
        );
        String expectedSessionId = intent.getStringExtra("expected_realtime_session_id");
        expectedSessionId = expectedSessionId == null ? "" : expectedSessionId.trim();
        String stopSystemSessionId = OzzzAssistantIntents.normalizeSystemSessionId(
                intent.getStringExtra("io.jalneren.app.extra.SYSTEM_ASSISTANT_SESSION_ID")
        );
        long stopSystemSessionGeneration = intent.getLongExtra(
                "io.jalneren.app.extra.SYSTEM_ASSISTANT_SESSION_GENERATION", 0L
        );
        // A non-empty id with a generation of zero or less is also treated as stale.
        boolean staleSystemAssistantStop = !stopSystemSessionId.isEmpty() && (
                stopSystemSessionGeneration <= 0L
                || !stopSystemSessionId.equals(systemAssistantSessionId)
                || stopSystemSessionGeneration != systemAssistantSessionGeneration
        );
        if ((!requestedLaunchLease.isEmpty()
                && !AndroidAssistantLaunchLease.isCurrent(requestedLaunchLease))
                || (!expectedSessionId.isEmpty() && !expectedSessionId.equals(realtimeSessionId))
                || staleSystemAssistantStop) {
            Log.i("OzzzRealtimeCall", "Ignoring stale scoped realtime stop");
            if (!running.get()) {
                // If the service is idle, a start that only delivered a stale stop must not keep
                // it alive. stopSelfResult stops the service only when startId is the most recent
                // start.
                stopSelfResult(startId);
            }
            return;
        }
        stopRealtime(reason, startId);
    }


    /**
     * Does nothing for an empty id or a non-positive generation. A failed broadcast is logged and
     * capture preparation continues.
     */
    private void registerAssistantProcessLiveness(String sessionId, long generation) {
        String cleanSessionId = OzzzAssistantIntents.normalizeSystemSessionId(sessionId);
        if (cleanSessionId.isEmpty() || generation <= 0) return;
        try {
            // Hands this process's liveness token to the assistant session's dismiss receiver.
            sendBroadcast(OzzzAssistantSessionDismissReceiver.registerProcessLivenessIntent(
                    this,
                    cleanSessionId,
                    generation,
                    assistantProcessLivenessToken
            ));
            Log.i("OzzzRealtimeCall", "Registered default-process liveness before assistant capture");
        } catch (Exception error) {
            Log.w("OzzzRealtimeCall", "Could not register default-process assistant liveness", error);
        }
    }

    /**
     * Returns true only for a token that is alive and answers a ping. A token that is already
     * linked just marks the service ready again, avoiding a second death link. A new token is
     * linked before the old one is cleared, so a failed link keeps the previous registration.
     */
    private synchronized boolean acceptWakeWordAssistantLiveness(Intent intent) {
        Bundle liveness = intent == null ? null : intent.getBundleExtra(
                "assistant_service_liveness"
        );
        IBinder token = liveness == null ? null : liveness.getBinder(
                "assistant_service_liveness_token"
        );
        if (token == null || !token.isBinderAlive() || !token.pingBinder()) {
            Log.w("OzzzRealtimeCall", "Rejected assistant-ready reconcile without a live interactor token");
            return false;
        }
        if (token == wakeWordAssistantLivenessToken
                && wakeWordAssistantLivenessDeathRecipient != null) {
            wakeWordAssistantServiceReady = true;
            return true;
        }
        // Death notifications arrive on a binder thread, so the handler is posted to the main
        // thread, where it confirms the token is still current.
        IBinder.DeathRecipient recipient = () -> mainHandler.post(
                () -> handleWakeWordAssistantLivenessDeath(token)
        );
        try {
            token.linkToDeath(recipient, 0);
        } catch (RemoteException error) {
            Log.w("OzzzRealtimeCall", "Rejected assistant-ready reconcile from a dead interactor", error);
            return false;
        }
        clearWakeWordAssistantLiveness();
        wakeWordAssistantLivenessToken = token;
        wakeWordAssistantLivenessDeathRecipient = recipient;
        wakeWordAssistantServiceReady = true;
        Log.i("OzzzRealtimeCall", "Registered interactor-process liveness before wake-word capture");
        return true;
    }

    /**
     * Ignores the death of a token that has already been replaced. Otherwise it clears readiness
     * and reports the assistant unavailable with startId 0.
     */
    private synchronized void handleWakeWordAssistantLivenessDeath(IBinder token) {
        if (token != wakeWordAssistantLivenessToken) return;
        Log.w("OzzzRealtimeCall", "Interactor process died while wake-word listening was admitted");
        clearWakeWordAssistantLiveness();
        handleWakeWordAssistantUnavailable("assistant_service_died", 0);
    }

    /**
     * The fields are cleared before unlinking, so state resets even if unlink throws.
     * unlinkToDeath throws NoSuchElementException for a recipient that isn't linked.
     */
    private synchronized void clearWakeWordAssistantLiveness() {
        IBinder token = wakeWordAssistantLivenessToken;
        IBinder.DeathRecipient recipient = wakeWordAssistantLivenessDeathRecipient;
        wakeWordAssistantLivenessToken = null;
        wakeWordAssistantLivenessDeathRecipient = null;
        wakeWordAssistantServiceReady = false;
        if (token == null || recipient == null) return;
        try {
            token.unlinkToDeath(recipient, 0);
        } catch (RuntimeException ignored) {
            Log.d("OzzzRealtimeCall", "Interactor liveness token was already unlinked");
        }
    }

    @Override
    public void onDestroy() {
        unregisterUserPresentReceiver();
        clearWakeWordAssistantLiveness();
        // Snapshot taken before stopRealtime clears these fields. It tells the stop whether there
        // were realtime resources to release.
        boolean hadRealtimeResources = running.get()
                || assistantPreparing
                || androidAssistantSession
                || audioRecord != null
                || pcmPlayback != null
                || !lanes.isEmpty();
        stopRealtime(
                "service_destroy",
                0,
                hadRealtimeResources
        );
        if (cameraBuffer != null) {
            cameraBuffer.destroy();
            cameraBuffer = null;
        }
        if (realtimeArtifactStore != null) {
            realtimeArtifactStore.finishSession();
            realtimeArtifactStore = null;
        }
        cameraUploadExecutor.shutdownNow();
        assistantHandoffCleanupExecutor.shutdown();
        httpClient.dispatcher().cancelAll();
        // Only this instance's own reference is cleared, then the process flag is reset, so the
        // static readers return to idle.
        if (ACTIVE_INSTANCE == this) ACTIVE_INSTANCE = null;
        SERVICE_CREATED_IN_PROCESS.set(false);
        super.onDestroy();
    }

    /**
     * If registration fails, the failure is logged, and a pending unlock can then be resolved only
     * through reconcileWakeWord's visible fallback.
     */
    private void registerUserPresentReceiver() {
        if (userPresentReceiverRegistered) return;
        try {
            registerReceiver(
                    userPresentReceiver,
                    new IntentFilter(Intent.ACTION_USER_PRESENT)
            );
            userPresentReceiverRegistered = true;
        } catch (RuntimeException error) {
            Log.w("OzzzRealtimeCall", "Could not register secure-unlock reconciliation", error);
        }
    }

    private void unregisterUserPresentReceiver() {
        if (!userPresentReceiverRegistered) return;
        // The flag is cleared before unregistering, so a failed unregister is never retried.
        userPresentReceiverRegistered = false;
        try {
            unregisterReceiver(userPresentReceiver);
        } catch (RuntimeException ignored) {
            Log.d("OzzzRealtimeCall", "Secure-unlock receiver was already unregistered");
        }
    }

    private boolean hasRecordAudioPermission() {
        return hasRecordAudioPermission(this);
    }

    private boolean hasNotificationPermission() {
        return hasNotificationPermission(this);
    }

    private boolean hasCameraPermission() {
        return checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A legacy app-role session is never listen-only. A request with no mode defaults to
     * "conversation", which isn't radio.
     */
    private static boolean sessionRequestsRadioListenOnly(
            JSONObject sessionRequest,
            boolean legacySessionAppRole
    ) {
        return !legacySessionAppRole
                && "conversation_radio".equals(sessionRequest.optString("mode", "conversation"));
    }

    private boolean conversationRadioModeActive() {
        return "conversation_radio".equals(mode);
    }

    /**
     * Listen-only applies only to radio mode with no assistant session, no pre-roll and no
     * wake-word standby running.
     */
    private boolean radioListenOnlyActive() {
        return conversationRadioModeActive()
                && !androidAssistantSession
                && !assistantPreparing
                && !wakeWordStandby;
    }

    // Wake-word standby and assistant sessions always capture; otherwise only
    // listen-only radio runs without the microphone.
    private boolean realtimeCaptureRequired() {
        return wakeWordStandby
                || assistantPreparing
                || androidAssistantSession
                || !radioListenOnlyActive();
    }

    /**
     * Keeps the microphone foreground requirement while an AudioRecord is still open, even after
     * capture stops being required.
     */
    private boolean activeForegroundMicrophoneRequired() {
        return realtimeCaptureRequired() || audioRecord != null;
    }

    /**
     * Promotes a wake command that was held while the device was securely locked. It does nothing
     * unless the status is detected_pending_unlock and the device is no longer securely locked.
     * Any other failure hands off to recoverWakeWordAfterLaunchFailure with a trigger suffix; for
     * example, "user_present" past the deadline becomes "user_present_pending_unlock_expired".
     */
    private synchronized void reconcilePendingUnlock(String trigger) {
        if (!"detected_pending_unlock".equals(wakeWordStatus)
                || AndroidSecureKeyguard.isSecurelyLocked(this)) {
            return;
        }
        if (!assistantPreparing
                || !"assistant_pending_unlock".equals(mode)
                || !running.get()
                || audioRecord == null) {
            recoverWakeWordAfterLaunchFailure(trigger + "_missing_pending_capture");
            return;
        }
        // The delay since pre-roll started is logged on success. A negative value means the start
        // time is ahead of the clock and is treated as expired.
        long firstFrameDelayMs = SystemClock.elapsedRealtime() - assistantPrepareStartedAtMs;
        long now = SystemClock.elapsedRealtime();
        if (activeWakeWordPendingUnlockNonce <= 0
                || firstFrameDelayMs < 0
                || now > wakeWordPendingUnlockDeadlineElapsedMs) {
            recoverWakeWordAfterLaunchFailure(trigger + "_pending_unlock_expired");
            return;
        }
        if (!isWakeWordEnabled(this)
                || !isOzzzSelectedAssistant(this)
                || !wakeWordAssistantServiceReady
                || !hasRecordAudioPermission()
                || !hasNotificationPermission()) {
            recoverWakeWordAfterLaunchFailure(trigger + "_pending_unlock_prerequisite_lost");
            return;
        }
        // The nonce is saved for the log before clearPendingUnlockAdmission. Setting the status to
        // "detected" below makes a repeated USER_PRESENT return early.
        wakeWordSecureUnlockPending = false;
        long nonce = activeWakeWordPendingUnlockNonce;
        clearPendingUnlockAdmission();
        mode = "assistant_preroll";
        wakeWordPauseReason = "assistant_session";
        wakeWordStatus = "detected";
        wakeWordMessage = "Opening your Ozzz response conversation.";
        startForegroundFor(
                "Ozzz Assistant",
                "Listening while Ozzz opens.",
                false
        );
        publishState("preparing", "", "Capturing assistant pre-roll.");
        publishWakeWordState();
        // Hands the retained phrase to the assistant session without asking for the wake phrase
        // again.
        sendBroadcast(wakeWordSessionIntent(this, lastWakeWordPhrase));
        Log.i(
                "OzzzRealtimeCall",
                "Secure unlock admitted the retained wake command without another wake phrase after "
                        + firstFrameDelayMs + "ms, nonce=" + nonce
        );
    }

    /**
     * Brings wake-word listening in line with the preference and its prerequisites, checked in a
     * fixed order: preference, microphone permission, assistant role, notification permission,
     * interactor liveness. The first check that fails blocks standby with its own status and
     * message. After that come the pending-unlock fallback, pausing during a conversation,
     * refreshing an existing standby, and finally starting a new one.
     */
    private synchronized void reconcileWakeWord(String reason, int startId) {
        if (!isWakeWordEnabled(this)) {
            if (wakeWordStandby) {
                disableWakeWord("preference_disabled", startId);
            } else {
                wakeWordStatus = "disabled";
                wakeWordMessage = "Wake-word listening is off.";
                publishWakeWordState();
                // With nothing running, a foreground start made only to reconcile is finished so
                // the service doesn't linger.
                if (!running.get()) finishRejectedForegroundStart(startId);
            }
            return;
        }
        if (!hasRecordAudioPermission()) {
            blockWakeWord(
                    "permission_required",
                    "Allow microphone access to listen for \u201cOzz\u201d.",
                    startId
            );
            return;
        }
        if (!isOzzzSelectedAssistant(this)) {
            blockWakeWord(
                    "assistant_role_required",
                    "Choose Ozzz as Android's assistant to listen for \u201cOzz\u201d.",
                    startId
            );
            return;
        }
        if (!hasNotificationPermission()) {
            blockWakeWord(
                    "notification_permission_required",
                    "Allow notifications so Android can show when Ozzz is listening.",
                    startId
            );
            return;
        }
        // Sends a probe and blocks standby for now. Readiness is accepted only through a RECONCILE
        // intent that carries a live token.
        if (!wakeWordAssistantServiceReady) {
            try {
                sendBroadcast(probeWakeWordAssistantIntent(this));
            } catch (RuntimeException error) {
                Log.w("OzzzRealtimeCall", "Could not probe the selected Ozzz assistant service", error);
            }
            blockWakeWord(
                    "assistant_service_unavailable",
                    "Android is reconnecting the Ozzz assistant. If this persists, reselect Ozzz under Digital assistant app.",
                    startId
            );
            return;
        }
        // Covers a missed USER_PRESENT broadcast: any reconcile made while unlocked resumes the
        // held command.
        if ("detected_pending_unlock".equals(wakeWordStatus)
                && !AndroidSecureKeyguard.isSecurelyLocked(this)) {
            reconcilePendingUnlock(reason + "_visible_fallback");
            return;
        }
        // A conversation that isn't standby owns the microphone, so listening is paused and the
        // reason records which kind of session holds it.
        if (running.get() && !wakeWordStandby) {
            wakeWordPauseReason = assistantPreparing || androidAssistantSession
                    ? "assistant_session" : "realtime_session";
            wakeWordStatus = "paused";
            wakeWordMessage = "Wake-word listening is paused during this Ozzz conversation.";
            publishWakeWordState();
            return;
        }
        // An existing standby only gets its status refreshed from micCaptureReady; capture is not
        // restarted.
        if (wakeWordStandby && audioRecord != null) {
            wakeWordStatus = micCaptureReady ? "listening" : "starting";
            wakeWordMessage = micCaptureReady ? "Listening locally for \u201cOzz\u201d." : "Starting local wake-word listening.";
            startWakeWordForeground(wakeWordMessage);
            publishWakeWordState();
            return;
        }
        startWakeWordStandby(reason, startId);
    }

}

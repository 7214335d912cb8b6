/*
 * Runs a short foreground session that speaks one pending notification expectation aloud and marks
 * it announced only after the announcement utterance completes. The static entry point
 * `requestDelivery` checks audio, presence evidence, the automatic-prompt bound and foreground or
 * assistant status before starting the service; every refusal records a deferral and posts a
 * tap-to-confirm fallback notification. Inside the service, `onStartCommand` loads and validates
 * the next pending expectation, then text-to-speech starts asynchronously. From there `sendEvent`
 * feeds events to `AnnouncementDeliveryMachine` and applies the returned effects: prompt,
 * microphone window, announcement, retry or mark announced. Callbacks are posted to the main
 * looper, and the static `activeInstance` lets other components query or confirm the running
 * session. Every failure path leaves the expectation pending.
 */
package io.jalneren.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.voice.VoiceInteractionService;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Short foreground text-to-speech session for a pending notification.
 *
 * <p>The native notification remains pending until Android completes the
 * generated announcement utterance. Presence evidence proves consent only; it
 * never changes delivery status by itself.
 */
public final class AnnouncementSessionService extends Service {
    private static final String TAG = "OzzzAnnouncement";
    private static final int SESSION_NOTIFICATION_ID = 42865;
    private static final int FALLBACK_NOTIFICATION_ID = 42866;
    /**
     * Acknowledgement ids run from this base up to base + 9999, which is 43008–53007, so they
     * cannot collide with the session or fallback ids above.
     */
    private static final int ACKNOWLEDGEMENT_NOTIFICATION_BASE_ID = 43008;
    /**
     * This action plus `EXTRA_USER_CONFIRMED` decide whether a start is automatic;
     * `onStartCommand` treats the confirm action as confirmation even without the extra.
     */
    private static final String ACTION_DELIVER =
            "io.jalneren.app.action.DELIVER_EXPECTED_NOTIFICATION";
    private static final String ACTION_CONFIRM_AND_DELIVER =
            "io.jalneren.app.action.CONFIRM_EXPECTED_NOTIFICATION";
    private static final String EXTRA_USER_CONFIRMED = "userConfirmed";
    /**
     * Utterance ids passed to `speak`; `onUtteranceDone` routes completion callbacks by comparing
     * against these two values.
     */
    private static final String UTTERANCE_PROMPT = "presence-prompt";
    private static final String UTTERANCE_ANNOUNCEMENT = "natural-announcement";
    /**
     * Fails the session if the engine's init callback has not set `textToSpeechReady` within 12 s.
     */
    private static final long TTS_INITIALIZATION_TIMEOUT_MS = 12_000L;
    /**
     * Each spoken utterance must report done within 45 s, or the session fails with a playback
     * timeout.
     */
    private static final long TTS_UTTERANCE_TIMEOUT_MS = 45_000L;

    /**
     * Set in `onCreate` and cleared in `onDestroy` only while it still points at this instance;
     * static helpers read it from arbitrary threads, hence volatile.
     */
    private static volatile AnnouncementSessionService activeInstance;

    /**
     * Session state is changed from tasks on this main-looper handler, so callbacks from
     * text-to-speech, audio focus and other threads are serialized.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AnnouncementDeliveryMachine deliveryMachine =
            new AnnouncementDeliveryMachine();
    /**
     * Volatile because the static query methods read it off the main thread; it starts at IDLE,
     * and `onStartCommand` uses IDLE to detect that no delivery owns the service yet.
     */
    private volatile AnnouncementDeliveryMachine.State deliveryState =
            AnnouncementDeliveryMachine.State.IDLE;
    /**
     * Focus changes may arrive on any thread; they are reposted so `onAudioFocusChanged` runs in
     * order with the other session callbacks.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            focusChange -> mainHandler.post(() -> onAudioFocusChanged(focusChange));
    private NotificationExpectationStore expectationStore;
    private TransientAudioPresenceProbe presenceProbe;
    private TextToSpeech textToSpeech;
    private AudioManager audioManager;
    /**
     * True only between a granted focus request and its release or loss; `abandonAudioFocus` does
     * nothing while false.
     */
    private boolean audioFocusHeld;
    private boolean textToSpeechReady;
    /**
     * Read by `onDestroy`: while false and an expectation id is set, the expectation is put back
     * into the pending state.
     */
    private boolean announcementCompleted;
    /**
     * One-shot flag set by `finishSession`; once true, `sendEvent`, the failure path and most
     * callbacks return immediately, so late callbacks cannot change the outcome.
     */
    private boolean finishing;
    /**
     * When true, the text-to-speech ready step skips the spoken prompt and sends
     * PRESENCE_CONFIRMED directly.
     */
    private boolean userConfirmedAtStart;
    private boolean presenceWindowOpen;
    /**
     * An empty id means no expectation was matched; `onDestroy`, `failAndLeavePending` and
     * reconciliation all check for it before touching the store.
     */
    private String expectationId = "";
    private String announcement = "";
    private String languageTag = "";
    private String presencePrompt = "";
    private String presenceConfirmationSource = "";
    /**
     * Runnables are kept so they can be removed from `mainHandler` before they fire.
     */
    private Runnable ttsInitializationTimeout;
    private Runnable utteranceTimeout;
    private static volatile boolean deterministicDebugMode;

    /** Starts or refreshes a delivery. User confirmation is a deliberate override. */
    public static void requestDelivery(Context context, boolean userConfirmed) {
        // The application context is used so the store lookup and the service start do not depend
        // on the caller's lifecycle.
        Context appContext = context.getApplicationContext();
        NotificationExpectationStore store = NotificationExpectationStore.get(appContext);
        NotificationExpectationStore.PendingMatch next = store.getNextPending();
        // With nothing pending, any earlier "waiting" notification is stale and is removed.
        if (next == null || next.expectation == null) {
            dismissFallback(appContext);
            return;
        }
        String id = next.expectation.id;
        NotificationAudioEnvironment.Snapshot audio =
                NotificationAudioEnvironment.read(appContext);
        // An audio environment that cannot speak defers delivery with its own block code, even for
        // a user-confirmed request.
        if (!audio.canSpeak) {
            store.recordNativeEvent(
                    id,
                    "delivery_deferred",
                    "PENDING",
                    audio.blockCode,
                    audio.blockMessage);
            postUserActionFallback(appContext);
            return;
        }
        // Both checks are evaluated once up front but only matter on the automatic path, because
        // each gate below is skipped when `userConfirmed` is true.
        boolean foreground = isForegroundActivity(context);
        boolean assistant = isActiveVoiceInteractor(appContext);
        // Automatic gates apply in a fixed order: presence evidence, then the store's prompt
        // bound, then foreground or assistant status. The first failing gate records its reason
        // and posts the fallback.
        if (!userConfirmed && !AndroidPassivePresenceGate.canOfferPrompt(appContext)) {
            store.recordNativeEvent(
                    id,
                    "delivery_deferred",
                    "PENDING",
                    "presence_evidence_unavailable",
                    "Waiting for recent interaction before offering the presence prompt.");
            postUserActionFallback(appContext);
            return;
        }
        if (!userConfirmed && !store.canAutomaticallyPrompt(id, System.currentTimeMillis())) {
            store.recordNativeEvent(
                    id,
                    "automatic_prompt_deferred",
                    "PENDING",
                    store.automaticPromptBlockReason(id, System.currentTimeMillis()),
                    "Automatic presence prompting is bounded; an explicit user action is now required.");
            postUserActionFallback(appContext);
            return;
        }
        if (!userConfirmed && !foreground && !assistant) {
            store.recordNativeEvent(
                    id,
                    "delivery_deferred",
                    "PENDING",
                    "background_user_action_required",
                    "Android requires an explicit user action because Ozzz is not the active assistant.");
            postUserActionFallback(appContext);
            return;
        }
        // Confirmation is carried both in the action and in the extra; `onStartCommand` accepts
        // either one.
        Intent service = new Intent(appContext, AnnouncementSessionService.class)
                .setAction(userConfirmed ? ACTION_CONFIRM_AND_DELIVER : ACTION_DELIVER)
                .putExtra(EXTRA_USER_CONFIRMED, userConfirmed);
        // A foreground-service start can be refused by the platform, for example under
        // background-start limits. The expectation is then left pending and the user gets the
        // fallback.
        try {
            appContext.startForegroundService(service);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Transient announcement service start was not authorized", exception);
            store.recordNativeEvent(
                    id,
                    "delivery_error",
                    "PENDING",
                    "service_start_rejected",
                    "Android rejected the transient announcement service start; the update remains waiting.");
            postUserActionFallback(appContext);
        }
    }

    /**
     * Confirms presence for the active session if it is waiting for a response
     * after the prompt.
     */
    public static boolean confirmPresenceIfWaiting() {
        // A touch is the default confirmation source recorded in the store.
        return confirmPresenceIfWaiting("touch");
    }

    /**
     * The state is checked here so callers get an immediate answer, then rechecked on the main
     * thread because the session may finish or move on before the posted task runs. A true result
     * means a confirmation was queued, not that it was applied.
     */
    static boolean confirmPresenceIfWaiting(String source) {
        AnnouncementSessionService service = activeInstance;
        if (service == null
                || service.finishing
                || service.deliveryState
                        != AnnouncementDeliveryMachine.State.WAITING_FOR_RESPONSE) {
            return false;
        }
        service.mainHandler.post(() -> {
            if (!service.finishing
                    && service.deliveryState
                            == AnnouncementDeliveryMachine.State.WAITING_FOR_RESPONSE) {
                // The source is collapsed and capped at 80 characters before it is stored as the
                // confirmation source.
                service.presenceConfirmationSource = clean(source, 80);
                if (service.expectationStore != null && !service.expectationId.isEmpty()) {
                    service.expectationStore.recordNativeEvent(
                            service.expectationId,
                            "presence_confirmed",
                            "PENDING",
                            service.presenceConfirmationSource,
                            "Presence was confirmed after the prompt.");
                }
                service.sendEvent(AnnouncementDeliveryMachine.Event.PRESENCE_CONFIRMED);
            }
        });
        return true;
    }

    static String currentDeliveryState() {
        AnnouncementSessionService service = activeInstance;
        // Reports IDLE when no service instance exists, so callers need no null handling.
        return service == null ? "IDLE" : service.deliveryState.name();
    }

    static boolean isWaitingForResponse() {
        AnnouncementSessionService service = activeInstance;
        return service != null
                && !service.finishing
                && service.deliveryState
                        == AnnouncementDeliveryMachine.State.WAITING_FOR_RESPONSE;
    }

    static String currentExpectationId() {
        AnnouncementSessionService service = activeInstance;
        // An empty string is returned both when no service exists and when the service has not
        // matched an expectation yet.
        return service == null ? "" : service.expectationId;
    }

    // -- Deterministic debug driver hooks ----------------------------------
    //
    // The driver is not installed in this build; the hooks only report state.

    private static volatile Context debugApplicationContext;
    /**
     * Values reported by `debugStateJson` in place of live session fields while `activeInstance`
     * is null.
     */
    private static volatile String debugLastExpectationId = "";
    private static volatile String debugLastDeliveryState = "IDLE";
    private static volatile boolean debugLastProbeOpen;
    private static volatile boolean debugLastFinishing;
    private static volatile String debugLastAdvanceError = "";
    private static volatile String debugLastTtsPresencePrompt = "";
    private static volatile String debugLastTtsAnnouncement = "";

    static void debugInstallDeterministicDriver() {}

    static void debugResetDeterministicDriver() {}

    /**
     * The action is normalized, but this always reports the error code
     * `debug_driver_not_installed` and returns the current state snapshot.
     */
    static String debugAdvance(String action) {
        action = clean(action, 80).toUpperCase(Locale.ROOT);
        debugLastAdvanceError = "debug_driver_not_installed";
        return debugStateJson(debugApplicationContext);
    }

    /**
     * A non-null context is reduced to its application context and remembered for later calls with
     * null. Live fields come from the active service when there is one, otherwise from the debug
     * fallback values. The microphone reads false whenever no probe is running.
     */
    static String debugStateJson(Context context) {
        if (context == null) context = debugApplicationContext;
        else context = context.getApplicationContext();
        if (context != null) debugApplicationContext = context;
        AnnouncementSessionService service = activeInstance;
        String expectationId = service == null ? debugLastExpectationId : service.expectationId;
        String deliveryState =
                service == null ? debugLastDeliveryState : service.deliveryState.name();
        boolean probeOpen = service == null ? debugLastProbeOpen : service.presenceWindowOpen;
        boolean microphoneOpen =
                service != null
                        && service.presenceProbe != null
                        && service.presenceProbe.isRunning();
        boolean finishing = service == null ? debugLastFinishing : service.finishing;
        try {
            JSONObject object =
                    new JSONObject()
                            .put("version", 1)
                            .put("installed", false)
                            .put("ok", debugLastAdvanceError.isEmpty())
                            .put("error", debugLastAdvanceError)
                            .put("serviceActive", service != null)
                            .put("deliveryState", deliveryState)
                            .put("expectationId", expectationId)
                            .put("probeOpen", probeOpen)
                            .put("microphoneOpen", microphoneOpen)
                            .put("finishing", finishing)
                            .put("lastTtsPresencePrompt", debugLastTtsPresencePrompt)
                            .put("lastTtsAnnouncement", debugLastTtsAnnouncement);
            // Store-backed fields are added only when some context is known; with an unknown id
            // the expectation status is an empty string.
            if (context != null) {
                NotificationExpectationStore store =
                        NotificationExpectationStore.get(context);
                NotificationExpectation expectation = store.getExpectation(expectationId);
                object.put(
                        "expectationStatus",
                        expectation == null ? "" : expectation.status.name());
                object.put("nativeState", new JSONObject(store.getStateJson()));
            }
            return object.toString();
        } catch (Exception exception) {
            return "{\"version\":1,\"ok\":false,"
                    + "\"error\":\"debug_state_serialization_failed\"}";
        }
    }

    /** Runs the task on the main thread, waiting up to five seconds when called elsewhere. */
    private static boolean runOnServiceMain(AnnouncementSessionService service, Runnable task) {
        // On the main thread the task runs inline, because waiting for a posted task on the same
        // looper would block for the full timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return true;
        }
        CountDownLatch latch = new CountDownLatch(1);
        // The latch is released in `finally` so a throwing task still frees the waiting thread.
        boolean posted = service.mainHandler.post(() -> {
            try {
                task.run();
            } finally {
                latch.countDown();
            }
        });
        // Posting fails when the main looper is quitting, and the task is then never run.
        if (!posted) return false;
        try {
            // False after five seconds means the wait ended; the task may still run later.
            return latch.await(5L, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            // The interrupt flag is restored so the caller can still observe the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Each simulated step is accepted in exactly one delivery state and otherwise only sets an
     * error code, leaving the session unchanged. Accepted steps reuse the same events and store
     * records as the real text-to-speech and probe callbacks.
     */
    private void applyDebugAdvance(String action) {
        // Cleared first so a successful step reports ok in `debugStateJson`.
        debugLastAdvanceError = "";
        if ("TTS_READY".equals(action)) {
            if (deliveryState != AnnouncementDeliveryMachine.State.PENDING_GATE) {
                debugLastAdvanceError = "tts_ready_not_expected";
                return;
            }
            textToSpeechReady = true;
            NotificationExpectationReadiness.noteTtsReady(this);
            expectationStore.recordNativeEvent(
                    expectationId, "tts_ready", "PENDING", "debug_driver",
                    "The deterministic text-to-speech driver is ready.");
            if (userConfirmedAtStart) {
                presenceConfirmationSource = "notification_action";
                expectationStore.recordNativeEvent(
                        expectationId, "presence_confirmed", "PENDING",
                        presenceConfirmationSource,
                        "Presence was confirmed by explicit user action.");
                sendEvent(AnnouncementDeliveryMachine.Event.PRESENCE_CONFIRMED);
            } else {
                sendEvent(AnnouncementDeliveryMachine.Event.PRESENCE_OPPORTUNITY);
            }
        } else if ("PROMPT_DONE".equals(action)) {
            if (deliveryState != AnnouncementDeliveryMachine.State.PROMPTING) {
                debugLastAdvanceError = "prompt_completion_not_expected";
                return;
            }
            onUtteranceDone(UTTERANCE_PROMPT);
        } else if ("PRESENCE_VOICE".equals(action)) {
            if (deliveryState
                    != AnnouncementDeliveryMachine.State.WAITING_FOR_RESPONSE) {
                debugLastAdvanceError = "presence_voice_not_expected";
                return;
            }
            presenceConfirmationSource = "voice_activity";
            expectationStore.recordNativeEvent(
                    expectationId, "presence_confirmed", "PENDING",
                    presenceConfirmationSource,
                    "Deterministic voice activity confirmed presence after the prompt.");
            sendEvent(AnnouncementDeliveryMachine.Event.PRESENCE_CONFIRMED);
        } else if ("TIMEOUT".equals(action)) {
            if (deliveryState
                    != AnnouncementDeliveryMachine.State.WAITING_FOR_RESPONSE) {
                debugLastAdvanceError = "presence_timeout_not_expected";
                return;
            }
            expectationStore.recordNativeEvent(
                    expectationId, "presence_timeout", "PENDING",
                    "debug_driver_no_response",
                    "The deterministic presence window timed out.");
            sendEvent(AnnouncementDeliveryMachine.Event.RESPONSE_TIMEOUT);
        } else if ("ANNOUNCEMENT_DONE".equals(action)) {
            if (deliveryState != AnnouncementDeliveryMachine.State.ANNOUNCING) {
                debugLastAdvanceError = "announcement_completion_not_expected";
                return;
            }
            onUtteranceDone(UTTERANCE_ANNOUNCEMENT);
        } else {
            debugLastAdvanceError = "unknown_debug_advance";
        }
    }

    /**
     * Dismisses stale notifications and stops an active delivery whose
     * expectation is no longer pending.
     */
    static void reconcileExpectationState(Context context) {
        Context appContext = context.getApplicationContext();
        NotificationExpectationStore store = NotificationExpectationStore.get(appContext);
        // The fallback is removed only when the store has nothing pending at all.
        if (store.getNextPending() == null) dismissFallback(appContext);
        // Any expectation not in ANNOUNCED, whether acknowledged, pending or otherwise, loses its
        // acknowledgement notification.
        for (NotificationExpectation expectation : store.getExpectations()) {
            if (expectation.status != NotificationExpectation.Status.ANNOUNCED) {
                dismissAcknowledgement(appContext, expectation.id);
            }
        }
        AnnouncementSessionService active = activeInstance;
        if (active == null || active.expectationId.isEmpty()) return;
        NotificationExpectation expectation = store.getExpectation(active.expectationId);
        // An expectation still pending keeps the current session running.
        if (expectation != null
                && expectation.status == NotificationExpectation.Status.PENDING) {
            return;
        }
        // A missing expectation is reported as "removed"; otherwise its status name is lowercased,
        // so ANNOUNCED becomes "announced". The stop is posted because this may run off the main
        // thread.
        active.mainHandler.post(() -> active.cancelForReconciledState(
                expectation == null
                        ? "removed"
                        : expectation.status.name().toLowerCase(Locale.ROOT)));
    }

    static void dismissAcknowledgement(Context context, String expectationId) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Uses the same hash-derived id as `postAcknowledgementNotification`, so the matching
            // notification is the one cancelled.
            manager.cancel(acknowledgementNotificationId(expectationId));
        }
    }

    private void cancelForReconciledState(String status) {
        // Skipped if the session already ended, so a late reconciliation records nothing.
        if (finishing) return;
        // The status goes back to upper case for the store record; for example "announced" is
        // recorded as "ANNOUNCED".
        expectationStore.recordNativeEvent(
                expectationId,
                "delivery_stopped",
                status.toUpperCase(Locale.ROOT),
                "state_reconciled",
                "The active delivery stopped because the expectation is now "
                        + status + ".");
        // `finishing` becomes true here, so `onDestroy` does not post another fallback for this
        // stop.
        finishSession(false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before any start command so static queries can see a session that is still
        // being created.
        activeInstance = this;
        debugApplicationContext = getApplicationContext();
        expectationStore = NotificationExpectationStore.get(this);
        // Channels must exist before `startForeground` posts the session notification.
        ensureNotificationChannels(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as unconfirmed.
        boolean confirmed = intent != null
                && (intent.getBooleanExtra(EXTRA_USER_CONFIRMED, false)
                        || ACTION_CONFIRM_AND_DELIVER.equals(intent.getAction()));
        // A non-IDLE state means an earlier start already matched an expectation and owns
        // text-to-speech, focus and the probe.
        if (deliveryState != AnnouncementDeliveryMachine.State.IDLE) {
            // Another delivery owns the transient session lifecycle. A later
            // explicit confirmation may be granted to the current expectation,
            // but this request must not stop or overwrite that service.
            if (confirmed && !announcementCompleted) {
                // If text-to-speech is not ready yet, the init callback reads
                // `userConfirmedAtStart` later and confirms at that point; if it is ready,
                // confirmation is sent now.
                userConfirmedAtStart = true;
                presenceConfirmationSource = "notification_action";
                if (textToSpeechReady) {
                    sendEvent(AnnouncementDeliveryMachine.Event.PRESENCE_CONFIRMED);
                }
            }
            // Not sticky: after the process is killed the system does not restart the service with
            // a null intent, and `onDestroy` has already left the expectation pending.
            return START_NOT_STICKY;
        }
        try {
            // `startForeground` must be called soon after `startForegroundService`. If promotion
            // is refused, the user gets the fallback and only this start id is stopped.
            startSessionForeground(confirmed);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Transient announcement foreground promotion was not authorized", exception);
            postUserActionFallback(getApplicationContext());
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }

        // The store is read again here, so the expectation spoken may differ from the one
        // `requestDelivery` checked.
        NotificationExpectationStore.PendingMatch match =
                expectationStore.getNextPending();
        if (match == null || match.expectation == null) {
            stopForegroundCompat();
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        // Ids are capped at 180 characters, the same cap `acknowledgementNotificationId` applies
        // before hashing.
        expectationId = clean(match.expectation.id, 180);
        debugLastExpectationId = expectationId;
        NotificationExactText.Admission announcementAdmission =
                NotificationExactText.admitDeliveredAnnouncement(
                        match.expectation.announcementForDelivery());
        NotificationExactText.Admission presenceAdmission =
                NotificationExactText.admitPresencePrompt(
                        match.expectation.presencePrompt);
        languageTag = clean(match.expectation.languageTag, 40);
        userConfirmedAtStart = confirmed;
        presenceConfirmationSource =
                confirmed ? "notification_action" : "";

        // Id, language tag and both texts are all required before any audio is attempted.
        if (expectationId.isEmpty()
                || !announcementAdmission.accepted
                || !NotificationExactText.hasNonBlankText(announcementAdmission.text)
                || languageTag.isEmpty()
                || !presenceAdmission.accepted
                || !NotificationExactText.hasNonBlankText(presenceAdmission.text)) {
            // The reason is chosen in this order: missing language, then missing prompt, otherwise
            // "no natural announcement", which also covers an empty id. With a valid tag and an
            // accepted prompt but a rejected announcement, the third message is chosen.
            String reason = languageTag.isEmpty()
                    ? "Pending expectation has no BCP-47 speech language"
                    : !presenceAdmission.accepted
                            || !NotificationExactText.hasNonBlankText(
                                    presenceAdmission.text)
                    ? "Pending expectation has no modeled presence prompt"
                    : "Pending expectation has no natural announcement";
            // With an empty id, `failAndLeavePending` records no pending state and skips
            // `leavePending`.
            failAndLeavePending(reason, null);
            return START_NOT_STICKY;
        }
        announcement = announcementAdmission.text;
        // `exactPresencePromptForPlayback` throws `IllegalArgumentException` on blank prompt text.
        presencePrompt = exactPresencePromptForPlayback(presenceAdmission.text);
        // MATCHED moves the machine out of IDLE, so any later start command takes the override
        // branch above.
        sendEvent(AnnouncementDeliveryMachine.Event.MATCHED);
        expectationStore.recordNativeEvent(
                expectationId,
                "announcement_session_started",
                "PENDING",
                confirmed ? "explicit_user_action" : "automatic_prompt",
                confirmed
                        ? "The user explicitly requested the waiting announcement."
                        : "A bounded presence-check session started.");
        // Initialization is asynchronous; the session continues in the engine's status callback or
        // fails on the 12 s timeout.
        initializeTextToSpeech();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns null, so clients cannot bind.
        return null;
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have replaced the reference, so it is cleared only when it
        // still points here.
        if (activeInstance == this) activeInstance = null;
        cancelTtsTimeouts();
        stopPresenceProbe();
        abandonAudioFocus();
        if (textToSpeech != null) {
            try {
                textToSpeech.stop();
                textToSpeech.shutdown();
            } catch (RuntimeException ignored) {
                // Best effort shutdown only.
            }
            textToSpeech = null;
        }
        // Covers a kill by the system as well as normal ends. Without a completed announcement the
        // expectation returns to pending. The fallback is posted only when no finish path has run,
        // because finish paths handle their own user-facing notification.
        if (!announcementCompleted && !expectationId.isEmpty()) {
            expectationStore.leavePending(expectationId);
            if (!finishing) postUserActionFallback(getApplicationContext());
        }
        super.onDestroy();
    }

    private void initializeTextToSpeech() {
        // The timeout is scheduled before construction so an engine that never calls back still
        // ends the session.
        scheduleTtsInitializationTimeout();
        textToSpeech = new TextToSpeech(
                getApplicationContext(),
                status -> mainHandler.post(() -> {
                    cancelTtsInitializationTimeout();
                    // The session may already have failed, for example on the init timeout, in
                    // which case the late result is ignored.
                    if (finishing) return;
                    // `textToSpeech` is null once the session shut it down, which is also treated
                    // as a failure.
                    if (status != TextToSpeech.SUCCESS || textToSpeech == null) {
                        NotificationExpectationReadiness.noteTtsError(
                                this, "tts_initialization_failed");
                        failAndLeavePending("Text-to-speech initialization failed", null);
                        return;
                    }
                    // An ill-formed tag yields a Locale with an empty language and is rejected;
                    // "en-US" gives language "en" and passes.
                    Locale locale = Locale.forLanguageTag(languageTag);
                    if (locale.getLanguage() == null || locale.getLanguage().isEmpty()) {
                        NotificationExpectationReadiness.noteTtsError(
                                this, "invalid_language_tag:" + languageTag);
                        failAndLeavePending(
                                "The announcement language tag is invalid: " + languageTag,
                                null);
                        return;
                    }
                    int languageResult = textToSpeech.setLanguage(locale);
                    // Only these two negative results are fatal; other `setLanguage` results such
                    // as the available or country-available codes proceed.
                    if (languageResult == TextToSpeech.LANG_MISSING_DATA
                            || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                        NotificationExpectationReadiness.noteTtsError(
                                this, "tts_language_unavailable");
                        failAndLeavePending(
                                "Text-to-speech does not support the device language",
                                null);
                        return;
                    }
                    // Media usage ties playback to the media volume that `mediaVolumeAudible`
                    // checks and to the STREAM_MUSIC focus request.
                    textToSpeech.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
                    // Engine callbacks are reposted to the main thread; both `onError` overloads
                    // fail the whole session rather than retrying.
                    textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override public void onStart(String utteranceId) {
                            // A started utterance must still complete before delivery is acknowledged.
                        }

                        @Override public void onDone(String utteranceId) {
                            mainHandler.post(() -> onUtteranceDone(utteranceId));
                        }

                        @Override public void onError(String utteranceId) {
                            mainHandler.post(() -> failAndLeavePending(
                                    "Text-to-speech playback failed", null));
                        }

                        @Override public void onError(String utteranceId, int errorCode) {
                            mainHandler.post(() -> failAndLeavePending(
                                    "Text-to-speech playback failed: " + errorCode, null));
                        }
                    });
                    // `textToSpeechReady` is set only after the language and the listener are in
                    // place, so a concurrent confirmation in `onStartCommand` cannot speak too
                    // early.
                    NotificationExpectationReadiness.noteTtsReady(this);
                    textToSpeechReady = true;
                    expectationStore.recordNativeEvent(
                            expectationId, "tts_ready", "PENDING", "",
                            "Text-to-speech is ready for this delivery.");
                    // A confirmed session goes straight to the announcement; otherwise the machine
                    // is offered the chance to prompt.
                    if (userConfirmedAtStart) {
                        expectationStore.recordNativeEvent(
                                expectationId, "presence_confirmed", "PENDING",
                                presenceConfirmationSource,
                                "Presence was confirmed by explicit user action.");
                        sendEvent(AnnouncementDeliveryMachine.Event.PRESENCE_CONFIRMED);
                    } else {
                        sendEvent(AnnouncementDeliveryMachine.Event.PRESENCE_OPPORTUNITY);
                    }
                }));
    }

    private void onUtteranceDone(String utteranceId) {
        // The timeout is cancelled for any id; ids other than the two known ones send no event.
        if (finishing) return;
        cancelUtteranceTimeout();
        if (UTTERANCE_PROMPT.equals(utteranceId)) {
            sendEvent(AnnouncementDeliveryMachine.Event.PROMPT_FINISHED);
        } else if (UTTERANCE_ANNOUNCEMENT.equals(utteranceId)) {
            // Volume is checked again at completion; a mute during playback fails with "Media
            // volume became zero…", which `errorCode` maps to media_volume_zero.
            if (!NotificationDeliveryPolicy.canMarkAnnounced(
                    NotificationExpectationReadiness.mediaVolumeAudible(this))) {
                failAndLeavePending(
                        "Media volume became zero before the announcement completed",
                        null);
                return;
            }
            sendEvent(AnnouncementDeliveryMachine.Event.ANNOUNCEMENT_FINISHED);
        }
    }

    private void sendEvent(AnnouncementDeliveryMachine.Event event) {
        if (finishing) return;
        // The new state is stored before any effect runs, so effects and re-entrant events see it.
        // The loop stops as soon as an effect finishes the session, and later effects are skipped.
        AnnouncementDeliveryMachine.Transition transition =
                deliveryMachine.transition(deliveryState, event);
        deliveryState = transition.state;
        for (AnnouncementDeliveryMachine.Effect effect : transition.effects) {
            applyEffect(effect);
            if (finishing) return;
        }
    }

    private void applyEffect(AnnouncementDeliveryMachine.Effect effect) {
        switch (effect) {
            case SPEAK_PRESENCE_PROMPT:
                // The attempt is recorded before speaking, so it is counted even if the prompt
                // then fails.
                expectationStore.notePromptAttempt(expectationId);
                speakPresencePrompt();
                break;
            case OPEN_MICROPHONE:
                expectationStore.recordNativeEvent(
                        expectationId, "waiting_for_response", "PENDING", "",
                        "The presence prompt finished; the bounded response window opened.");
                openTransientPresenceProbe();
                break;
            case CLOSE_MICROPHONE:
                stopPresenceProbe();
                break;
            case SPEAK_ANNOUNCEMENT:
                speakNaturalAnnouncement();
                break;
            case SCHEDULE_RETRY:
                retryByUserAction();
                break;
            case MARK_ANNOUNCED:
                markAnnouncedAndFinish();
                break;
            case MARK_ACKNOWLEDGED:
                // Marks the expectation acknowledged in the store with the source
                // "active_session".
                expectationStore.acknowledge(expectationId, "active_session");
                break;
        }
    }

    private void speakPresencePrompt() {
        // When `deterministicDebugMode` is set, a null engine is accepted here.
        if (!textToSpeechReady || (!deterministicDebugMode && textToSpeech == null)) {
            failAndLeavePending(
                    "Text-to-speech was not ready for the presence prompt", null);
            return;
        }
        String prompt = presencePrompt;
        // Focus is taken before speaking; a refusal, including a zero media volume, fails the
        // session.
        if (!requestAudioFocus()) {
            failAndLeavePending("Audio focus was unavailable for the presence prompt", null);
            return;
        }
        // QUEUE_FLUSH drops anything queued, and the utterance id routes the done callback to
        // PROMPT_FINISHED.
        if (textToSpeech.speak(
                prompt,
                TextToSpeech.QUEUE_FLUSH,
                new Bundle(),
                UTTERANCE_PROMPT) == TextToSpeech.ERROR) {
            failAndLeavePending("Presence prompt could not be spoken", null);
        } else {
            // A timeout is armed only after the engine accepts the request.
            scheduleUtteranceTimeout("presence_prompt_timeout");
        }
    }

    private void openTransientPresenceProbe() {
        // Focus is released while listening; `speakNaturalAnnouncement` requests it again if it is
        // not held.
        abandonAudioFocus();
        presenceWindowOpen = true;
        presenceProbe = new TransientAudioPresenceProbe(
                this,
                mainHandler,
                new TransientAudioPresenceProbe.Listener() {
                    // Each listener callback clears `presenceProbe` first, so a later
                    // `stopPresenceProbe` does not stop a probe that has already ended.
                    @Override public void onVoiceActivity() {
                        presenceProbe = null;
                        presenceConfirmationSource = "voice_activity";
                        expectationStore.recordNativeEvent(
                                expectationId, "presence_confirmed", "PENDING",
                                presenceConfirmationSource,
                                "Voice activity confirmed presence after the prompt.");
                        sendEvent(AnnouncementDeliveryMachine.Event.PRESENCE_CONFIRMED);
                    }

                    @Override public void onTimeout() {
                        presenceProbe = null;
                        expectationStore.recordNativeEvent(
                                expectationId, "presence_timeout", "PENDING", "no_response",
                                "No response was detected during the bounded presence window.");
                        sendEvent(AnnouncementDeliveryMachine.Event.RESPONSE_TIMEOUT);
                    }

                    // A probe error is sent as RESPONSE_TIMEOUT, so the machine handles it exactly
                    // like silence.
                    @Override public void onError(Throwable error) {
                        presenceProbe = null;
                        Log.w(TAG, "Transient voice-activity probe failed", error);
                        expectationStore.recordNativeEvent(
                                expectationId, "presence_probe_error", "PENDING",
                                "microphone_probe_failed",
                                "The bounded presence microphone failed; the update remains waiting.");
                        sendEvent(AnnouncementDeliveryMachine.Event.RESPONSE_TIMEOUT);
                    }
                });
        // A probe that cannot start also ends as RESPONSE_TIMEOUT.
        if (!presenceProbe.start()) {
            presenceProbe = null;
            // A failed microphone start must not claim that the complete
            // update was delivered.
            expectationStore.recordNativeEvent(
                    expectationId, "presence_probe_error", "PENDING",
                    "microphone_probe_unavailable",
                    "The bounded presence microphone could not open; the update remains waiting.");
            sendEvent(AnnouncementDeliveryMachine.Event.RESPONSE_TIMEOUT);
        }
    }

    private void stopPresenceProbe() {
        presenceWindowOpen = false;
        // The field is cleared before `stop`, so callbacks that re-enter during stop see no probe.
        TransientAudioPresenceProbe probe = presenceProbe;
        presenceProbe = null;
        if (probe != null) probe.stop();
    }

    private void speakNaturalAnnouncement() {
        // The probe is closed before speaking so the microphone window never overlaps the
        // announcement.
        stopPresenceProbe();
        if (!textToSpeechReady || (!deterministicDebugMode && textToSpeech == null)
                || !NotificationExactText.hasNonBlankText(announcement)) {
            failAndLeavePending("Natural announcement was unavailable", null);
            return;
        }
        String speech = announcement;
        // Replaces the text of the ongoing session notification; a failed update is only logged.
        updateSessionNotification("Speaking your update");
        expectationStore.recordNativeEvent(
                expectationId, "announcement_started", "PENDING",
                presenceConfirmationSource,
                "The natural announcement started.");
        // Focus is still held if it has not been released since the prompt; otherwise a new
        // request is made, which also rechecks media volume.
        if (!audioFocusHeld && !requestAudioFocus()) {
            failAndLeavePending(
                    "Audio focus was unavailable for the natural announcement", null);
            return;
        }
        if (textToSpeech.speak(
                speech,
                TextToSpeech.QUEUE_FLUSH,
                new Bundle(),
                UTTERANCE_ANNOUNCEMENT) == TextToSpeech.ERROR) {
            failAndLeavePending("Natural announcement could not be spoken", null);
        } else {
            scheduleUtteranceTimeout("announcement_utterance_timeout");
        }
    }

    private void retryByUserAction() {
        // The expectation stays pending. The record carries the store's current block reason, and
        // the fallback lets the user retry explicitly.
        expectationStore.leavePending(expectationId);
        expectationStore.recordNativeEvent(
                expectationId, "retry_waiting_for_user", "PENDING",
                expectationStore.automaticPromptBlockReason(
                        expectationId, System.currentTimeMillis()),
                "The automatic attempt ended; an explicit user action can retry delivery.");
        postUserActionFallback(getApplicationContext());
        finishSession(false);
    }

    private void markAnnouncedAndFinish() {
        // Volume is rechecked before committing. On failure the state is set back to ANNOUNCING,
        // so the reported state shows an unfinished announcement.
        if (!NotificationDeliveryPolicy.canMarkAnnounced(
                NotificationExpectationReadiness.mediaVolumeAudible(this))) {
            deliveryState = AnnouncementDeliveryMachine.State.ANNOUNCING;
            failAndLeavePending(
                    "Media volume is zero; the announcement is not confirmed",
                    null);
            return;
        }
        // False when the expectation left the pending state first, for example through
        // reconciliation; the session then stops without claiming delivery.
        if (!expectationStore.markAnnounced(expectationId)) {
            expectationStore.recordNativeEvent(
                    expectationId, "delivery_stopped", "",
                    "state_changed_before_completion",
                    "The speech callback arrived after this expectation had left the pending state.");
            finishSession(false);
            return;
        }
        announcementCompleted = true;
        // The store is queried after this expectation was marked, so the result reflects whether
        // other updates are still pending.
        boolean additionalPending = expectationStore.getNextPending() != null;
        dismissFallback(getApplicationContext());
        postAcknowledgementNotification(getApplicationContext(), expectationId);
        finishSession(true);
        // After the old fallback is dismissed and the session ends, another pending update gets a
        // fresh tap-to-confirm notification.
        if (additionalPending) {
            postUserActionFallback(getApplicationContext());
        }
    }

    private static void postAcknowledgementNotification(
            Context context,
            String expectationId) {
        ensureNotificationChannels(context);
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // The expectation id travels as an extra so the receiver knows which expectation to
        // acknowledge.
        Intent intent = new Intent(
                context, NotificationExpectationActionReceiver.class)
                .setAction("io.jalneren.app.action.ACKNOWLEDGE_EXPECTED_NOTIFICATION")
                .putExtra("expectationId", expectationId);
        int notificationId = acknowledgementNotificationId(expectationId);
        PendingIntent action = PendingIntent.getBroadcast(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Both PendingIntents use the same request code but different actions, so `filterEquals`
        // keeps them distinct and FLAG_UPDATE_CURRENT does not merge them.
        PendingIntent replay = PendingIntent.getBroadcast(
                context,
                notificationId,
                new Intent(context, NotificationExpectationActionReceiver.class)
                        .setAction("io.jalneren.app.action.REPLAY_EXPECTED_NOTIFICATION")
                        .putExtra("expectationId", expectationId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Posted in the waiting channel because the session channel's notification is removed when
        // the session stops.
        Notification notification = new Notification.Builder(context, "ozzz_announcement_waiting")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.notification_ack_title))
                .setContentText(context.getString(R.string.notification_ack_body))
                .setContentIntent(action)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .addAction(R.drawable.ic_notification,
                        context.getString(R.string.notification_ack_action), action)
                .addAction(R.drawable.ic_notification,
                        context.getString(R.string.notification_replay_action), replay)
                .build();
        try {
            manager.notify(notificationId, notification);
        } catch (RuntimeException exception) {
            // A user-notification failure must not reopen delivery. The durable
            // ANNOUNCED state has already been committed before this display attempt.
            NotificationExpectationStore.get(context).recordNativeEvent(
                    expectationId,
                    "acknowledgement_action_error",
                    NotificationExpectation.Status.ANNOUNCED.name(),
                    "ack_notification_unavailable",
                    "The announcement completed, but Android could not show the acknowledgement action.");
        }
    }

    private static int acknowledgementNotificationId(String expectationId) {
        // The mask clears the sign bit so the remainder is never negative. For example, a hash of
        // -5 masks to 2147483643, whose remainder by 10000 is 3643, giving id 46651. Different ids
        // can share a slot.
        return ACKNOWLEDGEMENT_NOTIFICATION_BASE_ID
                + ((clean(expectationId, 180).hashCode() & 0x7fffffff) % 10000);
    }

    private void failAndLeavePending(String message, Throwable error) {
        // A session that has already ended records nothing more.
        if (finishing) return;
        if (error == null) Log.w(TAG, message);
        else Log.w(TAG, message, error);
        if (expectationStore != null) {
            // The store code is derived from the message text by `errorCode`, so changing a
            // message can change the recorded code.
            expectationStore.recordNativeEvent(
                    expectationId, "delivery_error", "PENDING",
                    errorCode(message), message);
        }
        stopPresenceProbe();
        // An empty id, as when validation fails in `onStartCommand`, skips `leavePending`.
        if (!expectationId.isEmpty() && expectationStore != null) {
            expectationStore.leavePending(expectationId);
        }
        postUserActionFallback(getApplicationContext());
        // The fallback is posted before finishing because `onDestroy` will see `finishing` set and
        // post none.
        finishSession(false);
    }

    private void finishSession(boolean success) {
        if (finishing) return;
        // `onDestroy` reads `announcementCompleted` to decide whether to leave the expectation
        // pending.
        announcementCompleted = success;
        finishing = true;
        cancelTtsTimeouts();
        stopPresenceProbe();
        abandonAudioFocus();
        if (textToSpeech != null) {
            try {
                textToSpeech.stop();
                textToSpeech.shutdown();
            } catch (RuntimeException ignored) {
                // Best effort shutdown only.
            }
            textToSpeech = null;
        }
        stopForegroundCompat();
        // `stopSelf()` without a start id stops the service even if newer start commands arrived.
        stopSelf();
    }

    private boolean requestAudioFocus() {
        // A muted media stream is refused before focus is requested, so no speech is attempted
        // that the user could not hear.
        if (!NotificationExpectationReadiness.mediaVolumeAudible(this)) {
            expectationStore.recordNativeEvent(
                    expectationId, "delivery_error", "PENDING", "media_volume_zero",
                    "Media volume is zero; Ozzz did not claim the update was audible.");
            return false;
        }
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager == null) {
            expectationStore.recordNativeEvent(
                    expectationId, "delivery_error", "PENDING", "audio_manager_unavailable",
                    "Android audio service is unavailable.");
            return false;
        }
        try {
            // Uses the stream-based focus request on STREAM_MUSIC with transient duckable gain. A
            // thrown exception counts as a denial.
            audioFocusHeld = audioManager.requestAudioFocus(
                    audioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (RuntimeException exception) {
            audioFocusHeld = false;
        }
        if (!audioFocusHeld) {
            expectationStore.recordNativeEvent(
                    expectationId, "delivery_error", "PENDING", "audio_focus_denied",
                    "Android denied transient audio focus.");
        }
        return audioFocusHeld;
    }

    private void abandonAudioFocus() {
        // Only a held focus is released; a failed release is ignored because the flag is cleared
        // either way.
        if (audioFocusHeld && audioManager != null) {
            try {
                audioManager.abandonAudioFocus(audioFocusChangeListener);
            } catch (RuntimeException ignored) {
                // The system may have already revoked the focus request.
            }
            audioFocusHeld = false;
        }
    }

    private void onAudioFocusChanged(int focusChange) {
        // Only full or transient loss ends speech; a duck request and gains are ignored.
        if (finishing || !audioFocusHeld) return;
        // Losing focus must end a prompting/announcing session promptly.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            audioFocusHeld = false;
            // Loss while waiting for a response only clears the flag, since the prompt has already
            // been spoken.
            if (deliveryState == AnnouncementDeliveryMachine.State.PROMPTING
                    || deliveryState
                            == AnnouncementDeliveryMachine.State.ANNOUNCING) {
                failAndLeavePending(
                        "Android withdrew audio focus before speech completed", null);
            }
        }
    }

    private void scheduleTtsInitializationTimeout() {
        cancelTtsInitializationTimeout();
        ttsInitializationTimeout = () -> {
            // The ready check makes the runnable harmless if it runs after initialization
            // succeeded.
            if (finishing || textToSpeechReady) return;
            NotificationExpectationReadiness.noteTtsError(
                    this, "tts_initialization_timeout");
            failAndLeavePending("Text-to-speech initialization timed out", null);
        };
        mainHandler.postDelayed(
                ttsInitializationTimeout, TTS_INITIALIZATION_TIMEOUT_MS);
    }

    private void cancelTtsInitializationTimeout() {
        if (ttsInitializationTimeout != null) {
            mainHandler.removeCallbacks(ttsInitializationTimeout);
            ttsInitializationTimeout = null;
        }
    }

    /**
     * One timeout at a time. For example, "presence_prompt_timeout" produces "Text-to-speech
     * playback timed out: presence_prompt_timeout", which `errorCode` maps to tts_playback_timeout
     * because that check comes before the generic text-to-speech check.
     */
    private void scheduleUtteranceTimeout(String errorCode) {
        cancelUtteranceTimeout();
        utteranceTimeout = () -> {
            if (finishing) return;
            NotificationExpectationReadiness.noteTtsError(this, errorCode);
            failAndLeavePending(
                    "Text-to-speech playback timed out: " + errorCode, null);
        };
        mainHandler.postDelayed(utteranceTimeout, TTS_UTTERANCE_TIMEOUT_MS);
    }

    private void cancelUtteranceTimeout() {
        if (utteranceTimeout != null) {
            mainHandler.removeCallbacks(utteranceTimeout);
            utteranceTimeout = null;
        }
    }

    private void cancelTtsTimeouts() {
        cancelTtsInitializationTimeout();
        cancelUtteranceTimeout();
    }

    private void startSessionForeground(boolean userInitiated) {
        Notification notification = buildSessionNotification(
                this, "Preparing your update");
        // A confirmed session declares media playback only. An automatic one also declares
        // microphone, because it opens the presence probe after the prompt.
        int serviceType = userInitiated
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        startForeground(SESSION_NOTIFICATION_ID, notification, serviceType);
    }

    private void updateSessionNotification(String message) {
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            try {
                // Reuses the session id, so this replaces the foreground notification's text.
                manager.notify(SESSION_NOTIFICATION_ID, buildSessionNotification(this, message));
            } catch (RuntimeException exception) {
                // A noncritical status-bar update must not cancel speech.
                Log.w(TAG, "Could not update transient announcement notification", exception);
            }
        }
    }

    private void stopForegroundCompat() {
        try {
            // REMOVE also takes down the session notification.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (RuntimeException ignored) {
            // Best effort only.
        }
    }

    private static boolean isActiveVoiceInteractor(Context context) {
        try {
            // True only when this app's voice interaction service is the one the system has
            // selected.
            return VoiceInteractionService.isActiveService(
                    context,
                    new ComponentName(context, OzzzVoiceInteractionService.class));
        } catch (RuntimeException exception) {
            // Fail closed if the interaction-service query is degraded.
            Log.w(TAG, "Could not determine active voice interaction service", exception);
            return false;
        }
    }

    private static boolean isForegroundActivity(Context context) {
        // A visible Ozzz activity counts as foreground; background reads still
        // require Ozzz to be the active voice interaction service.
        return AndroidAppVisibility.isActivityResumed();
    }

    static void postUserActionFallback(Context context) {
        ensureNotificationChannels(context);
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Tapping the notification starts the service through the confirm path, so every automatic
        // gate is skipped.
        Intent intent = new Intent(context, AnnouncementSessionService.class)
                .setAction(ACTION_CONFIRM_AND_DELIVER)
                .putExtra(EXTRA_USER_CONFIRMED, true);
        // A fixed request code plus FLAG_UPDATE_CURRENT means repeated posts reuse one
        // PendingIntent.
        PendingIntent action = PendingIntent.getForegroundService(
                context,
                41,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The content tap and the action button use the same intent.
        Notification notification = new Notification.Builder(context, "ozzz_announcement_waiting")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.notification_waiting_title))
                .setContentText(context.getString(R.string.notification_waiting_body))
                .setContentIntent(action)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .addAction(R.drawable.ic_notification,
                        context.getString(R.string.notification_waiting_action), action)
                .build();
        try {
            // One fixed id means repeated fallbacks replace a single notification rather than
            // stacking.
            manager.notify(FALLBACK_NOTIFICATION_ID, notification);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Could not post user-action announcement fallback", exception);
        }
    }

    static void dismissFallback(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(FALLBACK_NOTIFICATION_ID);
    }

    private static Notification buildSessionNotification(Context context, String message) {
        // SINGLE_TOP with CLEAR_TOP brings an existing main activity forward instead of stacking a
        // new one.
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(
                context,
                42,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(context, "ozzz_announcement_session")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Ozzz")
                .setContentText(message)
                .setContentIntent(pending)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    private static void ensureNotificationChannels(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Channels are created only when absent, so settings the user changed on an existing
        // channel are left alone; this is called before each post.
        if (manager.getNotificationChannel("ozzz_announcement_session") == null) {
            NotificationChannel channel = new NotificationChannel(
                    "ozzz_announcement_session",
                    "Announcement session",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(
                    "Shown briefly while Ozzz checks for you and speaks an expected update.");
            manager.createNotificationChannel(channel);
        }
        if (manager.getNotificationChannel("ozzz_announcement_waiting") == null) {
            // Default importance for the waiting and acknowledgement notifications, while the
            // session channel stays low so it is less intrusive.
            NotificationChannel channel = new NotificationChannel(
                    "ozzz_announcement_waiting",
                    "Updates waiting for you",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(
                    "Lets you confirm that you are present before Ozzz speaks an update.");
            manager.createNotificationChannel(channel);
        }
    }

    private static String clean(String value, int maxLength) {
        // Runs of whitespace collapse to one space and the ends are trimmed, so "  a\n\tb  "
        // becomes "a b"; null becomes "".
        String result = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        // Truncation can leave a trailing space, which is trimmed again; "ab cd" with a limit of 3
        // becomes "ab".
        if (result.length() > maxLength) return result.substring(0, maxLength).trim();
        return result;
    }

    /** Returns the exact presence prompt for playback; it must not be blank. */
    static String exactPresencePromptForPlayback(String presencePrompt) {
        String exact = NotificationExactText.requirePresencePrompt(presencePrompt);
        // The result is checked again, so a blank return from `requirePresencePrompt` still
        // throws.
        if (!NotificationExactText.hasNonBlankText(exact)) {
            throw new IllegalArgumentException("Notification presencePrompt is required.");
        }
        return exact;
    }

    private static String errorCode(String message) {
        // The first match wins, so order matters. "Natural announcement could not be spoken"
        // matches "spoken" and yields tts_playback_failed, not announcement_unavailable. "Audio
        // focus was unavailable for the natural announcement" yields audio_focus_unavailable
        // because that check precedes "announcement".
        String value = clean(message, 240).toLowerCase(Locale.ROOT);
        if (value.contains("initialization timed out")) {
            return "tts_initialization_timeout";
        }
        if (value.contains("initialization failed")) {
            return "tts_initialization_failed";
        }
        // Both the "no BCP-47 speech language" message and the invalid-tag message contain
        // "language tag" and map here.
        if (value.contains("language tag")) {
            return "speech_language_missing_or_invalid";
        }
        if (value.contains("does not support")) {
            return "tts_language_unavailable";
        }
        if (value.contains("playback timed out")) {
            return "tts_playback_timeout";
        }
        // "Text-to-speech was not ready for the presence prompt" stops here, before the
        // presence-prompt check below.
        if (value.contains("text-to-speech") || value.contains("spoken")) {
            return "tts_playback_failed";
        }
        if (value.contains("media volume")) {
            return "media_volume_zero";
        }
        if (value.contains("audio focus")) {
            return "audio_focus_unavailable";
        }
        if (value.contains("announcement")) {
            return "announcement_unavailable";
        }
        if (value.contains("presence prompt")) {
            return "presence_prompt_unavailable";
        }
        // Any message matching none of the substrings above gets this generic code.
        return "delivery_failed";
    }
}

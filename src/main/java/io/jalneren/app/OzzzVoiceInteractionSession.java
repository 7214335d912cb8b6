/*
 * Runs each system assistant invocation as a session with no UI of its own, which starts the
 * RealtimeCallService microphone pre-roll and hands off to AssistantActivity. Every onShow issues
 * a fresh session id and a strictly rising generation. The static entry points act only when both
 * values match the current activeSession, so late calls for an earlier show are ignored. After a
 * show, the launched UI has five seconds to register a binder token, and the session finishes if
 * that token dies or never registers. ACTIVE_SESSION_LOCK guards activeSession, while the instance
 * monitor guards the watched token, its death recipient and the timeout.
 */
package io.jalneren.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.service.voice.VoiceInteractionSession;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class OzzzVoiceInteractionSession extends VoiceInteractionSession {
    private static final String TAG = "OzzzVoiceSession";
    /**
     * Time, in milliseconds, that the launched UI has after onShow to call
     * registerActiveClientLiveness before the session is finished with
     * assistant_ui_process_not_registered.
     */
    private static final long CLIENT_LIVENESS_REGISTRATION_TIMEOUT_MS = 5_000L;
    private static final Object ACTIVE_SESSION_LOCK = new Object();
    /**
     * The last generation handed out in this process, so each show gets a value above every
     * earlier one.
     */
    private static final AtomicLong LAST_SYSTEM_SESSION_GENERATION = new AtomicLong();
    private static volatile OzzzVoiceInteractionSession activeSession;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Per-show launch state, reset in onShow. launchCompleted limits launchAssistantActivity to a
     * single launch or rejection per show.
     */
    private String pendingSource = "assistant";
    private String pendingAssistantLaunchLease = "";
    private boolean launchCompleted;
    private int pendingShowFlags;
    /**
     * An empty id or a zero generation means there is no live show, and matchesSystemSession never
     * matches either.
     */
    private volatile String systemSessionId = "";
    private volatile long systemSessionGeneration;
    private IBinder watchedClientToken;
    private IBinder.DeathRecipient watchedClientDeathRecipient;
    private Runnable clientLivenessRegistrationTimeout;

    public OzzzVoiceInteractionSession(Context context) {
        super(context);
        // Keeps the application context. The constructor also makes this the active session before
        // any show.
        this.context = context.getApplicationContext();
        synchronized (ACTIVE_SESSION_LOCK) {
            activeSession = this;
        }
    }

    /**
     * The result is strictly increasing and follows the clock. With a previous value of 1000 and a
     * clock of 900 the result is 1001, and with a clock of 5000 it is 5000. A failed compareAndSet
     * means another thread took a value, so the loop retries.
     */
    private static long nextSystemSessionGeneration() {
        while (true) {
            long previous = LAST_SYSTEM_SESSION_GENERATION.get();
            long candidate = Math.max(previous + 1L, SystemClock.elapsedRealtimeNanos());
            if (LAST_SYSTEM_SESSION_GENERATION.compareAndSet(previous, candidate)) return candidate;
        }
    }

    private boolean matchesSystemSession(String expectedSessionId, long expectedGeneration) {
        // The caller's id goes through OzzzAssistantIntents.normalizeSystemSessionId before the
        // comparison. A cleared session, with an empty id and generation 0, matches nothing.
        return !systemSessionId.isEmpty() &&
                systemSessionId.equals(
                        OzzzAssistantIntents.normalizeSystemSessionId(expectedSessionId)) &&
                systemSessionGeneration > 0L &&
                systemSessionGeneration == expectedGeneration;
    }

    static boolean finishActiveSession(
            String expectedSessionId, long expectedGeneration, String reason) {
        final OzzzVoiceInteractionSession session;
        synchronized (ACTIVE_SESSION_LOCK) {
            session = activeSession;
            if (session == null
                    || !session.matchesSystemSession(expectedSessionId, expectedGeneration)) {
                Log.i(TAG, "Ignoring stale delegated assistant session dismissal");
                return false;
            }
            // Clearing activeSession inside the lock makes a second dismissal for the same id and
            // generation return false, so this path finishes a show at most once.
            activeSession = null;
        }
        session.clearWatchedClientLiveness();
        Log.i(TAG, "Finishing delegated system assistant session after "
                + (reason == null ? "assistant_dismissed" : reason));
        session.finish();
        return true;
    }

    static boolean registerActiveClientLiveness(
            String expectedSessionId, long expectedGeneration, IBinder clientToken) {
        final OzzzVoiceInteractionSession session;
        synchronized (ACTIVE_SESSION_LOCK) {
            session = activeSession;
            if (session == null
                    || !session.matchesSystemSession(expectedSessionId, expectedGeneration)) {
                Log.i(TAG, "Ignoring stale assistant process-liveness registration");
                return false;
            }
        }
        // watchClientLiveness checks the match again under the instance lock, since the session
        // can change once ACTIVE_SESSION_LOCK is released.
        return session.watchClientLiveness(expectedSessionId, expectedGeneration, clientToken);
    }

    static boolean isActiveSystemSession(
            String expectedSessionId, long expectedGeneration) {
        synchronized (ACTIVE_SESSION_LOCK) {
            return activeSession != null
                    && activeSession.matchesSystemSession(expectedSessionId, expectedGeneration);
        }
    }

    private boolean watchClientLiveness(
            String expectedSessionId, long expectedGeneration, IBinder clientToken) {
        synchronized (this) {
            if (clientToken == null
                    || !matchesSystemSession(expectedSessionId, expectedGeneration)) return false;
            // Any previous token's death link and the pending registration timeout are removed
            // before the new token is stored.
            clearWatchedClientLivenessLocked();
            // The recipient runs on a binder thread, so the finish is posted to the main thread
            // with the ids captured now. If a newer show has replaced those ids, the finish is
            // ignored as stale.
            IBinder.DeathRecipient deathRecipient =
                    () -> mainHandler.post(() -> finishActiveSession(
                            expectedSessionId, expectedGeneration,
                            "assistant_ui_process_died"));
            watchedClientToken = clientToken;
            watchedClientDeathRecipient = deathRecipient;
            try {
                clientToken.linkToDeath(deathRecipient, 0);
                clearClientLivenessRegistrationTimeoutLocked();
                Log.i(TAG, "Watching delegated assistant UI process liveness");
                return true;
            } catch (RemoteException e) {
                // linkToDeath throws when the client process is already gone, so the fields are
                // reset and the session is finished on the main thread.
                watchedClientToken = null;
                watchedClientDeathRecipient = null;
                mainHandler.post(() -> finishActiveSession(
                        expectedSessionId, expectedGeneration,
                        "assistant_ui_process_already_dead"));
                return false;
            }
        }
    }

    private synchronized void clearWatchedClientLiveness() {
        clearWatchedClientLivenessLocked();
    }

    /**
     * The caller must hold this instance's monitor. The fields are nulled before unlinking and
     * unlink failures are ignored, so repeated calls do no harm.
     */
    private void clearWatchedClientLivenessLocked() {
        clearClientLivenessRegistrationTimeoutLocked();
        IBinder clientToken = watchedClientToken;
        IBinder.DeathRecipient deathRecipient = watchedClientDeathRecipient;
        watchedClientToken = null;
        watchedClientDeathRecipient = null;
        if (clientToken != null && deathRecipient != null) {
            try { clientToken.unlinkToDeath(deathRecipient, 0); } catch (Exception ignored) {}
        }
    }

    private synchronized void scheduleClientLivenessRegistrationTimeout(
            String expectedSessionId, long expectedGeneration) {
        clearClientLivenessRegistrationTimeoutLocked();
        // Does nothing if a newer show replaced the ids or a token registered in the meantime.
        // finishActiveSession runs only after the monitor is released.
        Runnable timeout = () -> {
            synchronized (this) {
                if (!matchesSystemSession(expectedSessionId, expectedGeneration)
                        || watchedClientToken != null) return;
                clientLivenessRegistrationTimeout = null;
            }
            finishActiveSession(
                    expectedSessionId, expectedGeneration,
                    "assistant_ui_process_not_registered");
        };
        clientLivenessRegistrationTimeout = timeout;
        mainHandler.postDelayed(timeout, CLIENT_LIVENESS_REGISTRATION_TIMEOUT_MS);
    }

    /**
     * The caller must hold this instance's monitor; removing the callback stops a pending timeout
     * from firing.
     */
    private void clearClientLivenessRegistrationTimeoutLocked() {
        Runnable timeout = clientLivenessRegistrationTimeout;
        clientLivenessRegistrationTimeout = null;
        if (timeout != null) mainHandler.removeCallbacks(timeout);
    }

    @Override
    public void onPrepareShow(Bundle args, int showFlags) {
        super.onPrepareShow(args, showFlags);
        // The session draws no UI of its own; AssistantActivity is the visible surface.
        setUiEnabled(false);
    }

    @Override
    public void onShow(Bundle args, int showFlags) {
        super.onShow(args, showFlags);
        pendingSource = args == null
                ? "assistant"
                : args.getString(OzzzAssistantIntents.EXTRA_ASSISTANT_SOURCE, "assistant");
        if (AndroidSecureKeyguard.isSecurelyLocked(context)) {
            rejectSecureKeyguardLaunch("session_show");
            // A wake-word session reaching a locked screen must not escalate to
            // the Ozzz unlock panel; passive wake stays passive. Explicit
            // assistant invocation may still show it.
            if (!"wake_word".equals(pendingSource)) {
                OzzzVoiceInteractionService.launchKeyguardUnlockSurface();
            }
            return;
        }
        // Any token from the previous show is unlinked before new ids are issued.
        clearWatchedClientLiveness();
        // The id and generation are set before the timeout is scheduled and before this becomes
        // activeSession, so both capture and answer to the new pair.
        systemSessionId = UUID.randomUUID().toString();
        systemSessionGeneration = nextSystemSessionGeneration();
        // Tear the session down if no UI registers its liveness in time.
        scheduleClientLivenessRegistrationTimeout(
                systemSessionId, systemSessionGeneration);
        synchronized (ACTIVE_SESSION_LOCK) {
            activeSession = this;
        }
        launchCompleted = false;
        pendingAssistantLaunchLease =
                AndroidAssistantLaunchLease.issue();
        pendingShowFlags = showFlags;
        // Without microphone permission the pre-roll service is skipped, and the activity opens in
        // its permission_required state.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            launchAssistantActivity("permission_required");
            return;
        }
        try {
            Intent intent = RealtimeCallService.prepareAssistantIntent(
                    context,
                    pendingAssistantLaunchLease,
                    systemSessionId,
                    systemSessionGeneration);
            context.startForegroundService(intent);
        } catch (Exception e) {
            // Never suppress the invocation when the pre-roll service cannot start.
            Log.w(TAG, "Could not prewarm the Ozzz assistant microphone", e);
            launchAssistantActivity("prewarm_failed");
            return;
        }
        // Launch immediately once the pre-roll service has been started.
        launchAssistantActivity("prewarm_started");
    }

    private void launchAssistantActivity(String startupState) {
        // Only the first call per show does anything, because a launch and a rejection both set
        // launchCompleted.
        if (launchCompleted) return;
        // The lock is checked again here because it may have engaged since onShow.
        if (AndroidSecureKeyguard.isSecurelyLocked(context)) {
            rejectSecureKeyguardLaunch(
                    "session_activity_launch_" + startupState);
            return;
        }
        launchCompleted = true;
        Intent activityIntent = OzzzAssistantIntents.mainIntent(
                context,
                pendingSource,
                pendingAssistantLaunchLease,
                systemSessionId,
                systemSessionGeneration);
        if (AssistantActivity.wakeDisplayForAssistant(context)) {
            activityIntent.putExtra(AssistantActivity.EXTRA_SCREEN_WAKE_LAUNCH, true);
        }
        // Hand the system show flags to AssistantActivity.
        activityIntent.putExtra(
                OzzzAssistantIntents.EXTRA_ASSISTANT_SHOW_FLAGS,
                pendingShowFlags);
        Log.i(TAG, "Launching assistant activity after " + startupState);
        try {
            startAssistantActivity(activityIntent);
        } catch (Exception e) {
            // Fall back to a plain activity launch.
            Log.w(TAG, "Could not start Ozzz as assistant activity; falling back to activity launch", e);
            try {
                context.startActivity(activityIntent);
            } catch (Exception startError) {
                Log.e(TAG, "Could not launch Ozzz assistant activity", startError);
                // When both launches fail, the pre-roll is stopped and the session finished. If
                // the stop intent cannot be sent, stopService is used directly.
                try {
                    context.startService(RealtimeCallService.stopIntent(
                            context, "assistant_activity_launch_failed"));
                } catch (Exception stopError) {
                    Log.w(TAG, "Could not stop assistant pre-roll after activity launch failure", stopError);
                    context.stopService(new Intent(context, RealtimeCallService.class));
                }
                finish();
            }
        }
    }

    private void rejectSecureKeyguardLaunch(String reason) {
        // Marks the show as done so that a later launchAssistantActivity call does nothing.
        launchCompleted = true;
        Log.i(TAG, "Rejected assistant launch at " + reason + " across secure keyguard");
        try {
            context.startService(RealtimeCallService.secureKeyguardWakeRejectedIntent(
                    context, reason));
        } catch (RuntimeException notifyError) {
            Log.w(TAG, "Could not report secure-keyguard assistant rejection", notifyError);
        }
        AndroidAssistantLaunchLease.invalidateIfCurrent(
                pendingAssistantLaunchLease);
        clearWatchedClientLiveness();
        synchronized (ACTIVE_SESSION_LOCK) {
            if (activeSession == this) activeSession = null;
        }
        // Clearing the id and generation makes every pending timeout, death callback and static
        // entry point treat this session as stale.
        systemSessionId = "";
        systemSessionGeneration = 0L;
        finish();
    }

    @Override
    public void onHide() {
        super.onHide();
        // The pair is copied once so the stop intent and the finish refer to the same show. A
        // session that was never shown, or was rejected, has an empty id and returns early.
        String sessionId = systemSessionId;
        long sessionGeneration = systemSessionGeneration;
        if (sessionId.isEmpty() || sessionGeneration <= 0L) return;
        try {
            context.startService(RealtimeCallService.stopSystemAssistantSessionIntent(
                    context, "system_session_hidden",
                    pendingAssistantLaunchLease, sessionId, sessionGeneration));
        } catch (Exception e) {
            Log.w(TAG, "Could not stop delegated assistant audio after system hide", e);
        }
        finishActiveSession(
                sessionId, sessionGeneration, "system_session_hidden");
    }

    @Override
    public void onBackPressed() {
        // If the dismissal is stale or already done, finish is called directly so that Back still
        // closes the session.
        if (!finishActiveSession(systemSessionId, systemSessionGeneration,
                "system_session_back")) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        clearWatchedClientLiveness();
        synchronized (ACTIVE_SESSION_LOCK) {
            // Cleared only if it still points here, so a newer session set by its constructor
            // keeps the slot.
            if (activeSession == this) activeSession = null;
        }
        super.onDestroy();
    }

}

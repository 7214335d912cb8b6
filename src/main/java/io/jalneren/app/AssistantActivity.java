/*
 * Runs the on-screen voice assistant that the system assistant launches. acceptLaunch checks each
 * incoming intent for keyguard state, assistant selection, session id and generation, and launch
 * lease. begin then checks the account and microphone permission, prepares capture and starts the
 * session on a background thread. Status broadcasts from RealtimeCallService pass through the
 * events receiver into updateState and updateEvent, which update the overlay text. end is the
 * idempotent teardown: it sets closed and bumps attempt so late background results are dropped,
 * and lifecycle callbacks, outside taps, back and interactor death all route into it.
 */
package io.jalneren.app;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AssistantActivity extends Activity {

    private static final String TAG = "OzzzNativeAssistant";
    /**
     * Boolean extra marking a launch that woke the screen; onCreate uses it to open the two-second
     * grace window that onStop honours.
     */
    static final String EXTRA_SCREEN_WAKE_LAUNCH = "io.jalneren.app.extra.ASSISTANT_SCREEN_WAKE_LAUNCH";
    /**
     * Static and shared by every instance, touched only inside the two synchronized static
     * methods; it holds the wake lock from wakeDisplayForAssistant until onResume or the next wake
     * releases it.
     */
    private static PowerManager.WakeLock pendingScreenWakeLock;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs start requests one at a time off the main thread; onDestroy shuts it
     * down.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Passed to the dismiss receiver in watchInteractor as this process's liveness token.
     */
    private final IBinder processToken = new Binder();

    private NativeAssistantClient client;

    /**
     * Empty until acceptLaunch takes it from the intent or issues one; background results apply
     * only while it is still current.
     */
    private String lease = "";
    private String systemId = "";
    private String source = "assistant";
    /**
     * Volatile because the network thread writes it while the receiver and end read it on the main
     * thread.
     */
    private volatile String realtimeId = "";
    private boolean ready;
    private boolean muted;
    private boolean registered;
    private boolean bound;
    private volatile boolean closed;
    /**
     * Raised by begin and by end; each background task captures its value and drops its result on
     * mismatch, so a start that returns after end sees run 1 against attempt 2 and returns.
     */
    private volatile int attempt;
    /**
     * Highest session generation accepted so far; launches with a lower generation are ignored.
     */
    private long systemGeneration;
    /**
     * Deadline on the elapsedRealtime clock; 0 means no grace period is active.
     */
    private long screenWakeGraceDeadline;
    /**
     * Accumulates transcript deltas of the current reply; cleared when the user starts speaking.
     */
    private String partialReply = "";

    /**
     * Posted with a delay from onStop during the grace period and removed by onResume and
     * onDestroy.
     */
    private final Runnable backgroundExit = () -> end("assistant_backgrounded");
    /**
     * Each callback ends the session only while bound is set, so callbacks arriving after
     * watchInteractor or onDestroy cleared the flag are ignored.
     */
    private final ServiceConnection interactor = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {}
        @Override public void onServiceDisconnected(ComponentName name) {
            if (bound) end("assistant_interactor_process_died");
        }
        @Override public void onBindingDied(ComponentName name) {
            if (bound) end("assistant_interactor_binding_died");
        }
        @Override public void onNullBinding(ComponentName name) {
            if (bound) end("assistant_interactor_bind_rejected");
        }
    };

    private TextView status;
    private TextView detail;
    private Button action;
    private TextView language;
    private TextView userText;
    private TextView assistantText;
    private Button mic;
    private AssistantOverlayView overlay;

    /**
     * After close every broadcast is dropped; kind "state" goes to updateState and any other kind
     * passes its "event" object to updateEvent.
     */
    private final BroadcastReceiver events = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (closed) return;
            try {
                JSONObject payload = new JSONObject(intent.getStringExtra(RealtimeCallService.EXTRA_STATUS_JSON));
                String id = payload.optString("realtimeSessionId", "");
                // Filters only when both ids are known: with realtimeId "a", a payload for "b" is
                // dropped, while a payload without an id, or any payload before realtimeId is set,
                // passes.
                if (!realtimeId.isEmpty() && !id.isEmpty() && !realtimeId.equals(id)) return;
                if ("state".equals(intent.getStringExtra(RealtimeCallService.EXTRA_STATUS_KIND))) {
                    updateState(payload);
                } else {
                    updateEvent(payload.optJSONObject("event"));
                }
            } catch (Exception ignored) {
                // Malformed status payloads are ignored.
            }
        }
    };

    @Override protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        PowerManager power = getSystemService(PowerManager.class);
        boolean screenWakeLaunch = getIntent().getBooleanExtra(EXTRA_SCREEN_WAKE_LAUNCH, false);
        // A launch flagged as a screen wake, or one made while the display is off, gets a grace
        // period so that a stop within 2000 ms of creation is deferred rather than ending the
        // session.
        if (screenWakeLaunch || (power != null && !power.isInteractive())) {
            screenWakeGraceDeadline = SystemClock.elapsedRealtime() + 2000L;
        }
        setTurnScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        buildSurface();
        Log.i(TAG, "NATIVE_SURFACE_CREATED elapsed=" + SystemClock.elapsedRealtime());
        // Registered before acceptLaunch so that status from the service it starts is received;
        // the registered flag tells onDestroy whether to unregister.
        registerReceiver(events, new IntentFilter(RealtimeCallService.ACTION_STATUS),
                Context.RECEIVER_NOT_EXPORTED);
        registered = true;
        acceptLaunch(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest launch.
        setIntent(intent);
        acceptLaunch(intent);
    }

    private void acceptLaunch(Intent intent) {
        // A securely locked device or a different selected assistant ends the session outright,
        // unlike a stale launch below, which is ignored without ending.
        if (AndroidSecureKeyguard.isSecurelyLocked(this)
                || !RealtimeCallService.isOzzzSelectedAssistant(this)) {
            end("assistant_launch_rejected");
            return;
        }
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        // Only an insecure keyguard gets the lock-screen presentation.
        if (keyguard != null && !keyguard.isDeviceSecure()) {
            setShowWhenLocked(true);
        }
        String incomingId = OzzzAssistantIntents.normalizeSystemSessionId(intent.getStringExtra(
                OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_ID));
        long incomingGeneration = intent.getLongExtra(
                OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_GENERATION, 0L);
        // Stale launches return without changes: with current generation 3 and id "x", generation
        // 2 is ignored, generation 3 with id "y" is ignored, and generation 4 is accepted.
        if (incomingGeneration < systemGeneration
                || (incomingGeneration == systemGeneration && !systemId.isEmpty()
                && !systemId.equals(incomingId))) {
            return;
        }
        // A live, current lease on an open activity counts as the same session, so only capture is
        // re-prepared and no new start is made.
        boolean sameSession = !lease.isEmpty() && AndroidAssistantLaunchLease.isCurrent(lease) && !closed;
        source = OzzzAssistantIntents.normalizeSource(
                intent.getStringExtra(OzzzAssistantIntents.EXTRA_ASSISTANT_SOURCE));
        if (!sameSession) {
            lease = AndroidAssistantLaunchLease.normalize(intent.getStringExtra(
                    AndroidAssistantLaunchLease.EXTRA_ASSISTANT_LAUNCH_LEASE));
        }
        // Neither the current session nor the intent supplied a lease, so a fresh one is issued
        // before activation.
        if (lease.isEmpty()) lease = AndroidAssistantLaunchLease.issue();
        if (!AndroidAssistantLaunchLease.activate(this, lease)) {
            end("assistant_reinvocation_rejected");
            return;
        }
        systemId = incomingId;
        systemGeneration = incomingGeneration;
        // Rebinds the liveness watch to the newly accepted id and generation before capture
        // starts.
        watchInteractor();
        if (sameSession) prepareCapture();
        else begin();
    }

    /**
     * Drops any earlier binding first, clearing bound before unbinding so its callbacks are
     * ignored. Without an id or with a generation of 0 or less nothing is watched. Otherwise it
     * broadcasts the liveness token, then binds the liveness service, and a failed bind ends the
     * session.
     */
    private void watchInteractor() {
        if (bound) {
            bound = false;
            unbindService(interactor);
        }
        if (systemId.isEmpty() || systemGeneration <= 0) return;
        sendBroadcast(OzzzAssistantSessionDismissReceiver.registerProcessLivenessIntent(
                this, systemId, systemGeneration, processToken));
        bound = bindService(new Intent(this, OzzzAssistantInteractorLivenessService.class)
                .putExtra(OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_ID, systemId)
                .putExtra(OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_GENERATION,
                        systemGeneration), interactor, BIND_AUTO_CREATE);
        if (!bound) end("assistant_interactor_bind_failed");
    }

    /**
     * The order is account, then permission (request 91, whose grant re-enters begin), then
     * prepareCapture before the network start so the microphone prepares while the start is in
     * flight.
     */
    private void begin() {
        if (closed) return;
        client = new NativeAssistantClient(this);
        if (!client.hasNativeAccount()) {
            failed(new NativeAssistantClient.SignInRequired());
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            status.setText("Allow microphone");
            detail.setText("OZZZ needs microphone access to hear you.");
            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 91);
            return;
        }
        action.setVisibility(View.GONE);
        status.setText("Opening microphone");
        detail.setText("Getting ready to listen.");
        prepareCapture();
        // Fields are snapshotted so the background task works with this attempt's values even if a
        // later launch changes them.
        int run = ++attempt;
        String expectedLease = lease;
        String expectedSystemId = systemId;
        String expectedSource = source;
        long expectedGeneration = systemGeneration;
        NativeAssistantClient chosen = client;
        network.execute(() -> {
            try {
                JSONObject result = chosen.start(expectedSource, expectedLease, expectedSystemId,
                        expectedGeneration);
                // The result is discarded if the activity closed, a newer attempt began, or the
                // lease was replaced.
                if (closed || run != attempt || !AndroidAssistantLaunchLease.isCurrent(expectedLease)) {
                    return;
                }
                realtimeId = result.getString("realtimeSessionId");
                if (!RealtimeCallService.promotePreparedAssistantSession(result.toString())) {
                    // Fall back to a fresh start, but only while this launch is still current.
                    main.post(() -> {
                        if (!closed && run == attempt
                                && AndroidAssistantLaunchLease.isCurrent(expectedLease)) {
                            startForegroundService(RealtimeCallService.startIntent(
                                    this, result.toString()));
                        }
                    });
                }
                main.post(() -> {
                    if (!closed && run == attempt) {
                        // Shows the display name of the target language, using the tag "es" when
                        // the result has none.
                        language.setText(Locale.forLanguageTag(
                                result.optString("targetLanguage", "es")).getDisplayLanguage());
                    }
                });
            } catch (Exception exception) {
                // Exceptions from start or a missing realtimeSessionId reach failed on the main
                // thread unless the attempt has been superseded.
                main.post(() -> {
                    if (!closed && run == attempt) failed(exception);
                });
            }
        });
    }

    /**
     * Does nothing when closed or without microphone permission; otherwise it sends a prepare
     * request with the current lease, id and generation.
     */
    private void prepareCapture() {
        if (closed || checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) return;
        startForegroundService(RealtimeCallService.prepareAssistantIntent(
                this, lease, systemId, systemGeneration));
    }

    /**
     * Stops the service with the current lease and realtimeId, then sorts the exception into
     * sign-in, credit or connection, and sets the text and the action button to match.
     */
    private void failed(Exception exception) {
        ready = false;
        mic.setEnabled(false);
        if (client != null) client.cancel();
        startService(RealtimeCallService.stopIntent(
                this, "assistant_native_start_failed", lease, realtimeId));
        boolean access = exception instanceof NativeAssistantClient.SignInRequired;
        boolean credit = exception instanceof NativeAssistantClient.CreditRequired;
        status.setText(access ? "Sign in to OZZZ"
                : credit ? "Add credit to talk" : "Couldn't connect");
        detail.setText(access || credit ? exception.getMessage()
                : "Check your connection and try again. Your microphone is off.");
        Log.w(TAG, "Native assistant startup failed: " + exception.getClass().getSimpleName());
        action.setText(access ? "Sign in" : credit ? "Open OZZZ" : "Try again");
        action.setContentDescription(action.getText());
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(view -> {
            if (access) openApp(true);
            else if (credit) openApp(false);
            else {
                // Retry issues a new lease and clears realtimeId so the receiver accepts the next
                // session's broadcasts; begin then raises attempt again.
                lease = AndroidAssistantLaunchLease.issue();
                AndroidAssistantLaunchLease.activate(this, lease);
                realtimeId = "";
                begin();
            }
        });
    }

    private void updateState(JSONObject state) {
        String value = state.optString("status", "");
        // The mic is enabled only for "running" with micCaptureReady; micPaused defaults to the
        // current muted value, and the status line is kept while a reply is shown.
        if ("running".equals(value) && state.optBoolean("micCaptureReady")) {
            ready = true;
            mic.setEnabled(true);
            muted = state.optBoolean("micPaused", muted);
            overlay.setMuted(muted);
            detail.setText(muted ? "Tap Resume mic when you're ready."
                    : "Speak naturally. OZZZ replies in your practice language.");
            if (assistantText.getText().length() == 0) {
                status.setText(muted ? "Microphone paused" : "Listening");
            }
            return;
        }
        // Capture is already ready while the connection is still preparing.
        if ("preparing".equals(value) && state.optBoolean("micCaptureReady")) {
            status.setText("You can speak now");
            detail.setText("Connecting to OZZZ. Your opening words are kept.");
            return;
        }
        if ("error".equals(value)) {
            status.setText("Connection interrupted");
            detail.setText(state.optString("message", "Hold the power button to retry."));
            return;
        }
        // Statuses not handled above leave the surface unchanged.
        if ("reconnecting".equals(value)) status.setText("Reconnecting");
    }

    /**
     * Handles both the output_audio_transcript and audio_transcript event names; a "done" event
     * replaces the accumulated text with the final transcript, falling back to the partial text.
     */
    private void updateEvent(JSONObject event) {
        if (event == null) return;
        String type = event.optString("type", "");
        if ("input_audio_buffer.speech_started".equals(type)) {
            status.setText("Listening");
            partialReply = "";
            assistantText.setText("");
        } else if ("input_audio_buffer.speech_stopped".equals(type)
                || "response.created".equals(type)) {
            status.setText("Thinking");
        } else if ("conversation.item.input_audio_transcription.completed".equals(type)) {
            userText.setText(event.optString("transcript", ""));
        } else if ("response.output_audio_transcript.delta".equals(type)
                || "response.audio_transcript.delta".equals(type)) {
            // Deltas "Ho" then "la" show "Hola" before the done event arrives.
            partialReply += event.optString("delta", "");
            assistantText.setText(partialReply);
            status.setText("OZZZ is speaking");
        } else if ("response.output_audio_transcript.done".equals(type)
                || "response.audio_transcript.done".equals(type)) {
            assistantText.setText(event.optString("transcript", partialReply));
        } else if ("ozzz.native.playback.completed".equals(type)) {
            status.setText(muted ? "Microphone paused" : "Listening");
        }
    }

    private void buildSurface() {
        SharedPreferences preferences =
                getSharedPreferences(NativeAssistantClient.PREFS, MODE_PRIVATE);
        // The overlay theme comes from the shared "theme" preference, defaulting to light.
        boolean dark = "dark".equals(preferences.getString("theme", "light"));
        overlay = new AssistantOverlayView(this, dark, false, () -> end("assistant_done"),
                () -> openApp(false));
        // These fields alias the overlay's own views, so later updates write straight into it.
        status = overlay.status;
        detail = overlay.detail;
        language = overlay.language;
        userText = overlay.userText;
        assistantText = overlay.assistantText;
        action = overlay.action;
        mic = overlay.mic;

        mic.setOnClickListener(view -> {
            // Taps are ignored until updateState reports capture ready.
            if (!ready) return;
            muted = !muted;
            // Sends the new state, not the old one: when muted becomes true the command carries
            // "enabled":false.
            startService(RealtimeCallService.commandIntent(this,
                    "{\"type\":\"ozzz.native.mic\",\"enabled\":" + (!muted) + "}"));
            overlay.setMuted(muted);
            status.setText(muted ? "Microphone paused" : "Listening");
        });
        setContentView(overlay);
        overlay.updateWindow(this);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // A touch that lands outside the window frame closes the assistant.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isOutOfBounds(event)) {
            end("assistant_outside_tap");
            return true;
        }
        // A touch reported as outside the window also closes the assistant.
        if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
            end("assistant_outside_tap");
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Allows the window touch slop beyond each edge: with width 1000 and slop 16, x = 1010 is
     * inside and x = 1017 is outside.
     */
    private boolean isOutOfBounds(MotionEvent event) {
        View root = getWindow().getDecorView();
        int slop = ViewConfiguration.get(this).getScaledWindowTouchSlop();
        return event.getX() < -slop || event.getY() < -slop
                || event.getX() > root.getWidth() + slop
                || event.getY() > root.getHeight() + slop;
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (overlay != null) overlay.updateWindow(this);
    }

    private void openApp(boolean signIn) {
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Extra asking MainActivity to show sign-in, used only for the sign-in failure.
        if (signIn) intent.putExtra("ozzz_native_sign_in", true);
        // Release the microphone before opening the app.
        end("assistant_open_app");
        startActivity(intent);
    }

    /**
     * Returns at once on repeated calls. Raising attempt invalidates in-flight work. The service
     * stop is sent only when a lease exists and the dismiss broadcast only when a system id
     * exists. The receiver and binding stay registered until onDestroy.
     */
    private void end(String reason) {
        if (closed) return;
        closed = true;
        attempt++;
        if (client != null) client.cancel();
        if (!lease.isEmpty()) {
            try {
                startService(RealtimeCallService.stopIntent(this, reason, lease, realtimeId));
            } catch (RuntimeException ignored) {
                // Cleanup is best effort.
            }
        }
        if (!systemId.isEmpty()) {
            sendBroadcast(OzzzAssistantSessionDismissReceiver.dismissIntent(
                    this, reason, systemId, systemGeneration));
        }
        if (!isFinishing()) finishAndRemoveTask();
    }

    @Override protected void onResume() {
        super.onResume();
        // Returning within the grace period cancels the pending exit and keeps the session.
        main.removeCallbacks(backgroundExit);
        if (AndroidSecureKeyguard.isSecurelyLocked(this)) {
            end("assistant_locked_on_resume");
            return;
        }
        // Once the activity is visible the wake lock is no longer needed, so it is released here
        // and through the broadcast.
        releasePendingScreenWakeLock();
        sendBroadcast(OzzzAssistantSessionDismissReceiver.releaseScreenWakeIntent(this));
    }

    @Override protected void onStop() {
        super.onStop();
        if (AndroidSecureKeyguard.isSecurelyLocked(this)) {
            end("assistant_locked_on_stop");
            return;
        }
        // During the screen-wake grace period, delay the background exit instead of ending now.
        long screenWakeGrace = screenWakeGraceDeadline - SystemClock.elapsedRealtime();
        if (!closed && screenWakeGrace > 0) {
            main.postDelayed(backgroundExit, screenWakeGrace);
            return;
        }
        end("assistant_backgrounded");
    }

    @Override protected void onUserLeaveHint() {
        // Deliberate navigation away ends the screen-wake grace period.
        screenWakeGraceDeadline = 0;
        super.onUserLeaveHint();
    }

    @Override public void onBackPressed() {
        end("assistant_back");
    }

    @Override protected void onDestroy() {
        // end runs first so the service stop and dismiss still go out before the binding, receiver
        // and executor are released.
        end("assistant_destroyed");
        main.removeCallbacks(backgroundExit);
        if (bound) {
            bound = false;
            unbindService(interactor);
        }
        if (registered) unregisterReceiver(events);
        network.shutdownNow();
        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        // Only request 91 is handled; a grant re-enters begin, and a denial leaves the mic off
        // with guidance.
        if (requestCode != 91 || closed) return;
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) begin();
        else {
            status.setText("Microphone is off");
            detail.setText("Allow Microphone in Android app settings, then try again.");
        }
    }

    /**
     * Returns true only when a new lock was acquired, which requires no secure keyguard and a
     * non-interactive display. Any earlier lock is replaced. The lock is not reference counted, so
     * one release frees it, and it expires after 5000 ms.
     */
    static synchronized boolean wakeDisplayForAssistant(Context context) {
        if (AndroidSecureKeyguard.isSecurelyLocked(context)) {
            // No wake lock while a secure keyguard is showing.
            return false;
        }
        PowerManager power = (PowerManager) context.getSystemService(POWER_SERVICE);
        if (power == null || power.isInteractive()) return false;
        releasePendingScreenWakeLock();
        pendingScreenWakeLock = power.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "Ozzz:AssistantScreenWake");
        pendingScreenWakeLock.setReferenceCounted(false);
        // Self-expires if it is never released.
        pendingScreenWakeLock.acquire(5000L);
        return true;
    }

    /**
     * Works when no lock is held or the lock has expired, and always clears the reference so the
     * next wake starts fresh.
     */
    static synchronized void releasePendingScreenWakeLock() {
        if (pendingScreenWakeLock != null && pendingScreenWakeLock.isHeld()) {
            pendingScreenWakeLock.release();
        }
        pendingScreenWakeLock = null;
    }
}

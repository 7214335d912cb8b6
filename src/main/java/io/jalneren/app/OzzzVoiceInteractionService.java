/*
 * Bridges the system's selected voice-interaction service to RealtimeCallService and the assistant
 * UI. From onReady until onShutdown or onDestroy, the running instance is held in the static
 * activeService, and the static entry points read it so broadcast receivers can reach the bound
 * service. A wake-word request first checks that this component is still the selected assistant,
 * then hops to the main thread to show a session. A secure keyguard is checked again at each hop,
 * and a rejection is reported to RealtimeCallService instead of showing anything.
 */
package io.jalneren.app;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.voice.VoiceInteractionService;
import android.util.Log;

public class OzzzVoiceInteractionService extends VoiceInteractionService {
    private static final String TAG = "OzzzVoiceInteraction";
    /**
     * Volatile so that static entry points on other threads see the latest instance. It is cleared
     * only while it still points at this instance, so a newer instance is not erased.
     */
    private static volatile OzzzVoiceInteractionService activeService;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One binder per service instance, handed to RealtimeCallService with each ready report.
     */
    private final IBinder wakeWordAssistantLivenessToken = new Binder();

    @Override
    public void onReady() {
        super.onReady();
        activeService = this;
        reportWakeWordAssistantReady();
    }

    /**
     * Lets the probe broadcast resend the ready report. It returns false when no instance is
     * bound, and the caller only logs that case.
     */
    static boolean reportWakeWordAssistantReadyIfActive() {
        OzzzVoiceInteractionService service = activeService;
        if (service == null) return false;
        service.reportWakeWordAssistantReady();
        return true;
    }

    private void reportWakeWordAssistantReady() {
        try {
            // Started as a foreground service; a failure is logged and swallowed so onReady still
            // completes.
            startForegroundService(RealtimeCallService.readyAssistantReconcileWakeWordIntent(
                    this,
                    wakeWordAssistantLivenessToken));
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not restore local wake-word listening", e);
        }
    }

    @Override
    public void onShutdown() {
        if (activeService == this) activeService = null;
        // Any outstanding assistant launch lease is dropped when the role shuts down.
        AndroidAssistantLaunchLease.invalidate();
        try {
            startService(RealtimeCallService.stopIntent(this, "assistant_role_shutdown"));
        } catch (Exception e) {
            Log.w(TAG, "Could not send assistant shutdown to realtime service; forcing service stop", e);
            // If the stop request cannot be sent, the realtime service is stopped directly,
            // without the shutdown reason.
            stopService(new Intent(this, RealtimeCallService.class));
        }
        super.onShutdown();
    }

    @Override
    public void onDestroy() {
        if (activeService == this) activeService = null;
        super.onDestroy();
    }

    @Override
    public void onLaunchVoiceAssistFromKeyguard() {
        launchKeyguardUnlockSurface();
    }

    static boolean launchKeyguardUnlockSurface() {
        OzzzVoiceInteractionService service = activeService;
        if (service == null || !isStillSelected(service)) return false;
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the launch comes from a service context,
            // and the unlock surface is kept out of recents. A failed launch returns false instead
            // of throwing.
            service.startActivity(new Intent(service, AssistantUnlockActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not show assistant unlock surface", e);
            return false;
        }
    }

    /**
     * Raises a {@code keyguard_unlock} session once the device is no longer
     * locked, provided Ozzz is still the selected assistant.
     */
    static boolean requestUnlockedKeyguardSession() {
        OzzzVoiceInteractionService service = activeService;
        if (service == null || !isStillSelected(service)) return false;
        KeyguardManager keyguard =
                service.getSystemService(KeyguardManager.class);
        // A missing KeyguardManager counts as locked. Both the keyguard and the device lock must
        // be clear before a session is shown.
        if (keyguard == null || keyguard.isKeyguardLocked() || keyguard.isDeviceLocked()) {
            return false;
        }
        // With the fallback off, a failed show is reported to RealtimeCallService rather than
        // opening the activity.
        service.showOzzzSession("keyguard_unlock", false);
        return true;
    }

    private static boolean isStillSelected(OzzzVoiceInteractionService service) {
        try {
            return VoiceInteractionService.isActiveService(
                    service, new ComponentName(service, OzzzVoiceInteractionService.class));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Local wake-word entry point. Shows the session from the active voice-interaction
     * service on the main thread, unless the secure keyguard rejects it.
     */
    static boolean requestWakeWordSession(String phrase) {
        OzzzVoiceInteractionService service = activeService;
        if (service == null) return false;
        // A rejection returns true because it has already been reported to RealtimeCallService, so
        // the caller must not also report the assistant as unavailable.
        if (service.rejectSecureKeyguardWake("voice_service_request")) return true;
        boolean selected;
        try {
            selected = VoiceInteractionService.isActiveService(
                    service, new ComponentName(service, OzzzVoiceInteractionService.class));
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not confirm Ozzz is still the selected assistant", e);
            return false;
        }
        if (!selected) return false;
        Runnable showSession = () -> {
            // The keyguard is checked again on the main thread because the screen may lock between
            // the post and the run.
            if (service.rejectSecureKeyguardWake("voice_service_main_hop")) return;
            service.showOzzzSession("wake_word", false);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showSession.run();
        } else {
            service.mainHandler.post(showSession);
        }
        // True means the show was run or queued, not that the session appeared; a later failure is
        // reported from showOzzzSession.
        return true;
    }

    private void showOzzzSession(String source, boolean allowActivityFallback) {
        // This is the last keyguard check before the system call, and it also covers
        // requestUnlockedKeyguardSession.
        if (rejectSecureKeyguardWake("voice_service_show_session")) return;
        Bundle args = new Bundle();
        args.putString(
                OzzzAssistantIntents.EXTRA_ASSISTANT_SOURCE,
                OzzzAssistantIntents.normalizeSource(source));
        try {
            showSession(args, 0 /* flags */);
        } catch (Exception e) {
            Log.w(TAG, "Could not show voice interaction session", e);
            if (allowActivityFallback) {
                try {
                    startActivity(OzzzAssistantIntents.mainIntent(this, source));
                } catch (Exception launchError) {
                    Log.e(TAG, "Could not launch Ozzz assistant activity", launchError);
                }
                return;
            }
            try {
                startService(RealtimeCallService.wakeWordLaunchFailedIntent(
                        this, "show_session_failed"));
            } catch (RuntimeException cleanup) {
                Log.w(TAG, "Could not report wake-word session failure", cleanup);
            }
        }
    }

    private boolean rejectSecureKeyguardWake(String where) {
        // Returns true under a secure lock after logging and reporting where the rejection
        // happened, and the caller then abandons the show.
        if (!AndroidSecureKeyguard.isSecurelyLocked(this)) return false;
        Log.i(TAG, "Rejected wake-word session at " + where + " across secure keyguard");
        try {
            startService(RealtimeCallService.secureKeyguardWakeRejectedIntent(
                    this, where));
        } catch (RuntimeException cleanup) {
            Log.w(TAG, "Could not report secure-keyguard wake rejection", cleanup);
        }
        return true;
    }

}

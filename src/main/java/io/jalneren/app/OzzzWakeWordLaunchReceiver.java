/*
 * Handles wake-word hit broadcasts, plus a probe action that asks the bound
 * OzzzVoiceInteractionService to resend its ready report. A hit is rejected under a secure
 * keyguard and otherwise passed to requestWakeWordSession. Refusals and failures are reported to
 * RealtimeCallService.
 */
package io.jalneren.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class OzzzWakeWordLaunchReceiver extends BroadcastReceiver {
    private static final String TAG = "OzzzWakeWordLaunch";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null
                && "io.jalneren.app.action.PROBE_WAKE_WORD_ASSISTANT"
                .equals(intent.getAction())) {
            // A false result only means no service instance is bound yet.
            if (!OzzzVoiceInteractionService.reportWakeWordAssistantReadyIfActive()) {
                Log.i(TAG, "Selected assistant probe arrived before Android rebound the service");
            }
            return;
        }
        if (AndroidSecureKeyguard.isSecurelyLocked(context)) {
            Log.i(TAG, "Rejected wake-word interactor hop across secure keyguard");
            try {
                context.startService(RealtimeCallService.secureKeyguardWakeRejectedIntent(
                        context, "interactor_receiver"));
            } catch (RuntimeException e) {
                Log.e(TAG, "Could not report secure-keyguard wake rejection", e);
            }
            return;
        }
        // A null intent reaches here and passes an empty phrase. The call returns true for a
        // session that was shown, queued or rejected by the keyguard.
        if (OzzzVoiceInteractionService.requestWakeWordSession(
                intent == null ? "" : intent.getStringExtra(
                        RealtimeCallService.EXTRA_WAKE_WORD_PHRASE))) return;
        Log.w(TAG, "The selected voice interaction service was not ready for a wake-word hit");
        try {
            // Reached when the service is not bound, is not selected, or could not be checked.
            context.startService(RealtimeCallService.wakeWordAssistantUnavailableIntent(
                    context, "assistant_service_not_ready"));
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not pause the listener after losing the assistant service", e);
        }
    }
}

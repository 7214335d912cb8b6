/*
 * Handles three explicit broadcasts for the system assistant session: releasing a pending screen
 * wake lock, registering a client binder as a liveness token, and finishing the active session.
 * The static builders create the intents that onReceive decodes, and they reuse the
 * OzzzAssistantIntents extra keys and normalization so ids and generations match what the session
 * checks.
 */
package io.jalneren.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public final class OzzzAssistantSessionDismissReceiver extends BroadcastReceiver {
    static final String ACTION_DISMISS = "io.jalneren.app.action.DISMISS_SYSTEM_ASSISTANT_SESSION";
    static final String ACTION_REGISTER_PROCESS_LIVENESS = "io.jalneren.app.action.REGISTER_ASSISTANT_PROCESS_LIVENESS";
    static final String ACTION_RELEASE_SCREEN_WAKE = "io.jalneren.app.action.RELEASE_ASSISTANT_SCREEN_WAKE";

    private static final String EXTRA_REASON = "reason";
    private static final String EXTRA_CLIENT_TOKEN = "client_token";

    static Intent dismissIntent(
            Context context,
            String reason,
            String systemSessionId,
            long generation
    ) {
        // A null reason becomes "assistant_dismissed", the session id is capped at 160 characters,
        // and a negative generation is sent as 0.
        return new Intent(context, OzzzAssistantSessionDismissReceiver.class)
                .setAction(ACTION_DISMISS)
                .putExtra(EXTRA_REASON, reason == null ? "assistant_dismissed" : reason)
                .putExtra(
                        OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_ID,
                        OzzzAssistantIntents.normalizeSystemSessionId(systemSessionId)
                )
                .putExtra(
                        OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_GENERATION,
                        Math.max(0L, generation)
                );
    }

    static Intent registerProcessLivenessIntent(
            Context context,
            String systemSessionId,
            long generation,
            IBinder token
    ) {
        // Intent has no putExtra for an IBinder, so the token goes into a Bundle through putBinder
        // and the whole bundle is attached.
        Bundle extras = new Bundle();
        extras.putString(
                OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_ID,
                OzzzAssistantIntents.normalizeSystemSessionId(systemSessionId)
        );
        extras.putLong(
                OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_GENERATION,
                Math.max(0L, generation)
        );
        extras.putBinder(EXTRA_CLIENT_TOKEN, token);
        return new Intent(context, OzzzAssistantSessionDismissReceiver.class)
                .setAction(ACTION_REGISTER_PROCESS_LIVENESS)
                .putExtras(extras);
    }

    static Intent releaseScreenWakeIntent(Context context) {
        return new Intent(context, OzzzAssistantSessionDismissReceiver.class)
                .setAction(ACTION_RELEASE_SCREEN_WAKE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // The screen-wake release carries no session extras, so it is handled before any extras
        // are read.
        if (ACTION_RELEASE_SCREEN_WAKE.equals(intent.getAction())) {
            AssistantActivity.releasePendingScreenWakeLock();
            return;
        }

        // Read once and shared by the register and dismiss paths; a missing extra gives a null id
        // or generation 0.
        String sessionId = intent.getStringExtra(OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_ID);
        long generation = intent.getLongExtra(
                OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_GENERATION,
                0
        );
        if (ACTION_REGISTER_PROCESS_LIVENESS.equals(intent.getAction())) {
            // getExtras can be null when the intent has no extras, in which case a null token is
            // passed on.
            Bundle extras = intent.getExtras();
            OzzzVoiceInteractionSession.registerActiveClientLiveness(
                    sessionId,
                    generation,
                    extras == null ? null : extras.getBinder(EXTRA_CLIENT_TOKEN)
            );
            return;
        }
        // Any other action is ignored, so only ACTION_DISMISS reaches finishActiveSession.
        if (!ACTION_DISMISS.equals(intent.getAction())) {
            return;
        }
        // The reason can be null when the broadcast was not built by dismissIntent.
        OzzzVoiceInteractionSession.finishActiveSession(
                sessionId,
                generation,
                intent.getStringExtra(EXTRA_REASON)
        );
    }
}

/*
 * Hands out its binder only when the bind intent names the system session id and generation that
 * OzzzVoiceInteractionSession reports as active. Returning null refuses the binding, so only a
 * client naming a live session gets the binder; a null intent is checked as an empty id with
 * generation 0.
 */
package io.jalneren.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public final class OzzzAssistantInteractorLivenessService extends Service {
    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        String sessionId = intent == null ? "" : intent.getStringExtra(OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_ID);
        long generation = intent == null ? 0L : intent.getLongExtra(OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_GENERATION, 0);
        if (!OzzzVoiceInteractionSession.isActiveSystemSession(sessionId, generation)) {
            return null;
        }
        return binder;
    }
}

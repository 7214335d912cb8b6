/*
 * Creates a new OzzzVoiceInteractionSession for each session the system requests, and that
 * constructor makes it the active session.
 */
package io.jalneren.app;

import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

public class OzzzVoiceInteractionSessionService extends VoiceInteractionSessionService {
    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        return new OzzzVoiceInteractionSession(this);
    }
}

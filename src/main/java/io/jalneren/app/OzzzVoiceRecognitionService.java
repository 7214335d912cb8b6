package io.jalneren.app;

import android.content.Intent;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

/**
 * Ozzz has no on-device recognizer. This endpoint refuses local recognition
 * requests and never touches the microphone.
 */
public class OzzzVoiceRecognitionService extends RecognitionService {

    @Override
    protected void onStartListening(Intent recognizerIntent, Callback listener) {
        try {
            // Every request is answered at once with ERROR_CLIENT; exceptions from a gone client
            // are ignored.
            listener.error(SpeechRecognizer.ERROR_CLIENT);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onStopListening(Callback listener) {
        try {
            // Nothing is recording, so stopping just signals end of speech.
            listener.endOfSpeech();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCancel(Callback listener) {
    }
}

/*
 * A placeholder wake-word detector. The constructor throws UnsupportedOperationException, so the
 * final class cannot be instantiated, and its other members return an empty string or empty
 * arrays, or do nothing.
 */
package io.jalneren.app;

import android.content.res.AssetManager;

/**
 * Disabled release engine.
 */
final class OzzzWakeWordDetector implements AutoCloseable {
    static final int INPUT_SAMPLE_RATE = 48_000;
    static final int MODEL_SAMPLE_RATE = 16_000;
    static final String ENGINE = "";
    static final String CONFIG_ASSET = "";
    static final int ROLLING_TAIL_DURATION_MS = 2_400;
    /**
     * Length of the rolling tail in input-rate samples: 48,000 × 2,400 / 1,000 = 115,200.
     */
    static final int ROLLING_TAIL_MAX_SAMPLES =
            INPUT_SAMPLE_RATE * ROLLING_TAIL_DURATION_MS / 1_000;

    OzzzWakeWordDetector(AssetManager assets) {
        throw new UnsupportedOperationException(
                "Wake-word detection is not available in release builds.");
    }

    synchronized String accept(short[] pcm, int length) {
        return "";
    }

    synchronized short[] snapshotPcm48kForVerifier() {
        return new short[0];
    }

    synchronized short[] drainAcceptedPcm48k() {
        return new short[0];
    }

    synchronized void reset() {
    }

    @Override
    public synchronized void close() {
    }
}

package io.jalneren.app;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bounded, owned pre-roll audio.
 *
 * Callers may mutate their arrays after a hand-off, so every append stores a defensive
 * copy. Overflow removes and zeros the oldest retained copy before storing the newest audio.
 */
final class AssistantAudioPrerollBuffer {
    private final int maximumChunks;
    private final ArrayDeque<short[]> chunks = new ArrayDeque<>();

    AssistantAudioPrerollBuffer(int maximumChunks) {
        // The limit is clamped to at least 1. With 0, the eviction loop would call removeFirst on
        // an empty deque and throw.
        this.maximumChunks = Math.max(1, maximumChunks);
    }

    synchronized void add(short[] chunk) {
        // Null or empty chunks are ignored and evict nothing.
        if (chunk == null || chunk.length == 0) return;
        while (chunks.size() >= maximumChunks) zero(chunks.removeFirst());
        chunks.addLast(Arrays.copyOf(chunk, chunk.length));
    }

    synchronized void addAll(List<short[]> source) {
        if (source == null) return;
        for (short[] chunk : source) add(chunk);
    }

    /**
     * Clears, then installs a bounded ownership copy of the given chunks.
     */
    synchronized void replaceAll(List<short[]> source) {
        clear();
        // A source longer than the limit leaves only its newest chunks.
        addAll(source);
    }

    /** Moves the retained chunks to the caller in age order. */
    synchronized List<short[]> drain() {
        // Drained arrays are not zeroed. The caller now owns them.
        ArrayList<short[]> drained = new ArrayList<>(chunks);
        chunks.clear();
        return drained;
    }

    synchronized void clear() {
        for (short[] chunk : chunks) zero(chunk);
        chunks.clear();
    }

    synchronized int size() {
        return chunks.size();
    }

    private static void zero(short[] chunk) {
        if (chunk != null) Arrays.fill(chunk, (short) 0);
    }
}

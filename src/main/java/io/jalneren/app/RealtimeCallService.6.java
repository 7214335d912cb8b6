/*
 * Runs the audio side of a realtime call: microphone capture with echo cancellation and noise
 * suppression, streamed 24 kHz mono PCM playback, and reporting of playback progress and outcome
 * as JSON events on the call's lanes. Decoded base64 audio goes into a NativePcmPlayback. A
 * main-thread poll publishes its progress every 100 ms. When a stream ends, a settlement is
 * matched against the response's playback binding and seal and sent on the voice lane. A
 * generation counter ties every posted callback to one playback instance, so work queued for a
 * stopped playback drops out. Audible voice output also holds back capture for a short window so
 * the assistant does not hear itself.
 */
package io.jalneren.app;
import android.app.Service;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;

/**
 * Shared state is split by thread: playback fields are volatile or atomic because
 * NativePcmPlayback callbacks and the main handler both read them, while the lanes list is only
 * touched under lanesLock.
 */
public class RealtimeCallService extends Service {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards every read and write of lanes; the settlement sender iterates the list while holding
     * it.
     */
    private final Object lanesLock = new Object();
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final List<RealtimeLane> lanes = new ArrayList<>();
    /**
     * Bumped on every start and stop of playback; callbacks compare the value they captured
     * against it and do nothing once it has moved on.
     */
    private final AtomicLong playbackGeneration = new AtomicLong();
    /**
     * Keyed by response id, which is the outputId the playback engine reports for voice output; an
     * entry is removed when its settlement is sent, so each binding settles at most once.
     */
    private final Map<String, RealtimePlaybackBinding> playbackBindingsByResponseId =
            new ConcurrentHashMap<>();
    // Maps a playback id to the response id that owns its binding.
    private final Map<String, String> playbackResponseIdsByPlaybackId =
            new ConcurrentHashMap<>();
    private AudioRecord audioRecord;
    private Thread audioThread;
    private volatile NativePcmPlayback pcmPlayback;
    private volatile NativePcmPlayback.Diagnostics lastPlaybackDiagnostics;
    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;
    private PowerManager.WakeLock wakeLock;
    private int previousAudioMode = AudioManager.MODE_NORMAL;
    private boolean communicationAudioModeApplied;
    private boolean holdToEarMode;
    /**
     * Cleared first in stopCapture, so any reader of this volatile flag sees capture as not ready
     * before the recorder is stopped.
     */
    private volatile boolean micCaptureReady;
    /**
     * An elapsedRealtime deadline in milliseconds, not wall-clock time; it only ever moves
     * forward.
     */
    private volatile long playbackCaptureSuppressedUntilMs;

    /**
     * Ties one playback id to the response id it renders; seal holds the expected PCM size and
     * hash, and a non-empty invalidReason forces a failed settlement.
     */
    private static final class RealtimePlaybackBinding {
        final String playbackId;
        final String responseId;
        final int protocolVersion;
        volatile RealtimePlaybackSeal seal;
        volatile String invalidReason = "";

        RealtimePlaybackBinding(String playbackId, String responseId, int protocolVersion) {
            this.playbackId = playbackId;
            this.responseId = responseId;
            this.protocolVersion = protocolVersion;
        }
    }

    /**
     * Expected identity of a finished PCM stream: byte count, SHA-256 text and duration.
     */
    private static final class RealtimePlaybackSeal {
        final long pcmBytes;
        final String pcmSha256;
        final long durationMs;

        RealtimePlaybackSeal(long pcmBytes, String pcmSha256, long durationMs) {
            this.pcmBytes = pcmBytes;
            this.pcmSha256 = pcmSha256;
            this.durationMs = durationMs;
        }

        /**
         * All three fields must match. This seal's pcmSha256 must be non-null, or the final equals
         * call throws.
         */
        boolean sameAs(RealtimePlaybackSeal other) {
            return other != null && pcmBytes == other.pcmBytes
                    && durationMs == other.durationMs
                    && pcmSha256.equals(other.pcmSha256);
        }
    }

    /**
     * Nulls the field before stopping so nothing reaches the released recorder through it. The
     * join is bounded to 1200 ms and skipped when the audio thread itself calls this, because a
     * thread joining itself would stall for the whole timeout. An interrupt during the join is
     * re-asserted on the current thread rather than swallowed.
     */
    private void stopCapture() {
        micCaptureReady = false;
        AudioRecord audio = audioRecord;
        audioRecord = null;
        releaseCaptureAudioEffects();
        if (audio != null) {
            try { audio.stop(); } catch (RuntimeException ignored) {}
            audio.release();
        }
        Thread thread = audioThread;
        audioThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            try { thread.join(1200); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        // The communication audio mode is given back only after capture and its effects are torn
        // down.
        releaseRealtimeAudioRoute();
    }

    /**
     * stopPlayback bumps the generation once and this bumps it again. The value captured here is
     * the one the progress pump and the finished callback must still see. The finished callback
     * sends the settlement on whatever thread delivers it, then hops to the main thread to
     * publish, where a stale generation is dropped.
     */
    private void startPlayback() {
        stopPlayback();
        long generation = playbackGeneration.incrementAndGet();
        // 24000 is the sample rate the sink factory also uses; the other numeric arguments are
        // passed through as given.
        pcmPlayback = new NativePcmPlayback(
                24000,
                2,
                900,
                1300,
                this::createPlaybackSink,
                diagnostics -> {
                    RealtimePlaybackBinding binding =
                            sendNativePlaybackSettlement(diagnostics);
                    mainHandler.post(() -> onNativePlaybackFinished(
                            generation, diagnostics, binding));
                });
        pcmPlayback.start();
        scheduleNativePlaybackProgress(generation);
    }

    /**
     * Builds the AudioTrack each time the playback engine asks for a sink. Usage follows
     * holdToEarMode at the moment of creation, so a route change only affects sinks created later.
     */
    private NativePcmPlayback.Sink createPlaybackSink() {
        int minimum = AudioTrack.getMinBufferSize(
                24000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // A minimum of zero or less is an error code, so it counts as 0 and the 86400-byte floor
        // applies. 86400 bytes is 1.8 s of 24 kHz mono 16-bit audio (48000 bytes per second).
        // Example: a minimum of 3840 gives 15360, so 86400 is used.
        int bufferBytes = Math.max(minimum <= 0 ? 0 : minimum * 4, 86400);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(holdToEarMode
                        ? AudioAttributes.USAGE_VOICE_COMMUNICATION
                        : AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        AudioFormat format = new AudioFormat.Builder()
                .setSampleRate(24000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build();
        AudioTrack track = new AudioTrack(
                attributes,
                format,
                bufferBytes,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE);
        // The track is released before throwing, so a failed sink does not hold native audio
        // resources.
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            throw new IllegalStateException("Native realtime playback could not initialize.");
        }
        return new AndroidPlaybackSink(track, bufferBytes);
    }

    /**
     * The field is nulled and the generation bumped before stop(), so progress pumps and finished
     * callbacks from this instance are ignored once they run on the main thread.
     */
    private void stopPlayback() {
        NativePcmPlayback playback = pcmPlayback;
        pcmPlayback = null;
        playbackGeneration.incrementAndGet();
        if (playback != null) playback.stop();
    }

    private void scheduleNativePlaybackProgress(long generation) {
        mainHandler.postDelayed(() -> pumpNativePlaybackProgress(generation), 100L);
    }

    /**
     * The polling chain ends on its own once the generation changes, the service stops running or
     * playback is gone. Otherwise it re-posts itself every 100 ms.
     */
    private void pumpNativePlaybackProgress(long generation) {
        if (generation != playbackGeneration.get() || !running.get()) return;
        NativePcmPlayback playback = pcmPlayback;
        if (playback == null) return;
        NativePcmPlayback.Progress progress = playback.currentProgress();
        if (progress != null) {
            publishNativePlaybackProgress(
                    progress.lane,
                    progress.outputId,
                    playbackBindingsByResponseId.get(progress.outputId),
                    progress.active,
                    progress.currentMs,
                    progress.durationMs,
                    progress.bufferedMs);
        }
        scheduleNativePlaybackProgress(generation);
    }

    /**
     * Capture suppression is marked even when no playback is active, so decoded voice audio always
     * holds the microphone back. A malformed base64 string surfaces as a RuntimeException and is
     * only logged.
     */
    private void playPcm16Base64(String lane, String outputId, String data) {
        if (data == null || data.isEmpty()) return;
        try {
            byte[] pcm = Base64.decode(data, Base64.DEFAULT);
            markPlaybackCaptureSuppressed(lane, pcm);
            NativePcmPlayback playback = pcmPlayback;
            if (playback != null) playback.enqueue(lane, outputId, pcm);
        } catch (RuntimeException e) {
            Log.w("OzzzRealtimeCall", "Could not play native realtime audio", e);
        }
    }

    /**
     * Runs on the main thread. A stopped or replaced playback fails the generation check, so its
     * final events are not published, although its settlement was already sent on the callback
     * thread.
     */
    private void onNativePlaybackFinished(
            long generation,
            NativePcmPlayback.Diagnostics diagnostics,
            RealtimePlaybackBinding binding) {
        if (generation != playbackGeneration.get()) return;
        lastPlaybackDiagnostics = diagnostics;
        try {
            // Passing the stream duration as current, duration and buffered makes the last
            // progress event read as fully played, with ratio 1 when the duration is positive.
            publishNativePlaybackProgress(
                    diagnostics.lane,
                    diagnostics.outputId,
                    binding,
                    false,
                    diagnostics.streamDurationMs,
                    diagnostics.streamDurationMs,
                    diagnostics.streamDurationMs);
            JSONObject event = playbackDiagnosticsJson(diagnostics, binding)
                    .put(
                            "type",
                            diagnostics.interrupted
                                    ? "ozzz.native.playback.interrupted"
                                    : "ozzz.native.playback.completed");
            publishRelayEvent(diagnostics.lane, event);
            // An interrupted stream is expected to be inexact, so only uninterrupted streams that
            // are not complete and exact are logged as integrity failures.
            if (!diagnostics.interrupted && !diagnostics.isCompleteAndExact()) {
                Log.w("OzzzRealtimeCall", "Native realtime playback integrity failure: " + event);
            }
            if (running.get()) publishRealtimeTransportState();
        } catch (Exception e) {
            Log.w("OzzzRealtimeCall", "Could not publish native playback diagnostics", e);
        }
    }

    /**
     * Clamps all positions to a total duration before publishing. The total comes from the seal
     * when it has a positive duration, otherwise from the engine. Example: active, total 2000,
     * currentMs 800, bufferedMs 500 gives current 800, buffered 800 (never below current), ratio
     * 0.4 and bufferedRatio 0.4. Inactive always reports current equal to total.
     */
    private void publishNativePlaybackProgress(
            String lane,
            String outputId,
            RealtimePlaybackBinding binding,
            boolean active,
            long currentMs,
            long durationMs,
            long bufferedMs) {
        String responseId = binding != null && binding.responseId != null
                && !binding.responseId.isEmpty()
                ? binding.responseId
                : clean(outputId, 180);
        // Nothing is published without a response id, whether from the binding or from the cleaned
        // outputId.
        if (responseId.isEmpty()) return;
        String playbackId = binding != null && binding.playbackId != null
                ? binding.playbackId
                : "";
        long totalMs = Math.max(
                0L,
                binding != null && binding.seal != null && binding.seal.durationMs > 0L
                        ? binding.seal.durationMs
                        : durationMs);
        long current = active ? Math.max(0L, Math.min(totalMs, currentMs)) : totalMs;
        long buffered = Math.max(current, Math.min(totalMs, Math.max(0L, bufferedMs)));
        // A zero total yields ratio 0 instead of dividing by zero.
        double ratio = totalMs <= 0L ? 0.0 : Math.max(0.0, Math.min(1.0, current / (double) totalMs));
        double bufferedRatio = totalMs <= 0L ? 0.0 : Math.max(0.0, Math.min(1.0, buffered / (double) totalMs));
        try {
            // Events with no lane are attributed to the voice lane.
            publishRelayEvent(
                    lane == null || lane.isEmpty() ? "voice" : lane,
                    new JSONObject()
                            .put("type", "ozzz.native.playback.progress")
                            .put("responseId", responseId)
                            .put("playbackId", playbackId)
                            .put("active", active)
                            .put(
                                    "progress",
                                    new JSONObject()
                                            .put("currentMs", current)
                                            .put("durationMs", totalMs)
                                            .put("ratio", ratio)
                                            .put("bufferedRatio", bufferedRatio)
                                            .put("seekable", false)));
        } catch (Exception e) {
            Log.w("OzzzRealtimeCall", "Could not publish native playback progress", e);
        }
    }

    /**
     * Settles only voice-lane output that has an outputId and a binding. Anything else returns
     * null and sends nothing. Removing the binding first guarantees a second finish for the same
     * response finds nothing to settle.
     */
    private RealtimePlaybackBinding sendNativePlaybackSettlement(
            NativePcmPlayback.Diagnostics diagnostics) {
        if (diagnostics == null || !"voice".equals(diagnostics.lane)
                || diagnostics.outputId == null || diagnostics.outputId.isEmpty()) {
            return null;
        }
        RealtimePlaybackBinding binding =
                playbackBindingsByResponseId.remove(diagnostics.outputId);
        if (binding == null) return null;
        // Two-argument remove drops the reverse entry only while the playback id still maps to
        // this response, so a newer binding that reused the playback id keeps its entry.
        playbackResponseIdsByPlaybackId.remove(binding.playbackId, binding.responseId);
        RealtimePlaybackSeal seal = binding.seal;
        // Only byte count and hash are compared here; the seal's duration is not part of the
        // match.
        boolean sealMatches = seal != null
                && diagnostics.pcmBytesReceived == seal.pcmBytes
                && diagnostics.receivedSha256.equals(seal.pcmSha256);
        boolean exact = binding.invalidReason.isEmpty()
                && diagnostics.isCompleteAndExact()
                && sealMatches;
        String outcome;
        String proof;
        String reason;
        // Precedence is: a recorded invalidReason, then interruption, then exact completion, then
        // failure. Example: seal present and matching, not interrupted, isCompleteAndExact false
        // and an empty error gives outcome failed with reason android_audiotrack_playback_inexact.
        if (!binding.invalidReason.isEmpty()) {
            outcome = "failed";
            proof = "none";
            reason = binding.invalidReason;
        } else if (diagnostics.interrupted) {
            outcome = "interrupted";
            proof = "none";
            reason = clean(diagnostics.reason, 300);
        } else if (exact) {
            outcome = "completed";
            proof = "android_audiotrack_playback_head";
            reason = "android_audiotrack_playback_head_reached_exact_pcm_frame_count";
        } else {
            outcome = "failed";
            proof = "none";
            reason = seal == null
                    ? "playback_seal_missing"
                    : !sealMatches
                    ? "playback_pcm_seal_mismatch"
                    : clean(diagnostics.error, 300).isEmpty()
                    ? "android_audiotrack_playback_inexact"
                    : clean(diagnostics.error, 300);
        }
        try {
            JSONObject event = new JSONObject()
                    .put("type", "ozzz.client.playback_settlement")
                    .put("protocolVersion", 1)
                    .put("playbackId", binding.playbackId)
                    .put("responseId", binding.responseId)
                    .put("outcome", outcome)
                    .put("proofKind", proof)
                    .put("reason", reason)
                    .put("humanHeard", false);
            // Byte counts and hashes are reported only for an exact completion. Every other
            // outcome sends JSON null counts and empty hashes.
            if (exact) {
                event.put("pcmBytesReceived", diagnostics.pcmBytesReceived)
                        .put("pcmSha256Received", diagnostics.receivedSha256)
                        .put("pcmBytesRendered", diagnostics.bytesPlayed)
                        .put("pcmSha256Rendered", diagnostics.writtenSha256);
            } else {
                event.put("pcmBytesReceived", JSONObject.NULL)
                        .put("pcmSha256Received", "")
                        .put("pcmBytesRendered", JSONObject.NULL)
                        .put("pcmSha256Rendered", "");
            }
            // Goes to the first lane named voice only. With no voice lane the settlement is
            // silently not sent, but the binding is still returned for the completion event.
            synchronized (lanesLock) {
                for (RealtimeLane value : lanes) {
                    if ("voice".equals(value.name)) {
                        value.sendJson(event);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.w("OzzzRealtimeCall", "Could not send native playback settlement", e);
        }
        return binding;
    }

    private JSONObject playbackDiagnosticsJson(NativePcmPlayback.Diagnostics diagnostics)
            throws Exception {
        return playbackDiagnosticsJson(diagnostics, null);
    }

    /**
     * The binding fields are added only when a binding is given. audioRoute reflects holdToEarMode
     * when the JSON is built, not when the audio was played.
     */
    private JSONObject playbackDiagnosticsJson(
            NativePcmPlayback.Diagnostics diagnostics,
            RealtimePlaybackBinding binding)
            throws Exception {
        JSONObject json = new JSONObject()
                .put("lane", diagnostics.lane)
                .put("outputId", diagnostics.outputId);
        if (binding != null) {
            json.put("responseId", binding.responseId)
                    .put("playbackId", binding.playbackId)
                    .put("playbackProtocolVersion", binding.protocolVersion);
        }
        return json
                .put("completed", diagnostics.completed)
                .put("exact", diagnostics.isCompleteAndExact())
                .put("interrupted", diagnostics.interrupted)
                .put("reason", diagnostics.reason)
                .put("error", diagnostics.error)
                .put("rawBytesReceived", diagnostics.rawBytesReceived)
                .put("pcmBytesReceived", diagnostics.pcmBytesReceived)
                .put("bytesWritten", diagnostics.bytesWritten)
                .put("bytesPlayed", diagnostics.bytesPlayed)
                .put("droppedBytes", diagnostics.droppedBytes)
                .put("writeCalls", diagnostics.writeCalls)
                .put("partialWriteCalls", diagnostics.partialWriteCalls)
                .put("zeroWriteRetries", diagnostics.zeroWriteRetries)
                .put("streamUnderruns", diagnostics.streamUnderruns)
                .put("underruns", diagnostics.underruns)
                .put("sinkCapacityBytes", diagnostics.sinkCapacityBytes)
                .put("drainTimedOut", diagnostics.drainTimedOut)
                .put("initialBufferMs", diagnostics.initialBufferMs)
                .put("configuredInitialBufferMs", diagnostics.configuredInitialBufferMs)
                .put("maximumInitialWaitMs", diagnostics.maximumInitialWaitMs)
                .put("streamDurationMs", diagnostics.streamDurationMs)
                .put("wallDurationMs", diagnostics.wallDurationMs)
                .put("audioRoute", holdToEarMode ? "earpiece" : "speaker")
                .put("routedDevice", diagnostics.routedDevice)
                .put("receivedSha256", diagnostics.receivedSha256)
                .put("writtenSha256", diagnostics.writtenSha256);
    }

    /**
     * Speaker output uses the normal mode, so switching away from hold-to-ear gives back any
     * communication mode this service set.
     */
    private void applyRealtimeAudioRoute() {
        if (holdToEarMode) applyCommunicationAudioMode();
        else releaseCommunicationAudioMode();
    }

    private void releaseRealtimeAudioRoute() {
        releaseCommunicationAudioMode();
    }

    /**
     * Idempotent through communicationAudioModeApplied; a second call keeps the first remembered
     * mode instead of recording MODE_IN_COMMUNICATION as the mode to restore.
     */
    private void applyCommunicationAudioMode() {
        try {
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audio == null || communicationAudioModeApplied) return;
            previousAudioMode = audio.getMode();
            if (previousAudioMode != AudioManager.MODE_IN_COMMUNICATION) {
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            communicationAudioModeApplied = true;
        } catch (RuntimeException e) {
            Log.w("OzzzRealtimeCall", "Could not apply native realtime communication audio mode", e);
        }
    }

    /**
     * Restores the remembered mode only if this service changed it and the system is still in
     * communication mode, so a mode set meanwhile by something else is left alone. The flag is
     * cleared in finally, so a failed restore is not retried.
     */
    private void releaseCommunicationAudioMode() {
        try {
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audio == null || !communicationAudioModeApplied) return;
            if (previousAudioMode != AudioManager.MODE_IN_COMMUNICATION
                    && audio.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                audio.setMode(previousAudioMode);
            }
        } catch (RuntimeException e) {
            Log.w("OzzzRealtimeCall", "Could not restore native realtime communication audio mode", e);
        } finally {
            communicationAudioModeApplied = false;
        }
    }

    /**
     * Both effects attach to the recorder's audio session id. Each is tried on its own, so a
     * failing echo canceler does not prevent noise suppression. Created effects stay in fields
     * until releaseCaptureAudioEffects.
     */
    private void enableCaptureAudioEffects(AudioRecord audio) {
        if (audio == null) return;
        int sessionId = audio.getAudioSessionId();
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(sessionId);
                if (echoCanceler != null) echoCanceler.setEnabled(true);
            }
        } catch (RuntimeException e) {
            Log.w("OzzzRealtimeCall", "Native realtime acoustic echo cancellation unavailable", e);
        }
        try {
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(sessionId);
                if (noiseSuppressor != null) noiseSuppressor.setEnabled(true);
            }
        } catch (RuntimeException e) {
            Log.w("OzzzRealtimeCall", "Native realtime noise suppression unavailable", e);
        }
    }

    private void releaseCaptureAudioEffects() {
        if (echoCanceler != null) {
            try { echoCanceler.release(); } catch (RuntimeException ignored) {}
            echoCanceler = null;
        }
        if (noiseSuppressor != null) {
            try { noiseSuppressor.release(); } catch (RuntimeException ignored) {}
            noiseSuppressor = null;
        }
    }

    /**
     * True while the deadline set by markPlaybackCaptureSuppressed lies in the future.
     */
    private boolean shouldSuppressCaptureForPlayback() {
        return SystemClock.elapsedRealtime() < playbackCaptureSuppressedUntilMs;
    }

    /**
     * Only the voice lane's output holds back capture.
     */
    private boolean shouldSuppressCaptureForPlaybackLane(String lane) {
        return "voice".equals(lane);
    }

    /**
     * Silent or near-silent chunks do not extend the window. Example: 4800 bytes is 2400 samples,
     * 100 ms at 24 kHz, raised to the 120 ms floor, so capture is held back until now plus 900 +
     * 120 + 650 = 1670 ms. A later deadline never gets shortened by a smaller chunk.
     */
    private void markPlaybackCaptureSuppressed(String lane, byte[] pcm16) {
        if (!shouldSuppressCaptureForPlaybackLane(lane) || !isAudiblePcm16(pcm16)) return;
        int samples = pcm16 == null ? 0 : pcm16.length / 2;
        long audioMs = Math.max(120L, samples * 1000L / 24000L);
        long until = SystemClock.elapsedRealtime() + 900L + audioMs + 650L;
        if (until > playbackCaptureSuppressedUntilMs) {
            playbackCaptureSuppressedUntilMs = until;
        }
    }

    /**
     * Computes the RMS of little-endian signed 16-bit samples scaled to about −1..1. The 0.0035
     * threshold is roughly 115 of 32768. Example: every sample at 100 gives an RMS near 0.0031,
     * which is not audible. A trailing odd byte is ignored.
     */
    private boolean isAudiblePcm16(byte[] pcm16) {
        if (pcm16 == null || pcm16.length < 2) return false;
        double energy = 0.0;
        int samples = pcm16.length / 2;
        for (int i = 0; i < samples; i++) {
            // The low byte is masked to 0..255 while the high byte keeps its sign, so the short
            // cast rebuilds the signed sample.
            int low = pcm16[i * 2] & 0xff;
            int high = pcm16[i * 2 + 1];
            double sample = (short) ((high << 8) | low) / 32768.0;
            energy += sample * sample;
        }
        double rms = Math.sqrt(energy / samples);
        return rms >= 0.0035;
    }

    /**
     * The lock is created once and reused. It is not reference counted, so repeated acquires are
     * undone by a single release. It has no timeout and is held until releaseWakeLock.
     */
    private void acquireWakeLock() {
        try {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            if (power == null) return;
            if (wakeLock == null) {
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OzzzRealtimeCall:activeCall");
                wakeLock.setReferenceCounted(false);
            }
            if (!wakeLock.isHeld()) wakeLock.acquire();
        } catch (RuntimeException e) {
            Log.w("OzzzRealtimeCall", "Native realtime wake lock unavailable", e);
        }
    }

    private void releaseWakeLock() {
        if (wakeLock == null) return;
        try {
            if (wakeLock.isHeld()) wakeLock.release();
        } catch (RuntimeException e) {
            Log.w("OzzzRealtimeCall", "Could not release native realtime wake lock", e);
        }
    }

    /**
     * Runs on the main thread: a 45 ms haptic tick, then optionally a screen wake. Each wake
     * creates a new lock that releases itself after 1500 ms, so nothing has to release it later.
     */
    private void acknowledgeAcceptedWake(boolean wakeScreen) {
        mainHandler.post(() -> {
            try {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.vibrate(VibrationEffect.createOneShot(45, VibrationEffect.DEFAULT_AMPLITUDE));
                }
            } catch (RuntimeException ignored) {
                Log.d("OzzzRealtimeCall", "Wake-word acknowledgement haptic unavailable");
            }
            if (!wakeScreen) return;
            try {
                PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
                if (power == null) return;
                @SuppressWarnings("deprecation")
                int flags = PowerManager.SCREEN_DIM_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE;
                PowerManager.WakeLock lock = power.newWakeLock(
                        flags,
                        "OzzzRealtimeCall:acceptedWakeKeyguard");
                lock.setReferenceCounted(false);
                lock.acquire(1500L);
            } catch (RuntimeException e) {
                Log.w("OzzzRealtimeCall", "Could not wake the stock keyguard for accepted wake word", e);
            }
        });
    }

    /**
     * Linear interpolation between neighbouring input samples, with indexes clamped to the last
     * sample. Example: 480 samples from 48000 to 24000 gives 240 outputs with a ratio of 2, each
     * taken straight from in[2i] with fraction 0. A non-empty input always yields at least one
     * sample.
     */
    private short[] resamplePcm16(short[] in, int inLength, int fromRate, int toRate) {
        if (inLength <= 0) return new short[0];
        int outLength = Math.max(1, Math.round(inLength * toRate / (float) fromRate));
        short[] out = new short[outLength];
        float ratio = (float) fromRate / toRate;
        for (int i = 0; i < outLength; i++) {
            float source = i * ratio;
            int left = Math.min(inLength - 1, (int) Math.floor(source));
            int right = Math.min(inLength - 1, left + 1);
            float fraction = source - left;
            out[i] = (short) Math.round(in[left] + ((in[right] - in[left]) * fraction));
        }
        return out;
    }

    // Halves a 48 kHz capture to 24 kHz and splits it into chunks of at most
    // 2048 samples; the intermediate 24 kHz buffer is zeroed afterwards.
    static List<short[]> assistantPrerollPcmChunksFromPcm48k(
            short[] pcm48k,
            int length,
            WakeWordPcm16RateHalver rateHalver) {
        // rateHalver.accept may hold state between calls, so the same halver must be reused across
        // consecutive blocks of one capture.
        if (rateHalver == null) {
            throw new IllegalArgumentException("rateHalver is required");
        }
        short[] pcm24k = rateHalver.accept(pcm48k, length);
        if (pcm24k.length == 0) return Collections.emptyList();
        // The capacity is the ceiling of samples divided by 2048. Example: 5000 samples make
        // chunks of 2048, 2048 and 904.
        List<short[]> chunks = new ArrayList<>((pcm24k.length + 2047) / 2048);
        for (int offset = 0; offset < pcm24k.length; offset += 2048) {
            int count = Math.min(2048, pcm24k.length - offset);
            short[] chunk = new short[count];
            System.arraycopy(pcm24k, offset, chunk, 0, count);
            chunks.add(chunk);
        }
        Arrays.fill(pcm24k, (short) 0);
        return chunks;
    }

    // Best-effort wipe of the given chunks; other copies of the audio are not affected.
    private static void zeroPcmChunks(List<short[]> chunks) {
        if (chunks == null) return;
        for (short[] chunk : chunks) {
            if (chunk != null) Arrays.fill(chunk, (short) 0);
        }
    }

    /**
     * Writes each sample low byte first (little-endian 16-bit PCM). NO_WRAP keeps the base64 on
     * one line, and null or empty input gives an empty string.
     */
    private static String base64FromPcm16(short[] samples) {
        if (samples == null || samples.length == 0) return "";
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            int sample = samples[i];
            bytes[i * 2] = (byte) (sample & 0xff);
            bytes[(i * 2) + 1] = (byte) ((sample >> 8) & 0xff);
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}

/*
 * start opens a 16 kHz mono PCM16 AudioRecord and hands it to a dedicated capture thread. That
 * thread reads 40 ms frames until it sees three loud frames in a row, the six-second window
 * passes, stop clears running, or a read fails. When the loop ends, the thread releases the record
 * and posts one outcome to the caller's handler, where dispatch maps voice, timeout and error to
 * the Listener and stays silent on cancellation. running gates both start and the loop,
 * recordReleased lets stop or the thread release the record only once per run, and recordLock
 * guards the shared audioRecord reference.
 */
package io.jalneren.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Short-lived microphone analyzer.
 *
 * <p>This class does not create Android SpeechRecognizer and never writes or uploads audio. It
 * reads local PCM frames briefly, estimates whether a person appears to be speaking, and releases
 * AudioRecord when the capture window ends.
 */
final class TransientAudioPresenceProbe {

  /**
   * Callbacks run on callbackHandler's thread, at most one per started run; a run ended by stop
   * gets none.
   */
  interface Listener {

    /** Called at most once from the provided handler when speech-like energy is observed. */
    void onVoiceActivity();

    /** Called when the local bounded capture window ends without speech-like energy. */
    void onTimeout();

    /** Called when the transient microphone probe fails while running. */
    void onError(Throwable error);
  }

  static final long CAPTURE_WINDOW_MS = 6_000L;

  private static final String TAG = "OzzzPresenceProbe";
  private static final int SAMPLE_RATE_HZ = 16_000;
  /**
   * Frames are 640 samples, or 40 ms at 16 kHz, so three consecutive loud frames mean about 120 ms
   * of sustained sound.
   */
  private static final int REQUIRED_ACTIVE_FRAMES = 3;
  /**
   * Frames in the first 160 ms, about four, only train the noise floor.
   */
  private static final int WARMUP_MS = 160;
  /**
   * A frame is loud when its RMS is at least max(850, 2.8 × floor) and its peak at least 1500;
   * e.g. a floor of 400 raises the RMS threshold to 1120.
   */
  private static final double MINIMUM_SPEECH_RMS = 850d;
  private static final int MINIMUM_PEAK = 1_500;
  private static final double NOISE_FLOOR_MULTIPLIER = 2.8d;

  /**
   * CANCELED is the default and makes dispatch do nothing.
   */
  private enum Outcome {
    VOICE,
    TIMEOUT,
    ERROR,
    CANCELED,
  }

  private static final class Level {
    final double rms;
    final int peak;

    Level(double rms, int peak) {
      this.rms = rms;
      this.peak = peak;
    }
  }

  private final Context context;
  private final Handler callbackHandler;
  private final Listener listener;
  /**
   * Set by start and cleared by stop or when the capture thread ends; a read failure while it is
   * false counts as cancellation, not error.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);
  /**
   * Reset per run so that stop and the capture thread together release the record once.
   */
  private final AtomicBoolean recordReleased = new AtomicBoolean(false);
  private final Object recordLock = new Object();
  private volatile AudioRecord audioRecord;
  private volatile Thread captureThread;

  TransientAudioPresenceProbe(
      @NonNull Context context,
      @NonNull Handler callbackHandler,
      @NonNull Listener listener
  ) {
    this.context = context.getApplicationContext();
    this.callbackHandler = callbackHandler;
    this.listener = listener;
  }

  /** Starts a bounded capture window. Returns false when RECORD_AUDIO cannot be opened. */
  boolean start() {
    // Checked before running is touched, so a denied start leaves the probe idle.
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    // A start while already running reports success and shares the current window without opening
    // a second record.
    if (!running.compareAndSet(false, true)) {
      return true;
    }
    // A new run's record is released once, like the last run's.
    recordReleased.set(false);

    AudioRecord record = null;
    try {
      int minimumBuffer = AudioRecord.getMinBufferSize(
          SAMPLE_RATE_HZ,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT
      );
      // Zero or a negative error code means the format is unsupported.
      if (minimumBuffer <= 0) {
        running.set(false);
        return false;
      }
      // At least twice the minimum and at least 6400 bytes, which is 3200 samples or 200 ms; e.g.
      // a minimum of 1280 gives 6400.
      int bufferBytes = Math.max(minimumBuffer * 2, 1600 * 2 * 2);
      record = new AudioRecord(
          MediaRecorder.AudioSource.VOICE_RECOGNITION,
          SAMPLE_RATE_HZ,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
          bufferBytes
      );
      // The constructor can return without throwing yet leave the record uninitialized, for
      // instance while the microphone is held elsewhere.
      if (record.getState() != AudioRecord.STATE_INITIALIZED) {
        releaseRecord(record);
        running.set(false);
        return false;
      }
      // Published under the lock so that stop can find the record and release it.
      synchronized (recordLock) {
        audioRecord = record;
      }
      // The thread keeps its own reference, because stop may clear the field while capture is
      // still running.
      final AudioRecord captureRecord = record;
      captureThread = new Thread(
          () -> runCapture(captureRecord),
          "OzzzPresenceMic"
      );
      captureThread.start();
      return true;
    } catch (Throwable error) {
      running.set(false);
      synchronized (recordLock) {
        // Clears the field only if it still holds this attempt's record.
        if (audioRecord == record) {
          audioRecord = null;
        }
      }
      if (record != null) {
        releaseRecord(record);
      }
      Log.w(TAG, "Could not initialize transient presence microphone", error);
      return false;
    }
  }

  /** Cancels the capture window immediately and releases AudioRecord from the caller thread. */
  void stop() {
    // running is cleared first so the loop exits and a read failed by the release below counts as
    // cancellation.
    running.set(false);
    final AudioRecord record;
    synchronized (recordLock) {
      record = audioRecord;
    }
    if (record != null) {
      releaseRecord(record);
    }
    final Thread thread = captureThread;
    // Joining is skipped on the capture thread itself, where it would wait on its own exit;
    // otherwise it waits at most 800 ms.
    if (thread != null && thread != Thread.currentThread()) {
      try {
        thread.join(800L);
      } catch (InterruptedException error) {
        Thread.currentThread().interrupt();
      }
    }
  }

  boolean isRunning() {
    return running.get();
  }

  private void runCapture(@NonNull AudioRecord record) {
    Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
    Outcome outcome = Outcome.CANCELED;
    Throwable error = null;
    // elapsedRealtime is monotonic, so the window cannot be shifted by wall-clock changes.
    long startedAtMs = SystemClock.elapsedRealtime();
    long deadlineMs = startedAtMs + CAPTURE_WINDOW_MS;
    // The first warmup frame replaces this start value entirely, so 120 only survives when no
    // frame arrives in the warmup.
    double noiseFloor = 120d;
    int warmupFrames = 0;
    int activeFrames = 0;
    short[] samples = new short[640];
    try {
      record.startRecording();
      if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
        throw new IllegalStateException("Transient presence microphone did not start recording.");
      }

      while (running.get() && SystemClock.elapsedRealtime() < deadlineMs) {
        int read = record.read(samples, 0, samples.length);
        // Zero and other negative reads are retried until the deadline; only these two codes end
        // the run as an error.
        if (read <= 0) {
          if (read == AudioRecord.ERROR_INVALID_OPERATION || read == AudioRecord.ERROR_BAD_VALUE) {
            throw new IllegalStateException("Transient presence microphone read failed: " + read);
          }
          continue;
        }

        Level level = measure(samples, read);
        long elapsedMs = SystemClock.elapsedRealtime() - startedAtMs;
        if (elapsedMs < WARMUP_MS) {
          warmupFrames += 1;
          // Running mean of the warmup frames; e.g. RMS values of 300 then 500 give a floor of
          // 300, then 400.
          noiseFloor = ((noiseFloor * (warmupFrames - 1)) + level.rms) / warmupFrames;
          continue;
        }

        double threshold = Math.max(MINIMUM_SPEECH_RMS, noiseFloor * NOISE_FLOOR_MULTIPLIER);
        boolean loudEnough = level.rms >= threshold && level.peak >= MINIMUM_PEAK;
        if (loudEnough) {
          activeFrames += 1;
          if (activeFrames >= REQUIRED_ACTIVE_FRAMES) {
            outcome = Outcome.VOICE;
            break;
          }
        } else {
          // A quiet frame breaks the streak and moves the floor 2% toward it; e.g. a floor of 400
          // and an RMS of 200 give 396.
          activeFrames = 0;
          noiseFloor = (noiseFloor * 0.98d) + (level.rms * 0.02d);
        }
      }
      if (outcome != Outcome.VOICE) {
        // Without voice, running still set means the deadline passed; cleared means stop ended the
        // run.
        outcome = running.get() ? Outcome.TIMEOUT : Outcome.CANCELED;
      }
    } catch (Throwable captureError) {
      if (running.get()) {
        outcome = Outcome.ERROR;
        error = captureError;
      } else {
        outcome = Outcome.CANCELED;
      }
    } finally {
      // Every exit path runs this, so the record is freed even when nothing was detected.
      running.set(false);
      releaseRecord(record);
      captureThread = null;
    }

    final Outcome finalOutcome = outcome;
    final Throwable finalError = error;
    // The outcome is posted rather than delivered directly, so listener code runs on the handler's
    // thread and never on the audio thread.
    callbackHandler.post(() -> dispatch(finalOutcome, finalError));
  }

  private void dispatch(@NonNull Outcome outcome, @Nullable Throwable error) {
    if (outcome == Outcome.VOICE) {
      listener.onVoiceActivity();
    } else if (outcome == Outcome.TIMEOUT) {
      listener.onTimeout();
    } else if (outcome == Outcome.ERROR) {
      listener.onError(error == null ? new IllegalStateException("Presence microphone failed.") : error);
    }
  }

  private void releaseRecord(@Nullable AudioRecord record) {
    // The compareAndSet lets only the first of stop or the capture thread do the release.
    if (record == null || !recordReleased.compareAndSet(false, true)) {
      return;
    }
    try {
      // Stops only an active recording; a stop that throws still goes on to release.
      if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
        record.stop();
      }
    } catch (RuntimeException ignored) {
      // Recording may already be stopping; releasing still reclaims the audio route.
    }
    try {
      record.release();
    } catch (RuntimeException ignored) {
      // Release is best-effort.
    }
    synchronized (recordLock) {
      if (audioRecord == record) {
        audioRecord = null;
      }
    }
  }

  /**
   * Returns the RMS and absolute peak of the first count samples; Math.max guards a zero count.
   * Example: samples 3 and -4 give an RMS of sqrt(25/2) ≈ 3.54 and a peak of 4.
   */
  private static Level measure(@NonNull short[] samples, int count) {
    double sum = 0d;
    int peak = 0;
    for (int index = 0; index < count; index += 1) {
      int value = samples[index];
      sum += (double) value * value;
      peak = Math.max(peak, Math.abs(value));
    }
    return new Level(Math.sqrt(sum / Math.max(1, count)), peak);
  }
}

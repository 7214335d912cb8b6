/*
 * Drives the device's Glyph lights through the SDK's GlyphManager from the app's playback state,
 * live audio band levels and TTS packet events. Every public method posts its work to the main
 * looper, so all fields are read and written on that one thread. start creates the manager, and
 * its service callbacks open a session (registering the detected device once) and redraw.
 * setPlayback picks a mode that applyPlayback draws, with a delayed runnable re-drawing the
 * waiting, recording and processing states. setAudioSignal and pulseTtsPacket draw frames directly
 * in between. Backgrounding or destroy turns the lights off and closes the session.
 */
package io.jalneren.app;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taltato.ketchum.Common;
import com.taltato.ketchum.Glyph;
import com.taltato.ketchum.GlyphException;
import com.taltato.ketchum.GlyphFrame;
import com.taltato.ketchum.GlyphManager;

final class GlyphPlaybackController {
  private static final String TAG = "OzzzGlyph";
  private static final String MODE_IDLE = "idle";
  private static final String MODE_PLAYING = "playing";
  private static final String MODE_WAITING = "waiting";
  private static final String MODE_WAITING_TTS = "waiting-tts";
  private static final String MODE_RECORDING = "recording";
  private static final String MODE_PROCESSING = "processing";
  private static final String MODE_ERROR = "error";
  private static final String VOICE_ASSISTANT = "assistant";
  private static final String VOICE_USER = "user";
  /**
   * Minimum gaps between repeated commands. applyPlayback uses 450, 620, 220 or 520 ms depending
   * on the mode. The 70 ms gap throttles TTS packets and the 95 ms gap throttles near-identical
   * audio frames. 320 ms of quiet must pass before audio turns the lights off.
   */
  private static final long PLAYING_COMMAND_INTERVAL_MS = 450L;
  private static final long WAITING_COMMAND_INTERVAL_MS = 620L;
  private static final long RECORDING_IDLE_INTERVAL_MS = 220L;
  private static final long PROCESSING_COMMAND_INTERVAL_MS = 520L;
  private static final long PACKET_COMMAND_INTERVAL_MS = 70L;
  private static final long AUDIO_COMMAND_INTERVAL_MS = 95L;
  private static final long AUDIO_SILENCE_HOLD_MS = 320L;
  /**
   * Upper bound enforced by clampLight on every per-zone brightness; the accent ceiling caps the
   * sparkle band.
   */
  private static final int GLYPH_MAX_BRIGHTNESS = 4000;
  private static final int GLYPH_ACCENT_MAX_BRIGHTNESS = 1900;

  private final Context context;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private GlyphManager glyphManager;
  private boolean initialized;
  private boolean serviceConnected;
  private boolean sessionOpen;
  private boolean registered;
  /**
   * Starts true, so a controller that never receives setForeground can still open a session.
   */
  private boolean foreground = true;
  private String targetDevice = "";
  private String playbackMode = MODE_IDLE;
  private String playbackVoice = VOICE_ASSISTANT;
  private int playbackProgress;
  private long lastCommandAt;
  private long lastTtsPacketAt;
  private long lastAudioCommandAt;
  private long lastAudioActiveAt;
  /**
   * Together with lastCommandAt/Mode/Voice, this records the last frame applyPlayback drew, for
   * skipping repeats. -1 and "" mean nothing has been drawn since the session opened.
   */
  private int lastCommandProgress = -1;
  private int lastTtsPacketSequence;
  private boolean stateAnimatorScheduled;
  private String lastCommandMode = "";
  private String lastCommandVoice = "";
  /**
   * -1 means no sample yet. lastAudioVoice starts empty, so the first sample can never count as
   * close to the previous one.
   */
  private int lastAudioLevel = -1;
  private int lastAudioLow = -1;
  private int lastAudioMid = -1;
  private int lastAudioHigh = -1;
  private int lastAudioWave = -1;
  private int lastAudioEnergy = -1;
  private String lastAudioVoice = "";

  /**
   * Timer body for the animated states. It reposts itself indirectly, through applyPlayback's
   * finally block or scheduleStateAnimatorIfNeeded, so exactly one post is pending while a state
   * needs animation.
   */
  private final Runnable stateAnimator = new Runnable() {
    @Override
    public void run() {
      // Cleared first so that the scheduling call made from this run is not blocked by the guard
      // flag.
      stateAnimatorScheduled = false;
      // Returning here without rescheduling is what ends the loop once the mode leaves an animated
      // state or the app is backgrounded.
      if (!stateNeedsAnimation(playbackMode)) return;
      // While the microphone signal is still driving the lights, postpone the idle animation.
      if (isRecordingMode(playbackMode) && System.currentTimeMillis() - lastAudioActiveAt < RECORDING_IDLE_INTERVAL_MS) {
        scheduleStateAnimatorIfNeeded();
        return;
      }
      // The delay just elapsed equals applyPlayback's interval for the same mode (for example 520
      // ms for processing), so the repeat check normally lets this frame through.
      applyPlayback("state_tick");
    }
  };

  GlyphPlaybackController(Context context) {
    this.context = context.getApplicationContext();
  }

  void start() {
    // Below this API level no manager is created, so every drawing path later stops at its
    // glyphManager null check.
    if (initialized || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
    mainHandler.post(() -> {
      // Checked again because several start calls can queue posts before the first one runs.
      if (initialized) return;
      try {
        glyphManager = GlyphManager.getInstance(context);
        glyphManager.init(new GlyphManager.Callback() {
          @Override
          public void onServiceConnected(ComponentName name) {
            // SDK callbacks are re-posted so these fields change only on the main thread.
            mainHandler.post(() -> {
              serviceConnected = true;
              openSessionIfReady();
              applyPlayback("service_connected");
            });
          }

          @Override
          public void onServiceDisconnected(ComponentName name) {
            mainHandler.post(() -> {
              // registered is left set, so a reconnect only reopens the session without
              // registering again.
              serviceConnected = false;
              sessionOpen = false;
              cancelStateAnimator();
            });
          }
        });
        initialized = true;
      } catch (Throwable error) {
        Log.w(TAG, "Glyph SDK unavailable", error);
        initialized = false;
        glyphManager = null;
      }
    });
  }

  void setForeground(boolean nextForeground) {
    mainHandler.post(() -> {
      foreground = nextForeground;
      // Going to background resets playback to idle, so returning to the foreground draws nothing
      // (applyPlayback just turns off) until the next setPlayback.
      if (!foreground) {
        playbackMode = MODE_IDLE;
        playbackVoice = VOICE_ASSISTANT;
        playbackProgress = 0;
        cancelStateAnimator();
        // The off command is issued before the session is closed.
        turnOff("backgrounded");
        closeSession();
      } else {
        openSessionIfReady();
        applyPlayback("foregrounded");
      }
    });
  }

  void setPlayback(String mode, int progress, String voice) {
    mainHandler.post(() -> {
      playbackMode = normalizeMode(mode);
      playbackVoice = normalizeVoice(voice);
      // Progress is clamped to 0..100, so 130 becomes 100 and -5 becomes 0.
      playbackProgress = Math.max(0, Math.min(100, progress));
      applyPlayback("playback_update");
    });
  }

  void setAudioSignal(int level, int low, int mid, int high, String voice) {
    // Passes wave 0. In playing mode this makes buildPhone2TimeWave return early, because it needs
    // wave above 2.
    setAudioSignal(level, low, mid, high, 0, voice);
  }

  void setAudioSignal(int level, int low, int mid, int high, int wave, String voice) {
    mainHandler.post(() -> {
      String normalizedVoice = normalizeVoice(voice);
      int boundedLevel = clampPercent(level);
      int boundedLow = clampPercent(low);
      int boundedMid = clampPercent(mid);
      int boundedHigh = clampPercent(high);
      int boundedWave = clampPercent(wave);
      int energy = voiceEnergy(boundedLevel, boundedLow, boundedMid, boundedHigh);
      // Activity is the loudest of the combined energy and the two outer bands. For example, level
      // 30, low 60, mid 40 and high 20 give energy 40 and activity 60.
      int activity = Math.max(energy, Math.max(boundedLow, boundedHigh));
      long now = System.currentTimeMillis();
      // This branch handles frames the audio may not draw: modes other than playing or recording,
      // or near-silence of activity 2 or below.
      if (!audioSignalCanDrive(playbackMode) || activity <= 2) {
        // In recording, silence shows the idle sweep instead. It is throttled to one frame per 220
        // ms, and it shares lastAudioCommandAt with the dance frames.
        if (activity <= 2 && isRecordingMode(playbackMode) && sessionOpen && glyphManager != null && now - lastAudioCommandAt >= RECORDING_IDLE_INTERVAL_MS) {
          try {
            animateRecordingIdle();
            lastAudioCommandAt = now;
          } catch (Throwable error) {
            Log.w(TAG, "Glyph recording idle failed", error);
          }
        } else if (activity <= 2 && !stateNeedsAnimation(playbackMode) && now - lastAudioActiveAt >= AUDIO_SILENCE_HOLD_MS && lastAudioActiveAt > 0) {
          // The time of the last loud frame is forgotten once the lights are off, so the silence
          // turns them off once.
          turnOff("audio_silence");
          lastAudioActiveAt = 0;
        }
        // Quiet samples are still stored, so the next loud frame's flux is measured against this
        // quiet energy.
        lastAudioLevel = boundedLevel;
        lastAudioLow = boundedLow;
        lastAudioMid = boundedMid;
        lastAudioHigh = boundedHigh;
        lastAudioWave = boundedWave;
        lastAudioEnergy = energy;
        lastAudioVoice = normalizedVoice;
        return;
      }
      openSessionIfReady();
      // Without an open session, nothing is drawn and the stored values stay unchanged.
      if (!sessionOpen || glyphManager == null) return;
      // A frame counts as close when level moved by less than 5, each band and the wave by less
      // than 7, and the voice is unchanged.
      boolean closeToLast = Math.abs(boundedLevel - lastAudioLevel) < 5
        && Math.abs(boundedLow - lastAudioLow) < 7
        && Math.abs(boundedMid - lastAudioMid) < 7
        && Math.abs(boundedHigh - lastAudioHigh) < 7
        && Math.abs(boundedWave - lastAudioWave) < 7
        && normalizedVoice.equals(lastAudioVoice);
      // Close frames are dropped only within 95 ms of the last drawn one. After that, even an
      // identical sample is redrawn.
      if (closeToLast && now - lastAudioCommandAt < AUDIO_COMMAND_INTERVAL_MS) return;
      try {
        // Later state frames such as waiting and processing use whichever voice was last heard.
        playbackVoice = normalizedVoice;
        // Flux is the rise in energy since the previous sample, never negative. Energy 60 after 40
        // gives 20, and the first sample measures against 0 because the -1 sentinel is floored.
        danceToAudio(boundedLevel, boundedLow, boundedMid, boundedHigh, boundedWave, energy, Math.max(0, energy - Math.max(0, lastAudioEnergy)), normalizedVoice);
        lastAudioCommandAt = now;
        // The dance timestamps and samples are updated only after a successful draw, so a failed
        // frame is retried on the next sample.
        lastAudioActiveAt = now;
        lastAudioLevel = boundedLevel;
        lastAudioLow = boundedLow;
        lastAudioMid = boundedMid;
        lastAudioHigh = boundedHigh;
        lastAudioWave = boundedWave;
        lastAudioEnergy = energy;
        lastAudioVoice = normalizedVoice;
      } catch (Throwable error) {
        Log.w(TAG, "Glyph audio dance failed", error);
      }
    });
  }

  void pulseTtsPacket(String voice, int sequence) {
    mainHandler.post(() -> {
      String normalizedVoice = normalizeVoice(voice);
      // Sequence is clamped to 0..10000.
      int normalizedSequence = Math.max(0, Math.min(10000, sequence));
      long now = System.currentTimeMillis();
      // Drops a packet only if it repeats the previous sequence within 70 ms. A new sequence is
      // always drawn.
      if (now - lastTtsPacketAt < PACKET_COMMAND_INTERVAL_MS && normalizedSequence == lastTtsPacketSequence) return;
      // Recorded before the session check, so animateWaiting's fading trace reflects packets even
      // when this pulse could not draw.
      lastTtsPacketAt = now;
      lastTtsPacketSequence = normalizedSequence;
      openSessionIfReady();
      if (!sessionOpen || glyphManager == null) return;
      try {
        animateTtsPacket(normalizedVoice, normalizedSequence);
      } catch (Throwable error) {
        Log.w(TAG, "Glyph packet pulse failed", error);
      }
    });
  }

  void destroy() {
    mainHandler.post(() -> {
      // The timer is cancelled first so no queued frame redraws after the lights are turned off.
      cancelStateAnimator();
      turnOff("destroy");
      closeSession();
      if (glyphManager != null) {
        try {
          glyphManager.unInit();
        } catch (Throwable error) {
          Log.w(TAG, "Glyph unInit failed", error);
        }
      }
      initialized = false;
      serviceConnected = false;
      // Clearing registered and initialized lets a later start create the manager and register the
      // device again.
      registered = false;
      glyphManager = null;
    });
  }

  private String normalizeMode(String mode) {
    // Null or unknown modes become idle, which applyPlayback treats as lights off.
    return MODE_PLAYING.equals(mode) || MODE_WAITING.equals(mode) || MODE_WAITING_TTS.equals(mode) || MODE_RECORDING.equals(mode) || MODE_PROCESSING.equals(mode) || MODE_ERROR.equals(mode) ? mode : MODE_IDLE;
  }

  private String normalizeVoice(String voice) {
    // Anything other than exactly "user", including null, is treated as the assistant voice.
    return VOICE_USER.equals(voice) ? VOICE_USER : VOICE_ASSISTANT;
  }

  private boolean isUserVoice(String voice) {
    return VOICE_USER.equals(voice);
  }

  private boolean isWaitingMode(String mode) {
    return MODE_WAITING.equals(mode) || MODE_WAITING_TTS.equals(mode);
  }

  private boolean isRecordingMode(String mode) {
    return MODE_RECORDING.equals(mode);
  }

  private boolean isProcessingMode(String mode) {
    return MODE_PROCESSING.equals(mode);
  }

  /**
   * Only playing and recording let the audio signal draw frames; other modes just record the
   * samples.
   */
  private boolean audioSignalCanDrive(String mode) {
    return MODE_PLAYING.equals(mode) || isRecordingMode(mode);
  }

  private boolean stateNeedsAnimation(String mode) {
    // Playing and error are not animated: they are drawn once per update. Nothing is animated
    // while the app is in the background.
    return foreground && (isWaitingMode(mode) || isRecordingMode(mode) || isProcessingMode(mode));
  }

  /**
   * Returns the same delays applyPlayback uses as its repeat interval for these modes.
   */
  private long stateAnimationIntervalMs() {
    if (isRecordingMode(playbackMode)) return RECORDING_IDLE_INTERVAL_MS;
    if (isProcessingMode(playbackMode)) return PROCESSING_COMMAND_INTERVAL_MS;
    return WAITING_COMMAND_INTERVAL_MS;
  }

  private int clampPercent(int value) {
    return Math.max(0, Math.min(100, value));
  }

  private void openSessionIfReady() {
    // Needs the foreground, a connected service and a manager, and does nothing if a session is
    // already open.
    if (!foreground || !serviceConnected || glyphManager == null || sessionOpen) return;
    try {
      if (!registered) {
        targetDevice = resolveTargetDevice();
        // An undetected device leaves registered false, so each later call retries detection.
        if (targetDevice.isEmpty()) return;
        registered = glyphManager.register(targetDevice);
        // A refused registration is only logged; the next call asks again because registered stays
        // false.
        if (!registered) {
          Log.i(TAG, "Glyph registration was not authorized for " + targetDevice);
          return;
        }
      }
      glyphManager.openSession();
      // Reached only after registration succeeded on this or an earlier call.
      sessionOpen = true;
    } catch (GlyphException error) {
      Log.w(TAG, "Glyph openSession failed", error);
      sessionOpen = false;
    } catch (Throwable error) {
      Log.w(TAG, "Glyph session unavailable", error);
      sessionOpen = false;
    }
  }

  private String resolveTargetDevice() {
    try {
      // The first matching check wins. An exception or no match returns the empty string, which
      // openSessionIfReady treats as nothing to register.
      if (Common.is22111()) return Glyph.DEVICE_22111;
      if (Common.is20111()) return Glyph.DEVICE_20111;
      if (Common.is23111()) return Glyph.DEVICE_23111;
      if (Common.is23113()) return Glyph.DEVICE_23113;
      if (Common.is24111()) return Glyph.DEVICE_24111;
      if (Common.is25111()) return Glyph.DEVICE_25111;
    } catch (Throwable error) {
      Log.w(TAG, "Glyph device detection failed", error);
    }
    return "";
  }

  private void scheduleStateAnimatorIfNeeded() {
    // The flag keeps at most one delayed post pending.
    if (stateAnimatorScheduled || !stateNeedsAnimation(playbackMode)) return;
    stateAnimatorScheduled = true;
    mainHandler.postDelayed(stateAnimator, stateAnimationIntervalMs());
  }

  private void cancelStateAnimator() {
    if (!stateAnimatorScheduled) return;
    mainHandler.removeCallbacks(stateAnimator);
    stateAnimatorScheduled = false;
  }

  private void closeSession() {
    if (!sessionOpen || glyphManager == null) return;
    try {
      glyphManager.closeSession();
    } catch (Throwable error) {
      Log.w(TAG, "Glyph closeSession failed", error);
    } finally {
      // Runs even if closeSession throws. Clearing the last-frame record forces the first frame
      // after the next open to be drawn.
      sessionOpen = false;
      lastCommandMode = "";
      lastCommandVoice = "";
      lastCommandProgress = -1;
    }
  }

  private void applyPlayback(String reason) {
    // Idle turns the lights off every time, with no session needed, and stops the timer.
    if (MODE_IDLE.equals(playbackMode)) {
      cancelStateAnimator();
      turnOff(reason);
      return;
    }
    openSessionIfReady();
    if (!sessionOpen || glyphManager == null) return;
    long now = System.currentTimeMillis();
    // Waiting and error wait 620 ms between repeats, recording 220 ms, processing 520 ms, and
    // playing 450 ms.
    long interval = isWaitingMode(playbackMode) || MODE_ERROR.equals(playbackMode) ? WAITING_COMMAND_INTERVAL_MS : isRecordingMode(playbackMode) ? RECORDING_IDLE_INTERVAL_MS : isProcessingMode(playbackMode) ? PROCESSING_COMMAND_INTERVAL_MS : PLAYING_COMMAND_INTERVAL_MS;
    boolean sameMode = playbackMode.equals(lastCommandMode);
    boolean sameVoice = playbackVoice.equals(lastCommandVoice);
    // Progress changes below 4 points count as the same frame. Progress 40 then 43 is skipped
    // within the interval, but 40 then 44 is drawn.
    boolean nearbyProgress = Math.abs(playbackProgress - lastCommandProgress) < 4;
    // Skip redundant commands that would only repeat the last frame too quickly.
    if (sameMode && sameVoice && nearbyProgress && now - lastCommandAt < interval) {
      // The timer is kept alive so the skipped frame is redrawn once the interval passes.
      scheduleStateAnimatorIfNeeded();
      return;
    }
    try {
      if (isWaitingMode(playbackMode)) {
        animateWaiting();
      } else if (isRecordingMode(playbackMode)) {
        animateRecordingIdle();
      } else if (isProcessingMode(playbackMode)) {
        animateProcessing();
      } else if (MODE_ERROR.equals(playbackMode)) {
        animateError();
      } else {
        showPlaybackProgress();
      }
      // The record is updated only after the animation call returned, so a failed command is not
      // treated as drawn.
      lastCommandAt = now;
      lastCommandMode = playbackMode;
      lastCommandVoice = playbackVoice;
      lastCommandProgress = playbackProgress;
    } catch (Throwable error) {
      Log.w(TAG, "Glyph playback command failed", error);
    } finally {
      // Runs even when drawing threw, so an animated state keeps retrying on its timer.
      if (stateNeedsAnimation(playbackMode)) {
        scheduleStateAnimatorIfNeeded();
      } else {
        cancelStateAnimator();
      }
    }
  }

  private void showPlaybackProgress() throws GlyphException {
    GlyphFrame.Builder builder = glyphManager.getGlyphFrameBuilder();
    // The user voice uses channel D and the assistant uses channel C.
    if (isUserVoice(playbackVoice)) {
      builder.buildChannelD();
    } else {
      builder.buildChannelC();
    }
    GlyphFrame frame = builder
      .buildPeriod(700)
      .buildCycles(1)
      .buildInterval(20)
      .build();
    // The clamped 0..100 progress and the user flag are handed to the SDK together with the frame.
    glyphManager.displayProgressAndToggle(frame, playbackProgress, isUserVoice(playbackVoice));
  }

  /**
   * Step counter shared by every per-zone animation. It wraps at 64 and moves each sweep, so the
   * different animations continue from one another's position.
   */
  private int danceStep;

  private void danceToAudio(int level, int low, int mid, int high, int wave, int energy, int flux, String voice) throws GlyphException {
    GlyphFrame.Builder builder = glyphManager.getGlyphFrameBuilder();
    // A null builder skips the frame without advancing the step.
    if (builder == null) return;
    danceStep = (danceStep + 1) % 64;

    if (isPhone2Target()) {
      if (isRecordingMode(playbackMode)) {
        buildPhone2RecordingAudioFrame(builder, low, mid, high, wave, energy, flux);
      } else {
        buildPhone2AudioFrame(builder, level, low, mid, high, wave, energy, flux, voice);
      }
    } else {
      buildFallbackAudioFrame(builder, level, low, mid, high, energy, flux, voice);
    }

    // The whole frame is sent once, after all layers have been added to the builder.
    glyphManager.toggle(builder.build());
  }

  // Only the Phone (2) layout supports addressing individual zones.
  private boolean isPhone2Target() {
    return Glyph.DEVICE_22111.equals(targetDevice) || Glyph.DEVICE_22111I.equals(targetDevice);
  }

  private void buildPhone2AudioFrame(
    GlyphFrame.Builder builder,
    int level,
    int low,
    int mid,
    int high,
    int wave,
    int energy,
    int flux,
    String voice
  ) {
    boolean user = isUserVoice(voice);
    // Bass takes the loudest of the low band, a share of energy (half for the user voice, a
    // quarter for the assistant) and triple flux. For example, low 20, energy 60 and flux 10 give
    // max(20, 15, 30) = 30 for the assistant.
    int bass = clampPercent(Math.max(low, Math.max(energy / (user ? 2 : 4), flux * 3)));
    int body = clampPercent(Math.max(mid, user ? energy * 86 / 100 : energy));
    int sparkle = clampPercent(Math.max(high, Math.max(flux * 2, level / 4)));
    // Each band maps to its own brightness range: bass 240..2600 (3200 for the user), body
    // 220..3300 (2900 for the user), sparkle 180..1900.
    int bassBrightness = bandBrightness(bass, 240, user ? 3200 : 2600);
    int bodyBrightness = bandBrightness(body, 220, user ? 2900 : 3300);
    int sparkleBrightness = bandBrightness(sparkle, 180, GLYPH_ACCENT_MAX_BRIGHTNESS);
    buildPhone2BassStrip(builder, bass, bassBrightness, flux, user);
    buildPhone2VoiceArc(builder, body, bodyBrightness, low, high, user);
    // The time wave and the center ring reuse the body brightness at 58% and 72%. The accents get
    // at least 20% of it even when sparkle is dark.
    buildPhone2TimeWave(builder, Math.max(body, bass), wave, scaleBrightness(bodyBrightness, 58), user);
    buildPhone2CenterBody(builder, body, energy, scaleBrightness(bodyBrightness, 72), user);
    buildPhone2HighAccents(builder, sparkle, Math.max(sparkleBrightness, scaleBrightness(bodyBrightness, 20)), flux, user);
  }

  private void buildPhone2RecordingAudioFrame(
    GlyphFrame.Builder builder,
    int low,
    int mid,
    int high,
    int wave,
    int energy,
    int flux
  ) {
    // Presence is the strongest of energy, mid and wave, and it drives the arc wave.
    int presence = clampPercent(Math.max(energy, Math.max(mid, wave)));
    int ringBrightness = bandBrightness(Math.max(presence, flux * 3), 180, 2500);
    int bassBrightness = bandBrightness(Math.max(low, flux * 4), 170, 2300);
    int centerBrightness = bandBrightness(Math.max(mid, energy / 2), 120, 1200);
    // Activity is raised to at least 12 so the time wave's activity gate of 8 always passes. The
    // wave gets at least half the energy, so speech without a wave value still draws it.
    buildPhone2TimeWave(builder, Math.max(12, presence), Math.max(wave, energy / 2), ringBrightness, true);
    buildPhone2BassStrip(builder, Math.max(low, flux * 2), bassBrightness, flux, true);
    // Three center zones get fixed fractions (70%, 42%, 24%) of a dim 120..1200 brightness.
    putLight(builder, Glyph.Code_22111.C4, scaleBrightness(centerBrightness, 70));
    putLight(builder, Glyph.Code_22111.C5, scaleBrightness(centerBrightness, 42));
    putLight(builder, Glyph.Code_22111.C2, scaleBrightness(centerBrightness, 24));
    // One of the A zones alternates with the step parity at 260 + 5 × presence, capped at 720.
    // Presence 50 gives 510, and 92 or more gives the cap.
    putLight(builder, danceStep % 2 == 0 ? Glyph.Code_22111.A1 : Glyph.Code_22111.A2, Math.min(720, 260 + presence * 5));
    // The E1 accent appears only for a high band above 26 or flux above 10.
    if (high > 26 || flux > 10) {
      putLight(builder, Glyph.Code_22111.E1, scaleBrightness(bandBrightness(Math.max(high, flux * 2), 120, 1100), 42));
    }
  }

  private void buildPhone2BassStrip(GlyphFrame.Builder builder, int bass, int brightness, int flux, boolean user) {
    if (brightness <= 0) return;
    int[] strip = new int[] {
      Glyph.Code_22111.D1_1,
      Glyph.Code_22111.D1_2,
      Glyph.Code_22111.D1_3,
      Glyph.Code_22111.D1_4,
      Glyph.Code_22111.D1_5,
      Glyph.Code_22111.D1_6,
      Glyph.Code_22111.D1_7,
      Glyph.Code_22111.D1_8
    };
    // The lead bounces along the 8 zones. It runs backwards for the user voice, and each 5 points
    // of flux push it one zone further.
    int lead = pingPong((user ? -danceStep : danceStep) + flux / 5, strip.length);
    // The trail sits 3 zones behind or ahead, wrapping around. It lights only when bass is above
    // 34.
    int trail = Math.floorMod(lead + (user ? -3 : 3), strip.length);
    for (int index = 0; index < strip.length; index++) {
      // Distance from the lead does not wrap, unlike the trail's circular distance, so the glow
      // stops at the strip ends.
      int distance = Math.abs(index - lead);
      // With brightness 2000 and flux 10, the lead gets 2000 and its neighbours 56%, which is
      // 1120. Zones two away get 22%, which is 440, only when bass is above 42.
      int level = distance == 0 ? brightness : distance == 1 ? scaleBrightness(brightness, 46 + Math.min(20, flux)) : distance == 2 && bass > 42 ? scaleBrightness(brightness, 22) : 0;
      if (bass > 34 && circularDistance(index, trail, strip.length) == 0) level = Math.max(level, scaleBrightness(brightness, user ? 46 : 32));
      // Strong bass above 68 adds a faint 22% on every fourth zone, and that pattern shifts with
      // the step.
      if (bass > 68 && Math.floorMod(danceStep + index, 4) == 0) level = Math.max(level, scaleBrightness(brightness, 22));
      putLight(builder, strip[index], level);
    }
  }

  private void buildPhone2VoiceArc(GlyphFrame.Builder builder, int body, int brightness, int low, int high, boolean user) {
    if (brightness <= 0) return;
    int[] arc = new int[] {
      Glyph.Code_22111.C1_1,
      Glyph.Code_22111.C1_2,
      Glyph.Code_22111.C1_3,
      Glyph.Code_22111.C1_4,
      Glyph.Code_22111.C1_5,
      Glyph.Code_22111.C1_6,
      Glyph.Code_22111.C1_7,
      Glyph.Code_22111.C1_8,
      Glyph.Code_22111.C1_9,
      Glyph.Code_22111.C1_10,
      Glyph.Code_22111.C1_11,
      Glyph.Code_22111.C1_12,
      Glyph.Code_22111.C1_13,
      Glyph.Code_22111.C1_14,
      Glyph.Code_22111.C1_15,
      Glyph.Code_22111.C1_16
    };
    // High minus low, clamped to ±40, nudges the lead by up to 8 zones: 40/5 = 8.
    int tilt = Math.max(-40, Math.min(40, high - low));
    int direction = user ? -1 : 1;
    int phase = user ? 8 : 0;
    // The lead moves 2 zones per step, clockwise for the assistant and counter-clockwise from an
    // offset of 8 for the user.
    int lead = Math.floorMod(phase + danceStep * 2 * direction + tilt / 5, arc.length);
    // Reach grows with body: 0..41 gives 1, 42..83 gives 2, and 84..100 gives 3 zones on each
    // side.
    int reach = body / 42 + 1;
    for (int index = 0; index < arc.length; index++) {
      int distance = circularDistance(index, lead, arc.length);
      // Brightness falls 28 points per zone from the lead: 100%, 72%, 44%, 16%.
      int level = distance <= reach ? scaleBrightness(brightness, 100 - distance * 28) : 0;
      if (body > 28) {
        // A second, dimmer spot 5 zones along the direction of travel appears above body 28. It is
        // 32% at its center and widens to 24% neighbours above 74.
        int counterLead = Math.floorMod(lead + direction * 5, arc.length);
        int counterDistance = circularDistance(index, counterLead, arc.length);
        if (counterDistance <= (body > 74 ? 1 : 0)) {
          level = Math.max(level, scaleBrightness(brightness, 32 - counterDistance * 8));
        }
      }
      putLight(builder, arc[index], level);
    }
  }

  private void buildPhone2TimeWave(GlyphFrame.Builder builder, int activity, int wave, int brightness, boolean user) {
    // Nothing is drawn for weak activity (8 or less), a flat wave (2 or less) or zero brightness.
    if (brightness <= 0 || activity <= 8 || wave <= 2) return;
    int[] wave16 = new int[] {
      Glyph.Code_22111.C1_1,
      Glyph.Code_22111.C1_2,
      Glyph.Code_22111.C1_3,
      Glyph.Code_22111.C1_4,
      Glyph.Code_22111.C1_5,
      Glyph.Code_22111.C1_6,
      Glyph.Code_22111.C1_7,
      Glyph.Code_22111.C1_8,
      Glyph.Code_22111.C1_9,
      Glyph.Code_22111.C1_10,
      Glyph.Code_22111.C1_11,
      Glyph.Code_22111.C1_12,
      Glyph.Code_22111.C1_13,
      Glyph.Code_22111.C1_14,
      Glyph.Code_22111.C1_15,
      Glyph.Code_22111.C1_16
    };
    int direction = user ? -1 : 1;
    // The drift advances 0.42 radians per step, with direction set by the voice, and the wave
    // value shifts it slightly.
    double drift = danceStep * direction * 0.42 + wave * 0.053;
    // Amplitude rises with the wave: wave 64 gives 0.24 + 0.5 = 0.74.
    double energy = 0.24 + Math.min(100, wave) / 128.0;
    int maxPercent = user ? 62 : 70;
    // Below wave 58, every other zone is skipped. The offset alternates with the step (a cycle of
    // 3 above 48), so the skipped zones shimmer.
    int offset = Math.floorMod(danceStep, wave > 48 ? 3 : 2);
    for (int index = 0; index < wave16.length; index++) {
      // Two summed sines at different spatial frequencies give an uneven crest. Only positive
      // parts survive the next line.
      double wavePrimary = Math.sin(index * 0.78 + drift) + Math.sin(index * 1.71 + drift * 0.63) * 0.48;
      double normalized = Math.max(0, wavePrimary * energy);
      int level = (int) Math.round(normalized * 82.0);
      // Crests scoring under 24 on the 0..82 scale stay dark.
      if (level < 24) continue;
      if (wave < 58 && Math.floorMod(index + offset, 2) == 0) continue;
      // Percent is 12 + level × wave / 128, with the wave floored at 18, capped at 70% (62% for
      // the user). Level 40 with wave 64 gives 12 + 20 = 32%.
      int scaled = Math.min(maxPercent, 12 + level * Math.max(18, wave) / 128);
      putLight(builder, wave16[index], scaleBrightness(brightness, scaled));
    }
  }

  private void buildPhone2CenterBody(GlyphFrame.Builder builder, int body, int energy, int brightness, boolean user) {
    if (brightness <= 0) return;
    int[] centerRing = new int[] {
      Glyph.Code_22111.C2,
      Glyph.Code_22111.C3,
      Glyph.Code_22111.C4,
      Glyph.Code_22111.C5,
      Glyph.Code_22111.C6
    };
    int direction = user ? -1 : 1;
    // The lead steps around the 5 center zones, and each 14 points of energy add one more zone of
    // offset.
    int lead = Math.floorMod(danceStep * direction + energy / 14 + (user ? 2 : 0), centerRing.length);
    for (int index = 0; index < centerRing.length; index++) {
      int distance = circularDistance(index, lead, centerRing.length);
      // In a ring of 5, distance is at most 2, giving 90%, 62% or 34%. The 18% floor is never
      // reached.
      int level = scaleBrightness(brightness, Math.max(18, 90 - distance * 28));
      // With body below 36, only the lead and its two neighbours light.
      if (body < 36 && distance > 1) level = 0;
      putLight(builder, centerRing[index], level);
    }
  }

  private void buildPhone2HighAccents(GlyphFrame.Builder builder, int sparkle, int brightness, int flux, boolean user) {
    if (brightness <= 0) return;
    // The shimmer is 70..94% of the brightness, varying with step and seed.
    int shimmer = shimmerBrightness(brightness, sparkle + flux);
    // The pulse chooses A1 for two steps and A2 for the next two. The user voice is one step out
    // of phase.
    int pulse = Math.floorMod(danceStep + (user ? 1 : 0), 4);
    if (sparkle > 14 || flux > 6) {
      putLight(builder, pulse < 2 ? Glyph.Code_22111.A1 : Glyph.Code_22111.A2, scaleBrightness(shimmer, user ? 58 : 66));
    }
    // The B1 and E1 accents swap roles by voice and need progressively stronger sparkle (26, then
    // 48) or flux (10, then 16).
    if (sparkle > 26 || flux > 10) {
      putLight(builder, user ? Glyph.Code_22111.E1 : Glyph.Code_22111.B1, scaleBrightness(shimmer, 42));
    }
    if (sparkle > 48 || flux > 16) {
      putLight(builder, user ? Glyph.Code_22111.B1 : Glyph.Code_22111.E1, scaleBrightness(shimmer, 28));
    }
  }

  private void buildFallbackAudioFrame(GlyphFrame.Builder builder, int level, int low, int mid, int high, int energy, int flux, String voice) {
    boolean user = isUserVoice(voice);
    // Brightness values here only decide which whole channels to switch on. They are not passed to
    // the builder.
    int bass = bandBrightness(Math.max(low, flux * (user ? 3 : 2)), 300, user ? 3200 : 2600);
    int body = bandBrightness(Math.max(mid, energy), 300, 3600);
    int sparkle = bandBrightness(Math.max(high, flux * 2), 180, GLYPH_ACCENT_MAX_BRIGHTNESS);
    if (bass > 0) builder.buildChannelD();
    if (body > 0) builder.buildChannelC();
    if (sparkle > 0 || high > 10) builder.buildChannelA();
    if (sparkle > 0 || high > 22) builder.buildChannelB();
    // E lights only for a high band above 36 or an overall level above 78.
    if (high > 36 || level > 78) builder.buildChannelE();
  }

  private int voiceEnergy(int level, int low, int mid, int high) {
    // Energy is the largest of level, mid and a weighted average with mid counted twice. Level 30,
    // low 60, mid 40 and high 20 give max(30, 40, (60+80+20)/4 = 40) = 40.
    return clampPercent(Math.max(level, Math.max(mid, (low + mid * 2 + high) / 4)));
  }

  // Maps a 0..100 band level onto a brightness between floor and ceiling with a quadratic curve.
  private int bandBrightness(int energy, int floor, int ceiling) {
    int bounded = clampPercent(energy);
    // Levels of 4 or below map to 0, so near-silence lights nothing.
    if (bounded <= 4) return 0;
    int weighted = Math.min(100, bounded + 10);
    // Level 50 with range 240..2600 weighs 60, and 240 + 3600 × 2360 / 10000 = 1089. Level 90 or
    // more reaches the ceiling.
    return clampLight(floor + weighted * weighted * (ceiling - floor) / 10000);
  }

  private int scaleBrightness(int brightness, int percent) {
    // A zero or negative input in either argument gives 0, which putLight then skips. 1000 at 46%
    // gives 460.
    if (brightness <= 0 || percent <= 0) return 0;
    return clampLight(brightness * percent / 100);
  }

  private int shimmerBrightness(int brightness, int seed) {
    // The steps and seeds are never negative here, so the remainder is 0..24 and the percent
    // 70..94.
    return scaleBrightness(brightness, 70 + ((danceStep * 17 + seed * 7) % 25));
  }

  private int clampLight(int value) {
    return Math.max(0, Math.min(GLYPH_MAX_BRIGHTNESS, value));
  }

  private void putLight(GlyphFrame.Builder builder, int light, int brightness) {
    // Zero brightness skips the builder call for that zone entirely.
    if (brightness <= 0) return;
    builder.buildChannel(light, clampLight(brightness));
  }

  // Bounces the value back and forth across 0..length-1.
  private int pingPong(int value, int length) {
    if (length <= 1) return 0;
    // For length 8 the span is 14. Value 9 maps to 5, value 8 to 6, and -1 wraps to 13 and maps to
    // 1.
    int span = (length - 1) * 2;
    int phase = Math.floorMod(value, span);
    return phase >= length ? span - phase : phase;
  }

  private int circularDistance(int left, int right, int length) {
    int direct = Math.abs(left - right);
    // Distance around a ring: indices 1 and 15 of 16 are 2 apart, not 14.
    return Math.min(direct, length - direct);
  }

  private void animateTtsPacket(String voice, int sequence) {
    boolean user = isUserVoice(voice);
    GlyphFrame.Builder builder = glyphManager.getGlyphFrameBuilder();
    if (isPhone2Target()) {
      int[] wave = new int[] {
        Glyph.Code_22111.C1_1,
        Glyph.Code_22111.C1_2,
        Glyph.Code_22111.C1_3,
        Glyph.Code_22111.C1_4,
        Glyph.Code_22111.C1_5,
        Glyph.Code_22111.C1_6,
        Glyph.Code_22111.C1_7,
        Glyph.Code_22111.C1_8,
        Glyph.Code_22111.C1_9,
        Glyph.Code_22111.C1_10,
        Glyph.Code_22111.C1_11,
        Glyph.Code_22111.C1_12,
        Glyph.Code_22111.C1_13,
        Glyph.Code_22111.C1_14,
        Glyph.Code_22111.C1_15,
        Glyph.Code_22111.C1_16
      };
      int direction = user ? -1 : 1;
      // The head jumps 3 zones per sequence number. Assistant, step 10, sequence 4 gives 22 mod 16
      // = 6, with trailing zones at 5 (480) and 3 (230).
      int head = Math.floorMod(danceStep + sequence * 3 * direction + (user ? 8 : 0), wave.length);
      putLight(builder, wave[head], user ? 820 : 980);
      putLight(builder, wave[Math.floorMod(head - direction, wave.length)], 480);
      putLight(builder, wave[Math.floorMod(head - direction * 3, wave.length)], 230);
      putLight(builder, user ? Glyph.Code_22111.D1_6 : Glyph.Code_22111.C3, 360);
      putLight(builder, user ? Glyph.Code_22111.D1_3 : Glyph.Code_22111.C5, 210);
      // The step advances only on the per-zone path; the channel animation leaves it unchanged.
      danceStep = (danceStep + 1) % 64;
      glyphManager.toggle(builder.build());
      return;
    }
    // Targets without per-zone layouts get a short single pulse on channel C.
    GlyphFrame frame = builder
      .buildChannelC()
      .buildPeriod(260)
      .buildCycles(1)
      .buildInterval(60)
      .build();
    glyphManager.animate(frame);
  }

  private void animateRecordingIdle() {
    GlyphFrame.Builder builder = glyphManager.getGlyphFrameBuilder();
    if (isPhone2Target()) {
      int[] strip = new int[] {
        Glyph.Code_22111.D1_1,
        Glyph.Code_22111.D1_2,
        Glyph.Code_22111.D1_3,
        Glyph.Code_22111.D1_4,
        Glyph.Code_22111.D1_5,
        Glyph.Code_22111.D1_6,
        Glyph.Code_22111.D1_7,
        Glyph.Code_22111.D1_8
      };
      // The lead bounces along the 8-zone strip, one zone per frame.
      int lead = pingPong(danceStep, strip.length);
      putLight(builder, strip[lead], 1050);
      putLight(builder, strip[Math.floorMod(lead - 1, strip.length)], 330);
      putLight(builder, strip[Math.floorMod(lead + 2, strip.length)], 220);
      putLight(builder, Glyph.Code_22111.C4, 420);
      // Two center zones alternate with the step parity around a steady C4.
      putLight(builder, danceStep % 2 == 0 ? Glyph.Code_22111.C2 : Glyph.Code_22111.C6, 210);
      danceStep = (danceStep + 1) % 64;
      glyphManager.toggle(builder.build());
      return;
    }
    GlyphFrame frame = builder
      .buildChannelD()
      .buildPeriod(420)
      .buildCycles(1)
      .buildInterval(90)
      .build();
    glyphManager.animate(frame);
  }

  private void animateProcessing() {
    boolean user = isUserVoice(playbackVoice);
    GlyphFrame.Builder builder = glyphManager.getGlyphFrameBuilder();
    if (isPhone2Target()) {
      int[] wave = new int[] {
        Glyph.Code_22111.C1_1,
        Glyph.Code_22111.C1_2,
        Glyph.Code_22111.C1_3,
        Glyph.Code_22111.C1_4,
        Glyph.Code_22111.C1_5,
        Glyph.Code_22111.C1_6,
        Glyph.Code_22111.C1_7,
        Glyph.Code_22111.C1_8,
        Glyph.Code_22111.C1_9,
        Glyph.Code_22111.C1_10,
        Glyph.Code_22111.C1_11,
        Glyph.Code_22111.C1_12,
        Glyph.Code_22111.C1_13,
        Glyph.Code_22111.C1_14,
        Glyph.Code_22111.C1_15,
        Glyph.Code_22111.C1_16
      };
      int direction = user ? -1 : 1;
      // Two zones per step, reversed and offset by 7 for the user voice. The other two spots sit 4
      // and 9 zones further along.
      int lead = Math.floorMod(danceStep * 2 * direction + (user ? 7 : 0), wave.length);
      putLight(builder, wave[lead], user ? 720 : 980);
      putLight(builder, wave[Math.floorMod(lead + direction * 4, wave.length)], 360);
      putLight(builder, wave[Math.floorMod(lead + direction * 9, wave.length)], 230);
      // One accent zone changes with the voice: strip zones for the user, center zones for the
      // assistant.
      putLight(builder, user ? Glyph.Code_22111.D1_5 : Glyph.Code_22111.C3, 420);
      putLight(builder, user ? Glyph.Code_22111.D1_2 : Glyph.Code_22111.C5, 250);
      danceStep = (danceStep + 1) % 64;
      glyphManager.toggle(builder.build());
      return;
    }
    GlyphFrame frame = builder
      .buildChannelC()
      .buildPeriod(760)
      .buildCycles(1)
      .buildInterval(120)
      .build();
    glyphManager.animate(frame);
  }

  private void animateWaiting() {
    boolean user = isUserVoice(playbackVoice);
    GlyphFrame.Builder builder = glyphManager.getGlyphFrameBuilder();
    if (isPhone2Target()) {
      // The phase cycles 0..7. The user voice is shifted by 4 and runs the strip from the far end.
      int phase = Math.floorMod(danceStep + (user ? 4 : 0), 8);
      int[] strip = new int[] {
        Glyph.Code_22111.D1_1,
        Glyph.Code_22111.D1_2,
        Glyph.Code_22111.D1_3,
        Glyph.Code_22111.D1_4,
        Glyph.Code_22111.D1_5,
        Glyph.Code_22111.D1_6,
        Glyph.Code_22111.D1_7,
        Glyph.Code_22111.D1_8
      };
      int[] wave = new int[] {
        Glyph.Code_22111.C1_1,
        Glyph.Code_22111.C1_2,
        Glyph.Code_22111.C1_3,
        Glyph.Code_22111.C1_4,
        Glyph.Code_22111.C1_5,
        Glyph.Code_22111.C1_6,
        Glyph.Code_22111.C1_7,
        Glyph.Code_22111.C1_8,
        Glyph.Code_22111.C1_9,
        Glyph.Code_22111.C1_10,
        Glyph.Code_22111.C1_11,
        Glyph.Code_22111.C1_12,
        Glyph.Code_22111.C1_13,
        Glyph.Code_22111.C1_14,
        Glyph.Code_22111.C1_15,
        Glyph.Code_22111.C1_16
      };
      int stripHead = user ? strip.length - 1 - phase : phase;
      int stripTail = Math.floorMod(stripHead + (user ? -2 : 2), strip.length);
      // The arc head moves two zones per phase step, with the user offset by half the ring.
      int arcHead = Math.floorMod(phase * 2 + (user ? 8 : 0), wave.length);
      putLight(builder, strip[stripHead], 950);
      putLight(builder, strip[stripTail], 420);
      putLight(builder, wave[arcHead], user ? 520 : 850);
      putLight(builder, wave[Math.floorMod(arcHead + (user ? -5 : 5), wave.length)], 280);
      // A recent TTS packet leaves a fading trace on the arc.
      long ttsAge = lastTtsPacketAt <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() - lastTtsPacketAt;
      if (ttsAge < 1200) {
        int packetHead = Math.floorMod(arcHead + lastTtsPacketSequence * (user ? -1 : 1) * 3, wave.length);
        // The trace fades with age: 600 ms gives 100 − 35 = 65%, which is 715 on the 1100 base.
        int fade = (int) Math.max(18, 100 - ttsAge * 70 / 1200);
        int packetLevel = scaleBrightness(1100, fade);
        putLight(builder, wave[packetHead], packetLevel);
        putLight(builder, wave[Math.floorMod(packetHead - (user ? -1 : 1), wave.length)], scaleBrightness(packetLevel, 45));
      }
      putLight(builder, user ? Glyph.Code_22111.C5 : Glyph.Code_22111.C3, 360);
      danceStep = (danceStep + 1) % 64;
    } else {
      if (user) {
        builder.buildChannelD();
      } else {
        builder.buildChannelC();
      }
    }
    // This period and cycle setup is applied after either branch, and the frame is played with
    // animate rather than toggle.
    GlyphFrame frame = builder
      .buildPeriod(1200)
      .buildCycles(2)
      .buildInterval(120)
      .build();
    glyphManager.animate(frame);
  }

  private void animateError() {
    // Channels B and C flash together for three short cycles.
    GlyphFrame frame = glyphManager.getGlyphFrameBuilder()
      .buildChannelB()
      .buildChannelC()
      .buildPeriod(220)
      .buildCycles(3)
      .buildInterval(80)
      .build();
    glyphManager.animate(frame);
  }

  private void turnOff(String reason) {
    if (glyphManager == null) return;
    try {
      glyphManager.turnOff();
      // Recording an idle command makes the next non-idle frame differ in mode, so applyPlayback
      // never skips it. A failed turnOff leaves the record unchanged.
      lastCommandAt = System.currentTimeMillis();
      lastCommandMode = MODE_IDLE;
      lastCommandVoice = "";
      lastCommandProgress = 0;
    } catch (Throwable error) {
      Log.w(TAG, "Glyph turnOff failed: " + reason, error);
    }
  }
}

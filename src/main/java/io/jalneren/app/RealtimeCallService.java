/*
 * Runs realtime voice calls and Android assistant audio as a service. Callers never set actions or
 * extras by hand: the static factories build each action intent with null, blank and negative
 * inputs already normalized, and the service or OzzzWakeWordLaunchReceiver receives it. Instance
 * fields hold the call's shared state: lanes under lanesLock, separate playback and capture
 * generations, playback bindings indexed both ways, and assistant pre-roll with its timeout.
 * Wake-word state is always reported as off and unavailable, and every read also clears stored
 * wake-word preferences.
 */
package io.jalneren.app;
import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.voice.VoiceInteractionService;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealtimeCallService extends Service {
  /**
   * Public broadcast actions for status and wake-word updates; EXTRA_STATUS_JSON and
   * EXTRA_STATUS_KIND are the keys their payloads use.
   */
  public static final String ACTION_STATUS = "io.jalneren.app.REALTIME_CALL_STATUS";
  public static final String ACTION_WAKE_WORD_STATE = "io.jalneren.app.WAKE_WORD_STATE";
  public static final String EXTRA_STATUS_JSON = "status_json";
  public static final String EXTRA_STATUS_KIND = "status_kind";
  private static final String ACTION_START = "io.jalneren.app.action.START_REALTIME_CALL";
  private static final String ACTION_PREPARE_ASSISTANT = "io.jalneren.app.action.PREPARE_ASSISTANT_AUDIO";
  private static final String ACTION_STOP = "io.jalneren.app.action.STOP_REALTIME_CALL";
  private static final String ACTION_COMMAND = "io.jalneren.app.action.REALTIME_CALL_COMMAND";
  private static final String ACTION_UPDATE_CREDENTIALS = "io.jalneren.app.action.UPDATE_REALTIME_CALL_CREDENTIALS";
  private static final String ACTION_ENABLE_WAKE_WORD = "io.jalneren.app.action.ENABLE_WAKE_WORD";
  private static final String ACTION_DISABLE_WAKE_WORD = "io.jalneren.app.action.DISABLE_WAKE_WORD";
  private static final String ACTION_RECONCILE_WAKE_WORD = "io.jalneren.app.action.RECONCILE_WAKE_WORD";
  /**
   * Package-private rather than private because probeWakeWordAssistantIntent sends this action to
   * OzzzWakeWordLaunchReceiver, not to this service.
   */
  static final String ACTION_PROBE_WAKE_WORD_ASSISTANT = "io.jalneren.app.action.PROBE_WAKE_WORD_ASSISTANT";
  private static final String ACTION_WAKE_WORD_LAUNCH_FAILED = "io.jalneren.app.action.WAKE_WORD_LAUNCH_FAILED";
  private static final String ACTION_WAKE_WORD_SECURE_KEYGUARD_REJECTED =
      "io.jalneren.app.action.WAKE_WORD_SECURE_KEYGUARD_REJECTED";
  private static final String ACTION_WAKE_WORD_ASSISTANT_UNAVAILABLE =
      "io.jalneren.app.action.WAKE_WORD_ASSISTANT_UNAVAILABLE";
  /**
   * Like the probe action, this one goes to OzzzWakeWordLaunchReceiver through
   * wakeWordSessionIntent.
   */
  private static final String ACTION_REQUEST_WAKE_WORD_SESSION = "io.jalneren.app.action.REQUEST_WAKE_WORD_SESSION";
  private static volatile RealtimeCallService ACTIVE_INSTANCE;
  private static final String CHANNEL_ID = "ozzz_realtime_call";
  private static final String WAKE_WORD_CHANNEL_ID = "ozzz_wake_word";
  private static final int NOTIFICATION_ID = 1603;
  private static final String EXTRA_SESSION_JSON = "session_json";
  private static final String EXTRA_COMMAND_JSON = "command_json";
  public static final String EXTRA_WAKE_WORD_STATE_JSON = "wake_word_state_json";
  public static final String EXTRA_WAKE_WORD_PHRASE = "wake_word_phrase";
  private static final String EXTRA_ASSISTANT_SERVICE_READY = "assistant_service_ready";
  private static final String EXTRA_ASSISTANT_SERVICE_LIVENESS = "assistant_service_liveness";
  private static final String EXTRA_ASSISTANT_SERVICE_LIVENESS_TOKEN = "assistant_service_liveness_token";
  private static final String EXTRA_EXPECTED_REALTIME_SESSION_ID = "expected_realtime_session_id";
  private static final String PREFS = "ozzz_realtime_call";
  private static final String KEY_EVENTS_JSON = "events_json";
  private static final String KEY_STATE_JSON = "state_json";
  private static final int RECENT_EVENT_LIMIT = 120;
  /**
   * Capture and relay rates are exactly 2:1, so 4096 captured samples span the same time as 2048
   * relay samples.
   */
  private static final int INPUT_SAMPLE_RATE = 48_000;
  private static final int RELAY_SAMPLE_RATE = 24_000;
  /**
   * Passed to the pre-roll buffer's constructor as its chunk capacity.
   */
  private static final int ASSISTANT_PREROLL_MAX_CHUNKS = 256;
  /**
   * At the 24 kHz relay rate, 2048 samples last about 85.3 ms (2048 / 24000).
   */
  static final int ASSISTANT_PREROLL_RELAY_CHUNK_SAMPLES = 2048;
  private static final int LANGUAGE_ASSIGNMENT_HISTORY_LIMIT = 256;
  private static final String WAKE_WORD_PREFS = "ozzz_wake_word";
  private static final String KEY_WAKE_WORD_ENABLED = "enabled";
  private static final String KEY_WAKE_WORD_LAST_PHRASE = "last_phrase";
  private static final String KEY_WAKE_WORD_LAST_DETECTED_AT = "last_detected_at";
  private static final String KEY_WAKE_WORD_STATE_JSON = "state_json";
  /**
   * Handed to wakeWordTriggerGate, so detections closer together than 3.5 seconds are gated by
   * that object.
   */
  private static final long WAKE_WORD_TRIGGER_COOLDOWN_MS = 3500L;
  private static final long WAKE_WORD_ACK_HAPTIC_MS = 45L;
  private static final String TAG = "OzzzRealtimeCall";
  private static final double PLAYBACK_AUDIBLE_RMS = 0.0035d;
  /**
   * PCM16 stores each sample in 2 bytes, so 1800 ms of buffer at 24000 samples per second is 43200
   * samples or 86400 bytes per channel.
   */
  private static final int PCM16_BYTES_PER_SAMPLE = 2;
  private static final int PLAYBACK_AUDIO_TRACK_MIN_BUFFER_MULTIPLIER = 4;
  private static final int PLAYBACK_INITIAL_BUFFER_MS = 900;
  private static final int PLAYBACK_MAXIMUM_INITIAL_WAIT_MS = 1300;
  private static final long VOICE_PLAYBACK_CAPTURE_SUPPRESSION_TAIL_MS = 650L;
  private static final long PLAYBACK_PROGRESS_POLL_MS = 100L;
  private static final String APP_URL = "https://voice-app.example";
  /**
   * Camera scene requests get at most 6 attempts, with 250 ms as the base delay between retries.
   */
  private static final int CAMERA_SCENE_REQUEST_MAX_ATTEMPTS = 6;
  private static final int CAMERA_SCENE_REQUEST_MAX_IDENTITY_ROTATIONS = 2;
  private static final long CAMERA_SCENE_REQUEST_RETRY_BASE_DELAY_MS = 250L;
  /**
   * Pending lane audio has two caps, 512 chunks and 1024 * 1024 = 1,048,576 bytes; at 24 kHz PCM16
   * the byte cap holds about 21.8 seconds of one channel.
   */
  private static final int LANE_PENDING_AUDIO_MAX_CHUNKS = 512;
  private static final long LANE_PENDING_AUDIO_MAX_PCM_BYTES = 1024 * 1024;
  private static final long WAKE_WORD_KEYGUARD_SCREEN_WAKE_MS = 1500L;
  private static final long WAKE_WORD_ADMISSION_RECHECK_MS = 1000L;
  private static final int PLAYBACK_AUDIO_TRACK_BUFFER_MS = 1800;
  private static final int PLAYBACK_SETTLEMENT_PROTOCOL_VERSION = 1;
  /**
   * Delay for assistantPrerollTimeoutRunnable: after 18 seconds of preparing without a realtime
   * handoff, the call is stopped.
   */
  private static final long ASSISTANT_PREROLL_TIMEOUT_MS = 18_000L;
  /**
   * Static, so the flag describes the whole process and outlives any single service instance.
   */
  private static final AtomicBoolean SERVICE_CREATED_IN_PROCESS = new AtomicBoolean(false);

  /**
   * Bound to the main looper, so runnables posted here, such as the pre-roll timeout, run on the
   * UI thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  // Stable token for the lifetime of this service instance.
  private final IBinder assistantProcessLivenessToken = new Binder();
  /**
   * Guards the lanes list, which is a plain ArrayList and not safe for concurrent access.
   */
  private final Object lanesLock = new Object();
  /**
   * Checked by handleAssistantPrerollTimeout so that a timeout firing after the call stopped does
   * nothing.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);
  /**
   * Pings every 20 seconds so that a silent or dead connection is noticed;
   * retryOnConnectionFailure lets OkHttp retry a request on another route when connecting fails.
   */
  private final OkHttpClient httpClient = new OkHttpClient.Builder()
      .pingInterval(20, TimeUnit.SECONDS)
      .retryOnConnectionFailure(true)
      .build();
  private final List<RealtimeLane> lanes = new ArrayList<>();
  /**
   * A single thread runs camera uploads in submission order. A separate single thread does the
   * same for assistant hand-off cleanup, so neither one blocks the other.
   */
  private final ExecutorService cameraUploadExecutor = Executors.newSingleThreadExecutor();
  private final ExecutorService assistantHandoffCleanupExecutor = Executors.newSingleThreadExecutor();
  /**
   * Synchronized, because cancellation can be recorded on one thread while upload threads check
   * it.
   */
  private final Set<String> cancelledCameraRequestIds = Collections.synchronizedSet(new HashSet<>());
  /**
   * In-flight upload calls keyed by request id, so a cancelled request can find its OkHttp Call.
   */
  private final Map<String, Call> cameraUploadCalls = new ConcurrentHashMap<>();
  /**
   * Guards both language-assignment maps; LinkedHashMap is not thread-safe.
   */
  private final Object languageAssignmentsLock = new Object();
  /**
   * Insertion order keeps the oldest assignment first, which is what a history cap such as
   * LANGUAGE_ASSIGNMENT_HISTORY_LIMIT needs in order to drop old entries.
   */
  private final LinkedHashMap<String, JSONObject> turnLanguageAssignments = new LinkedHashMap<>();
  private final LinkedHashMap<String, JSONObject> responseLanguageAssignments = new LinkedHashMap<>();
  private final AssistantAudioPrerollBuffer assistantPreroll =
      new AssistantAudioPrerollBuffer(ASSISTANT_PREROLL_MAX_CHUNKS);
  /**
   * Playback generation; capture has its own counter so that the two can be fenced independently.
   */
  private final AtomicLong playbackGeneration = new AtomicLong();
  // Capture fencing uses a generation separate from playback.
  private final AtomicLong captureGeneration = new AtomicLong();
  // Device-microphone sample timeline.
  private final AtomicLong capturedInputSamples = new AtomicLong();
  /**
   * This map and playbackResponseIdsByPlaybackId index the same bindings from both sides, so they
   * must be updated together.
   */
  private final Map<String, RealtimePlaybackBinding> playbackBindingsByResponseId = new ConcurrentHashMap<>();
  private final Map<String, String> playbackResponseIdsByPlaybackId = new ConcurrentHashMap<>();

  private PowerManager.WakeLock wakeLock;
  /**
   * Volatile, like most state here, because the audio, executor and main threads all read it.
   */
  private volatile String mode = "";
  private String realtimeSessionId = "";
  private String lastSessionJson = "{}";
  private AudioRecord audioRecord;
  private Thread audioThread;
  private NativeCameraBuffer cameraBuffer;
  private volatile NativeRealtimeArtifactStore realtimeArtifactStore;
  private boolean userPresentReceiverRegistered;
  private volatile OzzzWakeWordDetector wakeWordDetector;
  private volatile String wakeWordPauseReason = "";
  private volatile String wakeWordStatus = "disabled";
  private volatile String wakeWordMessage = "Wake-word listening is off.";
  private volatile String lastWakeWordPhrase = "";
  private volatile long lastWakeWordDetectedAt;
  private final WakeWordTriggerGate wakeWordTriggerGate = new WakeWordTriggerGate(WAKE_WORD_TRIGGER_COOLDOWN_MS);
  /**
   * Pending-unlock bookkeeping: the active nonce identifies the current unlock wait, the next
   * nonce is the counter that issues new ones, and the deadline uses the elapsed-realtime clock.
   */
  private volatile boolean wakeWordSecureUnlockPending;
  private long activeWakeWordPendingUnlockNonce;
  private long nextWakeWordPendingUnlockNonce;
  private long wakeWordPendingUnlockDeadlineElapsedMs;
  private volatile WakeWordPcm16RateHalver wakeWordAssistantRateHalver;
  private volatile boolean micPaused;
  private boolean holdToEarMode;
  private volatile NativePcmPlayback pcmPlayback;
  private volatile NativePcmPlayback.Diagnostics lastPlaybackDiagnostics;
  /**
   * Time until which capture is suppressed after playback;
   * VOICE_PLAYBACK_CAPTURE_SUPPRESSION_TAIL_MS is the tail of 650 ms.
   */
  private volatile long playbackCaptureSuppressedUntilMs;
  private volatile long lastWakeWordDetectedElapsedNanos;
  private volatile int lastWakeWordTailTransferredInputSamples;
  private volatile int lastWakeWordTailTransferredRelaySamples;
  private AcousticEchoCanceler echoCanceler;
  private NoiseSuppressor noiseSuppressor;
  private boolean communicationAudioModeApplied;
  /**
   * Starts as MODE_NORMAL; stores the audio mode that was in place before communication mode was
   * applied, alongside communicationAudioModeApplied.
   */
  private int previousAudioMode = AudioManager.MODE_NORMAL;
  private volatile boolean micCaptureReady;
  private volatile boolean androidAssistantSession;
  private volatile long assistantPrepareStartedAtMs;
  private volatile boolean assistantPreparing;
  private volatile int lastAssistantPrerollFlushedChunks;
  private volatile int maxCaptureAmplitude;
  private volatile boolean clientResponseDispatch;
  private volatile boolean appVisible = true;
  /**
   * Starts at construction time because appVisible starts true.
   */
  private volatile long appVisibleSinceMs = System.currentTimeMillis();
  private String cameraFacingMode = "back";
  private String cameraDisplayMode = "preview";
  private String cameraQuality = "balanced";
  private String cameraOrientation = "source";
  private String cameraAspectRatio = "source";
  private boolean cameraAnalyticsTestAccess;
  private boolean cameraAnalyticsSyntheticAccess;
  private String cameraAnalyticsAccessKind = "";
  private String cameraAnalyticsAccessReason = "";
  private volatile boolean cameraDesired;
  private volatile boolean cameraForegroundPromoted;
  private volatile boolean radioHandsFreeInterrupt;
  private volatile boolean wakeWordStandby;
  private volatile boolean wakeWordAssistantServiceReady;
  /**
   * Binder handed in by the assistant service, with its death recipient stored beside it so it can
   * be unlinked from the same token later.
   */
  private IBinder wakeWordAssistantLivenessToken;
  private IBinder.DeathRecipient wakeWordAssistantLivenessDeathRecipient;
  /**
   * The system assistant session id and generation carried in the ACTION_PREPARE_ASSISTANT and
   * system stop intents.
   */
  private String systemAssistantSessionId = "";
  private long systemAssistantSessionGeneration;
  /**
   * USER_PRESENT is broadcast after the user unlocks the device. Both the null check and the
   * action check are needed before the pending wake-word unlock is reconciled.
   */
  private final BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null && Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
        reconcilePendingUnlock("user_present");
      }
    }
  };
  /**
   * One stored runnable instance, so a timeout posted to the handler can later be cancelled by
   * identity.
   */
  private final Runnable assistantPrerollTimeoutRunnable = this::handleAssistantPrerollTimeout;

  /**
   * Synchronized with other state changes. The early return makes a stale timeout harmless once
   * pre-roll has finished or the call has stopped. The error state is published before
   * stopRealtime, so observers see why the call ended.
   */
  private synchronized void handleAssistantPrerollTimeout() {
    if (!assistantPreparing || !running.get()) return;
    Log.w(TAG, "Assistant audio pre-roll timed out before realtime handoff");
    publishState("error", "assistant_preroll_timeout", "Ozzz assistant could not connect. Try again.");
    stopRealtime("assistant_preroll_timeout");
  }

  /**
   * A null session becomes "{}", so the service always receives parseable JSON.
   */
  public static Intent startIntent(Context context, String sessionJson) {
    return new Intent(context, RealtimeCallService.class)
        .setAction(ACTION_START)
        .putExtra(EXTRA_SESSION_JSON, sessionJson == null ? "{}" : sessionJson);
  }

  /**
   * Plain launch-lease overload: no system session, so the id is empty and the generation is 0.
   */
  public static Intent prepareAssistantIntent(
      Context context,
      String assistantLaunchLease
  ) {
    return prepareAssistantIntent(
        context,
        assistantLaunchLease,
        "",
        0L
    );
  }

  /**
   * The lease and session id go through their normalizers, and the generation is clamped, so -3 is
   * sent as 0 and 7 as 7.
   */
  public static Intent prepareAssistantIntent(
      Context context,
      String assistantLaunchLease,
      String systemAssistantSessionId,
      long systemAssistantSessionGeneration
  ) {
    return new Intent(context, RealtimeCallService.class)
        .setAction(ACTION_PREPARE_ASSISTANT)
        .putExtra(
            "io.jalneren.app.extra.ASSISTANT_LAUNCH_LEASE",
            AndroidAssistantLaunchLease.normalize(assistantLaunchLease)
        )
        .putExtra(
            "io.jalneren.app.extra.SYSTEM_ASSISTANT_SESSION_ID",
            OzzzAssistantIntents.normalizeSystemSessionId(
                systemAssistantSessionId
            )
        )
        .putExtra(
            "io.jalneren.app.extra.SYSTEM_ASSISTANT_SESSION_GENERATION",
            Math.max(0L, systemAssistantSessionGeneration)
        );
  }

  /**
   * Stops without a lease or an expected session id; both travel as empty strings.
   */
  public static Intent stopIntent(Context context, String reason) {
    return stopIntent(context, reason, "", "");
  }

  /**
   * A null reason becomes "bridge", and the expected realtime session id is trimmed, so " abc " is
   * sent as "abc" and null as "".
   */
  public static Intent stopIntent(
      Context context,
      String reason,
      String assistantLaunchLease,
      String expectedRealtimeSessionId
  ) {
    return new Intent(context, RealtimeCallService.class)
        .setAction(ACTION_STOP)
        .putExtra("reason", reason == null ? "bridge" : reason)
        .putExtra(
            "io.jalneren.app.extra.ASSISTANT_LAUNCH_LEASE",
            AndroidAssistantLaunchLease.normalize(assistantLaunchLease)
        )
        .putExtra(
            EXTRA_EXPECTED_REALTIME_SESSION_ID,
            expectedRealtimeSessionId == null
                ? ""
                : expectedRealtimeSessionId.trim()
        );
  }

  /**
   * Builds a normal stop with no expected realtime session id, then adds the normalized system
   * assistant session id and the clamped generation, so a stop can be matched to one system
   * session.
   */
  static Intent stopSystemAssistantSessionIntent(
      Context context,
      String reason,
      String assistantLaunchLease,
      String systemAssistantSessionId,
      long systemAssistantSessionGeneration
  ) {
    return stopIntent(
        context,
        reason,
        assistantLaunchLease,
        ""
    ).putExtra(
        "io.jalneren.app.extra.SYSTEM_ASSISTANT_SESSION_ID",
        OzzzAssistantIntents.normalizeSystemSessionId(
            systemAssistantSessionId
        )
    ).putExtra(
        "io.jalneren.app.extra.SYSTEM_ASSISTANT_SESSION_GENERATION",
        Math.max(0L, systemAssistantSessionGeneration)
    );
  }

  /**
   * A null command becomes "{}", so the command extra always holds JSON.
   */
  public static Intent commandIntent(Context context, String commandJson) {
    return new Intent(context, RealtimeCallService.class)
        .setAction(ACTION_COMMAND)
        .putExtra(EXTRA_COMMAND_JSON, commandJson == null ? "{}" : commandJson);
  }

  /**
   * Same session-JSON handling as startIntent, but with the credentials-update action.
   */
  public static Intent updateCredentialsIntent(Context context, String sessionJson) {
    return new Intent(context, RealtimeCallService.class)
        .setAction(ACTION_UPDATE_CREDENTIALS)
        .putExtra(EXTRA_SESSION_JSON, sessionJson == null ? "{}" : sessionJson);
  }

  public static Intent enableWakeWordIntent(Context context) {
    return new Intent(context, RealtimeCallService.class).setAction(ACTION_ENABLE_WAKE_WORD);
  }

  public static Intent disableWakeWordIntent(Context context) {
    return new Intent(context, RealtimeCallService.class).setAction(ACTION_DISABLE_WAKE_WORD);
  }

  public static Intent reconcileWakeWordIntent(Context context) {
    return new Intent(context, RealtimeCallService.class).setAction(ACTION_RECONCILE_WAKE_WORD);
  }

  /**
   * Intent extras have no IBinder overload, so the token travels inside a Bundle. With a null
   * token the bundle is empty, but the ready flag is still true.
   */
  static Intent readyAssistantReconcileWakeWordIntent(Context context, IBinder livenessToken) {
    Bundle liveness = new Bundle();
    if (livenessToken != null) {
      liveness.putBinder(EXTRA_ASSISTANT_SERVICE_LIVENESS_TOKEN, livenessToken);
    }
    return reconcileWakeWordIntent(context)
        .putExtra(EXTRA_ASSISTANT_SERVICE_READY, true)
        .putExtra(EXTRA_ASSISTANT_SERVICE_LIVENESS, liveness);
  }

  /**
   * Addressed to OzzzWakeWordLaunchReceiver rather than to this service.
   */
  static Intent probeWakeWordAssistantIntent(Context context) {
    return new Intent(context, OzzzWakeWordLaunchReceiver.class)
        .setAction(ACTION_PROBE_WAKE_WORD_ASSISTANT);
  }

  /**
   * A null reason becomes "assistant_launch_failed".
   */
  static Intent wakeWordLaunchFailedIntent(Context context, String reason) {
    return new Intent(context, RealtimeCallService.class)
        .setAction(ACTION_WAKE_WORD_LAUNCH_FAILED)
        .putExtra("reason", reason == null ? "assistant_launch_failed" : reason);
  }

  /**
   * The source is trimmed, and a blank one becomes "unknown". For example, " lockscreen " gives
   * the reason "secure_keyguard_at_lockscreen" and null gives "secure_keyguard_at_unknown".
   */
  static Intent secureKeyguardWakeRejectedIntent(Context context, String source) {
    String trimmedSource = source == null ? "" : source.trim();
    String normalizedSource = trimmedSource.isEmpty() ? "unknown" : trimmedSource;
    return new Intent(context, RealtimeCallService.class)
        .setAction(ACTION_WAKE_WORD_SECURE_KEYGUARD_REJECTED)
        .putExtra("reason", "secure_keyguard_at_" + normalizedSource);
  }

  /**
   * A null reason becomes "assistant_service_unavailable".
   */
  static Intent wakeWordAssistantUnavailableIntent(Context context, String reason) {
    return new Intent(context, RealtimeCallService.class)
        .setAction(ACTION_WAKE_WORD_ASSISTANT_UNAVAILABLE)
        .putExtra(
            "reason",
            reason == null ? "assistant_service_unavailable" : reason);
  }

  /**
   * Stamps the detection with elapsedRealtimeNanos at build time, a monotonic clock unaffected by
   * wall-clock changes, so the receiver can measure the delay since detection.
   */
  private static Intent wakeWordSessionIntent(Context context, String phrase) {
    return new Intent(context, OzzzWakeWordLaunchReceiver.class)
        .setAction(ACTION_REQUEST_WAKE_WORD_SESSION)
        .putExtra("wake_word_phrase", phrase == null ? "" : phrase)
        .putExtra(
            "wake_word_detected_elapsed_nanos",
            SystemClock.elapsedRealtimeNanos()
        );
  }

  /**
   * Returns false on every path. When a true flag is found, it is overwritten first, so later
   * reads see false as well.
   */
  public static boolean isWakeWordEnabled(Context context) {
    SharedPreferences preferences =
        context.getSharedPreferences(WAKE_WORD_PREFS, MODE_PRIVATE);
    boolean enabled = preferences.getBoolean(KEY_WAKE_WORD_ENABLED, false);
    if (enabled) {
      // Clear a stored enabled flag; wake-word listening is always reported off.
      setWakeWordPreference(context, false);
    }
    return false;
  }

  /**
   * The enabled argument is not read; the flag is always written as false, and the last phrase and
   * detection time are removed in the same apply.
   */
  public static void setWakeWordPreference(Context context, boolean enabled) {
    SharedPreferences.Editor editor = context.getSharedPreferences(WAKE_WORD_PREFS, MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_WAKE_WORD_ENABLED, false);
    editor.remove(KEY_WAKE_WORD_LAST_PHRASE)
        .remove(KEY_WAKE_WORD_LAST_DETECTED_AT);
    editor.apply();
  }

  /**
   * Every read also clears the wake-word preferences, then returns the fixed unavailable state.
   */
  public static String currentWakeWordStateJson(Context context) {
    // Clear stale wake-word preferences.
    setWakeWordPreference(context, false);
    return unavailableWakeWordStateJson();
  }

  /**
   * Reports everything off, with no phrases and zero times. If building the JSON throws, a smaller
   * literal with the same core flags is returned.
   */
  private static String unavailableWakeWordStateJson() {
    try {
      return new JSONObject()
          .put("available", false)
          .put("enabled", false)
          .put("listening", false)
          .put("paused", false)
          .put("status", "unavailable")
          .put("message", "")
          .put("assistantRoleRequired", false)
          .put("assistantServiceReady", false)
          .put("permissionRequired", false)
          .put("notificationPermissionRequired", false)
          .put("localOnly", true)
          .put("engine", "")
          .put("phrases", new JSONArray())
          .put("lastWakePhrase", "")
          .put("lastWakeAt", 0L)
          .put("captureGeneration", 0L)
          .put("updatedAt", System.currentTimeMillis())
          .toString();
    } catch (Exception ignored) {
      return "{\"available\":false,\"enabled\":false,\"listening\":false,\"status\":\"unavailable\"}";
    }
  }

  /**
   * Asks the framework whether OzzzVoiceInteractionService is the active voice interaction
   * service; if that query throws a RuntimeException, it answers false.
   */
  static boolean isOzzzSelectedAssistant(Context context) {
    try {
      return VoiceInteractionService.isActiveService(
          context,
          new ComponentName(context, OzzzVoiceInteractionService.class)
      );
    } catch (RuntimeException e) {
      Log.w(TAG, "Could not read the active Android assistant", e);
      return false;
    }
  }

  private static boolean hasRecordAudioPermission(Context context) {
    return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Three checks must pass: the runtime permission is granted, notifications are enabled for the
   * app, and the wake-word channel is not set to IMPORTANCE_NONE. A channel that does not exist
   * yet counts as allowed.
   */
  private static boolean hasNotificationPermission(Context context) {
    if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) return false;
    NotificationManager manager = (NotificationManager)
        context.getSystemService(NOTIFICATION_SERVICE);
    if (manager == null || !manager.areNotificationsEnabled()) return false;
    NotificationChannel channel =
        manager.getNotificationChannel(WAKE_WORD_CHANNEL_ID);
    return channel == null || channel.getImportance() !=
        NotificationManager.IMPORTANCE_NONE;
  }

  /**
   * "available" is always false whatever the inputs. Null strings become "", and negative times or
   * generations are clamped to 0, so a lastWakeAt of -1 is written as 0.
   */
  private static String buildWakeWordStateJson(
      boolean enabled,
      boolean listening,
      boolean paused,
      String status,
      String message,
      String lastWakePhrase,
      long lastWakeAt,
      long captureGeneration,
      boolean assistantRoleRequired,
      boolean assistantServiceReady,
      boolean permissionRequired,
      boolean notificationPermissionRequired
  ) {
    try {
      return new JSONObject()
          .put("available", false)
          .put("enabled", enabled)
          .put("listening", listening)
          .put("paused", paused)
          .put("status", status == null ? "" : status)
          .put("message", message == null ? "" : message)
          .put("assistantRoleRequired", assistantRoleRequired)
          .put("assistantServiceReady", assistantServiceReady)
          .put("permissionRequired", permissionRequired)
          .put("notificationPermissionRequired", notificationPermissionRequired)
          .put("localOnly", true)
          .put("engine", "")
          .put("phrases", new JSONArray())
          .put("lastWakePhrase", lastWakePhrase != null ? lastWakePhrase : "")
          .put("lastWakeAt", Math.max(0L, lastWakeAt))
          .put("captureGeneration", Math.max(0L, captureGeneration))
          .put("updatedAt", System.currentTimeMillis())
          .toString();
    } catch (Exception ignored) {
      return "{\"available\":false,\"enabled\":false,\"listening\":false,\"status\":\"unavailable\"}";
    }
  }

  /**
   * Links one playback id to one response id under a protocol version. seal and invalidReason are
   * volatile because they can change after the binding is shared through the concurrent maps.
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

}

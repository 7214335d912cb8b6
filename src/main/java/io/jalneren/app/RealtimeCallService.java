/*
 * Runs realtime voice calls and Android assistant audio as a service. Callers never set actions or
 * extras by hand: the static factories build each action intent with null, blank and negative
 * inputs already normalized, and the service or OzzzWakeWordLaunchReceiver receives it. Instance
 * fields hold the call's shared state: lanes under lanesLock, separate playback and capture
 * generations, playback bindings indexed both ways, and assistant pre-roll with its timeout.
 * Wake-word state is always reported as off and unavailable, and every read also clears stored
 * wake-word preferences.
 *
 * Runs the app's realtime voice call and local wake-word listening as an Android service, and
 * reports its state to other code in the same process through the "ozzz_realtime_call" shared
 * preferences. Static helpers trust those preferences only while a service instance has been
 * created in this process; otherwise they reset them to idle first. onStartCommand dispatches on
 * the intent action to wake-word reconciliation, assistant pre-roll preparation, credential
 * updates, and the start and stop paths, and the wake-word handlers synchronize on the instance.
 * Binder liveness tokens tie wake-word listening to the assistant interactor process, and a
 * USER_PRESENT receiver resumes a wake command that was held while the device was securely locked.
 *
 * Runs a local wake-word standby that listens for the wake phrase, turns an accepted hit into
 * buffered assistant pre-roll audio, and then either asks the system assistant to open a session
 * or holds the command on the device until a secure unlock. The synchronized methods move the
 * service between standby, preparation, pending unlock and stopped states, and they share the
 * running flag, the mode string, the detector and the pre-roll buffer. Each transition publishes
 * its new state through publishState and publishWakeWordState. An 18000 ms timeout posted on the
 * main looper bounds every preparation. Camera settings follow sync messages and app visibility,
 * and background camera use is allowed only after a foreground promotion while the app was
 * visible.
 *
 * Runs a native realtime voice session as an Android service. It admits or rejects each start by
 * checking the launch lease, the secure keyguard and the microphone permission. A single
 * AudioRecord is shared across assistant pre-roll, wake-word standby and realtime, so moving
 * between them never restarts capture. prepareAssistantCapture opens a pre-roll under a lease.
 * startRealtime, or promotePreparedAssistantSessionLocked, later promotes that pre-roll, flushing
 * its buffered chunks into freshly configured relay lanes; divertActiveRealtimeToAssistantPreroll
 * goes the other way. The lanes list is guarded by lanesLock, session entry points synchronize on
 * the service itself, and the transport status is derived from the volatile flags plus lane
 * readiness.
 *
 * Runs a realtime voice session: it captures microphone audio, routes it and JSON commands to
 * relay lanes, and tracks assistant, wake-word, camera and playback state. JSON commands enter
 * through handleCommand. Local commands act on this service directly, and the rest are rewritten
 * if needed and routed by sendCommand to matching lanes. A dedicated capture thread reads 48 kHz
 * mono PCM and converts it to 24 kHz. That audio goes to the assistant pre-roll while preparing,
 * and otherwise to every lane as base64. Lane callbacks and failures check running and the current
 * lane before publishing state, and every failure ends in the synchronized stopRealtime. The lanes
 * list is guarded by lanesLock, and flags read by both threads are volatile.
 *
 * Runs the audio side of a realtime call: microphone capture with echo cancellation and noise
 * suppression, streamed 24 kHz mono PCM playback, and reporting of playback progress and outcome
 * as JSON events on the call's lanes. Decoded base64 audio goes into a NativePcmPlayback. A
 * main-thread poll publishes its progress every 100 ms. When a stream ends, a settlement is
 * matched against the response's playback binding and seal and sent on the voice lane. A
 * generation counter ties every posted callback to one playback instance, so work queued for a
 * stopped playback drops out. Audible voice output also holds back capture for a short window so
 * the assistant does not hear itself.
 *
 * Guards the voice lane of a realtime call by tying each model response to one immutable language
 * assignment and one sealed playback record, and by rejecting any event that contradicts what came
 * before. Relay language-assignment events are snapshotted, checked and cached by logical turn.
 * Each response.created then copies its turn's assignment into a per-response cache, which later
 * events for that response must match. Accepted events are rewritten to carry the assignment's
 * turn id, target language and a copy of the assignment. Playback bindings record the first
 * playback id and seal seen for a response, and any later change marks that binding invalid.
 *
 * Runs a foreground service that keeps a realtime call alive and reports its state and relay
 * events to the rest of the app. Each state snapshot is serialized to JSON, stored in private
 * SharedPreferences and sent as a broadcast limited to this package; selected events are also kept
 * in a rolling history there. Call and wake-word modes share one notification slot and choose
 * foreground service types from microphone need and camera permission. Camera relay requests are
 * taken over natively while the app is hidden, or when a retrospective capture reaches back past
 * the app's visible period. The work then runs on the main looper, with photo-feedback uploads
 * serialized on a single background executor and cancellable by request id.
 *
 * Handles camera scene and camera feedback requests that arrive on a RealtimeLane during a
 * realtime session. It waits for, or starts, the native camera buffer, then captures a photo, a
 * live clip or a retrospective set of recorded segments. Uploads run as multipart POSTs on one
 * background thread, so they never run in parallel. The requestId ties each upload to two shared
 * structures: the set of cancelled ids and the map of in-flight calls. Session and camera settings
 * held in fields are copied into an immutable form snapshot before any body is built, so later
 * changes cannot alter a form that is already being sent.
 *
 * Runs camera-scene analysis requests for a realtime call and sends their results back over the
 * caller's lane. executeNativeCameraFullAnalysis builds a JSON payload from the last session
 * snapshot and the tool request, then hands executeCameraSceneHttp a body factory. That method
 * posts the payload and retries it, and the caller decides when a request is cancelled through
 * cancelledCameraRequestIds. Results are then stamped with ids and language fields by the send
 * helpers, or reported as billing and clip events by publishNativeCameraStage. Most failures are
 * logged rather than thrown.
 *
 * Runs realtime relay lanes for a call over OkHttp WebSockets. Each RealtimeLane connects with a
 * bearer ticket and buffers outgoing audio until the relay sends its ready event, then flushes the
 * buffer in order. Incoming relay events drive PCM playback, artifact observation and camera
 * handling, and on the voice lane they also trigger response requests built from the last session
 * JSON. Failures, closes and refused sends detach the socket under the lane lock, report the lane
 * unavailable and post a backoff reconnect on the main looper. The running flag, playback, mode
 * and session id are shared by every lane.
 *
 * Runs a service that stages native camera captures and plays PCM audio through an AudioTrack. A
 * NativeStagedCameraCapture gets a first photo and a clip snapshot through callbacks. It uploads
 * each to /api/camera-scene on one background executor and reports results to a RealtimeLane. The
 * clip upload waits until both the photo stage and the snapshot have finished, and snapshots go
 * back to the shared cameraBuffer through the main-thread handler. AndroidPlaybackSink puts an
 * AudioTrack behind NativePcmPlayback.Sink and answers every call after release with a neutral
 * value.
 */
package io.jalneren.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.service.voice.VoiceInteractionService;
import android.util.Base64;
import android.util.Log;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service and native transport owner for Ozzz realtime voice calls.
 *
 * Shared state is split by thread: playback fields are volatile or atomic because
 * NativePcmPlayback callbacks and the main handler both read them, while the lanes list is only
 * touched under lanesLock.
 *
 * Camera callbacks and waiting steps are posted to the main looper, while HTTP work runs on
 * cameraUploadExecutor. Fields read from both sides are either volatile or copied into locals
 * before use.
 *
 * The service cannot be bound, because onBind returns null, so clients have to start it rather
 * than bind to it.
 */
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
  /**
   * One preferences file holds both the last state ("state_json") and the recent event history
   * ("events_json"), so the instance and static publishing paths read and write the same store.
   */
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
            AndroidAssistantLaunchLease.EXTRA_ASSISTANT_LAUNCH_LEASE,
            AndroidAssistantLaunchLease.normalize(assistantLaunchLease)
        )
        .putExtra(
            OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_ID,
            OzzzAssistantIntents.normalizeSystemSessionId(
                systemAssistantSessionId
            )
        )
        .putExtra(
            OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_GENERATION,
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
            AndroidAssistantLaunchLease.EXTRA_ASSISTANT_LAUNCH_LEASE,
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
        OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_ID,
        OzzzAssistantIntents.normalizeSystemSessionId(
            systemAssistantSessionId
        )
    ).putExtra(
        OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_GENERATION,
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
        .putExtra(EXTRA_WAKE_WORD_PHRASE, phrase == null ? "" : phrase)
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

    private static final class RealtimePlaybackBinding {
        final String playbackId;
        final String responseId;
        final int protocolVersion;
        /**
         * Volatile so a seal or invalidReason set on one thread is seen by readers on another.
         */
        volatile RealtimePlaybackSeal seal;
        volatile String invalidReason = "";
        RealtimePlaybackBinding(String playbackId, String responseId, int protocolVersion) {
            this.playbackId = playbackId;
            this.responseId = responseId;
            this.protocolVersion = protocolVersion;
        }
    }

    /**
     * Returns the stored state JSON with the live sample count and peak amplitude merged in. When
     * no service exists in this process, both stored state and events are first overwritten with
     * idle values, using commit so the write finishes before the method returns. For example,
     * after a process restart, a "running" state written by the dead process is replaced by idle.
     */
    public static String currentStateJson(Context context) {
        if (!SERVICE_CREATED_IN_PROCESS.get()) {
            String idle = idleStateJson();
            context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString(KEY_STATE_JSON, idle)
                    .putString(KEY_EVENTS_JSON, "[]")
                    .commit();
            return idle;
        }
        String state = context.getSharedPreferences(PREFS, MODE_PRIVATE)
                .getString(KEY_STATE_JSON, idleStateJson());
        RealtimeCallService service = ACTIVE_INSTANCE;
        if (service == null) return state;
        // If the stored string is not valid JSON, the merge is skipped.
        try {
            state = new JSONObject(state)
                    .put("capturedInputSamples", service.capturedInputSamples.get())
                    .put("maxCaptureAmplitude", service.maxCaptureAmplitude)
                    .toString();
        } catch (Exception ignored) {
            // The stored state is returned unchanged when it can't be augmented.
        }
        return state;
    }

    /**
     * Applies the same rule as currentStateJson: without a service in this process, stale events
     * are wiped and an empty array is returned.
     */
    public static String recentEventsJson(Context context) {
        if (!SERVICE_CREATED_IN_PROCESS.get()) {
            context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString(KEY_EVENTS_JSON, "[]")
                    .commit();
            return "[]";
        }
        return context.getSharedPreferences(PREFS, MODE_PRIVATE)
                .getString(KEY_EVENTS_JSON, "[]");
    }

    /**
     * Uses asynchronous apply, unlike the other writers, and clears events whether or not a
     * service exists.
     */
    public static void clearRecentEvents(Context context) {
        context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(KEY_EVENTS_JSON, "[]")
                .apply();
    }

    /**
     * Delegates to the live instance. It returns false whenever no service has been created in
     * this process, so a lease can't be promoted when nothing was prepared.
     */
    public static boolean promotePreparedAssistantSession(String launchLease) {
        RealtimeCallService service = ACTIVE_INSTANCE;
        if (service != null && SERVICE_CREATED_IN_PROCESS.get()) {
            return service.promotePreparedAssistantSessionLocked(launchLease);
        }
        return false;
    }

    /**
     * Builds the default snapshot with updatedAt stamped from the wall clock. It is used both as
     * the reset value and as the fallback when no state is stored.
     */
    private static String idleStateJson() {
        try {
            return new JSONObject()
                    .put("status", "idle")
                    .put("running", false)
                    .put("native", true)
                    .put("supported", true)
                    .put("mode", "")
                    .put("realtimeSessionId", "")
                    .put(AndroidAssistantLaunchLease.JSON_FIELD, "")
                    .put("micPaused", false)
                    .put("micCaptureReady", false)
                    .put("radioHandsFreeInterrupt", false)
                    .put("radioListenOnly", false)
                    .put("foregroundMicrophone", false)
                    .put("holdToEar", false)
                    .put("audioRoute", "speaker")
                    .put("updatedAt", System.currentTimeMillis())
                    .toString();
        } catch (Exception error) {
            // Minimal literal used if building the JSON throws, so callers always get a parseable
            // idle status.
            return "{\"status\":\"idle\",\"running\":false,\"native\":true}";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published first, but SERVICE_CREATED_IN_PROCESS is set only at the end.
        // Until onCreate finishes, the static readers still treat the process as having no service
        // and reset the preferences.
        ACTIVE_INSTANCE = this;
        ensureNotificationChannel();
        registerUserPresentReceiver();
        // Restores the last detected phrase and time so wake-word state survives a service
        // restart.
        SharedPreferences wakeWordPrefs = getSharedPreferences(WAKE_WORD_PREFS, MODE_PRIVATE);
        lastWakeWordPhrase = wakeWordPrefs.getString(KEY_WAKE_WORD_LAST_PHRASE, "");
        lastWakeWordDetectedAt = wakeWordPrefs.getLong(KEY_WAKE_WORD_LAST_DETECTED_AT, 0L);
        // Commits the idle reset synchronously so no state from a previous process survives into
        // this instance.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(KEY_STATE_JSON, idleStateJson())
                .putString(KEY_EVENTS_JSON, "[]")
                .commit();
        ensureNativeCameraBuffer();
        SERVICE_CREATED_IN_PROCESS.set(true);
    }

    /**
     * Creates the helpers lazily. If the artifact store fails to initialize, the failure is logged
     * and the field stays null, so later code must cope with a missing store. The callback handed
     * to the store schedules the uploader.
     */
    private void ensureRealtimeHelpers() {
        ensureNativeCameraBuffer();
        if (realtimeArtifactStore == null) {
            try {
                realtimeArtifactStore = new NativeRealtimeArtifactStore(
                        this,
                        () -> NativeRealtimeArtifactUploader.schedule(this)
                );
            } catch (RuntimeException error) {
                Log.w(TAG, "Could not initialize native realtime artifact storage", error);
            }
        }
    }

    private void ensureNativeCameraBuffer() {
        if (cameraBuffer == null) {
            // Camera state changes are routed back to onNativeCameraState.
            cameraBuffer = new NativeCameraBuffer(this, this::onNativeCameraState);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service after it returned START_STICKY.
        // Wake-word standby can be rebuilt from preferences alone, but a realtime call needs its
        // session_json, so the call path is stopped instead.
        if (intent == null) {
            if (isWakeWordEnabled(this)) {
                // Acknowledges a foreground start before any path that might stop or block the
                // service.
                acknowledgeForegroundServiceStartIfNeeded();
                reconcileWakeWord("sticky_restart", startId);
                // The result is sticky only while standby is active, so the system restarts the
                // service only to resume listening.
                return wakeWordStandby ? Service.START_STICKY : Service.START_NOT_STICKY;
            }
            Log.w(TAG, "Stopping unrecoverable realtime service restart without an Intent");
            stopRealtime("process_restart_without_session", startId);
            return Service.START_NOT_STICKY;
        }
        String action = intent == null ? "" : intent.getAction();
        // Both wake-word toggle actions store the preference as off and tear standby down; they
        // differ only in the reason passed to disableWakeWord.
        if (ACTION_ENABLE_WAKE_WORD.equals(action)) {
            setWakeWordPreference(this, false);
            disableWakeWord("release_unavailable", startId);
            return Service.START_NOT_STICKY;
        }
        if (ACTION_DISABLE_WAKE_WORD.equals(action)) {
            setWakeWordPreference(this, false);
            disableWakeWord("user_disabled", startId);
            return Service.START_NOT_STICKY;
        }
        if (ACTION_RECONCILE_WAKE_WORD.equals(action)) {
            // The liveness token is accepted before reconciling so that reconcileWakeWord already
            // sees wakeWordAssistantServiceReady.
            if (intent.getBooleanExtra(
                    EXTRA_ASSISTANT_SERVICE_READY,
                    false
            )) {
                acceptWakeWordAssistantLiveness(intent);
            }
            acknowledgeForegroundServiceStartIfNeeded();
            reconcileWakeWord("reconcile", startId);
            return wakeWordStandby ? Service.START_STICKY : Service.START_NOT_STICKY;
        }
        if (ACTION_WAKE_WORD_ASSISTANT_UNAVAILABLE.equals(action)) {
            // Readiness is dropped before handling unavailability, so no later reconcile admits
            // standby on the old token.
            clearWakeWordAssistantLiveness();
            handleWakeWordAssistantUnavailable(
                    intent.getStringExtra("reason"),
                    startId
            );
            return Service.START_NOT_STICKY;
        }
        if (ACTION_WAKE_WORD_SECURE_KEYGUARD_REJECTED.equals(action)) {
            handleSecureKeyguardWakeRejected(intent.getStringExtra("reason"), startId);
            return wakeWordStandby ? Service.START_STICKY : Service.START_NOT_STICKY;
        }
        if (ACTION_WAKE_WORD_LAUNCH_FAILED.equals(action)) {
            recoverWakeWordAfterLaunchFailure(intent.getStringExtra("reason"));
            return wakeWordStandby ? Service.START_STICKY : Service.START_NOT_STICKY;
        }
        if (ACTION_STOP.equals(action)) {
            handleStopIntent(intent, startId);
            return Service.START_NOT_STICKY;
        }
        if (ACTION_COMMAND.equals(action)) {
            handleCommand(intent == null ? "{}" : intent.getStringExtra(EXTRA_COMMAND_JSON));
            return Service.START_NOT_STICKY;
        }
        if (ACTION_PREPARE_ASSISTANT.equals(action)) {
            String preparedSessionId = intent.getStringExtra(
                    OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_ID
            );
            long preparedSessionGeneration = intent.getLongExtra(
                    OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_GENERATION,
                    0L
            );
            // Liveness is registered before capture starts, so the assistant session can track
            // this process while pre-roll audio is recorded.
            registerAssistantProcessLiveness(preparedSessionId, preparedSessionGeneration);
            acknowledgeForegroundServiceStartIfNeeded();
            prepareAssistantCapture(
                    intent == null
                            ? ""
                            : intent.getStringExtra(AndroidAssistantLaunchLease.EXTRA_ASSISTANT_LAUNCH_LEASE),
                    preparedSessionId,
                    preparedSessionGeneration,
                    startId
            );
            return Service.START_NOT_STICKY;
        }
        if (ACTION_UPDATE_CREDENTIALS.equals(action)) {
            updateSessionCredentials(intent.getStringExtra(EXTRA_SESSION_JSON));
            return Service.START_NOT_STICKY;
        }
        if (ACTION_START.equals(action)) {
            acknowledgeForegroundServiceStartIfNeeded();
            startRealtime(intent == null ? "{}" : intent.getStringExtra(EXTRA_SESSION_JSON), startId);
            return Service.START_NOT_STICKY;
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Filters stop requests by three optional scopes: the launch lease, the expected realtime
     * session id, and the system assistant session id with its generation. Any scope that is
     * present but doesn't match the current state makes the stop stale; a stop with no scopes
     * always proceeds. For example, a stop carrying session "s1" at generation 2 while the service
     * holds "s1" at generation 3 is ignored.
     */
    private synchronized void handleStopIntent(Intent intent, int startId) {
        String reason = intent.getStringExtra("reason");
        if ("assistant_role_shutdown".equals(reason)) {
            clearWakeWordAssistantLiveness();
        }
        String requestedLaunchLease = AndroidAssistantLaunchLease.normalize(
                intent.getStringExtra(AndroidAssistantLaunchLease.EXTRA_ASSISTANT_LAUNCH_LEASE)
        );
        String expectedSessionId = intent.getStringExtra(EXTRA_EXPECTED_REALTIME_SESSION_ID);
        expectedSessionId = expectedSessionId == null ? "" : expectedSessionId.trim();
        String stopSystemSessionId = OzzzAssistantIntents.normalizeSystemSessionId(
                intent.getStringExtra(OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_ID)
        );
        long stopSystemSessionGeneration = intent.getLongExtra(
                OzzzAssistantIntents.EXTRA_SYSTEM_SESSION_GENERATION, 0L
        );
        // A non-empty id with a generation of zero or less is also treated as stale.
        boolean staleSystemAssistantStop = !stopSystemSessionId.isEmpty() && (
                stopSystemSessionGeneration <= 0L
                || !stopSystemSessionId.equals(systemAssistantSessionId)
                || stopSystemSessionGeneration != systemAssistantSessionGeneration
        );
        if ((!requestedLaunchLease.isEmpty()
                && !AndroidAssistantLaunchLease.isCurrent(requestedLaunchLease))
                || (!expectedSessionId.isEmpty() && !expectedSessionId.equals(realtimeSessionId))
                || staleSystemAssistantStop) {
            Log.i(TAG, "Ignoring stale scoped realtime stop");
            if (!running.get()) {
                // If the service is idle, a start that only delivered a stale stop must not keep
                // it alive. stopSelfResult stops the service only when startId is the most recent
                // start.
                stopSelfResult(startId);
            }
            return;
        }
        stopRealtime(reason, startId);
    }


    /**
     * Does nothing for an empty id or a non-positive generation. A failed broadcast is logged and
     * capture preparation continues.
     */
    private void registerAssistantProcessLiveness(String sessionId, long generation) {
        String cleanSessionId = OzzzAssistantIntents.normalizeSystemSessionId(sessionId);
        if (cleanSessionId.isEmpty() || generation <= 0) return;
        try {
            // Hands this process's liveness token to the assistant session's dismiss receiver.
            sendBroadcast(OzzzAssistantSessionDismissReceiver.registerProcessLivenessIntent(
                    this,
                    cleanSessionId,
                    generation,
                    assistantProcessLivenessToken
            ));
            Log.i(TAG, "Registered default-process liveness before assistant capture");
        } catch (Exception error) {
            Log.w(TAG, "Could not register default-process assistant liveness", error);
        }
    }

    /**
     * Returns true only for a token that is alive and answers a ping. A token that is already
     * linked just marks the service ready again, avoiding a second death link. A new token is
     * linked before the old one is cleared, so a failed link keeps the previous registration.
     */
    private synchronized boolean acceptWakeWordAssistantLiveness(Intent intent) {
        Bundle liveness = intent == null ? null : intent.getBundleExtra(
                EXTRA_ASSISTANT_SERVICE_LIVENESS
        );
        IBinder token = liveness == null ? null : liveness.getBinder(
                EXTRA_ASSISTANT_SERVICE_LIVENESS_TOKEN
        );
        if (token == null || !token.isBinderAlive() || !token.pingBinder()) {
            Log.w(TAG, "Rejected assistant-ready reconcile without a live interactor token");
            return false;
        }
        if (token == wakeWordAssistantLivenessToken
                && wakeWordAssistantLivenessDeathRecipient != null) {
            wakeWordAssistantServiceReady = true;
            return true;
        }
        // Death notifications arrive on a binder thread, so the handler is posted to the main
        // thread, where it confirms the token is still current.
        IBinder.DeathRecipient recipient = () -> mainHandler.post(
                () -> handleWakeWordAssistantLivenessDeath(token)
        );
        try {
            token.linkToDeath(recipient, 0);
        } catch (RemoteException error) {
            Log.w(TAG, "Rejected assistant-ready reconcile from a dead interactor", error);
            return false;
        }
        clearWakeWordAssistantLiveness();
        wakeWordAssistantLivenessToken = token;
        wakeWordAssistantLivenessDeathRecipient = recipient;
        wakeWordAssistantServiceReady = true;
        Log.i(TAG, "Registered interactor-process liveness before wake-word capture");
        return true;
    }

    /**
     * Ignores the death of a token that has already been replaced. Otherwise it clears readiness
     * and reports the assistant unavailable with startId 0.
     */
    private synchronized void handleWakeWordAssistantLivenessDeath(IBinder token) {
        if (token != wakeWordAssistantLivenessToken) return;
        Log.w(TAG, "Interactor process died while wake-word listening was admitted");
        clearWakeWordAssistantLiveness();
        handleWakeWordAssistantUnavailable("assistant_service_died", 0);
    }

    /**
     * The fields are cleared before unlinking, so state resets even if unlink throws.
     * unlinkToDeath throws NoSuchElementException for a recipient that isn't linked.
     */
    private synchronized void clearWakeWordAssistantLiveness() {
        IBinder token = wakeWordAssistantLivenessToken;
        IBinder.DeathRecipient recipient = wakeWordAssistantLivenessDeathRecipient;
        wakeWordAssistantLivenessToken = null;
        wakeWordAssistantLivenessDeathRecipient = null;
        wakeWordAssistantServiceReady = false;
        if (token == null || recipient == null) return;
        try {
            token.unlinkToDeath(recipient, 0);
        } catch (RuntimeException ignored) {
            Log.d(TAG, "Interactor liveness token was already unlinked");
        }
    }

    @Override
    public void onDestroy() {
        unregisterUserPresentReceiver();
        clearWakeWordAssistantLiveness();
        // Snapshot taken before stopRealtime clears these fields. It tells the stop whether there
        // were realtime resources to release.
        boolean hadRealtimeResources = running.get()
                || assistantPreparing
                || androidAssistantSession
                || audioRecord != null
                || pcmPlayback != null
                || !lanes.isEmpty();
        stopRealtime(
                "service_destroy",
                0,
                hadRealtimeResources
        );
        if (cameraBuffer != null) {
            cameraBuffer.destroy();
            cameraBuffer = null;
        }
        if (realtimeArtifactStore != null) {
            realtimeArtifactStore.finishSession();
            realtimeArtifactStore = null;
        }
        cameraUploadExecutor.shutdownNow();
        assistantHandoffCleanupExecutor.shutdown();
        httpClient.dispatcher().cancelAll();
        // Only this instance's own reference is cleared, then the process flag is reset, so the
        // static readers return to idle.
        if (ACTIVE_INSTANCE == this) ACTIVE_INSTANCE = null;
        SERVICE_CREATED_IN_PROCESS.set(false);
        super.onDestroy();
    }

    /**
     * If registration fails, the failure is logged, and a pending unlock can then be resolved only
     * through reconcileWakeWord's visible fallback.
     */
    private void registerUserPresentReceiver() {
        if (userPresentReceiverRegistered) return;
        try {
            registerReceiver(
                    userPresentReceiver,
                    new IntentFilter(Intent.ACTION_USER_PRESENT)
            );
            userPresentReceiverRegistered = true;
        } catch (RuntimeException error) {
            Log.w(TAG, "Could not register secure-unlock reconciliation", error);
        }
    }

    private void unregisterUserPresentReceiver() {
        if (!userPresentReceiverRegistered) return;
        // The flag is cleared before unregistering, so a failed unregister is never retried.
        userPresentReceiverRegistered = false;
        try {
            unregisterReceiver(userPresentReceiver);
        } catch (RuntimeException ignored) {
            Log.d(TAG, "Secure-unlock receiver was already unregistered");
        }
    }

    private boolean hasRecordAudioPermission() {
        return hasRecordAudioPermission(this);
    }

    private boolean hasNotificationPermission() {
        return hasNotificationPermission(this);
    }

    private boolean hasCameraPermission() {
        return checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A legacy app-role session is never listen-only. A request with no mode defaults to
     * "conversation", which isn't radio.
     */
    private static boolean sessionRequestsRadioListenOnly(
            JSONObject sessionRequest,
            boolean legacySessionAppRole
    ) {
        return !legacySessionAppRole
                && "conversation_radio".equals(sessionRequest.optString("mode", "conversation"));
    }

    private boolean conversationRadioModeActive() {
        return "conversation_radio".equals(mode);
    }

    /**
     * Listen-only applies only to radio mode with no assistant session, no pre-roll and no
     * wake-word standby running.
     */
    private boolean radioListenOnlyActive() {
        return conversationRadioModeActive()
                && !androidAssistantSession
                && !assistantPreparing
                && !wakeWordStandby;
    }

    // Wake-word standby and assistant sessions always capture; otherwise only
    // listen-only radio runs without the microphone.
    private boolean realtimeCaptureRequired() {
        return wakeWordStandby
                || assistantPreparing
                || androidAssistantSession
                || !radioListenOnlyActive();
    }

    /**
     * Keeps the microphone foreground requirement while an AudioRecord is still open, even after
     * capture stops being required.
     */
    private boolean activeForegroundMicrophoneRequired() {
        return realtimeCaptureRequired() || audioRecord != null;
    }

    /**
     * Promotes a wake command that was held while the device was securely locked. It does nothing
     * unless the status is detected_pending_unlock and the device is no longer securely locked.
     * Any other failure hands off to recoverWakeWordAfterLaunchFailure with a trigger suffix; for
     * example, "user_present" past the deadline becomes "user_present_pending_unlock_expired".
     */
    private synchronized void reconcilePendingUnlock(String trigger) {
        if (!"detected_pending_unlock".equals(wakeWordStatus)
                || AndroidSecureKeyguard.isSecurelyLocked(this)) {
            return;
        }
        if (!assistantPreparing
                || !"assistant_pending_unlock".equals(mode)
                || !running.get()
                || audioRecord == null) {
            recoverWakeWordAfterLaunchFailure(trigger + "_missing_pending_capture");
            return;
        }
        // The delay since pre-roll started is logged on success. A negative value means the start
        // time is ahead of the clock and is treated as expired.
        long prerollElapsedMs = SystemClock.elapsedRealtime() - assistantPrepareStartedAtMs;
        long now = SystemClock.elapsedRealtime();
        if (activeWakeWordPendingUnlockNonce <= 0
                || prerollElapsedMs < 0
                || now > wakeWordPendingUnlockDeadlineElapsedMs) {
            recoverWakeWordAfterLaunchFailure(trigger + "_pending_unlock_expired");
            return;
        }
        if (!isWakeWordEnabled(this)
                || !isOzzzSelectedAssistant(this)
                || !wakeWordAssistantServiceReady
                || !hasRecordAudioPermission()
                || !hasNotificationPermission()) {
            recoverWakeWordAfterLaunchFailure(trigger + "_pending_unlock_prerequisite_lost");
            return;
        }
        // The nonce is saved for the log before clearPendingUnlockAdmission. Setting the status to
        // "detected" below makes a repeated USER_PRESENT return early.
        wakeWordSecureUnlockPending = false;
        long nonce = activeWakeWordPendingUnlockNonce;
        clearPendingUnlockAdmission();
        mode = "assistant_preroll";
        wakeWordPauseReason = "assistant_session";
        wakeWordStatus = "detected";
        wakeWordMessage = "Opening your Ozzz response conversation.";
        startForegroundFor(
                "Ozzz Assistant",
                "Listening while Ozzz opens.",
                false
        );
        publishState("preparing", "", "Capturing assistant pre-roll.");
        publishWakeWordState();
        // Hands the retained phrase to the assistant session without asking for the wake phrase
        // again.
        sendBroadcast(wakeWordSessionIntent(this, lastWakeWordPhrase));
        Log.i(
                TAG,
                "Secure unlock admitted the retained wake command without another wake phrase after "
                        + prerollElapsedMs + "ms, nonce=" + nonce
        );
    }

    /**
     * Brings wake-word listening in line with the preference and its prerequisites, checked in a
     * fixed order: preference, microphone permission, assistant role, notification permission,
     * interactor liveness. The first check that fails blocks standby with its own status and
     * message. After that come the pending-unlock fallback, pausing during a conversation,
     * refreshing an existing standby, and finally starting a new one.
     */
    private synchronized void reconcileWakeWord(String reason, int startId) {
        if (!isWakeWordEnabled(this)) {
            if (wakeWordStandby) {
                disableWakeWord("preference_disabled", startId);
            } else {
                wakeWordStatus = "disabled";
                wakeWordMessage = "Wake-word listening is off.";
                publishWakeWordState();
                // With nothing running, a foreground start made only to reconcile is finished so
                // the service doesn't linger.
                if (!running.get()) finishRejectedForegroundStart(startId);
            }
            return;
        }
        if (!hasRecordAudioPermission()) {
            blockWakeWord(
                    "permission_required",
                    "Allow microphone access to listen for \u201cOzz\u201d.",
                    startId
            );
            return;
        }
        if (!isOzzzSelectedAssistant(this)) {
            blockWakeWord(
                    "assistant_role_required",
                    "Choose Ozzz as Android's assistant to listen for \u201cOzz\u201d.",
                    startId
            );
            return;
        }
        if (!hasNotificationPermission()) {
            blockWakeWord(
                    "notification_permission_required",
                    "Allow notifications so Android can show when Ozzz is listening.",
                    startId
            );
            return;
        }
        // Sends a probe and blocks standby for now. Readiness is accepted only through a RECONCILE
        // intent that carries a live token.
        if (!wakeWordAssistantServiceReady) {
            try {
                sendBroadcast(probeWakeWordAssistantIntent(this));
            } catch (RuntimeException error) {
                Log.w(TAG, "Could not probe the selected Ozzz assistant service", error);
            }
            blockWakeWord(
                    "assistant_service_unavailable",
                    "Android is reconnecting the Ozzz assistant. If this persists, reselect Ozzz under Digital assistant app.",
                    startId
            );
            return;
        }
        // Covers a missed USER_PRESENT broadcast: any reconcile made while unlocked resumes the
        // held command.
        if ("detected_pending_unlock".equals(wakeWordStatus)
                && !AndroidSecureKeyguard.isSecurelyLocked(this)) {
            reconcilePendingUnlock(reason + "_visible_fallback");
            return;
        }
        // A conversation that isn't standby owns the microphone, so listening is paused and the
        // reason records which kind of session holds it.
        if (running.get() && !wakeWordStandby) {
            wakeWordPauseReason = assistantPreparing || androidAssistantSession
                    ? "assistant_session" : "realtime_session";
            wakeWordStatus = "paused";
            wakeWordMessage = "Wake-word listening is paused during this Ozzz conversation.";
            publishWakeWordState();
            return;
        }
        // An existing standby only gets its status refreshed from micCaptureReady; capture is not
        // restarted.
        if (wakeWordStandby && audioRecord != null) {
            wakeWordStatus = micCaptureReady ? "listening" : "starting";
            wakeWordMessage = micCaptureReady ? "Listening locally for \u201cOzz\u201d." : "Starting local wake-word listening.";
            startWakeWordForeground(wakeWordMessage);
            publishWakeWordState();
            return;
        }
        startWakeWordStandby(reason, startId);
    }

  /**
   * A null or blank reason becomes "assistant_service_unavailable". During a preparation or
   * session, the status and message are assigned after stopRealtime returns, so these are the
   * values this method publishes.
   */
  private synchronized void handleWakeWordAssistantUnavailable(String nativeReason, int serviceStartId) {
    String detail = nativeReason == null || nativeReason.trim().isEmpty()
        ? "assistant_service_unavailable"
        : nativeReason.trim();
    // Cancelled first so the timeout cannot fire against a preparation this method is tearing
    // down.
    mainHandler.removeCallbacks(assistantPrerollTimeoutRunnable);
    if (assistantPreparing || androidAssistantSession) {
      stopRealtime(detail, serviceStartId);
      wakeWordStatus = "assistant_service_unavailable";
      wakeWordMessage =
          "Android disconnected the Ozzz assistant. Reselect Ozzz under Digital assistant app.";
      publishWakeWordState();
    } else {
      blockWakeWord(
          "assistant_service_unavailable",
          "Android disconnected the Ozzz assistant. Reselect Ozzz under Digital assistant app.",
          serviceStartId);
    }
    Log.w(TAG, "Wake-word listening paused because the selected assistant service is unavailable");
  }

  /**
   * In standby it stops capture, closes the detector and releases the wake lock. Otherwise it
   * stops only an assistant start still in a wake-originated mode. The status is then recorded as
   * the pause reason and published.
   */
  private synchronized void blockWakeWord(
      String status,
      String message,
      int serviceStartId) {
    wakeWordSecureUnlockPending = false;
    clearPendingUnlockAdmission();
    // A preparation in any other mode keeps running, and only the status fields change.
    boolean pendingAssistantStart =
        assistantPreparing && ("assistant_pending_unlock".equals(mode) || "assistant_preroll".equals(mode));
    if (wakeWordStandby) {
      wakeWordStandby = false;
      running.set(false);
      stopCapture();
      closeWakeWordDetector();
      releaseWakeLock();
    } else if (pendingAssistantStart) {
      stopRealtime(status, serviceStartId);
    }
    wakeWordPauseReason = status;
    wakeWordStatus = status;
    wakeWordMessage = message;
    Log.i(TAG, "Wake-word admission blocked with status=" + status);
    publishWakeWordState();
    // The standby branch always leaves running false, so that path always finishes the rejected
    // start.
    if (!running.get()) {
      finishRejectedForegroundStart(serviceStartId);
    }
  }

  /**
   * Returns true only for the four permission, role, notification and service statuses. Because
   * the literal comes first in each comparison, a null status returns false.
   */
  private static boolean isDurableWakeWordBlockStatus(String status) {
    return "permission_required".equals(status)
        || "assistant_role_required".equals(status)
        || "notification_permission_required".equals(status)
        || "assistant_service_unavailable".equals(status);
  }
  /**
   * All five checks must hold. wakeWordAssistantServiceReady is a stored flag, while the other
   * checks read current settings and permissions.
   */
  private boolean canStartWakeWordStandbyNow() {
    return isWakeWordEnabled(this)
        && isOzzzSelectedAssistant(this)
        && wakeWordAssistantServiceReady
        && hasRecordAudioPermission()
        && hasNotificationPermission();
  }

  /**
   * When admission no longer holds, reconcileWakeWord decides the outcome. Otherwise stale handoff
   * state and the old detector are dropped before a new detector is built. The foreground
   * notification is posted before running is set and capture begins.
   */
  private synchronized void startWakeWordStandby(String reason, int serviceStartId) {
    if (!canStartWakeWordStandbyNow()) {
      reconcileWakeWord("standby_admission_changed", serviceStartId);
      return;
    }
    try {
      clearAcceptedWakeWordAudioHandoff();
      closeWakeWordDetector();
      wakeWordDetector = new OzzzWakeWordDetector(getAssets());
      wakeWordTriggerGate.reset();
      wakeWordStandby = true;
      wakeWordPauseReason = "";
      wakeWordSecureUnlockPending = false;
      clearPendingUnlockAdmission();
      wakeWordStatus = "starting";
      wakeWordMessage = "Starting local wake-word listening.";
      mode = "wake_word";
      realtimeSessionId = "";
      androidAssistantSession = false;
      assistantPreparing = false;
      micPaused = false;
      micCaptureReady = false;
      assistantPreroll.clear();
      startWakeWordForeground(wakeWordMessage);
      running.set(true);
      publishState("wake_word_listening", "", wakeWordMessage);
      publishWakeWordState();
      startCapture();
      Log.i(TAG, "Local wake-word standby started after " + reason);
    } catch (Throwable e) {
      Log.e(TAG, "Could not start local wake-word detector", e);
      wakeWordSecureUnlockPending = false;
      wakeWordStandby = false;
      running.set(false);
      closeWakeWordDetector();
      stopCapture();
      releaseWakeLock();
      wakeWordStatus = "engine_unavailable";
      wakeWordMessage = "Local wake-word listening could not start.";
      publishWakeWordState();
      finishRejectedForegroundStart(serviceStartId);
    }
  }

  /**
   * Always clears the last phrase, the detection time and the unlock admission. Outside standby, a
   * preparation in progress is stopped, and otherwise the service stops only if nothing is
   * running. Inside standby, everything is torn down to idle.
   */
  private synchronized void disableWakeWord(String reason, int serviceStartId) {
    wakeWordSecureUnlockPending = false;
    clearPendingUnlockAdmission();
    wakeWordPauseReason = "";
    wakeWordStatus = "disabled";
    wakeWordMessage = "Wake-word listening is off.";
    lastWakeWordPhrase = "";
    lastWakeWordDetectedAt = 0;
    if (!wakeWordStandby) {
      if (assistantPreparing) {
        stopRealtime(reason, serviceStartId);
        return;
      }
      publishWakeWordState();
      if (!running.get()) {
        stopForegroundCompat();
        stopSelfForStart(serviceStartId);
      }
      return;
    }
    wakeWordStandby = false;
    running.set(false);
    stopCapture();
    closeWakeWordDetector();
    clearAcceptedWakeWordAudioHandoff();
    assistantPreroll.clear();
    mode = "";
    releaseWakeLock();
    publishState("idle", "", "Native realtime is idle.");
    publishWakeWordState();
    stopForegroundCompat();
    stopSelfForStart(serviceStartId);
    Log.i(TAG, "Local wake-word standby disabled after " + reason);
  }


  /**
   * Returns true only when a hit becomes pre-roll. Eligibility and the gate are checked first,
   * then the detector's 48 kHz tail is drained and converted, and only then does the service leave
   * standby. A locked device keeps the command and waits for unlock, while an unlocked one
   * broadcasts a session request.
   */
  private synchronized boolean handleWakeWordDetected(String phrase) {
    if (!wakeWordStandby || !running.get() || !isWakeWordEnabled(this)) {
      return false;
    }
    long nowElapsed = SystemClock.elapsedRealtime();
    // A refused hit returns before any state changes, so standby keeps listening.
    if (!wakeWordTriggerGate.tryAcquire(nowElapsed)) {
      return false;
    }
    // A null or blank phrase falls back to "Ozz".
    String detectedPhrase = phrase == null || phrase.trim().isEmpty()
        ? "Ozz"
        : phrase.trim();
    lastWakeWordPhrase = detectedPhrase;
    lastWakeWordDetectedAt = System.currentTimeMillis();
    lastWakeWordDetectedElapsedNanos = SystemClock.elapsedRealtimeNanos();
    // apply() persists the phrase and time without blocking this synchronized method.
    getSharedPreferences(WAKE_WORD_PREFS, MODE_PRIVATE)
        .edit()
        .putString(KEY_WAKE_WORD_LAST_PHRASE, lastWakeWordPhrase)
        .putLong(KEY_WAKE_WORD_LAST_DETECTED_AT, lastWakeWordDetectedAt)
        .apply();
    OzzzWakeWordDetector activeDetector = wakeWordDetector;
    // A missing detector yields an empty tail, which the next check rejects.
    short[] acceptedTail = activeDetector == null
        ? new short[0]
        : activeDetector.drainAcceptedPcm48k();
    if (acceptedTail.length == 0) {
      // Without the accepted PCM tail there is no audio to seed the pre-roll.
      Log.e(TAG, "Rejected wake hit without its bounded PCM tail");
      // The reset discards the detector's partial state so listening can continue after the
      // rejected hit.
      if (activeDetector != null) activeDetector.reset();
      return false;
    }
    WakeWordPcm16RateHalver rateHalver = new WakeWordPcm16RateHalver();
    List<short[]> acceptedPreroll;
    try {
      // A fresh halver converts the whole tail. It is later stored as wakeWordAssistantRateHalver,
      // so later audio continues from its state.
      acceptedPreroll = assistantPrerollPcmChunksFromPcm48k(
          acceptedTail,
          acceptedTail.length,
          rateHalver);
    } finally {
      // The tail is zeroed even if conversion throws. After this only its length is read.
      Arrays.fill(acceptedTail, (short) 0);
    }
    if (acceptedPreroll.isEmpty()) {
      Log.e(TAG, "Rejected wake hit whose PCM tail could not seed pre-roll");
      rateHalver.reset();
      return false;
    }
    // The keyguard is checked only after the audio is secured, so a locked device still keeps the
    // command.
    boolean securelyLocked = AndroidSecureKeyguard.isSecurelyLocked(this);
    assistantPrepareStartedAtMs = SystemClock.elapsedRealtime();
    wakeWordStandby = false;
    wakeWordPauseReason = "assistant_session";
    wakeWordSecureUnlockPending = securelyLocked;
    if (securelyLocked) {
      // Because of the pre-increment the first nonce is 1, which keeps zero free to mean "no
      // admission".
      activeWakeWordPendingUnlockNonce = ++nextWakeWordPendingUnlockNonce;
      wakeWordPendingUnlockDeadlineElapsedMs =
          assistantPrepareStartedAtMs + ASSISTANT_PREROLL_TIMEOUT_MS;
    } else {
      clearPendingUnlockAdmission();
    }
    wakeWordStatus = securelyLocked ? "detected_pending_unlock" : "detected";
    wakeWordMessage = securelyLocked
        ? "Unlock now to send this request; your command stays on this phone until then."
        : "Opening your Ozzz response conversation.";
    // The detector is closed before the mode changes, so no second hit can arrive during
    // preparation.
    closeWakeWordDetector();
    mode = securelyLocked ? "assistant_pending_unlock" : "assistant_preroll";
    realtimeSessionId = "";
    androidAssistantSession = false;
    assistantPreparing = true;
    micPaused = false;
    try {
      // replaceAll drops any older pre-roll. The source chunks are zeroed even if it throws.
      assistantPreroll.replaceAll(acceptedPreroll);
    } finally {
      zeroPcmChunks(acceptedPreroll);
    }
    wakeWordAssistantRateHalver = rateHalver;
    lastWakeWordTailTransferredInputSamples = acceptedTail.length;
    // This is the 48 kHz count halved and rounded up. For example, a 4801-sample tail gives
    // (4801+1)/2 = 2401. Zero-filling left the length unchanged.
    lastWakeWordTailTransferredRelaySamples = (acceptedTail.length + 1) / 2;
    lastAssistantPrerollFlushedChunks = 0;
    acknowledgeAcceptedWake(securelyLocked);
    if (securelyLocked) {
      startWakeWordForeground(wakeWordMessage);
    } else {
      startForegroundFor("Ozzz Assistant", "Listening while Ozzz opens.", false);
    }
    publishState(
        "preparing",
        securelyLocked ? "assistant_pending_unlock" : "",
        securelyLocked
            ? wakeWordMessage
            : "Capturing assistant pre-roll.");
    publishWakeWordState();
    // Removing before posting keeps at most one timeout pending for each accepted wake.
    mainHandler.removeCallbacks(assistantPrerollTimeoutRunnable);
    mainHandler.postDelayed(assistantPrerollTimeoutRunnable, ASSISTANT_PREROLL_TIMEOUT_MS);
    if (!securelyLocked) {
      sendBroadcast(wakeWordSessionIntent(this, detectedPhrase));
    }
    Log.i(TAG, "Wake word accepted with " + acceptedTail.length
        + " ordered 48 kHz tail samples; "
        + (securelyLocked
            ? "retaining command locally until secure unlock"
            : "requested system assistant session without restarting capture"));
    return true;
  }

  /**
   * A preparation without a realtime session keeps its command and moves to pending unlock. A
   * preparation with a session, or an active assistant session, is stopped. Standby re-arms
   * listening. Otherwise the lease is dropped and an idle start is finished. A blank reason
   * becomes "secure_keyguard_at_unknown".
   */
  private synchronized void handleSecureKeyguardWakeRejected(
      String reason,
      int serviceStartId) {
    String detail = reason == null || reason.trim().isEmpty()
        ? "secure_keyguard_at_unknown"
        : reason.trim();
    boolean secureNow = AndroidSecureKeyguard.isSecurelyLocked(this);
    // Taken from the current keyguard state. The standby branch below clears it again.
    wakeWordSecureUnlockPending = secureNow;
    if (assistantPreparing) {
      if (realtimeSessionId.isEmpty()) {
        AndroidAssistantLaunchLease.invalidate();
        systemAssistantSessionId = "";
        systemAssistantSessionGeneration = 0;
        publishWakeWordPendingUnlock();
      } else {
        stopRealtime(detail, serviceStartId);
      }
      return;
    }
    if (androidAssistantSession) {
      stopRealtime(detail, serviceStartId);
      return;
    }
    if (wakeWordStandby && running.get()) {
      wakeWordSecureUnlockPending = false;
      wakeWordStatus = "listening";
      wakeWordMessage = "Listening locally for “Ozz”.";
      wakeWordTriggerGate.reset();
      startWakeWordForeground(wakeWordMessage);
      publishWakeWordState();
      return;
    }
    AndroidAssistantLaunchLease.invalidate();
    systemAssistantSessionId = "";
    systemAssistantSessionGeneration = 0;
    if (!running.get()) {
      finishRejectedForegroundStart(serviceStartId);
    }
  }

  /**
   * Not synchronized itself; handleSecureKeyguardWakeRejected calls it while holding the service
   * lock.
   */
  private void publishWakeWordPendingUnlock() {
    wakeWordSecureUnlockPending = true;
    // An active nonce and its deadline are reused. A new one is minted only when the nonce is
    // zero, and its deadline counts from the preparation start, not from now.
    if (activeWakeWordPendingUnlockNonce <= 0L) {
      activeWakeWordPendingUnlockNonce = ++nextWakeWordPendingUnlockNonce;
      wakeWordPendingUnlockDeadlineElapsedMs =
          assistantPrepareStartedAtMs + ASSISTANT_PREROLL_TIMEOUT_MS;
    }
    wakeWordStatus = "detected_pending_unlock";
    wakeWordMessage = assistantPreparing
        ? "Unlock now to send this request; your command stays on this phone until then."
        : "Unlock to talk to Ozzz.";
    String pendingMode = "assistant_pending_unlock";
    if (assistantPreparing) {
      // Keep the locally buffered command while waiting for the secure unlock.
      mode = pendingMode;
    } else {
      // No command is held outside a preparation, so the detector is only reset to drop its
      // partial audio.
      OzzzWakeWordDetector activeDetector = wakeWordDetector;
      if (activeDetector != null) {
        activeDetector.reset();
      }
    }
    startWakeWordForeground(wakeWordMessage);
    publishState(
        assistantPreparing ? "preparing" : "wake_word_listening",
        assistantPreparing ? pendingMode : "",
        wakeWordMessage);
    publishWakeWordState();
  }

  /**
   * Acts only while a wake-originated preparation has no realtime session. It cancels the timeout
   * and drops the pre-roll, the handoff and the launch lease. Standby is then rebuilt with a new
   * detector if admission still holds; otherwise realtime is stopped. A null reason becomes
   * "wake_word_launch_failed".
   */
  private synchronized void recoverWakeWordAfterLaunchFailure(String reason) {
    if (!assistantPreparing
        || (!"assistant_preroll".equals(mode) && !"assistant_pending_unlock".equals(mode))
        || !realtimeSessionId.isEmpty()) {
      return;
    }
    mainHandler.removeCallbacks(assistantPrerollTimeoutRunnable);
    assistantPreparing = false;
    assistantPreroll.clear();
    clearAcceptedWakeWordAudioHandoff();
    AndroidAssistantLaunchLease.invalidate();
    systemAssistantSessionId = "";
    systemAssistantSessionGeneration = 0;
    if (!canStartWakeWordStandbyNow()) {
      stopRealtime(reason == null ? "wake_word_launch_failed" : reason);
      return;
    }
    try {
      wakeWordDetector = new OzzzWakeWordDetector(getAssets());
      wakeWordStandby = true;
      wakeWordPauseReason = "";
      wakeWordSecureUnlockPending = false;
      clearPendingUnlockAdmission();
      wakeWordStatus = "listening";
      wakeWordMessage = "Listening locally for “Ozz”.";
      wakeWordTriggerGate.reset();
      mode = "wake_word";
      startWakeWordForeground(wakeWordMessage);
      publishState("wake_word_listening", "", wakeWordMessage);
      publishWakeWordState();
    } catch (Throwable e) {
      Log.e(TAG, "Could not recover wake-word listening after launch failure", e);
      stopRealtime("wake_word_recovery_failed");
    }
  }

  /**
   * The field is nulled before close, so a second call finds nothing to close. A RuntimeException
   * from close is logged and does not interrupt teardown.
   */
  private synchronized void closeWakeWordDetector() {
    OzzzWakeWordDetector detector = wakeWordDetector;
    wakeWordDetector = null;
    if (detector == null) {
      return;
    }
    try {
      detector.close();
    } catch (RuntimeException e) {
      Log.w(TAG, "Could not release local wake-word detector", e);
    }
  }

  /**
   * Resets and drops the halver handed over by the accepted wake, and zeros both transfer
   * counters.
   */
  private void clearAcceptedWakeWordAudioHandoff() {
    WakeWordPcm16RateHalver halver = wakeWordAssistantRateHalver;
    wakeWordAssistantRateHalver = null;
    if (halver != null) halver.reset();
    lastWakeWordTailTransferredInputSamples = 0;
    lastWakeWordTailTransferredRelaySamples = 0;
  }

  /**
   * publishWakeWordPendingUnlock treats a zero nonce as "no admission" and then mints a new one.
   */
  private void clearPendingUnlockAdmission() {
    activeWakeWordPendingUnlockNonce = 0L;
    wakeWordPendingUnlockDeadlineElapsedMs = 0L;
  }

  private String wakeWordStateJson() {
    setWakeWordPreference(this, false);
    return unavailableWakeWordStateJson();
  }

  /**
   * Stores the JSON under "state_json" and broadcasts it with setPackage, so only this package
   * receives it.
   */
  private void publishWakeWordState() {
    String state = wakeWordStateJson();
    getSharedPreferences(WAKE_WORD_PREFS, MODE_PRIVATE)
        .edit()
        .putString(KEY_WAKE_WORD_STATE_JSON, state)
        .apply();
    sendBroadcast(new Intent(ACTION_WAKE_WORD_STATE)
        .setPackage(getPackageName())
        .putExtra(EXTRA_WAKE_WORD_STATE_JSON, state));
  }

  /**
   * When the app becomes visible, a preparation only refreshes its notification. Otherwise the
   * camera buffer stops and foreground is re-promoted, with the camera flag only if the camera is
   * desired and permitted, and the result is recorded in cameraForegroundPromoted. When the app is
   * hidden, a background start is attempted only if the camera is desired.
   */
  private void handleAppVisibility(boolean visible) {
    appVisible = visible;
    if (visible) {
      appVisibleSinceMs = System.currentTimeMillis();
      if (assistantPreparing) {
        startForegroundFor("Ozzz Assistant", "Listening while Ozzz opens.", false);
        publishState("preparing", "", "Capturing assistant pre-roll.");
        return;
      }
      if (cameraBuffer != null) cameraBuffer.stop(false);
      if (cameraDesired && hasCameraPermission()) {
        startForegroundFor(activeNotificationTitle(), activeCameraReadyNotificationBody(), true);
        cameraForegroundPromoted = true;
      } else {
        startForegroundFor(activeNotificationTitle(), activeListeningNotificationBody(), false);
        cameraForegroundPromoted = false;
      }
      publishState(currentRealtimeTransportStatus(), "", "Native realtime is active.");
    } else if (cameraDesired) {
      startBackgroundCameraIfAllowed();
    }
  }

  /**
   * Missing keys take the defaults shown. Matching is case-sensitive, so "BACKGROUND" becomes
   * "preview" and any facing other than "front" becomes "back". Quality is always "balanced".
   */
  private void handleCameraSync(JSONObject message) {
    cameraDesired = message.optBoolean("enabled", false);
    cameraDisplayMode = "background".equals(message.optString("displayMode", "preview")) ? "background" : "preview";
    cameraFacingMode = "front".equals(message.optString("cameraFacingMode", "back")) ? "front" : "back";
    cameraQuality = "balanced";
    cameraOrientation = normalizeOrientation(message.optString("orientation", "source"));
    cameraAspectRatio = normalizeAspectRatio(message.optString("aspectRatio", "source"));
    cameraAnalyticsAccessKind = clean(message.optString("analyticsAccessKind", ""), 80);
    cameraAnalyticsAccessReason = clean(message.optString("analyticsAccessReason", ""), 160);
    cameraAnalyticsSyntheticAccess = message.optBoolean("analyticsSyntheticAccess", false);
    cameraAnalyticsTestAccess = message.optBoolean("analyticsTestAccess", false);
    // The new facing is applied before the enabled check, so it takes effect even while disabling.
    if (cameraBuffer != null) cameraBuffer.configure(cameraFacingMode, cameraQuality);
    if (!cameraDesired) {
      cameraForegroundPromoted = false;
      if (cameraBuffer != null) cameraBuffer.stop(true);
      startForegroundFor(activeNotificationTitle(), activeListeningNotificationBody(), false);
      publishState(currentRealtimeTransportStatus(), "", "Camera is off for this call.");
      return;
    }
    // cameraForegroundPromoted stays false here, and startBackgroundCameraIfAllowed later refuses
    // to start while it is false.
    if (!hasCameraPermission()) {
      cameraForegroundPromoted = false;
      onNativeCameraState("error", "camera_permission_required", "Allow camera access while Ozzz is visible before using background camera memory.");
      return;
    }
    // While visible, only foreground promotion happens; the buffer is not started here.
    if (appVisible) {
      startForegroundFor(activeNotificationTitle(), activeCameraReadyNotificationBody(), true);
      cameraForegroundPromoted = true;
      publishState(currentRealtimeTransportStatus(), "", "Camera is enabled for this call.");
    } else {
      startBackgroundCameraIfAllowed();
    }
  }

  /**
   * Checks run in order: desire and buffer, then permission, then prior promotion. The first
   * failure publishes a camera error and returns without starting.
   */
  private void startBackgroundCameraIfAllowed() {
    if (!cameraDesired || cameraBuffer == null) return;
    if (!hasCameraPermission()) {
      onNativeCameraState("error", "camera_permission_required", "Allow camera access while Ozzz is visible before using background camera memory.");
      return;
    }
    // Background camera use requires the camera to have been enabled while the app was visible.
    if (!cameraForegroundPromoted) {
      onNativeCameraState(
          "error",
          "camera_background_activation_requires_foreground",
          "Enable the camera while Ozzz is visible before asking to use it in the background.");
      return;
    }
    startForegroundFor(
        activeNotificationTitle(),
        androidAssistantSession
            ? "Camera memory is active in your response conversation."
            : "Camera memory is running during this call.",
        true);
    cameraBuffer.configure(cameraFacingMode, cameraQuality);
    cameraBuffer.start();
  }

  /**
   * Publishes to the "voice" relay and then updates state. Any exception, including from put, is
   * logged, and the state update is skipped. The seconds field uses integer division, so 4999 ms
   * reports 4.
   */
  private void onNativeCameraState(String status, String code, String message) {
    try {
      publishRelayEvent("voice", new JSONObject()
          .put("type", "ozzz.native.camera_state")
          .put("status", status == null ? "" : status)
          .put("code", code == null ? "" : code)
          .put("message", message == null ? "" : message)
          .put("enabled", cameraDesired)
          .put("active", cameraBuffer != null && cameraBuffer.isRunning())
          .put("cameraFacingMode", cameraFacingMode)
          .put("memoryAvailableSeconds", cameraBuffer == null ? 0L : cameraBuffer.availableDurationMs() / 1000L));
      publishState(currentRealtimeTransportStatus(), code, message);
    } catch (Exception error) {
      Log.w(TAG, "Could not publish native camera state", error);
    }
  }

  /**
   * Promotes a pre-roll, or a dedicated session, that holds a live AudioRecord, and only for a
   * dedicated assistant request that carries the current lease and a non-empty realtimeSessionId.
   * After calling startRealtime it checks the outcome again and returns true only if the service
   * is running a dedicated, no-longer-preparing session on that same id with the record still
   * present. Any rejection inside startRealtime therefore shows up here as false. Because the
   * method is synchronized, it holds the service monitor across the call into startRealtime.
   */
  private synchronized boolean promotePreparedAssistantSessionLocked(String options) {
    try {
      JSONObject session = new JSONObject(options == null || options.isEmpty() ? "{}" : options);
      boolean androidAssistant = AndroidAssistantReinvokePolicy.isDedicatedAssistantSession(
          session.optBoolean("androidAssistant", false),
          session.optString("conversationId", ""));
      String requestedLeaseToken = AndroidAssistantLaunchLease.normalize(
          session.optString(AndroidAssistantLaunchLease.JSON_FIELD, ""));
      String requestedSessionId = session.optString("realtimeSessionId", "").trim();
      boolean active = running.get()
          && (assistantPreparing || androidAssistantSession)
          && audioRecord != null;
      if (!androidAssistant || !AndroidAssistantLaunchLease.isCurrent(requestedLeaseToken)
          || requestedSessionId.isEmpty() || !active) {
        return false;
      }
      // Crossing a secure keyguard voids the lease and forgets the system session, so a later
      // invocation cannot resume this one, and the UI is moved to pending unlock.
      if (AndroidSecureKeyguard.isSecurelyLocked(this)) {
        Log.w(TAG, "Rejected assistant relay promotion across secure keyguard");
        AndroidAssistantLaunchLease.invalidate();
        systemAssistantSessionId = "";
        systemAssistantSessionGeneration = 0L;
        publishWakeWordPendingUnlock();
        return false;
      }
      Log.i(TAG, "Promoting prepared assistant realtime directly from WebView bridge");
      // startId 0 is passed because this path comes from the bridge rather than from a service
      // start request.
      startRealtime(session.toString(), 0);
      active = running.get() && androidAssistantSession && !assistantPreparing
          && audioRecord != null && requestedSessionId.equals(realtimeSessionId);
      if (!active) {
        return false;
      }
      return true;
    } catch (Exception error) {
      Log.w(TAG, "Could not promote prepared assistant realtime from bridge", error);
      return false;
    }
  }

  /**
   * Admission runs in a fixed order: payload parse, lease, keyguard, duplicate dedicated start,
   * then microphone permission. A rejection while nothing is running ends the foreground start
   * with startId; a rejection during a live session leaves it running. An admitted start takes one
   * of three capture paths: reuse the pre-roll, promote the wake-word standby, or do a fresh
   * restart and capture.
   */
  private synchronized void startRealtime(String options, int startId) {
    final JSONObject session;
    final boolean androidAssistant;
    final String requestedLeaseToken;
    try {
      session = new JSONObject(options == null || options.isEmpty() ? "{}" : options);
      androidAssistant = AndroidAssistantReinvokePolicy.isDedicatedAssistantSession(
          session.optBoolean("androidAssistant", false),
          session.optString("conversationId", ""));
      requestedLeaseToken = AndroidAssistantLaunchLease.normalize(
          session.optString(AndroidAssistantLaunchLease.JSON_FIELD, ""));
    } catch (Exception error) {
      Log.w(TAG, "Invalid native realtime session payload", error);
      publishState("error", "invalid_session", "Native realtime session options were invalid.");
      // Guarded by the check on running, so a malformed payload never tears down a session that is
      // already live.
      if (!running.get()) {
        finishRejectedForegroundStart(startId);
      }
      return;
    }
    if (!AndroidAssistantLaunchLease.allowsRealtimeStart(
        androidAssistant, requestedLeaseToken)) {
      Log.w(TAG, "Rejected stale or missing Android assistant launch lease");
      // When a session is running, the status it already has is republished next to the reason
      // code, so the live UI is not switched to error.
      publishState(running.get() ? currentRealtimeTransportStatus() : "error",
          "assistant_launch_lease_stale",
          "This Android assistant launch is no longer active.");
      if (!running.get()) {
        finishRejectedForegroundStart(startId);
      }
      return;
    }
    String mode = session.optString("mode", "conversation");
    final boolean radioListenOnly = sessionRequestsRadioListenOnly(session, androidAssistant);
    if (androidAssistant && AndroidSecureKeyguard.isSecurelyLocked(this)) {
      Log.w(TAG, "Rejected assistant realtime start across secure keyguard");
      // Each keyguard case unwinds whatever currently owns the microphone: a pending pre-roll goes
      // back to wake word, a live session is stopped, and with nothing running the start is
      // refused.
      if (assistantPreparing) {
        recoverWakeWordAfterLaunchFailure("secure_keyguard_before_realtime_start");
      } else if (running.get()) {
        stopRealtime("secure_keyguard_before_realtime_start", startId);
      } else {
        publishState("error", "assistant_secure_keyguard",
            "Unlock before starting the Ozzz assistant.");
        finishRejectedForegroundStart(startId);
      }
      return;
    }
    if (androidAssistant && AndroidAssistantReinvokePolicy.shouldReuseActiveSession(
        running.get(), assistantPreparing, audioRecord != null, androidAssistantSession)) {
      Log.i(TAG, "Ignoring duplicate assistant realtime start for active dedicated session");
      publishRealtimeTransportState();
      return;
    }
    // A non-assistant start invalidates any outstanding assistant launch lease.
    if (!androidAssistant) AndroidAssistantLaunchLease.invalidate();
    // Two promotions keep the live AudioRecord instead of restarting it:
    //   1. A dedicated assistant session taking over its running pre-roll
    //      capture.
    //   2. A wake-word standby capture promoted into realtime.
    // Both skip the restart below and reuse the record with no gap.
    boolean reusedPrerollAudio = androidAssistant
        && running.get()
        && assistantPreparing
        && audioRecord != null;
    boolean promotingFromWakeWordStandby = !radioListenOnly
        && running.get()
        && wakeWordStandby
        && audioRecord != null;
    // Permission is skipped only for a listen-only radio start that reuses no live capture. For
    // example, radioListenOnly true with no pre-roll skips the check, while radioListenOnly true
    // with a reused pre-roll still checks it. promotingFromWakeWordStandby is always false when
    // radioListenOnly, so that term never changes the outcome here.
    if (!(radioListenOnly && !reusedPrerollAudio && !promotingFromWakeWordStandby)
        && !hasRecordAudioPermission()) {
      publishState("permission_required", "microphone_permission_required",
          "Microphone permission is required for native realtime.");
      if (!running.get()) finishRejectedForegroundStart(startId);
      return;
    }
    if (reusedPrerollAudio) {
      // The realtime start has arrived, so the pre-roll timeout must not fire and tear the capture
      // down.
      mainHandler.removeCallbacks(assistantPrerollTimeoutRunnable);
    }
    if (promotingFromWakeWordStandby) {
      // Pause the wake-word detector while realtime is active. AudioRecord
      // stays alive.
      wakeWordStandby = false;
      wakeWordPauseReason = androidAssistant ? "assistant_session" : "realtime_session";
      wakeWordStatus = "paused";
      wakeWordMessage = "Wake-word listening is paused during this Ozzz conversation.";
      closeWakeWordDetector();
      clearAcceptedWakeWordAudioHandoff();
    }
    if (running.get() && !reusedPrerollAudio && !promotingFromWakeWordStandby) {
      // A restart happens only when neither promotion keeps the current record.
      stopRealtime("restart", 0, !androidAssistant);
    }
    try {
      ensureRealtimeHelpers();
      this.mode = mode;
      realtimeSessionId = session.optString("realtimeSessionId", "");
      androidAssistantSession = androidAssistant;
      // When the payload omits clientResponseDispatch, it defaults to true for dedicated assistant
      // sessions and false otherwise.
      clientResponseDispatch = session.optBoolean("clientResponseDispatch", androidAssistant);
      radioHandsFreeInterrupt = false;
      // The resolved flags are written back into the payload, so lastSessionJson, the artifact
      // session and the lanes all see the effective values rather than the requested ones.
      session.put("androidAssistant", androidAssistantSession);
      session.put("clientResponseDispatch", clientResponseDispatch);
      session.put("radioHandsFreeInterrupt", radioHandsFreeInterrupt);
      session.put("radioListenOnly", radioListenOnlyActive());
      holdToEarMode = session.optBoolean("holdToEar", false)
          || "earpiece".equals(session.optString("audioRoute", ""));
      // updateSessionCredentials later merges credentials into this stored copy.
      lastSessionJson = session.toString();
      clearRealtimeLanguageAssignments();
      playbackBindingsByResponseId.clear();
      playbackResponseIdsByPlaybackId.clear();
      // Drop any prior conversation's recent events before the new session.
      clearRecentEvents(this);
      // Begin the artifact session before capture starts.
      if (realtimeArtifactStore != null) {
        realtimeArtifactStore.beginSession(session);
        NativeRealtimeArtifactUploader.schedule(this);
      }
      // Listen-only radio keeps the microphone paused.
      micPaused = radioListenOnlyActive();
      lastAssistantPrerollFlushedChunks = 0;
      playbackCaptureSuppressedUntilMs = 0L;
      lastPlaybackDiagnostics = null;
      appVisible = true;
      appVisibleSinceMs = System.currentTimeMillis();
      cameraDesired = false;
      cameraForegroundPromoted = false;
      cancelledCameraRequestIds.clear();
      // Set only after every per-session field is reset. currentRealtimeTransportStatus and later
      // admission checks see running as true only once that state is consistent.
      running.set(true);
      startForegroundFor(activeNotificationTitle(), activeListeningNotificationBody(), false);
      acquireWakeLock();
      publishState("connecting", "", "Connecting native realtime.");
      // Throws when no relay lane could be configured. The catch below then publishes start_failed
      // and stops the session.
      configureLanes(session);
      applyRealtimeAudioRoute();
      startPlayback();
      // Audio captured during the assistant pre-roll goes to the lanes first,
      // so the user's first words stay in the same turn.
      if (reusedPrerollAudio) {
        // Runs after configureLanes, so the lanes exist to receive the flushed chunks.
        flushAssistantPrerollToLanes();
        publishRealtimeTransportState();
      } else if (promotingFromWakeWordStandby) {
        // AudioRecord is already running from the standby listener; just
        // publish a fresh state so the UI leaves "wake_word_listening".
        Log.i(TAG,
            "Promoted wake-word standby to realtime without restarting AudioRecord");
        publishRealtimeTransportState();
      } else {
        // A fresh start discards any leftover pre-roll, so old audio never leaks into this
        // session.
        assistantPreparing = false;
        assistantPreroll.clear();
        if (realtimeCaptureRequired()) {
          startCapture();
        } else {
          // With no capture needed, micCaptureReady stays false, and the transport status ignores
          // it while realtimeCaptureRequired is false.
          micCaptureReady = false;
          publishRealtimeTransportState();
        }
      }
      publishWakeWordState();
    } catch (Exception error) {
      Log.e(TAG, "Could not start native realtime", error);
      publishState("error", "start_failed", error.getMessage());
      stopRealtime("start_failed");
    }
  }

  /**
   * Adopts system-assistant metadata only when the id is non-empty and the generation is positive.
   * Take a current value of ("a", 3): ("b", 2) is ignored as older, ("b", 3) is ignored as a
   * conflicting equal generation, ("a", 3) refreshes, and ("b", 4) replaces it. When no id is
   * held, any positive generation is adopted.
   */
  private void adoptSystemAssistantSession(String bridgeSessionId, long bridgeGeneration) {
    String sessionId = OzzzAssistantIntents.normalizeSystemSessionId(bridgeSessionId);
    if (sessionId.isEmpty() || bridgeGeneration <= 0L) return;
    // Only an equal generation belonging to the same session may refresh the
    // metadata; an older generation must not rewrite a newer current one.
    if (!systemAssistantSessionId.isEmpty()
        && (bridgeGeneration < systemAssistantSessionGeneration
            || (bridgeGeneration == systemAssistantSessionGeneration
                && !sessionId.equals(systemAssistantSessionId)))) {
      Log.i(TAG, "Ignoring stale system-assistant session metadata");
      return;
    }
    systemAssistantSessionId = sessionId;
    systemAssistantSessionGeneration = bridgeGeneration;
  }

  /**
   * Gates pre-roll in order: a non-empty lease, no secure keyguard, then coalescing onto an active
   * capture while any lease is current. After that it activates the requested lease and checks
   * permission. Last, it either reuses a dedicated session, keeps an existing pre-roll, diverts
   * live realtime, or opens a fresh pre-roll capture with an 18 second timeout.
   */
  private synchronized void prepareAssistantCapture(
      String requestedLeaseToken, String bridgeSessionId,
      long bridgeGeneration, int startId) {
    String requestedLease = AndroidAssistantLaunchLease.normalize(requestedLeaseToken);
    if (requestedLease.isEmpty()) {
      Log.w(TAG, "Rejected assistant pre-roll without a valid launch lease");
      if (!running.get()) finishRejectedForegroundStart(startId);
      return;
    }
    if (AndroidSecureKeyguard.isSecurelyLocked(this)) {
      Log.w(TAG, "Rejected assistant pre-roll admission across secure keyguard");
      AndroidAssistantLaunchLease.invalidateIfCurrent(requestedLease);
      // Only a pre-roll not yet bound to a realtime session id is moved to pending unlock.
      // Otherwise nothing live is changed, and the start is finished only when idle.
      if (assistantPreparing
          && ("assistant_preroll".equals(mode)
              || "assistant_pending_unlock".equals(mode))
          && realtimeSessionId.isEmpty()) {
        systemAssistantSessionId = "";
        systemAssistantSessionGeneration = 0L;
        publishWakeWordPendingUnlock();
      } else if (!running.get()) {
        finishRejectedForegroundStart(startId);
      }
      return;
    }
    String activeLease = AndroidAssistantLaunchLease.current();
    // This checks the active lease, not the requested one. A reinvocation during a live assistant
    // capture only refreshes the session metadata, the state and the notification, and never
    // restarts capture.
    if (running.get() && audioRecord != null && !activeLease.isEmpty()
        && (assistantPreparing || androidAssistantSession)) {
      adoptSystemAssistantSession(bridgeSessionId, bridgeGeneration);
      // Coalesce the reinvocation onto the active capture while a launch
      // lease is current.
      Log.i(TAG, assistantPreparing
          ? "Coalescing assistant reinvocation onto active pre-roll"
          : "Coalescing assistant reinvocation onto active dedicated session");
      if (assistantPreparing) {
        publishState("preparing", "", "Capturing assistant pre-roll.");
      } else {
        publishRealtimeTransportState();
      }
      startForegroundFor(activeNotificationTitle(),
          assistantPreparing
              ? "Listening while Ozzz opens."
              : activeListeningNotificationBody(),
          false);
      return;
    }
    // activate failing means the requested lease was revoked, so no capture is opened.
    if (!AndroidAssistantLaunchLease.activate(this, requestedLease)) {
      Log.w(TAG, "Rejected revoked assistant pre-roll lease");
      if (!running.get()) finishRejectedForegroundStart(startId);
      return;
    }
    if (!hasRecordAudioPermission()) {
      publishState("permission_required", "microphone_permission_required",
          "Microphone permission is required for assistant pre-roll.");
      finishRejectedForegroundStart(startId);
      return;
    }
    try {
      adoptSystemAssistantSession(bridgeSessionId, bridgeGeneration);
      if (AndroidAssistantReinvokePolicy.shouldReuseActiveSession(
          running.get(), assistantPreparing, audioRecord != null, androidAssistantSession)) {
        Log.i(TAG, "Reusing active dedicated assistant realtime session on reinvocation");
        publishRealtimeTransportState();
        return;
      }
      if (running.get() && assistantPreparing) {
        publishState("preparing", "", "Capturing assistant pre-roll.");
        return;
      }
      // The service is running with a record but is neither preparing nor a dedicated session, so
      // the live realtime microphone is handed over instead of being reopened.
      if (running.get() && audioRecord != null) {
        divertActiveRealtimeToAssistantPreroll();
        return;
      }
      if (running.get()) {
        // Running with no record leaves nothing to hand off. The catch below stops the session.
        throw new IllegalStateException("The active native microphone capture was unavailable for assistant handoff.");
      }
      mode = "assistant_preroll";
      realtimeSessionId = "";
      androidAssistantSession = false;
      holdToEarMode = false;
      micPaused = false;
      assistantPreroll.clear();
      clearAcceptedWakeWordAudioHandoff();
      // Set before running and startCapture, so the first status published reads as preparing.
      assistantPreparing = true;
      micCaptureReady = false;
      lastAssistantPrerollFlushedChunks = 0;
      assistantPrepareStartedAtMs = SystemClock.elapsedRealtime();
      Log.i(TAG, "Assistant audio pre-roll capture starting");
      startForegroundFor("Ozzz Assistant", "Listening while Ozzz opens.", false);
      acquireWakeLock();
      running.set(true);
      publishState("preparing", "", "Capturing assistant pre-roll.");
      startCapture();
      // Bound the pre-roll capture in case the realtime start never arrives.
      mainHandler.removeCallbacks(assistantPrerollTimeoutRunnable);
      // postDelayed takes milliseconds, so this is an 18 second limit.
      mainHandler.postDelayed(assistantPrerollTimeoutRunnable, ASSISTANT_PREROLL_TIMEOUT_MS);
    } catch (Exception error) {
      Log.e(TAG, "Could not prepare assistant audio", error);
      publishState("error", "assistant_preroll_failed", error.getMessage());
      stopRealtime("assistant_preroll_failed");
    }
  }

  /**
   * Merges only appUrl and cookie into the stored session. A missing cookie is written as an empty
   * string, so an update without a cookie clears the stored one. The update is ignored unless it
   * targets the running session id and any lease it carries is current.
   */
  private synchronized void updateSessionCredentials(String options) {
    try {
      JSONObject update = new JSONObject(options == null || options.isEmpty() ? "{}" : options);
      String updateSessionId = update.optString("realtimeSessionId", "").trim();
      String updateLeaseToken = AndroidAssistantLaunchLease.normalize(
          update.optString(AndroidAssistantLaunchLease.JSON_FIELD, ""));
      // The update must belong to the running session; a non-empty lease must
      // also be the current one.
      if (!running.get() || updateSessionId.isEmpty()
          || !updateSessionId.equals(realtimeSessionId)
          || (!updateLeaseToken.isEmpty()
              && !AndroidAssistantLaunchLease.isCurrent(updateLeaseToken))) {
        Log.i(TAG, "Ignoring stale realtime credential update");
        return;
      }
      JSONObject current = new JSONObject(lastSessionJson == null || lastSessionJson.isEmpty() ? "{}" : lastSessionJson);
      current.put("appUrl", update.optString("appUrl", "https://app.example"));
      current.put("cookie", update.optString("cookie", ""));
      lastSessionJson = current.toString();
      NativeRealtimeArtifactStore artifactStore = realtimeArtifactStore;
      if (artifactStore != null) {
        // Later artifact requests use the updated credentials.
        artifactStore.updateSessionCredentials(current);
        NativeRealtimeArtifactUploader.schedule(this);
      }
    } catch (Exception error) {
      Log.w(TAG, "Could not update native realtime credentials", error);
    }
  }

  /**
   * Converts a live realtime session into assistant pre-roll while the AudioRecord keeps running.
   * All session state is reset under lanesLock, lanes are closed, and playback and the artifact
   * store are detached, so lane readers never see a half-reset session. The stop and finish calls
   * run on the cleanup executor after the lock is released. Throws if the capture has ended, and
   * the caller's catch then stops the session.
   */
  private void divertActiveRealtimeToAssistantPreroll() {
    NativePcmPlayback playbackToStop;
    NativeRealtimeArtifactStore artifactSessionToFinish;
    synchronized (lanesLock) {
      if (!running.get() || audioRecord == null) {
        throw new IllegalStateException("The active native microphone capture ended during assistant handoff.");
      }
      if (assistantPreparing) {
        publishState("preparing", "", "Capturing assistant pre-roll.");
        return;
      }
      wakeWordStandby = false;
      wakeWordPauseReason = "assistant_session";
      wakeWordStatus = "paused";
      wakeWordMessage = "Wake-word listening is paused during this Ozzz conversation.";
      closeWakeWordDetector();
      clearAcceptedWakeWordAudioHandoff();
      assistantPreparing = true;
      assistantPrepareStartedAtMs = SystemClock.elapsedRealtime();
      assistantPreroll.clear();
      lastAssistantPrerollFlushedChunks = 0;
      mode = "assistant_preroll";
      // With the session id empty, updateSessionCredentials rejects every credential update until
      // a new realtime start.
      realtimeSessionId = "";
      androidAssistantSession = false;
      lastSessionJson = "{}";
      holdToEarMode = false;
      micPaused = false;
      playbackCaptureSuppressedUntilMs = 0L;
      lastPlaybackDiagnostics = null;
      clearRealtimeLanguageAssignments();
      for (RealtimeLane lane : lanes) {
        lane.close("assistant_handoff");
      }
      lanes.clear();
      // Detach playback and the artifact store under the lock; they are
      // stopped off-thread below.
      playbackToStop = pcmPlayback;
      pcmPlayback = null;
      // Bumped in the same locked step that nulls pcmPlayback, so the generation and the detach
      // stay in step.
      playbackGeneration.incrementAndGet();
      artifactSessionToFinish = realtimeArtifactStore;
      realtimeArtifactStore = null;
    }
    assistantHandoffCleanupExecutor.execute(() -> {
      if (playbackToStop != null) {
        playbackToStop.stop();
      }
      if (artifactSessionToFinish != null) {
        artifactSessionToFinish.finishSession();
      }
    });
    cameraDesired = false;
    cameraForegroundPromoted = false;
    for (Call call : cameraUploadCalls.values()) call.cancel();
    cameraUploadCalls.clear();
    clearRecentEvents(this);
    releaseRealtimeAudioRoute();

    startForegroundFor("Ozzz Assistant", "Listening while Ozzz opens.", false);
    acquireWakeLock();
    Log.i(TAG, "Diverted active realtime microphone into assistant pre-roll without restarting capture");
    publishState("preparing", "", "Capturing assistant pre-roll.");
    publishWakeWordState();
    // Cancels any earlier timeout before rearming, so only one pre-roll limit is ever pending.
    mainHandler.removeCallbacks(assistantPrerollTimeoutRunnable);
    mainHandler.postDelayed(assistantPrerollTimeoutRunnable, ASSISTANT_PREROLL_TIMEOUT_MS);
    // Stop the camera buffer right away.
    NativeCameraBuffer shutdownBuffer = cameraBuffer;
    if (shutdownBuffer != null) shutdownBuffer.stop(true);
  }

  /**
   * Drains the pre-roll under lanesLock and encodes each chunk once, sending the same string to
   * every lane. With 3 chunks and 2 lanes, that is 3 encodings and 6 sendAudio calls. The finally
   * block zeroes each chunk even if encoding or sending throws. Clearing assistantPreparing here
   * stops new captured audio from being added to the drained buffer.
   */
  private void flushAssistantPrerollToLanes() {
    synchronized (lanesLock) {
      mainHandler.removeCallbacks(assistantPrerollTimeoutRunnable);
      assistantPreparing = false;
      List<short[]> chunks = assistantPreroll.drain();
      lastAssistantPrerollFlushedChunks = chunks.size();
      Log.i(TAG, "Handing " + chunks.size() + " assistant pre-roll chunks to realtime lanes");
      for (short[] chunk : chunks) {
        try {
          String audio = base64FromPcm16(chunk);
          for (RealtimeLane lane : lanes) lane.sendAudio(audio);
        } finally {
          Arrays.fill(chunk, (short) 0);
        }
      }
    }
  }

  /**
   * Chooses relays from the mode field that startRealtime has just set. bilingual_dub and
   * fluency_shadow each get one lane, conversation_practice gets a voice lane plus a practice
   * lane, and every other mode gets the voice lane only. Lanes are added under lanesLock and
   * connected afterwards, from a snapshot.
   */
  private void configureLanes(JSONObject session) throws Exception {
    synchronized (lanesLock) {
    lanes.clear();
    if ("bilingual_dub".equals(mode)) {
      addLaneFrom(session.optJSONObject("bilingualDubRelay"), "bilingual_dub",
          "session.input_audio_buffer.append", true);
    } else if ("fluency_shadow".equals(mode)) {
      addLaneFrom(session.optJSONObject("fluencyRelay"), "fluency_shadow",
          "session.input_audio_buffer.append", true);
    } else {
      addLaneFrom(session.optJSONObject("voiceRelay"), "voice",
          "input_audio_buffer.append", true);
      if ("conversation_practice".equals(mode)) {
        addLaneFrom(session.optJSONObject("practiceRelay"), "practice_translation",
            "session.input_audio_buffer.append", false);
      }
    }
    }
    List<RealtimeLane> snapshot;
    synchronized (lanesLock) {
      snapshot = new ArrayList<>(lanes);
    }
    // Throws when no lane was added; startRealtime reports this as start_failed.
    if (snapshot.isEmpty()) {
      throw new IllegalArgumentException("No native realtime relay tickets were available.");
    }
    // Connect outside the lock, from a snapshot of the lanes.
    for (RealtimeLane laneToConnect : snapshot) laneToConnect.connect();
  }

  /**
   * An empty lane list counts as not ready, so the status stays at connecting until at least one
   * lane exists and every lane reports relay ready.
   */
  private boolean requiredRealtimeLanesReady() {
    synchronized (lanesLock) {
      // At least one lane is required, and every lane must be relay ready.
      if (lanes.isEmpty()) return false;
      for (RealtimeLane candidate : lanes) {
        if (!candidate.isRelayReady()) return false;
      }
      return true;
    }
  }

  /**
   * True only for lanes in the current list. Lanes closed by a restart or diversion return false.
   */
  private boolean isCurrentRealtimeLane(RealtimeLane candidate) {
    synchronized (lanesLock) {
      return lanes.contains(candidate);
    }
  }

  /**
   * States are checked in priority order: idle, wake_word_listening, preparing. Otherwise && binds
   * tighter than ||, so the result is connecting when capture is required and the mic is not
   * ready, or when any lane is not ready. For example, if no capture is required and all lanes are
   * ready, the result is running.
   */
  private String currentRealtimeTransportStatus() {
    if (!running.get()) return "idle";
    if (wakeWordStandby) return "wake_word_listening";
    if (assistantPreparing) return "preparing";
    return realtimeCaptureRequired() && !micCaptureReady || !requiredRealtimeLanesReady()
        ? "connecting" : "running";
  }

  /**
   * Only a "running" transport status is reported as running; any other status is shown as
   * connecting. Nothing is published after stop, so late lane events cannot revive a stopped
   * session.
   */
  private void publishRealtimeTransportState() {
    if (!running.get()) return;
    final String status = currentRealtimeTransportStatus();
    if ("running".equals(status)) {
      publishState("running", "", "Native realtime is active.");
    } else {
      publishState("connecting", "", "Waiting for native realtime relay readiness.");
    }
  }

  /**
   * Readiness from a lane that is no longer current, for example from a previous session, is
   * ignored.
   */
  private void handleRealtimeLaneReady(RealtimeLane lane) {
    if (!running.get() || !isCurrentRealtimeLane(lane)) return;
    publishRealtimeTransportState();
  }

  /**
   * Reports reconnecting or connecting depending on the flag and names the lane, but never stops
   * the session.
   */
  private void handleRealtimeLaneUnavailable(RealtimeLane lane, boolean reconnecting) {
    if (!running.get() || !isCurrentRealtimeLane(lane)) return;
    publishState(reconnecting ? "reconnecting" : "connecting", "",
        reconnecting
            ? String.format(Locale.US, "Reconnecting native realtime %s.", lane.name)
            : String.format(Locale.US, "Waiting for native realtime %s relay readiness.", lane.name));
  }

  /**
   * May be called off the main thread, so the work is posted. An overflow on any one lane ends the
   * whole session.
   */
  private void failRealtimeLaneAudioQueue(RealtimeLane lane, long queuedBytes) {
    mainHandler.post(() -> {
      if (!running.get() || !isCurrentRealtimeLane(lane)) return;
      String message = String.format(
          Locale.US,
          "Native realtime %s relay was not ready before its local audio queue reached %d PCM bytes.",
          lane.name,
          queuedBytes);
      Log.e(TAG, message);
      publishState("error", "relay_audio_queue_overflow", message);
      stopRealtime("relay_audio_queue_overflow");
    });
  }

  /**
   * The message falls back to fixed text when the error or its message is null, so the format call
   * always has a detail.
   */
  private void failRealtimeLaneUpgrade(
      RealtimeLane lane, int httpStatus, Throwable error) {
    mainHandler.post(() -> {
      if (!running.get() || !isCurrentRealtimeLane(lane)) return;
      String detail = error != null && error.getMessage() != null
          ? error.getMessage()
          : "Native realtime relay rejected the websocket upgrade.";
      String message = String.format(
          Locale.US,
          "Native realtime %s relay upgrade failed with HTTP %d: %s",
          lane.name,
          httpStatus,
          detail);
      Log.e(TAG, message, error);
      publishState("error", "relay_upgrade_failed", message);
      stopRealtime("relay_upgrade_failed");
    });
  }

  /**
   * A lane is created only when the relay object exists and carries a non-empty ticket; otherwise
   * nothing is added and no error is raised. The URL falls back to the default relay path, and
   * both the relay's model and the caller's model are kept.
   */
  private void addLaneFrom(JSONObject relay, String name, String model, boolean background) {
    if (relay != null && !relay.optString("ticket", "").isEmpty()) {
      lanes.add(new RealtimeLane(
          name,
          relay.optString("url", "/api/live/realtime-immersion-relay"),
          relay.optString("ticket", ""),
          relay.optString("model", ""),
          model,
          background));
    }
  }

  private void stopRealtime(String reason) {
    // A startId of 0 makes the final stop use plain stopSelf.
    stopRealtime(reason, 0);
  }

  private void stopRealtime(String reason, int startId) {
    // By default the Android assistant launch lease is invalidated.
    stopRealtime(reason, startId, true);
  }

  /**
   * Synchronized so stops from the capture thread and from main-thread posts run one at a time.
   * shouldReturnToStandby and assistantSessionWasActive are computed first, because the flags they
   * read are cleared right below.
   */
  private synchronized void stopRealtime(String reason, int startId, boolean invalidateAssistantLease) {
    final String stopReason = reason == null ? "stop" : reason;
    final boolean wasWakeWordStandby = wakeWordStandby;
    // The service only returns to wake-word standby when it was not already in standby, standby
    // can start now, and the reason is none of the listed terminal reasons.
    final boolean shouldReturnToStandby = !wasWakeWordStandby
        && canStartWakeWordStandbyNow()
        && !"service_destroy".equals(stopReason)
        && !"assistant_role_shutdown".equals(stopReason)
        && !"process_restart_without_session".equals(stopReason)
        && !"restart".equals(stopReason)
        && !"capture_failed".equals(stopReason)
        && !"wake_word_recovery_failed".equals(stopReason);
    final boolean assistantSessionWasActive =
        !"assistant_native_start_failed".equals(stopReason)
            && (assistantPreparing
            || androidAssistantSession
            || !AndroidAssistantLaunchLease.current().isEmpty());
    // Snapshot before clearing, so the dismissal targets this session's id and generation.
    final String dismissedAssistantSessionId = systemAssistantSessionId;
    final long dismissedAssistantGeneration = systemAssistantSessionGeneration;
    systemAssistantSessionId = "";
    systemAssistantSessionGeneration = 0L;
    if (invalidateAssistantLease) AndroidAssistantLaunchLease.invalidate();
    // Cancels any pending pre-roll timeout so it cannot fire after stop.
    mainHandler.removeCallbacks(assistantPrerollTimeoutRunnable);
    wakeWordStandby = false;
    wakeWordSecureUnlockPending = false;
    clearPendingUnlockAdmission();
    assistantPreparing = false;
    androidAssistantSession = false;
    clientResponseDispatch = false;
    radioHandsFreeInterrupt = false;
    micPaused = false;
    micCaptureReady = false;
    assistantPreroll.clear();
    clearAcceptedWakeWordAudioHandoff();
    closeWakeWordDetector();
    clearRealtimeLanguageAssignments();
    // Short path: the session was already not running and nothing was allocated, so only idle
    // state, dismissal and wake-word follow-up run. Unlike full teardown, a disabled wake word
    // leaves the status unchanged here.
    if (!running.getAndSet(false) && lanes.isEmpty() && audioRecord == null && pcmPlayback == null) {
      playbackBindingsByResponseId.clear();
      playbackResponseIdsByPlaybackId.clear();
      publishState("idle", "", "Native realtime is idle.");
      dismissSystemAssistantSessionIfNeeded(
          assistantSessionWasActive,
          reason,
          dismissedAssistantSessionId,
          dismissedAssistantGeneration);
      if (shouldReturnToStandby) {
        reconcileWakeWord(stopReason, startId);
        return;
      }
      // A service_destroy with a durable wake-word block stops without republishing wake-word
      // state.
      if ("service_destroy".equals(stopReason) && isDurableWakeWordBlockStatus(wakeWordStatus)) {
        stopSelfForStart(startId);
        return;
      }
      if ("assistant_role_shutdown".equals(stopReason) && isWakeWordEnabled(this)) {
        wakeWordStatus = "assistant_role_required";
        wakeWordMessage = "Choose Ozzz as Android's assistant to listen for “Ozz”.";
      } else if (isWakeWordEnabled(this)) {
        wakeWordStatus = wasWakeWordStandby ? "error" : "stopped";
        wakeWordMessage = wasWakeWordStandby
            ? "Wake-word listening stopped unexpectedly."
            : "Wake-word listening is not currently running.";
      }
      publishWakeWordState();
      stopSelfForStart(startId);
      return;
    }
    // Full teardown: the artifact session is finished and capture and playback are stopped before
    // the lanes are closed under the lock.
    publishState("stopping", "", "Stopping native realtime.");
    if (realtimeArtifactStore != null) realtimeArtifactStore.finishSession();
    stopCapture();
    stopPlayback();
    synchronized (lanesLock) {
      // Lanes close with the caller's reason, or "stop" when it is null.
      for (RealtimeLane lane : lanes) lane.close(reason == null ? "stop" : reason);
      lanes.clear();
    }
    playbackBindingsByResponseId.clear();
    playbackResponseIdsByPlaybackId.clear();
    cameraDesired = false;
    cameraForegroundPromoted = false;
    if (cameraBuffer != null) cameraBuffer.stop(true);
    for (Call call : cameraUploadCalls.values()) call.cancel();
    cameraUploadCalls.clear();
    releaseRealtimeAudioRoute();
    releaseWakeLock();
    holdToEarMode = false;
    // Idle is published before the foreground state is dropped and the assistant UI is dismissed.
    publishState("idle", "", "Native realtime stopped.");
    stopForegroundCompat();
    dismissSystemAssistantSessionIfNeeded(
        assistantSessionWasActive,
        reason,
        dismissedAssistantSessionId,
        dismissedAssistantGeneration);
    // Standby is reconciled with the same startId, so the service is not stopped here.
    if (shouldReturnToStandby) {
      reconcileWakeWord(stopReason, startId);
      return;
    }
    // Status rules: role shutdown with wake word enabled requires the assistant role. Otherwise,
    // if enabled, it is "error" when standby itself ended and "stopped" when a call ended; if
    // disabled, it is "disabled".
    if ("assistant_role_shutdown".equals(stopReason) && isWakeWordEnabled(this)) {
      wakeWordStatus = "assistant_role_required";
      wakeWordMessage = "Choose Ozzz as Android's assistant to listen for “Ozz”.";
    } else if (isWakeWordEnabled(this)) {
      wakeWordStatus = wasWakeWordStandby ? "error" : "stopped";
      wakeWordMessage = wasWakeWordStandby
          ? "Wake-word listening stopped unexpectedly."
          : "Wake-word listening is not currently running.";
    } else {
      wakeWordStatus = "disabled";
      wakeWordMessage = "Wake-word listening is off.";
    }
    publishWakeWordState();
    // A restart keeps the service for the call that follows.
    if (!"restart".equals(stopReason)) stopSelfForStart(startId);
  }

  /** Dismiss Android's own active assistant UI after its microphone lifetime ends. */
  private void dismissSystemAssistantSessionIfNeeded(
      boolean wasActive, String reason, String sessionId, long generation) {
    // Returns early unless a session was active and has a non-empty id and a positive generation.
    if (!wasActive || sessionId == null || sessionId.isEmpty() || generation <= 0L) return;
    // A failed broadcast is only logged, so stop still completes.
    try {
      sendBroadcast(OzzzAssistantSessionDismissReceiver.dismissIntent(
          this, reason, sessionId, generation));
    } catch (Exception exception) {
      Log.w(TAG, "Could not dismiss Android's system assistant session", exception);
    }
  }

  private void stopSelfForStart(int startId) {
    // stopSelfResult stops only if startId is still the latest start request; zero or negative ids
    // stop unconditionally.
    if (startId > 0) stopSelfResult(startId); else stopSelf();
  }

  private void handleCommand(String payload) {
    try {
      // A null or empty payload parses as an empty object, so its type is "" and it falls through
      // to sendCommand.
      JSONObject command = new JSONObject(payload == null || payload.isEmpty() ? "{}" : payload);
      String type = command.optString("type", "");
      // The types below are handled locally and return without reaching any lane.
      if ("ozzz.native.stop".equals(type)) {
        stopRealtime(command.optString("reason", "bridge"));
        return;
      }
      if ("ozzz.native.radio_hands_free_interrupt".equals(type)) {
        setRadioHandsFreeInterrupt(false);
        return;
      }
      if ("ozzz.native.mic".equals(type)) {
        boolean enabled = command.optBoolean("enabled", true);
        // Radio listen-only forces mute whatever "enabled" says.
        if (radioListenOnlyActive()) {
          micPaused = true;
          publishState(currentRealtimeTransportStatus(), "", "Immersion Radio is playing without microphone capture.");
        } else {
          micPaused = !enabled;
          publishState(currentRealtimeTransportStatus(), "", micPaused ? "Native realtime mic muted." : "Native realtime mic active.");
        }
        return;
      }
      if ("ozzz.native.app_visibility".equals(type)) {
        handleAppVisibility(command.optBoolean("visible", true));
        return;
      }
      if ("ozzz.native.camera.sync".equals(type)) {
        handleCameraSync(command);
        return;
      }
      // Rewritten into a relay session update, with defaults for absent fields and the settlement
      // protocol fixed at 1. Any "lane" or "event" keys are not carried over, so sendCommand
      // routes the new object by type to every accepting lane.
      if ("session.update".equals(type)) {
        command = copyRealtimeTurnIdentity(command, new JSONObject()
            .put("type", "ozzz.relay.session_update")
            .put("targetLanguage", command.optString("targetLanguage", ""))
            .put("nativeLanguage", command.optString("nativeLanguage", ""))
            .put("practiceLanguage", command.optString("practiceLanguage", ""))
            .put("practiceLanguageEnabled", command.optBoolean("practiceLanguageEnabled", true))
            .put("translingualUtteranceEnabled", command.optBoolean("translingualUtteranceEnabled", false))
            .put("responseLevel", command.optString("responseLevel", ""))
            .put("playbackSettlementProtocolVersion", PLAYBACK_SETTLEMENT_PROTOCOL_VERSION)
            .put("analyticsAccessKind", command.optString("analyticsAccessKind", ""))
            .put("analyticsAccessReason", command.optString("analyticsAccessReason", ""))
            .put("analyticsSyntheticAccess", command.optBoolean("analyticsSyntheticAccess", false))
            .put("analyticsTestAccess", command.optBoolean("analyticsTestAccess", false)), "");
        // The stored session takes the new settings, so later automatic response requests and a
        // reconnect's handshake carry them too.
        JSONObject current = new JSONObject(lastSessionJson == null || lastSessionJson.isEmpty() ? "{}" : lastSessionJson);
        for (String key : new String[] {"targetLanguage", "nativeLanguage", "practiceLanguage",
            "practiceLanguageEnabled", "translingualUtteranceEnabled", "responseLevel", "analyticsAccessKind",
            "analyticsAccessReason", "analyticsSyntheticAccess", "analyticsTestAccess"}) {
          current.put(key, command.get(key));
        }
        lastSessionJson = current.toString();
      } else if ("response.create".equals(type)) {
        // Same rewrite for response creation, but with only the language and level fields.
        command = copyRealtimeTurnIdentity(command, new JSONObject()
            .put("type", "ozzz.relay.response_create")
            .put("targetLanguage", command.optString("targetLanguage", ""))
            .put("nativeLanguage", command.optString("nativeLanguage", ""))
            .put("practiceLanguage", command.optString("practiceLanguage", ""))
            .put("practiceLanguageEnabled", command.optBoolean("practiceLanguageEnabled", true))
            .put("translingualUtteranceEnabled", command.optBoolean("translingualUtteranceEnabled", false))
            .put("responseLevel", command.optString("responseLevel", "")), "");
      }
      sendCommand(command);
    } catch (Exception error) {
      Log.w(TAG, "Invalid native realtime command", error);
      publishState("error", "invalid_command", error.getMessage());
    }
  }

  /** Copies turn and message identity fields from source into target, filling item and turn ids. */
  static JSONObject copyRealtimeTurnIdentity(JSONObject source, JSONObject target, String defaultItemId) {
    // Each field present and non-null in source is copied verbatim, untrimmed, before the derived
    // ids below are filled in.
    final String[] identityFields = {
        "logicalTurnId",
        "turnId",
        "itemId",
        "item_id",
        "userMessageId",
        "assistantMessageId",
        "ozzz_turn_id",
        "ozzz_user_message_id",
        "ozzz_assistant_message_id",
    };
    try {
      for (String field : identityFields) {
        if (source.has(field) && !source.isNull(field)) target.put(field, source.opt(field));
      }
      // item_id wins over itemId, else the trimmed default is used. Example: source {itemId:" a "}
      // copies " a " to target.itemId, which is non-blank and kept, while target.item_id is empty
      // and becomes "a".
      String itemId = firstRealtimeIdentity(source, "item_id", "itemId");
      if (itemId.isEmpty() && defaultItemId != null) itemId = defaultItemId.trim();
      if (!itemId.isEmpty()) {
        if (target.optString("item_id", "").trim().isEmpty()) target.put("item_id", itemId);
        if (target.optString("itemId", "").trim().isEmpty()) target.put("itemId", itemId);
      }
      // The turn id falls back through logicalTurnId, turnId and ozzz_turn_id to the item id, and
      // fills each target key only where it is blank.
      String logicalTurnId = firstRealtimeIdentity(source, "logicalTurnId", "turnId", "ozzz_turn_id");
      if (logicalTurnId.isEmpty()) logicalTurnId = itemId;
      if (!logicalTurnId.isEmpty()) {
        if (target.optString("logicalTurnId", "").trim().isEmpty()) {
          target.put("logicalTurnId", logicalTurnId);
        }
        if (target.optString("turnId", "").trim().isEmpty()) {
          target.put("turnId", logicalTurnId);
        }
      }
      String userMessageId = firstRealtimeIdentity(source, "userMessageId", "ozzz_user_message_id");
      String assistantMessageId = firstRealtimeIdentity(source, "assistantMessageId", "ozzz_assistant_message_id");
      // Unlike item and turn ids, the message ids overwrite the copied values with their trimmed
      // form.
      if (!userMessageId.isEmpty()) target.put("userMessageId", userMessageId);
      if (!assistantMessageId.isEmpty()) target.put("assistantMessageId", assistantMessageId);
    } catch (Exception error) {
      Log.w(TAG, "Could not preserve native realtime turn identity", error);
    }
    return target;
  }

  /**
   * Returns the first non-blank trimmed value among the fields in order, or "" when all are blank
   * or absent.
   */
  private static String firstRealtimeIdentity(JSONObject source, String... fields) {
    for (String field : fields) {
      String value = source.optString(field, "").trim();
      if (!value.isEmpty()) return value;
    }
    return "";
  }

  private void sendCommand(JSONObject command) {
    // The lane is read from the outer command before an "event" object replaces it, so only the
    // event is sent.
    String lane = command.optString("lane", "");
    JSONObject event = command.optJSONObject("event");
    if (event != null) command = event;
    String type = command.optString("type", "");
    synchronized (lanesLock) {
      for (RealtimeLane existing : lanes) {
        // A named lane gets the command without any type check; an unknown name matches no lane
        // and the command is dropped silently.
        if (!lane.isEmpty() && !lane.equals(existing.name)) continue;
        // Without a lane name, the command goes to every lane whose acceptsCommand accepts the
        // type.
        if (lane.isEmpty() && !existing.acceptsCommand(type)) continue;
        existing.sendJson(command);
      }
    }
  }

  /** Switches Immersion Radio to listen-only: the microphone is muted and capture is released. */
  private synchronized void setRadioHandsFreeInterrupt(boolean interrupted) {
    radioHandsFreeInterrupt = false;
    micPaused = true;
    // Capture is torn down and the audio route reapplied only when a recorder exists.
    if (audioRecord != null) {
      stopCapture();
      applyRealtimeAudioRoute();
    }
    // The notification is refreshed; the camera foreground flag is passed only when the camera is
    // both promoted and desired.
    startForegroundFor(
        activeNotificationTitle(),
        activeListeningNotificationBody(),
        cameraForegroundPromoted && cameraDesired);
    publishState(currentRealtimeTransportStatus(), "", "Immersion Radio is listen-only.");
  }

  private void startCapture() throws Exception {
    // The realtime audio route is skipped in standby, where only the wake-word detector uses the
    // mic.
    if (!wakeWordStandby) applyRealtimeAudioRoute();
    int minimum = AudioRecord.getMinBufferSize(INPUT_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    // Twice the platform minimum, but never below 19200; an error code of 0 or less falls back to
    // 19200. Example: a minimum of 3840 gives max(7680, 19200) = 19200.
    int bufferSize = Math.max(minimum <= 0 ? 0 : minimum * 2, 19200);
    audioRecord = new AudioRecord(
        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        INPUT_SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        bufferSize);
    // A recorder that failed to initialize throws back to the caller before any thread starts.
    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
      throw new IllegalStateException("Native realtime microphone could not initialize.");
    }
    enableCaptureAudioEffects(audioRecord);
    // Counters are reset and the generation bumped before the thread starts, so the loop only sees
    // this capture's values.
    capturedInputSamples.set(0);
    maxCaptureAmplitude = 0;
    captureGeneration.incrementAndGet();
    audioThread = new Thread(this::runCaptureLoop, "OzzzRealtimeMic");
    audioThread.start();
  }

  private void runCaptureLoop() {
    // Each read fills up to 4096 mono 16-bit samples.
    short[] buffer = new short[4096];
    try {
      audioRecord.startRecording();
      micCaptureReady = true;
      if (wakeWordStandby) {
        // A pending secure unlock survives only while the device is still securely locked.
        wakeWordSecureUnlockPending = wakeWordSecureUnlockPending
            && AndroidSecureKeyguard.isSecurelyLocked(this);
        wakeWordStatus = wakeWordSecureUnlockPending ? "detected_pending_unlock" : "listening";
        wakeWordMessage = wakeWordSecureUnlockPending
            ? "Unlock to talk to Ozzz."
            : "Listening locally for “Ozz”.";
        startWakeWordForeground(wakeWordMessage);
        publishWakeWordState();
      } else if (assistantPreparing) {
        Log.i(TAG, "Assistant microphone capture ready after "
            + (SystemClock.elapsedRealtime() - assistantPrepareStartedAtMs)
            + "ms");
      }
      // Reported state: wake_word_listening in standby, preparing during assistant pre-roll,
      // otherwise running or connecting by lane readiness.
      boolean ready = !wakeWordStandby && !assistantPreparing && requiredRealtimeLanesReady();
      publishState(
          wakeWordStandby ? "wake_word_listening" : (assistantPreparing ? "preparing" : (ready ? "running" : "connecting")),
          "",
          wakeWordStandby ? wakeWordMessage : (assistantPreparing ? "Capturing assistant pre-roll." : (ready ? "Native realtime is active." : "Waiting for native realtime relay readiness.")));
      // 0 forces a notification permission check on the first pass, then once per second.
      long nextStandbyPermissionCheckAtMs = 0L;
      while (running.get()) {
        // The microphone permission is checked on every pass; revocation throws into the
        // capture_failed path.
        if (!hasRecordAudioPermission()) {
          throw new SecurityException("Microphone permission was revoked during native realtime.");
        }
        if (wakeWordStandby) {
          long now = SystemClock.elapsedRealtime();
          if (now >= nextStandbyPermissionCheckAtMs) {
            nextStandbyPermissionCheckAtMs = now + WAKE_WORD_ADMISSION_RECHECK_MS;
            if (!hasNotificationPermission()) {
              blockWakeWord(
                  "notification_permission_required",
                  "Turn notifications back on so Android can show when Ozzz is listening.",
                  0);
              // Blocking the wake word exits the loop without taking the error path.
              break;
            }
          }
        }
        int read = audioRecord.read(buffer, 0, buffer.length);
        // The lock check runs after every blocking read, even a failed one, so a secure lock ends
        // assistant capture promptly.
        if (assistantPreparing || androidAssistantSession) {
          /* Assistant capture stops as soon as the device is securely locked. */
          if (AndroidSecureKeyguard.isSecurelyLocked(this)) {
            long generation = captureGeneration.get();
            micCaptureReady = false;
            // The stop is posted and rechecked on the main thread: it runs only if no newer
            // capture started and the assistant is still active and locked.
            mainHandler.post(() -> {
              if (captureGeneration.get() == generation
                  && (assistantPreparing || androidAssistantSession)
                  && AndroidSecureKeyguard.isSecurelyLocked(this)) {
                stopRealtime("assistant_locked_during_capture");
              }
            });
            break;
          }
        }
        // Negative values are platform error codes and end capture.
        if (read < 0) throw new IllegalStateException("Native realtime microphone read failed with code " + read + ".");
        if (read > 0) {
          capturedInputSamples.addAndGet(read);
          int amplitude = maxCaptureAmplitude;
          // The sample is widened to int before Math.abs, so -32768 yields 32768 instead of
          // overflowing.
          for (int i = 0; i < read; i += 1) amplitude = Math.max(amplitude, Math.abs((int) buffer[i]));
          maxCaptureAmplitude = amplitude;
        }
        // In standby, audio only feeds the detector. Samples reach lanes or pre-roll only if
        // handling a detection left standby without consuming the buffer.
        if (read > 0 && wakeWordStandby) {
          OzzzWakeWordDetector detector = wakeWordDetector;
          String triggerPhrase = detector == null
              ? ""
              : detector.accept(buffer, read);
          if (!triggerPhrase.isEmpty() && handleWakeWordDetected(triggerPhrase)) continue;
          if (wakeWordStandby) continue;
        }
        // Pause and playback suppression do not apply while preparing, so pre-roll keeps filling.
        if (read == 0 || (!assistantPreparing && (micPaused || shouldSuppressCaptureForPlayback()))) continue;
        /* Capture runs at 48 kHz; lanes and pre-roll receive 24 kHz PCM. */
        List<short[]> frames;
        // The volatile field is read once, so one buffer uses a single converter even if the field
        // changes.
        WakeWordPcm16RateHalver rateHalver = wakeWordAssistantRateHalver;
        if (rateHalver != null) {
          frames = assistantPrerollPcmChunksFromPcm48k(buffer, read, rateHalver);
        } else {
          short[] downsampled = resamplePcm16(buffer, read, INPUT_SAMPLE_RATE, RELAY_SAMPLE_RATE);
          // An empty resample result is skipped, not sent.
          if (downsampled.length == 0) continue;
          frames = Collections.singletonList(downsampled);
        }
        if (frames.isEmpty()) continue;
        // The lock keeps the lane list stable during sending and makes the preparing check and
        // pre-roll add one consistent step.
        synchronized (lanesLock) {
          if (assistantPreparing) {
            try {
              assistantPreroll.addAll(frames);
            } finally {
              // The frames are zeroed after the pre-roll add, even if the add throws.
              zeroPcmChunks(frames);
            }
          } else {
            for (short[] frame : frames) {
              try {
                // Encoded once and sent as the same payload to every lane; the frame is zeroed
                // afterwards.
                String payload = base64FromPcm16(frame);
                for (RealtimeLane lane : lanes) {
                  lane.sendAudio(payload);
                }
              } finally {
                Arrays.fill(frame, (short) 0);
              }
            }
          }
        }
      }
    } catch (Throwable error) {
      // Errors after the session stopped are ignored, for example a read failing because teardown
      // released the recorder.
      if (running.get()) {
        Log.e(TAG, "Native realtime capture failed", error);
        if (wakeWordStandby) {
          wakeWordStatus = "error";
          wakeWordMessage = "Wake-word microphone capture stopped unexpectedly.";
          publishWakeWordState();
        }
        publishState("error", "capture_failed", error.getMessage());
        stopRealtime("capture_failed");
      }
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
        // The relay rate is the sample rate the sink factory also uses.
        pcmPlayback = new NativePcmPlayback(
                RELAY_SAMPLE_RATE,
                PCM16_BYTES_PER_SAMPLE,
                PLAYBACK_INITIAL_BUFFER_MS,
                PLAYBACK_MAXIMUM_INITIAL_WAIT_MS,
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
                RELAY_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // A minimum of zero or less is an error code, so it counts as 0 and the 86400-byte floor
        // applies. 86400 bytes is 1.8 s of 24 kHz mono 16-bit audio (48000 bytes per second).
        // Example: a minimum of 3840 gives 15360, so 86400 is used.
        int bufferBytes = Math.max(minimum <= 0 ? 0 : minimum * PLAYBACK_AUDIO_TRACK_MIN_BUFFER_MULTIPLIER, 86400);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(holdToEarMode
                        ? AudioAttributes.USAGE_VOICE_COMMUNICATION
                        : AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        AudioFormat format = new AudioFormat.Builder()
                .setSampleRate(RELAY_SAMPLE_RATE)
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
        mainHandler.postDelayed(() -> pumpNativePlaybackProgress(generation), PLAYBACK_PROGRESS_POLL_MS);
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
            Log.w(TAG, "Could not play native realtime audio", e);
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
                Log.w(TAG, "Native realtime playback integrity failure: " + event);
            }
            if (running.get()) publishRealtimeTransportState();
        } catch (Exception e) {
            Log.w(TAG, "Could not publish native playback diagnostics", e);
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
            Log.w(TAG, "Could not publish native playback progress", e);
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
                    .put("protocolVersion", PLAYBACK_SETTLEMENT_PROTOCOL_VERSION)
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
                for (RealtimeLane lane : lanes) {
                    if ("voice".equals(lane.name)) {
                        lane.sendJson(event);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not send native playback settlement", e);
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
            Log.w(TAG, "Could not apply native realtime communication audio mode", e);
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
            Log.w(TAG, "Could not restore native realtime communication audio mode", e);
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
            Log.w(TAG, "Native realtime acoustic echo cancellation unavailable", e);
        }
        try {
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(sessionId);
                if (noiseSuppressor != null) noiseSuppressor.setEnabled(true);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Native realtime noise suppression unavailable", e);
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
        int samples = pcm16 == null ? 0 : pcm16.length / PCM16_BYTES_PER_SAMPLE;
        long audioMs = Math.max(120L, samples * 1000L / RELAY_SAMPLE_RATE);
        long until = SystemClock.elapsedRealtime() + PLAYBACK_INITIAL_BUFFER_MS + audioMs + VOICE_PLAYBACK_CAPTURE_SUPPRESSION_TAIL_MS;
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
        int samples = pcm16.length / PCM16_BYTES_PER_SAMPLE;
        for (int i = 0; i < samples; i++) {
            // The low byte is masked to 0..255 while the high byte keeps its sign, so the short
            // cast rebuilds the signed sample.
            int low = pcm16[i * 2] & 0xff;
            int high = pcm16[i * 2 + 1];
            double sample = (short) ((high << 8) | low) / 32768.0;
            energy += sample * sample;
        }
        double rms = Math.sqrt(energy / samples);
        return rms >= PLAYBACK_AUDIBLE_RMS;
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
            Log.w(TAG, "Native realtime wake lock unavailable", e);
        }
    }

    private void releaseWakeLock() {
        if (wakeLock == null) return;
        try {
            if (wakeLock.isHeld()) wakeLock.release();
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not release native realtime wake lock", e);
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
                    vibrator.vibrate(VibrationEffect.createOneShot(WAKE_WORD_ACK_HAPTIC_MS, VibrationEffect.DEFAULT_AMPLITUDE));
                }
            } catch (RuntimeException ignored) {
                Log.d(TAG, "Wake-word acknowledgement haptic unavailable");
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
                lock.acquire(WAKE_WORD_KEYGUARD_SCREEN_WAKE_MS);
            } catch (RuntimeException e) {
                Log.w(TAG, "Could not wake the stock keyguard for accepted wake word", e);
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
        List<short[]> chunks = new ArrayList<>((pcm24k.length + ASSISTANT_PREROLL_RELAY_CHUNK_SAMPLES - 1) / ASSISTANT_PREROLL_RELAY_CHUNK_SAMPLES);
        for (int offset = 0; offset < pcm24k.length; offset += ASSISTANT_PREROLL_RELAY_CHUNK_SAMPLES) {
            int count = Math.min(ASSISTANT_PREROLL_RELAY_CHUNK_SAMPLES, pcm24k.length - offset);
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
        byte[] bytes = new byte[samples.length * PCM16_BYTES_PER_SAMPLE];
        for (int i = 0; i < samples.length; i++) {
            int sample = samples[i];
            bytes[i * 2] = (byte) (sample & 0xff);
            bytes[(i * 2) + 1] = (byte) ((sample >> 8) & 0xff);
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Collapses each whitespace run to one space and trims, then truncates and trims again,
     * because a cut can leave a trailing space. Example: "  a\n\tb  " with maxLength 2 becomes "a
     * b", then "a ", then "a". Null yields "".
     */
    private static String clean(String value, int maxLength) {
        String result = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        return result.length() > maxLength ? result.substring(0, maxLength).trim() : result;
    }

    /**
     * Prefers the top-level response_id and falls back to response.id. Each is cleaned to 180
     * characters, and the result is empty when neither is present.
     */
    private static String playbackOutputId(JSONObject event) {
        String responseId = event == null ? "" : clean(event.optString("response_id", ""), 180);
        if (!responseId.isEmpty()) return responseId;
        JSONObject response = event == null ? null : event.optJSONObject("response");
        return response == null ? "" : clean(response.optString("id", ""), 180);
    }

    /**
     * Returns true to let the event through and false to reject it. Events on any lane other than
     * voice, a null event, or an event with no response id pass untouched.
     */
    private boolean observeRealtimePlaybackBinding(RealtimeLane lane, JSONObject event) {
        if (lane == null || !"voice".equals(lane.name) || event == null) return true;
        String outputId = playbackOutputId(event);
        if (outputId.isEmpty()) return true;
        String playbackId = clean(event.optString("ozzz_playback_id", ""), 180);
        String type = event.optString("type", "");
        // Lifecycle and audio events, covering both the output_audio and audio spellings of the
        // type names.
        boolean outputEvent = "response.created".equals(type)
            || "response.done".equals(type)
            || "response.output_audio.delta".equals(type)
            || "response.audio.delta".equals(type)
            || "response.output_audio.done".equals(type)
            || "response.audio.done".equals(type);
        // An event that is neither an output event nor carries a playback id has nothing to bind.
        if (!outputEvent && playbackId.isEmpty()) return true;
        int version = event.optInt("ozzz_playback_protocol_version", 0);
        RealtimePlaybackBinding binding = playbackBindingsByResponseId.get(outputId);
        // Case with no binding and no playback fields. Non-output events pass, but output events
        // pass only when the lane's settlement protocol version is not 1. Example:
        // response.audio.delta with no playback fields on a version-1 lane is rejected.
        if (binding == null && playbackId.isEmpty() && version == 0) {
            return !outputEvent || lane.playbackSettlementProtocolVersion != PLAYBACK_SETTLEMENT_PROTOCOL_VERSION;
        }
        // Reached when the playback id is missing or the version is not 1. An existing binding is
        // marked invalid here, so all later events for the response fail as well.
        if (playbackId.isEmpty() || version != PLAYBACK_SETTLEMENT_PROTOCOL_VERSION) {
            if (binding != null) {
                binding.invalidReason = "playback_binding_missing_or_unsupported";
            }
            return false;
        }
        // First sighting of this response. The playback id is claimed first, and a claim already
        // held by another response rejects the event. Both maps use putIfAbsent, so concurrent
        // first events converge on one binding object: the losing candidate is dropped and the
        // stored one is used.
        if (binding == null) {
            String existing = playbackResponseIdsByPlaybackId.putIfAbsent(playbackId, outputId);
            if (existing != null && !outputId.equals(existing)) return false;
            RealtimePlaybackBinding candidate = new RealtimePlaybackBinding(playbackId, outputId, version);
            RealtimePlaybackBinding previous = playbackBindingsByResponseId.putIfAbsent(outputId, candidate);
            binding = previous == null ? candidate : previous;
        }
        // The same response showing a different playback id or version marks the binding invalid
        // for good.
        if (!binding.playbackId.equals(playbackId) || binding.protocolVersion != version) {
            binding.invalidReason = "playback_binding_changed";
            return false;
        }
        JSONObject seal = event.optJSONObject("ozzz_playback_seal");
        // An unsealed event passes only while the binding has not been marked invalid.
        if (seal == null) return binding.invalidReason.isEmpty();
        // Lowercasing after truncation to 64 lets uppercase hex through. The regex then requires
        // exactly 64 hex digits.
        String sha = clean(seal.optString("pcmSha256", ""), 64).toLowerCase(Locale.US);
        long bytes = seal.optLong("pcmBytes", -1);
        long duration = seal.optLong("durationMs", -1);
        // Missing numbers default to -1 or 0 and a missing encoding defaults to "", so any absent
        // field fails. The seal must describe positive bytes and duration, pcm_s16le encoding,
        // 24000 Hz and one channel.
        if (bytes <= 0
            || duration <= 0
            || !sha.matches("[a-f0-9]{64}")
            || !"pcm_s16le".equals(seal.optString("encoding", ""))
            || seal.optInt("sampleRate", 0) != 24000
            || seal.optInt("channels", 0) != 1) {
            binding.invalidReason = "playback_seal_invalid";
            return false;
        }
        RealtimePlaybackSeal next = new RealtimePlaybackSeal(bytes, sha, duration);
        // The first valid seal is kept. Identical repeats pass, while any differing seal marks the
        // binding invalid.
        if (binding.seal != null && !binding.seal.sameAs(next)) {
            binding.invalidReason = "playback_seal_changed";
            return false;
        }
        binding.seal = next;
        // Even a matching seal returns false if an earlier event already marked the binding
        // invalid.
        return binding.invalidReason.isEmpty();
    }

    /**
     * Checks response_id, then responseId, then response.id. A present response_id shadows
     * responseId even when it cleans to empty, in which case the lookup falls through to
     * response.id.
     */
    private static String relayResponseId(JSONObject value) {
        if (value == null) return "";
        String direct = clean(value.optString("response_id", value.optString("responseId", "")), 180);
        if (!direct.isEmpty()) return direct;
        JSONObject response = value.optJSONObject("response");
        return response == null ? "" : clean(response.optString("id", ""), 180);
    }

    /**
     * The first key present among logicalTurnId, turnId and ozzz_turn_id wins, even if its value
     * is blank. The search then falls back to languageAssignment.logicalTurnId, then
     * response.metadata.ozzz_logical_turn_id, each cleaned to 260 characters.
     */
    private static String relayLogicalTurnId(JSONObject value) {
        if (value == null) return "";
        String direct = clean(value.optString(
            "logicalTurnId",
            value.optString("turnId", value.optString("ozzz_turn_id", ""))
        ), 260);
        if (!direct.isEmpty()) return direct;
        JSONObject assignment = value.optJSONObject("languageAssignment");
        if (assignment != null) {
            String nested = clean(assignment.optString("logicalTurnId", ""), 260);
            if (!nested.isEmpty()) return nested;
        }
        JSONObject response = value.optJSONObject("response");
        JSONObject metadata = response == null ? null : response.optJSONObject("metadata");
        return metadata == null ? "" : clean(metadata.optString("ozzz_logical_turn_id", ""), 260);
    }

    /**
     * Accepts either an event wrapping a languageAssignment object or the assignment itself. It
     * throws unless both the turn id and the target language are non-empty after cleaning.
     */
    private static JSONObject languageAssignmentSnapshot(JSONObject source) throws Exception {
        JSONObject assignment = source == null ? null : source.optJSONObject("languageAssignment");
        if (assignment == null) assignment = source;
        String logicalTurnId = clean(assignment == null ? "" : assignment.optString("logicalTurnId", ""), 260);
        String targetLanguage = clean(assignment == null ? "" : assignment.optString("targetLanguage", ""), 80);
        if (logicalTurnId.isEmpty() || targetLanguage.isEmpty()) {
            throw new IllegalStateException("Realtime language assignment omitted its logical turn or target language.");
        }
        JSONObject result = new JSONObject()
            .put("logicalTurnId", logicalTurnId)
            .put("targetLanguage", targetLanguage);
        // Only these whitelisted fields are copied, so any other keys in the source are dropped
        // from the snapshot.
        String[] fields = new String[] {
            "version", "conversationId", "source", "policy", "policyRevision",
            "propertyLanguageCodes", "propertiesRevision", "rotationMode", "cycle",
            "position", "userMessageId", "assistantMessageId", "createdAt",
            "assignmentOrigin", "artifactPersistenceDisposition", "scheduledCountJobId",
            "scheduledCountSegmentId",
        };
        for (String field : fields) {
            if (assignment == null || !assignment.has(field)) continue;
            // An explicit JSON null is kept as NULL, while an absent field is skipped entirely.
            Object value = assignment.isNull(field) ? JSONObject.NULL : assignment.opt(field);
            // Nested objects and arrays are rebuilt from their text, so the snapshot shares no
            // mutable JSON with the incoming event.
            if (value instanceof JSONObject) value = new JSONObject(value.toString());
            else if (value instanceof JSONArray) value = new JSONArray(value.toString());
            result.put(field, value);
        }
        return result;
    }

    /**
     * True only when the origin is one of the two listed values and the disposition is exactly
     * playback_only.
     */
    private static boolean playbackOnlyLanguageAssignment(JSONObject assignment) {
        return assignment != null
            && playbackOnlyLanguageAssignmentOrigin(assignment.optString("assignmentOrigin", ""))
            && "playback_only".equals(assignment.optString("artifactPersistenceDisposition", ""));
    }

    private static boolean playbackOnlyLanguageAssignmentOrigin(String origin) {
        return "scheduled_count_segment".equals(origin)
            || "radio_warmup_welcome".equals(origin);
    }

    /**
     * Returns the artifact store's completeness error for the assignment, or an empty string.
     */
    private static String immutableLanguageAssignmentCompletenessError(JSONObject assignment) {
        // bindRelayLanguageAssignment treats a non-empty result as fatal only in the modes where
        // voiceModeRequiresLanguageAssignment is true.
        return NativeRealtimeArtifactStore.immutableLanguageAssignmentCompletenessError(assignment);
    }

    /**
     * Builds the equality key used to detect conflicting assignments. userMessageId and
     * assistantMessageId are left out, so they can be filled in later through
     * mergeLanguageAssignmentMessageBindings without counting as a change. cycle and position go
     * through opt, so an absent value and an explicit JSON null both render as "null" and compare
     * equal.
     */
    private static String languageAssignmentFingerprint(JSONObject assignment) {
        if (assignment == null) return "";
        return assignment.optInt("version", 0)
            + "|" + assignment.optString("conversationId", "")
            + "|" + assignment.optString("logicalTurnId", "")
            + "|" + assignment.optString("targetLanguage", "")
            + "|" + assignment.optString("source", "")
            + "|" + assignment.optInt("policyRevision", 0)
            + "|" + assignment.optInt("propertiesRevision", 0)
            + "|" + assignment.optString("rotationMode", "")
            + "|" + assignment.opt("cycle")
            + "|" + assignment.opt("position")
            + "|" + assignment.optString("assignmentOrigin", "")
            + "|" + assignment.optString("artifactPersistenceDisposition", "")
            + "|" + assignment.optString("createdAt", "")
            + "|" + assignment.optString("scheduledCountJobId", "")
            + "|" + assignment.optString("scheduledCountSegmentId", "")
            + "|" + languageAssignmentPolicyFingerprint(assignment)
            + "|" + languageAssignmentPropertyCodesFingerprint(assignment);
    }

    /**
     * Only version, kind, languageCode and rotationMode of the policy take part. An absent policy
     * gives "".
     */
    private static String languageAssignmentPolicyFingerprint(JSONObject assignment) {
        JSONObject policy = assignment == null ? null : assignment.optJSONObject("policy");
        if (policy == null) return "";
        return policy.optInt("version", 0)
            + ":" + policy.optString("kind", "")
            + ":" + policy.optString("languageCode", "")
            + ":" + policy.optString("rotationMode", "");
    }

    private static String languageAssignmentPropertyCodesFingerprint(JSONObject assignment) {
        JSONArray codes = assignment == null ? null : assignment.optJSONArray("propertyLanguageCodes");
        if (codes == null) return "";
        StringBuilder value = new StringBuilder();
        for (int index = 0; index < codes.length(); index += 1) {
            if (index > 0) value.append('\u001f');
            value.append(codes.optString(index, ""));
        }
        return value.toString();
    }

    /**
     * Message ids are write-once. Two different non-empty values throw, and an incoming copy
     * lacking an id inherits the existing one, so a resent assignment cannot erase it. Mutates
     * incoming in place.
     */
    private static void mergeLanguageAssignmentMessageBindings(JSONObject existing, JSONObject incoming) throws Exception {
        if (existing == null || incoming == null) return;
        String[] fields = new String[] { "userMessageId", "assistantMessageId" };
        for (String field : fields) {
            String existingValue = clean(existing.optString(field, ""), 180);
            String incomingValue = clean(incoming.optString(field, ""), 180);
            if (!existingValue.isEmpty() && !incomingValue.isEmpty() && !existingValue.equals(incomingValue)) {
                throw new IllegalStateException("Realtime language assignment changed an immutable message binding.");
            }
            if (incomingValue.isEmpty() && !existingValue.isEmpty()) {
                incoming.put(field, existingValue);
            }
        }
    }

    /**
     * Re-putting an existing key keeps its original position in insertion order, so eviction
     * always removes the entry first inserted, not the one least recently refreshed.
     */
    private static void putBoundedLanguageAssignment(
        LinkedHashMap<String, JSONObject> cache,
        String key,
        JSONObject assignment
    ) {
        cache.put(key, assignment);
        while (cache.size() > LANGUAGE_ASSIGNMENT_HISTORY_LIMIT) {
            String eldest = cache.keySet().iterator().next();
            cache.remove(eldest);
        }
    }

    /**
     * Only the language caches are cleared; the playback maps are left as they are.
     */
    private void clearRealtimeLanguageAssignments() {
        synchronized (languageAssignmentsLock) {
            turnLanguageAssignments.clear();
            responseLanguageAssignments.clear();
        }
    }

    /**
     * Round-trips through text so neither callers nor the caches ever hold each other's objects. A
     * parse failure yields null.
     */
    private JSONObject copyLanguageAssignment(JSONObject assignment) {
        try {
            return assignment == null ? null : new JSONObject(assignment.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns null for a null, empty or unknown id; otherwise a private copy.
     */
    private JSONObject languageAssignmentForTurn(String logicalTurnId) {
        if (logicalTurnId == null || logicalTurnId.isEmpty()) return null;
        synchronized (languageAssignmentsLock) {
            return copyLanguageAssignment(turnLanguageAssignments.get(logicalTurnId));
        }
    }

    private JSONObject languageAssignmentForResponse(String responseId) {
        if (responseId == null || responseId.isEmpty()) return null;
        synchronized (languageAssignmentsLock) {
            return copyLanguageAssignment(responseLanguageAssignments.get(responseId));
        }
    }

    private void forgetResponseLanguageAssignment(String responseId) {
        if (responseId == null || responseId.isEmpty()) return;
        synchronized (languageAssignmentsLock) {
            responseLanguageAssignments.remove(responseId);
        }
    }

    private static boolean responseCompletedSuccessfully(JSONObject event) {
        if (event == null || !"response.done".equals(event.optString("type", ""))) return false;
        JSONObject response = event.optJSONObject("response");
        return response != null && "completed".equals(response.optString("status", ""));
    }

    private static boolean responseTerminalEvent(String type) {
        return "response.done".equals(type)
            || "response.cancelled".equals(type)
            || "response.canceled".equals(type)
            || "response.failed".equals(type);
    }

    /**
     * The caller must pass a snapshot, so logicalTurnId is non-empty. The fingerprint check runs
     * before the merge because message ids are not fingerprinted and are reconciled only
     * afterwards. A copy is what gets cached.
     */
    private void rememberTurnLanguageAssignment(JSONObject assignment) throws Exception {
        String logicalTurnId = assignment.optString("logicalTurnId", "");
        synchronized (languageAssignmentsLock) {
            JSONObject existing = turnLanguageAssignments.get(logicalTurnId);
            if (existing != null && !languageAssignmentFingerprint(existing).equals(languageAssignmentFingerprint(assignment))) {
                throw new IllegalStateException("Realtime logical turn received conflicting immutable language assignments.");
            }
            mergeLanguageAssignmentMessageBindings(existing, assignment);
            putBoundedLanguageAssignment(turnLanguageAssignments, logicalTurnId, copyLanguageAssignment(assignment));
        }
    }

    /**
     * responseId must be non-null. An empty id or a null assignment stores nothing.
     */
    private void rememberResponseLanguageAssignment(String responseId, JSONObject assignment) throws Exception {
        if (responseId.isEmpty() || assignment == null) return;
        synchronized (languageAssignmentsLock) {
            JSONObject existing = responseLanguageAssignments.get(responseId);
            if (existing != null && !languageAssignmentFingerprint(existing).equals(languageAssignmentFingerprint(assignment))) {
                throw new IllegalStateException("Realtime response received conflicting immutable language assignments.");
            }
            mergeLanguageAssignmentMessageBindings(existing, assignment);
            putBoundedLanguageAssignment(responseLanguageAssignments, responseId, copyLanguageAssignment(assignment));
        }
    }

    /**
     * The event's own language is compared ignoring case and then overwritten, so downstream code
     * sees the assignment's exact spelling. Example: event "FR" with assignment "fr" passes and
     * becomes "fr".
     */
    private void decorateRelayLanguageAssignment(JSONObject event, JSONObject assignment) throws Exception {
        String eventLanguage = clean(event.optString("targetLanguage", ""), 80);
        String assignedLanguage = assignment.optString("targetLanguage", "");
        if (!eventLanguage.isEmpty() && !eventLanguage.equalsIgnoreCase(assignedLanguage)) {
            throw new IllegalStateException("Realtime event target language conflicted with its immutable assignment.");
        }
        event.put("logicalTurnId", assignment.optString("logicalTurnId", ""))
            .put("targetLanguage", assignedLanguage)
            .put("languageAssignment", copyLanguageAssignment(assignment));
    }

    /**
     * Only these three modes make a missing or incomplete assignment fatal. Other modes bind when
     * the data is there.
     */
    private boolean voiceModeRequiresLanguageAssignment() {
        return "conversation".equals(mode)
            || "conversation_radio".equals(mode)
            || "conversation_converse".equals(mode);
    }

    /**
     * The prefix checks cover every subtype under response.output_audio and response.audio.
     * eventType must be non-null, which optString guarantees at the call site.
     */
    private static boolean isVoiceLanguageBoundResponseEvent(String eventType) {
        return "response.created".equals(eventType)
            || "response.done".equals(eventType)
            || "response.cancelled".equals(eventType)
            || "response.canceled".equals(eventType)
            || "response.failed".equals(eventType)
            || eventType.startsWith("response.output_audio")
            || eventType.startsWith("response.audio");
    }

    /**
     * True when any assistant output item has a content part typed output_audio or audio.
     */
    private static boolean responseDoneContainsAssistantAudio(JSONObject event) {
        if (event == null || !"response.done".equals(event.optString("type", ""))) return false;
        JSONObject response = event.optJSONObject("response");
        JSONArray output = response == null ? null : response.optJSONArray("output");
        for (int index = 0; output != null && index < output.length(); index += 1) {
            JSONObject item = output.optJSONObject(index);
            if (item == null || !"assistant".equals(item.optString("role", ""))) continue;
            JSONArray content = item.optJSONArray("content");
            for (int offset = 0; content != null && offset < content.length(); offset += 1) {
                JSONObject part = content.optJSONObject(offset);
                String type = part == null ? "" : part.optString("type", "");
                if ("output_audio".equals(type) || "audio".equals(type)) return true;
            }
        }
        return false;
    }

    /**
     * A response that produced no assistant audio may finish, cancel or fail without an
     * assignment. Audio itself, and a done event carrying audio, may not.
     */
    private static boolean unboundVoiceResponseEventCanPass(JSONObject event) {
        String type = event == null ? "" : event.optString("type", "");
        if ("response.done".equals(type)) return !responseDoneContainsAssistantAudio(event);
        return "response.cancelled".equals(type)
            || "response.canceled".equals(type)
            || "response.failed".equals(type);
    }

    /**
     * lane must be non-null. Returns false after tearing the call down, and lanes other than voice
     * always pass.
     */
    private boolean bindRelayLanguageAssignment(RealtimeLane lane, JSONObject event) {
        if (!"voice".equals(lane.name)) return true;
        String type = event.optString("type", "");
        try {
            // For a bare assignment event, completeness is enforced only in required modes. The
            // assignment is cached by turn, and the event is decorated with its own snapshot.
            if ("ozzz.relay.language_assignment".equals(type)) {
                JSONObject assignment = languageAssignmentSnapshot(event);
                String missing = immutableLanguageAssignmentCompletenessError(assignment);
                if (voiceModeRequiresLanguageAssignment() && !missing.isEmpty()) {
                    throw new IllegalStateException(missing);
                }
                rememberTurnLanguageAssignment(assignment);
                decorateRelayLanguageAssignment(event, assignment);
                return true;
            }

            String responseId = relayResponseId(event);
            String logicalTurnId = relayLogicalTurnId(event);
            boolean requiresAssignment = voiceModeRequiresLanguageAssignment();
            JSONObject assignment;
            // The turn's assignment and any earlier one for this response must agree, and the
            // response entry wins. In required modes, the response id, turn id and an assignment
            // must all be present. Whenever an assignment is found, the ids must match it before
            // it is cached under the response id for later events.
            if ("response.created".equals(type)) {
                assignment = languageAssignmentForTurn(logicalTurnId);
                JSONObject responseAssignment = languageAssignmentForResponse(responseId);
                if (assignment != null && responseAssignment != null
                    && !languageAssignmentFingerprint(assignment).equals(languageAssignmentFingerprint(responseAssignment))) {
                    throw new IllegalStateException("Realtime response conflicted with its prior turn assignment.");
                }
                if (responseAssignment != null) assignment = responseAssignment;
                if (requiresAssignment && (responseId.isEmpty() || logicalTurnId.isEmpty() || assignment == null)) {
                    throw new IllegalStateException("Realtime response was created without a complete prior immutable language assignment.");
                }
                if (assignment != null) {
                    String assignedTurn = clean(assignment.optString("logicalTurnId", ""), 260);
                    if (responseId.isEmpty() || logicalTurnId.isEmpty() || !logicalTurnId.equals(assignedTurn)) {
                        throw new IllegalStateException("Realtime response identity did not match its prior immutable language assignment.");
                    }
                    rememberResponseLanguageAssignment(responseId, assignment);
                }
            } else if (isVoiceLanguageBoundResponseEvent(type)) {
                assignment = languageAssignmentForResponse(responseId);
                if (requiresAssignment
                    && (responseId.isEmpty() || assignment == null)
                    && !unboundVoiceResponseEventCanPass(event)) {
                    throw new IllegalStateException("Realtime response event was not bound to an immutable response language assignment.");
                }
                if (assignment != null && !logicalTurnId.isEmpty() && !logicalTurnId.equals(assignment.optString("logicalTurnId", ""))) {
                    throw new IllegalStateException("Realtime response event changed its immutable logical turn.");
                }
            } else {
                assignment = languageAssignmentForResponse(responseId);
                if (assignment == null && !logicalTurnId.isEmpty()) {
                    assignment = languageAssignmentForTurn(logicalTurnId);
                }
            }

            // An embedded assignment must be complete in required modes and must fingerprint-match
            // any assignment already resolved. If none was resolved, it is adopted and cached for
            // its turn.
            JSONObject embedded = event.optJSONObject("languageAssignment");
            if (embedded != null && embedded.length() > 0) {
                JSONObject snapshot = languageAssignmentSnapshot(event);
                String missing = immutableLanguageAssignmentCompletenessError(snapshot);
                if (requiresAssignment && !missing.isEmpty()) {
                    throw new IllegalStateException(missing);
                }
                if (assignment != null && !languageAssignmentFingerprint(assignment).equals(languageAssignmentFingerprint(snapshot))) {
                    throw new IllegalStateException("Realtime event changed its immutable language assignment.");
                }
                if (assignment == null) {
                    rememberTurnLanguageAssignment(snapshot);
                    assignment = snapshot;
                }
            }

            // Camera requests need an assignment in every mode, not only the required ones.
            if (("ozzz.relay.camera_scene_capture_requested".equals(type)
                || "ozzz.relay.camera_control_requested".equals(type)) && assignment == null) {
                throw new IllegalStateException("Realtime camera request was missing its response language assignment.");
            }
            // Decoration comes last so the event is changed only after every check has passed,
            // though it can still throw on a language clash.
            if (assignment != null) decorateRelayLanguageAssignment(event, assignment);
            return true;
        } catch (Exception exception) {
            Log.e(TAG, "Rejected invalid realtime language assignment binding", exception);
            publishState("error", "native_language_assignment_invalid", "Native realtime could not bind the response language safely.");
            lane.close("native_language_assignment_invalid");
            mainHandler.post(() -> stopRealtime("native_language_assignment_invalid"));
            return false;
        }
    }

    /**
     * The assignment's language is preferred, and when both are present they must match ignoring
     * case. Example: assignment "de" with an empty event language resolves to "de". Throws when
     * neither is present.
     */
    private String immutableCameraTargetLanguage(JSONObject event) {
        JSONObject assignment = event == null ? null : event.optJSONObject("languageAssignment");
        String assignedLanguage = clean(assignment == null ? "" : assignment.optString("targetLanguage", ""), 80);
        String eventLanguage = clean(event == null ? "" : event.optString("targetLanguage", ""), 80);
        if (!assignedLanguage.isEmpty() && !eventLanguage.isEmpty() && !assignedLanguage.equalsIgnoreCase(eventLanguage)) {
            throw new IllegalStateException("Camera request target language conflicted with its immutable turn assignment.");
        }
        String resolved = assignedLanguage.isEmpty() ? eventLanguage : assignedLanguage;
        if (resolved.isEmpty()) {
            throw new IllegalStateException("Camera request was missing an immutable target language.");
        }
        return resolved;
    }

    /**
     * Uses the same lookup order as relayLogicalTurnId and throws when it finds nothing.
     */
    private String immutableCameraLogicalTurnId(JSONObject event) {
        String logicalTurnId = relayLogicalTurnId(event);
        if (logicalTurnId.isEmpty()) {
            throw new IllegalStateException("Camera request was missing its immutable logical turn.");
        }
        return logicalTurnId;
    }

    /**
     * Anything other than portrait or landscape, null included, becomes "source".
     */
    private static String normalizeOrientation(String value) {
        return "portrait".equals(value) || "landscape".equals(value) ? value : "source";
    }

    /**
     * Only the five listed ratios survive. Anything else, such as "3:2" or null, becomes "source".
     */
    private static String normalizeAspectRatio(String value) {
        return "9:16".equals(value)
            || "16:9".equals(value)
            || "4:5".equals(value)
            || "4:3".equals(value)
            || "1:1".equals(value)
            ? value
            : "source";
    }
    // Relative endpoints resolve against the session's app URL; http(s) becomes ws(s).
    private String websocketUrl(String endpoint) {
        try {
            String safe = endpoint == null || endpoint.isEmpty() ? "/api/live/realtime-immersion-relay" : endpoint;
            URI uri;
            if (safe.startsWith("/")) {
                uri = URI.create(activeSessionAppUrl() + safe);
            } else {
                uri = URI.create(safe);
            }
            // Only http and https are mapped; any other scheme, such as one that is already wss,
            // passes through unchanged.
            String scheme = "https".equalsIgnoreCase(uri.getScheme()) ? "wss" : "http".equalsIgnoreCase(uri.getScheme()) ? "ws" : uri.getScheme();
            // Only the scheme of the URI's own text is replaced, so percent-encoding survives.
            return uri.getScheme() == null ? uri.toString() : scheme + uri.toString().substring(uri.getScheme().length());
        } catch (Exception error) {
            // Any parse or build failure returns this fixed relay URL, so callers always get a
            // non-null address.
            return "wss://app.example/api/live/realtime-immersion-relay";
        }
    }

    private String activeSessionAppUrl() {
        try {
            JSONObject session = new JSONObject(lastSessionJson == null || lastSessionJson.isEmpty() ? "{}" : lastSessionJson);
            String appUrl = session.optString("appUrl", "https://app.example").trim();
            return (appUrl.isEmpty() ? "https://app.example" : appUrl).replaceAll("/+$", "");
        } catch (Exception error) {
            return "https://app.example".replaceAll("/+$", "");
        }
    }

    /**
     * Builds a full snapshot of call, microphone, audio route and camera state and publishes it as
     * kind "state" with rememberState on. This means the newest snapshot also replaces state_json.
     * A null or empty status is reported as "idle", and null strings become "".
     */
    private void publishState(String status, String code, String message) {
        try {
            JSONObject state = new JSONObject()
                    .put("status", status == null || status.isEmpty() ? "idle" : status)
                    .put("running", running.get() || "connecting".equals(status) || "running".equals(status) || "stopping".equals(status))
                    .put("native", true)
                    .put("supported", true)
                    .put("mode", mode == null ? "" : mode)
                    .put("realtimeSessionId", realtimeSessionId == null ? "" : realtimeSessionId)
                    .put(AndroidAssistantLaunchLease.JSON_FIELD, AndroidAssistantLaunchLease.current())
                    .put("micPaused", micPaused)
                    .put("micCaptureReady", micCaptureReady)
                    .put("radioHandsFreeInterrupt", radioHandsFreeInterrupt)
                    .put("radioListenOnly", radioListenOnlyActive())
                    .put("foregroundMicrophone", activeForegroundMicrophoneRequired())
                    .put("captureGeneration", captureGeneration.get())
                    .put("assistantPrerollFlushedChunks", lastAssistantPrerollFlushedChunks)
                    .put("wakeWordTailTransferredInputSamples", lastWakeWordTailTransferredInputSamples)
                    .put("wakeWordTailTransferredRelaySamples", lastWakeWordTailTransferredRelaySamples)
                    .put("holdToEar", holdToEarMode)
                    .put("audioRoute", holdToEarMode ? "earpiece" : "speaker")
                    .put("cameraEnabled", cameraDesired)
                    .put("cameraFacingMode", cameraFacingMode)
                    .put("cameraDisplayMode", cameraDisplayMode)
                    .put("nativeBackgroundCameraActive", cameraBuffer != null && cameraBuffer.isRunning())
                    .put("cameraMemoryAvailableSeconds", cameraBuffer == null ? 0L : cameraBuffer.availableDurationMs() / 1000L)
                    .put("code", code == null ? "" : code)
                    .put("message", message == null ? "" : message)
                    .put("updatedAt", System.currentTimeMillis());
            // Copying the volatile field once means the null check and the serialization see the
            // same diagnostics object.
            NativePcmPlayback.Diagnostics diagnostics = lastPlaybackDiagnostics;
            if (diagnostics != null) state.put("lastPlayback", playbackDiagnosticsJson(diagnostics));
            publishPayload("state", state.toString(), true);
        } catch (Exception error) {
            // Publishing failures are only logged, so a bad state value never interrupts the call.
            Log.w(TAG, "Could not publish native realtime state", error);
        }
    }

    /**
     * Wraps one relay event with the current lane, mode and session id and broadcasts it as kind
     * "event". The event is added to the stored history only when
     * NativeRealtimeArtifactStore.shouldRetainRecentEvent accepts it, and it never overwrites
     * state_json.
     */
    private void publishRelayEvent(String lane, JSONObject event) {
        try {
            JSONObject payload = new JSONObject()
                    .put("lane", lane == null ? "" : lane)
                    .put("mode", mode == null ? "" : mode)
                    .put("realtimeSessionId", realtimeSessionId == null ? "" : realtimeSessionId)
                    .put("event", event)
                    .put("updatedAt", System.currentTimeMillis());
            if (NativeRealtimeArtifactStore.shouldRetainRecentEvent(event)) appendRecentEvent(this, payload);
            publishPayload("event", payload.toString(), false);
        } catch (Exception error) {
            Log.w(TAG, "Could not publish native realtime relay event", error);
        }
    }

    private void publishPayload(String kind, String payload, boolean rememberState) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Only state payloads are remembered; apply() writes asynchronously, so the broadcast
        // below may go out before the write reaches disk.
        if (rememberState) prefs.edit().putString(KEY_STATE_JSON, payload).apply();
        // setPackage restricts delivery to receivers in this app's own package.
        Intent intent = new Intent(ACTION_STATUS)
                .setPackage(getPackageName())
                .putExtra(EXTRA_STATUS_KIND, kind)
                .putExtra(EXTRA_STATUS_JSON, payload);
        sendBroadcast(intent);
    }

    /**
     * Keeps a rolling history of the newest 120 event payloads. If the stored value fails to
     * parse, the history restarts empty rather than failing the append. Synchronized, so lanes that
     * append at once keep each other's events.
     */
    private static synchronized void appendRecentEvent(Context context, JSONObject payload) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        JSONArray current;
        try {
            current = new JSONArray(prefs.getString(KEY_EVENTS_JSON, "[]"));
        } catch (Exception error) {
            current = new JSONArray();
        }
        current.put(payload);
        // With 121 entries, the copy starts at index 1 and keeps indices 1 through 120, dropping
        // only the oldest.
        if (current.length() > RECENT_EVENT_LIMIT) {
            JSONArray trimmed = new JSONArray();
            for (int index = current.length() - RECENT_EVENT_LIMIT; index < current.length(); index += 1) {
                trimmed.put(current.opt(index));
            }
            current = trimmed;
        }
        prefs.edit().putString(KEY_EVENTS_JSON, current.toString()).apply();
    }

    /**
     * Static so the event can be recorded and broadcast from a Context without a running service
     * instance. Unlike publishRelayEvent, it always appends to the history, and it defaults a
     * missing lane to "voice" and a missing mode to "conversation".
     */
    static void publishDurableArtifactEvent(Context context, JSONObject session, JSONObject event) {
        try {
            JSONObject payload = new JSONObject()
                    .put("lane", session.optString("lane", "voice"))
                    .put("mode", session.optString("mode", "conversation"))
                    .put("realtimeSessionId", session.optString("realtimeSessionId", ""))
                    .put("event", event)
                    .put("updatedAt", System.currentTimeMillis());
            appendRecentEvent(context, payload);
            context.sendBroadcast(new Intent(ACTION_STATUS)
                    .setPackage(context.getPackageName())
                    .putExtra(EXTRA_STATUS_KIND, "event")
                    .putExtra(EXTRA_STATUS_JSON, payload.toString()));
        } catch (Exception error) {
            Log.w(TAG, "Could not publish durable native realtime artifact", error);
        }
    }

    /**
     * Media playback is always declared; microphone is added when the active session needs it, and
     * camera only when asked for and permission is granted. For example, includeCamera true
     * without camera permission yields media playback plus microphone only.
     */
    private void startForegroundFor(String title, String body, boolean includeCamera) {
        Notification notification = buildNotification(title, body);
        int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        if (activeForegroundMicrophoneRequired()) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        if (includeCamera && hasCameraPermission()) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        startForeground(NOTIFICATION_ID, notification, type);
    }

    /**
     * Wake-word listening declares only the microphone type and replaces any call notification
     * under the shared id.
     */
    private void startWakeWordForeground(String status) {
        Notification notification = buildWakeWordNotification(status);
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }

    /**
     * Assistant wording is used both while the assistant is being prepared and once its session is
     * active.
     */
    private String activeNotificationTitle() {
        return assistantPreparing || androidAssistantSession ? "Ozzz Assistant" : "Ozzz realtime call";
    }

    private String activeListeningNotificationBody() {
        if (assistantPreparing || androidAssistantSession) return "Listening in your response conversation.";
        return radioListenOnlyActive() ? "Playing Immersion Radio in the background." : "Listening in the background.";
    }

    private String activeCameraReadyNotificationBody() {
        return androidAssistantSession
                ? "Camera is ready in your response conversation."
                : "Camera is ready while this call is active.";
    }

    /**
     * Gives a foreground start a generic media-playback notification at once; once the call is
     * running, its own notification is already in place and this returns early.
     */
    private void acknowledgeForegroundServiceStartIfNeeded() {
        if (running.get()) return;
        startForeground(
                NOTIFICATION_ID,
                buildNotification("Ozzz", "Starting voice assistance."),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        );
    }

    /**
     * Drops the foreground notification before stopping, so a rejected start leaves nothing
     * posted, and stops only for this start id.
     */
    private void finishRejectedForegroundStart(int startId) {
        stopForegroundCompat();
        stopSelfForStart(startId);
    }

    /**
     * The tap target is the assistant entry intent only when an assistant session is preparing or
     * active and a launch lease exists; otherwise it reopens MainActivity with single-top and
     * clear-top flags. The Stop action carries the lease, plus the session id only for assistant
     * sessions.
     */
    private Notification buildNotification(String title, String body) {
        String assistantLease = AndroidAssistantLaunchLease.current();
        Intent openIntent = assistantPreparing || androidAssistantSession
                ? !assistantLease.isEmpty()
                ? OzzzAssistantIntents.mainIntent(
                    this,
                    "assistant_notification",
                    assistantLease,
                    systemAssistantSessionId,
                    systemAssistantSessionGeneration
                )
                : new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                : new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent stopIntent = stopIntent(
                this,
                "notification",
                assistantLease,
                assistantPreparing || androidAssistantSession ? realtimeSessionId : ""
        );
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        // FLAG_UPDATE_CURRENT refreshes their extras each time the notification is rebuilt.
        PendingIntent openPendingIntent = PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent stopPendingIntent = PendingIntent.getService(
                this,
                1,
                stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(openPendingIntent)
                .setOngoing(true)
                .setShowWhen(true)
                .addAction(R.drawable.ic_notification, "Stop", stopPendingIntent);
        // The notification is ongoing and marked as a call, matching the long-lived foreground
        // session.
        builder.setCategory(Notification.CATEGORY_CALL);
        return builder.build();
    }

    /**
     * Uses its own channel and request codes 20 and 21, so its PendingIntents never replace the
     * call notification's 0 and 1. A null or empty status shows the default listening text.
     */
    private Notification buildWakeWordNotification(String status) {
        Intent openIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent stopIntent = disableWakeWordIntent(this);
        PendingIntent openPendingIntent = PendingIntent.getActivity(
                this,
                20,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent stopPendingIntent = PendingIntent.getService(
                this,
                21,
                stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder = new Notification.Builder(this, WAKE_WORD_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Ozzz wake words")
                .setContentText(status == null || status.isEmpty() ? "Listening locally for “Ozz”." : status)
                .setContentIntent(openPendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(R.drawable.ic_notification, "Turn off", stopPendingIntent);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        return builder.build();
    }

    /**
     * Each channel is created only when missing, so later runs do not recreate a channel whose
     * settings may have changed since it was created. Both channels are low importance, and the
     * wake-word channel also has sound and vibration turned off.
     */
    private void ensureNotificationChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Realtime call",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Shows while Ozzz keeps a realtime voice call active.");
            manager.createNotificationChannel(channel);
        }
        if (manager.getNotificationChannel(WAKE_WORD_CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    WAKE_WORD_CHANNEL_ID,
                    "Wake words",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Shows whenever Ozzz listens locally for its wake words.");
            channel.setSound(null, null);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
    }

    private void stopForegroundCompat() {
        try {
            // STOP_FOREGROUND_REMOVE also removes the notification, not just the foreground
            // status.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (RuntimeException ignored) {
            // The process may be tearing down a service that is not currently foreground.
        }
    }

    /**
     * Returns true only when the service takes over a camera control or scene capture request
     * natively, and false for everything else. A cancellation is recorded, and any in-flight
     * upload is aborted, yet it still returns false.
     */
    private boolean handleNativeCameraRelayEvent(RealtimeLane lane, JSONObject event) {
        String type = event.optString("type", "");
        if ("ozzz.relay.camera_request_cancelled".equals(type)) {
            String requestId = clean(event.optString("requestId", ""), 180);
            if (!requestId.isEmpty()) {
                cancelledCameraRequestIds.add(requestId);
                Call call = cameraUploadCalls.remove(requestId);
                if (call != null) call.cancel();
            }
            return false;
        }
        boolean control = "ozzz.relay.camera_control_requested".equals(type);
        if (!control && !"ozzz.relay.camera_scene_capture_requested".equals(type)) return false;
        String captureKind = event.optString("captureKind", "current");
        // The lookback is clamped to between 1 and 60 seconds, with 10 seconds by default. For
        // example, 0.2 becomes 1000 ms, 10 becomes 10000 ms and 90 becomes 60000 ms.
        long requestedLookbackMs = Math.max(1_000L, Math.min(60_000L, Math.round(event.optDouble("lookbackSeconds", 10) * 1000)));

        // Handled natively while the app is hidden, or when a retrospective capture
        // reaches back past the moment the app became visible.
        boolean retrospect = !control
                && "retrospective".equals(captureKind)
                && cameraBuffer != null
                && cameraBuffer.hasRecentSegments()
                && System.currentTimeMillis() - appVisibleSinceMs < requestedLookbackMs;
        // For example, if the app has been visible for 4 s and the lookback is 10 s, then 4000 <
        // 10000 and the capture is handled natively.
        if (!appVisible || retrospect) {
            if (control) {
                mainHandler.post(() -> handleNativeCameraControlRequest(lane, event));
            } else {
                mainHandler.post(() -> handleNativeCameraSceneRequest(lane, event));
            }
            return true;
        }
        return false;
    }

    /**
     * Runs on the main thread and applies a camera on, off or adjust request from the relay.
     * Turning the camera on from the background requires an earlier visible-time enable plus
     * permission, and every outcome is answered with a result or an error.
     */
    private void handleNativeCameraControlRequest(RealtimeLane lane, JSONObject payload) {
        String state = payload.optString("cameraState", "unchanged");
        // Turning off clears both flags, so a later background request cannot re-enable the
        // camera. Re-entering the foreground without the camera type drops the camera service
        // type.
        if ("off".equals(state)) {
            cameraDesired = false;
            cameraForegroundPromoted = false;
            if (cameraBuffer != null) cameraBuffer.stop(true);
            startForegroundFor(activeNotificationTitle(), activeListeningNotificationBody(), false);
            JSONObject result = cameraBuffer == null ? new JSONObject() : cameraBuffer.baseControlResult();
            try { result.put("ok", true).put("cameraEnabled", false).put("nativeBackgroundActive", false); } catch (Exception ignored) { }
            decorateNativeCameraControlResult(result);
            sendNativeCameraControlResult(lane, payload, result);
            return;
        }
        // Preview or background requests may revive a camera that was promoted while visible and
        // still has permission; otherwise they fail.
        if (("preview".equals(state) || "background".equals(state)) && !cameraDesired) {
            if (!cameraForegroundPromoted || !hasCameraPermission()) {
                sendNativeCameraError(lane, payload, true, "Enable the camera while Ozzz is visible before using it in the background.");
                return;
            }
            cameraDesired = true;
        }
        if (!cameraDesired || cameraBuffer == null) {
            sendNativeCameraError(lane, payload, true, "The camera is off. Enable it while Ozzz is visible first.");
            return;
        }
        String nextFacing = payload.optString("cameraFacingMode", "current");
        // Only "front" or "back" changes the facing; "current" or any other value keeps it.
        if ("front".equals(nextFacing) || "back".equals(nextFacing)) cameraFacingMode = nextFacing;
        String nextQuality = payload.optString("quality", "unchanged");
        if ("balanced".equals(nextQuality) || "high".equals(nextQuality) || "maximum".equals(nextQuality)) cameraQuality = nextQuality;
        String nextResolution = payload.optString("resolution", "unchanged");
        if ("720p".equals(nextResolution)) cameraQuality = "balanced";
        else if ("1080p".equals(nextResolution)) cameraQuality = "high";
        else if ("2160p".equals(nextResolution) || "maximum".equals(nextResolution)) cameraQuality = "maximum";
        String nextOrientation = payload.optString("orientation", "unchanged");
        // Only values other than "unchanged" replace the stored orientation and aspect ratio; they
        // are normalized before they are stored and later reported.
        if (!"unchanged".equals(nextOrientation)) cameraOrientation = normalizeOrientation(nextOrientation);
        String nextAspectRatio = payload.optString("aspectRatio", "unchanged");
        if (!"unchanged".equals(nextAspectRatio)) cameraAspectRatio = normalizeAspectRatio(nextAspectRatio);
        // The buffer is configured before it may be started, so a fresh start uses the current
        // facing and quality.
        cameraBuffer.configure(cameraFacingMode, cameraQuality);
        if (!cameraBuffer.isRunning()) startBackgroundCameraIfAllowed();
        // The first callback runs once the camera is ready and applies the request; the second
        // reports an error if it never becomes ready.
        waitForNativeCameraThen(0, () -> cameraBuffer.applyControl(payload, result -> {
            decorateNativeCameraControlResult(result);
            completeNativeCameraControlRequest(lane, payload, result);
        }), () -> sendNativeCameraError(lane, payload, true, "The background camera did not become ready."));
    }

    /**
     * Stamps the result with the stored orientation, aspect ratio and requested quality, and lists
     * orientation and aspectRatio in verifiedFields without duplicates. For example, ["zoom"]
     * becomes ["zoom","orientation","aspectRatio"].
     */
    private void decorateNativeCameraControlResult(JSONObject result) {
        try {
            result.put("orientation", cameraOrientation).put("aspectRatio", cameraAspectRatio).put("requestedQuality", cameraQuality);
            JSONArray verified = result.optJSONArray("verifiedFields");
            if (verified == null) {
                verified = new JSONArray();
                result.put("verifiedFields", verified);
            }
            if (!jsonArrayContains(verified, "orientation")) verified.put("orientation");
            if (!jsonArrayContains(verified, "aspectRatio")) verified.put("aspectRatio");
        } catch (Exception ignored) { }
    }

    private static boolean jsonArrayContains(JSONArray values, String needle) {
        for (int index = 0; index < values.length(); index += 1) {
            if (needle.equals(values.optString(index))) return true;
        }
        return false;
    }

    /**
     * Visual feedback runs only when the control succeeded, feedback is not "none" and there is a
     * non-empty objective. "iterate" allows up to 3 attempts, and any other feedback value allows
     * 1.
     */
    private void completeNativeCameraControlRequest(RealtimeLane lane, JSONObject request, JSONObject result) {
        String feedback = request.optString("visualFeedback", "none");
        String objective = clean(request.optString("feedbackObjective", ""), 600);
        if (!result.optBoolean("ok", false) || "none".equals(feedback) || objective.isEmpty()) {
            sendNativeCameraControlResult(lane, request, result);
            return;
        }
        runNativeCameraFeedback(lane, request, result, objective, 1, "iterate".equals(feedback) ? 3 : 1);
    }

    /**
     * Each pass takes a photo, uploads it for feedback on the executor and either applies a
     * suggested adjustment and recurses with attempt + 1, or sends the final result. Cancellation
     * is checked before the photo, after it, after the upload and on error, and any of these
     * checks ends the loop silently.
     */
    private void runNativeCameraFeedback(RealtimeLane lane, JSONObject request, JSONObject result, String objective, int attempt, int maxAttempts) {
        String requestId = clean(request.optString("requestId", ""), 180);
        if (cancelledCameraRequestIds.remove(requestId)) return;
        if (cameraBuffer == null || !cameraBuffer.isRunning()) {
            sendNativeCameraError(lane, request, true, "The background camera stopped before the view could be checked.");
            return;
        }
        cameraBuffer.takePhoto(0L, (photo, failure) -> {
            if (cancelledCameraRequestIds.remove(requestId)) {
                // A photo taken after cancellation is discarded at once, because the upload task
                // that would delete it never starts.
                if (photo != null) photo.file.delete();
                return;
            }
            if (photo == null) {
                sendNativeCameraError(lane, request, true, failure);
                return;
            }
            cameraUploadExecutor.execute(() -> {
                try {
                    JSONObject feedback = executeNativeCameraFeedbackRequest(request, result, objective, attempt, maxAttempts, photo.file);
                    Object attemptBilling = feedback.optJSONObject("billing");
                    double attemptCharge = feedback.optDouble("chargedUsd", 0);
                    // Any billing returned for this attempt is published under a suffixed id such
                    // as "abc:feedback:2", before the cancellation check, so a charge is still
                    // reported if the request was cancelled meanwhile.
                    if (attemptBilling != null || attemptCharge > 0) {
                        publishRelayEvent("voice", new JSONObject()
                                .put("type", "ozzz.native.camera_capture_persisted")
                                .put("requestId", requestId + ":feedback:" + attempt)
                                .put("billing", attemptBilling == null ? JSONObject.NULL : attemptBilling)
                                .put("chargedUsd", attemptCharge));
                    }
                    if (cancelledCameraRequestIds.remove(requestId)) return;
                    String status = feedback.optString("status", "uncertain");
                    String summary = clean(feedback.optString("summary", "The camera view could not be verified."), 700);
                    JSONObject action = feedback.optJSONObject("action");
                    // Adjustments happen only while attempts remain. With a maximum of 3, attempts
                    // 1 and 2 may adjust, but attempt 3 always reports its status as final.
                    if ("adjust".equals(status) && action != null && attempt < maxAttempts) {
                        // The adjustment is applied on the main thread, like the other camera
                        // control work, rather than on the upload thread.
                        mainHandler.post(() -> {
                            try {
                                // The suggested action is rewritten as a final, non-retrospective
                                // step with no feedback and no capture after it is applied, before
                                // it goes to applyControl.
                                action.put("mode", "final");
                                action.put("retrospective", false);
                                action.put("visualFeedback", "none");
                                action.put("captureAfterApplied", false);
                                result.put("visualFeedbackStatus", "adjust").put("visualFeedbackSummary", summary).put("visualFeedbackAttempts", attempt);
                                waitForNativeCameraThen(0, new RealtimeCallFeedbackRunnable(this, action, result, summary, attempt, lane, request, objective, maxAttempts),
                                        () -> sendNativeCameraError(lane, request, true, "The background camera did not become ready for the requested adjustment."));
                            } catch (Exception error) {
                                sendNativeCameraError(lane, request, true, clean(error.getMessage(), 700));
                            }
                        });
                        return;
                    }
                    // Records how the last attempt ended and how many attempts were used before
                    // answering the relay.
                    result.put("visualFeedbackStatus", status).put("visualFeedbackSummary", summary).put("visualFeedbackAttempts", attempt);
                    sendNativeCameraControlResult(lane, request, result);
                } catch (Exception error) {
                    // Failures after cancellation stay silent; otherwise the result is marked not
                    // ok and still sent, so the relay always gets an answer.
                    if (cancelledCameraRequestIds.remove(requestId)) return;
                    try {
                        result.put("ok", false)
                                .put("error", clean(error.getMessage(), 500))
                                .put("visualFeedbackStatus", "uncertain")
                                .put("visualFeedbackSummary", clean(error.getMessage(), 700))
                                .put("visualFeedbackAttempts", attempt);
                    } catch (Exception ignored) { }
                    sendNativeCameraControlResult(lane, request, result);
                } finally {
                    // Runs on every exit path, including the early returns for cancellation and
                    // adjustment, so each uploaded photo file is removed after its attempt.
                    photo.file.delete();
                }
            });
        });
    }

    /**
     * Lets the retry loop rebuild the body for each attempt with the retry identity that is
     * current at that point.
     */
    @FunctionalInterface
    private interface CameraSceneRequestBodyFactory {
        /**
         * May throw, and anything it throws leaves the retry loop unhandled.
         */
        RequestBody create(String requestId) throws Exception;
    }

    /**
     * Frozen list of name/value form fields. It is filled once per capture and then reused to
     * build any number of multipart bodies.
     */
    private static final class NativeCameraSceneFormSnapshot {
        private final String[][] fields;

        /**
         * Copies each pair into a new array so later changes to the caller's array cannot reach
         * this snapshot. Every entry must have at least two elements, or the copy throws.
         */
        NativeCameraSceneFormSnapshot(String[][] fields) {
            this.fields = new String[fields.length][2];
            for (int index = 0; index < fields.length; index += 1) {
                this.fields[index][0] = fields[index][0];
                this.fields[index][1] = fields[index][1];
            }
        }

        /**
         * Builds a new FORM multipart on every call, keeping the original field order.
         */
        MultipartBody.Builder newForm(String captureId) {
            final MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (final String[] field : fields) {
                final String name = field[0];
                // The captureId entry is stored empty and replaced here. For example, a stored
                // captureId of "" built with "abc-native" is sent as "abc-native".
                final String value = "captureId".equals(name) ? captureId : field[1];
                form.addFormDataPart(name, value);
            }
            return form;
        }
    }

    /**
     * Applies one suggested camera control to the camera buffer, which must not be null here. On
     * failure it reports the failure back on the lane; on success it starts the next feedback
     * round with one more attempt counted.
     */
    void applyCameraControlWithFeedback(
        final JSONObject control,
        final JSONObject result,
        final String summary,
        final int attempt,
        final RealtimeLane lane,
        final JSONObject request,
        final String objective,
        final int maxAttempts
    ) {
        // The callback runs whenever the buffer finishes applying the control. The outcome is
        // decorated before its ok flag is read.
        cameraBuffer.applyControl(control, (outcome) -> {
            decorateNativeCameraControlResult(outcome);
            if (!outcome.optBoolean("ok", false)) {
                // The error fields are written into the caller's result object. A failure while
                // writing is ignored, so the result is still sent.
                try {
                    result
                        .put("ok", false)
                        .put("error", outcome.optString("error", "The suggested camera adjustment was unavailable."))
                        .put("visualFeedbackStatus", "blocked")
                        .put("visualFeedbackSummary", summary)
                        .put("visualFeedbackAttempts", attempt);
                } catch (Exception ignored) {}
                sendNativeCameraControlResult(lane, request, result);
                return;
            }
            // The attempt passed on rises by one, so a call with attempt 2 starts feedback
            // round 3.
            runNativeCameraFeedback(lane, request, outcome, objective, attempt + 1, maxAttempts);
        });
    }

    /**
     * Sends a JPEG preview together with the requested and actual camera state to the feedback
     * endpoint, and blocks until the server replies. It returns the parsed JSON reply or throws
     * with the server's error text.
     */
    private JSONObject executeNativeCameraFeedbackRequest(
        final JSONObject request,
        final JSONObject outcome,
        final String objective,
        final int attempt,
        final int maximumAttempts,
        final File preview
    ) throws Exception {
        // Uses the session's conversationId, visitorId, appUrl and cookie. Missing session text
        // becomes an empty object, and missing keys fall back to defaults.
        final JSONObject session = new JSONObject(lastSessionJson == null || lastSessionJson.isEmpty() ? "{}" : lastSessionJson);
        final String requestId = clean(request.optString("requestId", ""), 180);
        final String targetLanguage = immutableCameraTargetLanguage(request);
        final String logicalTurnId = immutableCameraLogicalTurnId(request);
        final JSONObject languageAssignment = request.optJSONObject("languageAssignment");
        final NativeCameraBuffer buffer = cameraBuffer;
        // The base controls come from the live buffer, or are an empty object if the camera is
        // gone. The lens and focus entries are then overwritten, so the server sees no active
        // lens, no lenses and only auto focus.
        final JSONObject baseControls = buffer == null ? new JSONObject() : buffer.baseControlResult();
        decorateNativeCameraControlResult(baseControls);
        baseControls.put("activeLensId", "").put("lenses", new JSONArray())
            .put("focusModes", new JSONArray().put("auto"));
        final MultipartBody.Builder form = new MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("preview", preview.getName(), RequestBody.create(preview, MediaType.parse("image/jpeg")))
            .addFormDataPart("objective", objective)
            .addFormDataPart("requestId", requestId)
            .addFormDataPart("conversationId", clean(session.optString("conversationId", ""), 260))
            .addFormDataPart("visitorId", clean(session.optString("visitorId", ""), 120))
            .addFormDataPart("expectedAuthUserId", "")
            .addFormDataPart("logicalTurnId", logicalTurnId)
            .addFormDataPart("targetLanguage", targetLanguage)
            .addFormDataPart("languageAssignment", languageAssignment == null ? "{}" : languageAssignment.toString())
            .addFormDataPart("attempt", String.valueOf(attempt))
            .addFormDataPart("maximumAttempts", String.valueOf(maximumAttempts))
            .addFormDataPart("context", baseControls.toString())
            .addFormDataPart("actual", outcome.toString())
            .addFormDataPart("analyticsAccessKind", cameraAnalyticsAccessKind)
            .addFormDataPart("analyticsAccessReason", cameraAnalyticsAccessReason)
            .addFormDataPart("analyticsSyntheticAccess", cameraAnalyticsSyntheticAccess ? "1" : "0")
            .addFormDataPart("analyticsTestAccess", cameraAnalyticsTestAccess ? "1" : "0");
        // Trailing slashes are stripped so that a base ending in "/" or "//" joins the endpoint
        // path with exactly one slash.
        final String apiBase = session.optString("appUrl", "https://app.example").replaceAll("/+$", "");
        final Request.Builder httpRequest = new Request.Builder()
            .url(apiBase + "/api/camera-feedback")
            .header("Accept", "application/json")
            .header("User-Agent", "OzzzAndroidNativeCamera/" + BuildConfig.VERSION_NAME)
            .post(form.build());
        // The session cookie is attached only when it is non-empty.
        final String cookie = session.optString("cookie", "");
        if (!cookie.isEmpty()) {
            httpRequest.header("Cookie", cookie);
        }
        final Call call = httpClient.newCall(httpRequest.build());
        // The call is registered before execute() so it can be cancelled while blocking. It is
        // removed as soon as a response arrives.
        cameraUploadCalls.put(requestId, call);
        try (Response response = call.execute()) {
            cameraUploadCalls.remove(requestId);
            final String responseText = response.body() == null ? "{}" : response.body().string();
            final JSONObject parsed = new JSONObject(responseText);
            // An error field in the body counts as failure even on a 2xx status, and a non-2xx
            // reply without one gets a generic message.
            if (!response.isSuccessful() || parsed.has("error")) {
                throw new IllegalStateException(parsed.optString("error", "The camera view could not be checked."));
            }
            return parsed;
        }
    }

    // Polls every 150 ms, up to 80 times, while the camera is still wanted.
    private void waitForNativeCameraThen(
        final int attempt,
        final Runnable ready,
        final Runnable unavailable
    ) {
        final NativeCameraBuffer buffer = cameraBuffer;
        // A buffer that is already running wins immediately, even if the camera is no longer
        // wanted. The first call runs on the caller's thread; each retry runs on the main thread.
        if (buffer != null && buffer.isRunning()) {
            ready.run();
            return;
        }
        // The loop ends as unavailable either after attempt 79 has been tried, about twelve
        // seconds of polling, or as soon as the camera stops being wanted.
        if (attempt >= 80 || !cameraDesired) {
            unavailable.run();
            return;
        }
        mainHandler.postDelayed(
            () -> waitForNativeCameraThen(attempt + 1, ready, unavailable),
            150
        );
    }

    /**
     * Sends every failure back on the lane as a camera error with false as its boolean flag.
     */
    private void handleNativeCameraSceneRequest(final RealtimeLane lane, final JSONObject request) {
        if (!cameraDesired || cameraBuffer == null) {
            sendNativeCameraError(lane, request, false, "The camera is off. Enable it while Ozzz is visible before asking what it saw.");
            return;
        }
        final String kind = request.optString("captureKind", "current");
        // Fast path: when the app is visible and recorded segments exist, a retrospective request
        // is served from the buffer at once, with no waiting.
        if (appVisible && "retrospective".equals(kind) && cameraBuffer.hasRecentSegments()) {
            // lookbackSeconds is converted to ms and clamped to 1 to 60 seconds. For example, 10
            // gives 10000, 0.2 gives 1000 and 90 gives 60000.
            final long lookback = Math.max(
                1000,
                Math.min(60000, Math.round(request.optDouble("lookbackSeconds", 10) * 1000))
            );
            cameraBuffer.snapshot(false, lookback, (snapshot, error) -> {
                if (snapshot == null) sendNativeCameraError(lane, request, false, error);
                else uploadNativeCameraSnapshot(lane, request, snapshot);
            });
            return;
        }
        // A hidden app with a stopped camera first asks for a background start. Whether that start
        // succeeds is learned only through the wait below.
        if (!cameraBuffer.isRunning() && !appVisible) startBackgroundCameraIfAllowed();
        waitForNativeCameraThen(0, () -> {
            final String requestKind = request.optString("captureKind", "current");
            if ("photo".equals(requestKind)) {
                // The timer is clamped to 0 to 30 seconds. For example, timerSeconds 2.5 gives a
                // 2500 ms delay, and a negative value gives 0.
                final long delay = Math.max(0, Math.min(30000, Math.round(request.optDouble("timerSeconds", 0) * 1000)));
                cameraBuffer.takePhoto(delay, (photo, error) -> {
                    if (photo == null) {
                        sendNativeCameraError(lane, request, false, error);
                        return;
                    }
                    uploadNativeCameraPhoto(lane, request, photo);
                });
                return;
            }
            final boolean retrospective = "retrospective".equals(requestKind);
            if (retrospective) {
                final long lookback = Math.max(
                    1000,
                    Math.min(60000, Math.round(request.optDouble("lookbackSeconds", 10) * 1000))
                );
                // Inside this branch retrospective is true, so the snapshot is requested with
                // false, just like the fast path above.
                cameraBuffer.snapshot(!retrospective, lookback, (snapshot, error) -> {
                    if (snapshot == null) {
                        sendNativeCameraError(lane, request, false, error);
                        return;
                    }
                    uploadNativeCameraSnapshot(lane, request, snapshot);
                });
                return;
            }
            // A current request starts a photo with no delay and a 10-second snapshot at the same
            // time. Both callbacks go to one staged capture object.
            final NativeStagedCameraCapture staged = new NativeStagedCameraCapture(lane, request);
            cameraBuffer.takePhoto(0, staged::onPhoto);
            cameraBuffer.snapshot(true, 10000, staged::onSnapshot);
        }, () -> sendNativeCameraError(lane, request, false, "The background camera did not become ready."));
    }

    /**
     * Runs on the upload thread. The snapshot is handed back to the buffer on the main thread
     * whether the upload succeeded or failed.
     */
    private void uploadNativeCameraSnapshot(
        final RealtimeLane lane,
        final JSONObject request,
        final NativeCameraBuffer.Snapshot snapshot
    ) {
        cameraUploadExecutor.execute(() -> {
            final String requestId = clean(request.optString("requestId", ""), 180);
            try {
                // The request is deep-copied through its JSON text, so this upload reads a fixed
                // copy even if the original changes.
                final JSONObject requestSnapshot = new JSONObject(request.toString());
                final String captureId = nativeCameraCaptureIdentity(requestId);
                final NativeCameraSceneFormSnapshot form = snapshotCameraSceneForm(requestSnapshot, snapshot.availableDurationMs, false, "complete");
                final boolean reviewsFullRetrospective = "retrospective".equals(requestSnapshot.optString("captureKind", "current"));
                // The segment list is copied and made unmodifiable, because the body factory below
                // may read it after the snapshot has been released.
                final List<NativeCameraBuffer.Segment> segments = Collections.unmodifiableList(
                    new ArrayList<>(snapshot.segments)
                );
                final String segmentMetadata;
                // Only a retrospective capture sends metadata. Each segment records its sequence
                // number, start and end times, and duration.
                if (reviewsFullRetrospective) {
                    final JSONArray metadata = new JSONArray();
                    for (NativeCameraBuffer.Segment segment : segments) {
                        metadata.put(new JSONObject()
                            .put("sequence", segment.sequence)
                            .put("startedAtMs", segment.startedAtMs)
                            .put("endedAtMs", segment.endedAtMs)
                            .put("durationMs", segment.durationMs));
                    }
                    segmentMetadata = metadata.toString();
                } else {
                    segmentMetadata = "";
                }
                // A current capture uploads only the first segment. An empty snapshot makes get(0)
                // throw, which is reported as a camera error.
                final NativeCameraBuffer.Segment clip = segments.get(0);
                // The factory rebuilds the whole multipart body from the frozen form on every
                // call. Any capture id it receives replaces the stored one.
                executeCameraSceneUpload(lane, request, requestId, captureId, (resolvedCaptureId) -> {
                    final MultipartBody.Builder multipart = form.newForm(resolvedCaptureId);
                    if (reviewsFullRetrospective) {
                        for (NativeCameraBuffer.Segment segment : segments) {
                            multipart.addFormDataPart(
                                "segments",
                                segment.file.getName(),
                                RequestBody.create(segment.file, MediaType.parse("video/mp4"))
                            );
                        }
                        multipart.addFormDataPart("segmentMetadata", segmentMetadata);
                    } else {
                        multipart.addFormDataPart(
                            "clip",
                            clip.file.getName(),
                            RequestBody.create(clip.file, MediaType.parse("video/mp4"))
                        );
                    }
                    return multipart.build();
                });
            } catch (Exception error) {
                sendNativeCameraError(lane, request, false, error.getMessage());
            } finally {
                mainHandler.post(() -> {
                    final NativeCameraBuffer buffer = cameraBuffer;
                    if (buffer != null) buffer.releaseSnapshot(snapshot);
                });
            }
        });
    }

    /**
     * Uploads a single captured JPEG with photo-style form values. The temporary photo file is
     * deleted after the attempt, whether or not it succeeded.
     */
    private void uploadNativeCameraPhoto(
        final RealtimeLane lane,
        final JSONObject request,
        final NativeCameraBuffer.Photo photo
    ) {
        cameraUploadExecutor.execute(() -> {
            final String requestId = clean(request.optString("requestId", ""), 180);
            try {
                final String captureId = nativeCameraCaptureIdentity(requestId);
                // A clip duration of 0 and the photo protocol make the form report one observed
                // frame and one sampled frame index.
                final NativeCameraSceneFormSnapshot form = snapshotCameraSceneForm(
                    request, 0, true, "complete"
                );
                executeCameraSceneUpload(lane, request, requestId, captureId, (resolvedCaptureId) -> {
                    final MultipartBody.Builder multipart = form.newForm(resolvedCaptureId);
                    multipart.addFormDataPart("photoCaptureMethod", "native_image_capture");
                    multipart.addFormDataPart(
                        "photo",
                        photo.file.getName(),
                        RequestBody.create(photo.file, MediaType.parse("image/jpeg"))
                    );
                    return multipart.build();
                });
            } catch (Exception error) {
                sendNativeCameraError(lane, request, false, error.getMessage());
            } finally {
                photo.file.delete();
            }
        });
    }

    /**
     * Reads every mutable service field into locals first, so a single form cannot mix settings
     * from before and after a change made elsewhere.
     */
    private NativeCameraSceneFormSnapshot snapshotCameraSceneForm(
        final JSONObject sourceRequest,
        final long clipDurationMs,
        final boolean photoProtocol,
        final String analysisStage
    ) throws Exception {
        final String sessionJson = lastSessionJson;
        final String sessionId = realtimeSessionId;
        final String currentMode = mode;
        final String requestedCameraFacing = cameraFacingMode;
        final String requestedCameraOrientation = cameraOrientation;
        final String requestedCameraAspectRatio = cameraAspectRatio;
        final String accessKind = cameraAnalyticsAccessKind;
        final String accessReason = cameraAnalyticsAccessReason;
        final boolean syntheticAccess = cameraAnalyticsSyntheticAccess;
        final boolean testAccess = cameraAnalyticsTestAccess;

        final JSONObject request = new JSONObject(sourceRequest.toString());
        final JSONObject session = new JSONObject(sessionJson == null || sessionJson.isEmpty() ? "{}" : sessionJson);
        final long observedClipDurationMs = clipDurationMs;
        // A request without a requestId gets a time-based id starting with "camera-native-". That
        // id is then passed through clean with a limit of 180.
        final String requestId = clean(
            request.optString("requestId", "camera-native-" + System.currentTimeMillis()),
            180
        );
        final String targetLanguage = immutableCameraTargetLanguage(request);
        final String logicalTurnId = immutableCameraLogicalTurnId(request);
        final JSONObject languageAssignment = request.optJSONObject("languageAssignment");
        // Every kind other than retrospective, including photo, is reported as current. A current
        // capture always reports a lookback of 0.
        final String captureKind =
            "retrospective".equals(request.optString("captureKind", "current")) ? "retrospective" : "current";
        final long requestedLookbackMs =
            "retrospective".equals(captureKind)
                ? Math.max(1000, Math.min(60000, Math.round(request.optDouble("lookbackSeconds", 10) * 1000)))
                : 0;
        // The captureId value is deliberately empty here; newForm fills it in for each body. A
        // negative clip duration is sent as 0.
        return new NativeCameraSceneFormSnapshot(new String[][] {
                {"analysisStage", analysisStage},
                {"framesObserved", photoProtocol ? "1" : "30"},
                {"sampledFrameIndexes", photoProtocol ? "[0]" : "[0,6,12,17,23,29]"},
                {"clipDurationMs", String.valueOf(Math.max(0, observedClipDurationMs))},
                {"captureIntervalMs", "80"},
                {"captureId", ""},
                {"captureKind", captureKind},
                {"requestedLookbackMs", String.valueOf(requestedLookbackMs)},
                {
                    "orientation",
                    normalizeOrientation(request.optString("orientation", requestedCameraOrientation))
                },
                {
                    "aspectRatio",
                    normalizeAspectRatio(request.optString("aspectRatio", requestedCameraAspectRatio))
                },
                {"source", "realtime_tool"},
                {"prompt", clean(request.optString("prompt", "Describe what the camera sees."), 600)},
                {"nativeLanguage", clean(session.optString("nativeLanguage", "en"), 40)},
                {"targetLanguage", targetLanguage},
                {"logicalTurnId", logicalTurnId},
                {"languageAssignment", languageAssignment == null ? "{}" : languageAssignment.toString()},
                {"practiceLanguageEnabled", session.optBoolean("practiceLanguageEnabled", true) ? "1" : "0"},                {"responseLevel", clean(session.optString("responseLevel", "balanced"), 40)},
                {"inspectionDetail", "close".equals(request.optString("inspectionDetail", "overview")) ? "close" : "overview"},                {"visitorId", clean(session.optString("visitorId", ""), 120)},
                {"conversationId", clean(session.optString("conversationId", ""), 260)},
                {"expectedAuthUserId", ""},                {"realtimeSessionId", clean(sessionId, 160)},
                {"realtimeMode", clean(currentMode, 80)},
                {"toolCallId", clean(request.optString("toolCallId", ""), 180)},
                {"requestId", requestId},
                {"reason", clean(request.optString("reason", "camera_scene_request"), 240)},
                {"selectedCameraFacingMode", requestedCameraFacing},
                {"analyticsAccessKind", accessKind},
                {"analyticsAccessReason", accessReason},
                {"analyticsSyntheticAccess", syntheticAccess ? "1" : "0"},
                {"analyticsTestAccess", testAccess ? "1" : "0"},
            });
    }

    /**
     * Characters outside letters, digits, "_" and "-" become "-". The base is cut to 113
     * characters before "-native" is appended, so the result is at most 120 characters; for
     * example, "a b/c" becomes "a-b-c-native".
     */
    private static String nativeCameraCaptureIdentity(final String requestId) {
        final String clean = clean(requestId, 180).replaceAll("[^A-Za-z0-9_-]", "-");
        final String base = clean.isEmpty() ? "camera-native-" + System.currentTimeMillis() : clean;
        return base.substring(0, Math.min(base.length(), 113)) + "-native";
    }

    /**
     * Also keeps ":" and ".". Cutting the base to 169 characters before appending the 11-character
     * ":full-video" keeps the result within 180.
     */
    private static String nativeCameraReinspectionIdentity(final String requestId) {
        final String clean = clean(requestId, 180).replaceAll("[^A-Za-z0-9:._-]", "-");
        final String base = clean.isEmpty() ? "camera-native-" + System.currentTimeMillis() : clean;
        return base.substring(0, Math.min(base.length(), 169)) + ":full-video";
    }

    private static String rotatedCameraSceneRequestIdentity(
        final String originalRequestId,
        final String fieldName,
        final int attempt
    ) {
        // A captureId may be at most 120 characters, and any other field at most 180.
        final int maximumLength = "captureId".equals(fieldName) ? 120 : 180;
        // Retry counter plus a monotonic-clock suffix, trimmed to fit the field's length limit.
        final String suffix =
            "-retry-" + attempt + "-" + Long.toString(SystemClock.elapsedRealtimeNanos(), 36);
        final String cleanedBase = clean(originalRequestId, maximumLength);
        // When the base plus suffix would be too long, the base is cut so the total is exactly the
        // limit, but at least one base character is kept. For example, a 115-character id with a
        // 20-character suffix under the 120 limit keeps 100 characters.
        final String base =
            cleanedBase.length() + suffix.length() > maximumLength
                ? cleanedBase.substring(0, Math.max(1, maximumLength - suffix.length()))
                : cleanedBase;
        return base + suffix;
    }

    /**
     * Exponential backoff for attempts from 1 upward: 250, 500, 1000 and 2000 ms, then capped at
     * 4000 ms from attempt 5 on.
     */
    private static long cameraSceneRequestRetryDelayMs(final int attempt) {
        return Math.min(4000L, CAMERA_SCENE_REQUEST_RETRY_BASE_DELAY_MS * (1L << (attempt - 1)));
    }

    /**
     * Strips both retry directives so no caller retries again. It then marks why retrying stopped,
     * changing the passed object in place.
     */
    private static JSONObject terminalCameraSceneRetryResult(
        final JSONObject result,
        final boolean retryAttemptsExhausted,
        final boolean retryDirectiveRejected
    ) {
        result.remove("retryWithNewRequestId");
        result.remove("retryWithSameRequestId");
        try {
            if (retryAttemptsExhausted) result.put("retryAttemptsExhausted", true);
            if (retryDirectiveRejected) result.put("retryDirectiveRejected", true);
        } catch (Exception ignored) {
            // JSONObject.put does not throw for ordinary boolean values.
        }
        return result;
    }

    /**
     * Adds retry charges and costs onto the final result, treating a missing or negative existing
     * value as 0. For example, chargedUsd 0.02 plus 0.01 gives 0.03. Additions of zero or less are
     * ignored.
     */
    private static JSONObject mergeCameraSceneRetryCosts(
        final JSONObject result,
        final double additionalChargedUsd,
        final double additionalCostUsd
    ) {
        try {
            if (additionalChargedUsd > 0) {
                result.put(
                    "chargedUsd",
                    additionalChargedUsd + Math.max(0, result.optDouble("chargedUsd", 0))
                );
            }
            if (additionalCostUsd > 0) {
                result.put("costUsd", additionalCostUsd + Math.max(0, result.optDouble("costUsd", 0)));
            }
        } catch (Exception ignored) {}
        return result;
    }

    private void executeCameraSceneUpload(
        final RealtimeLane lane,
        final JSONObject request,
        final String requestId,
        final String initialCaptureId,
        final CameraSceneRequestBodyFactory bodyFactory
    ) {
        // A request cancelled before its upload starts is dropped without any reply, and the
        // cancellation mark is consumed.
        if (cancelledCameraRequestIds.remove(requestId)) return;
        JSONObject result = null;
        try {
            result =
                executeCameraSceneHttp(requestId, initialCaptureId, "captureId", bodyFactory, "/api/camera-scene");
            // A null result sends nothing on the lane.
            if (result == null) return;
            // The stage is published before the scene result is sent on the lane.
            publishNativeCameraStage(requestId, result);
            sendNativeCameraSceneResult(lane, request, result, "ozzz.relay.camera_scene_result");
        } catch (Exception error) {
            // On failure the stored call is removed, and a cancellation that arrived during the
            // upload suppresses the error reply.
            cameraUploadCalls.remove(requestId);
            if (cancelledCameraRequestIds.remove(requestId)) return;
            sendNativeCameraError(lane, request, false, error.getMessage());
        }
    }

    // Posts to the camera scene endpoint, retrying I/O failures, invalid responses and
    // server-requested retries; returns null when the request was cancelled.
    private JSONObject executeCameraSceneHttp(
            String requestId,
            String originalRetryIdentity,
            String expectedRetryIdentityField,
            CameraSceneRequestBodyFactory bodyFactory,
            String endpointPath) throws Exception {
        // A null or empty snapshot falls back to an empty object, so the optString defaults apply
        // instead of a parse error.
        JSONObject session = new JSONObject(lastSessionJson == null || lastSessionJson.isEmpty() ? "{}" : lastSessionJson);
        // Trailing slashes are stripped before the endpoint path is appended, so a base ending in
        // "/" does not produce a double slash.
        String endpoint = session.optString("appUrl", "https://app.example").replaceAll("/+$", "") + endpointPath;
        String cookieHeader = session.optString("cookie", "");
        // The retry identity starts as the caller's stable id and changes only when the server
        // asks for a new request id.
        String retryIdentity = originalRetryIdentity;
        String retryIdentityField = expectedRetryIdentityField;
        int freshRotations = 0;
        double retryChargedUsd = 0;
        double retryCostUsd = 0;
        // Cancellation is checked before the request is built, so a cancelled id causes no further
        // network call.
        for (int attempt = 1; attempt <= CAMERA_SCENE_REQUEST_MAX_ATTEMPTS; attempt++) {
            if (cancelledCameraRequestIds.remove(requestId)) return null;
            Request.Builder builder = new Request.Builder()
                .url(endpoint)
                .header("Accept", "application/json")
                .header("User-Agent", "OzzzAndroidNativeCamera/" + BuildConfig.VERSION_NAME)
                .post(bodyFactory.create(retryIdentity));
            // The session cookie is attached only when the snapshot has one.
            if (!cookieHeader.isEmpty()) builder.header("Cookie", cookieHeader);
            Call call = httpClient.newCall(builder.build());
            cameraUploadCalls.put(requestId, call);
            boolean shouldRetry = false;
            JSONObject retryResult = null;
            try (Response response = call.execute()) {
                // Re-checked after the response arrives, so a cancellation during the call
                // discards the reply.
                if (cancelledCameraRequestIds.remove(requestId)) return null;
                String responseText = response.body() == null ? "" : response.body().string();
                JSONObject serverResult = null;
                // A body that is not JSON is treated the same as a JSON object without status or
                // error: both count as invalid.
                try { serverResult = new JSONObject(responseText); } catch (Exception ignored) {}
                if (serverResult != null && !serverResult.has("status") && !serverResult.has("error")) {
                    serverResult = null;
                }
                if (serverResult != null) {
                    // Success needs a 2xx code and no error field. For example, a 503 with
                    // {"status":"busy"} gets ok=false and a generated error that mentions 503.
                    boolean ok = response.isSuccessful() && !serverResult.has("error");
                    serverResult.put("ok", ok);
                    if (!ok && !serverResult.has("error")) {
                        serverResult.put("error", "The background camera request failed with " + response.code() + ".");
                    }
                }
                // An invalid body is retried until the sixth attempt, and on that attempt it
                // throws instead.
                if (serverResult == null) {
                    if (attempt >= CAMERA_SCENE_REQUEST_MAX_ATTEMPTS) {
                        throw new IllegalStateException("The camera server returned an invalid response.");
                    }
                    shouldRetry = true;
                } else if (cameraSceneResultOk(serverResult)) {
                    return mergeCameraSceneRetryCosts(serverResult, retryChargedUsd, retryCostUsd);
                } else {
                    // Without either retry flag, a failed result is returned as it is, with the
                    // costs of earlier retried responses merged in.
                    boolean retryWithNewRequestId = serverResult.optBoolean("retryWithNewRequestId", false);
                    boolean retryWithSameRequestId = serverResult.optBoolean("retryWithSameRequestId", false);
                    if (!retryWithNewRequestId && !retryWithSameRequestId) {
                        return mergeCameraSceneRetryCosts(serverResult, retryChargedUsd, retryCostUsd);
                    }
                    // The server must name the same retry identity field the caller expects, and
                    // must not set both flags. Otherwise the loop stops with a terminal result.
                    if (!retryIdentityField.equals(serverResult.optString("retryIdentityField", ""))
                            || (retryWithNewRequestId && retryWithSameRequestId)) {
                        retryResult = mergeCameraSceneRetryCosts(terminalCameraSceneRetryResult(serverResult, false, true), retryChargedUsd, retryCostUsd);
                    } else {
                        // A new-id retry is allowed at most twice. The third such request finds
                        // freshRotations at 2, so canRetry is false and the result is terminal.
                        boolean allowFreshRetry = retryWithNewRequestId
                                && freshRotations < CAMERA_SCENE_REQUEST_MAX_IDENTITY_ROTATIONS;
                        boolean canRetry = attempt < CAMERA_SCENE_REQUEST_MAX_ATTEMPTS
                                && (!retryWithNewRequestId || allowFreshRetry);
                        if (canRetry) {
                            // Only responses that lead to a retry have their charges added here,
                            // and negative amounts count as zero. The final response's own amounts
                            // are handled by mergeCameraSceneRetryCosts.
                            retryChargedUsd += Math.max(0, serverResult.optDouble("chargedUsd", 0));
                            retryCostUsd += Math.max(0, serverResult.optDouble("costUsd", 0));
                            if (allowFreshRetry) {
                                freshRotations += 1;
                                // Rotation always starts from the original identity with counter 1
                                // or 2, not from the previously rotated id.
                                retryIdentity = rotatedCameraSceneRequestIdentity(originalRetryIdentity, retryIdentityField, freshRotations);
                            }
                            // A same-id retry leaves retryIdentity unchanged, so the next body
                            // repeats the previous id.
                            shouldRetry = true;
                        } else {
                            retryResult = mergeCameraSceneRetryCosts(terminalCameraSceneRetryResult(serverResult, true, false), retryChargedUsd, retryCostUsd);
                        }
                    }
                }
            } catch (IOException error) {
                if (cancelledCameraRequestIds.remove(requestId)) return null;
                // I/O errors are retried until the last attempt, which rethrows the error. Other
                // exceptions pass straight through.
                shouldRetry = attempt < CAMERA_SCENE_REQUEST_MAX_ATTEMPTS;
                if (!shouldRetry) throw error;
            } finally {
                // Runs on every exit path, including the early null returns, so no stale Call
                // remains mapped.
                cameraUploadCalls.remove(requestId);
            }
            if (retryResult != null) return retryResult;
            // The delay depends on the attempt number and is applied only when another attempt
            // follows.
            if (shouldRetry) SystemClock.sleep(cameraSceneRequestRetryDelayMs(attempt));
        }
        return cameraSceneErrorResult("The background camera request retry limit was reached.", "The background camera request retry limit was reached.");
    }

    private JSONObject executeNativeCameraFullAnalysis(
            JSONObject request,
            String requestId,
            String captureMessageId,
            JSONObject overviewResult) throws Exception {
        // Both the session and the request are read as parsed copies. The payload below is
        // therefore fixed at this point, even if the request object changes later.
        JSONObject session = new JSONObject(lastSessionJson == null || lastSessionJson.isEmpty() ? "{}" : lastSessionJson);
        JSONObject requestSnapshot = new JSONObject(request.toString());
        // A successful overview turns this call into an additive pass that sends the prior
        // description. Otherwise it is a complete pass with an empty prior description.
        boolean reinspect = cameraSceneResultOk(overviewResult);
        String reinspectionTargetLanguage = immutableCameraTargetLanguage(requestSnapshot);
        String reinspectionLogicalTurnId = immutableCameraLogicalTurnId(requestSnapshot);
        JSONObject originalLanguageAssignment = requestSnapshot.optJSONObject("languageAssignment");
        // Derived from requestId, so every attempt and every same-id retry shares this identity
        // unless the server asks for rotation.
        String stableRetryIdentity = nativeCameraReinspectionIdentity(requestId);
        JSONObject payload = new JSONObject()
            .put("conversationId", clean(session.optString("conversationId", ""), 260))
            .put("visitorId", clean(session.optString("visitorId", ""), 120))
            .put("sessionId", clean(session.optString("sessionId", ""), 180))
            .put("userText", clean(requestSnapshot.optString("prompt", "Describe what the camera sees."), 1200))
            .put("captureMessageId", captureMessageId)
            .put("analysisStage", reinspect ? "additive" : "complete")
            .put("priorDescription", reinspect ? clean(overviewResult.optString("description", ""), 5000) : "")
            .put("source", "realtime_tool")
            .put("inspectionDetail", "close".equals(requestSnapshot.optString("inspectionDetail", "overview")) ? "close" : "overview")
            .put("nativeLanguage", clean(session.optString("nativeLanguage", "en"), 40))
            .put("targetLanguage", reinspectionTargetLanguage)
            .put("logicalTurnId", reinspectionLogicalTurnId)
            .put("languageAssignment", originalLanguageAssignment == null ? new JSONObject() : new JSONObject(originalLanguageAssignment.toString()))
            .put("practiceLanguageEnabled", session.optBoolean("practiceLanguageEnabled", true))
            .put("responseLevel", clean(session.optString("responseLevel", "balanced"), 40))
            .put("expectedAuthUserId", "")
            .put("realtimeSessionId", clean(realtimeSessionId, 160))
            .put("realtimeMode", clean(mode, 80))
            .put("analyticsAccessKind", cameraAnalyticsAccessKind)
            .put("analyticsAccessReason", cameraAnalyticsAccessReason)
            .put("analyticsSyntheticAccess", cameraAnalyticsSyntheticAccess)
            .put("analyticsTestAccess", cameraAnalyticsTestAccess);
        // Each attempt copies the payload and sets only requestId, so the captured payload is
        // never changed between attempts.
        return executeCameraSceneHttp(
            requestId,
            stableRetryIdentity,
            "requestId",
            retryIdentity -> RequestBody.create(
                new JSONObject(payload.toString()).put("requestId", retryIdentity).toString(),
                MediaType.parse("application/json; charset=utf-8")),
            "/api/camera-scene/reinspect");
    }

    private static boolean cameraSceneResultOk(JSONObject object) {
        // A missing ok counts as true when no error is present. An error field always makes the
        // result fail, even when ok is true.
        return object != null && object.optBoolean("ok", !object.has("error")) && !object.has("error");
    }

    private static JSONObject cameraSceneErrorResult(String message, String fallback) {
        try {
            // A null or blank message is replaced by the fallback; any other message is trimmed.
            String clean = message == null || message.trim().isEmpty() ? fallback : message.trim();
            return new JSONObject().put("ok", false).put("error", clean);
        } catch (Exception error) {
            // Reached only if building the object throws; the caller then receives an object with
            // no fields.
            return new JSONObject();
        }
    }

    private void publishNativeCameraStage(String requestId, JSONObject result) {
        try {
            JSONObject clipMessage = cameraSceneResultOk(result) ? result.optJSONObject("clipMessage") : null;
            // An event is published only for a successful clip message, for a billing field, or
            // for a positive charge. Anything else returns silently.
            if (clipMessage == null && !result.has("billing") && result.optDouble("chargedUsd", 0) <= 0) return;
            JSONObject event = new JSONObject()
                .put("type", "ozzz.native.camera_capture_persisted")
                .put("requestId", requestId)
                .put("analysisStage", result.optString("analysisStage", result.optString("nativeStage", "")))
                .put("nativeStage", result.optString("nativeStage", ""))
                .put("nativeStageElapsedMs", result.optLong("nativeStageElapsedMs", 0))
                .put("captureMessageId", result.optString("captureMessageId", ""))
                .put("hasDescription", !clean(result.optString("description", ""), 6000).isEmpty())
                .put("billing", result.opt("billing"))
                .put("chargedUsd", result.optDouble("chargedUsd", 0));
            if (clipMessage != null) event.put("clipMessage", clipMessage);
            publishRelayEvent("voice", event);
        } catch (Exception error) {
            // Publishing is best-effort: failures, including a null result, are logged and do not
            // reach the caller.
            Log.w(TAG, "Could not publish native camera stage", error);
        }
    }

    private void sendNativeCameraSceneResult(RealtimeLane source, JSONObject request, JSONObject result, String type) {
        try {
            // Mutates the caller's result in place and echoes the ids from the request. Unlike the
            // control and error senders, it does not consult the cancellation set.
            result.put("type", type)
                .put("requestId", request.optString("requestId", ""))
                .put("toolCallId", request.optString("toolCallId", ""))
                .put("responseId", request.optString("responseId", ""));
            decorateNativeCameraLanguageResult(result, request);
            source.sendJson(result);
        } catch (Exception error) {
            Log.w(TAG, "Could not send native camera scene result", error);
        }
    }

    private void sendNativeCameraControlResult(RealtimeLane source, JSONObject request, JSONObject result) {
        String requestId = clean(request.optString("requestId", ""), 180);
        // The cleaned id is used for the lookup, and finding it consumes the flag. A cancelled
        // request therefore drops exactly one reply. An empty id never matches.
        if (!requestId.isEmpty() && cancelledCameraRequestIds.remove(requestId)) return;
        try {
            result.put("type", "ozzz.relay.camera_control_result")
                .put("requestId", request.optString("requestId", ""))
                .put("toolCallId", request.optString("toolCallId", ""))
                .put("responseId", request.optString("responseId", ""));
            decorateNativeCameraLanguageResult(result, request);
            source.sendJson(result);
        } catch (Exception error) {
            Log.w(TAG, "Could not send native camera control result", error);
        }
    }

    private void sendNativeCameraError(RealtimeLane source, JSONObject request, boolean controlResult, String message) {
        String requestId = clean(request.optString("requestId", ""), 180);
        if (!requestId.isEmpty() && cancelledCameraRequestIds.remove(requestId)) return;
        try {
            JSONObject error = new JSONObject()
                .put("type", controlResult ? "ozzz.relay.camera_control_result" : "ozzz.relay.camera_scene_result")
                .put("requestId", request.optString("requestId", ""))
                .put("toolCallId", request.optString("toolCallId", ""))
                .put("responseId", request.optString("responseId", ""))
                .put("ok", false)
                .put("error", clean(message == null || message.trim().isEmpty() ? "The background camera request failed." : message, 500));
            decorateNativeCameraLanguageResult(error, request);
            source.sendJson(error);
        } catch (Exception sendError) {
            Log.w(TAG, "Could not send native camera error", sendError);
        }
    }

    private void decorateNativeCameraLanguageResult(JSONObject result, JSONObject request) throws Exception {
        JSONObject assignment = request.optJSONObject("languageAssignment");
        // The assignment is copied, so the result never shares a JSON object with the request. An
        // absent assignment becomes an empty object.
        result.put("logicalTurnId", immutableCameraLogicalTurnId(request))
            .put("targetLanguage", immutableCameraTargetLanguage(request))
            .put("languageAssignment", assignment == null ? new JSONObject() : new JSONObject(assignment.toString()));
    }

    private static String audioDeviceTypeName(int type) {
        // Maps the listed AudioDeviceInfo types to fixed lowercase names.
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "builtin_speaker";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "builtin_earpiece";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "wired_headphones";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "wired_headset";
            case AudioDeviceInfo.TYPE_USB_DEVICE: return "usb_device";
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "usb_headset";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "bluetooth_a2dp";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "bluetooth_sco";
            // Unlisted types keep their numeric value. For example, 99 yields
            // "android_audio_device_99".
            default: return "android_audio_device_" + type;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null rejects every bind request.
        return null;
    }

    /**
     * One relay connection per lane. socket is the only current connection, and callbacks for any
     * other socket are ignored. closing never resets once set. relayReady becomes true only after
     * the relay's ready event, and audio is buffered until then.
     */
    final class RealtimeLane extends WebSocketListener {
        final String name;
        final String relayUrl;
        final String ticket;
        final String model;
        final String appendEventType;
        final boolean playbackEnabled;
        /**
         * Guarded by the lane monitor together with pendingAudioPcmBytes, which holds the summed
         * decoded size of these chunks.
         */
        final ArrayDeque<String> pendingAudio = new ArrayDeque<>();
        /**
         * Item ids that already got a response_create on this lane; trimmed to a single id once it
         * passes 100 entries.
         */
        final Set<String> responseRequestedItemIds = new HashSet<>();
        WebSocket socket;
        volatile boolean relayReady;
        volatile boolean closing;
        /**
         * Set from the voice relay's ready event and reset to 0 on every connect and close.
         */
        volatile int playbackSettlementProtocolVersion;
        boolean reconnectScheduled;
        /**
         * Drives the backoff exponent in scheduleReconnect; reset to 0 only after a ready flush
         * succeeds.
         */
        int reconnectAttempt;
        long pendingAudioPcmBytes;

        RealtimeLane(
            String name,
            String relayUrl,
            String ticket,
            String model,
            String appendEventType,
            boolean playbackEnabled) {
            this.name = name;
            this.relayUrl = relayUrl;
            this.ticket = ticket;
            this.model = model;
            this.appendEventType = appendEventType;
            this.playbackEnabled = playbackEnabled;
        }

        /**
         * Clearing reconnectScheduled first lets a later failure schedule again even when this
         * call returns early. newWebSocket returns at once, and this lane later receives the
         * socket's callbacks as its listener.
         */
        synchronized void connect() {
            reconnectScheduled = false;
            if (!running.get() || closing || socket != null) return;
            String url = websocketUrl(relayUrl);
            Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "OzzzAndroidNativeRealtime/" + BuildConfig.VERSION_NAME)
                .header("Authorization", "Bearer " + ticket)
                .build();
            socket = httpClient.newWebSocket(request, this);
            // Stays false until onMessage sees ozzz.relay.ready, so sendAudio queues chunks in the
            // meantime.
            relayReady = false;
            playbackSettlementProtocolVersion = 0;
        }

        /**
         * A ready socket gets the chunk directly. Otherwise the chunk is queued. A refused send
         * also detaches the socket and triggers a reconnect.
         */
        void sendAudio(String audioBase64) {
            if (audioBase64 == null || audioBase64.isEmpty()) return;
            boolean overCapacity = false;
            long pendingPcmBytes = 0;
            WebSocket failedSocket = null;
            synchronized (this) {
                if (closing) return;
                if (socket != null && relayReady) {
                    if (sendAudioNow(socket, audioBase64)) {
                        return;
                    }
                    // The refused chunk goes to the front of the queue so it is replayed before
                    // any chunks queued later.
                    overCapacity = !enqueuePendingAudioLocked(audioBase64, true);
                    pendingPcmBytes = pendingAudioPcmBytes;
                    failedSocket = detachActiveSocketLocked(socket);
                } else {
                    overCapacity = !enqueuePendingAudioLocked(audioBase64, false);
                    pendingPcmBytes = pendingAudioPcmBytes;
                }
            }
            // Cancelling and reporting happen after the lane lock is released; the lock only
            // covers the state change.
            if (failedSocket != null) {
                failedSocket.cancel();
                publishRejectedSend("audio");
            }
            // A full queue takes precedence: the queue failure is reported instead of the
            // unavailable-and-reconnect path, even when a socket was just detached.
            if (overCapacity) failRealtimeLaneAudioQueue(this, pendingPcmBytes);
            else if (failedSocket != null) {
                handleRealtimeLaneUnavailable(this, true);
                scheduleReconnect();
            }
        }

        /**
         * The caller must hold the lane monitor. A chunk whose size can't be computed (-1) is
         * refused, and so is a chunk that would exceed either cap.
         */
        private boolean enqueuePendingAudioLocked(String audioBase64, boolean front) {
            long chunkBytes = pcm16BytesInBase64(audioBase64);
            // Queue is capped at 512 chunks and 1 MiB of PCM.
            if (chunkBytes <= 0
                || pendingAudio.size() >= LANE_PENDING_AUDIO_MAX_CHUNKS
                || pendingAudioPcmBytes + chunkBytes > LANE_PENDING_AUDIO_MAX_PCM_BYTES) {
                return false;
            }
            if (front) pendingAudio.addFirst(audioBase64);
            else pendingAudio.addLast(audioBase64);
            pendingAudioPcmBytes += chunkBytes;
            return true;
        }

        /**
         * Computes the decoded size from the base64 length, which must be a positive multiple of 4
         * or -1 is returned. For example, 8 characters ending in "==" give 8/4*3-2 = 4 bytes, and
         * 12 characters with no padding give 9 bytes.
         */
        private long pcm16BytesInBase64(String value) {
            int length = value == null ? 0 : value.length();
            if (length <= 0 || (length & 3) != 0) return -1;
            int padding = 0;
            if (value.charAt(length - 1) == '=') padding++;
            if (length > 1 && value.charAt(length - 2) == '=') padding++;
            return (length / 4L) * 3L - padding;
        }

        /**
         * Returns false when OkHttp refuses the message (socket closed or its outgoing buffer
         * full) and also when building the JSON throws.
         */
        private boolean sendAudioNow(WebSocket target, String audioBase64) {
            try {
                return target.send(new JSONObject()
                    .put("type", appendEventType)
                    .put("audio", audioBase64)
                    .toString());
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * The payload is dropped without notice when no ready socket exists. Only a send refused
         * on a ready socket detaches it, so wasReady is always true here.
         */
        void sendJson(JSONObject payload) {
            if (payload == null) return;
            boolean wasReady;
            WebSocket failedSocket;
            synchronized (this) {
                WebSocket active = socket;
                if (active == null || closing || !relayReady) return;
                if (active.send(payload.toString())) return;
                wasReady = relayReady;
                failedSocket = detachActiveSocketLocked(active);
            }
            if (failedSocket != null) {
                failedSocket.cancel();
                publishRejectedSend("json");
                handleRealtimeLaneUnavailable(this, wasReady);
                scheduleReconnect();
            }
        }

        /**
         * The result depends only on the lane name, and type is not consulted: only the voice lane
         * accepts commands.
         */
        boolean acceptsCommand(String type) {
            return "voice".equals(name);
        }

        /**
         * The lane closes permanently. socket is cleared before close so that later callbacks for
         * it fail the webSocket != socket check and do nothing. Queued audio is discarded.
         */
        synchronized void close(String reason) {
            closing = true;
            relayReady = false;
            playbackSettlementProtocolVersion = 0;
            reconnectScheduled = false;
            pendingAudio.clear();
            pendingAudioPcmBytes = 0;
            WebSocket toClose = socket;
            socket = null;
            Log.i(TAG, "Closing realtime lane=" + name + " reason=" + (reason == null ? "client_stop" : reason));
            if (toClose != null) {
                // session.close is sent before the close frame, and only on lanes whose append
                // event is session.input_audio_buffer.append.
                if ("session.input_audio_buffer.append".equals(appendEventType)) {
                    try {
                        toClose.send(new JSONObject().put("type", "session.close").toString());
                    } catch (Exception ignored) {}
                }
                toClose.close(1000, reason == null ? "client_stop" : reason);
            }
        }

        @Override
        public synchronized void onOpen(WebSocket webSocket, Response response) {
            // An open for a socket that is no longer current, or on a closing lane, is closed
            // immediately.
            if (closing || webSocket != socket) {
                webSocket.close(1000, "client_stop");
                return;
            }
            relayReady = false;
            // The voice lane announces its session settings and asks for settlement protocol
            // version 1, which onMessage later requires in the ready event.
            if ("voice".equals(name)) {
                try {
                    JSONObject session = new JSONObject(
                        lastSessionJson != null && !lastSessionJson.isEmpty() ? lastSessionJson : "{}");
                    boolean sent = webSocket.send(new JSONObject()
                        .put("type", "ozzz.relay.session_update")
                        .put("targetLanguage", session.optString("targetLanguage", ""))
                        .put("nativeLanguage", session.optString("nativeLanguage", ""))
                        .put("practiceLanguage", session.optString("practiceLanguage", ""))
                        .put("practiceLanguageEnabled", session.optBoolean("practiceLanguageEnabled", true))
                        .put(
                            "translingualUtteranceEnabled",
                            session.optBoolean("translingualUtteranceEnabled", false))
                        .put("responseLevel", session.optString("responseLevel", ""))
                        .put("playbackSettlementProtocolVersion", PLAYBACK_SETTLEMENT_PROTOCOL_VERSION)
                        .put("analyticsAccessKind", session.optString("analyticsAccessKind", ""))
                        .put("analyticsAccessReason", session.optString("analyticsAccessReason", ""))
                        .put(
                            "analyticsSyntheticAccess",
                            session.optBoolean("analyticsSyntheticAccess", false))
                        .put("analyticsTestAccess", session.optBoolean("analyticsTestAccess", false))
                        .toString());
                    if (!sent) throw new IllegalStateException("Native playback capability handshake was rejected.");
                } catch (Exception error) {
                    Log.e(TAG, "Could not send native playback capability handshake", error);
                    webSocket.cancel();
                    // scheduleReconnect returns early while socket is set, so the socket is
                    // cleared first. The call reenters this lane's monitor, which Java allows.
                    socket = null;
                    scheduleReconnect();
                    return;
                }
            }
            // The lane's open event is published even though relayReady is still false.
            JSONObject payload = relayControlEvent("ozzz.native.lane.open");
            publishRelayEvent(name, payload);
        }

        synchronized boolean isRelayReady() {
            return relayReady && socket != null && !closing;
        }

        synchronized int pendingAudioChunkCount() {
            return pendingAudio.size();
        }

        synchronized long pendingAudioPcmByteCount() {
            return pendingAudioPcmBytes;
        }

        private synchronized boolean isActiveSocket(WebSocket webSocket) {
            return !closing && webSocket != null && webSocket == socket;
        }

        /**
         * The caller must hold the lane monitor. The method returns null unless webSocket is still
         * current, so when several paths race on one socket, only the first one cancels it,
         * reports it and reconnects.
         */
        private WebSocket detachActiveSocketLocked(WebSocket webSocket) {
            if (webSocket == null || webSocket != socket) return null;
            socket = null;
            relayReady = false;
            return webSocket;
        }

        /**
         * relayReady is set before the flush, and sendAudio blocks on the monitor meanwhile, so
         * queued chunks go out ahead of new ones. Each chunk is removed only after its send
         * succeeds, so a failing chunk stays at the front for the next connection.
         */
        private void acceptRelayReady(WebSocket webSocket) {
            WebSocket failedSocket = null;
            boolean shouldNotify = false;
            synchronized (this) {
                if (closing || webSocket != socket) return;
                relayReady = true;
                shouldNotify = true;
                while (!pendingAudio.isEmpty()) {
                    String buffered = pendingAudio.peekFirst();
                    if (!sendAudioNow(webSocket, buffered)) {
                        failedSocket = detachActiveSocketLocked(webSocket);
                        shouldNotify = false;
                        break;
                    }
                    pendingAudio.removeFirst();
                    pendingAudioPcmBytes = Math.max(0, pendingAudioPcmBytes - pcm16BytesInBase64(buffered));
                }
                if (failedSocket == null) reconnectAttempt = 0;
            }
            if (failedSocket != null) {
                failedSocket.cancel();
                publishRejectedSend("ready_flush");
                // The lane never counted as ready to listeners, so wasReady is passed as false and
                // the ready notification is skipped.
                handleRealtimeLaneUnavailable(this, false);
                scheduleReconnect();
            } else if (shouldNotify) {
                handleRealtimeLaneReady(this);
            }
        }

        /**
         * The socket stays attached but is no longer ready, so new audio queues until the next
         * ready event triggers a flush.
         */
        private void markRelayUpstreamReconnecting(WebSocket webSocket) {
            boolean wasReady;
            synchronized (this) {
                if (closing || webSocket != socket) return;
                wasReady = relayReady;
                relayReady = false;
            }
            handleRealtimeLaneUnavailable(this, wasReady);
        }

        private void publishRejectedSend(String kind) {
            JSONObject payload = relayControlEvent("ozzz.native.lane.send_rejected");
            try {
                payload.put("sendKind", kind == null ? "" : kind);
            } catch (Exception ignored) {}
            publishRelayEvent(name, payload);
        }

        /**
         * Handling order matters: version check, readiness loss, language binding, playback,
         * artifacts, camera, response request, playback routing, publish, and the ready flush
         * last.
         */
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (!isActiveSocket(webSocket)) return;
            try {
                JSONObject event = new JSONObject(text);
                String type = event.optString("type", "");
                if ("voice".equals(name) && "ozzz.relay.ready".equals(type)) {
                    JSONObject settlement = event.optJSONObject("playbackSettlement");
                    int version = settlement == null ? 0 : settlement.optInt("protocolVersion", 0);
                    // A missing or different settlement version closes the socket with 1002 before
                    // the lane ever becomes ready.
                    if (version != PLAYBACK_SETTLEMENT_PROTOCOL_VERSION) {
                        publishState(
                            "error",
                            "playback_settlement_protocol_required",
                            "Native realtime relay did not negotiate truthful playback settlement.");
                        webSocket.close(1002, "playback_settlement_protocol_required");
                        return;
                    }
                    playbackSettlementProtocolVersion = version;
                }
                if ("ozzz.relay.upstream_reconnecting".equals(type) || "ozzz.relay.error".equals(type)) {
                    markRelayUpstreamReconnecting(webSocket);
                }
                // When binding fails, the event is dropped entirely: it is neither played nor
                // published.
                if (!bindRelayLanguageAssignment(this, event)) return;
                boolean playbackObserved = observeRealtimePlaybackBinding(this, event);
                // A failed playback binding interrupts this lane's current output, and playback
                // routing below is skipped.
                if (!playbackObserved) {
                    NativePcmPlayback invalidPlayback = pcmPlayback;
                    if (invalidPlayback != null) {
                        invalidPlayback.interruptLane(name, "playback_protocol_invalid");
                    }
                }
                NativeRealtimeArtifactStore artifactStore = realtimeArtifactStore;
                if (artifactStore != null && !closing) {
                    artifactStore.observe(name, event);
                }
                if (closing) return;
                // Camera events consumed here are not played or published.
                if (handleNativeCameraRelayEvent(this, event)) return;
                if ("voice".equals(name)
                    && !clientResponseDispatch
                    && ("input_audio_buffer.speech_stopped".equals(type)
                        || "input_audio_buffer.committed".equals(type))) {
                    String itemId = event.optString("item_id", "").trim();
                    // The set keeps speech_stopped and committed events for the same item from
                    // triggering two requests. The id is recorded before sendJson, which skips
                    // sending when the lane isn't ready, so that item gets no request later.
                    if (!itemId.isEmpty() && responseRequestedItemIds.add(itemId)) {
                        // At 101 entries the set is cleared and only the current id is kept.
                        if (responseRequestedItemIds.size() > 100) {
                            responseRequestedItemIds.clear();
                            responseRequestedItemIds.add(itemId);
                        }
                        JSONObject session = new JSONObject(
                            lastSessionJson != null && !lastSessionJson.isEmpty() ? lastSessionJson : "{}");
                        JSONObject responseRequest = copyRealtimeTurnIdentity(
                            event,
                            new JSONObject()
                                .put("type", "ozzz.relay.response_create")
                                .put("targetLanguage", session.optString("targetLanguage", ""))
                                .put("nativeLanguage", session.optString("nativeLanguage", ""))
                                .put("practiceLanguage", session.optString("practiceLanguage", ""))
                                .put(
                                    "practiceLanguageEnabled",
                                    session.optBoolean("practiceLanguageEnabled", true))
                                .put(
                                    "translingualUtteranceEnabled",
                                    session.optBoolean("translingualUtteranceEnabled", false))
                                .put("responseLevel", session.optString("responseLevel", "")),
                            itemId);
                        sendJson(responseRequest);
                    }
                }
                // outputId keys begin, complete and interrupt calls, so all deltas of one output
                // go to the same playback stream.
                if (playbackEnabled && playbackObserved) {
                    NativePcmPlayback currentPlayback = pcmPlayback;
                    String outputId = playbackOutputId(event);
                    if (currentPlayback != null && "response.created".equals(type)) {
                        currentPlayback.begin(name, outputId);
                    }
                    if ("response.output_audio.delta".equals(type)
                        || "response.audio.delta".equals(type)
                        || "session.output_audio.delta".equals(type)) {
                        playPcm16Base64(
                            name,
                            outputId,
                            event.optString("delta", event.optString("audio", "")));
                    } else if ("session.output_audio.done".equals(type)
                        || "session.output_audio.completed".equals(type)) {
                        if (currentPlayback != null) currentPlayback.complete(name, outputId);
                    } else if ("response.done".equals(type)) {
                        // A response.done that did not complete successfully interrupts playback
                        // instead of completing it.
                        if (currentPlayback != null && responseCompletedSuccessfully(event)) {
                            currentPlayback.complete(name, outputId);
                        } else if (currentPlayback != null) {
                            currentPlayback.interruptLane(name, "response_not_completed");
                        }
                    } else if ("response.cancelled".equals(type)
                        || "response.canceled".equals(type)
                        || "response.failed".equals(type)
                        || "output_audio_buffer.cleared".equals(type)
                        || "input_audio_buffer.speech_started".equals(type)) {
                        if (currentPlayback != null) currentPlayback.interruptLane(name, type);
                    }
                }
                // Every event that got this far is published, including relay errors, before the
                // error state is set.
                publishRelayEvent(name, event);
                if ("voice".equals(name) && responseTerminalEvent(type)) {
                    forgetResponseLanguageAssignment(relayResponseId(event));
                }
                // The ready event is published before the flush and handleRealtimeLaneReady, so
                // listeners see it first.
                if ("ozzz.relay.ready".equals(type)) {
                    acceptRelayReady(webSocket);
                } else if ("ozzz.relay.error".equals(type)) {
                    String error = event.optString("error", "Native realtime relay failed.");
                    publishState("error", "relay_error", error);
                }
            } catch (Exception error) {
                Log.w(TAG, "Invalid native realtime relay message", error);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            boolean wasReady = false;
            synchronized (this) {
                if (closing || webSocket != socket) return;
                wasReady = relayReady;
                detachActiveSocketLocked(webSocket);
            }
            Log.w(TAG, "Realtime lane=" + name + " peer closing code=" + code
                + " reason=" + (reason == null ? "" : reason));
            handleRealtimeLaneUnavailable(this, wasReady);
            // A close frame without a status code arrives as 1005, which may not be sent back.
            webSocket.close(code == 1005 ? 1000 : code, reason == null ? "" : reason);
            if (running.get() && !closing) scheduleReconnect();
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            boolean wasReady = false;
            synchronized (this) {
                if (closing || webSocket != socket) return;
                wasReady = relayReady;
                detachActiveSocketLocked(webSocket);
            }
            Log.w(TAG, "Realtime lane=" + name + " closed code=" + code + " reason=" + (reason == null ? "" : reason));
            // Only a lane that plays audio interrupts playback.
            if (playbackEnabled && pcmPlayback != null) pcmPlayback.interruptLane(name, "lane_closed");
            JSONObject payload = relayControlEvent("ozzz.native.lane.closed");
            try {
                payload.put("code", code).put("reason", reason == null ? "" : reason);
            } catch (Exception ignored) {}
            publishRelayEvent(name, payload);
            if (running.get() && !closing) {
                handleRealtimeLaneUnavailable(this, wasReady);
                scheduleReconnect();
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
            boolean wasReady = false;
            synchronized (this) {
                if (closing || webSocket != socket) return;
                wasReady = relayReady;
                detachActiveSocketLocked(webSocket);
            }
            Log.e(TAG, "Realtime lane=" + name
                + " failed responseCode=" + (response == null ? "none" : response.code()), throwable);
            if (playbackEnabled && pcmPlayback != null) pcmPlayback.interruptLane(name, "lane_failed");
            JSONObject payload = relayControlEvent("ozzz.native.lane.error");
            try {
                payload.put("message", throwable == null ? "Native realtime lane failed." : throwable.getMessage());
            } catch (Exception ignored) {}
            publishRelayEvent(name, payload);
            if (running.get() && !closing) {
                // A 4xx during the upgrade of a socket that never became ready ends the lane
                // without a reconnect: a 401 goes to failRealtimeLaneUpgrade. A 503 or a null
                // response reconnects.
                if (!wasReady && isTerminalUpgradeFailure(response)) {
                    failRealtimeLaneUpgrade(
                        this,
                        response == null ? 0 : response.code(),
                        throwable);
                    return;
                }
                handleRealtimeLaneUnavailable(this, wasReady);
                scheduleReconnect();
            }
        }

        private boolean isTerminalUpgradeFailure(Response response) {
            if (response == null) return false;
            int status = response.code();
            return status >= 400 && status < 500;
        }

        /**
         * If building the JSON fails, an empty object is returned so callers can still attach
         * fields and publish it.
         */
        private JSONObject relayControlEvent(String type) {
            try {
                return new JSONObject()
                    .put("type", type)
                    .put("lane", name)
                    .put("model", model == null ? "" : model)
                    .put("realtimeSessionId", realtimeSessionId)
                    .put("mode", mode)
                    .put("native", true);
            } catch (Exception ignored) {
                return new JSONObject();
            }
        }

        /**
         * Runs only when no socket exists and no reconnect is pending. The delay is 750 ms ×
         * 2^attempt with the exponent capped at 5: attempts 0 to 4 wait 750, 1500, 3000, 6000 and
         * 12000 ms, and from attempt 5 on the wait is min(24000, 15000) = 15000 ms.
         */
        private void scheduleReconnect() {
            long delay;
            synchronized (this) {
                if (closing || !running.get() || socket != null || reconnectScheduled) return;
                reconnectScheduled = true;
                int exponent = Math.min(5, reconnectAttempt++);
                delay = Math.min(15_000L, 750L * (1L << exponent));
            }
            // connect clears reconnectScheduled when it runs, allowing the next schedule.
            mainHandler.postDelayed(this::connect, delay);
        }
    }

    private static final class AndroidPlaybackSink implements NativePcmPlayback.Sink {
        private final AtomicBoolean released = new AtomicBoolean(false);
        private final AudioTrack track;
        private final int capacityBytes;

        AndroidPlaybackSink(AudioTrack track, int capacityBytes) {
            this.track = track;
            this.capacityBytes = capacityBytes;
        }

        @Override public int capacityBytes() { return capacityBytes; }

        @Override
        public int write(byte[] data, int offset, int length) {
            // After release, write returns ERROR_INVALID_OPERATION and queries return 0 or an
            // empty string, so nothing touches the freed track.
            if (released.get()) return AudioTrack.ERROR_INVALID_OPERATION;
            return track.write(data, offset, length, AudioTrack.WRITE_BLOCKING);
        }

        @Override
        public void play() {
            if (!released.get()) track.play();
        }

        @Override
        public long playbackHeadFrames() {
            if (released.get()) return 0L;
            try {
                // The head position is a 32-bit counter that can wrap; reading it unsigned keeps
                // it non-negative, so -1 becomes 4294967295.
                return Integer.toUnsignedLong(track.getPlaybackHeadPosition());
            } catch (RuntimeException error) {
                return 0L;
            }
        }

        @Override
        public int underrunCount() {
            if (released.get()) return 0;
            try {
                return track.getUnderrunCount();
            } catch (RuntimeException error) {
                return 0;
            }
        }

        @Override
        public String routedDevice() {
            if (released.get()) return "";
            try {
                AudioDeviceInfo device = track.getRoutedDevice();
                return device != null ? audioDeviceTypeName(device.getType()) : "";
            } catch (RuntimeException error) {
                return "";
            }
        }

        @Override
        public void abort() {
            // Pauses and flushes but keeps the track allocated, unlike release.
            if (released.get()) return;
            try {
                if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) track.pause();
            } catch (RuntimeException ignored) { }
            try { track.flush(); } catch (RuntimeException ignored) { }
        }

        @Override
        public void release() {
            // compareAndSet lets exactly one caller run the teardown; repeated or concurrent calls
            // return at once.
            if (!released.compareAndSet(false, true)) return;
            try {
                if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) track.pause();
                track.flush();
            } catch (RuntimeException ignored) {
                // Releasing the handle below is the required cleanup path.
            }
            track.release();
        }
    }

    /**
     * Uploads the first captured frame, then uploads the recorded clip snapshot
     * once both the frame result and the snapshot are ready.
     */
    private final class NativeStagedCameraCapture {
        private final RealtimeLane lane;
        private final JSONObject event;
        private final String requestId;
        private final long startedAtMs = SystemClock.elapsedRealtime();
        /**
         * These flags are touched only inside synchronized methods, which keeps the two callbacks
         * and the upload worker consistent.
         */
        private boolean initialFinished;
        private boolean snapshotFinished;
        private boolean initialQueued;
        private boolean captureQueued;
        private boolean cancelled;
        private JSONObject initialResult;
        private NativeCameraBuffer.Snapshot snapshot;
        private String snapshotError = "";

        NativeStagedCameraCapture(RealtimeLane lane, JSONObject event) {
            this.lane = lane;
            this.event = event;
            // Falls back to a time-based id when the event has none, then passes the id through
            // clean with a limit of 180.
            this.requestId = clean(event.optString(
                    "requestId",
                    "camera-native-" + System.currentTimeMillis()
            ), 180);
        }

        synchronized void onPhoto(NativeCameraBuffer.Photo photo, String error) {
            if (cancelled) {
                // No upload will take this late photo after cancellation, so its file is deleted
                // here.
                if (photo != null) photo.file.delete();
                return;
            }
            // A missing photo still finishes the first stage, with an error result, so the clip
            // stage can go ahead once the snapshot arrives.
            if (photo == null) {
                initialResult = cameraSceneErrorResult(
                        error,
                        "The camera could not capture the first frame."
                );
                initialFinished = true;
                maybeQueueCapture();
                return;
            }
            // Only the first photo is uploaded; a later one is deleted, because each upload
            // deletes the file it was given.
            if (initialQueued) {
                photo.file.delete();
                return;
            }
            initialQueued = true;
            cameraUploadExecutor.execute(() -> uploadInitial(photo));
        }

        synchronized void onSnapshot(NativeCameraBuffer.Snapshot capturedSnapshot,
                                     String capturedError) {
            if (cancelled) {
                if (capturedSnapshot != null) {
                    mainHandler.post(() -> {
                        if (cameraBuffer != null) cameraBuffer.releaseSnapshot(capturedSnapshot);
                    });
                }
                return;
            }
            snapshot = capturedSnapshot;
            snapshotError = clean(capturedError, 500);
            snapshotFinished = true;
            maybeQueueCapture();
        }

        private synchronized void finishInitial(JSONObject result) {
            initialResult = result;
            initialFinished = true;
            maybeQueueCapture();
        }

        private synchronized void maybeQueueCapture() {
            // Both stages call this, so it acts only when the second of them finishes, and
            // captureQueued stops a second queueing. If the snapshot arrives first, the call
            // returns here because initialFinished is false, and the later finishInitial call
            // queues the upload.
            if (cancelled || captureQueued || !initialFinished || !snapshotFinished) return;
            captureQueued = true;
            NativeCameraBuffer.Snapshot readySnapshot = snapshot;
            String readySnapshotError = snapshotError;
            // A fallback error result stands in when no first-stage result was recorded, so
            // additiveContext is never null below.
            JSONObject additiveContext = initialResult != null
                    ? initialResult
                    : cameraSceneErrorResult("", "The first camera frame was unavailable.");
            if (readySnapshot == null) {
                // uploadInitial already sent any ok first result, so a failed one is sent here to
                // give the lane one answer when there is no clip.
                if (!cameraSceneResultOk(additiveContext)) {
                    sendNativeCameraSceneResult(
                            lane,
                            event,
                            additiveContext,
                            "ozzz.relay.camera_scene_result"
                    );
                }
                if (!readySnapshotError.isEmpty()) {
                    Log.w(TAG, "Native staged camera video was unavailable: "
                            + readySnapshotError);
                }
                return;
            }
            cameraUploadExecutor.execute(() ->
                    uploadCaptureAndAnalyze(readySnapshot, additiveContext)
            );
        }

        private void uploadInitial(NativeCameraBuffer.Photo photo) {
            JSONObject initial = null;
            try {
                String frameCaptureId = nativeCameraCaptureIdentity(requestId);
                NativeCameraSceneFormSnapshot form = snapshotCameraSceneForm(
                        event,
                        0L,
                        true,
                        "initial"
                );
                // A builder callback goes to executeCameraSceneHttp so that each attempt's form
                // carries the captureId generated for it.
                initial = executeCameraSceneHttp(
                        requestId,
                        frameCaptureId,
                        "captureId",
                        generatedCaptureId -> {
                            MultipartBody.Builder builder = form.newForm(generatedCaptureId);
                            builder.addFormDataPart("photoCaptureMethod", "native_image_capture");
                            builder.addFormDataPart(
                                    "photo",
                                    photo.file.getName(),
                                    RequestBody.create(photo.file, MediaType.parse("image/jpeg"))
                            );
                            return builder.build();
                        },
                        "/api/camera-scene"
                );
                // A null result cancels the later stages and skips finishInitial, so no clip
                // upload can be queued; the finally block still deletes the photo.
                if (initial == null) {
                    cancelPendingStages();
                    return;
                }
                initial.put("nativeStage", "initial")
                        .put("nativeStageElapsedMs",
                                SystemClock.elapsedRealtime() - startedAtMs);
                // Only an ok first result is published and sent now; a failed one is held as
                // initialResult, which maybeQueueCapture may send or the clip result may replace.
                if (cameraSceneResultOk(initial)) {
                    publishNativeCameraStage(requestId, initial);
                    sendNativeCameraSceneResult(
                            lane,
                            event,
                            initial,
                            "ozzz.relay.camera_scene_result"
                    );
                }
            } catch (Exception error) {
                // Any failure, including a JSONException from put, becomes an error result, so
                // finishInitial still runs and the clip stage is not blocked.
                initial = cameraSceneErrorResult(
                        error.getMessage(),
                        "The first camera frame could not be inspected."
                );
            } finally {
                // Runs on every path, including the early return above, so the photo file never
                // outlives its upload.
                photo.file.delete();
            }
            finishInitial(initial);
        }

        private synchronized void cancelPendingStages() {
            // Later callbacks see this flag, and a snapshot already held is handed back; one that
            // arrives afterwards is released by onSnapshot.
            cancelled = true;
            NativeCameraBuffer.Snapshot pendingSnapshot = snapshot;
            snapshot = null;
            if (pendingSnapshot != null) {
                mainHandler.post(() -> {
                    if (cameraBuffer != null) cameraBuffer.releaseSnapshot(pendingSnapshot);
                });
            }
        }

        private void uploadCaptureAndAnalyze(NativeCameraBuffer.Snapshot capturedSnapshot,
                                             JSONObject additiveContext) {
            try {
                // A cancelled request skips the upload here, and the finally block still releases
                // the snapshot.
                if (cancelledCameraRequestIds.remove(requestId)) return;
                // Only the first segment is uploaded; an empty segment list throws here and is
                // handled by the catch block.
                NativeCameraBuffer.Segment segment = capturedSnapshot.segments.get(0);
                String clipIdentity = nativeCameraCaptureIdentity(requestId);
                NativeCameraSceneFormSnapshot form = snapshotCameraSceneForm(
                        event,
                        capturedSnapshot.availableDurationMs,
                        false,
                        "capture"
                );
                JSONObject captured = executeCameraSceneHttp(
                        requestId,
                        clipIdentity,
                        "captureId",
                        generatedCaptureId -> {
                            MultipartBody.Builder builder =
                                    form.newForm(generatedCaptureId);
                            builder.addFormDataPart(
                                    "clip",
                                    segment.file.getName(),
                                    RequestBody.create(segment.file, MediaType.parse("video/mp4"))
                            );
                            return builder.build();
                        },
                        "/api/camera-scene"
                );
                if (captured == null) return;
                captured.put("nativeStage", "capture")
                        .put("nativeStageElapsedMs",
                                SystemClock.elapsedRealtime() - startedAtMs);
                // If the first stage succeeded, the lane already has its answer and a failed clip
                // is dropped; otherwise the clip's own result is sent.
                if (!cameraSceneResultOk(captured)) {
                    if (!cameraSceneResultOk(additiveContext)) {
                        sendNativeCameraSceneResult(
                                lane,
                                event,
                                captured,
                                "ozzz.relay.camera_scene_result"
                        );
                    }
                    return;
                }

                publishNativeCameraStage(requestId, captured);
                String frameMessageId = clean(
                        captured.optString("captureMessageId", ""),
                        180
                );
                // The full analysis needs the frame message id from the clip upload; without it
                // the work stops, and an error is sent only if the lane has no answer yet.
                if (frameMessageId.isEmpty()) {
                    if (!cameraSceneResultOk(additiveContext)) {
                        sendNativeCameraError(
                                lane,
                                event,
                                false,
                                "The recorded camera video was saved without a frame reference."
                        );
                    }
                    return;
                }
                JSONObject additive = executeNativeCameraFullAnalysis(
                        event,
                        requestId,
                        frameMessageId,
                        additiveContext
                );
                if (additive == null) return;
                // "additive" marks a result added to a first result already sent; "complete" marks
                // the first successful answer for the request.
                additive.put("nativeStage", cameraSceneResultOk(additiveContext)
                        ? "additive"
                        : "complete")
                        .put("nativeStageElapsedMs",
                                SystemClock.elapsedRealtime() - startedAtMs);
                publishNativeCameraStage(requestId, additive);
                // After a failed first stage the analysis is sent as the main result whatever its
                // status; after a successful one it goes out as an additive result only when ok
                // and its cleaned description is non-empty.
                if (!cameraSceneResultOk(additiveContext)) {
                    sendNativeCameraSceneResult(
                            lane,
                            event,
                            additive,
                            "ozzz.relay.camera_scene_result"
                    );
                } else if (cameraSceneResultOk(additive)
                        && !clean(additive.optString("description", ""), 6000).isEmpty()) {
                    sendNativeCameraSceneResult(
                            lane,
                            event,
                            additive,
                            "ozzz.relay.camera_scene_additive_result"
                    );
                }
            } catch (Exception error) {
                // Errors reach the lane only when it has no successful answer; otherwise they are
                // logged, so no error follows a result already sent.
                if (!cameraSceneResultOk(additiveContext)) {
                    sendNativeCameraError(lane, event, false, error.getMessage());
                } else {
                    Log.w(TAG, "Native full-video camera analysis failed", error);
                }
            } finally {
                // The snapshot is handed back on every exit path, including the cancelled early
                // return, with the same null check on the main thread.
                mainHandler.post(() -> {
                    if (cameraBuffer != null) cameraBuffer.releaseSnapshot(capturedSnapshot);
                });
            }
        }
    }
}

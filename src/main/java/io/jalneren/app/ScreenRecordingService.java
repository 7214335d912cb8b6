/*
 * Records the device screen through MediaProjection into an MP4 file, optionally with microphone
 * audio, app-playback audio or both, from a foreground service. Callers build intents with
 * startIntent and stopIntent. onStartCommand sends start requests to startFromIntent, which checks
 * consent and permission, parses Options, enters the foreground and creates a RecorderSession. The
 * session feeds a virtual display into an AVC surface encoder and mixes PCM from AudioRecord
 * sources into an AAC encoder; both encoder threads write to one MediaMuxer guarded by muxerLock,
 * which starts only once every expected track is added. Every status change is stored as JSON in
 * SharedPreferences and broadcast inside the app package, so currentStateJson returns the last
 * one.
 */
package io.jalneren.app;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenRecordingService extends Service {
  private static final String TAG = "OzzzScreenRecorder";
  private static final String CHANNEL_ID = "ozzz_screen_recording";
  private static final int NOTIFICATION_ID = 1402;
  private static final String ACTION_START = "io.jalneren.app.action.START_SCREEN_RECORDING";
  private static final String ACTION_STOP = "io.jalneren.app.action.STOP_SCREEN_RECORDING";
  private static final String EXTRA_RESULT_CODE = "result_code";
  private static final String EXTRA_RESULT_DATA = "result_data";
  private static final String EXTRA_OPTIONS_JSON = "options_json";
  private static final String EXTRA_STOP_REASON = "stop_reason";
  public static final String ACTION_STATUS = "io.jalneren.app.SCREEN_RECORDING_STATUS";
  public static final String EXTRA_STATUS_JSON = "status_json";
  private static final String PREFS = "ozzz_screen_recording";
  private static final String KEY_STATE_JSON = "state_json";

  /**
   * Main-thread handler on which the MediaProjection stop callback is delivered.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Current recording, or null. It is set in startFromIntent and cleared by finishStop, but only
   * while it still points at that same session, or on a failed start.
   */
  private RecorderSession activeSession;

  /**
   * The result code and data are the outcome of the screen-capture consent request;
   * startFromIntent rejects anything but RESULT_OK with non-null data. Null options become "{}".
   */
  public static Intent startIntent(Context context, int resultCode, Intent resultData, String optionsJson) {
    return new Intent(context, ScreenRecordingService.class)
      .setAction(ACTION_START)
      .putExtra(EXTRA_RESULT_CODE, resultCode)
      .putExtra(EXTRA_RESULT_DATA, resultData)
      .putExtra(EXTRA_OPTIONS_JSON, optionsJson == null ? "{}" : optionsJson);
  }

  /**
   * A null reason becomes "bridge", the same default used by stopActiveSession and requestStop.
   */
  public static Intent stopIntent(Context context, String reason) {
    return new Intent(context, ScreenRecordingService.class)
      .setAction(ACTION_STOP)
      .putExtra(EXTRA_STOP_REASON, reason == null ? "bridge" : reason);
  }

  /**
   * Returns the last published status, or a freshly built idle state when none is stored. The idle
   * default is built on every call, because Java evaluates the argument before getString runs.
   */
  public static String currentStateJson(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    return prefs.getString(KEY_STATE_JSON, idleStateJson(context));
  }

  /**
   * The feature description is fixed except for one field: whether RECORD_AUDIO is currently
   * granted. Any JSON failure yields the minimal unsupported answer instead.
   */
  public static String capabilitiesJson(Context context) {
    try {
      boolean microphonePermissionGranted = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
      return new JSONObject()
        .put("supported", true)
        .put("requiresConsent", true)
        .put("foregroundService", true)
        .put("mp4", true)
        .put("screen", new JSONObject()
          .put("source", "MediaProjection")
          .put("minSdk", 21))
        .put("audio", new JSONObject()
          .put("defaultMode", "mic")
          .put("modes", new JSONArray().put("none").put("mic").put("app").put("mic_app"))
          .put("microphone", new JSONObject()
            .put("supported", true)
            .put("permissionGranted", microphonePermissionGranted)
            .put("source", "AudioRecord MIC"))
          .put("appPlayback", new JSONObject()
            .put("supported", true)
            .put("minSdk", 29)
            .put("source", "AudioPlaybackCaptureConfiguration")
            .put("requiresMediaProjection", true)
            .put("requiresPlaybackCaptureOptIn", true)
            .put("manifestOptIn", true)
            .put("capturedUsages", new JSONArray().put("USAGE_MEDIA").put("USAGE_GAME").put("USAGE_UNKNOWN"))))
        .toString();
    } catch (Exception err) {
      return "{\"supported\":false}";
    }
  }

  /**
   * Lets callers decide whether to ask for RECORD_AUDIO before starting. The mode is normalised as
   * Options.from does, so {} gives "mic" and returns true, and "mic_app" also matches. Unparseable
   * JSON returns true, so permission is requested rather than skipped.
   */
  public static boolean optionsRequireMicrophone(String optionsJson) {
    try {
      JSONObject json = new JSONObject(optionsJson == null || optionsJson.isEmpty() ? "{}" : optionsJson);
      String audioMode = audioModeFromOptions(json);
      return audioMode.contains("mic");
    } catch (Exception err) {
      return true;
    }
  }

  /**
   * Baseline state returned when nothing has been published yet. If building it fails, a two-field
   * fallback string is used.
   */
  private static String idleStateJson(Context context) {
    try {
      return new JSONObject()
        .put("status", "idle")
        .put("running", false)
        .put("available", true)
        .put("supported", true)
        .put("permissionNeeded", false)
        .put("recording", false)
        .put("starting", false)
        .put("stopping", false)
        .put("audioMode", "")
        .put("outputUri", "")
        .put("error", "")
        .put("capabilities", new JSONObject(capabilitiesJson(context)))
        .toString();
    } catch (Exception err) {
      return "{\"status\":\"idle\",\"running\":false}";
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    ensureNotificationChannel();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, which START_STICKY allows when the system recreates the service, falls
    // through to the last return and does nothing. A null action behaves the same.
    String action = intent == null ? "" : intent.getAction();
    if (ACTION_STOP.equals(action)) {
      stopActiveSession(intent == null ? "bridge" : intent.getStringExtra(EXTRA_STOP_REASON));
      return START_NOT_STICKY;
    }
    if (ACTION_START.equals(action)) {
      startFromIntent(intent);
      // Only start requests ask to be sticky; stop requests and unknown actions are not.
      return START_STICKY;
    }
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    // The stop itself runs on its own thread, so this returns before the session has finished
    // releasing.
    if (activeSession != null) {
      activeSession.requestStop("service_destroy");
    }
    super.onDestroy();
  }

  /**
   * The order matters. Consent is checked first, then Options are parsed, then microphone
   * permission, then the foreground is entered. getMediaProjection is called only after
   * startForeground, because the platform requires a running media-projection foreground service.
   * Any exception along the way is reported as start_failed and tears the service down.
   */
  private void startFromIntent(Intent intent) {
    // A session whose stop was already requested no longer counts, so a new recording may start
    // while the old one finishes; the old finishStop leaves the new activeSession alone.
    if (activeSession != null && activeSession.isActive()) {
      publishStatus("error", "already_recording", "Screen recording is already running.", null, null, null);
      return;
    }

    try {
      // A missing extra defaults to RESULT_CANCELED, which counts as missing consent.
      int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED);
      Intent projectionData = resultDataFrom(intent);
      if (resultCode != Activity.RESULT_OK || projectionData == null) {
        publishStatus("error", "missing_consent", "Screen recording consent was missing.", null, null, null);
        stopSelf();
        return;
      }

      // Throws on malformed JSON or an unsupported audioMode; the catch below reports this as
      // start_failed.
      Options options = Options.from(this, intent.getStringExtra(EXTRA_OPTIONS_JSON));
      // Fails before entering the foreground, so no microphone-typed foreground service is started
      // without the permission.
      if (options.usesMic() && !hasRecordAudioPermission()) {
        publishStatus("error", "microphone_permission_missing", "Microphone capture requires RECORD_AUDIO permission.", options, null, null);
        stopSelf();
        return;
      }
      startForegroundFor(options);
      publishStatus("starting", "", "Starting native screen recording.", options, null, null);

      MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
      MediaProjection mediaProjection = manager == null ? null : manager.getMediaProjection(resultCode, projectionData);
      if (mediaProjection == null) {
        throw new IllegalStateException("MediaProjection was unavailable after consent.");
      }

      activeSession = new RecorderSession(mediaProjection, options);
      activeSession.start();
    } catch (Exception err) {
      Log.e(TAG, "Could not start screen recording", err);
      // A null exception message becomes an empty "message" in publishStatus; the "error" field
      // carries the exception class name.
      publishStatus("error", "start_failed", err.getMessage(), null, null, err);
      // A session that failed to start is released here, so no later stop reports it as stopped.
      if (activeSession != null && activeSession.isActive()) {
        activeSession.releaseResources();
        activeSession = null;
      }
      // Removes the notification entered by startForegroundFor; if the failure came earlier, any
      // exception is swallowed by stopForegroundCompat.
      stopForegroundCompat();
      stopSelf();
    }
  }

  private Intent resultDataFrom(Intent intent) {
    if (intent == null) return null;
    return intent.getParcelableExtra(EXTRA_RESULT_DATA, Intent.class);
  }

  private boolean hasRecordAudioPermission() {
    return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * With no session, an idle status is published and the service stops at once. Otherwise the
   * session publishes "stopping" now and "stopped" or "error" later, from its stop thread.
   */
  private void stopActiveSession(String reason) {
    RecorderSession session = activeSession;
    if (session == null) {
      publishStatus("idle", "", "Screen recording is not running.", null, null, null);
      stopSelf();
      return;
    }
    session.requestStop(reason == null ? "bridge" : reason);
  }

  /**
   * The microphone foreground type is added only when the mic is captured. App-playback audio
   * needs just the media-projection type.
   */
  private void startForegroundFor(Options options) {
    boolean needsMicrophone = options != null && options.usesMic();
    int serviceType = needsMicrophone
      ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
      : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
    Notification notification = buildNotification("Recording Ozzz", "Screen recording is active.");
    startForeground(NOTIFICATION_ID, notification, serviceType);
  }

  /**
   * Tapping the notification brings MainActivity forward. SINGLE_TOP together with CLEAR_TOP
   * reuses an existing instance instead of stacking a new one. The pending intent is immutable.
   */
  private Notification buildNotification(String title, String text) {
    Intent openIntent = new Intent(this, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pendingIntent = PendingIntent.getActivity(
      this,
      0,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);

    builder
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(title)
      .setContentText(text)
      .setContentIntent(pendingIntent)
      .setOngoing(true)
      .setShowWhen(true);

    builder.setCategory(Notification.CATEGORY_SERVICE);

    return builder.build();
  }

  /**
   * Called from onCreate before any startForeground, so the channel exists when the first
   * notification is posted. An existing channel is left as it is.
   */
  private void ensureNotificationChannel() {
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) {
      return;
    }
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "Screen recording",
      NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("Shows when Ozzz is recording the app screen.");
    manager.createNotificationChannel(channel);
  }

  /**
   * Derives the boolean flags from the status string. For example, "stopping" gives running=true,
   * recording=false and stopping=true, while "error" gives running=false. The error field is the
   * code for error statuses and is then replaced by the exception's simple class name when a
   * Throwable is passed, e.g. code "start_failed" with error "IllegalStateException". If building
   * the JSON fails, the failure is only logged and nothing is stored or broadcast.
   */
  private void publishStatus(
    String status,
    String code,
    String message,
    Options options,
    File outputFile,
    Throwable error
  ) {
    try {
      JSONObject json = new JSONObject()
        .put("status", status == null || status.isEmpty() ? "idle" : status)
        .put("running", "starting".equals(status) || "running".equals(status) || "stopping".equals(status))
        .put("available", true)
        .put("supported", true)
        .put("permissionNeeded", "permission_required".equals(status))
        .put("recording", "running".equals(status))
        .put("starting", "starting".equals(status))
        .put("stopping", "stopping".equals(status))
        .put("code", code == null ? "" : code)
        .put("message", message == null ? "" : message)
        .put("error", "error".equals(status) && code != null ? code : "")
        .put("updatedAt", System.currentTimeMillis())
        .put("capabilities", new JSONObject(capabilitiesJson(this)));

      if (options != null) {
        json
          .put("audioMode", options.audioMode)
          .put("audioModeApplied", options.audioMode)
          .put("videoWidth", options.width)
          .put("videoHeight", options.height)
          .put("frameRate", options.frameRate)
          .put("videoBitRate", options.videoBitRate)
          .put("audioBitRate", options.audioBitRate);
      }
      if (outputFile != null) {
        json
          .put("outputPath", outputFile.getAbsolutePath())
          .put("outputUri", outputFile.toURI().toString());
      }
      if (error != null) {
        json.put("error", error.getClass().getSimpleName());
      }

      publishStatusJson(json.toString());
    } catch (Exception err) {
      Log.w(TAG, "Could not publish recorder status", err);
    }
  }

  /**
   * Stores the state before broadcasting it, so a receiver that calls currentStateJson sees the
   * same value. apply updates the in-memory preferences at once and writes to disk later.
   * setPackage limits delivery to this app.
   */
  private void publishStatusJson(String statusJson) {
    String safeJson = statusJson == null || statusJson.isEmpty() ? idleStateJson(this) : statusJson;
    getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_STATE_JSON, safeJson)
      .apply();
    sendBroadcast(new Intent(ACTION_STATUS)
      .setPackage(getPackageName())
      .putExtra(EXTRA_STATUS_JSON, safeJson));
  }

  /**
   * Any runtime exception is ignored, so the caller always goes on to stopSelf.
   */
  private void stopForegroundCompat() {
    try {
      stopForeground(STOP_FOREGROUND_REMOVE);
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * The input is normalised by trimming, lower-casing and turning hyphens into underscores, so
   * "Mic-App" becomes "mic_app", and synonyms are then mapped. Without audioMode, the booleans
   * decide: microphone (falling back to mic, default true) and appPlayback (falling back to
   * captureAppPlayback, default false). So {"appPlayback":true} gives "mic_app". Unknown values
   * are returned unchanged, and Options.from rejects them.
   */
  private static String audioModeFromOptions(JSONObject json) {
    String value = json.optString("audioMode", "").trim().toLowerCase(Locale.US).replace('-', '_');
    if (value.isEmpty()) {
      boolean microphone = json.optBoolean("microphone", json.optBoolean("mic", true));
      boolean appPlayback = json.optBoolean("appPlayback", json.optBoolean("captureAppPlayback", false));
      if (microphone && appPlayback) return "mic_app";
      if (appPlayback) return "app";
      return microphone ? "mic" : "none";
    }
    if ("microphone".equals(value)) return "mic";
    if ("playback".equals(value) || "app_playback".equals(value)) return "app";
    if ("both".equals(value) || "mixed".equals(value) || "mic_playback".equals(value)) return "mic_app";
    return value;
  }

  /**
   * Immutable settings for one recording, built only through from(), which applies every default
   * and range.
   */
  private static final class Options {
    final int width;
    final int height;
    final int densityDpi;
    final int frameRate;
    final int videoBitRate;
    final int iFrameIntervalSeconds;
    final String audioMode;
    final int sampleRate;
    final int audioBitRate;
    final int audioSamplesPerFrame;

    private Options(
      int width,
      int height,
      int densityDpi,
      int frameRate,
      int videoBitRate,
      int iFrameIntervalSeconds,
      String audioMode,
      int sampleRate,
      int audioBitRate,
      int audioSamplesPerFrame
    ) {
      this.width = width;
      this.height = height;
      this.densityDpi = densityDpi;
      this.frameRate = frameRate;
      this.videoBitRate = videoBitRate;
      this.iFrameIntervalSeconds = iFrameIntervalSeconds;
      this.audioMode = audioMode;
      this.sampleRate = sampleRate;
      this.audioBitRate = audioBitRate;
      this.audioSamplesPerFrame = audioSamplesPerFrame;
    }

    /**
     * Sizing example: a 1080x2400 display with the default maxLongEdge of 1920 scales by 0.8 to
     * 864x1920. The default bit rate is then 864*1920*30/5 = 9,953,280, inside the 4M..14M range.
     * A maxLongEdge of 0 or less disables scaling. Explicit width and height override the display
     * size independently, so the aspect ratio can change.
     */
    static Options from(Context context, String optionsJson) throws Exception {
      JSONObject json = new JSONObject(optionsJson == null || optionsJson.isEmpty() ? "{}" : optionsJson);
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      int measuredWidth = Math.max(320, metrics.widthPixels);
      int measuredHeight = Math.max(320, metrics.heightPixels);
      int maxLongEdge = Math.max(0, json.optInt("maxLongEdge", 1920));
      int width = json.optInt("width", measuredWidth);
      int height = json.optInt("height", measuredHeight);

      if (maxLongEdge > 0) {
        int longEdge = Math.max(width, height);
        if (longEdge > maxLongEdge) {
          float scale = (float) maxLongEdge / (float) longEdge;
          width = Math.round(width * scale);
          height = Math.round(height * scale);
        }
      }
      // The 320-pixel minimum is applied after scaling, so it wins over a smaller maxLongEdge. Odd
      // values round down, e.g. 865 becomes 864.
      width = even(Math.max(320, width));
      height = even(Math.max(320, height));

      int frameRate = clamp(json.optInt("frameRate", 30), 15, 60);
      int defaultBitRate = clamp((width * height * frameRate) / 5, 4_000_000, 14_000_000);
      int videoBitRate = clamp(json.optInt("videoBitRate", defaultBitRate), 1_500_000, 24_000_000);
      int iFrameIntervalSeconds = clamp(json.optInt("iFrameIntervalSeconds", 2), 1, 10);
      String audioMode = audioModeFromOptions(json);
      if (!"none".equals(audioMode) && !"mic".equals(audioMode) && !"app".equals(audioMode) && !"mic_app".equals(audioMode)) {
        throw new IllegalArgumentException("Unsupported audioMode: " + audioMode);
      }
      int sampleRate = clamp(json.optInt("sampleRate", 44_100), 16_000, 48_000);
      int audioBitRate = clamp(json.optInt("audioBitRate", 128_000), 64_000, 256_000);
      int audioSamplesPerFrame = clamp(json.optInt("audioSamplesPerFrame", 1024), 512, 4096);

      return new Options(
        width,
        height,
        Math.max(1, metrics.densityDpi),
        frameRate,
        videoBitRate,
        iFrameIntervalSeconds,
        audioMode,
        sampleRate,
        audioBitRate,
        audioSamplesPerFrame);
    }

    /**
     * "mic_app" makes both usesMic and usesAppPlayback true; "none" is the only mode without an
     * audio track.
     */
    boolean hasAudio() {
      return !"none".equals(audioMode);
    }

    boolean usesMic() {
      return "mic".equals(audioMode) || "mic_app".equals(audioMode);
    }

    boolean usesAppPlayback() {
      return "app".equals(audioMode) || "mic_app".equals(audioMode);
    }

    /**
     * Rounds odd sizes down by one, since AVC encoders commonly require even frame dimensions.
     */
    private static int even(int value) {
      return value % 2 == 0 ? value : value - 1;
    }

    private static int clamp(int value, int min, int max) {
      return Math.max(min, Math.min(max, value));
    }
  }

  /**
   * One recording from start to release. stopRequested is set exactly once, by requestStop or
   * fail, so finishStop runs once per session on a thread of its own. The encoder threads read
   * that flag to end their loops.
   */
  private final class RecorderSession {
    private final MediaProjection mediaProjection;
    private final Options options;
    /**
     * Set once per session. It doubles as the "inactive" signal read by isActive.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Guards muxer start, sample writes, release and the track counters. Writers wait on it and
     * are woken by notifyAll when the muxer starts or is released.
     */
    private final Object muxerLock = new Object();
    /**
     * When the projection ends outside this code, for example when the user revokes it, the
     * recording is stopped with reason "projection_stopped".
     */
    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
      @Override
      public void onStop() {
        requestStop("projection_stopped");
      }
    };

    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private VirtualDisplay virtualDisplay;
    private Surface inputSurface;
    private AudioRecord micAudioRecord;
    private AudioRecord playbackAudioRecord;
    private Thread videoThread;
    private Thread audioThread;
    private MediaMuxer muxer;
    private File outputFile;
    /**
     * Written by fail from any thread; the last value assigned before finishStop reads it is
     * reported.
     */
    private Throwable sessionError;
    private boolean muxerStarted;
    private boolean muxerReleased;
    /**
     * Stays -1 until the encoder reports its output format; writeEncodedSample drops samples while
     * it is negative.
     */
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;
    /**
     * 1 for video only, 2 with audio. The muxer starts when addedTrackCount reaches this number.
     */
    private int expectedTrackCount;
    private int addedTrackCount;
    private long startedAtMs;
    /**
     * Counts PCM samples queued to the audio encoder; it is the only input to audio timestamps
     * after audioStartUs.
     */
    private long submittedAudioSamples;
    private long audioStartUs;

    RecorderSession(MediaProjection mediaProjection, Options options) {
      this.mediaProjection = mediaProjection;
      this.options = options;
    }

    boolean isActive() {
      return !stopRequested.get();
    }

    /**
     * Any exception propagates to startFromIntent, which releases whatever was created. The
     * callback is registered before createVirtualDisplay, which recent platform versions require.
     * The encoders are started before the display exists, so frames reach a running encoder.
     */
    void start() throws Exception {
      outputFile = buildOutputFile();
      muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      expectedTrackCount = options.hasAudio() ? 2 : 1;

      prepareVideoEncoder();
      if (options.hasAudio()) {
        prepareAudioEncoder();
        prepareAudioRecords();
      }

      mediaProjection.registerCallback(projectionCallback, mainHandler);
      videoEncoder.start();
      if (audioEncoder != null) {
        audioEncoder.start();
      }

      // Mirrors the screen into the video encoder's input surface at the Options size and density;
      // the codec consumes frames from that surface directly.
      virtualDisplay = mediaProjection.createVirtualDisplay(
        "OzzzScreenRecording",
        options.width,
        options.height,
        options.densityDpi,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
        inputSurface,
        null,
        null);
      if (virtualDisplay == null) {
        throw new IllegalStateException("Could not create screen recording display.");
      }

      // Reference point for durationMs in the stopped status.
      startedAtMs = SystemClock.elapsedRealtime();
      videoThread = new Thread(this::runVideoEncoder, "OzzzScreenVideoEncoder");
      videoThread.start();
      if (audioEncoder != null) {
        audioThread = new Thread(this::runAudioCapture, "OzzzScreenAudioEncoder");
        audioThread.start();
      }
      publishRunningStatus();
    }

    /**
     * The compare-and-set lets only the first caller proceed; callback, destroy and bridge
     * requests may race. The heavy work runs on a new thread because finishStop can wait up to 7 s
     * per encoder thread.
     */
    void requestStop(String reason) {
      if (!stopRequested.compareAndSet(false, true)) {
        return;
      }
      publishStatus("stopping", "", "Stopping native screen recording.", options, outputFile, null);
      new Thread(() -> finishStop(reason == null ? "bridge" : reason), "OzzzScreenRecordingStop").start();
    }

    /**
     * Audio is joined first, then video, and only afterwards are encoders and muxer released, so
     * the threads are not using codecs being torn down unless a join times out. An error recorded
     * by fail is reported instead of a normal stop.
     */
    private void finishStop(String reason) {
      joinThread(audioThread);
      joinThread(videoThread);
      releaseResources();
      if (activeSession == this) {
        activeSession = null;
      }
      long durationMs = Math.max(0, SystemClock.elapsedRealtime() - startedAtMs);
      if (sessionError != null) {
        publishStatus("error", "recording_failed", sessionError.getMessage(), options, outputFile, sessionError);
      } else {
        publishStoppedStatus(reason, durationMs);
      }
      // A recording started meanwhile keeps the service.
      if (activeSession == null) {
        stopForegroundCompat();
        stopSelf();
      }
    }

    /**
     * Input comes from a surface (COLOR_FormatSurface), so no frames are queued by hand; the
     * key-frame interval is in seconds.
     */
    private void prepareVideoEncoder() throws Exception {
      MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, options.width, options.height);
      format.setInteger(
        MediaFormat.KEY_COLOR_FORMAT,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
      format.setInteger(MediaFormat.KEY_BIT_RATE, options.videoBitRate);
      format.setInteger(MediaFormat.KEY_FRAME_RATE, options.frameRate);
      format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, options.iFrameIntervalSeconds);
      videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
      videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      inputSurface = videoEncoder.createInputSurface();
    }

    /**
     * Mono AAC-LC at the configured sample rate. The maximum input size is 2 bytes per 16-bit
     * sample, e.g. 1024 samples give 2048 bytes, exactly a full chunk from queueAudioInput.
     */
    private void prepareAudioEncoder() throws Exception {
      MediaFormat format = MediaFormat.createAudioFormat(
        MediaFormat.MIMETYPE_AUDIO_AAC,
        options.sampleRate,
        1);
      format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
      format.setInteger(MediaFormat.KEY_BIT_RATE, options.audioBitRate);
      format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, options.audioSamplesPerFrame * 2);
      audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
      audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /**
     * Both sources use the same mono 16-bit format and rate, so readMixedAudio can add samples
     * index by index. Example with 1024 samples per frame: if getMinBufferSize reported 3584, the
     * size is max(8192, 7168) = 8192. A non-positive result falls back to 4096, which 8192 still
     * exceeds.
     */
    private void prepareAudioRecords() {
      int channelMask = AudioFormat.CHANNEL_IN_MONO;
      int encoding = AudioFormat.ENCODING_PCM_16BIT;
      int minBuffer = AudioRecord.getMinBufferSize(options.sampleRate, channelMask, encoding);
      int bufferBytes = Math.max(
        options.audioSamplesPerFrame * 8,
        minBuffer <= 0 ? options.audioSamplesPerFrame * 4 : minBuffer * 2);

      if (options.usesMic()) {
        micAudioRecord = new AudioRecord(
          MediaRecorder.AudioSource.MIC,
          options.sampleRate,
          channelMask,
          encoding,
          bufferBytes);
        ensureAudioRecordInitialized(micAudioRecord, "microphone");
      }

      // Captures other apps' playback of media, game and unknown usages through the same
      // MediaProjection; this API needs SDK 29.
      if (options.usesAppPlayback()) {
        AudioPlaybackCaptureConfiguration config =
          new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build();
        AudioFormat audioFormat = new AudioFormat.Builder()
          .setSampleRate(options.sampleRate)
          .setChannelMask(channelMask)
          .setEncoding(encoding)
          .build();
        AudioRecord.Builder builder = new AudioRecord.Builder()
          .setAudioPlaybackCaptureConfig(config)
          .setAudioFormat(audioFormat)
          .setBufferSizeInBytes(bufferBytes);
        playbackAudioRecord = builder.build();
        ensureAudioRecordInitialized(playbackAudioRecord, "app playback");
      }
    }

    /**
     * A failed initialisation throws, which aborts start and reaches startFromIntent's catch.
     */
    private void ensureAudioRecordInitialized(AudioRecord audioRecord, String label) {
      if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
        throw new IllegalStateException("Could not initialize " + label + " audio capture.");
      }
    }

    /**
     * Prefers the app-specific external Movies directory and falls back to internal storage when
     * it is unavailable. File names carry the current epoch milliseconds.
     */
    private File buildOutputFile() throws Exception {
      File moviesDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
      if (moviesDir == null) {
        moviesDir = getFilesDir();
      }
      File recordingsDir = new File(moviesDir, "screen-recordings");
      if (!recordingsDir.exists() && !recordingsDir.mkdirs()) {
        throw new IllegalStateException("Could not create screen recording directory.");
      }
      return new File(recordingsDir, "ozzz-screen-" + System.currentTimeMillis() + ".mp4");
    }

    /**
     * Polls in 10 ms steps. After a stop request it signals end of input once and keeps draining
     * until the encoder emits its end-of-stream buffer, so the last frames reach the muxer. Any
     * error ends the loop through fail.
     */
    private void runVideoEncoder() {
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      boolean signaledEos = false;
      try {
        while (true) {
          if (stopRequested.get() && !signaledEos) {
            videoEncoder.signalEndOfInputStream();
            signaledEos = true;
          }

          int outputIndex = videoEncoder.dequeueOutputBuffer(info, 10_000);
          if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            continue;
          }
          if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // Registering the track can start the muxer, releasing writes blocked in
            // writeEncodedSample.
            videoTrackIndex = addMuxerTrack(videoEncoder.getOutputFormat());
            continue;
          }
          if (outputIndex < 0) {
            continue;
          }

          ByteBuffer outputBuffer = videoEncoder.getOutputBuffer(outputIndex);
          if (outputBuffer != null) {
            // May block until the audio track is also registered, because the muxer starts only
            // then.
            writeEncodedSample(videoTrackIndex, outputBuffer, info);
          }
          boolean endOfStream = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
          videoEncoder.releaseOutputBuffer(outputIndex, false);
          if (endOfStream) {
            return;
          }
        }
      } catch (Throwable err) {
        fail(err);
      }
    }

    /**
     * Runs on its own thread for the whole capture. It starts the records, loops draining, reading
     * and queueing until stop, then queues end of stream and drains with waits until the encoder's
     * end-of-stream buffer. The records are released here even on error.
     */
    private void runAudioCapture() {
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      short[] mixed = new short[options.audioSamplesPerFrame];
      short[] micBuffer = new short[options.audioSamplesPerFrame];
      short[] playbackBuffer = new short[options.audioSamplesPerFrame];
      try {
        startAudioRecord(micAudioRecord);
        startAudioRecord(playbackAudioRecord);
        // The surface-fed video is stamped on the same monotonic clock.
        audioStartUs = System.nanoTime() / 1000;

        while (!stopRequested.get()) {
          // A non-blocking drain before each read frees encoder buffers, so dequeueInputBuffer
          // rarely times out.
          drainAudioEncoder(info, false);
          int mixedCount = readMixedAudio(mixed, micBuffer, playbackBuffer);
          if (mixedCount > 0) {
            queueAudioInput(mixed, mixedCount, false);
          }
        }

        // End of stream waits for a free input buffer, draining the encoder so that one frees up.
        while (!queueAudioInput(mixed, 0, true)) {
          drainAudioEncoder(info, false);
        }
        drainAudioEncoder(info, true);
      } catch (Throwable err) {
        fail(err);
      } finally {
        releaseAudioRecords();
      }
    }

    private void startAudioRecord(AudioRecord audioRecord) {
      if (audioRecord == null) return;
      audioRecord.startRecording();
    }

    /**
     * Mixes by adding samples and clipping to 16 bits: mic 1000 plus playback 32000 gives 33000,
     * stored as 32767. The count is the longer of the two reads, and the shorter source adds
     * nothing past its length.
     */
    private int readMixedAudio(short[] mixed, short[] micBuffer, short[] playbackBuffer) {
      int micCount = readAudioRecord(micAudioRecord, micBuffer, true);
      int playbackCount = readAudioRecord(playbackAudioRecord, playbackBuffer, false);
      // Negative read results were already turned into 0. If neither source gave data, 10 ms of
      // silence is returned after a 10 ms pause. For example, 441 samples at 44100 Hz.
      int count = Math.max(Math.max(micCount, playbackCount), 0);
      if (count <= 0) {
        int silentSamples = Math.min(options.audioSamplesPerFrame, options.sampleRate / 100);
        Arrays.fill(mixed, 0, silentSamples, (short) 0);
        SystemClock.sleep(10);
        return silentSamples;
      }

      for (int i = 0; i < count; i++) {
        int sample = 0;
        if (i < micCount) sample += micBuffer[i];
        if (i < playbackCount) sample += playbackBuffer[i];
        mixed[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
      }
      // Zeroes the tail left over from earlier, longer reads; only the first count samples are
      // queued.
      if (count < mixed.length) {
        Arrays.fill(mixed, count, mixed.length, (short) 0);
      }
      return count;
    }

    private int readAudioRecord(AudioRecord audioRecord, short[] buffer, boolean microphoneSource) {
      if (audioRecord == null) return 0;
      // A lone microphone may block; when mixing sources, reads must not stall each other.
      int readMode = microphoneSource && !options.usesAppPlayback()
        ? AudioRecord.READ_BLOCKING
        : AudioRecord.READ_NON_BLOCKING;
      // Negative error codes become 0, which readMixedAudio treats as "no data".
      return Math.max(0, audioRecord.read(buffer, 0, buffer.length, readMode));
    }

    private boolean queueAudioInput(short[] samples, int sampleCount, boolean endOfStream) throws Exception {
      // If no input buffer frees up within 10 ms, the chunk is discarded, the sample counter does
      // not move and false is returned.
      int inputIndex = audioEncoder.dequeueInputBuffer(10_000);
      if (inputIndex < 0) {
        return false;
      }
      ByteBuffer inputBuffer = audioEncoder.getInputBuffer(inputIndex);
      if (inputBuffer == null) {
        return false;
      }
      inputBuffer.clear();
      // Set after clear so each 16-bit sample goes into the buffer as little-endian PCM.
      inputBuffer.order(ByteOrder.LITTLE_ENDIAN);
      // The end-of-stream call passes 0 samples, so that buffer is empty and carries only the
      // flag.
      int byteCount = Math.max(0, sampleCount) * 2;
      if (!endOfStream) {
        for (int i = 0; i < sampleCount; i++) {
          inputBuffer.putShort(samples[i]);
        }
      }
      // Timestamps count the samples submitted from the start of capture. For example, after 1024
      // samples at 44100 Hz the next buffer is stamped 1024 * 1000000 / 44100 = 23219 µs later.
      long presentationUs = audioStartUs + submittedAudioSamples * 1_000_000L / options.sampleRate;
      // The end-of-stream buffer does not advance the counter, so it shares the timestamp
      // following the last chunk.
      if (!endOfStream) {
        submittedAudioSamples += sampleCount;
      }
      audioEncoder.queueInputBuffer(
        inputIndex,
        0,
        byteCount,
        presentationUs,
        endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
      return true;
    }

    /**
     * With draining false, it makes one non-blocking pass and returns after one output buffer or
     * when none is ready. With draining true, it waits 10 ms per poll and loops until the
     * end-of-stream buffer. Format changes and other negative codes always loop again.
     */
    private void drainAudioEncoder(MediaCodec.BufferInfo info, boolean draining) throws Exception {
      while (true) {
        int outputIndex = audioEncoder.dequeueOutputBuffer(info, draining ? 10_000 : 0);
        if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
          if (!draining) {
            return;
          }
          continue;
        }
        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          audioTrackIndex = addMuxerTrack(audioEncoder.getOutputFormat());
          continue;
        }
        if (outputIndex < 0) {
          continue;
        }

        ByteBuffer outputBuffer = audioEncoder.getOutputBuffer(outputIndex);
        if (outputBuffer != null) {
          writeEncodedSample(audioTrackIndex, outputBuffer, info);
        }
        boolean endOfStream = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        audioEncoder.releaseOutputBuffer(outputIndex, false);
        if (endOfStream || !draining) {
          return;
        }
      }
    }

    /**
     * Each encoder calls this once, on its format change, from its own thread. MediaMuxer needs
     * all tracks added before start, so the last expected track starts it and wakes waiting
     * writers. A late format change throws here, and the encoder thread turns that into fail.
     */
    private int addMuxerTrack(MediaFormat format) {
      synchronized (muxerLock) {
        if (muxerStarted || muxerReleased) {
          throw new IllegalStateException("Muxer track added after start.");
        }
        int index = muxer.addTrack(format);
        addedTrackCount += 1;
        if (addedTrackCount >= expectedTrackCount) {
          muxer.start();
          muxerStarted = true;
          muxerLock.notifyAll();
        }
        return index;
      }
    }

    /**
     * Codec-config buffers are skipped because the track's MediaFormat already carries that data.
     * Writers wait in 100 ms steps until the muxer starts, is released or a stop is requested; a
     * sample still waiting when stop is requested before the start is dropped.
     */
    private void writeEncodedSample(int trackIndex, ByteBuffer encodedData, MediaCodec.BufferInfo info) throws Exception {
      if (trackIndex < 0 || muxer == null || muxerReleased) {
        return;
      }
      if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
        info.size = 0;
      }
      if (info.size <= 0) {
        return;
      }
      encodedData.position(info.offset);
      encodedData.limit(info.offset + info.size);
      synchronized (muxerLock) {
        while (!muxerStarted && !muxerReleased && !stopRequested.get()) {
          muxerLock.wait(100);
        }
        if (muxerStarted && !muxerReleased) {
          muxer.writeSampleData(trackIndex, encodedData, info);
        }
      }
    }

    /**
     * If a stop is already under way, no second finishStop is started; the running one reports the
     * error if it reads sessionError after this assignment.
     */
    private void fail(Throwable err) {
      Log.e(TAG, "Screen recording failed", err);
      sessionError = err;
      if (stopRequested.compareAndSet(false, true)) {
        new Thread(() -> finishStop("error"), "OzzzScreenRecordingErrorStop").start();
      }
    }

    /**
     * startedAt and updatedAt use the same moment. audioBitRate is 0 when there is no audio track.
     */
    private void publishRunningStatus() {
      try {
        JSONObject json = new JSONObject()
          .put("status", "running")
          .put("running", true)
          .put("available", true)
          .put("supported", true)
          .put("permissionNeeded", false)
          .put("recording", true)
          .put("starting", false)
          .put("stopping", false)
          .put("error", "")
          .put("message", "Native screen recording is running.")
          .put("updatedAt", System.currentTimeMillis())
          .put("startedAt", System.currentTimeMillis())
          .put("audioMode", options.audioMode)
          .put("audioModeApplied", options.audioMode)
          .put("outputPath", outputFile.getAbsolutePath())
          .put("outputUri", outputFile.toURI().toString())
          .put("videoWidth", options.width)
          .put("videoHeight", options.height)
          .put("frameRate", options.frameRate)
          .put("videoBitRate", options.videoBitRate)
          .put("audioBitRate", options.hasAudio() ? options.audioBitRate : 0)
          .put("capabilities", new JSONObject(capabilitiesJson(ScreenRecordingService.this)));
        publishStatusJson(json.toString());
      } catch (Exception err) {
        Log.w(TAG, "Could not publish running status", err);
      }
    }

    /**
     * Carries the stop reason and the elapsed time since start. The output fields fall back to
     * empty strings when no file was created.
     */
    private void publishStoppedStatus(String reason, long durationMs) {
      try {
        JSONObject json = new JSONObject()
          .put("status", "stopped")
          .put("running", false)
          .put("available", true)
          .put("supported", true)
          .put("permissionNeeded", false)
          .put("recording", false)
          .put("starting", false)
          .put("stopping", false)
          .put("error", "")
          .put("reason", reason == null ? "bridge" : reason)
          .put("message", "Native screen recording stopped.")
          .put("updatedAt", System.currentTimeMillis())
          .put("durationMs", durationMs)
          .put("audioMode", options.audioMode)
          .put("audioModeApplied", options.audioMode)
          .put("outputPath", outputFile == null ? "" : outputFile.getAbsolutePath())
          .put("outputUri", outputFile == null ? "" : outputFile.toURI().toString())
          .put("capabilities", new JSONObject(capabilitiesJson(ScreenRecordingService.this)));
        publishStatusJson(json.toString());
      } catch (Exception err) {
        Log.w(TAG, "Could not publish stopped status", err);
      }
    }

    /**
     * Skips the calling thread, since joining itself would never return. It waits at most 7000 ms,
     * and on interrupt it restores the flag and lets release go ahead.
     */
    private void joinThread(Thread thread) {
      if (thread == null || thread == Thread.currentThread()) {
        return;
      }
      try {
        thread.join(7000);
      } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
      }
    }

    /**
     * The virtual display is released first, so no more frames are pushed. The callback is
     * unregistered before the projection is stopped, so onStop does not re-enter requestStop. The
     * muxer is released last. References are nulled and the muxer keeps its own flag, so a second
     * call mostly does nothing.
     */
    private void releaseResources() {
      if (virtualDisplay != null) {
        virtualDisplay.release();
        virtualDisplay = null;
      }
      try {
        mediaProjection.unregisterCallback(projectionCallback);
      } catch (RuntimeException ignored) {
      }
      try {
        mediaProjection.stop();
      } catch (RuntimeException ignored) {
      }
      if (inputSurface != null) {
        inputSurface.release();
        inputSurface = null;
      }
      releaseCodec(videoEncoder);
      videoEncoder = null;
      releaseCodec(audioEncoder);
      audioEncoder = null;
      releaseAudioRecords();
      releaseMuxer();
    }

    /**
     * stop and release are tried separately, so release still runs if stop throws.
     */
    private void releaseCodec(MediaCodec codec) {
      if (codec == null) return;
      try {
        codec.stop();
      } catch (RuntimeException ignored) {
      }
      try {
        codec.release();
      } catch (RuntimeException ignored) {
      }
    }

    /**
     * Called both from the audio thread's finally and from releaseResources; nulling the fields
     * makes the later call skip records already released.
     */
    private void releaseAudioRecords() {
      releaseAudioRecord(micAudioRecord);
      micAudioRecord = null;
      releaseAudioRecord(playbackAudioRecord);
      playbackAudioRecord = null;
    }

    /**
     * stop is called only while recording; release always follows, each guarded on its own.
     */
    private void releaseAudioRecord(AudioRecord audioRecord) {
      if (audioRecord == null) return;
      try {
        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
          audioRecord.stop();
        }
      } catch (RuntimeException ignored) {
      }
      try {
        audioRecord.release();
      } catch (RuntimeException ignored) {
      }
    }

    /**
     * MediaMuxer.stop is called only if the muxer started, since an unstarted muxer cannot be
     * stopped. Marking it released and notifying lets any writer waiting in writeEncodedSample
     * leave without writing.
     */
    private void releaseMuxer() {
      synchronized (muxerLock) {
        if (muxer == null || muxerReleased) {
          return;
        }
        try {
          if (muxerStarted) {
            muxer.stop();
          }
        } catch (RuntimeException err) {
          Log.w(TAG, "Could not stop muxer cleanly", err);
        }
        try {
          muxer.release();
        } catch (RuntimeException err) {
          Log.w(TAG, "Could not release muxer", err);
        }
        muxerReleased = true;
        muxerLock.notifyAll();
      }
    }
  }
}

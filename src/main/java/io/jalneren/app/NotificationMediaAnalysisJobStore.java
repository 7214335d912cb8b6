package io.jalneren.app;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Durable queue of notification images waiting for analysis by the app server. A job is a JSON
 * file in the no-backup queue directory, named by its dedupe key, beside the image it owns
 * (same name, ".png"). Background work sends each job, claims its candidates, records the
 * matches the server returns and requests their delivery.
 */
final class NotificationMediaAnalysisJobStore {
  private static final String TAG = "OzzzNotificationMedia";
  private static final String DIRECTORY = "notification-media-analysis";
  private static final String UNIQUE_WORK_NAME = "ozzz-notification-media-analysis";
  private static final String ENDPOINT = "/api/notifications/media-analysis";
  private static final int MAX_JOBS = 32;
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
  /** Serializes worker runs, so two runs never send the same job at once. */
  private static final Object RUN_LOCK = new Object();
  private static final OkHttpClient HTTP = new OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(45, TimeUnit.SECONDS)
    .writeTimeout(45, TimeUnit.SECONDS)
    .retryOnConnectionFailure(true)
    .build();

  private NotificationMediaAnalysisJobStore() {
  }

  /**
   * Takes ownership of the media: it is moved into the job, or deleted when the job is refused or
   * already queued. The same image, notification and expectations give the same job, so a second
   * enqueue reports newlyQueued false. Work is scheduled either way.
   */
  static EnqueueResult enqueue(
    Context context,
    NotificationMediaExtractor.ExtractedMedia media,
    NotificationObservation observation,
    List<NotificationExpectation> candidates
  ) {
    if (media == null || media.file == null || !media.file.isFile()
        || observation == null || candidates == null || candidates.isEmpty()) {
      NotificationMediaExtractor.delete(media);
      return new EnqueueResult(false, false, false, "media_analysis_invalid_job");
    }
    boolean newlyQueued;
    try {
      synchronized (NotificationMediaAnalysisJobStore.class) {
        JSONArray expectations = new JSONArray();
        StringBuilder identity = new StringBuilder(observation.dedupeKey());
        for (NotificationExpectation expectation : candidates) {
          expectations.put(NotificationExpectationStore.expectationToJson(expectation));
          identity.append('\n').append(expectation.id).append(':').append(expectation.updatedAtMs);
        }
        String id = sha256(identity.toString());
        File jobFile = new File(queueDirectory(context), id + ".json");
        newlyQueued = !jobFile.isFile();
        if (!newlyQueued) {
          // The queued job already owns its copy of the same image.
          NotificationMediaExtractor.delete(media);
        } else if (jobFiles(context).length >= MAX_JOBS) {
          NotificationMediaExtractor.delete(media);
          return new EnqueueResult(false, false, false, "media_analysis_queue_full");
        } else {
          if (!media.file.renameTo(imageFile(jobFile))) {
            throw new IllegalStateException("Could not move the notification image into its job.");
          }
          JSONObject job = new JSONObject()
            .put("id", id)
            .put("notificationKey", observation.key)
            .put("mimeType", media.storedMimeType)
            .put("observation", NotificationExpectationStore.observationToJson(observation))
            .put("expectations", expectations)
            .put("queuedAtMs", System.currentTimeMillis());
          // The JSON is written last: a job exists once its file does.
          writeJob(jobFile, job);
        }
      }
    } catch (Exception error) {
      Log.w(TAG, "Could not queue notification media analysis", error);
      NotificationMediaExtractor.delete(media);
      return new EnqueueResult(false, false, false, "media_analysis_queue_unavailable");
    }
    try {
      schedule(context);
      return new EnqueueResult(true, newlyQueued, true, "");
    } catch (RuntimeException error) {
      Log.w(TAG, "Could not schedule notification media analysis", error);
      return new EnqueueResult(true, newlyQueued, false, "media_analysis_schedule_failed");
    }
  }

  /** Deletes every queued job of the notification, with its image. */
  static void cancelPendingByNotificationKey(Context context, String notificationKey) {
    if (notificationKey == null || notificationKey.isEmpty()) return;
    synchronized (NotificationMediaAnalysisJobStore.class) {
      for (File jobFile : jobFiles(context)) {
        try {
          if (notificationKey.equals(readJob(jobFile).optString("notificationKey", ""))) {
            deleteJob(jobFile);
          }
        } catch (Exception error) {
          Log.w(TAG, "Could not read queued notification media job", error);
        }
      }
    }
  }

  private static void schedule(Context context) {
    Constraints constraints = new Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build();
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AnalysisWorker.class)
      .setConstraints(constraints)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
      .addTag(UNIQUE_WORK_NAME)
      .build();
    WorkManager.getInstance(context.getApplicationContext())
      .enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request);
  }

  /** Returns true when a job hit a transient failure and the work should run again. */
  private static boolean analyzePending(Context context) {
    synchronized (RUN_LOCK) {
      boolean retryNeeded = false;
      for (File jobFile : jobFiles(context)) {
        try {
          retryNeeded |= analyzeOne(context, jobFile);
        } catch (Exception error) {
          Log.w(TAG, "Notification media analysis failed", error);
          retryNeeded = true;
        }
      }
      return retryNeeded;
    }
  }

  private static boolean analyzeOne(Context context, File jobFile) throws Exception {
    JSONObject job;
    synchronized (NotificationMediaAnalysisJobStore.class) {
      if (!jobFile.isFile()) return false;
      job = readJob(jobFile);
    }
    NotificationObservation observation =
      NotificationExpectationStore.observationFromJson(job.getJSONObject("observation"));
    List<NotificationExpectation> candidates = new ArrayList<>();
    JSONArray expectations = job.getJSONArray("expectations");
    for (int index = 0; index < expectations.length(); index++) {
      candidates.add(
        NotificationExpectationStore.expectationFromState(expectations.getJSONObject(index)));
    }
    File image = imageFile(jobFile);
    if (!image.isFile()) {
      deleteJob(jobFile);
      return false;
    }
    HttpResult result = send(context, job, image);
    NotificationExpectationStore store = NotificationExpectationStore.get(context);
    if (!result.ok) {
      // As for artifact uploads: 4xx other than 408, 425 and 429 is final; the rest is retried.
      boolean permanent = result.status >= 400 && result.status < 500
          && result.status != 408 && result.status != 425 && result.status != 429;
      if (!permanent) return true;
      synchronized (NotificationMediaAnalysisJobStore.class) {
        if (!jobFile.isFile()) return false;
        deleteJob(jobFile);
      }
      for (NotificationExpectation expectation : candidates) {
        store.recordNativeEvent(expectation.id, "media_analysis_unavailable",
            expectation.status.name(), "media_analysis_http_" + result.status,
            "The app server could not analyze this notification image.");
      }
      return false;
    }
    Map<String, JSONObject> matches = new HashMap<>();
    JSONArray returned = result.body.optJSONArray("matches");
    for (int index = 0; returned != null && index < returned.length(); index++) {
      JSONObject match = returned.optJSONObject(index);
      if (match != null) matches.put(match.optString("expectationId", ""), match);
    }
    boolean matched = false;
    synchronized (NotificationMediaAnalysisJobStore.class) {
      // A job cancelled while its request was in flight records nothing.
      if (!jobFile.isFile()) return false;
      long now = System.currentTimeMillis();
      for (NotificationExpectation expectation : candidates) {
        // The claim keeps one image from being counted twice for an expectation.
        if (!store.recordMediaAnalyzed(expectation, observation, now)) continue;
        JSONObject match = matches.get(expectation.id);
        if (match != null && store.recordAnalyzedMatch(
            expectation.id,
            observation,
            match.optString("deliveredAnnouncement", ""),
            match.optString("observationSummary", ""),
            now)) {
          matched = true;
        }
      }
      deleteJob(jobFile);
    }
    if (matched) {
      try {
        AnnouncementSessionService.requestDelivery(context, false);
      } catch (RuntimeException failure) {
        // The match stays pending; a later request can deliver it.
        Log.w(TAG, "Delivery request deferred", failure);
      }
    }
    return false;
  }

  private static HttpResult send(Context context, JSONObject job, File image) throws Exception {
    NotificationMediaAnalysisContext.Snapshot session = NotificationMediaAnalysisContext.read(context);
    JSONObject payload = new JSONObject()
      .put("jobId", job.optString("id", ""))
      .put("visitorId", session.visitorId)
      .put("expectedAuthUserId", session.expectedAuthUserId)
      .put("observation", job.getJSONObject("observation"))
      .put("expectations", job.getJSONArray("expectations"));
    MultipartBody body = new MultipartBody.Builder()
      .setType(MultipartBody.FORM)
      .addFormDataPart("metadata", null, RequestBody.create(payload.toString(), JSON))
      .addFormDataPart("image", image.getName(),
          RequestBody.create(image, MediaType.parse(job.optString("mimeType", "image/png"))))
      .build();
    String baseUrl = session.appUrl;
    if (!baseUrl.startsWith("https://") && !baseUrl.startsWith("http://")) {
      baseUrl = "https://app.example";
    }
    while (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
    Request.Builder request = new Request.Builder()
      .url(baseUrl + ENDPOINT)
      .header("User-Agent", "OzzzAndroidNotificationMedia/" + BuildConfig.VERSION_NAME)
      .header("X-Ozzz-Notification-Media-Job-Id", job.optString("id", ""))
      .post(body);
    if (!session.cookie.isEmpty()) request.header("Cookie", session.cookie);
    if (session.analyticsTestAccess || "test".equals(session.analyticsAccessKind)) {
      request.header("X-Ozzz-Analytics-Test", "1");
    }
    if (!session.analyticsAccessKind.isEmpty()) {
      request.header("X-Ozzz-Analytics-Access-Kind", session.analyticsAccessKind);
    }
    try (Response response = HTTP.newCall(request.build()).execute()) {
      String text = response.body() == null ? "" : response.body().string();
      JSONObject json;
      try {
        json = new JSONObject(text.trim().isEmpty() ? "{}" : text);
      } catch (Exception err) {
        json = new JSONObject();
      }
      return new HttpResult(response.isSuccessful(), response.code(), json);
    } catch (IOException err) {
      // Status 0 marks an I/O failure, which is retried.
      return new HttpResult(false, 0, new JSONObject());
    }
  }

  private static File queueDirectory(Context context) {
    File directory = new File(context.getNoBackupFilesDir(), DIRECTORY);
    if (!directory.exists() && !directory.mkdirs() && !directory.isDirectory()) {
      throw new IllegalStateException("Notification media analysis directory is unavailable.");
    }
    return directory;
  }

  /** Oldest first. */
  private static File[] jobFiles(Context context) {
    File[] files = queueDirectory(context).listFiles((dir, name) -> name.endsWith(".json"));
    if (files == null) return new File[0];
    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
    return files;
  }

  private static File imageFile(File jobFile) {
    String name = jobFile.getName();
    return new File(jobFile.getParentFile(), name.substring(0, name.length() - ".json".length()) + ".png");
  }

  private static void deleteJob(File jobFile) {
    imageFile(jobFile).delete();
    jobFile.delete();
  }

  /** Writes a synced temp file, then renames it into place. */
  private static void writeJob(File target, JSONObject job) throws Exception {
    File temp = new File(target.getParentFile(), target.getName() + ".tmp");
    try (FileOutputStream output = new FileOutputStream(temp, false)) {
      output.write(job.toString().getBytes(StandardCharsets.UTF_8));
      output.getFD().sync();
    }
    if (!temp.renameTo(target)) {
      throw new IllegalStateException("Could not commit the notification media job.");
    }
  }

  private static JSONObject readJob(File file) throws Exception {
    try (FileInputStream input = new FileInputStream(file);
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int read; (read = input.read(buffer)) >= 0;) {
        output.write(buffer, 0, read);
      }
      return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
    }
  }

  private static String sha256(String value) throws Exception {
    StringBuilder builder = new StringBuilder();
    for (byte item : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
      builder.append(String.format("%02x", item));
    }
    return builder.toString();
  }

  /**
   * accepted: the job is stored (new or already there). errorCode names why it was refused, or
   * why its work could not be scheduled; it is empty otherwise.
   */
  static final class EnqueueResult {
    final boolean accepted;
    final boolean newlyQueued;
    final boolean workScheduled;
    final String errorCode;

    EnqueueResult(boolean accepted, boolean newlyQueued, boolean workScheduled, String errorCode) {
      this.accepted = accepted;
      this.newlyQueued = newlyQueued;
      this.workScheduled = workScheduled;
      this.errorCode = errorCode;
    }
  }

  private static final class HttpResult {
    final boolean ok;
    final int status;
    final JSONObject body;

    HttpResult(boolean ok, int status, JSONObject body) {
      this.ok = ok;
      this.status = status;
      this.body = body;
    }
  }

  /** Public, with WorkManager's constructor, so the work can be created by reflection. */
  public static final class AnalysisWorker extends Worker {
    public AnalysisWorker(Context context, WorkerParameters parameters) {
      super(context, parameters);
    }

    @Override
    public ListenableWorker.Result doWork() {
      return analyzePending(getApplicationContext())
          ? ListenableWorker.Result.retry() : ListenableWorker.Result.success();
    }
  }
}

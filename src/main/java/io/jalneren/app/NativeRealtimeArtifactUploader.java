/*
 * Uploads queued realtime artifacts to the server through a unique WorkManager request. Each
 * artifact is a transcript message plus a WAV target-audio recording. schedule enqueues a one-time
 * request for the worker class. uploadPending walks the store's pending artifacts under one lock.
 * For each one, uploadOne checks quarantine and language metadata, then posts the transcript as
 * JSON and the audio as multipart. After each step it saves a progress flag back through the
 * store, so a later run resumes where the last one stopped. When both parts are recorded it
 * publishes a completion event and deletes the pending artifact.
 */
package io.jalneren.app;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class NativeRealtimeArtifactUploader {
  private static final String TAG = "OzzzArtifactUpload";
  private static final String UNIQUE_WORK_NAME = "ozzz-native-realtime-artifacts";
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
  private static final MediaType WAV = MediaType.parse("audio/wav");
  /**
   * Serializes uploadPending within the process, so two runs never walk, save or delete the same
   * pending artifacts at the same time.
   */
  private static final Object UPLOAD_LOCK = new Object();
  /**
   * One client is shared by every upload. Connect waits at most 20 s, and each read or write waits
   * at most 45 s. Connection failures that OkHttp cannot retry reach execute as an IOException and
   * become status 0.
   */
  private static final OkHttpClient HTTP = new OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(45, TimeUnit.SECONDS)
    .writeTimeout(45, TimeUnit.SECONDS)
    .retryOnConnectionFailure(true)
    .build();

  /**
   * Aggregate outcome of one uploadPending pass. retryNeeded is true if any artifact ended in
   * RETRY or threw. completed counts artifacts that were finished and deleted in this pass.
   */
  static final class UploadResult {
    final boolean retryNeeded;
    final int completed;

    UploadResult(boolean retryNeeded, int completed) {
      this.retryNeeded = retryNeeded;
      this.completed = completed;
    }
  }

  private NativeRealtimeArtifactUploader() {
  }

  /**
   * The network constraint keeps the request from running offline. When the worker asks for a
   * retry, WorkManager waits 10 s and doubles the wait on each further retry. APPEND_OR_REPLACE
   * queues this request behind unfinished work of the same name, or starts a fresh chain if that
   * work failed or was cancelled.
   */
  static void schedule(Context context) {
    Constraints constraints = new Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build();
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NativeRealtimeArtifactUploadWorker.class)
      .setConstraints(constraints)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
      .addTag(UNIQUE_WORK_NAME)
      .build();
    // The application context is used so the enqueue does not depend on the caller's shorter-lived
    // context.
    WorkManager.getInstance(context.getApplicationContext())
      .enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request);
  }

  /**
   * Processes every pending artifact in one pass and catches exceptions per artifact, so one
   * failure does not stop the rest. Example: with three artifacts that complete, get a 503 and are
   * quarantined, the result is retryNeeded true and completed 1.
   */
  static UploadResult uploadPending(Context context) {
    synchronized (UPLOAD_LOCK) {
      boolean retryNeeded = false;
      int completed = 0;
      for (NativeRealtimeArtifactStore.PendingArtifact pending : NativeRealtimeArtifactStore.pendingArtifacts(context)) {
        try {
          UploadDisposition disposition = uploadOne(context, pending);
          if (disposition == UploadDisposition.COMPLETED) {
            completed += 1;
          }
          // Blocked and quarantined artifacts stay stored without asking
          // for a retry; only transient failures return RETRY.
          if (disposition == UploadDisposition.RETRY) {
            retryNeeded = true;
          }
        } catch (Exception err) {
          // An unexpected exception counts as transient. It is recorded without blocking, and the
          // pass asks for a retry.
          recordFailure(pending, err.getMessage(), false);
          Log.w(TAG, "Native realtime artifact upload failed", err);
          retryNeeded = true;
        }
      }
      return new UploadResult(retryNeeded, completed);
    }
  }

  /**
   * Steps run in a fixed order: terminal quarantine, language validation, blocked check, cookie
   * refresh, transcript, audio, then completion. Each upload flag is persisted as soon as its step
   * succeeds. Example: if the transcript succeeded but the audio got a 503, the next run skips
   * straight to the audio upload.
   */
  private static UploadDisposition uploadOne(Context context, NativeRealtimeArtifactStore.PendingArtifact pending) throws Exception {
    JSONObject metadata = pending.metadata;
    // Quarantine is terminal: the stored WAV and metadata are neither
    // retried, altered nor deleted here.
    boolean durableQuarantine = metadata.optBoolean("quarantined", false) ||
      "quarantined".equals(metadata.optString("disposition", ""));
    if (durableQuarantine) {
      return UploadDisposition.QUARANTINED;
    }
    // Validation runs before the blocked check. So an artifact that is already blocked but has
    // invalid language metadata is moved to quarantine instead of staying blocked.
    String languageMetadataError = immutableLanguageMetadataError(metadata);
    if (!languageMetadataError.isEmpty()) {
      return quarantineLanguageMetadataArtifact(pending, languageMetadataError);
    }
    if (metadata.optBoolean("blocked", false)) {
      return UploadDisposition.BLOCKED;
    }
    // The cookie is fetched again on every attempt and stored in the metadata. requestBuilder
    // sends it as the Cookie header on both uploads.
    if (metadata.optBoolean("nativeAssistantSurface", false)) {
      metadata.put("cookie", NativeAssistantClient.artifactSessionCookie(
        context,
        metadata.optString("expectedAuthUserId", "")
      ));
    }
    if (!metadata.optBoolean("transcriptUploaded", false)) {
      HttpResult result = uploadTranscript(metadata);
      if (!result.ok) {
        return handleFailure(pending, result);
      }
      // Clearing the error and block state, then saving before the audio step, means a later audio
      // failure or crash does not resend the transcript.
      metadata.put("transcriptUploaded", true).put("lastError", "").put("blocked", false);
      NativeRealtimeArtifactStore.savePending(pending);
    }
    if (!metadata.optBoolean("audioUploaded", false)) {
      File audioFile = pending.audioFile;
      // A canonical WAV header is 44 bytes, so a file of that size or smaller holds no samples. It
      // is marked blocked and no retry is requested.
      if (audioFile == null || !audioFile.isFile() || audioFile.length() <= 44L) {
        recordFailure(pending, "The queued native realtime WAV file is missing.", true);
        return UploadDisposition.BLOCKED;
      }
      HttpResult result = uploadAudio(metadata, audioFile);
      if (!result.ok) {
        return handleFailure(pending, result);
      }
      metadata.put("audioUploaded", true).put("lastError", "").put("blocked", false);
      // The server's targetAudio description is kept so completionEvent can add the audio URL and
      // id to the published message.
      JSONObject targetAudio = result.body.optJSONObject("targetAudio");
      if (targetAudio != null) {
        metadata.put("targetAudio", targetAudio);
      }
      NativeRealtimeArtifactStore.savePending(pending);
    }
    if (metadata.optBoolean("transcriptUploaded", false) && metadata.optBoolean("audioUploaded", false)) {
      // The event is published before the artifact is deleted. If publishing throws, the artifact
      // stays stored, uploadPending asks for a retry, and the saved flags make the next run skip
      // both uploads.
      RealtimeCallService.publishDurableArtifactEvent(
        context,
        metadata,
        completionEvent(metadata)
      );
      NativeRealtimeArtifactStore.deletePending(pending);
      return UploadDisposition.COMPLETED;
    }
    return UploadDisposition.RETRY;
  }

  /**
   * Returns an empty string when the metadata is acceptable, otherwise the message of the first
   * failed rule. Artifacts outside the voice conversation modes that lack targetLanguageImmutable
   * pass without further checks. Flagged artifacts need a complete assignment whose conversation
   * id, logical turn id and target language are non-empty and equal to the metadata's. The
   * language comparison ignores case: "es" against "ES" passes, while "es" against "fr" fails.
   */
  private static String immutableLanguageMetadataError(JSONObject metadata) {
    String mode = clean(metadata.optString("mode", ""), 80);
    boolean voice = "voice".equals(clean(metadata.optString("lane", ""), 80));
    // Only these three modes in the voice lane count as conversation artifacts. They alone require
    // the immutable assignment and the persisted-provenance check below.
    boolean converse = voice && ("conversation".equals(mode) || "conversation_radio".equals(mode) || "conversation_converse".equals(mode));
    if (voice && mode.isEmpty()) {
      return "The native realtime voice artifact has no trusted session mode.";
    }
    if (!metadata.optBoolean("targetLanguageImmutable", false)) {
      return converse ? "The native realtime voice artifact is missing its required immutable language assignment." : "";
    }
    JSONObject assignment = metadata.optJSONObject("languageAssignment");
    if (assignment == null) {
      return "The immutable native realtime language assignment is missing.";
    }
    String assignmentError = NativeRealtimeArtifactStore.immutableLanguageAssignmentCompletenessError(assignment);
    if (!assignmentError.isEmpty()) {
      return assignmentError;
    }
    String turnId = clean(metadata.optString("logicalTurnId", ""), 260);
    String assignmentTurnId = clean(assignment.optString("logicalTurnId", ""), 260);
    String conversationId = clean(metadata.optString("conversationId", ""), 260);
    String assignmentConversationId = clean(assignment.optString("conversationId", ""), 260);
    String targetLanguage = clean(metadata.optString("targetLanguage", ""), 120);
    String assignmentTargetLanguage = clean(assignment.optString("targetLanguage", ""), 120);
    // Example: a conversation artifact with schemaVersion 1 fails here, and
    // quarantineLanguageMetadataArtifact then records it with the legacy code.
    if (converse && (metadata.optInt("schemaVersion", 0) < 2 ||
      !"conversation_persisted".equals(clean(metadata.optString("artifactPersistenceDisposition", ""), 60)) ||
      !"conversation_persisted".equals(clean(assignment.optString("artifactPersistenceDisposition", ""), 60)))) {
      return "The native realtime conversation artifact lacks persisted-assignment provenance.";
    }
    if (conversationId.isEmpty() || assignmentConversationId.isEmpty() || !conversationId.equals(assignmentConversationId)) {
      return "The native realtime artifact conversation does not match its immutable assignment.";
    }
    if (turnId.isEmpty() || assignmentTurnId.isEmpty() || !turnId.equals(assignmentTurnId)) {
      return "The native realtime artifact logical turn does not match its immutable assignment.";
    }
    if (targetLanguage.isEmpty() || assignmentTargetLanguage.isEmpty() || !targetLanguage.equalsIgnoreCase(assignmentTargetLanguage)) {
      return "The native realtime artifact target language does not match its immutable assignment.";
    }
    String role = clean(metadata.optString("role", ""), 20);
    String messageId = clean(metadata.optString("messageId", ""), 180);
    // Role and message id binding is checked last, by the store's own rule, against the same
    // assignment.
    String messageBindingError = NativeRealtimeArtifactStore.languageAssignmentMessageBindingError(role, messageId, assignment);
    if (!messageBindingError.isEmpty()) {
      return messageBindingError;
    }
    return "";
  }

  /**
   * Marks the artifact as terminally quarantined, with a code chosen by schemaVersion: below 2 is
   * legacy. It returns QUARANTINED even if the save fails. In that case only a log line remains,
   * and the next run validates the artifact again and repeats the quarantine.
   */
  private static UploadDisposition quarantineLanguageMetadataArtifact(NativeRealtimeArtifactStore.PendingArtifact pending, String error) {
    try {
      JSONObject metadata = pending.metadata;
      int attempts = metadata.optInt("attempts", 0) + 1;
      String code = metadata.optInt("schemaVersion", 0) < 2
        ? "legacy_missing_immutable_language_assignment"
        : "invalid_immutable_language_assignment";
      metadata.put("attempts", attempts)
        .put("lastAttemptAt", System.currentTimeMillis())
        .put("lastError", clean(error, 500))
        .put("blocked", true)
        .put("quarantined", true)
        .put("disposition", "quarantined")
        .put("quarantineCode", code)
        .put("quarantinedAt", System.currentTimeMillis())
        .put("retentionDisposition", "preserve_until_explicit_recovery_or_user_deletion");
      NativeRealtimeArtifactStore.savePending(pending);
    } catch (Exception err) {
      Log.w(TAG, "Could not quarantine native realtime artifact", err);
    }
    return UploadDisposition.QUARANTINED;
  }

  private static UploadDisposition handleFailure(NativeRealtimeArtifactStore.PendingArtifact pending, HttpResult result) {
    // Only 4xx statuses block, except 408 request timeout, 425 too early and 429 too many
    // requests. Examples: 403 gives BLOCKED; 429, 500 and status 0 from a network error give
    // RETRY.
    boolean permanent = result.status >= 400 && result.status < 500 && result.status != 408 && result.status != 425 && result.status != 429;
    recordFailure(pending, result.error, permanent);
    return permanent ? UploadDisposition.BLOCKED : UploadDisposition.RETRY;
  }

  /**
   * Increments attempts, stamps the time in epoch milliseconds, stores the error trimmed to 500
   * characters, and sets the blocked flag. A blocked artifact returns BLOCKED at the blocked check
   * on later runs. Save errors are logged and swallowed, so a failure record never throws.
   */
  private static void recordFailure(NativeRealtimeArtifactStore.PendingArtifact pending, String error, boolean blocked) {
    try {
      JSONObject metadata = pending.metadata;
      int attempts = metadata.optInt("attempts", 0) + 1;
      metadata.put("attempts", attempts)
        .put("lastAttemptAt", System.currentTimeMillis())
        .put("lastError", clean(error, 500))
        .put("blocked", blocked);
      NativeRealtimeArtifactStore.savePending(pending);
    } catch (Exception err) {
      Log.w(TAG, "Could not record native realtime artifact upload failure", err);
    }
  }

  /**
   * Sends the transcript as JSON. Missing strings become empty, and role defaults to "user". The
   * assignment is copied through a string round trip, so the payload holds its own object rather
   * than the one inside the metadata.
   */
  private static HttpResult uploadTranscript(JSONObject metadata) throws Exception {
    JSONObject payload = new JSONObject()
      .put("visitorId", metadata.optString("visitorId", ""))
      .put("expectedAuthUserId", metadata.optString("expectedAuthUserId", ""))
      .put("conversationId", metadata.optString("conversationId", ""))
      .put("messageId", metadata.optString("messageId", ""))
      .put("role", metadata.optString("role", "user"))
      .put("lane", metadata.optString("lane", "voice"))
      .put("mode", clean(metadata.optString("mode", ""), 80))
      .put("schemaVersion", metadata.optInt("schemaVersion", 0))
      .put("artifactPersistenceDisposition", clean(metadata.optString("artifactPersistenceDisposition", ""), 60))
      .put("turnId", metadata.optString("turnId", ""))
      .put("logicalTurnId", metadata.optString("logicalTurnId", ""))
      .put("text", metadata.optString("text", ""))
      .put("targetText", metadata.optString("targetText", ""))
      .put("nativeText", metadata.optString("nativeText", ""))
      .put("skillEventId", metadata.optString("skillEventId", ""))
      .put("targetLanguage", metadata.optString("targetLanguage", ""))
      .put("languageAssignment", metadata.optJSONObject("languageAssignment") == null ? new JSONObject() : new JSONObject(metadata.optJSONObject("languageAssignment").toString()))
      .put("targetLanguageImmutable", metadata.optBoolean("targetLanguageImmutable", false))
      .put("nativeLanguage", metadata.optString("nativeLanguage", ""))
      .put("defaultMessageTranslationMode", metadata.optString("defaultMessageTranslationMode", ""))
      .put("defaultUserMessageTranslationMode", metadata.optString("defaultUserMessageTranslationMode", ""))
      .put("defaultAssistantMessageTranslationMode", metadata.optString("defaultAssistantMessageTranslationMode", ""))
      .put("defaultMessageTranslationModeVersion", metadata.optInt("defaultMessageTranslationModeVersion", 0))
      .put("realtimeSessionId", metadata.optString("realtimeSessionId", ""))
      .put("createdAt", metadata.optString("createdAt", ""));
    Request request = requestBuilder(metadata, "/api/live/realtime-transcript-message")
      .post(RequestBody.create(payload.toString(), JSON))
      .build();
    return execute(request);
  }

  /**
   * Every form field is a string. Numbers are written in decimal, the immutable flag as "1" or
   * "0", and a missing assignment as "{}". liveSessionId is read from the metadata key
   * "sessionId", and role defaults to "assistant" here, unlike the transcript upload. The WAV part
   * is streamed from the file.
   */
  private static HttpResult uploadAudio(JSONObject metadata, File audioFile) throws Exception {
    MultipartBody body = new MultipartBody.Builder()
      .setType(MultipartBody.FORM)
      .addFormDataPart("visitorId", metadata.optString("visitorId", ""))
      .addFormDataPart("expectedAuthUserId", metadata.optString("expectedAuthUserId", ""))
      .addFormDataPart("conversationId", metadata.optString("conversationId", ""))
      .addFormDataPart("messageId", metadata.optString("messageId", ""))
      .addFormDataPart("liveSessionId", metadata.optString("sessionId", ""))
      .addFormDataPart("role", metadata.optString("role", "assistant"))
      .addFormDataPart("artifactKind", "target_audio")
      .addFormDataPart("lane", metadata.optString("lane", "voice"))
      .addFormDataPart("mode", clean(metadata.optString("mode", ""), 80))
      .addFormDataPart("schemaVersion", String.valueOf(metadata.optInt("schemaVersion", 0)))
      .addFormDataPart("artifactPersistenceDisposition", clean(metadata.optString("artifactPersistenceDisposition", ""), 60))
      .addFormDataPart("turnId", metadata.optString("turnId", ""))
      .addFormDataPart("logicalTurnId", metadata.optString("logicalTurnId", ""))
      .addFormDataPart("targetLanguage", metadata.optString("targetLanguage", ""))
      .addFormDataPart("languageAssignment", metadata.optJSONObject("languageAssignment") == null ? "{}" : metadata.optJSONObject("languageAssignment").toString())
      .addFormDataPart("targetLanguageImmutable", metadata.optBoolean("targetLanguageImmutable", false) ? "1" : "0")
      .addFormDataPart("nativeLanguage", metadata.optString("nativeLanguage", ""))
      .addFormDataPart("defaultMessageTranslationMode", metadata.optString("defaultMessageTranslationMode", ""))
      .addFormDataPart("defaultUserMessageTranslationMode", metadata.optString("defaultUserMessageTranslationMode", ""))
      .addFormDataPart("defaultAssistantMessageTranslationMode", metadata.optString("defaultAssistantMessageTranslationMode", ""))
      .addFormDataPart("defaultMessageTranslationModeVersion", String.valueOf(metadata.optInt("defaultMessageTranslationModeVersion", 0)))
      .addFormDataPart("realtimeSessionId", metadata.optString("realtimeSessionId", ""))
      .addFormDataPart("chunkIndex", String.valueOf(metadata.optInt("chunkIndex", 0)))
      .addFormDataPart("durationMs", String.valueOf(metadata.optLong("durationMs", 0L)))
      .addFormDataPart("text", metadata.optString("text", ""))
      .addFormDataPart("targetText", metadata.optString("targetText", ""))
      .addFormDataPart("nativeText", metadata.optString("nativeText", ""))
      .addFormDataPart("createdAt", metadata.optString("createdAt", ""))
      .addFormDataPart("audioMime", "audio/wav")
      .addFormDataPart("nativeArtifactId", metadata.optString("artifactId", ""))
      .addFormDataPart("audio", audioFile.getName(), RequestBody.create(audioFile, WAV))
      .build();
    Request request = requestBuilder(metadata, "/api/live/realtime-fluency-artifact")
      .post(body)
      .build();
    return execute(request);
  }

  /**
   * The base URL comes from appUrl. If it lacks an http or https scheme, the built-in default is
   * used instead. All trailing slashes are removed, so the path, which starts with a slash, joins
   * with exactly one. The test header is added when either analytics field marks test access.
   */
  private static Request.Builder requestBuilder(JSONObject metadata, String path) {
    String baseUrl = metadata.optString("appUrl", "https://app.example").trim();
    if (!baseUrl.startsWith("https://") && !baseUrl.startsWith("http://")) {
      baseUrl = "https://app.example";
    }
    while (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
    Request.Builder builder = new Request.Builder()
      .url(baseUrl + path)
      .header("User-Agent", "OzzzAndroidNativeArtifact/" + BuildConfig.VERSION_NAME)
      .header("X-Ozzz-Native-Artifact-Id", metadata.optString("artifactId", ""));
    String cookie = metadata.optString("cookie", "");
    if (!cookie.isEmpty()) builder.header("Cookie", cookie);
    if (metadata.optBoolean("analyticsTestAccess", false) || "test".equals(metadata.optString("analyticsAccessKind", ""))) {
      builder.header("X-Ozzz-Analytics-Test", "1");
    }
    String accessKind = metadata.optString("analyticsAccessKind", "");
    if (!accessKind.isEmpty()) builder.header("X-Ozzz-Analytics-Access-Kind", clean(accessKind, 80));
    return builder;
  }

  /**
   * Never throws for network errors. An empty or non-JSON body becomes an empty object. The error
   * text comes from the body's "error" field or falls back to "HTTP " plus the code, for example
   * "HTTP 502". An IOException gives status 0, which handleFailure treats as retryable.
   */
  private static HttpResult execute(Request request) {
    try (Response response = HTTP.newCall(request).execute()) {
      String body = response.body() == null ? "{}" : response.body().string();
      JSONObject json;
      try {
        json = new JSONObject(body == null || body.trim().isEmpty() ? "{}" : body);
      } catch (Exception err) {
        json = new JSONObject();
      }
      return new HttpResult(response.isSuccessful(), response.code(), json, json.optString("error", "HTTP " + response.code()));
    } catch (IOException err) {
      return new HttpResult(false, 0, new JSONObject(), clean(err.getMessage(), 500));
    }
  }

  /**
   * Builds the persisted-artifact event with a nested message. Audio fields appear only when the
   * server returned targetAudio, and its duration falls back to the metadata's durationMs. When
   * audio is absent, targetAudio is written as JSON null, so the key is always present.
   */
  private static JSONObject completionEvent(JSONObject metadata) throws Exception {
    JSONObject message = new JSONObject()
      .put("id", metadata.optString("messageId", ""))
      .put("role", metadata.optString("role", "user"))
      .put("text", metadata.optString("text", ""))
      .put("targetText", metadata.optString("targetText", ""))
      .put("nativeText", metadata.optString("nativeText", ""))
      .put("skillEventId", metadata.optString("skillEventId", ""))
      .put("turnId", metadata.optString("turnId", ""))
      .put("logicalTurnId", metadata.optString("logicalTurnId", ""))
      .put("targetLanguage", metadata.optString("targetLanguage", ""))
      .put("languageAssignment", metadata.optJSONObject("languageAssignment") == null ? new JSONObject() : new JSONObject(metadata.optJSONObject("languageAssignment").toString()))
      .put("createdAt", metadata.optString("createdAt", ""))
      .put("spokenDurationMs", metadata.optLong("durationMs", 0L));
    JSONObject targetAudio = metadata.optJSONObject("targetAudio");
    if (targetAudio != null) {
      message.put("audioUrl", targetAudio.optString("url", ""))
        .put("targetAudioId", targetAudio.optString("id", ""))
        .put("targetAudioMime", targetAudio.optString("audioMime", "audio/wav"))
        .put("targetAudioDurationMs", targetAudio.optLong("durationMs", metadata.optLong("durationMs", 0L)))
        .put("ttsCacheKey", targetAudio.optString("ttsCacheKey", ""));
    }
    return new JSONObject()
      .put("type", "ozzz.native.realtime_artifact_persisted")
      .put("artifactId", metadata.optString("artifactId", ""))
      .put("conversationId", metadata.optString("conversationId", ""))
      .put("messageId", metadata.optString("messageId", ""))
      .put("lane", metadata.optString("lane", "voice"))
      .put("role", metadata.optString("role", "user"))
      .put("turnId", metadata.optString("turnId", ""))
      .put("logicalTurnId", metadata.optString("logicalTurnId", ""))
      .put("targetLanguage", metadata.optString("targetLanguage", ""))
      .put("languageAssignment", metadata.optJSONObject("languageAssignment") == null ? new JSONObject() : new JSONObject(metadata.optJSONObject("languageAssignment").toString()))
      .put("message", message)
      .put("targetAudio", targetAudio == null ? JSONObject.NULL : targetAudio)
      .put("durationMs", metadata.optLong("durationMs", 0L));
  }

  private static String clean(String value, int max) {
    // Collapses each whitespace run to one space and trims. A null value becomes empty. Example: "
    // a\n\n b " becomes "a b".
    String text = value == null ? "" : value.replaceAll("\\s+", " ").trim();
    // Cuts the text to at most max characters and trims again, so a cut that ends in a space
    // cannot leave a trailing space.
    return text.length() > max ? text.substring(0, max).trim() : text;
  }

  /**
   * COMPLETED is counted by uploadPending and RETRY sets retryNeeded. BLOCKED and QUARANTINED do
   * neither and leave the artifact stored.
   */
  private enum UploadDisposition {
    COMPLETED,
    BLOCKED,
    QUARANTINED,
    RETRY
  }

  private static final class HttpResult {
    final boolean ok;
    final int status;
    final JSONObject body;
    final String error;

    HttpResult(boolean ok, int status, JSONObject body, String error) {
      this.ok = ok;
      this.status = status;
      this.body = body;
      // A null or empty error is replaced with a generic message, so a failure never records an
      // empty lastError from an HTTP result.
      this.error = error == null || error.isEmpty() ? "Native realtime artifact upload failed." : error;
    }
  }
}

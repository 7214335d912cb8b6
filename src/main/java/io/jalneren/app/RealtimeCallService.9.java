/*
 * Handles camera scene and camera feedback requests that arrive on a RealtimeLane during a
 * realtime session. It waits for, or starts, the native camera buffer, then captures a photo, a
 * live clip or a retrospective set of recorded segments. Uploads run as multipart POSTs on one
 * background thread, so they never run in parallel. The requestId ties each upload to two shared
 * structures: the set of cancelled ids and the map of in-flight calls. Session and camera settings
 * held in fields are copied into an immutable form snapshot before any body is built, so later
 * changes cannot alter a form that is already being sent.
 */
package io.jalneren.app;
import android.app.Service;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Camera callbacks and waiting steps are posted to the main looper, while HTTP work runs on
 * cameraUploadExecutor. Fields read from both sides are either volatile or copied into locals
 * before use.
 */
public class RealtimeCallService extends Service {
    /**
     * Main-thread handler that drives the wait-for-camera polling and the release of snapshot
     * segments.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared HTTP client. It sends a ping every 20 seconds on long-lived connections and lets
     * OkHttp retry after a connection failure.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build();
    /**
     * Single worker thread, so photo and clip uploads run one after another in the order they were
     * queued.
     */
    private final ExecutorService cameraUploadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Ids of cancelled requests. They are checked with remove(), so each cancellation is consumed
     * by the first check that sees it.
     */
    private final Set<String> cancelledCameraRequestIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * In-flight HTTP calls keyed by requestId, so another thread can find and cancel an upload
     * that is still running.
     */
    private final Map<String, Call> cameraUploadCalls = new ConcurrentHashMap<>();
    private volatile String mode = "";
    private NativeCameraBuffer cameraBuffer;
    private volatile boolean cameraDesired;
    private String realtimeSessionId = "";
    /**
     * Last known session as JSON text. It is parsed afresh on every use, and null or empty text is
     * treated as an empty object.
     */
    private String lastSessionJson = "{}";
    private volatile boolean appVisible = true;
    /**
     * Default camera settings. A request may override orientation and aspect ratio; facing mode is
     * always taken from here.
     */
    private String cameraFacingMode = "back";
    private String cameraOrientation = "source";
    private String cameraAspectRatio = "source";
    /**
     * Analytics access labels copied verbatim into every upload form, with the two booleans sent
     * as "1" or "0".
     */
    private String cameraAnalyticsAccessKind = "";
    private String cameraAnalyticsAccessReason = "";
    private boolean cameraAnalyticsSyntheticAccess = false;
    private boolean cameraAnalyticsTestAccess = false;
    /**
     * Builds a request body for a given capture id. The id is a parameter so a fresh body can be
     * made for whatever capture id the caller supplies, and the body may throw while it reads
     * files.
     */
    @FunctionalInterface
    private interface CameraSceneRequestBodyFactory {
        RequestBody create(String captureId) throws Exception;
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
        final JSONObject raw,
        final String failureStatus,
        final int failedAttempts,
        final RealtimeLane lane,
        final JSONObject request,
        final String objective,
        final int remainingAttempts
    ) {
        // The callback runs whenever the buffer finishes applying the control. The outcome is
        // decorated before its ok flag is read.
        cameraBuffer.applyControl(control, (outcome) -> {
            decorateNativeCameraControlResult(outcome);
            if (!outcome.optBoolean("ok", false)) {
                // The error fields are written into the caller's raw object. A failure while
                // writing is ignored, so the result is still sent.
                try {
                    raw
                        .put("ok", false)
                        .put("error", outcome.optString("error", "The suggested camera adjustment was unavailable."))
                        .put("visualFeedbackStatus", "blocked")
                        .put("visualFeedbackSummary", failureStatus)
                        .put("visualFeedbackAttempts", failedAttempts);
                } catch (Exception ignored) {}
                sendNativeCameraControlResult(lane, request, raw);
                return;
            }
            // The failure count passed on rises by one, so a call with failedAttempts 2 starts
            // feedback round 3.
            runNativeCameraFeedback(lane, request, outcome, objective, failedAttempts + 1, remainingAttempts);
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
            .header("User-Agent", "OzzzAndroidNativeCamera/0.1.73-android16")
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
        return Math.min(4000L, 250L * (1L << (attempt - 1)));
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

}

/*
 * Runs camera-scene analysis requests for a realtime call and sends their results back over the
 * caller's lane. executeNativeCameraFullAnalysis builds a JSON payload from the last session
 * snapshot and the tool request, then hands executeCameraSceneHttp a body factory. That method
 * posts the payload and retries it, and the caller decides when a request is cancelled through
 * cancelledCameraRequestIds. Results are then stamped with ids and language fields by the send
 * helpers, or reported as billing and clip events by publishNativeCameraStage. Most failures are
 * logged rather than thrown.
 */
package io.jalneren.app;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;

/**
 * The service cannot be bound, because onBind returns null, so clients have to start it rather
 * than bind to it.
 */
public class RealtimeCallService extends Service {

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

    private static final String TAG = "OzzzRealtimeCall";

    /**
     * Counts every attempt, including the first one.
     */
    private static final int CAMERA_SCENE_REQUEST_ATTEMPTS_MAX = 6;

    /**
     * The 20-second pings keep idle connections alive, and OkHttp may also retry a failed
     * connection by itself, underneath the attempt loop here.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build();
    /**
     * Holds one-shot cancellation flags, because every check uses remove. A flag is consumed by
     * the first check that sees it, so a cancelled id is honoured only once.
     */
    private final Set<String> cancelledCameraRequestIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * Maps a request id to its Call only while an attempt is in flight. Each attempt replaces the
     * entry, and the finally block removes it.
     */
    private final Map<String, Call> cameraUploadCalls = new ConcurrentHashMap<>();

    /**
     * Volatile so that reads from worker threads see the latest value; the fields after it are
     * plain fields.
     */
    private volatile String mode = "";
    private String realtimeSessionId = "";
    private String lastSessionJson = "{}";
    private String cameraAnalyticsAccessKind = "";
    private String cameraAnalyticsAccessReason = "";
    private boolean cameraAnalyticsSyntheticAccess;
    private boolean cameraAnalyticsTestAccess;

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
        String freshOnceRequestId = "";
        int freshRotations = 0;
        double retryChargedUsd = 0;
        double retryCostUsd = 0;
        // Cancellation is checked before the request is built, so a cancelled id causes no further
        // network call.
        for (int attempt = 1; attempt <= CAMERA_SCENE_REQUEST_ATTEMPTS_MAX; attempt++) {
            if (cancelledCameraRequestIds.remove(requestId)) return null;
            Request.Builder builder = new Request.Builder()
                .url(endpoint)
                .header("Accept", "application/json")
                .header("User-Agent", "OzzzAndroidNativeCamera/0.1.73-android16")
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
                    if (attempt >= CAMERA_SCENE_REQUEST_ATTEMPTS_MAX) {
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
                                && freshRotations < 2;
                        boolean canRetry = attempt < CAMERA_SCENE_REQUEST_ATTEMPTS_MAX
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
                                freshOnceRequestId = rotatedCameraSceneRequestIdentity(originalRetryIdentity, retryIdentityField, freshRotations);
                                retryIdentity = freshOnceRequestId;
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
                shouldRetry = attempt < CAMERA_SCENE_REQUEST_ATTEMPTS_MAX;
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
            case android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "builtin_speaker";
            case android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "builtin_earpiece";
            case android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "wired_headphones";
            case android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET: return "wired_headset";
            case android.media.AudioDeviceInfo.TYPE_USB_DEVICE: return "usb_device";
            case android.media.AudioDeviceInfo.TYPE_USB_HEADSET: return "usb_headset";
            case android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "bluetooth_a2dp";
            case android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "bluetooth_sco";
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

}

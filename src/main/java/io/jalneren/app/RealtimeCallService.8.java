/*
 * Runs a foreground service that keeps a realtime call alive and reports its state and relay
 * events to the rest of the app. Each state snapshot is serialized to JSON, stored in private
 * SharedPreferences and sent as a broadcast limited to this package; selected events are also kept
 * in a rolling history there. Call and wake-word modes share one notification slot and choose
 * foreground service types from microphone need and camera permission. Camera relay requests are
 * taken over natively while the app is hidden, or when a retrospective capture reaches back past
 * the app's visible period. The work then runs on the main looper, with photo-feedback uploads
 * serialized on a single background executor and cancellable by request id.
 */
package io.jalneren.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealtimeCallService extends Service {
    /**
     * One preferences file holds both the last state ("state_json") and the recent event history
     * ("events_json"), so the instance and static publishing paths read and write the same store.
     */
    private static final String PREFS_NAME = "ozzz_realtime_call";
    private static final String STATUS_ACTION = "io.jalneren.app.REALTIME_CALL_STATUS";
    private static final String CHANNEL_ID = "ozzz_realtime_call";
    /**
     * Call and wake-word foreground modes both post under this id, so starting one replaces the
     * other's notification instead of showing two.
     */
    private static final int NOTIFICATION_ID = 1603;

    /**
     * Native camera control and scene requests are posted here, so they run on the main thread
     * even when the relay event arrives on another thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * publishState reports running as true when this flag is set or when the status is connecting,
     * running or stopping; acknowledgeForegroundServiceStartIfNeeded skips its placeholder
     * notification once this is set.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * These wake-word and preroll counters are only reported in state snapshots; volatile makes a
     * value written on one thread visible to the publishing thread.
     */
    private volatile int lastWakeWordTailTransferredInputSamples;
    private volatile int lastWakeWordTailTransferredRelaySamples;

    private volatile String mode = "";
    private String realtimeSessionId = "";
    /**
     * Parsed on demand by activeSessionAppUrl; an empty string is treated like "{}".
     */
    private String lastSessionJson = "{}";
    private String systemAssistantSessionId = "";
    private long systemAssistantSessionGeneration;
    private boolean holdToEarMode;

    /**
     * These flags are volatile because relay and upload callbacks read them off the main thread,
     * for example when publishing events from the upload executor.
     */
    private volatile boolean micPaused;
    private volatile boolean micCaptureReady;
    private volatile boolean radioHandsFreeInterrupt;
    private volatile boolean cameraDesired;
    /**
     * Set only while the app is visible and cleared when the camera is turned off; a background
     * request can turn the camera back on only if this is still true.
     */
    private volatile boolean cameraForegroundPromoted;
    private volatile boolean androidAssistantSession;
    private volatile boolean assistantPreparing;

    private volatile int lastAssistantPrerollFlushedChunks;
    private volatile NativePcmPlayback.Diagnostics lastPlaybackDiagnostics;

    private NativeCameraBuffer cameraBuffer;
    /**
     * Defaults to visible; appVisibleSinceMs marks when the current visible period began and
     * bounds how far a native retrospective capture may reach.
     */
    private volatile boolean appVisible = true;
    private volatile long appVisibleSinceMs = System.currentTimeMillis();
    private String cameraFacingMode = "back";
    private String cameraDisplayMode = "preview";
    private String cameraQuality = "balanced";
    private String cameraOrientation = "source";
    private String cameraAspectRatio = "source";
    /**
     * A single thread runs the feedback uploads one at a time, in the order the photos arrive.
     */
    private final ExecutorService cameraUploadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Ids of cancelled camera requests; the feedback loop removes an id when it sees it, so each
     * marker stops the pending work once.
     */
    private final Set<String> cancelledCameraRequestIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * In-flight upload calls keyed by request id, so a cancellation event can abort the network
     * call directly.
     */
    private final Map<String, Call> cameraUploadCalls = new ConcurrentHashMap<>();
    /**
     * Reported in every state snapshot as captureGeneration.
     */
    private final AtomicLong captureGeneration = new AtomicLong();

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
            // The URI is rebuilt from its raw path, query and fragment so percent-encoding
            // survives. A port of -1 keeps the URL without an explicit port.
            return new URI(scheme, uri.getRawUserInfo(), uri.getHost(), uri.getPort(), uri.getRawPath(), uri.getRawQuery(), uri.getRawFragment()).toString();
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
                    .put("assistantLaunchLease", AndroidAssistantLaunchLease.current())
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
            Log.w("OzzzRealtimeCall", "Could not publish native realtime state", error);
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
            Log.w("OzzzRealtimeCall", "Could not publish native realtime relay event", error);
        }
    }

    private void publishPayload(String kind, String payload, boolean rememberState) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Only state payloads are remembered; apply() writes asynchronously, so the broadcast
        // below may go out before the write reaches disk.
        if (rememberState) prefs.edit().putString("state_json", payload).apply();
        // setPackage restricts delivery to receivers in this app's own package.
        Intent intent = new Intent(STATUS_ACTION)
                .setPackage(getPackageName())
                .putExtra("status_kind", kind)
                .putExtra("status_json", payload);
        sendBroadcast(intent);
    }

    /**
     * Keeps a rolling history of the newest 120 event payloads. If the stored value fails to
     * parse, the history restarts empty rather than failing the append.
     */
    private static void appendRecentEvent(Context context, JSONObject payload) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        JSONArray current;
        try {
            current = new JSONArray(prefs.getString("events_json", "[]"));
        } catch (Exception error) {
            current = new JSONArray();
        }
        current.put(payload);
        // With 121 entries, the copy starts at index 1 and keeps indices 1 through 120, dropping
        // only the oldest.
        if (current.length() > 120) {
            JSONArray trimmed = new JSONArray();
            for (int index = current.length() - 120; index < current.length(); index += 1) {
                trimmed.put(current.opt(index));
            }
            current = trimmed;
        }
        prefs.edit().putString("events_json", current.toString()).apply();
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
            context.sendBroadcast(new Intent(STATUS_ACTION)
                    .setPackage(context.getPackageName())
                    .putExtra("status_kind", "event")
                    .putExtra("status_json", payload.toString()));
        } catch (Exception error) {
            Log.w("OzzzRealtimeCall", "Could not publish durable native realtime artifact", error);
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

        Notification.Builder builder = new Notification.Builder(this, "ozzz_wake_word");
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
        if (manager.getNotificationChannel("ozzz_wake_word") == null) {
            NotificationChannel channel = new NotificationChannel(
                    "ozzz_wake_word",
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
        clean(payload.optString("requestId", ""), 180);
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
        if ("balanced".equals(nextQuality) || "high".equals(nextQuality) || "maximum".equals(nextQuality)) cameraQuality = "balanced";
        String nextResolution = payload.optString("resolution", "unchanged");
        if ("720p".equals(nextResolution)) cameraQuality = "balanced";
        else if ("1080p".equals(nextResolution) || "2160p".equals(nextResolution) || "maximum".equals(nextResolution)) cameraQuality = "balanced";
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
                                waitForNativeCameraThen(0, () -> cameraBuffer.applyControl(action, adjustResult -> {
                                    decorateNativeCameraControlResult(adjustResult);
                                    runNativeCameraFeedback(lane, request, adjustResult, objective, attempt + 1, maxAttempts);
                                }), () -> sendNativeCameraError(lane, request, true, "The background camera did not become ready for the requested adjustment."));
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

}

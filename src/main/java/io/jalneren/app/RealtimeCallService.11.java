/*
 * Runs realtime relay lanes for a call over OkHttp WebSockets. Each RealtimeLane connects with a
 * bearer ticket and buffers outgoing audio until the relay sends its ready event, then flushes the
 * buffer in order. Incoming relay events drive PCM playback, artifact observation and camera
 * handling, and on the voice lane they also trigger response requests built from the last session
 * JSON. Failures, closes and refused sends detach the socket under the lane lock, report the lane
 * unavailable and post a backoff reconnect on the main looper. The running flag, playback, mode
 * and session id are shared by every lane.
 */
package io.jalneren.app;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.json.JSONObject;

public class RealtimeCallService extends Service {
    /**
     * Reconnects are posted here, so connect runs on the main looper rather than on an OkHttp
     * callback thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Checked by connect and scheduleReconnect; while false, no lane opens a socket or schedules a
     * reconnect.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * One client is shared by all lanes; OkHttp sends a ping every 20 seconds and fails the socket
     * when the peer stops answering, which reaches onFailure.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build();

    /**
     * Other threads can replace this, so callers copy it to a local before testing and using it.
     */
    private volatile NativePcmPlayback pcmPlayback;
    private volatile NativeRealtimeArtifactStore realtimeArtifactStore;
    /**
     * When true, the voice lane does not send its own response_create after speech stops or audio
     * is committed.
     */
    private volatile boolean clientResponseDispatch;
    private volatile String mode = "";
    /**
     * Copied into every lane control event by relayControlEvent.
     */
    private String realtimeSessionId = "";
    /**
     * Parsed again on each voice-lane open and each response request; null or empty falls back to
     * an empty object, so every opt default applies.
     */
    private String lastSessionJson = "{}";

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
                .header("User-Agent", "OzzzAndroidNativeRealtime/0.1.73-android16")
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
                || pendingAudio.size() >= 512
                || pendingAudioPcmBytes + chunkBytes > 1048576L) {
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
            Log.i("OzzzRealtimeCall", "Closing realtime lane=" + name + " reason=" + (reason == null ? "client_stop" : reason));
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
                        .put("playbackSettlementProtocolVersion", 1)
                        .put("analyticsAccessKind", session.optString("analyticsAccessKind", ""))
                        .put("analyticsAccessReason", session.optString("analyticsAccessReason", ""))
                        .put(
                            "analyticsSyntheticAccess",
                            session.optBoolean("analyticsSyntheticAccess", false))
                        .put("analyticsTestAccess", session.optBoolean("analyticsTestAccess", false))
                        .toString());
                    if (!sent) throw new IllegalStateException("Native playback capability handshake was rejected.");
                } catch (Exception error) {
                    Log.e("OzzzRealtimeCall", "Could not send native playback capability handshake", error);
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
                    if (version != 1) {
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
                Log.w("OzzzRealtimeCall", "Invalid native realtime relay message", error);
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
            Log.w("OzzzRealtimeCall", "Realtime lane=" + name + " peer closing code=" + code
                + " reason=" + (reason == null ? "" : reason));
            handleRealtimeLaneUnavailable(this, wasReady);
            webSocket.close(code, reason == null ? "" : reason);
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
            Log.w("OzzzRealtimeCall", "Realtime lane=" + name + " closed code=" + code + " reason=" + (reason == null ? "" : reason));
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
            Log.e("OzzzRealtimeCall", "Realtime lane=" + name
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

    /**
     * Builds a request body for one capture id; creation may throw any exception.
     */
    @FunctionalInterface
    private interface CameraSceneRequestBodyFactory {
        RequestBody create(String captureId) throws Exception;
    }

    /**
     * Holds a private copy of name/value pairs used to build a multipart form for each capture.
     */
    private static final class NativeCameraSceneFormSnapshot {
        private final String[][] fields;

        NativeCameraSceneFormSnapshot(String[][] source) {
            // Allocates new String[source.length][2] rows and copies only the first two entries of
            // each source row, so later changes to the source arrays don't reach the snapshot.
            this.fields = (String[][]) Array.newInstance(String.class, new int[] {source.length, 2});
            for (int i = 0; i < source.length; i++) {
                fields[i][0] = source[i][0];
                fields[i][1] = source[i][1];
            }
        }

        /**
         * Each call returns a new builder with the fields in snapshot order, so one snapshot
         * serves many captures.
         */
        MultipartBody.Builder newForm(String captureId) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (String[] field : fields) {
                String fieldName = field[0];
                // The captureId field always takes the value passed in.
                builder.addFormDataPart(fieldName, "captureId".equals(fieldName) ? captureId : field[1]);
            }
            return builder;
        }
    }
}

/*
 * Runs a service that stages native camera captures and plays PCM audio through an AudioTrack. A
 * NativeStagedCameraCapture gets a first photo and a clip snapshot through callbacks. It uploads
 * each to /api/camera-scene on one background executor and reports results to a RealtimeLane. The
 * clip upload waits until both the photo stage and the snapshot have finished, and snapshots go
 * back to the shared cameraBuffer through the main-thread handler. AndroidPlaybackSink puts an
 * AudioTrack behind NativePcmPlayback.Sink and answers every call after release with a neutral
 * value.
 */
package io.jalneren.app;
import android.app.Service;
import android.media.AudioDeviceInfo;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import org.json.JSONObject;

public class RealtimeCallService extends Service {
    /**
     * Each posted snapshot release checks this again on the main thread, so it may be null by
     * then.
     */
    private NativeCameraBuffer cameraBuffer;
    /**
     * Every snapshot release here is posted through this main-looper handler, whichever thread
     * finished the work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * With one worker thread, photo and clip uploads from all captures run one at a time in queue
     * order.
     */
    private final ExecutorService cameraUploadExecutor = Executors.newSingleThreadExecutor();
    /**
     * The upload worker reads this, so it is synchronized; a request id found here stops the clip
     * upload, and the same remove call clears it.
     */
    private final Set<String> cancelledCameraRequestIds = Collections.synchronizedSet(new HashSet<>());

    /** Copy of the camera-scene form fields; the captureId value is replaced per attempt. */
    private static final class NativeCameraSceneFormSnapshot {
        private final String[][] fields;

        NativeCameraSceneFormSnapshot(String[][] fields) {
            // Each pair goes into a fresh two-column array, so later edits to the caller's array
            // leave this copy unchanged; only the first two entries of each row are kept.
            this.fields = new String[fields.length][2];
            for (int index = 0; index < fields.length; index++) {
                this.fields[index][0] = fields[index][0];
                this.fields[index][1] = fields[index][1];
            }
        }

        MultipartBody.Builder newForm(String attemptCaptureId) {
            // For fields {{"requestId","r1"},{"captureId","old"}} and attempt id "c2", the form
            // holds requestId=r1 and captureId=c2, in the original order.
            MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (String[] field : fields) {
                boolean frameCapture = "captureId".equals(field[0]);
                form.addFormDataPart(field[0], frameCapture ? attemptCaptureId : field[1]);
            }
            return form;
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

    private static final class RealtimePlaybackSeal {
        final long pcmBytes;
        final String pcmSha256;
        final long durationMs;
        RealtimePlaybackSeal(long pcmBytes, String pcmSha256, long durationMs) {
            this.pcmBytes = pcmBytes;
            this.pcmSha256 = pcmSha256;
            this.durationMs = durationMs;
        }
        boolean sameAs(RealtimePlaybackSeal other) {
            // A null other gives false; otherwise byte count, duration and hash must all match.
            return other != null && pcmBytes == other.pcmBytes && durationMs == other.durationMs
                    && pcmSha256.equals(other.pcmSha256);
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
                    Log.w("OzzzRealtimeCall", "Native staged camera video was unavailable: "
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
                    Log.w("OzzzRealtimeCall", "Native full-video camera analysis failed", error);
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

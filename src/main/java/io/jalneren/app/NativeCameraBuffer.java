package io.jalneren.app;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The realtime call's background camera memory. While running it records the camera into short
 * MP4 segments, one capture session per segment, and keeps the segments that can still fall inside
 * the longest look-back. A snapshot pins the segments it hands out until it is released, so the
 * rolling memory never deletes a file an upload is still reading. Camera callbacks and timers run
 * on the main looper; every method is synchronized because the service reads the state from other
 * threads. Results, errors and state changes are always posted to the main looper, never called
 * while the lock is held.
 */
final class NativeCameraBuffer {
  /** Length of one rolling segment. */
  static final long SEGMENT_MS = 5_000L;
  /** The service clamps every look-back to 60 s, so older segments are never asked for. */
  private static final long MAX_LOOKBACK_MS = 60_000L;
  private static final String DIRECTORY = "native-camera";

  interface Listener {
    void onCameraState(String status, String code, String message);
  }

  interface SnapshotCallback {
    void onSnapshot(Snapshot snapshot, String error);
  }

  interface PhotoCallback {
    void onPhoto(Photo photo, String error);
  }

  interface ControlCallback {
    void onResult(JSONObject result);
  }

  static final class Segment {
    final int sequence;
    final long startedAtMs;
    final long endedAtMs;
    final long durationMs;
    final File file;

    Segment(int sequence, long startedAtMs, long endedAtMs, File file) {
      this.sequence = sequence;
      this.startedAtMs = startedAtMs;
      this.endedAtMs = endedAtMs;
      this.durationMs = endedAtMs - startedAtMs;
      this.file = file;
    }
  }

  /** availableDurationMs is the recorded time of the segments handed over. */
  static final class Snapshot {
    final List<Segment> segments;
    final long availableDurationMs;

    Snapshot(List<Segment> segments, long availableDurationMs) {
      this.segments = segments;
      this.availableDurationMs = availableDurationMs;
    }
  }

  /** A JPEG the caller owns and deletes. */
  static final class Photo {
    final File file;

    Photo(File file) {
      this.file = file;
    }
  }

  private final Context context;
  private final Listener listener;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final CameraManager cameraManager;
  private final File directory;
  /**
   * Segment times are wall-clock times taken from the monotonic clock, so rotation and look-back
   * are not disturbed by a clock change during the call.
   */
  private final long wallClockOffsetMs = System.currentTimeMillis() - SystemClock.elapsedRealtime();
  private final Runnable rotateRunnable = this::rotate;

  private final List<Segment> segments = new ArrayList<>();
  /** Snapshot pins per segment; a pinned file is deleted only by the last release. */
  private final Map<Segment, Integer> holds = new HashMap<>();
  /** Still captures sent to the camera, answered in order by the image reader. */
  private final ArrayDeque<PhotoCallback> pendingPhotos = new ArrayDeque<>();
  /** Photos asked for between two segment sessions; sent once the next session is configured. */
  private final List<PhotoCallback> waitingPhotos = new ArrayList<>();
  private final List<SnapshotCallback> liveCallbacks = new ArrayList<>();
  /** Controls that reopened the camera, answered once it records again. */
  private final Map<ControlCallback, JSONArray> pendingControls = new LinkedHashMap<>();

  private String facing = "back";
  private String quality = "balanced";
  private boolean started;
  private boolean running;
  /** Bumped by every open, segment and teardown; callbacks of an older generation are ignored. */
  private int generation;
  private String cameraId = "";
  private int sensorOrientation;
  private boolean torchAvailable;
  private float minZoom = 1f;
  private float maxZoom = 1f;
  private float zoom = 1f;
  private boolean torch;

  private CameraDevice cameraDevice;
  private ImageReader imageReader;
  private CameraCaptureSession session;
  private MediaRecorder recorder;
  private Surface recorderSurface;
  private int sequence = -1;
  private File segmentFile;
  /** 0 until the recorder of the current segment has started. */
  private long segmentStartedAtMs;
  private int liveSequence = -1;
  private long liveDurationMs;
  private int photoCount;

  NativeCameraBuffer(Context context, Listener listener) {
    this.context = context.getApplicationContext();
    this.listener = listener;
    this.cameraManager = this.context.getSystemService(CameraManager.class);
    this.directory = new File(this.context.getCacheDir(), DIRECTORY);
    directory.mkdirs();
    // Segments and photos of an earlier process are no use to this call.
    File[] leftovers = directory.listFiles();
    if (leftovers != null) {
      for (File leftover : leftovers) leftover.delete();
    }
  }

  /** Facing is "front" or "back"; a change reopens a running camera on the other lens. */
  synchronized void configure(String facing, String quality) {
    String nextFacing = "front".equals(facing) ? "front" : "back";
    this.quality = quality == null ? "balanced" : quality;
    if (nextFacing.equals(this.facing)) return;
    this.facing = nextFacing;
    if (started) {
      teardown(false);
      started = true;
      openCamera();
    }
  }

  synchronized void start() {
    if (started) return;
    started = true;
    report("starting", "", "Opening the background camera.");
    openCamera();
  }

  /**
   * Closes the camera. The recorded memory stays for later snapshots unless discard is true;
   * pinned segments then go when their snapshot is released.
   */
  synchronized void stop(boolean discard) {
    boolean wasStarted = started;
    teardown(discard);
    if (wasStarted) {
      report("stopped", "", discard ? "Background camera memory was cleared." : "Background camera paused.");
    }
  }

  synchronized void destroy() {
    stop(true);
    for (Segment segment : holds.keySet()) segment.file.delete();
    holds.clear();
  }

  /** True once the camera records, including the short gaps between segments. */
  synchronized boolean isRunning() {
    return running;
  }

  synchronized long availableDurationMs() {
    prune();
    long total = 0L;
    for (Segment segment : segments) total += segment.durationMs;
    return total;
  }

  synchronized boolean hasRecentSegments() {
    prune();
    return !segments.isEmpty();
  }

  /**
   * A live snapshot records a fresh clip of lookbackMs from now and hands over that one segment;
   * concurrent live requests share it. Otherwise the segment in progress is closed and every
   * segment that reaches into the last lookbackMs is handed over, oldest first.
   */
  synchronized void snapshot(boolean live, long lookbackMs, SnapshotCallback callback) {
    if (live) {
      if (!running) {
        mainHandler.post(() -> callback.onSnapshot(null, "The background camera is not running."));
        return;
      }
      liveCallbacks.add(callback);
      if (liveCallbacks.size() == 1) {
        liveDurationMs = lookbackMs;
        if (segmentStartedAtMs > 0) rotate();
        liveSequence = sequence;
      }
      return;
    }
    if (segmentStartedAtMs > 0 && liveCallbacks.isEmpty()) rotate();
    prune();
    long from = nowMs() - lookbackMs;
    List<Segment> picked = new ArrayList<>();
    for (Segment segment : segments) {
      if (segment.endedAtMs > from) picked.add(segment);
    }
    if (picked.isEmpty()) {
      mainHandler.post(() -> callback.onSnapshot(null, "No camera video was recorded in the requested time."));
      return;
    }
    deliverSnapshot(callback, picked);
  }

  /** Unpins the segments; files that already left the rolling memory are deleted. */
  synchronized void releaseSnapshot(Snapshot snapshot) {
    if (snapshot == null) return;
    for (Segment segment : snapshot.segments) {
      Integer count = holds.get(segment);
      if (count == null) continue;
      if (count > 1) {
        holds.put(segment, count - 1);
      } else {
        holds.remove(segment);
        if (!segments.contains(segment)) segment.file.delete();
      }
    }
  }

  synchronized void takePhoto(long delayMs, PhotoCallback callback) {
    if (!running) {
      mainHandler.post(() -> callback.onPhoto(null, "The background camera is not running."));
      return;
    }
    mainHandler.postDelayed(() -> capturePhoto(callback), Math.max(0L, delayMs));
  }

  /**
   * Applies cameraFacingMode, zoom and torch where given. The result is the base result with ok
   * and the applied fields in verifiedFields, or ok false with an error.
   */
  synchronized void applyControl(JSONObject control, ControlCallback callback) {
    if (!running) {
      postControl(callback, null, "The background camera is not running.");
      return;
    }
    if (control.optBoolean("torch", false) && !torchAvailable) {
      postControl(callback, null, "This camera has no torch.");
      return;
    }
    JSONArray verified = new JSONArray();
    if (control.has("zoom")) {
      zoom = Math.max(minZoom, Math.min(maxZoom, (float) control.optDouble("zoom", zoom)));
      verified.put("zoom");
    }
    if (control.has("torch")) {
      torch = control.optBoolean("torch", false);
      verified.put("torch");
    }
    String nextFacing = control.optString("cameraFacingMode", "current");
    if (("front".equals(nextFacing) || "back".equals(nextFacing)) && !nextFacing.equals(facing)) {
      facing = nextFacing;
      // The torch asked for in the same control survives the reopen; only a stop turns it off.
      boolean keptTorch = torch;
      teardown(false);
      started = true;
      torch = keptTorch;
      verified.put("cameraFacingMode");
      pendingControls.put(callback, verified);
      openCamera();
      return;
    }
    if (session != null) {
      try {
        session.setRepeatingRequest(recordRequest(), null, mainHandler);
      } catch (CameraAccessException | IllegalStateException error) {
        postControl(callback, null, "The camera control could not be applied: " + error.getMessage());
        return;
      }
    }
    postControl(callback, verified, "");
  }

  /** The camera's current state, which every control result starts from. */
  synchronized JSONObject baseControlResult() {
    JSONObject result = new JSONObject();
    try {
      result.put("nativeBackgroundActive", running)
          .put("cameraFacingMode", facing)
          .put("activeLensId", cameraId)
          .put("zoom", zoom)
          .put("minZoom", minZoom)
          .put("maxZoom", maxZoom)
          .put("torch", torch)
          .put("torchAvailable", torchAvailable);
    } catch (Exception ignored) { }
    return result;
  }

  private void openCamera() {
    int openGeneration = ++generation;
    try {
      String found = null;
      int wanted = "front".equals(facing)
          ? CameraCharacteristics.LENS_FACING_FRONT
          : CameraCharacteristics.LENS_FACING_BACK;
      for (String id : cameraManager.getCameraIdList()) {
        Integer lensFacing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
        if (lensFacing != null && lensFacing == wanted) {
          found = id;
          break;
        }
      }
      if (found == null) {
        fail("camera_unavailable", "This device has no " + facing + " camera.");
        return;
      }
      CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(found);
      cameraId = found;
      Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
      sensorOrientation = orientation == null ? 0 : orientation;
      torchAvailable = Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
      Range<Float> zoomRange = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
      minZoom = zoomRange == null ? 1f : zoomRange.getLower();
      maxZoom = zoomRange == null ? 1f : zoomRange.getUpper();
      zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
      int[] size = videoProfile();
      imageReader = ImageReader.newInstance(size[0], size[1], ImageFormat.JPEG, 2);
      imageReader.setOnImageAvailableListener(this::onImageAvailable, mainHandler);
      cameraManager.openCamera(found, new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice device) {
          synchronized (NativeCameraBuffer.this) {
            if (openGeneration != generation) {
              device.close();
              return;
            }
            cameraDevice = device;
            startSegment();
          }
        }

        @Override
        public void onDisconnected(CameraDevice device) {
          device.close();
          synchronized (NativeCameraBuffer.this) {
            if (device == cameraDevice) fail("camera_disconnected", "Another app took the camera.");
          }
        }

        @Override
        public void onError(CameraDevice device, int error) {
          device.close();
          synchronized (NativeCameraBuffer.this) {
            if (device == cameraDevice || openGeneration == generation) {
              fail("camera_error", "The camera failed with error " + error + ".");
            }
          }
        }
      }, mainHandler);
    } catch (CameraAccessException | RuntimeException error) {
      fail("camera_open_failed", "The background camera could not be opened: " + error.getMessage());
    }
  }

  /** Width, height and bit rate: balanced is 720p, any other quality asks for 1080p. */
  private int[] videoProfile() {
    return "balanced".equals(quality) ? new int[] {1280, 720, 4_000_000} : new int[] {1920, 1080, 10_000_000};
  }

  private void startSegment() {
    int segmentGeneration = ++generation;
    sequence += 1;
    segmentFile = new File(directory, "segment-" + sequence + ".mp4");
    segmentStartedAtMs = 0L;
    try {
      int[] size = videoProfile();
      recorder = new MediaRecorder(context);
      recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
      recorder.setVideoSize(size[0], size[1]);
      recorder.setVideoFrameRate(30);
      recorder.setVideoEncodingBitRate(size[2]);
      recorder.setOrientationHint(sensorOrientation);
      // The recorder keeps its own copy of the descriptor, so the file is closed after prepare.
      try (RandomAccessFile output = new RandomAccessFile(segmentFile, "rw")) {
        recorder.setOutputFile(output.getFD());
        recorder.prepare();
      }
      recorderSurface = recorder.getSurface();
      cameraDevice.createCaptureSession(
          Arrays.asList(recorderSurface, imageReader.getSurface()),
          new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession configured) {
              synchronized (NativeCameraBuffer.this) {
                if (segmentGeneration != generation) {
                  configured.close();
                  return;
                }
                onSegmentSession(configured);
              }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession configured) {
              synchronized (NativeCameraBuffer.this) {
                if (segmentGeneration == generation) {
                  fail("camera_session_failed", "The camera could not start recording.");
                }
              }
            }
          },
          mainHandler);
    } catch (Exception error) {
      fail("camera_recording_failed", "The background camera could not record: " + error.getMessage());
    }
  }

  private void onSegmentSession(CameraCaptureSession configured) {
    session = configured;
    try {
      session.setRepeatingRequest(recordRequest(), null, mainHandler);
      recorder.start();
    } catch (Exception error) {
      fail("camera_recording_failed", "The background camera could not record: " + error.getMessage());
      return;
    }
    segmentStartedAtMs = nowMs();
    mainHandler.postDelayed(rotateRunnable, sequence == liveSequence ? liveDurationMs : SEGMENT_MS);
    if (!running) {
      running = true;
      report("running", "", "Background camera memory is recording.");
    }
    for (Map.Entry<ControlCallback, JSONArray> pending : pendingControls.entrySet()) {
      postControl(pending.getKey(), pending.getValue(), "");
    }
    pendingControls.clear();
    List<PhotoCallback> photos = new ArrayList<>(waitingPhotos);
    waitingPhotos.clear();
    for (PhotoCallback photo : photos) capturePhoto(photo);
  }

  private synchronized void rotate() {
    if (recorder == null) return;
    finishSegment();
    startSegment();
  }

  /**
   * Stops the recorder and keeps the segment when the recorder wrote it; a recorder that got no
   * frames fails to stop and its file is dropped. A finished live clip goes to its requests.
   */
  private void finishSegment() {
    mainHandler.removeCallbacks(rotateRunnable);
    if (recorder == null) return;
    boolean recorded = segmentStartedAtMs > 0;
    if (session != null) {
      session.close();
      session = null;
    }
    try {
      if (recorded) recorder.stop();
    } catch (RuntimeException error) {
      recorded = false;
    }
    recorder.release();
    recorder = null;
    Segment segment = null;
    if (recorded && segmentFile.length() > 0) {
      segment = new Segment(sequence, segmentStartedAtMs, nowMs(), segmentFile);
      segments.add(segment);
    } else {
      segmentFile.delete();
    }
    segmentStartedAtMs = 0L;
    prune();
    if (sequence == liveSequence) {
      liveSequence = -1;
      List<SnapshotCallback> callbacks = new ArrayList<>(liveCallbacks);
      liveCallbacks.clear();
      for (SnapshotCallback callback : callbacks) {
        if (segment == null) {
          mainHandler.post(() -> callback.onSnapshot(null, "The camera recorded no video for the clip."));
        } else {
          deliverSnapshot(callback, Collections.singletonList(segment));
        }
      }
    }
  }

  /** Closes everything and answers every open request with an error. */
  private void teardown(boolean discard) {
    generation += 1;
    started = false;
    finishSegment();
    if (cameraDevice != null) {
      cameraDevice.close();
      cameraDevice = null;
    }
    if (imageReader != null) {
      imageReader.close();
      imageReader = null;
    }
    running = false;
    torch = false;
    List<PhotoCallback> photos = new ArrayList<>(pendingPhotos);
    photos.addAll(waitingPhotos);
    pendingPhotos.clear();
    waitingPhotos.clear();
    for (PhotoCallback photo : photos) {
      mainHandler.post(() -> photo.onPhoto(null, "The background camera stopped before the photo was taken."));
    }
    for (SnapshotCallback callback : liveCallbacks) {
      mainHandler.post(() -> callback.onSnapshot(null, "The background camera stopped before the clip was recorded."));
    }
    liveCallbacks.clear();
    liveSequence = -1;
    for (ControlCallback callback : pendingControls.keySet()) {
      postControl(callback, null, "The background camera stopped before the control was applied.");
    }
    pendingControls.clear();
    if (discard) {
      for (Segment segment : segments) {
        if (!holds.containsKey(segment)) segment.file.delete();
      }
      segments.clear();
    }
  }

  /** An open or recording failure closes the camera, keeps the memory and reports the error. */
  private void fail(String code, String message) {
    teardown(false);
    report("error", code, message);
  }

  private void capturePhoto(PhotoCallback callback) {
    synchronized (this) {
      if (!running) {
        mainHandler.post(() -> callback.onPhoto(null, "The background camera is not running."));
        return;
      }
      if (session == null) {
        waitingPhotos.add(callback);
        return;
      }
      try {
        CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        request.addTarget(imageReader.getSurface());
        applySettings(request);
        request.set(CaptureRequest.JPEG_ORIENTATION, sensorOrientation);
        session.capture(request.build(), new CameraCaptureSession.CaptureCallback() {
          @Override
          public void onCaptureFailed(
              CameraCaptureSession failedSession, CaptureRequest failedRequest, CaptureFailure failure) {
            synchronized (NativeCameraBuffer.this) {
              if (pendingPhotos.remove(callback)) {
                mainHandler.post(() -> callback.onPhoto(null, "The camera could not take the photo."));
              }
            }
          }
        }, mainHandler);
        pendingPhotos.add(callback);
      } catch (CameraAccessException | RuntimeException error) {
        mainHandler.post(() -> callback.onPhoto(null, "The camera could not take the photo: " + error.getMessage()));
      }
    }
  }

  private synchronized void onImageAvailable(ImageReader reader) {
    Image image = reader.acquireNextImage();
    if (image == null) return;
    PhotoCallback callback = pendingPhotos.poll();
    try {
      if (callback == null) return;
      ByteBuffer jpeg = image.getPlanes()[0].getBuffer();
      byte[] bytes = new byte[jpeg.remaining()];
      jpeg.get(bytes);
      File file = new File(directory, "photo-" + System.currentTimeMillis() + "-" + photoCount++ + ".jpg");
      try (FileOutputStream output = new FileOutputStream(file)) {
        output.write(bytes);
      }
      mainHandler.post(() -> callback.onPhoto(new Photo(file), null));
    } catch (Exception error) {
      mainHandler.post(() -> callback.onPhoto(null, "The photo could not be saved: " + error.getMessage()));
    } finally {
      image.close();
    }
  }

  private CaptureRequest recordRequest() throws CameraAccessException {
    CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
    request.addTarget(recorderSurface);
    applySettings(request);
    return request.build();
  }

  private void applySettings(CaptureRequest.Builder request) {
    request.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom);
    request.set(CaptureRequest.FLASH_MODE, torch ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
  }

  private void deliverSnapshot(SnapshotCallback callback, List<Segment> picked) {
    long total = 0L;
    for (Segment segment : picked) {
      holds.merge(segment, 1, Integer::sum);
      total += segment.durationMs;
    }
    Snapshot snapshot = new Snapshot(Collections.unmodifiableList(new ArrayList<>(picked)), total);
    mainHandler.post(() -> callback.onSnapshot(snapshot, null));
  }

  /** Drops segments that ended before the longest look-back; pinned files wait for release. */
  private void prune() {
    long oldest = nowMs() - MAX_LOOKBACK_MS;
    while (!segments.isEmpty() && segments.get(0).endedAtMs <= oldest) {
      Segment segment = segments.remove(0);
      if (!holds.containsKey(segment)) segment.file.delete();
    }
  }

  private void postControl(ControlCallback callback, JSONArray verified, String error) {
    JSONObject result = baseControlResult();
    try {
      if (verified != null) result.put("ok", true).put("verifiedFields", verified);
      else result.put("ok", false).put("error", error.isEmpty() ? "The camera control failed." : error);
    } catch (Exception ignored) { }
    mainHandler.post(() -> callback.onResult(result));
  }

  private void report(String status, String code, String message) {
    mainHandler.post(() -> listener.onCameraState(status, code, message));
  }

  private long nowMs() {
    return wallClockOffsetMs + SystemClock.elapsedRealtime();
  }
}

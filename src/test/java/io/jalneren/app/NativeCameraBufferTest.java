/*
 * Exercises NativeCameraBuffer under Robolectric with a shadowed back-facing camera.
 * recordSegments starts a buffer and steps the main looper one SEGMENT_MS at a time, writing a
 * byte into each empty file in the native-camera cache directory so segments have content.
 * snapshot turns the callback API into a return value through the shared results list. The tests
 * then check lookback trimming, that releasing a snapshot deletes files the stopped buffer no
 * longer keeps, and that control on an unstarted buffer reports failure.
 */
package io.jalneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class NativeCameraBufferTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Object> results = new ArrayList<>();

  /**
   * Camera "0" is registered as back-facing before start. Each loop pass lets pending main-thread
   * work open a segment file, fills that file, then advances the clock by one SEGMENT_MS.
   */
  private NativeCameraBuffer recordSegments(int count) throws Exception {
    CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
    NativeCameraBuffer buffer = new NativeCameraBuffer(app, (status, code, message) -> { });
    buffer.start();
    for (int index = 0; index < count; index += 1) {
      shadowOf(Looper.getMainLooper()).idle();
      // Plays the encoder: the shadowed MediaRecorder writes nothing into the open segment file.
      for (File file : new File(app.getCacheDir(), "native-camera").listFiles()) {
        // Only files still at zero length get a byte, so files filled on earlier passes stay at
        // one byte.
        if (file.length() == 0) try (FileOutputStream out = new FileOutputStream(file)) { out.write(1); }
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NativeCameraBuffer.SEGMENT_MS));
    }
    return buffer;
  }

  /** The snapshot, or the error the callback gave. */
  private Object snapshot(NativeCameraBuffer buffer, long lookbackMs) {
    // The callback receives either a snapshot or an error. Idling the looper makes it run, and
    // remove(0) takes that single result so results is empty again for the next call.
    buffer.snapshot(false, lookbackMs, (snapshot, error) -> results.add(snapshot == null ? error : snapshot));
    shadowOf(Looper.getMainLooper()).idle();
    return results.remove(0);
  }

  @Test
  public void snapshotHandsOverTheSegmentsInsideTheLookbackOrAnError() throws Exception {
    NativeCameraBuffer buffer = recordSegments(3);
    assertTrue(buffer.isRunning());
    NativeCameraBuffer.Snapshot snapshot =
        (NativeCameraBuffer.Snapshot) snapshot(buffer, NativeCameraBuffer.SEGMENT_MS + 1);
    assertEquals(2, snapshot.segments.size());
    assertEquals(1, snapshot.segments.get(0).sequence);
    assertEquals(2 * NativeCameraBuffer.SEGMENT_MS, snapshot.availableDurationMs);

    // A buffer that was never started answers with a non-empty error string instead of a snapshot.
    Object nothing = snapshot(new NativeCameraBuffer(app, (status, code, message) -> { }), 60_000);
    assertTrue(nothing instanceof String && !((String) nothing).isEmpty());
  }

  @Test
  public void releaseDeletesTheFilesTheMemoryNoLongerKeeps() throws Exception {
    NativeCameraBuffer buffer = recordSegments(2);
    NativeCameraBuffer.Snapshot snapshot = (NativeCameraBuffer.Snapshot) snapshot(buffer, 60_000);
    // After stop(true) the buffer keeps no recent segments, yet the snapshot's file survives until
    // releaseSnapshot deletes it.
    buffer.stop(true);
    assertFalse(buffer.hasRecentSegments());
    File file = snapshot.segments.get(0).file;
    assertTrue(file.exists());
    buffer.releaseSnapshot(snapshot);
    assertFalse(file.exists());
  }

  @Test
  public void controlOnAStoppedBufferAnswersNotOk() throws Exception {
    NativeCameraBuffer buffer = new NativeCameraBuffer(app, (status, code, message) -> { });
    buffer.applyControl(new JSONObject().put("zoom", 2), results::add);
    shadowOf(Looper.getMainLooper()).idle();
    JSONObject result = (JSONObject) results.get(0);
    assertFalse(result.getBoolean("ok"));
    assertFalse(result.getString("error").isEmpty());
  }
}

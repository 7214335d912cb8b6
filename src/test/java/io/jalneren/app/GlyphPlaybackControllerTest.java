/*
 * Drives GlyphPlaybackController through the calls the page bridge makes and reads the frame that
 * the shared GlyphManager last received. With the supported model set, the summed light values
 * rise with the audio levels and drop to zero once silence outlasts the hold. Without that model
 * set, no frame is ever sent.
 */
package io.jalneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.taltato.ketchum.Glyph;
import com.taltato.ketchum.GlyphManager;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class GlyphPlaybackControllerTest {
  /**
   * The same singleton the controller writes to, so getLastFrame shows what it rendered.
   */
  private final GlyphManager manager = GlyphManager.getInstance(RuntimeEnvironment.getApplication());

  @Test
  public void onAPosedPhoneTheLightsFollowTheAudioLevels() throws InterruptedException {
    // Reports the supported phone model, which the second test leaves unset.
    ShadowBuild.setModel(Glyph.DEVICE_22111);
    GlyphPlaybackController controller = startPlaying();
    controller.setAudioSignal(20, 15, 20, 10, "assistant");
    idle();
    int quiet = total();
    controller.setAudioSignal(90, 85, 90, 80, "assistant");
    idle();
    int loud = total();
    assertTrue(quiet + " then " + loud, quiet > 0 && loud > quiet);
    // Silence within the hold (320 ms, on the wall clock) keeps the lights; silence after it turns
    // them off.
    controller.setAudioSignal(0, 0, 0, 0, "assistant");
    idle();
    assertEquals(loud, total());
    // 400 ms of real sleep passes the 320 ms hold, which is measured on the wall clock rather than
    // on the looper's virtual time.
    Thread.sleep(400);
    controller.setAudioSignal(0, 0, 0, 0, "assistant");
    idle();
    assertEquals(0, total());
  }

  @Test
  public void withoutASupportedPhoneTheControllerStaysIdle() {
    GlyphPlaybackController controller = startPlaying();
    controller.setAudioSignal(90, 85, 90, 80, "assistant");
    controller.pulseTtsPacket("assistant", 3);
    idle();
    // No frame reached the manager at all, not merely a dark frame.
    assertNull(manager.getLastFrame());
  }

  // As MainActivity starts it and its bridge (glyphPlayback, glyphAudio) feeds it.
  private GlyphPlaybackController startPlaying() {
    GlyphPlaybackController controller = new GlyphPlaybackController(RuntimeEnvironment.getApplication());
    controller.start();
    controller.setPlayback("playing", 40, "assistant");
    idle();
    return controller;
  }

  private int total() {
    // Sum of every light value; getLastFrame must not be null, so this only works after a frame
    // was rendered.
    return Arrays.stream(manager.getLastFrame().getLights()).sum();
  }

  private void idle() {
    // Runs the tasks the controller posted to the main looper, without advancing virtual time.
    shadowOf(Looper.getMainLooper()).idle();
  }
}

/*
 * Renders glyph matrix frames under Robolectric and checks the light values on the 25 by 25 grid,
 * where index i is column i % 25 and row i / 25. It covers text placed at an offset with a forced
 * marquee, a scaled image, and three stacked layers.
 */
package com.taltato.ketchum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlyphMatrixTest {
  /**
   * Side of the square grid; a frame holds LENGTH * LENGTH values.
   */
  private static final int LENGTH = 25;
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void textLightsOnlyItsLettersAndTheMarqueeShiftsThem() {
    GlyphMatrixObject text = new GlyphMatrixObject.Builder()
      .setText("Hi", GlyphMatrixObject.TYPE_MARQUEE_FORCE).setPosition(3, 6).setBrightness(200).build();
    List<int[]> ticks = new ArrayList<>();
    GlyphMatrixFrameWithMarquee frame = new GlyphMatrixFrame.Builder().addTop(text)
      .buildWithMarquee(context, new Handler(Looper.getMainLooper()), 100, 1, ticks::add);
    int[] first = frame.render();
    // Width in lights of the two letters as laid out, which bounds the columns the text may light.
    int width = GlyphMatrixUtils.getLetterMaxLength(GlyphMatrixUtils.getLetterConfigs("Hi", context, null), false);
    int lit = 0;
    for (int i = 0; i < first.length; i++) {
      if (first[i] == 0) continue;
      lit++;
      assertEquals(200, first[i]);
      // Every lit light carries the brightness that was set and lies in columns 3 up to 3 + width,
      // from row 6 down.
      assertTrue(i % LENGTH >= 3 && i % LENGTH < 3 + width && i / LENGTH >= 6);
    }
    // More than eight lit lights shows the letters were actually drawn, not merely kept in bounds.
    assertTrue(lit > 8);

    frame.startMarquee();
    // Idling the main looper for 100 ms of virtual time yields exactly one marquee tick.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(1, ticks.size());
    for (int i = 0; i < first.length; i++) {
      // After one tick each light holds its right neighbour's old value, so the text moved one
      // column left. The last column is skipped because its neighbour lies off the row.
      if (i % LENGTH < LENGTH - 1) assertEquals(first[i + 1], ticks.get(0)[i]);
    }
  }

  @Test
  public void imageMapsABrightPixelAtItsPlaceAndScale() {
    Bitmap image = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
    image.eraseColor(Color.BLACK);
    image.setPixel(1, 2, Color.WHITE);
    GlyphMatrixObject obj = new GlyphMatrixObject.Builder().setImageSource(image).setScale(40).setPosition(3, 4).build();
    int[] frame = new GlyphMatrixFrame.Builder().addTop(obj).build(context).render();
    // Scale 40 fits the 5 pixels into 10 lights, so the pixel covers 2x2 lights from (3+2, 4+4).
    for (int i = 0; i < frame.length; i++) {
      boolean bright = i % LENGTH >= 5 && i % LENGTH <= 6 && i / LENGTH >= 8 && i / LENGTH <= 9;
      // Black maps to 0 and white to 255, so only the four covered lights may be lit.
      assertEquals(bright ? 255 : 0, frame[i]);
    }
  }

  @Test
  public void stackedLayersTakeTheTopValue() {
    int[] top = new int[LENGTH * LENGTH];
    int[] mid = new int[LENGTH * LENGTH];
    int[] low = new int[LENGTH * LENGTH];
    top[0] = 9;
    mid[0] = mid[1] = 5;
    low[0] = low[1] = low[2] = 1;
    int[] frame = new GlyphMatrixFrame.Builder().addTop(top).addMid(mid).addLow(low).build(context).render();
    // Index 0 shows the top 9; index 1 shows the mid 5 because top is 0 there; index 2 shows the
    // low 1; index 3 is empty in every layer. A zero in a higher layer lets the layer below it
    // show through.
    assertArrayEquals(new int[] {9, 5, 1, 0}, Arrays.copyOf(frame, 4));
  }
}

// Example, not a test: builds light matrix frames as a caller of the light SDK would, with the
// stand-ins in stubs/android, and prints each 25x25 frame as rows of '.' (dark), '+' (dim) and
// '#' (bright). Run under Robolectric by the README's command
// mvn -q -B test-compile exec:exec -Dhost.class=com.taltato.ketchum.GlyphMatrixExample
package com.taltato.ketchum;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlyphMatrixExample {
  private static final int LENGTH = 25;

  @Test
  public void run() {
    Context context = RuntimeEnvironment.getApplication();
    GlyphMatrixObject text = new GlyphMatrixObject.Builder().setText("Hi").setPosition(6, 7).build();
    print("text", new GlyphMatrixFrame.Builder().addTop(text).build(context).render());

    // A 5x5 image: a bright diagonal and a dim one, scaled up to the whole matrix.
    Bitmap image = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
    image.eraseColor(Color.BLACK);
    for (int i = 0; i < 5; i++) {
      image.setPixel(4 - i, i, Color.DKGRAY);
      image.setPixel(i, i, Color.WHITE);
    }
    GlyphMatrixObject picture = new GlyphMatrixObject.Builder().setImageSource(image).build();
    print("image", new GlyphMatrixFrame.Builder().addTop(picture).build(context).render());

    // Raw layers: a bright row on top of a dim column on top of a dim border.
    int[] top = new int[LENGTH * LENGTH];
    int[] mid = new int[LENGTH * LENGTH];
    int[] low = new int[LENGTH * LENGTH];
    for (int i = 0; i < LENGTH; i++) {
      top[12 * LENGTH + i] = 255;
      mid[i * LENGTH + 12] = 60;
      low[i] = low[(LENGTH - 1) * LENGTH + i] = low[i * LENGTH] = low[i * LENGTH + LENGTH - 1] = 30;
    }
    print("layers", new GlyphMatrixFrame.Builder().addTop(top).addMid(mid).addLow(low).build(context).render());

    // A text too long for the row scrolls two lights each tick of 100 ms.
    GlyphMatrixObject longText = new GlyphMatrixObject.Builder()
        .setText("Marquee text", GlyphMatrixObject.TYPE_MARQUEE_AUTO).setPosition(0, 7).build();
    GlyphMatrixFrameWithMarquee marquee = new GlyphMatrixFrame.Builder().addTop(longText)
        .buildWithMarquee(context, new Handler(Looper.getMainLooper()), 100, 2, frame -> print("marquee tick", frame));
    print("marquee", marquee.render());
    marquee.startMarquee();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    marquee.stopMarquee();
  }

  private static void print(String title, int[] frame) {
    System.out.println(title + ":");
    StringBuilder rows = new StringBuilder();
    for (int i = 0; i < frame.length; i++) {
      rows.append(frame[i] == 0 ? '.' : frame[i] < 128 ? '+' : '#');
      if (i % LENGTH == LENGTH - 1) rows.append('\n');
    }
    System.out.print(rows);
  }
}

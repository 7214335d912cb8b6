/*
 * Checks media extraction from notifications. A big-picture style yields a stored PNG whose
 * reported kind, width, height, summary-text fallback and SHA-256 hash all match the file on disk.
 * A notification with only content text yields a result that reports no media.
 */
package io.jalneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.CancellationSignal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationMediaExtractorTest {
  @Test
  public void bigPictureIsStoredWithSizeTypeAndHashAndPlainNotificationHasNoMedia() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Notification picture = new Notification.Builder(context, "chat")
        .setStyle(new Notification.BigPictureStyle()
            .bigPicture(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888))
            .setSummaryText("At the door"))
        .build();
    // A fresh signal that is never cancelled, so extraction runs through to its end.
    NotificationMediaExtractor.ExtractedMedia media = NotificationMediaExtractor.extract(
        context, picture, new CancellationSignal(), 6000L).media;
    assertEquals("big_picture", media.sourceKind);
    assertEquals("image/png", media.storedMimeType);
    // The big picture's summary text is what extract keeps as the fallback text.
    assertEquals("At the door", media.fallbackText);
    assertEquals(4, media.width);
    assertEquals(3, media.height);
    // Hashes the bytes as they were written to disk, so the stored file and the reported sha256
    // must agree; %064x zero-pads the digest to 64 hex digits.
    byte[] stored = Files.readAllBytes(media.file.toPath());
    assertEquals(String.format("%064x", new BigInteger(1,
        MessageDigest.getInstance("SHA-256").digest(stored))), media.sha256);

    NotificationMediaExtractor.Result none = NotificationMediaExtractor.extract(context,
        new Notification.Builder(context, "chat").setContentText("Hi").build(),
        new CancellationSignal(), 6000L);
    // Both the mediaPresent flag and hasMedia() must be false when the notification carries only
    // text.
    assertFalse(none.mediaPresent);
    assertFalse(none.hasMedia());
  }
}

package io.jalneren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.CancellationSignal;
import java.io.File;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationMediaAnalysisJobStoreTest {
  @Test
  public void sameMediaQueuedTwiceIsOneJobAndCancelByKeyRemovesItWithItsImage() {
    Context context = RuntimeEnvironment.getApplication();
    Notification notification = new Notification.Builder(context, "chat")
        .setStyle(new Notification.BigPictureStyle()
            .bigPicture(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)))
        .build();
    List<NotificationExpectation> candidates = Collections.singletonList(new NotificationExpectation(
        "e1", "", "com.example.chat", "", "Anna", "parcel at the door", "Your parcel is here.",
        NotificationExpectation.Status.ACTIVE, 1L, 1L, ""));
    NotificationMediaAnalysisJobStore.EnqueueResult first = enqueue(context, notification, candidates);
    NotificationMediaAnalysisJobStore.EnqueueResult second = enqueue(context, notification, candidates);
    assertTrue(first.accepted && first.newlyQueued && first.workScheduled);
    assertTrue(second.accepted);
    assertFalse(second.newlyQueued);
    File queue = new File(context.getNoBackupFilesDir(), "notification-media-analysis");
    assertEquals(2, queue.list().length);
    assertEquals(0, new File(context.getNoBackupFilesDir(), "notification-media").list().length);

    NotificationMediaAnalysisJobStore.cancelPendingByNotificationKey(context, "k1");
    assertArrayEquals(new String[0], queue.list());
  }

  private static NotificationMediaAnalysisJobStore.EnqueueResult enqueue(
      Context context, Notification notification, List<NotificationExpectation> candidates) {
    NotificationMediaExtractor.ExtractedMedia media = NotificationMediaExtractor.extract(
        context, notification, new CancellationSignal(), 6000L).media;
    NotificationObservation observation = new NotificationObservation(
        "k1", "com.example.chat", "Chat", "Anna", "Photo", "", "", true, true,
        media.storedMimeType, media.sourceKind, media.fallbackText, media.sender, media.sha256,
        media.width, media.height, 5L);
    return NotificationMediaAnalysisJobStore.enqueue(context, media, observation, candidates);
  }
}

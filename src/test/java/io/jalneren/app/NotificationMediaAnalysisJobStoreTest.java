package io.jalneren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.CancellationSignal;
import io.jalneren.app.host.ServerStandIn;
import java.io.File;
import java.util.Collections;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationMediaAnalysisJobStoreTest {
  /**
   * Shared by both tests; it is started once before them and stopped once after them all.
   */
  private static ServerStandIn server;

  @BeforeClass
  public static void startServer() throws Exception {
    server = ServerStandIn.start();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.stop();
  }

  @Test
  public void anImageTheServerMatchesLeavesItsExpectationPendingAndRequestsTheAnnouncement() throws Exception {
    Application context = RuntimeEnvironment.getApplication();
    context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
    // Syncs the expectation set defined in NotificationAnnouncementTest through the bridge, as the
    // page would, so that e1 is active before the notification arrives.
    NotificationAnnouncementTest.call(NotificationAnnouncementTest.bridge(),
        "syncNotificationExpectations", NotificationAnnouncementTest.EXPECTATIONS);
    // A 4x3 bitmap in a big-picture style with a content description, so the notification carries
    // an image for analysis.
    Notification photo = new Notification.Builder(context, "chat").setContentTitle("Anna").setContentText("Photo")
        .setStyle(new Notification.BigPictureStyle().bigPicture(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888))
            .setContentDescription("A parcel at the door"))
        .build();
    NotificationAnnouncementTest.connectedListener()
        .onNotificationPosted(NotificationAnnouncementTest.posted(5, "com.example.chat", photo));
    // Analysis runs off the test thread, so this polls every 10 ms, up to 1000 times (about 10 s),
    // until a service start is queued; the assertion below then reads that start.
    for (int wait = 0; wait < 1000 && shadowOf(context).peekNextStartedService() == null; wait++) {
      Thread.sleep(10);
    }
    assertEquals("io.jalneren.app.action.DELIVER_EXPECTED_NOTIFICATION",
        shadowOf(context).getNextStartedService().getAction());
    NotificationExpectationStore.PendingMatch pending = NotificationExpectationStore.get(context).getNextPending();
    assertEquals("e1", pending.expectation.id);
    // 64 characters is the length of a SHA-256 digest written in hex, so the pending observation
    // must carry the image's hash.
    assertEquals(64, pending.observation.mediaSha256.length());
  }

  @Test
  public void sameMediaQueuedTwiceIsOneJobAndCancelByKeyRemovesItWithItsImage() {
    Context context = RuntimeEnvironment.getApplication();
    Notification notification = new Notification.Builder(context, "chat")
        .setStyle(new Notification.BigPictureStyle()
            .bigPicture(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)))
        .build();
    // A single active candidate whose condition concerns a picture, so enqueue has an expectation
    // to analyse the image against.
    List<NotificationExpectation> candidates = Collections.singletonList(new NotificationExpectation(
        "e1", "", "com.example.chat", "", "Anna", "parcel at the door", "Your parcel is here.",
        NotificationExpectation.Status.ACTIVE, 1L, 1L, ""));
    // Both calls extract the same bitmap and so produce the same hash; the second call is accepted
    // but must not queue a second job.
    NotificationMediaAnalysisJobStore.EnqueueResult first = enqueue(context, notification, candidates);
    NotificationMediaAnalysisJobStore.EnqueueResult second = enqueue(context, notification, candidates);
    assertTrue(first.accepted && first.newlyQueued && first.workScheduled);
    assertTrue(second.accepted);
    assertFalse(second.newlyQueued);
    // After both calls the queue directory holds two entries and the notification-media directory
    // is empty, which shows the duplicate added nothing.
    File queue = new File(context.getNoBackupFilesDir(), "notification-media-analysis");
    assertEquals(2, queue.list().length);
    assertEquals(0, new File(context.getNoBackupFilesDir(), "notification-media").list().length);

    // k1 is the key that enqueue gives every observation, so this cancels the one job the test
    // queued.
    NotificationMediaAnalysisJobStore.cancelPendingByNotificationKey(context, "k1");
    assertArrayEquals(new String[0], queue.list());
  }

  /**
   * Extracts the notification's media, builds an observation under key k1 from it and enqueues
   * that observation against the candidates.
   */
  private static NotificationMediaAnalysisJobStore.EnqueueResult enqueue(
      Context context, Notification notification, List<NotificationExpectation> candidates) {
    NotificationMediaExtractor.ExtractedMedia media = NotificationMediaExtractor.extract(
        context, notification, new CancellationSignal(), 6000L).media;
    // The media fields pass through unchanged, so the queued observation has the same hash, type,
    // size and sender as the extracted file.
    NotificationObservation observation = new NotificationObservation(
        "k1", "com.example.chat", "Chat", "Anna", "Photo", "", "", true, true,
        media.storedMimeType, media.sourceKind, media.fallbackText, media.sender, media.sha256,
        media.width, media.height, 5L);
    return NotificationMediaAnalysisJobStore.enqueue(context, media, observation, candidates);
  }
}

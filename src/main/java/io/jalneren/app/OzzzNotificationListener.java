/*
 * Listens to notifications posted by other apps and copies each one into a bounded text
 * observation on the Android callback thread. A single-thread matcher executor then checks that
 * observation against the active expectations. An expectation whose source matches but whose
 * content does not is passed to image analysis. There, a one-thread media executor with a queue of
 * four extracts the attached pixels, checks source and sender again, and enqueues a durable
 * analysis job. Each post stores a fresh token under its key, and every later step compares
 * against that map under one lock, so a replacement or removal cancels in-flight reads and
 * discards stale results.
 */
package io.jalneren.app;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Native owner of Android's notification-listener authority.
 *
 * <p>The service converts posted notifications to a small bounded observation, matches them
 * against active expectations on a background executor, queues attached images for analysis,
 * and requests delivery of pending announcements.</p>
 */
public final class OzzzNotificationListener extends NotificationListenerService {
    private static final String TAG = "OzzzNotification";

    /**
     * Character caps for the joined title and text (short), the big text (long), and the
     * sender-prefixed message; bounded() collapses whitespace before it cuts.
     */
    private static final int MAX_LONG_FIELD = 2_000;
    private static final int MAX_SHORT_FIELD = 1_000;
    private static final int MAX_MESSAGE_FIELD = 2_500;
    /**
     * Queue capacity of the media executor: with its single worker, one read runs and up to four
     * wait, and a sixth submission is rejected.
     */
    static final int MAX_PENDING_MEDIA_TASKS = 4;

    private final NotificationExpectationMatcher matcher = new NotificationExpectationMatcher();
    /**
     * Guards combined updates of both maps so that checking a token and acting on it happen
     * atomically; the maps are concurrent for the unlocked get and remove calls elsewhere.
     */
    private final Object notificationLifecycleLock = new Object();
    /**
     * Maps a notification key to the token of its latest post; work is current only while this map
     * still holds that exact token object.
     */
    private final Map<String, NotificationToken> activeNotificationPosts = new ConcurrentHashMap<>();
    /**
     * Maps a key to the image read in progress, so a replacement, removal or destroy can cancel
     * its signal.
     */
    private final Map<String, ActiveMediaRead> activeMediaReads = new ConcurrentHashMap<>();
    /**
     * Null before onCreate and after onDestroy; callers copy it into a local and check for null
     * and shutdown before submitting.
     */
    private ExecutorService matcherExecutor;
    private ThreadPoolExecutor mediaExecutor;
    /**
     * Ensures onDestroy unregisters only a receiver that onCreate actually registered.
     */
    private boolean userPresentReceiverRegistered;
    private final BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter names only the user-present action, but a null intent or any other action
            // is still ignored.
            if (intent == null || !Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                return;
            }
            // Notes presence first, then offers delivery of any pending announcement.
            AndroidPassivePresenceGate.noteUserPresent(context);
            offerPendingDelivery(false);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts disconnected; only onListenerConnected marks the listener connected.
        NotificationListenerRuntimeState.disconnected();
        // A single thread matches observations one at a time, in submission order.
        matcherExecutor = Executors.newSingleThreadExecutor();
        mediaExecutor = createMediaExecutor();
        registerUserPresentReceiver();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        NotificationListenerRuntimeState.connected();
        // Announcements may have been queued while the listener was down, so delivery is offered
        // as soon as it connects.
        offerPendingDelivery(false);
    }

    @Override
    public void onListenerDisconnected() {
        NotificationListenerRuntimeState.disconnected();
        super.onListenerDisconnected();
        // The state is marked disconnected before the rebind request, so it reads disconnected
        // until the system reconnects.
        NotificationExpectationReadiness.requestNotificationListenerRebind(this);
    }

    static boolean isListenerConnected() {
        return NotificationListenerRuntimeState.isConnected();
    }

    @Override
    public void onNotificationPosted(final StatusBarNotification statusBarNotification) {
        if (statusBarNotification == null) return;
        // Ozzz's own notifications are not matched.
        if (getPackageName().equals(statusBarNotification.getPackageName())) return;

        // Keys are capped at 240 characters the same way in both callbacks, so the post and
        // removal of one notification map to the same entry.
        final String key = bounded(statusBarNotification.getKey(), 240);
        // Each post gets a new token object, so even a repost with an equal post time invalidates
        // work started for the earlier post.
        final NotificationToken token = new NotificationToken(statusBarNotification.getPostTime());
        // Ownership changes synchronously on this Android callback thread. A replaced
        // notification cancels any image read still running for its predecessor.
        synchronized (notificationLifecycleLock) {
            activeNotificationPosts.put(key, token);
            ActiveMediaRead previous = activeMediaReads.get(key);
            if (previous != null && previous.token != token) {
                // The two-argument remove drops the entry only while it still holds this read; the
                // signal is cancelled either way.
                activeMediaReads.remove(key, previous);
                previous.signal.cancel();
            }
        }
        final NotificationObservation observation;
        try {
            // A copy failure drops only this post; the token stays stored, but no matching is
            // scheduled.
            observation = copyObservation(statusBarNotification);
        } catch (RuntimeException failure) {
            Log.w(TAG, "Unable to copy posted notification", failure);
            return;
        }
        ExecutorService executor = matcherExecutor;
        if (executor == null || executor.isShutdown()) return;
        try {
            // The raw Notification travels along only for image extraction; matching uses the
            // copied text.
            executor.execute(() -> matchObservation(
                    observation, statusBarNotification.getNotification(), key, token));
        } catch (RejectedExecutionException ignored) {
            // The service is stopping.
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
        if (statusBarNotification == null) return;
        String key = bounded(statusBarNotification.getKey(), 240);
        boolean canceledMediaAnalysis;
        synchronized (notificationLifecycleLock) {
            NotificationToken active = activeNotificationPosts.get(key);
            if (active != null && active.postedAtMs != statusBarNotification.getPostTime()) {
                // A stale removal callback must not erase a replacement notification
                // or cancel the live image work that belongs to it.
                return;
            }
            activeNotificationPosts.remove(key);
            ActiveMediaRead read = activeMediaReads.remove(key);
            if (read != null) {
                read.signal.cancel();
            }
            canceledMediaAnalysis = true;
        }
        // Drop any image analysis still queued for the removed notification.
        if (canceledMediaAnalysis) {
            NotificationMediaAnalysisJobStore.cancelPendingByNotificationKey(this, key);
        }
    }

    @Override
    public void onDestroy() {
        NotificationListenerRuntimeState.disconnected();
        if (userPresentReceiverRegistered) {
            try {
                unregisterReceiver(userPresentReceiver);
            } catch (IllegalArgumentException ignored) {
                // The receiver was already unregistered.
            }
            userPresentReceiverRegistered = false;
        }
        // Order matters: matching stops first so no new media work is scheduled, then tokens are
        // cleared so every running task finds itself stale, reads are cancelled, and only then
        // does the media executor stop.
        ExecutorService executor = matcherExecutor;
        if (executor != null) {
            executor.shutdownNow();
            matcherExecutor = null;
        }
        synchronized (notificationLifecycleLock) {
            activeNotificationPosts.clear();
            for (ActiveMediaRead read : activeMediaReads.values()) {
                read.signal.cancel();
            }
            activeMediaReads.clear();
        }
        ThreadPoolExecutor media = mediaExecutor;
        if (media != null) {
            media.shutdownNow();
            mediaExecutor = null;
        }
        super.onDestroy();
    }

    /**
     * Runs on the matcher thread. A full match records the match and offers delivery when
     * recordMatch returns true. A source-only match becomes an image-analysis candidate.
     * Expectations that match neither way are skipped.
     */
    private void matchObservation(
            NotificationObservation observation,
            Notification notification,
            String notificationKey,
            NotificationToken token) {
        NotificationExpectationStore store = NotificationExpectationStore.get(this);
        List<NotificationExpectation> mediaCandidates = new ArrayList<>();
        for (NotificationExpectation expectation : store.getActiveExpectations()) {
            if (matcher.matches(expectation, observation)) {
                if (store.recordMatch(expectation, observation, System.currentTimeMillis())) {
                    offerPendingDelivery(false);
                }
            } else if (matcher.matchesSource(expectation, observation)) {
                // Image media is read only for expectations whose source already matches.
                mediaCandidates.add(expectation);
            }
        }
        // With no Notification object there is nothing to read pixels from, so source-only
        // candidates get no media step.
        if (notification != null && !mediaCandidates.isEmpty()) {
            scheduleMediaAnalysis(
                    observation, notification, notificationKey, token, mediaCandidates);
        }
    }

    /**
     * Checks the token under the lock before submitting, so a notification replaced or removed
     * while matching ran queues nothing; the task receives its own copy of the candidate list.
     */
    private void scheduleMediaAnalysis(
            NotificationObservation observation,
            Notification notification,
            String notificationKey,
            NotificationToken token,
            List<NotificationExpectation> candidates) {
        ThreadPoolExecutor executor = mediaExecutor;
        if (executor == null || executor.isShutdown()) return;
        synchronized (notificationLifecycleLock) {
            if (!isNotificationCurrent(notificationKey, token)) return;
        }
        try {
            executor.execute(() -> analyzeMedia(
                    observation, notification, notificationKey, token, new ArrayList<>(candidates)));
        } catch (RejectedExecutionException full) {
            // When one read is running and four are queued, AbortPolicy throws; the overflow is
            // recorded as a failure against the candidates, not retried.
            recordMediaFailure(NotificationExpectationStore.get(this), candidates, observation,
                    "media_analysis_executor_full",
                    "Ozzz is already processing the bounded number of notification images.");
        }
    }

    /**
     * Runs on the media thread. The token is checked before the read is registered, after
     * extraction, and under the lock before enqueueing, so media from a replaced or removed
     * notification is deleted rather than queued.
     */
    private void analyzeMedia(
            NotificationObservation observation,
            Notification notification,
            String notificationKey,
            NotificationToken token,
            List<NotificationExpectation> candidates) {
        // A quick unlocked check skips stale work early; the locked check below is the one that
        // decides.
        if (!isNotificationCurrent(notificationKey, token)) return;
        CancellationSignal read = new CancellationSignal();
        ActiveMediaRead active = new ActiveMediaRead(token, read);
        synchronized (notificationLifecycleLock) {
            if (!isNotificationCurrent(notificationKey, token)) return;
            ActiveMediaRead replaced = activeMediaReads.put(notificationKey, active);
            // A read left by an earlier task for this key is cancelled; that task's later
            // remove(key, active) then leaves this entry alone.
            if (replaced != null && replaced != active) replaced.signal.cancel();
        }
        // The registered signal lets a replacement, removal or destroy cancel this blocking read.
        NotificationMediaExtractor.Result result = NotificationMediaExtractor.extract(
                this, notification, read, 6000L);
        // Clears the entry only if it still holds this read, so a newer task's read is kept.
        activeMediaReads.remove(notificationKey, active);
        // This method owns the extracted media and deletes it on every path that does not hand it
        // to the job store.
        if (!isNotificationCurrent(notificationKey, token)) {
            NotificationMediaExtractor.delete(result.media);
            return;
        }
        NotificationExpectationStore store = NotificationExpectationStore.get(this);
        if (!result.hasMedia()) {
            // A cancelled read records nothing. Otherwise the two summaries tell apart media that
            // was present but could not be copied from media that was absent.
            if (result.mediaPresent && !read.isCanceled()) {
                recordMediaFailure(store, candidates, observation, result.failureCode,
                        "Android exposed notification media, but Ozzz could not copy its pixels.");
            } else if (!read.isCanceled()) {
                recordMediaFailure(store, candidates, observation, result.failureCode,
                        "This notification exposed no supported attached-image field to Ozzz.");
            }
            return;
        }

        NotificationMediaExtractor.ExtractedMedia media = result.media;
        // The copy keeps the source text and fills in the image metadata, including the sender
        // taken from the media, which the source-and-sender check below uses.
        NotificationObservation mediaObservation = observationWithMedia(observation, media);
        // A matching source is not enough: the sender must match too, and media that was
        // already analyzed for an expectation is not queued again.
        List<NotificationExpectation> sendEligible = new ArrayList<>(candidates.size());
        for (NotificationExpectation expectation : candidates) {
            if (!matcher.matchesSourceAndSender(expectation, mediaObservation)) continue;
            if (store.wasMediaAnalyzed(
                    expectation, mediaObservation, System.currentTimeMillis())) {
                continue;
            }
            sendEligible.add(expectation);
        }
        // No eligible expectation means no job will own the file, so it is deleted here.
        if (sendEligible.isEmpty()) {
            NotificationMediaExtractor.delete(media);
            return;
        }
        NotificationMediaAnalysisJobStore.EnqueueResult enqueue;
        // Enqueueing under the lock means a removal either sees the job and cancels it by key
        // afterwards, or clears the token first so the check fails here.
        synchronized (notificationLifecycleLock) {
            if (!isNotificationCurrent(notificationKey, token)) {
                NotificationMediaExtractor.delete(media);
                return;
            }
            enqueue = NotificationMediaAnalysisJobStore.enqueue(
                    this, media, mediaObservation, sendEligible);
        }
        // A rejected enqueue records a failure for the eligible expectations, and no events are
        // emitted.
        if (!enqueue.accepted) {
            recordMediaFailure(store, sendEligible, mediaObservation,
                    enqueue.errorCode,
                    "Ozzz could not queue this notification image for analysis.");
            return;
        }
        // Example: a new job whose work could not be scheduled records media_analysis_queued with
        // the store's errorCode and the durable-but-unscheduled summary. A scheduled duplicate
        // records media_analysis_deduplicated with an empty code.
        for (NotificationExpectation expectation : sendEligible) {
            store.recordNativeEvent(
                    expectation.id,
                    enqueue.newlyQueued ? "media_analysis_queued"
                            : "media_analysis_deduplicated",
                    expectation.status.name(),
                    enqueue.workScheduled ? "" : enqueue.errorCode,
                    enqueue.workScheduled
                            ? "Notification image analysis is queued."
                            : "The image is durable, but its background analysis could not be scheduled yet.");
        }
    }

    /**
     * Compares by reference, so an older token fails even when its post time equals the new one's;
     * it takes no lock itself, and callers that must act atomically hold it.
     */
    private boolean isNotificationCurrent(
            String notificationKey, NotificationToken token) {
        return activeNotificationPosts.get(notificationKey) == token;
    }

    /** One worker thread and a bounded queue keep pending image reads limited. */
    static ThreadPoolExecutor createMediaExecutor() {
        // Core and maximum size are both one, with zero keep-alive and a bounded queue;
        // AbortPolicy turns overflow into a RejectedExecutionException instead of blocking the
        // matcher thread.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(MAX_PENDING_MEDIA_TASKS),
                runnable -> {
                    Thread thread = new Thread(runnable, "ozzz-notification-media");
                    // A daemon thread does not keep the JVM alive on its own.
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Only candidates that also match by source and sender get an event; the failure code is
     * capped at 100 characters.
     */
    private void recordMediaFailure(
            NotificationExpectationStore store,
            List<NotificationExpectation> candidates,
            NotificationObservation observation,
            String failureCode,
            String summary) {
        for (NotificationExpectation expectation : candidates) {
            if (!matcher.matchesSourceAndSender(expectation, observation)) continue;
            store.recordNativeEvent(expectation.id, "media_analysis_unavailable",
                    expectation.status.name(), bounded(failureCode, 100), summary);
        }
    }

    /**
     * Keeps every text field and the post time of the source and fills the media fields from the
     * extracted image.
     */
    private static NotificationObservation observationWithMedia(
            NotificationObservation source,
            NotificationMediaExtractor.ExtractedMedia media) {
        return new NotificationObservation(
                source.key, source.packageName, source.appLabel, source.title, source.text,
                source.bigText, source.messageText, true, true, media.storedMimeType,
                media.sourceKind, media.fallbackText, media.sender, media.sha256,
                media.width, media.height, source.postedAtMs);
    }

    /**
     * Checks for a pending announcement first, so the delivery service is asked only when there is
     * something to deliver; ownerPresent is false at every call in this class.
     */
    private void offerPendingDelivery(boolean ownerPresent) {
        if (NotificationExpectationStore.get(this).getNextPending() == null) return;
        try {
            AnnouncementSessionService.requestDelivery(this, ownerPresent);
        } catch (RuntimeException failure) {
            // The pending item stays queued; a later request can deliver it.
            Log.w(TAG, "Delivery request deferred", failure);
        }
    }

    private void registerUserPresentReceiver() {
        IntentFilter presence = new IntentFilter(Intent.ACTION_USER_PRESENT);
        try {
            // Registered dynamically so it lives only as long as this service.
            registerReceiver(userPresentReceiver, presence);
            userPresentReceiverRegistered = true;
        } catch (RuntimeException failure) {
            // If registration fails, the flag stays false, so onDestroy skips unregistering and
            // presence broadcasts trigger nothing.
            Log.w(TAG, "Unable to register user-present receiver", failure);
        }
    }

    /**
     * Messaging text takes priority: when MessagingStyle yields a message, bigText stays empty.
     * Otherwise big and summary text fill bigText, and the newest text line becomes messageText.
     * Example: an inbox-style notification with lines "a", "b", " " gets messageText "b".
     */
    private NotificationObservation copyObservation(StatusBarNotification statusBarNotification) {
        Notification notification = statusBarNotification.getNotification();
        Bundle extras = notification == null ? null : notification.extras;
        // Title and big title are joined by a newline and capped at 1000 characters in total.
        String title = joinBounded(
                MAX_SHORT_FIELD,
                charSequence(extras, Notification.EXTRA_TITLE),
                charSequence(extras, Notification.EXTRA_TITLE_BIG));
        String text = joinBounded(
                MAX_SHORT_FIELD,
                charSequence(extras, Notification.EXTRA_TEXT),
                charSequence(extras, Notification.EXTRA_SUB_TEXT),
                charSequence(extras, Notification.EXTRA_INFO_TEXT));
        String messageText = messagingStyleText(notification);
        String bigText = messageText.isEmpty() ? joinBounded(MAX_LONG_FIELD,
                charSequence(extras, Notification.EXTRA_BIG_TEXT),
                charSequence(extras, Notification.EXTRA_SUMMARY_TEXT)) : "";
        if (messageText.isEmpty()) {
            messageText = textLines(extras);
        }
        return new NotificationObservation(
                bounded(statusBarNotification.getKey(), 240),
                bounded(statusBarNotification.getPackageName(), 180),
                resolveApplicationLabel(statusBarNotification.getPackageName()),
                title,
                text,
                bigText,
                messageText,
                statusBarNotification.getPostTime());
    }

    /**
     * Any lookup failure, including a package that is not installed, yields an empty label instead
     * of aborting the copy.
     */
    private String resolveApplicationLabel(String packageName) {
        if (packageName == null || packageName.isEmpty()) return "";
        PackageManager packageManager = getPackageManager();
        try {
            return bounded(
                    String.valueOf(
                            packageManager.getApplicationLabel(
                                    packageManager.getApplicationInfo(packageName, 0))),
                    120);
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            return "";
        }
    }

    /** Returns the newest non-empty entry of the notification's text lines. */
    private static String textLines(Bundle extras) {
        if (extras == null) {
            return "";
        }
        return newestNonemptyTextLine(extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    /**
     * Scans from the last entry backwards; each entry is capped at 600 characters, and a
     * whitespace-only entry collapses to empty and is skipped.
     */
    static String newestNonemptyTextLine(CharSequence[] values) {
        if (values == null || values.length == 0) {
            return "";
        }
        for (int index = values.length - 1; index >= 0; index--) {
            String value = bounded(toString(values[index]), 600);
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Extracts the newest non-empty MessagingStyle message and prefixes its sender when
     * Android exposes one.
     */
    static String newestNonemptyMessageText(CharSequence[] senders, CharSequence[] values) {
        if (values == null || values.length == 0) {
            return "";
        }
        for (int index = values.length - 1; index >= 0; index--) {
            String value = bounded(toString(values[index]), 600);
            if (value.isEmpty()) continue;
            // Senders are matched by index; a null or shorter sender array gives no prefix.
            // Example: senders {"Ann", "Bo"} and values {"hi", " "} skip the blank index 1 and
            // return "Ann: hi".
            String sender = senders == null || index >= senders.length
                    ? "" : bounded(toString(senders[index]), 160);
            return bounded(sender.isEmpty() ? value : sender + ": " + value, MAX_MESSAGE_FIELD);
        }
        return "";
    }

    private static String messagingStyleText(Notification notification) {
        if (notification == null) return "";
        try {
            NotificationCompat.MessagingStyle style =
                    NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification);
            if (style == null) return "";
            List<NotificationCompat.MessagingStyle.Message> messages = style.getMessages();
            if (messages == null || messages.isEmpty()) return "";
            CharSequence[] senders = new CharSequence[messages.size()];
            CharSequence[] values = new CharSequence[messages.size()];
            for (int index = 0; index < messages.size(); index++) {
                NotificationCompat.MessagingStyle.Message message = messages.get(index);
                // A null message leaves nulls at its index, which toString turns into empty
                // strings, so the scan skips it.
                if (message == null) continue;
                senders[index] = message.getPerson() == null ? "" : message.getPerson().getName();
                values[index] = message.getText();
            }
            return newestNonemptyMessageText(senders, values);
        } catch (RuntimeException failure) {
            return "";
        }
    }

    private static String charSequence(Bundle extras, String key) {
        return extras == null ? "" : toString(extras.getCharSequence(key));
    }

    private static String joinBounded(int maximum, String... components) {
        StringBuilder builder = new StringBuilder();
        for (String component : components) {
            appendLine(builder, component, maximum);
        }
        return builder.toString();
    }

    /**
     * Example: maximum 10, builder "abcdefgh" and value "xyz" append a newline and then "x" to
     * reach exactly 10 characters; any further value is skipped because the builder is full.
     */
    private static void appendLine(StringBuilder builder, String value, int maximum) {
        String clean = bounded(value, maximum);
        if (clean.isEmpty() || builder.length() >= maximum) return;
        if (builder.length() > 0) builder.append('\n');
        int remaining = maximum - builder.length();
        builder.append(clean, 0, Math.min(clean.length(), remaining));
    }

    private static String toString(CharSequence value) {
        return value == null ? "" : value.toString();
    }

    private static String bounded(String value, int maximum) {
        // Every whitespace run, including newlines, becomes one space before trimming and cutting,
        // so "  a\n\n b " becomes "a b".
        String clean = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        return clean.length() > maximum ? clean.substring(0, maximum) : clean;
    }

    /** Immutable identity for one Android notification instance and its read lifetime. */
    private static final class NotificationToken {
        /**
         * The post time is compared only in onNotificationRemoved, to spot stale removals;
         * currency checks use the object reference.
         */
        final long postedAtMs;

        NotificationToken(long postedAtMs) {
            this.postedAtMs = postedAtMs;
        }
    }

    /**
     * Pairs a read's cancellation signal with the token of the post it reads, so a later post can
     * tell whether the stored read belongs to an earlier one.
     */
    private static final class ActiveMediaRead {
        final NotificationToken token;
        final CancellationSignal signal;

        ActiveMediaRead(NotificationToken token, CancellationSignal signal) {
            this.token = token;
            this.signal = signal;
        }
    }
}

/*
 * Finds the one image a notification carries, decodes it to a bitmap, re-encodes it as PNG and
 * writes it under a random name in a subdirectory of the no-backup files directory, returning the
 * file with its hash, size and cleaned text. extract picks the source with findSource, runs copy
 * on its own daemon worker thread and waits up to the timeout. The CancellationSignal is wired to
 * cancel that future, and both timeout and cancellation go through discard, so a copy that
 * finished anyway is deleted. Every outcome comes back as a Result with a failure code rather than
 * as an exception. A returned file stays on disk until delete is called.
 */
package io.jalneren.app;

import android.app.Notification;
import android.app.Person;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Copies the image a posted notification carries into app storage, so it can be analyzed after
 * the notification's own objects are gone. The pixels are stored as PNG in the no-backup
 * directory; the stored file belongs to the caller until it is queued or deleted.
 */
final class NotificationMediaExtractor {
    /**
     * Subdirectory of the no-backup files directory; copy creates it on first use.
     */
    private static final String DIRECTORY = "notification-media";
    /**
     * copy re-encodes every source as PNG, so this is the only type ever stored.
     */
    private static final String STORED_MIME_TYPE = "image/png";

    private NotificationMediaExtractor() {}

    /**
     * Sources are tried in this order: big picture, picture icon, the newest MessagingStyle
     * message with image data, then the large icon, which is often only an avatar. The copy runs
     * on its own thread so the timeout and the signal can stop a slow content read.
     */
    static Result extract(
            Context context, Notification notification, CancellationSignal signal, long timeoutMs) {
        // Finding no source is the only case reported with mediaPresent false.
        Source source = findSource(notification);
        if (source == null) return new Result(null, false, "no_supported_media_field");
        // Checked before any thread is started; a cancellation after this point is handled by the
        // listener below.
        if (signal.isCanceled()) return new Result(null, true, "media_read_canceled");
        // A fresh single-thread executor for each call. The daemon flag keeps an abandoned read
        // from holding the process open, and the finally block shuts the executor down.
        ExecutorService reader = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "ozzz-notification-media-read");
            thread.setDaemon(true);
            return thread;
        });
        Future<ExtractedMedia> copy = reader.submit(() -> copy(context, source, signal));
        // Cancelling the signal cancels the future with interruption, so copy.get below throws
        // CancellationException at once instead of waiting out the timeout.
        signal.setOnCancelListener(() -> copy.cancel(true));
        try {
            // A negative timeout is clamped to zero, and get then succeeds only if the copy is
            // already done; with timeoutMs 0, a copy that is still running times out immediately.
            return new Result(copy.get(Math.max(0L, timeoutMs), TimeUnit.MILLISECONDS), true, "");
        } catch (TimeoutException timeout) {
            // The worker may still finish after this point, so discard either interrupts it or
            // deletes what it stored.
            discard(copy);
            return new Result(null, true, "media_read_timeout");
        } catch (CancellationException | InterruptedException canceled) {
            // Restores the caller's interrupt flag, which throwing InterruptedException cleared.
            if (canceled instanceof InterruptedException) Thread.currentThread().interrupt();
            discard(copy);
            return new Result(null, true, "media_read_canceled");
        } catch (ExecutionException failure) {
            // A cancellation seen inside the copy surfaces here as its cause.
            Throwable cause = failure.getCause();
            // Maps the worker's exception to a failure code; a failed copy returned no
            // ExtractedMedia, so there is nothing to discard.
            return new Result(null, true,
                    cause instanceof CancellationException ? "media_read_canceled"
                            : cause instanceof SecurityException ? "media_access_denied"
                            : "media_copy_failed");
        } finally {
            // Detaches the listener so a later cancel on the same signal cannot reach this
            // finished future; shutdownNow interrupts the worker if it is still running.
            signal.setOnCancelListener(null);
            reader.shutdownNow();
        }
    }

    /** Deletes the stored file. Null is accepted. */
    static void delete(ExtractedMedia media) {
        // The boolean returned by File.delete is ignored, so a file that is already gone is not an
        // error.
        if (media != null && media.file != null) media.file.delete();
    }

    private static Source findSource(Notification notification) {
        Bundle extras = notification == null ? null : notification.extras;
        if (extras == null) return null;
        // Caption for the two picture fields: the content description when it has visible text,
        // otherwise the summary text. For example, null and "  Two\n photos " give "Two photos".
        String pictureText = firstNonEmpty(
                extras.getCharSequence(Notification.EXTRA_PICTURE_CONTENT_DESCRIPTION),
                extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        // The typed getParcelable returns null when the entry is absent or of another class, so a
        // mistyped entry falls through to the next source.
        Bitmap picture = extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
        if (picture != null) return new Source("big_picture", picture, null, pictureText, "");
        Icon pictureIcon = extras.getParcelable(Notification.EXTRA_PICTURE_ICON, Icon.class);
        if (pictureIcon != null) return new Source("picture_icon", null, pictureIcon, pictureText, "");
        Parcelable[] messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        // Walks from the last message, treating later entries as newer.
        for (int index = messages == null ? -1 : messages.length - 1; index >= 0; index--) {
            // Only Bundle entries are read as messages; anything else is skipped.
            if (!(messages[index] instanceof Bundle)) continue;
            Bundle message = (Bundle) messages[index];
            String type = message.getString("type", "");
            Uri uri = message.getParcelable("uri", Uri.class);
            // A message qualifies only with a data URI and a MIME type starting with image/, so
            // text-only or video messages are passed over.
            if (uri == null || !type.startsWith("image/")) continue;
            Person person = message.getParcelable("sender_person", Person.class);
            // When a Person is present its name is used, even if that name is null; firstNonEmpty
            // then turns a null name into an empty sender.
            CharSequence sender = person == null ? message.getCharSequence("sender") : person.getName();
            // The URI is wrapped as a content Icon, so copy loads it the same way as the other
            // icon sources. The message text becomes the fallback text.
            return new Source("messaging_image", null, Icon.createWithContentUri(uri),
                    firstNonEmpty(message.getCharSequence("text")), firstNonEmpty(sender));
        }
        // Last resort, reached only when no earlier field matched; it carries no caption or
        // sender.
        Icon largeIcon = notification.getLargeIcon();
        if (largeIcon != null) return new Source("large_icon", null, largeIcon, "", "");
        return null;
    }

    private static ExtractedMedia copy(Context context, Source source, CancellationSignal signal)
            throws Exception {
        // findSource sets exactly one of bitmap and icon. Icons are loaded here, on the worker
        // thread, because loading may read a content URI.
        Bitmap bitmap = source.bitmap != null ? source.bitmap : bitmap(context, source.icon);
        if (bitmap == null) throw new IllegalStateException("The notification image could not be decoded.");
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect. A false return from compress is
        // turned into a failure.
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, encoded)) {
            throw new IllegalStateException("The notification image could not be encoded.");
        }
        // These exact bytes are both written and hashed, so sha256 describes the stored file.
        byte[] bytes = encoded.toByteArray();
        File directory = new File(context.getNoBackupFilesDir(), DIRECTORY);
        // mkdirs returns false when the directory already exists, so the isDirectory recheck
        // covers another thread creating it between the two calls.
        if (!directory.exists() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IllegalStateException("Notification media directory is unavailable.");
        }
        String name = UUID.randomUUID() + ".png";
        // The data is written under a .part name and renamed afterwards, so the final name appears
        // only once the contents are complete.
        File part = new File(directory, name + ".part");
        File target = new File(directory, name);
        try (FileOutputStream output = new FileOutputStream(part, false)) {
            output.write(bytes);
            // Forces the bytes to storage before the rename exposes the final name.
            output.getFD().sync();
        }
        // A read cancelled or timed out meanwhile leaves no file behind.
        if (Thread.currentThread().isInterrupted() || signal.isCanceled() || !part.renameTo(target)) {
            part.delete();
            throw new CancellationException();
        }
        return new ExtractedMedia(target, STORED_MIME_TYPE, source.kind, source.text,
                source.sender, sha256(bytes), bitmap.getWidth(), bitmap.getHeight());
    }

    private static Bitmap bitmap(Context context, Icon icon) {
        Drawable drawable = icon.loadDrawable(context);
        if (drawable == null) return null;
        // A BitmapDrawable's bitmap is used as is, without being redrawn.
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1. They cannot be rasterized here, and copy
        // then reports a decode failure.
        if (width <= 0 || height <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Bounds must be set before draw; otherwise the drawable draws into an empty rectangle.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A copy that finished just as it was given up is deleted rather than left behind. */
    private static void discard(Future<ExtractedMedia> copy) {
        // cancel returns true only if the task had not completed. The task was then interrupted,
        // and copy checks for that before renaming and deletes its part file.
        if (copy.cancel(true)) return;
        try {
            // A false cancel means the task had already completed. get then returns at once,
            // either with the stored media so it can be deleted or by throwing because the copy
            // failed.
            delete(copy.get());
        } catch (Exception ignored) {
            // The copy failed, so it stored nothing.
        }
    }

    private static String firstNonEmpty(CharSequence... values) {
        for (CharSequence value : values) {
            // Collapses every whitespace run, newlines included, to a single space and then trims,
            // e.g. " a\n\tb " becomes "a b".
            String clean = value == null ? "" : value.toString().replaceAll("\\s+", " ").trim();
            if (!clean.isEmpty()) return clean;
        }
        // Returns empty when every value is null or blank, so callers never receive null.
        return "";
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder builder = new StringBuilder();
        // A SHA-256 digest is 32 bytes, which gives a 64-character hex string.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            builder.append(String.format("%02x", item));
        }
        return builder.toString();
    }

    private static String bounded(String value, int maximum) {
        // Keeps the first maximum chars. value must not be null; every caller passes a
        // firstNonEmpty result or an empty string.
        return value.length() > maximum ? value.substring(0, maximum) : value;
    }

    /**
     * Outcome of one extract call. The failure codes produced are no_supported_media_field,
     * media_read_canceled, media_read_timeout, media_access_denied and media_copy_failed.
     */
    static final class Result {
        final ExtractedMedia media;
        /** True when the notification carries an image field, even if it could not be copied. */
        final boolean mediaPresent;
        /** Empty when media was copied. */
        final String failureCode;

        Result(ExtractedMedia media, boolean mediaPresent, String failureCode) {
            this.media = media;
            this.mediaPresent = mediaPresent;
            this.failureCode = failureCode;
        }

        boolean hasMedia() {
            return media != null;
        }
    }

    /** Text fields are whitespace-collapsed and cut to the limits NotificationObservation keeps. */
    static final class ExtractedMedia {
        /**
         * Owned by the caller, who passes it to delete when done with it.
         */
        final File file;
        final String storedMimeType;
        /**
         * One of big_picture, picture_icon, messaging_image or large_icon.
         */
        final String sourceKind;
        /**
         * The picture caption or the message text that accompanied the image.
         */
        final String fallbackText;
        final String sender;
        /** Lowercase hex SHA-256 of the stored bytes. */
        final String sha256;
        final int width;
        final int height;

        ExtractedMedia(File file, String storedMimeType, String sourceKind, String fallbackText,
                       String sender, String sha256, int width, int height) {
            this.file = file;
            this.storedMimeType = storedMimeType;
            this.sourceKind = sourceKind;
            // Both values arrive already whitespace-collapsed from findSource; only the length cut
            // happens here.
            this.fallbackText = bounded(fallbackText, 500);
            this.sender = bounded(sender, 160);
            this.sha256 = sha256;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Where the image was found: either a ready bitmap or an icon still to be loaded, plus the
     * caption and sender found beside it.
     */
    private static final class Source {
        final String kind;
        final Bitmap bitmap;
        final Icon icon;
        final String text;
        final String sender;

        Source(String kind, Bitmap bitmap, Icon icon, String text, String sender) {
            this.kind = kind;
            this.bitmap = bitmap;
            this.icon = icon;
            this.text = text;
            this.sender = sender;
        }
    }
}

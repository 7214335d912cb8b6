/*
 * Holds an immutable, normalized snapshot of one notification's text and its optional media
 * details. Every constructor funnels into the full one, where each string passes through clean, so
 * no field is null and each holds single-spaced, trimmed text, and negative media sizes are
 * clamped to zero. visibleText and bestBody derive display text from those fields, and dedupeKey
 * hashes that text with the media sender and media hash, so repeats with identical content under
 * one key produce equal values.
 */
package io.jalneren.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class NotificationObservation {
    final String key;
    final String packageName;
    final String appLabel;
    final String title;
    final String text;
    final String bigText;
    final String messageText;
    final boolean mediaPresent;
    final boolean mediaCaptured;
    final String mediaMime;
    final String mediaSource;
    final String mediaContentDescription;
    final String mediaSender;
    final String mediaSha256;
    final int mediaWidth;
    final int mediaHeight;
    final long postedAtMs;

    /**
     * Text-only form: media is marked absent and not captured, with empty media strings and zero
     * size.
     */
    NotificationObservation(String key, String packageName, String appLabel, String title, String text, String bigText, String messageText, long postedAtMs) {
        this(key, packageName, appLabel, title, text, bigText, messageText, false, false, "", "", "", "", 0, 0, postedAtMs);
    }

    /**
     * Media form without a sender; an empty mediaSender is passed on to the full constructor.
     */
    NotificationObservation(
            String key,
            String packageName,
            String appLabel,
            String title,
            String text,
            String bigText,
            String messageText,
            boolean mediaPresent,
            boolean mediaCaptured,
            String mediaMime,
            String mediaSource,
            String mediaContentDescription,
            String mediaSha256,
            int mediaWidth,
            int mediaHeight,
            long postedAtMs
    ) {
        this(key, packageName, appLabel, title, text, bigText, messageText, mediaPresent, mediaCaptured, mediaMime, mediaSource, mediaContentDescription, "", mediaSha256, mediaWidth, mediaHeight, postedAtMs);
    }

    NotificationObservation(
            String key,
            String packageName,
            String appLabel,
            String title,
            String text,
            String bigText,
            String messageText,
            boolean mediaPresent,
            boolean mediaCaptured,
            String mediaMime,
            String mediaSource,
            String mediaContentDescription,
            String mediaSender,
            String mediaSha256,
            int mediaWidth,
            int mediaHeight,
            long postedAtMs
    ) {
        this.key = clean(key);
        this.packageName = clean(packageName);
        this.appLabel = clean(appLabel);
        this.title = clean(title);
        this.text = clean(text);
        this.bigText = clean(bigText);
        this.messageText = clean(messageText);
        this.mediaPresent = mediaPresent;
        this.mediaCaptured = mediaCaptured;
        this.mediaMime = clean(mediaMime);
        this.mediaSource = clean(mediaSource);
        this.mediaContentDescription = clean(mediaContentDescription);
        this.mediaSender = clean(mediaSender);
        this.mediaSha256 = clean(mediaSha256);
        // Clamps sizes to non-negative, so a reported width of -5 is stored as 0.
        this.mediaWidth = Math.max(0, mediaWidth);
        this.mediaHeight = Math.max(0, mediaHeight);
        this.postedAtMs = postedAtMs;
    }

    /**
     * Joins the non-empty text fields in display order with newlines; title "Ann" and text "Hi"
     * with the others empty give "Ann\nHi", and all-empty fields give "".
     */
    String visibleText() {
        return join(title, text, bigText, messageText);
    }

    /**
     * Picks the richest single body in the order messageText, bigText, text; with messageText "",
     * bigText "Long" and text "Short" it returns "Long", and it returns "" when all three are
     * empty.
     */
    String bestBody() {
        if (!messageText.isEmpty()) {
            return messageText;
        }
        if (!bigText.isEmpty()) {
            return bigText;
        }
        return text;
    }

    /**
     * The key stays readable as a prefix, followed by a hex digest of visible text, media sender
     * and media hash, so changed text or media under the same key gives a different value.
     */
    String dedupeKey() {
        return key + ":" + sha256(visibleText() + "\nmedia-sender:" + mediaSender + "\nmedia:" + mediaSha256);
    }

    boolean hasCapturedMedia() {
        // True only when all three hold: media is flagged present, it was captured, and its hash
        // was recorded.
        return mediaPresent && mediaCaptured && !mediaSha256.isEmpty();
    }

    private static String join(String... values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(value);
        }
        return builder.toString();
    }

    private static String clean(String value) {
        // Collapses each whitespace run, including newlines, to one space and trims, so "  a\n\n b
        // " becomes "a b"; null becomes "". The newlines in visibleText therefore come only from
        // join.
        return value == null ? "" : value.replaceAll("\\s+", " ").trim();
    }

    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte item : digest) {
                // Each signed byte becomes two lowercase hex digits, giving 64 characters for the
                // 32-byte digest.
                builder.append(String.format("%02x", item));
            }
            return builder.toString();
        } catch (Exception ignored) {
            // If the digest fails, it falls back to the hex of String.hashCode, which is shorter
            // and collides more easily but keeps dedupeKey from throwing.
            return Integer.toHexString(value.hashCode());
        }
    }
}

/*
 * Holds one immutable notification expectation and produces updated copies as delivery progresses.
 * Every constructor funnels into the fifteen-argument one, which cleans free-text fields and
 * validates announcement, presencePrompt and deliveredAnnouncement through NotificationExactText,
 * throwing IllegalArgumentException when one is null or too long. withDelivery and
 * withAnalyzedDelivery copy the current values with a new status, timestamp and delivery details,
 * and announcementForDelivery chooses which text to speak.
 */
package io.jalneren.app;

/** An instruction to announce a future matching notification. */
final class NotificationExpectation {
    /**
     * Only ACTIVE makes an expectation eligible for matching; a null status given to a constructor
     * becomes PAUSED.
     */
    enum Status {
        SETUP_REQUIRED,
        ACTIVE,
        PAUSED,
        PENDING,
        ANNOUNCED,
        ACKNOWLEDGED,
        MATCHED,
        CANCELED,
        ERROR
    }

    final String id;
    final String requestText;
    final String sourcePackage;
    final String sourceLabel;
    final String sender;
    final String condition;
    /**
     * Unlike the cleaned fields, announcement is stored exactly as given once it fits 280 code
     * units, so its spacing survives.
     */
    final String announcement;
    final String languageTag;
    final String presencePrompt;
    final Status status;
    final long createdAtMs;
    final long updatedAtMs;
    final String matchedDedupeKey;
    /**
     * Empty in the shorter constructors; when it has visible text it replaces announcement at
     * delivery time.
     */
    final String deliveredAnnouncement;
    final String observationSummary;

    NotificationExpectation(String id,
                            String requestText,
                            String sourcePackage,
                            String sourceLabel,
                            String sender,
                            String condition,
                            String announcement,
                            Status status,
                            long createdAtMs,
                            long updatedAtMs,
                            String matchedDedupeKey) {
        // Fills languageTag and presencePrompt with empty strings, which pass the presence-prompt
        // limit.
        this(id, requestText, sourcePackage, sourceLabel, sender, condition, announcement, "", "",
                status, createdAtMs, updatedAtMs, matchedDedupeKey);
    }

    NotificationExpectation(String id,
                            String requestText,
                            String sourcePackage,
                            String sourceLabel,
                            String sender,
                            String condition,
                            String announcement,
                            String languageTag,
                            Status status,
                            long createdAtMs,
                            long updatedAtMs,
                            String matchedDedupeKey) {
        this(id, requestText, sourcePackage, sourceLabel, sender, condition, announcement, languageTag,
                "", status, createdAtMs, updatedAtMs, matchedDedupeKey);
    }

    NotificationExpectation(String id,
                            String requestText,
                            String sourcePackage,
                            String sourceLabel,
                            String sender,
                            String condition,
                            String announcement,
                            String languageTag,
                            String presencePrompt,
                            Status status,
                            long createdAtMs,
                            long updatedAtMs,
                            String matchedDedupeKey) {
        // The empty defaults for delivered announcement and observation summary always pass
        // validation.
        this(id, requestText, sourcePackage, sourceLabel, sender, condition, announcement, languageTag,
                presencePrompt, status, createdAtMs, updatedAtMs, matchedDedupeKey, "", "");
    }

    NotificationExpectation(String id,
                            String requestText,
                            String sourcePackage,
                            String sourceLabel,
                            String sender,
                            String condition,
                            String announcement,
                            String languageTag,
                            String presencePrompt,
                            Status status,
                            long createdAtMs,
                            long updatedAtMs,
                            String matchedDedupeKey,
                            String deliveredAnnouncement,
                            String observationSummary) {
        this.id = clean(id);
        this.requestText = clean(requestText);
        this.sourcePackage = clean(sourcePackage);
        this.sourceLabel = clean(sourceLabel);
        this.sender = clean(sender);
        this.condition = clean(condition);
        this.announcement = NotificationExactText.requireAnnouncement(announcement);
        this.languageTag = clean(languageTag);
        this.presencePrompt = NotificationExactText.requirePresencePrompt(presencePrompt);
        // PAUSED is not eligible for matching, so a missing status leaves the expectation inert.
        this.status = status == null ? Status.PAUSED : status;
        this.createdAtMs = createdAtMs;
        this.updatedAtMs = updatedAtMs;
        this.matchedDedupeKey = clean(matchedDedupeKey);
        this.deliveredAnnouncement =
                NotificationExactText.requireDeliveredAnnouncement(deliveredAnnouncement);
        this.observationSummary = clean(observationSummary);
    }

    /**
     * A null matchedDedupeKey keeps the current key, while an empty string replaces it and so
     * clears it; delivered announcement and summary carry over unchanged.
     */
    NotificationExpectation withDelivery(Status status, long updatedAtMs, String matchedDedupeKey) {
        return new NotificationExpectation(id, requestText, sourcePackage, sourceLabel, sender,
                condition, announcement, languageTag, presencePrompt, status, createdAtMs, updatedAtMs,
                matchedDedupeKey == null ? this.matchedDedupeKey : matchedDedupeKey,
                deliveredAnnouncement, observationSummary);
    }

    /**
     * Same null rule for the key; deliveredAnnouncement is revalidated here, so null or text over
     * 280 code units throws instead of returning a copy.
     */
    NotificationExpectation withAnalyzedDelivery(Status status,
                                                 long updatedAtMs,
                                                 String matchedDedupeKey,
                                                 String deliveredAnnouncement,
                                                 String observationSummary) {
        return new NotificationExpectation(id, requestText, sourcePackage, sourceLabel, sender,
                condition, announcement, languageTag, presencePrompt, status, createdAtMs, updatedAtMs,
                matchedDedupeKey == null ? this.matchedDedupeKey : matchedDedupeKey,
                deliveredAnnouncement, observationSummary);
    }

    /**
     * Whitespace-only delivered text, including no-break spaces, falls back to the original
     * announcement.
     */
    String announcementForDelivery() {
        return NotificationExactText.hasNonBlankText(deliveredAnnouncement)
                ? deliveredAnnouncement : announcement;
    }

    boolean isActiveForMatching() {
        return status == Status.ACTIVE;
    }

    /**
     * Null becomes empty, and "  Hi\n there " becomes "Hi there".
     */
    private static String clean(String value) {
        // Collapse whitespace runs so stored text has one canonical form.
        return value == null ? "" : value.replaceAll("\\s+", " ").trim();
    }
}

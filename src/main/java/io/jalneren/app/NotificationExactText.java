/*
 * Validates notification text against fixed UTF-16 length limits: admit checks one value and
 * returns an Admission holding either the accepted text or the rejection reason, the admit helpers
 * fix the limit per field, and the require helpers turn a rejection into an
 * IllegalArgumentException. hasNonBlankText separately tells whether a string has any visible
 * content.
 */
package io.jalneren.app;

/**
 * Admission of notification text against exact UTF-16 length limits.
 *
 * <p>Non-string and over-limit text are rejected and never coerced or truncated.</p>
 */
final class NotificationExactText {
    /**
     * Limits count UTF-16 code units as String.length does, so a character outside the Basic
     * Multilingual Plane, such as most emoji, uses two.
     */
    static final int PRESENCE_PROMPT_MAX_CODE_UNITS = 120;
    static final int ANNOUNCEMENT_MAX_CODE_UNITS = 280;
    static final int DELIVERED_ANNOUNCEMENT_MAX_CODE_UNITS = 280;

    enum Rejection {
        NONE,
        NOT_STRING,
        TOO_LONG
    }

    static final class Admission {
        final boolean accepted;
        final String text;
        final Rejection rejection;

        private Admission(boolean accepted, String text, Rejection rejection) {
            this.accepted = accepted;
            this.text = text;
            this.rejection = rejection;
        }
    }

    private NotificationExactText() { }

    static Admission admit(Object value, int maximumCodeUnits) {
        if (maximumCodeUnits < 0) {
            throw new IllegalArgumentException("maximumCodeUnits must be non-negative.");
        }
        // null fails this check too and is reported as NOT_STRING.
        if (!(value instanceof String)) {
            return new Admission(false, "", Rejection.NOT_STRING);
        }
        String text = (String) value;
        // Exactly the limit is accepted: 120 units passes for a presence prompt, 121 is rejected.
        if (text.length() > maximumCodeUnits) {
            return new Admission(false, "", Rejection.TOO_LONG);
        }
        return new Admission(true, text, Rejection.NONE);
    }

    static Admission admitAnnouncement(Object value) {
        return admit(value, ANNOUNCEMENT_MAX_CODE_UNITS);
    }

    static Admission admitDeliveredAnnouncement(Object value) {
        return admit(value, DELIVERED_ANNOUNCEMENT_MAX_CODE_UNITS);
    }

    static Admission admitPresencePrompt(Object value) {
        return admit(value, PRESENCE_PROMPT_MAX_CODE_UNITS);
    }

    static String requireAnnouncement(Object value) {
        return require(admitAnnouncement(value), "announcement");
    }

    static String requireDeliveredAnnouncement(Object value) {
        return require(admitDeliveredAnnouncement(value), "deliveredAnnouncement");
    }

    static String requirePresencePrompt(Object value) {
        return require(admitPresencePrompt(value), "presencePrompt");
    }

    /**
     * A null admission is reported like a non-string value; any rejection other than TOO_LONG
     * produces the "must be a string" message.
     */
    static String require(Admission admission, String fieldName) {
        if (admission == null || !admission.accepted) {
            Rejection rejection = admission == null ? Rejection.NOT_STRING : admission.rejection;
            throw new IllegalArgumentException("Notification " + fieldName
                    + (rejection == Rejection.TOO_LONG
                    ? " exceeds its exact UTF-16 limit."
                    : " must be a string."));
        }
        return admission.text;
    }

    static boolean hasNonBlankText(String value) {
        if (value == null || value.isEmpty()) return false;
        for (int index = 0; index < value.length(); ) {
            int codePoint = value.codePointAt(index);
            // Both tests are needed because a no-break space is a space character but not Java
            // whitespace; with both, it counts as blank.
            if (!Character.isWhitespace(codePoint) && !Character.isSpaceChar(codePoint)) {
                return true;
            }
            // Advancing by charCount steps over both halves of a surrogate pair.
            index += Character.charCount(codePoint);
        }
        return false;
    }
}

/*
 * Decides whether an automatic prompt may run now, allowing at most three attempts spaced at least
 * one minute apart, and names the reason when it may not.
 */
package io.jalneren.app;

final class NotificationDeliveryPolicy {
    static final int MAX_AUTOMATIC_PROMPT_ATTEMPTS = 3;
    static final long AUTOMATIC_PROMPT_COOLDOWN_MS = 60_000L;

    private NotificationDeliveryPolicy() { }

    static boolean canAutomaticallyPrompt(int attemptCount,
                                          long lastPromptedAtMs,
                                          long nowMs) {
        // A lastPromptedAtMs of 0 or less means never prompted, so only the count applies; with
        // last at 100000 and now at 150000, only 50000 ms have passed and the prompt waits.
        return attemptCount < MAX_AUTOMATIC_PROMPT_ATTEMPTS
                && (lastPromptedAtMs <= 0L
                        || nowMs - lastPromptedAtMs >= AUTOMATIC_PROMPT_COOLDOWN_MS);
    }

    /**
     * Describes automatic-delivery backoff without consuming an attempt.
     */
    static String automaticPromptBlockReason(int attemptCount,
                                             long lastPromptedAtMs,
                                             long nowMs) {
        if (attemptCount >= MAX_AUTOMATIC_PROMPT_ATTEMPTS) return "attempt_limit";
        if (!canAutomaticallyPrompt(attemptCount, lastPromptedAtMs, nowMs)) return "cooldown";
        return "";
    }

    static boolean canMarkAnnounced(boolean spoken) {
        return spoken;
    }
}

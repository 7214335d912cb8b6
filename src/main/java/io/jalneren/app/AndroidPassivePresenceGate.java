package io.jalneren.app;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;

/**
 * Advisory gate for unsolicited ambient prompts.
 *
 * <p>This is an Android-framework shell, not a presence authority: it only
 * combines screen, keyguard, visibility and recent-interaction signals.
 */
final class AndroidPassivePresenceGate {
    private static final String PREFERENCES = "ozzz_passive_presence_v1";
    private static final String KEY_LAST_INTERACTION_MS = "last_interaction_ms";
    private static final String KEY_LAST_USER_PRESENT_MS = "last_user_present_ms";
    /**
     * One 30-second window serves both the interaction marker and the user-present marker.
     */
    private static final long DEFAULT_RECENT_INTERACTION_MS = 30_000L;

    private AndroidPassivePresenceGate() {
    }

    static boolean canOfferPrompt(Context context) {
        if (context == null) return false;

        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing PowerManager withholds the prompt, while a missing KeyguardManager counts as
        // unlocked.
        boolean interactive = power != null && power.isInteractive();
        boolean keyguardClear = keyguard == null || !keyguard.isDeviceLocked();
        if (!interactive || !keyguardClear) return false;

        // A visible Ozzz UI alone suffices; otherwise a recent interaction or user-present marker
        // is required.
        return AndroidAppVisibility.isActivityResumed()
                || hasRecentInteraction(context)
                || hasRecentUserPresent(context, DEFAULT_RECENT_INTERACTION_MS);
    }

    static void noteUserInteraction(Context context) {
        // Wall-clock time, so a clock moved backwards gives a negative age, which the readers
        // reject.
        writeTimestamp(context, KEY_LAST_INTERACTION_MS, System.currentTimeMillis());
    }

    /** Records a user-present event. It is kept separate from the interaction
     * marker so the two cannot be confused. */
    static void noteUserPresent(Context context) {
        writeTimestamp(context, KEY_LAST_USER_PRESENT_MS, System.currentTimeMillis());
    }

    /** True only for a recent user-initiated interaction already witnessed by
     * this app. It is intentionally not a biometric user-presence assertion. */
    static boolean hasRecentInteraction(Context context) {
        return hasRecentInteraction(context, DEFAULT_RECENT_INTERACTION_MS);
    }

    static boolean hasRecentInteraction(Context context, long maxAgeMs) {
        // A negative window rejects every interaction.
        if (context == null || maxAgeMs < 0L) return false;
        long lastMs = preferences(context).getLong(KEY_LAST_INTERACTION_MS, 0L);
        long ageMs = System.currentTimeMillis() - lastMs;
        // 0 means never recorded. For example, last 1_000_000 and now 1_025_000 give age 25_000 ≤
        // 30_000, so the result is true. A future timestamp is rejected.
        return lastMs > 0L && ageMs >= 0L && ageMs <= maxAgeMs;
    }

    /** Returns the wall-clock timestamp of the last user-present event, or 0 if
     * none was recorded. */
    static long getLastUserPresentAtMs(Context context) {
        if (context == null) return 0L;
        return preferences(context).getLong(KEY_LAST_USER_PRESENT_MS, 0L);
    }

    /** This is not user-presence proof; it only reports recent availability
     * evidence known to the app. */
    static boolean hasRecentPresenceEvidence(Context context) {
        // Same signals as canOfferPrompt, but without the screen and keyguard checks.
        return hasRecentInteraction(context)
                || hasRecentUserPresent(context, DEFAULT_RECENT_INTERACTION_MS)
                || AndroidAppVisibility.isActivityResumed();
    }

    private static boolean hasRecentUserPresent(Context context, long maxAgeMs) {
        // A null context reads as 0 here, which fails the timestamp > 0 test.
        long timestamp = getLastUserPresentAtMs(context);
        long age = System.currentTimeMillis() - timestamp;
        return timestamp > 0L && age >= 0L && age <= maxAgeMs;
    }

    private static void writeTimestamp(Context context, String key, long value) {
        if (context == null) return;
        // apply is asynchronous on disk, but later reads in this process already see the new
        // value.
        preferences(context)
                .edit()
                .putLong(key, value)
                .apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}

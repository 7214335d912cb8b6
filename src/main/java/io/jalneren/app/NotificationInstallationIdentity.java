/*
 * Returns one installation ID per app data set, created on first use as a random UUID and stored
 * in the same preferences file as the readiness model. get() is synchronized and keeps the chosen
 * value in memory as well.
 */
package io.jalneren.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Stable local installation identity. */
final class NotificationInstallationIdentity {

    private static final String PREFERENCES = "ozzz_notification_runtime_v1";
    private static final String KEY_INSTALLATION_ID = "installation_id";
    private static String cachedInstallationId = "";

    private NotificationInstallationIdentity() {}

    /** commit(), not apply(), so the first ID is stored before it is returned. */
    static synchronized String get(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String stored = clean(preferences.getString(KEY_INSTALLATION_ID, ""));
        String installationId = selectStableId(
            stored,
            cachedInstallationId.isEmpty() ? UUID.randomUUID().toString() : cachedInstallationId
        );
        cachedInstallationId = installationId;
        if (stored.isEmpty()) {
            preferences.edit().putString(KEY_INSTALLATION_ID, installationId).commit();
        }
        return installationId;
    }

    /**
     * Both inputs are trimmed. Example: stored "  " and generated "x" gives "x"; stored " y "
     * gives "y" whatever was generated.
     */
    static String selectStableId(String stored, String generated) {
        String cleanedStored = clean(stored);
        return cleanedStored.isEmpty() ? clean(generated) : cleanedStored;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}

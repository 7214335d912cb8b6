/*
 * Saves the app session fields the notification listener needs for media analysis and reads them
 * back as an immutable Snapshot. update() writes all six fields in one synchronous commit,
 * removing line breaks from each string, trimming it and capping its length. Snapshot's
 * constructor applies the same limits again, so values read back meet them whatever is in the
 * file. clear() removes every field, after which read() returns its defaults: empty strings, false
 * and a fixed app URL.
 */
package io.jalneren.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored app session context used by the notification listener for media
 * analysis.
 */
final class NotificationMediaAnalysisContext {

    /**
     * A separate file from the readiness preferences, so clear() does not touch the installation
     * ID or the stored TTS and permission state.
     */
    private static final String PREFERENCES = "ozzz_notification_media_context_v1";
    private static final String KEY_APP_URL = "app_url";
    private static final String KEY_COOKIE = "cookie";
    private static final String KEY_VISITOR_ID = "visitor_id";
    private static final String KEY_EXPECTED_AUTH_USER_ID = "expected_auth_user_id";
    private static final String KEY_ANALYTICS_ACCESS_KIND = "analytics_access_kind";
    private static final String KEY_ANALYTICS_TEST_ACCESS = "analytics_test_access";

    private NotificationMediaAnalysisContext() {}

    static void update(
        Context context,
        String appUrl,
        String cookie,
        String visitorId,
        String expectedAuthUserId,
        String analyticsAccessKind,
        boolean analyticsTestAccess
    ) {
        // All six fields go into one edit and are committed synchronously, so a read right after
        // update() sees the new values together.
        preferences(context)
            .edit()
            .putString(KEY_APP_URL, clean(appUrl, 500))
            .putString(KEY_COOKIE, cleanCookie(cookie))
            .putString(KEY_VISITOR_ID, clean(visitorId, 120))
            .putString(
                KEY_EXPECTED_AUTH_USER_ID,
                clean(expectedAuthUserId, 160)
            )
            .putString(
                KEY_ANALYTICS_ACCESS_KIND,
                clean(analyticsAccessKind, 80)
            )
            .putBoolean(KEY_ANALYTICS_TEST_ACCESS, analyticsTestAccess)
            .commit();
    }

    /**
     * Each missing key falls back to its default, which the Snapshot constructor then cleans
     * again.
     */
    static Snapshot read(Context context) {
        SharedPreferences preferences = preferences(context);
        return new Snapshot(
            preferences.getString(KEY_APP_URL, "https://app.example"),
            preferences.getString(KEY_COOKIE, ""),
            preferences.getString(KEY_VISITOR_ID, ""),
            preferences.getString(KEY_EXPECTED_AUTH_USER_ID, ""),
            preferences.getString(KEY_ANALYTICS_ACCESS_KIND, ""),
            preferences.getBoolean(KEY_ANALYTICS_TEST_ACCESS, false)
        );
    }

    static void clear(Context context) {
        preferences(context).edit().clear().commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext()
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Only carriage returns and line feeds are removed, not other whitespace; after a cut the text
     * is trimmed again. Example: "abcd efg" with a limit of 5 becomes "abcd " and then "abcd".
     */
    private static String clean(String value, int maxCharacters) {
        String cleaned = value == null
            ? ""
            : value.replaceAll("[\\r\\n]", "").trim();
        return cleaned.length() <= maxCharacters
            ? cleaned
            : cleaned.substring(0, maxCharacters).trim();
    }

    /**
     * The cookie uses the same cleaning as other fields but allows up to 8000 characters.
     */
    private static String cleanCookie(String value) {
        return clean(value, 8000);
    }

    /**
     * All fields are final and set only through the cleaning constructor.
     */
    static final class Snapshot {
        final String appUrl;
        final String cookie;
        final String visitorId;
        final String expectedAuthUserId;
        final String analyticsAccessKind;
        final boolean analyticsTestAccess;

        Snapshot(
            String appUrl,
            String cookie,
            String visitorId,
            String expectedAuthUserId,
            String analyticsAccessKind,
            boolean analyticsTestAccess
        ) {
            this.appUrl = clean(appUrl, 500);
            this.cookie = cleanCookie(cookie);
            this.visitorId = clean(visitorId, 120);
            this.expectedAuthUserId = clean(
                expectedAuthUserId,
                160
            );
            this.analyticsAccessKind = clean(
                analyticsAccessKind,
                80
            );
            this.analyticsTestAccess = analyticsTestAccess;
        }
    }
}

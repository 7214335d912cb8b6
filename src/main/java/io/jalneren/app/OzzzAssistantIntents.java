/*
 * Builds the explicit intent that starts AssistantActivity and normalizes the values it carries.
 * The shorter overloads fill in defaults and end in the five-argument mainIntent, which always
 * sets a non-empty source, a lease, a session id of at most 160 characters and a non-negative
 * generation.
 */
package io.jalneren.app;

import android.content.Context;
import android.content.Intent;

final class OzzzAssistantIntents {
    static final String ACTION_ASSISTANT_START = "io.jalneren.app.action.ASSISTANT_START";

    static final String EXTRA_ASSISTANT_SOURCE = "io.jalneren.app.extra.ASSISTANT_SOURCE";
    static final String EXTRA_ASSISTANT_SHOW_FLAGS = "io.jalneren.app.extra.ASSISTANT_SHOW_FLAGS";
    static final String EXTRA_SYSTEM_SESSION_ID = "io.jalneren.app.extra.SYSTEM_ASSISTANT_SESSION_ID";
    static final String EXTRA_SYSTEM_SESSION_GENERATION = "io.jalneren.app.extra.SYSTEM_ASSISTANT_SESSION_GENERATION";

    private OzzzAssistantIntents() {
    }

    static Intent mainIntent(Context context, String source) {
        // Without a caller lease, one is taken from AndroidAssistantLaunchLease.issue(), and no
        // system session is attached.
        return mainIntent(context, source, AndroidAssistantLaunchLease.issue());
    }

    static Intent mainIntent(Context context, String source, String launchLease) {
        return mainIntent(context, source, launchLease, "", 0L);
    }

    static Intent mainIntent(
            Context context,
            String source,
            String launchLease,
            String systemSessionId,
            long systemSessionGeneration
    ) {
        // A lease that normalizes to empty is replaced by a newly issued one instead of being sent
        // blank.
        String safeLease = AndroidAssistantLaunchLease.normalize(launchLease);
        if (safeLease.isEmpty()) {
            safeLease = AndroidAssistantLaunchLease.issue();
        }
        // NEW_TASK allows starting from a non-activity context; CLEAR_TOP with SINGLE_TOP reuses
        // an existing AssistantActivity on top and delivers this intent to it instead of stacking
        // a second copy.
        return new Intent(context, AssistantActivity.class)
                .setAction(ACTION_ASSISTANT_START)
                .putExtra(EXTRA_ASSISTANT_SOURCE, normalizeSource(source))
                .putExtra(AndroidAssistantLaunchLease.EXTRA_ASSISTANT_LAUNCH_LEASE, safeLease)
                .putExtra(EXTRA_SYSTEM_SESSION_ID, normalizeSystemSessionId(systemSessionId))
                .putExtra(EXTRA_SYSTEM_SESSION_GENERATION, Math.max(0L, systemSessionGeneration))
                .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
    }

    /**
     * Null, empty or whitespace-only input yields "assistant"; otherwise the trimmed value, so "
     * voice " becomes "voice".
     */
    static String normalizeSource(String source) {
        String safeSource = source == null ? "assistant" : source.trim();
        return safeSource.isEmpty() ? "assistant" : safeSource;
    }

    /**
     * Null becomes ""; trimmed ids longer than 160 characters are cut to their first 160, so the
     * extra stays bounded.
     */
    static String normalizeSystemSessionId(String systemSessionId) {
        String safeId = systemSessionId == null ? "" : systemSessionId.trim();
        return safeId.length() > 160 ? safeId.substring(0, 160) : safeId;
    }
}

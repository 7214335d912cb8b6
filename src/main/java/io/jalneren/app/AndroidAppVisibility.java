package io.jalneren.app;

/**
 * Process-local "is the Ozzz UI currently on screen?" flag. A volatile
 * read is enough for callers in the same process.
 */
final class AndroidAppVisibility {
    private static volatile boolean activityResumed = false;

    private AndroidAppVisibility() {}

    static void onActivityResumed() {
        activityResumed = true;
    }

    /**
     * A single flag, not a count: any pause clears it, even if another activity resumed before
     * that pause.
     */
    static void onActivityPaused() {
        activityResumed = false;
    }

    static boolean isActivityResumed() {
        return activityResumed;
    }
}

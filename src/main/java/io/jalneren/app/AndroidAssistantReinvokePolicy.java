package io.jalneren.app;

/**
 * Decides whether re-invoking Ozzz as the Android Digital Assistant may use an
 * already-active Realtime session on the current screen.
 *
 * Pure (Android-free) decision helpers.
 */
final class AndroidAssistantReinvokePolicy {
    /**
     * Conversation-id suffix of the Digital-Assistant conversation.
     */
    private static final String ASSISTANT_CONVERSATION_SUFFIX = "android-default-assistant";

    private AndroidAssistantReinvokePolicy() {}

    /**
     * Returns true when the session should be treated as the Digital-Assistant
     * conversation, either because it was requested explicitly or because its
     * conversation id ends with the assistant suffix.
     */
    static boolean isDedicatedAssistantSession(boolean requestedDedicated,
                                                String conversationId) {
        // An explicit request wins regardless of the conversation id.
        if (requestedDedicated) return true;
        // Trimming keeps trailing whitespace from hiding the suffix. A null or blank id is never
        // treated as the assistant conversation.
        String clean = conversationId == null ? "" : conversationId.trim();
        return !clean.isEmpty() && clean.endsWith(ASSISTANT_CONVERSATION_SUFFIX);
    }

    /**
     * True when a just-launched Digital-Assistant invocation should be answered
     * by the already-active session: it requires a live session that is not
     * transitioning, voice readiness, and the Ozzz UI being visible.
     */
    static boolean shouldReuseActiveSession(boolean sessionActive,
                                             boolean sessionTransitioning,
                                             boolean voiceReady,
                                             boolean activityVisible) {
        // Every condition must hold; any single false input rules out reuse.
        return sessionActive
                && !sessionTransitioning
                && voiceReady
                && activityVisible;
    }
}

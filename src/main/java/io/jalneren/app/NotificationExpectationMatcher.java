/*
 * Decides whether a notification observation fulfils an active expectation by plain token
 * comparison. matches runs the checks in order: source package and label, then sender, then that
 * every meaningful condition word appears in the visible text, and finally that the text does not
 * negate one of those words. Both sides pass through the same normalization, which strips accents,
 * lowercases, rewrites negative contractions to "not" and turns punctuation into spaces, so
 * comparisons work on word tokens.
 */
package io.jalneren.app;

/** Deliberately conservative deterministic matching for notification expectations. */
final class NotificationExpectationMatcher {
    /**
     * Words dropped before comparison, so "my package" and "the package" both reduce to {package}.
     */
    private static final java.util.Set<String> GRAMMAR_WORDS = new java.util.HashSet<>(java.util.Arrays.asList(
            "i", "im", "he", "she", "the", "a", "an", "my", "me", "you", "your",
            "her", "hers", "his", "theirs", "we", "are", "were", "is", "s", "it", "its",
            "that", "they", "their", "to", "be", "am", "was", "and"));

    private static final java.util.Set<String> NEGATION_BOUNDARIES = new java.util.HashSet<>(
            java.util.Arrays.asList("but", "however", "although", "though"));

    boolean matches(NotificationExpectation expectation, NotificationObservation observation) {
        if (expectation == null || observation == null || !expectation.isActiveForMatching()) return false;
        if (!matchesSourceAndSender(expectation, observation)) return false;
        java.util.Set<String> required = meaningfulTokens(expectation.condition);
        java.util.Set<String> observed = meaningfulTokens(observation.visibleText());
        // An empty required set never matches, so a condition made only of grammar words or single
        // letters is inert. Condition "package arrived" against "Your package has arrived" gives
        // required {package, arrived}, both observed, so it matches.
        return !required.isEmpty()
                && observed.containsAll(required)
                && !negatesPositiveCondition(expectation.condition, observation.visibleText(), required);
    }

    /** Checks source and sender only, not the condition. */
    boolean matchesSourceAndSender(NotificationExpectation expectation, NotificationObservation observation) {
        if (expectation == null || observation == null || !expectation.isActiveForMatching()) return false;
        if (!matchesSource(expectation, observation)) return false;
        String text = normalized(observation.visibleText());
        String sender = normalized(expectation.sender);
        String actualSender = normalized(observation.mediaSender);
        // With both senders known they must be equal after normalization; an empty expected sender
        // accepts any. In the phrase search, expected "ann" fails against "hannah wrote" because
        // only whole words match.
        if (!sender.isEmpty() && !actualSender.isEmpty()) return sender.equals(actualSender);
        // Without a media sender, look for the sender as a whole phrase in the visible text.
        return sender.isEmpty() || (" " + text + " ").contains(" " + sender + " ");
    }

    /** Checks only the notification source. */
    boolean matchesSource(NotificationExpectation expectation, NotificationObservation observation) {
        if (expectation == null || observation == null || !expectation.isActiveForMatching()) return false;
        // Package comparison ignores case; an empty expected package accepts any.
        if (!expectation.sourcePackage.isEmpty()
                && !expectation.sourcePackage.equalsIgnoreCase(observation.packageName)) return false;
        if (!expectation.sourceLabel.isEmpty()) {
            // The package name is tokenized too, so "org.sample.chat" yields org, sample and chat,
            // and a label "Chat" matches it whatever the app label says.
            java.util.Set<String> label = meaningfulTokens(expectation.sourceLabel);
            java.util.Set<String> source = meaningfulTokens(
                    observation.appLabel + " " + observation.packageName);
            // A label made only of grammar words or single letters has no tokens and so never
            // matches.
            return !label.isEmpty() && source.containsAll(label);
        }
        return true;
    }

    private static boolean negatesPositiveCondition(String condition,
                                                    String notificationText,
                                                    java.util.Set<String> required) {
        java.util.List<String> conditionTokens = tokens(condition);
        // A condition that itself speaks of absence turns off the negation check, so condition
        // "not delivered" can match the text "not delivered yet".
        if (conditionTokens.contains("not") || conditionTokens.contains("never")) return false;
        for (int index = 0; index + 1 < conditionTokens.size(); index++) {
            if ("no".equals(conditionTokens.get(index)) && "longer".equals(conditionTokens.get(index + 1))) {
                return false;
            }
        }

        java.util.List<String> text = tokens(notificationText);
        for (int index = 0; index < text.size(); index++) {
            String token = text.get(index);
            boolean negation = "not".equals(token)
                    || ("no".equals(token) && index + 1 < text.size()
                    && "longer".equals(text.get(index + 1)))
                    || "never".equals(token);
            if (!negation) continue;
            // "not only" adds to a statement rather than negating it.
            if ("not".equals(token) && index + 1 < text.size() && "only".equals(text.get(index + 1))) continue;
            // Only the four tokens after the negation word are searched: in "your package has not
            // yet arrived", "not" at index 3 scans yet and arrived, finds arrived and rejects the
            // match.
            int clauseEnd = Math.min(text.size(), index + 5);
            for (int cursor = index + 1; cursor < clauseEnd; cursor++) {
                String candidate = text.get(cursor);
                // A contrastive word ends the negated clause.
                if (NEGATION_BOUNDARIES.contains(candidate)) break;
                if (required.contains(candidate)) return true;
            }
        }
        return false;
    }

    private static java.util.Set<String> meaningfulTokens(String value) {
        java.util.Set<String> tokens = new java.util.HashSet<>();
        for (String token : normalized(value).split(" ")) {
            if (token.length() <= 1 || GRAMMAR_WORDS.contains(token)) continue;
            tokens.add(token);
        }
        return tokens;
    }

    private static java.util.List<String> tokens(String value) {
        java.util.ArrayList<String> tokens = new java.util.ArrayList<>();
        String normalized = normalized(value);
        // Returns an empty list for empty text, since splitting "" would give one empty token.
        if (normalized.isEmpty()) return tokens;
        tokens.addAll(java.util.Arrays.asList(normalized.split(" ")));
        return tokens;
    }

    private static String normalized(String value) {
        // NFKD plus removing combining marks turns "Café" into "cafe"; the curly apostrophe
        // becomes a straight one so the contraction patterns below also catch "don’t".
        String lowercase = java.text.Normalizer.normalize(value == null ? "" : value,
                        java.text.Normalizer.Form.NFKD)
                .replaceAll("\\p{M}", "").toLowerCase(java.util.Locale.ROOT).replace('\u2019', '\'');
        return lowercase
                .replaceAll("\\b(?:isn't|aren't|wasn't|weren't|won't|can't|don't|doesn't|didn't|hasn't"
                        + "|haven't|hadn't|shouldn't|wouldn't|couldn't)\\b", " not ")
                .replaceAll("\\b(?:i'm|she's|he's|they're|we're|you're)\\b", " ")
                .replaceAll("[^\\p{L}\\p{N}]+", " ").replaceAll("\\s+", " ").trim();
    }
}

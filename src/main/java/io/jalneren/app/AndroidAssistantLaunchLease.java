package io.jalneren.app;

/**
 * Process-local capability for a single Android Assistant/Home launch.
 *
 * <p>A lease is accepted only when it is not older than every generation
 * already issued or activated by this process, has not been revoked, and has
 * not been seen before by a fresh process. Only the current lease permits an
 * external Realtime start.
 *
 * <p>The class deliberately contains no Activity or Service references.
 */
final class AndroidAssistantLaunchLease {
    static final String EXTRA_ASSISTANT_LAUNCH_LEASE =
            "io.jalneren.app.extra.ASSISTANT_LAUNCH_LEASE";
    static final String JSON_FIELD = "assistantLaunchLease";

    /**
     * Matches SAFE_VALUE: one leading character plus at most 95 more gives 96.
     */
    static final int MAX_LENGTH = 96;

    // Bound for both the in-memory revoked set and the persisted seen set.
    private static final int MAX_REVOKED_LEASES = 32;

    // Persisting the previously seen leases keeps an older lease from becoming
    // current again after a process restart. An unseen lease in a fresh process
    // has no trusted generation order and is accepted as the newest launch.
    private static final String PERSISTED_AUTHORITY_PREFS =
            "ozzz_android_assistant_launch_authority";
    private static final String KEY_SEEN_LEASES = "seen_leases";

    private static final String PREFIX = "assistant-";
    /**
     * Leading and trailing whitespace is trimmed before matching, so it is tolerated; the pattern
     * excludes newlines, which keeps the persisted newline-joined list unambiguous.
     */
    private static final java.util.regex.Pattern SAFE_VALUE =
            java.util.regex.Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._:-]{0,95}$");
    private static final java.util.concurrent.atomic.AtomicLong
            LAST_ISSUED_GENERATION =
            new java.util.concurrent.atomic.AtomicLong();
    private static final Object AUTHORITY_LOCK = new Object();

    /**
     * Empty means no lease is current. normalize never returns an empty string for a valid lease,
     * so the two cannot be confused.
     */
    private static String currentLease = "";
    /**
     * Only ever raised, never lowered, so a lease that was once newest stays the bar for older
     * ones.
     */
    private static long highestActivatedGeneration = 0L;
    private static final java.util.Set<String> revokedLeases =
            new java.util.LinkedHashSet<>();

    private AndroidAssistantLaunchLease() {}

    /**
     * Issues a token that is both unique within this process and monotonic in
     * its embedded generation, so an older lease can be told apart from a newer one.
     */
    static String issue() {
        // elapsedRealtimeNanos is preferred; System.nanoTime is used only when the Android clock
        // call throws. Both are clamped to at least 1 so generation 0 is never issued.
        long candidate;
        try {
            candidate = Math.max(
                    1L,
                    android.os.SystemClock.elapsedRealtimeNanos());
        } catch (RuntimeException ignored) {
            candidate = Math.max(1L, System.nanoTime());
        }
        while (true) {
            long previous = LAST_ISSUED_GENERATION.get();
            // When the clock has not moved past the last issue, the generation is bumped by one.
            // For example, previous 500 and candidate 480 give 501.
            long next = candidate > previous ? candidate : previous + 1L;
            // Retries on contention so that two concurrent callers never receive the same
            // generation.
            if (LAST_ISSUED_GENERATION.compareAndSet(previous, next)) {
                return PREFIX + next;
            }
        }
    }

    static String normalize(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()
                || clean.length() > MAX_LENGTH
                || !SAFE_VALUE.matcher(clean).matches()) {
            return "";
        }
        return clean;
    }

    static boolean isValid(String value) {
        return !normalize(value).isEmpty();
    }

    /**
     * Activates a launch lease unless it is revoked or older than the newest
     * issued or activated generation. An older lease therefore cannot replace
     * the current one.
     */
    static boolean activate(String candidate) {
        return activate(null, candidate);
    }

    static boolean activate(android.content.Context context, String candidate) {
        String clean = normalize(candidate);
        // Invalid input neither activates a lease nor revokes one.
        if (clean.isEmpty()) return false;
        synchronized (AUTHORITY_LOCK) {
            // Re-activating the current lease succeeds without touching revocation or persistence.
            if (clean.equals(currentLease)) {
                return true;
            }
            if (revokedLeases.contains(clean)) {
                return false;
            }
            // A new process has no trusted in-memory generation order, but it does
            // know whether this exact lease was activated before. A replay of a
            // previously seen lease cannot be revived.
            if (currentLease.isEmpty()
                    && persistedSeenLeases(context).contains(clean)) {
                rememberRevokedLocked(clean);
                return false;
            }
            // Tokens without the "assistant-<n>" form get -1, skip the age check below, and are
            // accepted as newest.
            long generation = issuedGeneration(clean);
            // Issued generations count even if never activated. For example, after issuing 100 and
            // 200, activating 100 fails because 100 < 200.
            long newest = Math.max(
                    LAST_ISSUED_GENERATION.get(),
                    highestActivatedGeneration);
            if (generation > 0L && generation < newest) {
                rememberRevokedLocked(clean);
                return false;
            }
            // The displaced lease is revoked so it cannot be activated again later.
            if (!currentLease.isEmpty()
                    && !currentLease.equals(clean)) {
                rememberRevokedLocked(currentLease);
            }
            currentLease = clean;
            if (generation > highestActivatedGeneration) {
                highestActivatedGeneration = generation;
            }
            // In-memory state has already changed, so a persistence failure does not undo the
            // activation.
            rememberPersistedSeenLease(context, clean);
            return true;
        }
    }

    /**
     * Returns -1 for null, foreign, non-numeric, zero or negative tokens, and for suffixes that
     * overflow a long.
     */
    private static long issuedGeneration(String token) {
        if (token == null || !token.startsWith(PREFIX)) return -1L;
        try {
            long generation = Long.parseLong(token.substring(PREFIX.length()));
            return generation > 0L ? generation : -1L;
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    static String current() {
        synchronized (AUTHORITY_LOCK) {
            return currentLease;
        }
    }

    static boolean isCurrent(String lease) {
        String clean = normalize(lease);
        if (clean.isEmpty()) return false;
        synchronized (AUTHORITY_LOCK) {
            return clean.equals(currentLease);
        }
    }

    static void invalidate() {
        synchronized (AUTHORITY_LOCK) {
            // With no current lease this only clears it; empty values are never recorded as
            // revoked.
            rememberRevokedLocked(currentLease);
            currentLease = "";
        }
    }

    static boolean invalidateIfCurrent(String lease) {
        String clean = normalize(lease);
        if (clean.isEmpty()) return false;
        synchronized (AUTHORITY_LOCK) {
            // Only the holder of the current lease can clear it, so a stale caller cannot end a
            // newer launch.
            if (!clean.equals(currentLease)) return false;
            rememberRevokedLocked(currentLease);
            currentLease = "";
            return true;
        }
    }

    private static java.util.Set<String> persistedSeenLeases(
            android.content.Context context) {
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        // A null context yields no persisted leases, so replay protection across processes is
        // skipped.
        if (context == null) return out;
        try {
            android.content.SharedPreferences prefs = context
                    .getApplicationContext()
                    .getSharedPreferences(PERSISTED_AUTHORITY_PREFS, 0);
            String encoded = prefs.getString(KEY_SEEN_LEASES, "");
            if (encoded == null || encoded.isEmpty()) return out;
            for (String lease : encoded.split("\n")) {
                // Stored entries that no longer normalize are dropped rather than failing the
                // whole read.
                String clean = normalize(lease);
                if (!clean.isEmpty()) out.add(clean);
            }
        } catch (RuntimeException ignored) {
            // A read failure yields the leases collected so far.
        }
        return out;
    }

    private static void rememberPersistedSeenLease(
            android.content.Context context,
            String lease) {
        // Callers hold AUTHORITY_LOCK, so this read-modify-write is serialized within this
        // process.
        if (context == null || lease == null || lease.isEmpty()) return;
        try {
            java.util.Set<String> leases = persistedSeenLeases(context);
            // Move the lease to the end of insertion order so the bounded set
            // does not evict the newest launch first.
            leases.remove(lease);
            leases.add(lease);
            // Evicts in insertion order and keeps the 32 most recently activated leases.
            while (leases.size() > MAX_REVOKED_LEASES) {
                java.util.Iterator<String> iterator = leases.iterator();
                if (!iterator.hasNext()) break;
                iterator.next();
                iterator.remove();
            }
            StringBuilder encoded = new StringBuilder();
            for (String value : leases) {
                if (encoded.length() > 0) encoded.append('\n');
                encoded.append(value);
            }
            context.getApplicationContext()
                    .getSharedPreferences(PERSISTED_AUTHORITY_PREFS, 0)
                    .edit()
                    .putString(KEY_SEEN_LEASES, encoded.toString())
                    .apply();
        } catch (RuntimeException ignored) {
            // The current process still retains in-memory replay protection;
            // only persistence has failed.
        }
    }

    /**
     * Caller must hold AUTHORITY_LOCK; LinkedHashSet has no synchronization of its own. An evicted
     * lease is then stopped only by the generation and persisted checks.
     */
    private static void rememberRevokedLocked(String lease) {
        if (lease == null || lease.isEmpty()) return;
        revokedLeases.add(lease);
        while (revokedLeases.size() > MAX_REVOKED_LEASES) {
            java.util.Iterator<String> iterator = revokedLeases.iterator();
            if (!iterator.hasNext()) return;
            iterator.next();
            iterator.remove();
        }
    }

    /** An external Realtime start is allowed only with the current lease. */
    static boolean allowsRealtimeStart(
            boolean allowExternalRealtimeStart,
            String launchLease) {
        // When no external start is requested the lease is not consulted and the result is always
        // true.
        return !allowExternalRealtimeStart || isCurrent(launchLease);
    }
}

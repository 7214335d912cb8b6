/*
 * Guards the voice lane of a realtime call by tying each model response to one immutable language
 * assignment and one sealed playback record, and by rejecting any event that contradicts what came
 * before. Relay language-assignment events are snapshotted, checked and cached by logical turn.
 * Each response.created then copies its turn's assignment into a per-response cache, which later
 * events for that response must match. Accepted events are rewritten to carry the assignment's
 * turn id, target language and a copy of the assignment. Playback bindings record the first
 * playback id and seal seen for a response, and any later change marks that binding invalid.
 */
package io.jalneren.app;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealtimeCallService extends Service {
    /**
     * Lets the failure path in bindRelayLanguageAssignment queue stopRealtime on the main looper
     * instead of running it inside the binding call.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards both LinkedHashMaps below, which are not thread-safe; every read and write of them
     * goes through this lock.
     */
    private final Object languageAssignmentsLock = new Object();
    /**
     * Keyed by logical turn id; insertion order decides which entry is evicted once the 256-entry
     * cap is passed.
     */
    private final LinkedHashMap<String, JSONObject> turnLanguageAssignments = new LinkedHashMap<>();
    /**
     * Keyed by response id; filled on response.created from the turn cache, so later events for
     * that response only need a response id.
     */
    private final LinkedHashMap<String, JSONObject> responseLanguageAssignments = new LinkedHashMap<>();
    /**
     * One binding per response id, created on the first versioned playback event and then shared
     * by all later events for that response.
     */
    private final Map<String, RealtimePlaybackBinding> playbackBindingsByResponseId = new ConcurrentHashMap<>();
    /**
     * Reverse index claimed with putIfAbsent, so a playback id can only ever belong to the first
     * response id that used it.
     */
    private final Map<String, String> playbackResponseIdsByPlaybackId = new ConcurrentHashMap<>();
    /**
     * Read by voiceModeRequiresLanguageAssignment; the empty default does not demand assignments.
     */
    private volatile String mode = "";

    /**
     * The ids and version are fixed at creation, while seal and invalidReason are volatile because
     * they change after the binding is shared through a concurrent map. None of the shown code
     * ever clears invalidReason, so once it is set the binding rejects every later sealed or
     * unsealed event.
     */
    private static final class RealtimePlaybackBinding {
        final String responseId;
        final String playbackId;
        final int protocolVersion;
        volatile RealtimePlaybackSeal seal;
        volatile String invalidReason = "";
        RealtimePlaybackBinding(String playbackId, String responseId, int protocolVersion) {
            this.playbackId = playbackId;
            this.responseId = responseId;
            this.protocolVersion = protocolVersion;
        }
    }

    /**
     * Identifies one rendered audio output by its PCM byte count, lowercase hex SHA-256 and
     * duration in milliseconds.
     */
    private static final class RealtimePlaybackSeal {
        final long pcmBytes;
        final String pcmSha256;
        final long durationMs;
        RealtimePlaybackSeal(long pcmBytes, String pcmSha256, long durationMs) {
            this.pcmBytes = pcmBytes;
            this.pcmSha256 = pcmSha256;
            this.durationMs = durationMs;
        }
        /**
         * Compares all three fields and returns false for null. pcmSha256 is never null because it
         * always comes from clean().
         */
        boolean sameAs(RealtimePlaybackSeal other) {
            return other != null
                && pcmBytes == other.pcmBytes
                && durationMs == other.durationMs
                && pcmSha256.equals(other.pcmSha256);
        }
    }

    /**
     * Collapses each whitespace run to one space and trims, then truncates and trims again,
     * because a cut can leave a trailing space. Example: "  a\n\tb  " with maxLength 2 becomes "a
     * b", then "a ", then "a". Null yields "".
     */
    private static String clean(String value, int maxLength) {
        String result = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        return result.length() > maxLength ? result.substring(0, maxLength).trim() : result;
    }

    /**
     * Prefers the top-level response_id and falls back to response.id. Each is cleaned to 180
     * characters, and the result is empty when neither is present.
     */
    private static String playbackOutputId(JSONObject event) {
        String responseId = event == null ? "" : clean(event.optString("response_id", ""), 180);
        if (!responseId.isEmpty()) return responseId;
        JSONObject response = event == null ? null : event.optJSONObject("response");
        return response == null ? "" : clean(response.optString("id", ""), 180);
    }

    /**
     * Returns true to let the event through and false to reject it. Events on any lane other than
     * voice, a null event, or an event with no response id pass untouched.
     */
    private boolean observeRealtimePlaybackBinding(RealtimeLane lane, JSONObject event) {
        if (lane == null || !"voice".equals(lane.name) || event == null) return true;
        String outputId = playbackOutputId(event);
        if (outputId.isEmpty()) return true;
        String playbackId = clean(event.optString("ozzz_playback_id", ""), 180);
        String type = event.optString("type", "");
        // Lifecycle and audio events, covering both the output_audio and audio spellings of the
        // type names.
        boolean outputEvent = "response.created".equals(type)
            || "response.done".equals(type)
            || "response.output_audio.delta".equals(type)
            || "response.audio.delta".equals(type)
            || "response.output_audio.done".equals(type)
            || "response.audio.done".equals(type);
        // An event that is neither an output event nor carries a playback id has nothing to bind.
        if (!outputEvent && playbackId.isEmpty()) return true;
        int version = event.optInt("ozzz_playback_protocol_version", 0);
        RealtimePlaybackBinding binding = playbackBindingsByResponseId.get(outputId);
        // Case with no binding and no playback fields. Non-output events pass, but output events
        // pass only when the lane's settlement protocol version is not 1. Example:
        // response.audio.delta with no playback fields on a version-1 lane is rejected.
        if (binding == null && playbackId.isEmpty() && version == 0) {
            return !outputEvent || lane.playbackSettlementProtocolVersion != 1;
        }
        // Reached when the playback id is missing or the version is not 1. An existing binding is
        // marked invalid here, so all later events for the response fail as well.
        if (playbackId.isEmpty() || version != 1) {
            if (binding != null) {
                binding.invalidReason = "playback_binding_missing_or_unsupported";
            }
            return false;
        }
        // First sighting of this response. The playback id is claimed first, and a claim already
        // held by another response rejects the event. Both maps use putIfAbsent, so concurrent
        // first events converge on one binding object: the losing candidate is dropped and the
        // stored one is used.
        if (binding == null) {
            String existing = playbackResponseIdsByPlaybackId.putIfAbsent(playbackId, outputId);
            if (existing != null && !outputId.equals(existing)) return false;
            RealtimePlaybackBinding candidate = new RealtimePlaybackBinding(playbackId, outputId, version);
            RealtimePlaybackBinding previous = playbackBindingsByResponseId.putIfAbsent(outputId, candidate);
            binding = previous == null ? candidate : previous;
        }
        // The same response showing a different playback id or version marks the binding invalid
        // for good.
        if (!binding.playbackId.equals(playbackId) || binding.protocolVersion != version) {
            binding.invalidReason = "playback_binding_changed";
            return false;
        }
        JSONObject seal = event.optJSONObject("ozzz_playback_seal");
        // An unsealed event passes only while the binding has not been marked invalid.
        if (seal == null) return binding.invalidReason.isEmpty();
        // Lowercasing after truncation to 64 lets uppercase hex through. The regex then requires
        // exactly 64 hex digits.
        String sha = clean(seal.optString("pcmSha256", ""), 64).toLowerCase(Locale.US);
        long bytes = seal.optLong("pcmBytes", -1);
        long duration = seal.optLong("durationMs", -1);
        // Missing numbers default to -1 or 0 and a missing encoding defaults to "", so any absent
        // field fails. The seal must describe positive bytes and duration, pcm_s16le encoding,
        // 24000 Hz and one channel.
        if (bytes <= 0
            || duration <= 0
            || !sha.matches("[a-f0-9]{64}")
            || !"pcm_s16le".equals(seal.optString("encoding", ""))
            || seal.optInt("sampleRate", 0) != 24000
            || seal.optInt("channels", 0) != 1) {
            binding.invalidReason = "playback_seal_invalid";
            return false;
        }
        RealtimePlaybackSeal next = new RealtimePlaybackSeal(bytes, sha, duration);
        // The first valid seal is kept. Identical repeats pass, while any differing seal marks the
        // binding invalid.
        if (binding.seal != null && !binding.seal.sameAs(next)) {
            binding.invalidReason = "playback_seal_changed";
            return false;
        }
        binding.seal = next;
        // Even a matching seal returns false if an earlier event already marked the binding
        // invalid.
        return binding.invalidReason.isEmpty();
    }

    /**
     * Checks response_id, then responseId, then response.id. A present response_id shadows
     * responseId even when it cleans to empty, in which case the lookup falls through to
     * response.id.
     */
    private static String relayResponseId(JSONObject value) {
        if (value == null) return "";
        String direct = clean(value.optString("response_id", value.optString("responseId", "")), 180);
        if (!direct.isEmpty()) return direct;
        JSONObject response = value.optJSONObject("response");
        return response == null ? "" : clean(response.optString("id", ""), 180);
    }

    /**
     * The first key present among logicalTurnId, turnId and ozzz_turn_id wins, even if its value
     * is blank. The search then falls back to languageAssignment.logicalTurnId, then
     * response.metadata.ozzz_logical_turn_id, each cleaned to 260 characters.
     */
    private static String relayLogicalTurnId(JSONObject value) {
        if (value == null) return "";
        String direct = clean(value.optString(
            "logicalTurnId",
            value.optString("turnId", value.optString("ozzz_turn_id", ""))
        ), 260);
        if (!direct.isEmpty()) return direct;
        JSONObject assignment = value.optJSONObject("languageAssignment");
        if (assignment != null) {
            String nested = clean(assignment.optString("logicalTurnId", ""), 260);
            if (!nested.isEmpty()) return nested;
        }
        JSONObject response = value.optJSONObject("response");
        JSONObject metadata = response == null ? null : response.optJSONObject("metadata");
        return metadata == null ? "" : clean(metadata.optString("ozzz_logical_turn_id", ""), 260);
    }

    /**
     * Accepts either an event wrapping a languageAssignment object or the assignment itself. It
     * throws unless both the turn id and the target language are non-empty after cleaning.
     */
    private static JSONObject languageAssignmentSnapshot(JSONObject source) throws Exception {
        JSONObject assignment = source == null ? null : source.optJSONObject("languageAssignment");
        if (assignment == null) assignment = source;
        String logicalTurnId = clean(assignment == null ? "" : assignment.optString("logicalTurnId", ""), 260);
        String targetLanguage = clean(assignment == null ? "" : assignment.optString("targetLanguage", ""), 80);
        if (logicalTurnId.isEmpty() || targetLanguage.isEmpty()) {
            throw new IllegalStateException("Realtime language assignment omitted its logical turn or target language.");
        }
        JSONObject result = new JSONObject()
            .put("logicalTurnId", logicalTurnId)
            .put("targetLanguage", targetLanguage);
        // Only these whitelisted fields are copied, so any other keys in the source are dropped
        // from the snapshot.
        String[] fields = new String[] {
            "version", "conversationId", "source", "policy", "policyRevision",
            "propertyLanguageCodes", "propertiesRevision", "rotationMode", "cycle",
            "position", "userMessageId", "assistantMessageId", "createdAt",
            "assignmentOrigin", "artifactPersistenceDisposition", "scheduledCountJobId",
            "scheduledCountSegmentId",
        };
        for (String field : fields) {
            if (assignment == null || !assignment.has(field)) continue;
            // An explicit JSON null is kept as NULL, while an absent field is skipped entirely.
            Object value = assignment.isNull(field) ? JSONObject.NULL : assignment.opt(field);
            // Nested objects and arrays are rebuilt from their text, so the snapshot shares no
            // mutable JSON with the incoming event.
            if (value instanceof JSONObject) value = new JSONObject(value.toString());
            else if (value instanceof JSONArray) value = new JSONArray(value.toString());
            result.put(field, value);
        }
        return result;
    }

    /**
     * True only when the origin is one of the two listed values and the disposition is exactly
     * playback_only.
     */
    private static boolean playbackOnlyLanguageAssignment(JSONObject assignment) {
        return assignment != null
            && playbackOnlyLanguageAssignmentOrigin(assignment.optString("assignmentOrigin", ""))
            && "playback_only".equals(assignment.optString("artifactPersistenceDisposition", ""));
    }

    private static boolean playbackOnlyLanguageAssignmentOrigin(String origin) {
        return "scheduled_count_segment".equals(origin)
            || "radio_warmup_welcome".equals(origin);
    }

    /**
     * Returns the artifact store's completeness error for the assignment, or an empty string.
     */
    private static String immutableLanguageAssignmentCompletenessError(JSONObject assignment) {
        // bindRelayLanguageAssignment treats a non-empty result as fatal only in the modes where
        // voiceModeRequiresLanguageAssignment is true.
        return NativeRealtimeArtifactStore.immutableLanguageAssignmentCompletenessError(assignment);
    }

    /**
     * Builds the equality key used to detect conflicting assignments. userMessageId and
     * assistantMessageId are left out, so they can be filled in later through
     * mergeLanguageAssignmentMessageBindings without counting as a change. cycle and position go
     * through opt, so an absent value and an explicit JSON null both render as "null" and compare
     * equal.
     */
    private static String languageAssignmentFingerprint(JSONObject assignment) {
        if (assignment == null) return "";
        return assignment.optInt("version", 0)
            + "|" + assignment.optString("conversationId", "")
            + "|" + assignment.optString("logicalTurnId", "")
            + "|" + assignment.optString("targetLanguage", "")
            + "|" + assignment.optString("source", "")
            + "|" + assignment.optInt("policyRevision", 0)
            + "|" + assignment.optInt("propertiesRevision", 0)
            + "|" + assignment.optString("rotationMode", "")
            + "|" + assignment.opt("cycle")
            + "|" + assignment.opt("position")
            + "|" + assignment.optString("assignmentOrigin", "")
            + "|" + assignment.optString("artifactPersistenceDisposition", "")
            + "|" + assignment.optString("createdAt", "")
            + "|" + assignment.optString("scheduledCountJobId", "")
            + "|" + assignment.optString("scheduledCountSegmentId", "")
            + "|" + languageAssignmentPolicyFingerprint(assignment)
            + "|" + languageAssignmentPropertyCodesFingerprint(assignment);
    }

    /**
     * Only version, kind, languageCode and rotationMode of the policy take part. An absent policy
     * gives "".
     */
    private static String languageAssignmentPolicyFingerprint(JSONObject assignment) {
        JSONObject policy = assignment == null ? null : assignment.optJSONObject("policy");
        if (policy == null) return "";
        return policy.optInt("version", 0)
            + ":" + policy.optString("kind", "")
            + ":" + policy.optString("languageCode", "")
            + ":" + policy.optString("rotationMode", "");
    }

    private static String languageAssignmentPropertyCodesFingerprint(JSONObject assignment) {
        JSONArray codes = assignment == null ? null : assignment.optJSONArray("propertyLanguageCodes");
        if (codes == null) return "";
        StringBuilder value = new StringBuilder();
        for (int index = 0; index < codes.length(); index += 1) {
            if (index > 0) value.append('\u001f');
            value.append(codes.optString(index, ""));
        }
        return value.toString();
    }

    /**
     * Message ids are write-once. Two different non-empty values throw, and an incoming copy
     * lacking an id inherits the existing one, so a resent assignment cannot erase it. Mutates
     * incoming in place.
     */
    private static void mergeLanguageAssignmentMessageBindings(JSONObject existing, JSONObject incoming) throws Exception {
        if (existing == null || incoming == null) return;
        String[] fields = new String[] { "userMessageId", "assistantMessageId" };
        for (String field : fields) {
            String existingValue = clean(existing.optString(field, ""), 180);
            String incomingValue = clean(incoming.optString(field, ""), 180);
            if (!existingValue.isEmpty() && !incomingValue.isEmpty() && !existingValue.equals(incomingValue)) {
                throw new IllegalStateException("Realtime language assignment changed an immutable message binding.");
            }
            if (incomingValue.isEmpty() && !existingValue.isEmpty()) {
                incoming.put(field, existingValue);
            }
        }
    }

    /**
     * Re-putting an existing key keeps its original position in insertion order, so eviction
     * always removes the entry first inserted, not the one least recently refreshed.
     */
    private static void putBoundedLanguageAssignment(
        LinkedHashMap<String, JSONObject> cache,
        String key,
        JSONObject assignment
    ) {
        cache.put(key, assignment);
        while (cache.size() > 256) {
            String eldest = cache.keySet().iterator().next();
            cache.remove(eldest);
        }
    }

    /**
     * Only the language caches are cleared; the playback maps are left as they are.
     */
    private void clearRealtimeLanguageAssignments() {
        synchronized (languageAssignmentsLock) {
            turnLanguageAssignments.clear();
            responseLanguageAssignments.clear();
        }
    }

    /**
     * Round-trips through text so neither callers nor the caches ever hold each other's objects. A
     * parse failure yields null.
     */
    private JSONObject copyLanguageAssignment(JSONObject assignment) {
        try {
            return assignment == null ? null : new JSONObject(assignment.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns null for a null, empty or unknown id; otherwise a private copy.
     */
    private JSONObject languageAssignmentForTurn(String logicalTurnId) {
        if (logicalTurnId == null || logicalTurnId.isEmpty()) return null;
        synchronized (languageAssignmentsLock) {
            return copyLanguageAssignment(turnLanguageAssignments.get(logicalTurnId));
        }
    }

    private JSONObject languageAssignmentForResponse(String responseId) {
        if (responseId == null || responseId.isEmpty()) return null;
        synchronized (languageAssignmentsLock) {
            return copyLanguageAssignment(responseLanguageAssignments.get(responseId));
        }
    }

    private void forgetResponseLanguageAssignment(String responseId) {
        if (responseId == null || responseId.isEmpty()) return;
        synchronized (languageAssignmentsLock) {
            responseLanguageAssignments.remove(responseId);
        }
    }

    private static boolean responseCompletedSuccessfully(JSONObject event) {
        if (event == null || !"response.done".equals(event.optString("type", ""))) return false;
        JSONObject response = event.optJSONObject("response");
        return response != null && "completed".equals(response.optString("status", ""));
    }

    private static boolean responseTerminalEvent(String type) {
        return "response.done".equals(type)
            || "response.cancelled".equals(type)
            || "response.canceled".equals(type)
            || "response.failed".equals(type);
    }

    /**
     * The caller must pass a snapshot, so logicalTurnId is non-empty. The fingerprint check runs
     * before the merge because message ids are not fingerprinted and are reconciled only
     * afterwards. A copy is what gets cached.
     */
    private void rememberTurnLanguageAssignment(JSONObject assignment) throws Exception {
        String logicalTurnId = assignment.optString("logicalTurnId", "");
        synchronized (languageAssignmentsLock) {
            JSONObject existing = turnLanguageAssignments.get(logicalTurnId);
            if (existing != null && !languageAssignmentFingerprint(existing).equals(languageAssignmentFingerprint(assignment))) {
                throw new IllegalStateException("Realtime logical turn received conflicting immutable language assignments.");
            }
            mergeLanguageAssignmentMessageBindings(existing, assignment);
            putBoundedLanguageAssignment(turnLanguageAssignments, logicalTurnId, copyLanguageAssignment(assignment));
        }
    }

    /**
     * responseId must be non-null. An empty id or a null assignment stores nothing.
     */
    private void rememberResponseLanguageAssignment(String responseId, JSONObject assignment) throws Exception {
        if (responseId.isEmpty() || assignment == null) return;
        synchronized (languageAssignmentsLock) {
            JSONObject existing = responseLanguageAssignments.get(responseId);
            if (existing != null && !languageAssignmentFingerprint(existing).equals(languageAssignmentFingerprint(assignment))) {
                throw new IllegalStateException("Realtime response received conflicting immutable language assignments.");
            }
            mergeLanguageAssignmentMessageBindings(existing, assignment);
            putBoundedLanguageAssignment(responseLanguageAssignments, responseId, copyLanguageAssignment(assignment));
        }
    }

    /**
     * The event's own language is compared ignoring case and then overwritten, so downstream code
     * sees the assignment's exact spelling. Example: event "FR" with assignment "fr" passes and
     * becomes "fr".
     */
    private void decorateRelayLanguageAssignment(JSONObject event, JSONObject assignment) throws Exception {
        String eventLanguage = clean(event.optString("targetLanguage", ""), 80);
        String assignedLanguage = assignment.optString("targetLanguage", "");
        if (!eventLanguage.isEmpty() && !eventLanguage.equalsIgnoreCase(assignedLanguage)) {
            throw new IllegalStateException("Realtime event target language conflicted with its immutable assignment.");
        }
        event.put("logicalTurnId", assignment.optString("logicalTurnId", ""))
            .put("targetLanguage", assignedLanguage)
            .put("languageAssignment", copyLanguageAssignment(assignment));
    }

    /**
     * Only these three modes make a missing or incomplete assignment fatal. Other modes bind when
     * the data is there.
     */
    private boolean voiceModeRequiresLanguageAssignment() {
        return "conversation".equals(mode)
            || "conversation_radio".equals(mode)
            || "conversation_converse".equals(mode);
    }

    /**
     * The prefix checks cover every subtype under response.output_audio and response.audio.
     * eventType must be non-null, which optString guarantees at the call site.
     */
    private static boolean isVoiceLanguageBoundResponseEvent(String eventType) {
        return "response.created".equals(eventType)
            || "response.done".equals(eventType)
            || "response.cancelled".equals(eventType)
            || "response.canceled".equals(eventType)
            || "response.failed".equals(eventType)
            || eventType.startsWith("response.output_audio")
            || eventType.startsWith("response.audio");
    }

    /**
     * True when any assistant output item has a content part typed output_audio or audio.
     */
    private static boolean responseDoneContainsAssistantAudio(JSONObject event) {
        if (event == null || !"response.done".equals(event.optString("type", ""))) return false;
        JSONObject response = event.optJSONObject("response");
        JSONArray output = response == null ? null : response.optJSONArray("output");
        for (int index = 0; output != null && index < output.length(); index += 1) {
            JSONObject item = output.optJSONObject(index);
            if (item == null || !"assistant".equals(item.optString("role", ""))) continue;
            JSONArray content = item.optJSONArray("content");
            for (int offset = 0; content != null && offset < content.length(); offset += 1) {
                JSONObject part = content.optJSONObject(offset);
                String type = part == null ? "" : part.optString("type", "");
                if ("output_audio".equals(type) || "audio".equals(type)) return true;
            }
        }
        return false;
    }

    /**
     * A response that produced no assistant audio may finish, cancel or fail without an
     * assignment. Audio itself, and a done event carrying audio, may not.
     */
    private static boolean unboundVoiceResponseEventCanPass(JSONObject event) {
        String type = event == null ? "" : event.optString("type", "");
        if ("response.done".equals(type)) return !responseDoneContainsAssistantAudio(event);
        return "response.cancelled".equals(type)
            || "response.canceled".equals(type)
            || "response.failed".equals(type);
    }

    /**
     * lane must be non-null. Returns false after tearing the call down, and lanes other than voice
     * always pass.
     */
    private boolean bindRelayLanguageAssignment(RealtimeLane lane, JSONObject event) {
        if (!"voice".equals(lane.name)) return true;
        String type = event.optString("type", "");
        try {
            // For a bare assignment event, completeness is enforced only in required modes. The
            // assignment is cached by turn, and the event is decorated with its own snapshot.
            if ("ozzz.relay.language_assignment".equals(type)) {
                JSONObject assignment = languageAssignmentSnapshot(event);
                String missing = immutableLanguageAssignmentCompletenessError(assignment);
                if (voiceModeRequiresLanguageAssignment() && !missing.isEmpty()) {
                    throw new IllegalStateException(missing);
                }
                rememberTurnLanguageAssignment(assignment);
                decorateRelayLanguageAssignment(event, assignment);
                return true;
            }

            String responseId = relayResponseId(event);
            String logicalTurnId = relayLogicalTurnId(event);
            boolean requiresAssignment = voiceModeRequiresLanguageAssignment();
            JSONObject assignment;
            // The turn's assignment and any earlier one for this response must agree, and the
            // response entry wins. In required modes, the response id, turn id and an assignment
            // must all be present. Whenever an assignment is found, the ids must match it before
            // it is cached under the response id for later events.
            if ("response.created".equals(type)) {
                assignment = languageAssignmentForTurn(logicalTurnId);
                JSONObject responseAssignment = languageAssignmentForResponse(responseId);
                if (assignment != null && responseAssignment != null
                    && !languageAssignmentFingerprint(assignment).equals(languageAssignmentFingerprint(responseAssignment))) {
                    throw new IllegalStateException("Realtime response conflicted with its prior turn assignment.");
                }
                if (responseAssignment != null) assignment = responseAssignment;
                if (requiresAssignment && (responseId.isEmpty() || logicalTurnId.isEmpty() || assignment == null)) {
                    throw new IllegalStateException("Realtime response was created without a complete prior immutable language assignment.");
                }
                if (assignment != null) {
                    String assignedTurn = clean(assignment.optString("logicalTurnId", ""), 260);
                    if (responseId.isEmpty() || logicalTurnId.isEmpty() || !logicalTurnId.equals(assignedTurn)) {
                        throw new IllegalStateException("Realtime response identity did not match its prior immutable language assignment.");
                    }
                    rememberResponseLanguageAssignment(responseId, assignment);
                }
            } else if (isVoiceLanguageBoundResponseEvent(type)) {
                assignment = languageAssignmentForResponse(responseId);
                if (requiresAssignment
                    && (responseId.isEmpty() || assignment == null)
                    && !unboundVoiceResponseEventCanPass(event)) {
                    throw new IllegalStateException("Realtime response event was not bound to an immutable response language assignment.");
                }
                if (assignment != null && !logicalTurnId.isEmpty() && !logicalTurnId.equals(assignment.optString("logicalTurnId", ""))) {
                    throw new IllegalStateException("Realtime response event changed its immutable logical turn.");
                }
            } else {
                assignment = languageAssignmentForResponse(responseId);
                if (assignment == null && !logicalTurnId.isEmpty()) {
                    assignment = languageAssignmentForTurn(logicalTurnId);
                }
            }

            // An embedded assignment must be complete in required modes and must fingerprint-match
            // any assignment already resolved. If none was resolved, it is adopted and cached for
            // its turn.
            JSONObject embedded = event.optJSONObject("languageAssignment");
            if (embedded != null && embedded.length() > 0) {
                JSONObject snapshot = languageAssignmentSnapshot(event);
                String missing = immutableLanguageAssignmentCompletenessError(snapshot);
                if (requiresAssignment && !missing.isEmpty()) {
                    throw new IllegalStateException(missing);
                }
                if (assignment != null && !languageAssignmentFingerprint(assignment).equals(languageAssignmentFingerprint(snapshot))) {
                    throw new IllegalStateException("Realtime event changed its immutable language assignment.");
                }
                if (assignment == null) {
                    rememberTurnLanguageAssignment(snapshot);
                    assignment = snapshot;
                }
            }

            // Camera requests need an assignment in every mode, not only the required ones.
            if (("ozzz.relay.camera_scene_capture_requested".equals(type)
                || "ozzz.relay.camera_control_requested".equals(type)) && assignment == null) {
                throw new IllegalStateException("Realtime camera request was missing its response language assignment.");
            }
            // Decoration comes last so the event is changed only after every check has passed,
            // though it can still throw on a language clash.
            if (assignment != null) decorateRelayLanguageAssignment(event, assignment);
            return true;
        } catch (Exception exception) {
            Log.e("OzzzRealtimeCall", "Rejected invalid realtime language assignment binding", exception);
            publishState("error", "native_language_assignment_invalid", "Native realtime could not bind the response language safely.");
            lane.close("native_language_assignment_invalid");
            mainHandler.post(() -> stopRealtime("native_language_assignment_invalid"));
            return false;
        }
    }

    /**
     * The assignment's language is preferred, and when both are present they must match ignoring
     * case. Example: assignment "de" with an empty event language resolves to "de". Throws when
     * neither is present.
     */
    private String immutableCameraTargetLanguage(JSONObject event) {
        JSONObject assignment = event == null ? null : event.optJSONObject("languageAssignment");
        String assignedLanguage = clean(assignment == null ? "" : assignment.optString("targetLanguage", ""), 80);
        String eventLanguage = clean(event == null ? "" : event.optString("targetLanguage", ""), 80);
        if (!assignedLanguage.isEmpty() && !eventLanguage.isEmpty() && !assignedLanguage.equalsIgnoreCase(eventLanguage)) {
            throw new IllegalStateException("Camera request target language conflicted with its immutable turn assignment.");
        }
        String resolved = assignedLanguage.isEmpty() ? eventLanguage : assignedLanguage;
        if (resolved.isEmpty()) {
            throw new IllegalStateException("Camera request was missing an immutable target language.");
        }
        return resolved;
    }

    /**
     * Uses the same lookup order as relayLogicalTurnId and throws when it finds nothing.
     */
    private String immutableCameraLogicalTurnId(JSONObject event) {
        String logicalTurnId = relayLogicalTurnId(event);
        if (logicalTurnId.isEmpty()) {
            throw new IllegalStateException("Camera request was missing its immutable logical turn.");
        }
        return logicalTurnId;
    }

    /**
     * Anything other than portrait or landscape, null included, becomes "source".
     */
    private static String normalizeOrientation(String value) {
        return "portrait".equals(value) || "landscape".equals(value) ? value : "source";
    }

    /**
     * Only the five listed ratios survive. Anything else, such as "3:2" or null, becomes "source".
     */
    private static String normalizeAspectRatio(String value) {
        return "9:16".equals(value)
            || "16:9".equals(value)
            || "4:5".equals(value)
            || "4:3".equals(value)
            || "1:1".equals(value)
            ? value
            : "source";
    }
}

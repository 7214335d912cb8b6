/*
 * Keeps notification expectations and their delivery progress in one JSON document stored under a
 * single SharedPreferences key. It moves each expectation through matching, a pending queue,
 * announcement, acknowledgement and replay. Every public operation takes the static lock, reads
 * the whole document into a fresh State, changes it and, on its success path, writes the whole
 * document back with a synchronous commit, so nothing is held in the instance between calls.
 * syncSnapshot rebuilds the expectation list from a server snapshot while keeping native delivery
 * progress, queued matches and dedupe records for definitions that did not change. Two
 * time-limited dedupe maps stop one notification from matching or being image-analysed twice, and
 * matches, announcements, acknowledgements, replays and cancellations append to a capped event
 * log.
 */
package io.jalneren.app;

import android.content.Context;
import android.content.SharedPreferences;

import io.jalneren.app.NotificationExpectation.Status;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NotificationExpectationStore {
  /**
   * All state is one JSON string under KEY_STATE in this preferences file, and the JSON carries
   * its own version field, always written as 1.
   */
  private static final String PREFERENCES = "ozzz_notification_expectations_v1";
  private static final String KEY_STATE = "state_json";
  /**
   * Per-collection caps. The loader keeps the newest entries, except for pending matches, where it
   * keeps the first ones. The add paths drop the oldest entries.
   */
  private static final int MAX_EXPECTATIONS = 100;
  private static final int MAX_PENDING = 100;
  private static final int MAX_DEDUPE = 256;
  private static final int MAX_MEDIA_ANALYSIS_DEDUPE = 256;
  private static final int MAX_NATIVE_EVENTS = 240;
  /**
   * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. Dedupe and media-analysis
   * records older than this, measured against the current observation time, are pruned.
   */
  private static final long DEDUPE_RETENTION_MS = 7L * 24L * 60L * 60L * 1000L;
  /**
   * Static, so every instance returned by get shares one monitor. Each read-modify-write of the
   * stored JSON runs under it, which keeps concurrent callers in this process from overwriting
   * each other's changes.
   */
  private static final Object LOCK = new Object();

  private final Context applicationContext;

  /**
   * Keeps the application context rather than the caller's, so the instance can outlive the
   * calling component.
   */
  private NotificationExpectationStore(Context context) {
    applicationContext = context.getApplicationContext();
  }

  /**
   * Returns a new instance on each call. That is enough because all data lives in preferences and
   * the lock is static.
   */
  static NotificationExpectationStore get(Context context) {
    return new NotificationExpectationStore(context);
  }

  /**
   * Returns a result JSON such as {"ok":true,"expectationCount":3}, or ok false with an error
   * code. Any exception ends in invalid_snapshot without writing anything. That includes a null
   * payload, which becomes an unparsable empty string, and one item lacking a string announcement
   * or presencePrompt.
   */
  String syncSnapshot(String payloadJson) {
    synchronized (LOCK) {
      try {
        JSONObject payload = new JSONObject(payloadJson == null ? "" : payloadJson);
        // Only version 1 is accepted. A missing version reads as -1 and is rejected.
        if (payload.optInt("version", -1) != 1) {
          return resultJson(false, "unsupported_version", 0);
        }
        JSONArray items = payload.optJSONArray("expectations");
        if (items == null) {
          return resultJson(false, "missing_expectations", 0);
        }
        // One timestamp for the whole sync. It is the fallback for unparsable createdAt and
        // updatedAt values and the reference time for dedupe retention.
        long observedAt = System.currentTimeMillis();
        State previous = readStateLocked();
        // The new state starts empty, so any stored expectation absent from the snapshot is
        // dropped, along with its queued matches.
        State state = new State();
        state.userName = bounded(payload.optString("userName", ""), 80);
        Set<String> semanticallyChanged = new HashSet<>();
        // Keeps only the last 100 items: with 130 items, start is 30 and indices 30 to 129 are
        // read.
        int start = Math.max(0, items.length() - MAX_EXPECTATIONS);
        for (int index = start; index < items.length(); index++) {
          JSONObject item = items.optJSONObject(index);
          if (item == null) continue;
          NotificationExpectation incoming = expectationFromSnapshot(item, observedAt);
          // Items with no id after bounding are skipped. A duplicate id later in the array
          // replaces the earlier value but keeps the earlier position in the insertion-ordered
          // map.
          if (incoming.id.isEmpty()) continue;
          NotificationExpectation existing = previous.expectations.get(incoming.id);
          Status status = incoming.status;
          String matchedKey = incoming.matchedDedupeKey;
          String announced = incoming.deliveredAnnouncement;
          String observed = incoming.observationSummary;
          // Definition equality ignores status, timestamps and delivery fields. An existing id
          // whose definition differs is recorded, so its queued matches, dedupe records and
          // media-analysis records are discarded below.
          boolean sameDefinition = existing != null && deliveryDefinitionEquivalent(existing, incoming);
          if (existing != null && !sameDefinition) {
            semanticallyChanged.add(incoming.id);
          }
          // With an unchanged definition, the stored native delivery progress wins over the snapshot.
          if (sameDefinition
              && shouldPreserveExistingNativeState(existing.status, incoming.status)) {
            // Example: stored ANNOUNCED with snapshot ACTIVE keeps ANNOUNCED. Stored ACTIVE with
            // snapshot PENDING stays ACTIVE, because a mirrored snapshot status never overrides. A
            // snapshot PAUSED or CANCELED replaces the stored status.
            status = existing.status;
            // Snapshot items are always built with an empty matchedDedupeKey, so a stored key
            // survives only through this branch.
            if (!existing.matchedDedupeKey.isEmpty()) matchedKey = existing.matchedDedupeKey;
            announced = existing.deliveredAnnouncement;
            observed = existing.observationSummary;
          }
          // updatedAtMs never moves backwards: the larger of the snapshot and stored values is
          // kept.
          state.expectations.put(incoming.id, new NotificationExpectation(
              incoming.id,
              incoming.requestText,
              incoming.sourcePackage,
              incoming.sourceLabel,
              incoming.sender,
              incoming.condition,
              incoming.announcement,
              incoming.languageTag,
              incoming.presencePrompt,
              status,
              incoming.createdAtMs,
              Math.max(incoming.updatedAtMs, existing == null ? 0L : existing.updatedAtMs),
              matchedKey,
              announced,
              observed
          ));
        }
        // Queued matches survive only for expectations that are still PENDING after the merge and
        // whose definition did not change. The rebuilt entry points at the merged expectation, and
        // copying stops at 100 entries, keeping the earliest queued ones.
        for (PendingMatch match : previous.pendingMatches) {
          NotificationExpectation expectation = state.expectations.get(match.expectation.id);
          if (expectation == null || expectation.status != Status.PENDING
              || semanticallyChanged.contains(expectation.id)) continue;
          state.pendingMatches.add(new PendingMatch(
              expectation,
              match.observation,
              match.matchedAtMs,
              match.promptAttempts,
              match.lastPromptAtMs));
          if (state.pendingMatches.size() >= MAX_PENDING) break;
        }
        // Dedupe copying runs after the expectation loop, so the changed-id set is complete.
        // Events are copied before the new ones below, so appended events land at the tail.
        copyRecentDedupe(previous, state, observedAt, semanticallyChanged);
        copyRecentMediaAnalysis(previous, state, observedAt, semanticallyChanged);
        copyNativeEvents(previous, state);
        // One definition_changed event is logged per changed id, carrying the merged status name,
        // or an empty status if the id is not in the merged map.
        for (String changedId : semanticallyChanged) {
          NotificationExpectation changed = state.expectations.get(changedId);
          appendEventLocked(state, changedId, "definition_changed",
              changed == null ? "" : changed.status.name(), "server_sync",
              "A changed expectation definition discarded stale native delivery state.",
              observedAt);
        }
        // A canceled event is logged only on the transition into CANCELED, so repeated syncs of an
        // already canceled expectation add nothing.
        for (NotificationExpectation expectation : state.expectations.values()) {
          NotificationExpectation old = previous.expectations.get(expectation.id);
          if (expectation.status == Status.CANCELED
              && (old == null || old.status != Status.CANCELED)) {
            appendEventLocked(state, expectation.id, "canceled", "CANCELED",
                "server_sync", "The notification expectation was canceled.", observedAt);
          }
        }
        // The single write happens at the end, so an exception anywhere earlier leaves the stored
        // state untouched.
        writeStateLocked(state);
        return resultJson(true, "", state.expectations.size());
      } catch (Exception error) {
        return resultJson(false, "invalid_snapshot", 0);
      }
    }
  }

  /**
   * Returns a new list of the stored expectations whose isActiveForMatching is true, in stored
   * order. Later store changes are not reflected in it.
   */
  List<NotificationExpectation> getActiveExpectations() {
    synchronized (LOCK) {
      State state = readStateLocked();
      ArrayList<NotificationExpectation> result = new ArrayList<>();
      for (NotificationExpectation expectation : state.expectations.values()) {
        if (expectation.isActiveForMatching()) result.add(expectation);
      }
      return result;
    }
  }

  /**
   * Turns an observed notification into a queued delivery. The stored expectation, not the
   * caller's snapshot, must still be active and match, and its id paired with the observation's
   * dedupe key must not have been seen within seven days. On success, the PENDING status, the
   * queued bounded observation, the dedupe record and a matched event go out in one write. Every
   * refusal returns false without writing.
   */
  boolean recordMatch(
    NotificationExpectation snapshot,
    NotificationObservation observation,
    long observedAtMs
  ) {
    if (snapshot == null || observation == null || snapshot.id.isEmpty()) return false;
    synchronized (LOCK) {
      State state = readStateLocked();
      // Expired dedupe records are pruned before the lookup, so a notification last seen more than
      // seven days earlier can match again. The pruning is persisted only if this call goes on to
      // write.
      pruneDedupe(state, observedAtMs);
      NotificationExpectation current = state.expectations.get(snapshot.id);
      if (current == null || !current.isActiveForMatching()) return false;
      if (!new NotificationExpectationMatcher().matches(current, observation)) return false;
      String matchedKey = bounded(observation.dedupeKey(), 220);
      // Example: id e1 and dedupe key k give the record key e1:k.
      String scopedDedupe = scopedDedupeKey(current.id, matchedKey);
      if (state.recentDedupe.containsKey(scopedDedupe)) return false;
      NotificationExpectation pending = current.withDelivery(
          Status.PENDING, observedAtMs, matchedKey);
      state.expectations.put(current.id, pending);
      state.pendingMatches.add(new PendingMatch(
          pending, boundedObservation(observation), observedAtMs, 0, 0));
      while (state.pendingMatches.size() > MAX_PENDING) state.pendingMatches.remove(0);
      state.recentDedupe.put(scopedDedupe, observedAtMs);
      appendEventLocked(state, current.id, "matched", "PENDING", "",
          "Notification expectation matched.", observedAtMs);
      trimDedupe(state);
      writeStateLocked(state);
      return true;
    }
  }

  /**
   * Path for matches decided by image analysis: only source and sender are checked, and the
   * delivered text must pass NotificationExactText admission and be non-blank before the lock is
   * taken. The id is bounded to 100 characters before lookup. The admitted text and a
   * 500-character summary are stored with the PENDING expectation. Dedupe records are shared with
   * recordMatch, so within seven days one notification yields at most one pending match per
   * expectation, whichever path sees it first.
   */
  boolean recordAnalyzedMatch(
    String expectationId,
    NotificationObservation observation,
    String deliveredAnnouncement,
    String observationSummary,
    long observedAtMs
  ) {
    if (expectationId == null
        || expectationId.trim().isEmpty()
        || observation == null) return false;
    NotificationExactText.Admission delivered =
        NotificationExactText.admitDeliveredAnnouncement(deliveredAnnouncement);
    if (!delivered.accepted || !NotificationExactText.hasNonBlankText(delivered.text)) {
      return false;
    }
    String admittedText = delivered.text;
    synchronized (LOCK) {
      State state = readStateLocked();
      pruneDedupe(state, observedAtMs);
      NotificationExpectation current = state.expectations.get(
          bounded(expectationId, 100));
      if (current == null || !current.isActiveForMatching()) return false;
      if (!new NotificationExpectationMatcher().matchesSourceAndSender(
          current, observation)) return false;
      String matchedKey = bounded(observation.dedupeKey(), 220);
      String scopedDedupe = scopedDedupeKey(current.id, matchedKey);
      if (state.recentDedupe.containsKey(scopedDedupe)) return false;
      NotificationExpectation pending = current.withAnalyzedDelivery(
          Status.PENDING,
          observedAtMs,
          matchedKey,
          admittedText,
          bounded(observationSummary, 500));
      state.expectations.put(current.id, pending);
      state.pendingMatches.add(new PendingMatch(
          pending, boundedObservation(observation), observedAtMs, 0, 0));
      while (state.pendingMatches.size() > MAX_PENDING) state.pendingMatches.remove(0);
      state.recentDedupe.put(scopedDedupe, observedAtMs);
      appendEventLocked(state, current.id, "visual_match", "PENDING",
          "notification_media", "Notification image analysis matched the expected update.",
          observedAtMs);
      trimDedupe(state);
      writeStateLocked(state);
      return true;
    }
  }

  /**
   * Read-only check of whether this notification was already analysed for the stored version of
   * the expectation. Returns false if the caller's snapshot definition no longer equals the stored
   * one. Pruning here is not written back.
   */
  boolean wasMediaAnalyzed(
    NotificationExpectation snapshot,
    NotificationObservation observation,
    long observedAtMs
  ) {
    if (snapshot == null || observation == null) return false;
    synchronized (LOCK) {
      State state = readStateLocked();
      pruneMediaAnalysis(state, observedAtMs);
      NotificationExpectation current = state.expectations.get(snapshot.id);
      if (current == null || !current.isActiveForMatching()) return false;
      if (!deliveryDefinitionEquivalent(snapshot, current)) return false;
      return state.recentMediaAnalysis.containsKey(
          mediaAnalysisDedupeKey(current, observation));
    }
  }

  /**
   * Claims the media-analysis slot for this notification and expectation version. Returns true
   * only on the first claim within seven days, and only when the stored expectation is active,
   * unchanged against the snapshot and matches source and sender.
   */
  boolean recordMediaAnalyzed(
    NotificationExpectation snapshot,
    NotificationObservation observation,
    long observedAtMs
  ) {
    if (snapshot == null || observation == null) return false;
    synchronized (LOCK) {
      State state = readStateLocked();
      pruneMediaAnalysis(state, observedAtMs);
      NotificationExpectation current = state.expectations.get(snapshot.id);
      if (current == null || !current.isActiveForMatching()) return false;
      if (!deliveryDefinitionEquivalent(snapshot, current)) return false;
      if (!new NotificationExpectationMatcher()
          .matchesSourceAndSender(current, observation)) return false;
      // Example: id e1, updatedAtMs 5000 and dedupe key k give e1:5000:k. Because updatedAtMs is
      // part of the key, a record made before that value changes no longer matches.
      String key = mediaAnalysisDedupeKey(current, observation);
      if (state.recentMediaAnalysis.containsKey(key)) return false;
      state.recentMediaAnalysis.put(key, observedAtMs);
      trimMediaAnalysis(state);
      writeStateLocked(state);
      return true;
    }
  }

  /**
   * Returns the first queued entry whose expectation is currently PENDING, as a fresh PendingMatch
   * paired with the stored expectation. Entries for expectations that have moved on are skipped
   * but not removed. Returns null when none qualify.
   */
  PendingMatch getNextPending() {
    synchronized (LOCK) {
      State state = readStateLocked();
      for (PendingMatch match : state.pendingMatches) {
        NotificationExpectation current = state.expectations.get(match.expectation.id);
        if (current != null && current.status == Status.PENDING) {
          return new PendingMatch(current, match.observation,
              match.matchedAtMs, match.promptAttempts, match.lastPromptAtMs);
        }
      }
      return null;
    }
  }

  /**
   * Returns the bounded user name from the last successful sync, or an empty string.
   */
  String getUserName() {
    synchronized (LOCK) {
      return readStateLocked().userName;
    }
  }

  /**
   * Counts a prompt on the first queued entry for this id, replacing it with attempts plus one and
   * the current time. Also logs presence_prompt_started. Nothing is written when no entry matches.
   */
  void notePromptAttempt(String expectationId) {
    if (expectationId == null || expectationId.isEmpty()) return;
    synchronized (LOCK) {
      State state = readStateLocked();
      for (int index = 0; index < state.pendingMatches.size(); index++) {
        PendingMatch match = state.pendingMatches.get(index);
        if (!expectationId.equals(match.expectation.id)) continue;
        state.pendingMatches.set(index, new PendingMatch(
            match.expectation,
            match.observation,
            match.matchedAtMs,
            match.promptAttempts + 1,
            System.currentTimeMillis()));
        appendEventLocked(state, expectationId, "presence_prompt_started",
            "PENDING", "", "Presence prompt started.", System.currentTimeMillis());
        writeStateLocked(state);
        return;
      }
    }
  }

  void leavePending(String expectationId) {
    if (expectationId == null || expectationId.isEmpty()) return;
    synchronized (LOCK) {
      NotificationExpectation current = readStateLocked().expectations.get(expectationId);
      if (current != null && current.status == Status.PENDING) return;
    }
  }

  /**
   * Decides from the attempts and last prompt time of the first queued entry for this id, via
   * NotificationDeliveryPolicy. Returns false when the id has no queued entry.
   */
  boolean canAutomaticallyPrompt(String expectationId, long nowMs) {
    synchronized (LOCK) {
      for (PendingMatch match : readStateLocked().pendingMatches) {
        if (!expectationId.equals(match.expectation.id)) continue;
        return NotificationDeliveryPolicy.canAutomaticallyPrompt(
            match.promptAttempts, match.lastPromptAtMs, nowMs);
      }
    }
    return false;
  }

  /**
   * Returns not_pending when the id has no queued entry. Otherwise the reason comes from
   * NotificationDeliveryPolicy, using the first entry's counters.
   */
  String automaticPromptBlockReason(String expectationId, long nowMs) {
    synchronized (LOCK) {
      for (PendingMatch match : readStateLocked().pendingMatches) {
        if (!expectationId.equals(match.expectation.id)) continue;
        return NotificationDeliveryPolicy.automaticPromptBlockReason(
            match.promptAttempts, match.lastPromptAtMs, nowMs);
      }
    }
    return "not_pending";
  }

  /**
   * Moves a PENDING expectation to ANNOUNCED and removes all of its queued entries. Returns false
   * when it is not pending.
   */
  boolean markAnnounced(String expectationId) {
    return markTerminal(expectationId, Status.ANNOUNCED, "announced",
        "The announcement finished; acknowledgement is still pending.");
  }

  /**
   * Result codes: not_found for a blank or unknown id, and acknowledged when already acknowledged
   * or newly acknowledged. Any status other than ANNOUNCED gives not_announced. A repeated call
   * writes nothing the second time. The source is bounded to 80 characters and logged as the event
   * code.
   */
  String acknowledge(String expectationId, String source) {
    if (expectationId == null || expectationId.trim().isEmpty()) {
      return "not_found";
    }
    synchronized (LOCK) {
      State state = readStateLocked();
      NotificationExpectation current = state.expectations.get(expectationId);
      if (current == null) return "not_found";
      if (current.status == Status.ACKNOWLEDGED) return "acknowledged";
      if (!isReplayableStatus(current.status)) return "not_announced";
      state.expectations.put(
          expectationId,
          current.withDelivery(Status.ACKNOWLEDGED, System.currentTimeMillis(), null)
      );
      appendEventLocked(state, expectationId, "acknowledged", "ACKNOWLEDGED",
          bounded(source, 80), "The user acknowledged the announcement.",
          System.currentTimeMillis());
      writeStateLocked(state);
      return "acknowledged";
    }
  }

  /**
   * Puts an ANNOUNCED expectation back in the queue to deliver its modeled announcement again.
   * Codes: not_found; already_pending; not_announced for any other status; replay_unavailable when
   * announcementForDelivery is blank or no language tag is stored; requeued on success.
   */
  String requeueModeledAnnouncement(String expectationId, String source) {
    if (expectationId == null || expectationId.trim().isEmpty()) {
      return "not_found";
    }
    synchronized (LOCK) {
      State state = readStateLocked();
      NotificationExpectation current = state.expectations.get(expectationId);
      if (current == null) return "not_found";
      if (current.status == Status.PENDING) return "already_pending";
      if (current.status != Status.ANNOUNCED) return "not_announced";
      if (!NotificationExactText.hasNonBlankText(
          current.announcementForDelivery()) || current.languageTag.isEmpty()) {
        return "replay_unavailable";
      }
      long now = System.currentTimeMillis();
      NotificationExpectation pending = current.withDelivery(
          Status.PENDING, now, null);
      state.expectations.put(expectationId, pending);
      // Earlier entries for the id are removed from the back, so each removal leaves the indices
      // still to be visited in place.
      for (int index = state.pendingMatches.size() - 1; index >= 0; index--) {
        if (expectationId.equals(state.pendingMatches.get(index).expectation.id)) {
          state.pendingMatches.remove(index);
        }
      }
      // The new entry starts with zero prompt attempts, so the prompt counters reset. No dedupe
      // record is added, and the observation is synthetic, carrying no notification content.
      state.pendingMatches.add(new PendingMatch(
          pending, modeledReplayObservation(expectationId, now), now, 0, 0));
      while (state.pendingMatches.size() > MAX_PENDING) state.pendingMatches.remove(0);
      appendEventLocked(state, expectationId, "replay_requested", "PENDING",
          bounded(source, 80),
          "The user requested replay of the modeled announcement.", now);
      writeStateLocked(state);
      return "requeued";
    }
  }

  /**
   * Builds the synthetic observation: for id e1 the key is modeled-replay:e1, the six other string
   * arguments are empty, and the given time is passed last.
   */
  static NotificationObservation modeledReplayObservation(
      String expectationId, long observedAtMs) {
    return new NotificationObservation(
        "modeled-replay:" + bounded(expectationId, 100),
        "",
        "",
        "",
        "",
        "",
        "",
        observedAtMs);
  }

  /**
   * Only ANNOUNCED counts. acknowledge uses this to decide which statuses may be acknowledged.
   */
  static boolean isReplayableStatus(Status status) {
    return status == Status.ANNOUNCED;
  }

  /**
   * Logs an externally reported event, bounding every field to the same limits as internal events.
   * Only the event log changes.
   */
  void recordNativeEvent(
    String expectationId,
    String type,
    String status,
    String code,
    String message
  ) {
    synchronized (LOCK) {
      State state = readStateLocked();
      appendEventLocked(
          state,
          bounded(expectationId, 100),
          bounded(type, 80),
          bounded(status, 40),
          bounded(code, 100),
          bounded(message, 360),
          System.currentTimeMillis()
      );
      writeStateLocked(state);
    }
  }

  NotificationExpectation getExpectation(String id) {
    synchronized (LOCK) {
      return readStateLocked().expectations.get(id);
    }
  }

  List<NotificationExpectation> getExpectations() {
    synchronized (LOCK) {
      return new ArrayList<>(readStateLocked().expectations.values());
    }
  }

  /**
   * Serializes the full stored state, events included. If serialization throws, a minimal
   * version-1 document with empty lists is returned instead.
   */
  String getStateJson() {
    synchronized (LOCK) {
      try {
        return stateToJson(readStateLocked()).toString();
      } catch (JSONException error) {
        return "{\"version\":1,\"expectations\":[],\"pendingMatches\":[]}";
      }
    }
  }

  /**
   * Shared path for leaving PENDING: the new status with the current time, removal of every queued
   * entry for the id and one event are written together. Returns false when the id is blank,
   * unknown or not PENDING.
   */
  private boolean markTerminal(
    String expectationId,
    Status status,
    String eventType,
    String message
  ) {
    if (expectationId == null || expectationId.isEmpty()) return false;
    synchronized (LOCK) {
      State state = readStateLocked();
      NotificationExpectation current = state.expectations.get(expectationId);
      if (current == null || current.status != Status.PENDING) return false;
      state.expectations.put(expectationId, current.withDelivery(
          status, System.currentTimeMillis(), null));
      for (int index = state.pendingMatches.size() - 1; index >= 0; index--) {
        if (expectationId.equals(state.pendingMatches.get(index).expectation.id)) {
          state.pendingMatches.remove(index);
        }
      }
      appendEventLocked(state, expectationId, eventType, status.name(), "",
          message, System.currentTimeMillis());
      writeStateLocked(state);
      return true;
    }
  }

  /**
   * An empty or missing value gives an empty State. So does any parse failure, for the whole
   * document, including one stored expectation lacking a string announcement or presencePrompt.
   */
  private State readStateLocked() {
    String json = preferences().getString(KEY_STATE, "");
    if (json == null || json.isEmpty()) return new State();
    try {
      return stateFromJson(new JSONObject(json));
    } catch (Exception error) {
      return new State();
    }
  }

  /**
   * commit writes synchronously while the lock is held, so the next reader under the lock sees
   * this state. If serialization throws, the stored JSON stays as it was.
   */
  private void writeStateLocked(State state) {
    try {
      preferences().edit().putString(KEY_STATE, stateToJson(state).toString()).commit();
    } catch (JSONException ignored) {
      // The write is skipped.
    }
  }

  private SharedPreferences preferences() {
    // MODE_PRIVATE restricts the file to this app.
    return applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  /**
   * Restores the state with the same caps as the write paths: the last 100 expectations, the last
   * 256 dedupe and media records and the last 240 events, but the first 100 pending entries.
   * Pending entries whose expectation id is unknown or whose observation is missing are dropped.
   * Surviving entries reference the expectation objects held in the map.
   */
  private static State stateFromJson(JSONObject json) {
    State state = new State();
    state.userName = bounded(json.optString("userName", ""), 80);
    JSONArray expectations = json.optJSONArray("expectations");
    if (expectations != null) {
      for (int i = Math.max(0, expectations.length() - MAX_EXPECTATIONS);
          i < expectations.length(); i++) {
        JSONObject item = expectations.optJSONObject(i);
        if (item == null) continue;
        NotificationExpectation expectation = expectationFromState(item);
        if (!expectation.id.isEmpty()) {
          state.expectations.put(expectation.id, expectation);
        }
      }
    }
    JSONArray pending = json.optJSONArray("pendingMatches");
    if (pending != null) {
      for (int i = 0; i < Math.min(pending.length(), MAX_PENDING); i++) {
        JSONObject item = pending.optJSONObject(i);
        if (item == null) continue;
        String expectationId = bounded(item.optString("expectationId", ""), 100);
        NotificationExpectation expectation = state.expectations.get(expectationId);
        JSONObject match = item.optJSONObject("observation");
        if (expectation == null || match == null) continue;
        state.pendingMatches.add(new PendingMatch(
            expectation,
            observationFromJson(match),
            item.optLong("matchedAtMs", 0L),
            Math.max(0, item.optInt("promptAttempts", 0)),
            item.optLong("lastPromptAtMs", 0L)
        ));
      }
    }
    JSONArray dedupe = json.optJSONArray("recentDedupe");
    if (dedupe != null) {
      // Records with empty keys are skipped. seenAtMs defaults to 0, which makes the record expire
      // at the next pruning.
      for (int i = Math.max(0, dedupe.length() - MAX_DEDUPE); i < dedupe.length(); i++) {
        JSONObject item = dedupe.optJSONObject(i);
        if (item == null) continue;
        String key = bounded(item.optString("key", ""), 360);
        if (!key.isEmpty()) state.recentDedupe.put(key, item.optLong("seenAtMs", 0L));
      }
    }
    JSONArray mediaAnalysis = json.optJSONArray("recentMediaAnalysis");
    if (mediaAnalysis != null) {
      for (int i = Math.max(0, mediaAnalysis.length() - MAX_MEDIA_ANALYSIS_DEDUPE);
          i < mediaAnalysis.length(); i++) {
        JSONObject item = mediaAnalysis.optJSONObject(i);
        if (item == null) continue;
        String key = bounded(item.optString("key", ""), 420);
        if (!key.isEmpty()) {
          state.recentMediaAnalysis.put(key, item.optLong("analyzedAtMs", 0L));
        }
      }
    }
    JSONArray events = json.optJSONArray("nativeEvents");
    if (events != null) {
      for (int i = Math.max(0, events.length() - MAX_NATIVE_EVENTS);
          i < events.length(); i++) {
        JSONObject item = events.optJSONObject(i);
        if (item == null) continue;
        String id = bounded(item.optString("id", ""), 140);
        String type = bounded(item.optString("type", ""), 80);
        // An event is restored only when it has both an id and a type.
        if (!id.isEmpty() && !type.isEmpty()) {
          state.nativeEvents.add(new NativeEvent(
              id,
              bounded(item.optString("expectationId", ""), 100),
              type,
              bounded(item.optString("status", ""), 40),
              bounded(item.optString("code", ""), 100),
              bounded(item.optString("message", ""), 360),
              item.optLong("occurredAtMs", 0L)
          ));
        }
      }
    }
    return state;
  }

  /**
   * Writes every collection in its in-memory order, which is the order the loader's keep-the-last
   * caps rely on.
   */
  private static JSONObject stateToJson(State state) throws JSONException {
    JSONObject json = new JSONObject();
    json.put("version", 1);
    json.put("userName", state.userName);
    JSONArray expectations = new JSONArray();
    for (NotificationExpectation expectation : state.expectations.values()) {
      expectations.put(expectationToJson(expectation));
    }
    json.put("expectations", expectations);
    JSONArray pending = new JSONArray();
    for (PendingMatch match : state.pendingMatches) {
      JSONObject entry = new JSONObject();
      entry.put("expectationId", match.expectation.id);
      entry.put("observation", observationToJson(match.observation));
      entry.put("matchedAtMs", match.matchedAtMs);
      entry.put("promptAttempts", match.promptAttempts);
      entry.put("lastPromptAtMs", match.lastPromptAtMs);
      pending.put(entry);
    }
    json.put("pendingMatches", pending);
    JSONArray dedupe = new JSONArray();
    for (Map.Entry<String, Long> entry : state.recentDedupe.entrySet()) {
      JSONObject item = new JSONObject();
      item.put("key", entry.getKey());
      item.put("seenAtMs", entry.getValue());
      dedupe.put(item);
    }
    json.put("recentDedupe", dedupe);
    JSONArray mediaAnalysis = new JSONArray();
    for (Map.Entry<String, Long> entry : state.recentMediaAnalysis.entrySet()) {
      JSONObject item = new JSONObject();
      item.put("key", entry.getKey());
      item.put("analyzedAtMs", entry.getValue());
      mediaAnalysis.put(item);
    }
    json.put("recentMediaAnalysis", mediaAnalysis);
    JSONArray events = new JSONArray();
    for (NativeEvent event : state.nativeEvents) {
      JSONObject item = new JSONObject();
      item.put("id", event.id);
      item.put("expectationId", event.expectationId);
      item.put("type", event.type);
      item.put("status", event.status);
      item.put("code", event.code);
      item.put("message", event.message);
      item.put("occurredAtMs", event.occurredAtMs);
      events.put(item);
    }
    json.put("nativeEvents", events);
    return json;
  }

  /**
   * Maps the server's status names case-insensitively; an unrecognized name becomes PAUSED and a
   * missing one ACTIVE. Timestamps arrive as strings and fall back to the sync time.
   * matchedDedupeKey is always empty because the snapshot does not carry it.
   */
  private static NotificationExpectation expectationFromSnapshot(
      JSONObject json, long observedAtMs) {
    String rawStatus = json.optString("status", "active");
    Status status = "active".equalsIgnoreCase(rawStatus) ? Status.ACTIVE
        : "setup_required".equalsIgnoreCase(rawStatus) ? Status.SETUP_REQUIRED
        : "paused".equalsIgnoreCase(rawStatus) ? Status.PAUSED
        : "error".equalsIgnoreCase(rawStatus) ? Status.ERROR
        : "pending".equalsIgnoreCase(rawStatus) ? Status.PENDING
        : "announced".equalsIgnoreCase(rawStatus) ? Status.ANNOUNCED
        : "acknowledged".equalsIgnoreCase(rawStatus) ? Status.ACKNOWLEDGED
        : "canceled".equalsIgnoreCase(rawStatus) ? Status.CANCELED
        : "matched".equalsIgnoreCase(rawStatus) ? Status.MATCHED : Status.PAUSED;
    return new NotificationExpectation(
        bounded(json.optString("id", ""), 100),
        bounded(json.optString("requestText", ""), 800),
        bounded(json.optString("sourcePackage", ""), 180),
        bounded(json.optString("sourceLabel", ""), 80),
        bounded(json.optString("sender", ""), 160),
        bounded(json.optString("condition", ""), 500),
      exactAnnouncementFromJson(json),
        bounded(json.optString("languageTag", ""), 40),
      exactPresencePromptFromJson(json),
        status,
        parseTimestamp(json.optString("createdAt", ""), observedAtMs),
        parseTimestamp(json.optString("updatedAt", ""), observedAtMs),
        "",
      exactDeliveredAnnouncementFromJson(json),
        bounded(json.optString("observationSummary", ""), 500)
    );
  }

  /**
   * Reads the stored form. The status must be an exact enum name: unknown names become PAUSED and
   * a missing one ACTIVE. Timestamps are millisecond numbers defaulting to 0.
   */
  static NotificationExpectation expectationFromState(JSONObject json) {
    Status status;
    try {
      status = Status.valueOf(json.optString("status", "ACTIVE"));
    } catch (IllegalArgumentException error) {
      status = Status.PAUSED;
    }
    return new NotificationExpectation(
        bounded(json.optString("id", ""), 100),
        bounded(json.optString("requestText", ""), 800),
        bounded(json.optString("sourcePackage", ""), 180),
        bounded(json.optString("sourceLabel", ""), 80),
        bounded(json.optString("sender", ""), 160),
        bounded(json.optString("condition", ""), 500),
      exactAnnouncementFromJson(json),
        bounded(json.optString("languageTag", ""), 40),
      exactPresencePromptFromJson(json),
        status,
        json.optLong("createdAtMs", 0L),
        json.optLong("updatedAtMs", 0L),
        bounded(json.optString("matchedDedupeKey", ""), 220),
      exactDeliveredAnnouncementFromJson(json),
        bounded(json.optString("observationSummary", ""), 500)
    );
  }

  /**
   * A missing or non-string announcement throws IllegalArgumentException before
   * NotificationExactText sees it.
   */
  private static String exactAnnouncementFromJson(JSONObject json) {
    return NotificationExactText.requireAnnouncement(
        requiredJsonString(json, "announcement"));
  }

  /**
   * deliveredAnnouncement is optional: absent means an empty string, but a present non-string
   * value still throws.
   */
  private static String exactDeliveredAnnouncementFromJson(JSONObject json) {
    return NotificationExactText.requireDeliveredAnnouncement(
        optionalJsonString(json, "deliveredAnnouncement"));
  }

  private static String exactPresencePromptFromJson(JSONObject json) {
    return NotificationExactText.requirePresencePrompt(
        requiredJsonString(json, "presencePrompt"));
  }

  /**
   * Throws for a missing key or any non-string value, including numbers and JSON null, which opt
   * returns as JSONObject.NULL. The returned Object is always a String.
   */
  private static Object requiredJsonString(JSONObject json, String key) {
    if (json == null || !json.has(key)) {
      throw new IllegalArgumentException("Notification " + key + " is missing.");
    }
    Object value = json.opt(key);
    if (!(value instanceof String)) {
      throw new IllegalArgumentException("Notification " + key + " must be a string.");
    }
    return value;
  }

  private static Object optionalJsonString(JSONObject json, String key) {
    if (json == null || !json.has(key)) return "";
    Object value = json.opt(key);
    if (!(value instanceof String)) {
      throw new IllegalArgumentException("Notification " + key + " must be a string.");
    }
    return value;
  }

  /**
   * Status is written by enum name and timestamps in milliseconds, the form expectationFromState
   * reads back.
   */
  static JSONObject expectationToJson(NotificationExpectation expectation)
      throws JSONException {
    JSONObject json = new JSONObject();
    json.put("id", expectation.id);
    json.put("requestText", expectation.requestText);
    json.put("sourcePackage", expectation.sourcePackage);
    json.put("sourceLabel", expectation.sourceLabel);
    json.put("sender", expectation.sender);
    json.put("condition", expectation.condition);
    json.put("announcement", expectation.announcement);
    json.put("languageTag", expectation.languageTag);
    json.put("presencePrompt", expectation.presencePrompt);
    json.put("status", expectation.status.name());
    json.put("createdAtMs", expectation.createdAtMs);
    json.put("updatedAtMs", expectation.updatedAtMs);
    json.put("matchedDedupeKey", expectation.matchedDedupeKey);
    json.put("deliveredAnnouncement", expectation.deliveredAnnouncement);
    json.put("observationSummary", expectation.observationSummary);
    return json;
  }

  /**
   * Writes every observation field, media metadata included, so observationFromJson can rebuild
   * the queued observation.
   */
  static JSONObject observationToJson(NotificationObservation observation)
      throws JSONException {
    JSONObject json = new JSONObject();
    json.put("key", observation.key);
    json.put("packageName", observation.packageName);
    json.put("appLabel", observation.appLabel);
    json.put("title", observation.title);
    json.put("text", observation.text);
    json.put("bigText", observation.bigText);
    json.put("messageText", observation.messageText);
    json.put("mediaPresent", observation.mediaPresent);
    json.put("mediaCaptured", observation.mediaCaptured);
    json.put("mediaMime", observation.mediaMime);
    json.put("mediaSource", observation.mediaSource);
    json.put("mediaContentDescription", observation.mediaContentDescription);
    json.put("mediaSender", observation.mediaSender);
    json.put("mediaSha256", observation.mediaSha256);
    json.put("mediaWidth", observation.mediaWidth);
    json.put("mediaHeight", observation.mediaHeight);
    json.put("postedAtMs", observation.postedAtMs);
    return json;
  }

  /**
   * Bounds each string to the same limits boundedObservation uses and clamps negative media
   * dimensions to zero.
   */
  static NotificationObservation observationFromJson(JSONObject json) {
    return new NotificationObservation(
        bounded(json.optString("key", ""), 240),
        bounded(json.optString("packageName", ""), 180),
        bounded(json.optString("appLabel", ""), 120),
        bounded(json.optString("title", ""), 1000),
        bounded(json.optString("text", ""), 1000),
        bounded(json.optString("bigText", ""), 2000),
        bounded(json.optString("messageText", ""), 2500),
        json.optBoolean("mediaPresent", false),
        json.optBoolean("mediaCaptured", false),
        bounded(json.optString("mediaMime", ""), 80),
        bounded(json.optString("mediaSource", ""), 80),
        bounded(json.optString("mediaContentDescription", ""), 500),
        bounded(json.optString("mediaSender", ""), 160),
        bounded(json.optString("mediaSha256", ""), 64),
      Math.max(0, json.optInt("mediaWidth", 0)),
      Math.max(0, json.optInt("mediaHeight", 0)),
        json.optLong("postedAtMs", 0L)
    );
  }

  /**
   * Copies an observation with each string normalized and truncated before it is queued and
   * persisted. The media flags, dimensions and time are copied unchanged.
   */
  private static NotificationObservation boundedObservation(
      NotificationObservation observation) {
    return new NotificationObservation(
        bounded(observation.key, 240),
        bounded(observation.packageName, 180),
        bounded(observation.appLabel, 120),
        bounded(observation.title, 1000),
        bounded(observation.text, 1000),
        bounded(observation.bigText, 2000),
        bounded(observation.messageText, 2500),
      observation.mediaPresent,
      observation.mediaCaptured,
        bounded(observation.mediaMime, 80),
        bounded(observation.mediaSource, 80),
        bounded(observation.mediaContentDescription, 500),
        bounded(observation.mediaSender, 160),
        bounded(observation.mediaSha256, 64),
        observation.mediaWidth,
        observation.mediaHeight,
        observation.postedAtMs
    );
  }

  /**
   * Carries over dedupe records except those of changed definitions, found by the bounded id
   * followed by a colon, and those older than seven days, then applies the 256 cap. Example: a
   * record seen 8 days before the sync is dropped. One seen exactly 7 days before is kept, because
   * the test is less-or-equal.
   */
  private static void copyRecentDedupe(
      State previous,
      State next,
      long observedAtMs,
      Set<String> semanticallyChanged) {
    for (Map.Entry<String, Long> entry : previous.recentDedupe.entrySet()) {
      boolean changed = false;
      for (String id : semanticallyChanged) {
        if (entry.getKey().startsWith(bounded(id, 100) + ":")) {
          changed = true;
          break;
        }
      }
      if (changed) continue;
      if (observedAtMs - entry.getValue() <= DEDUPE_RETENTION_MS) {
        next.recentDedupe.put(entry.getKey(), entry.getValue());
      }
    }
    trimDedupe(next);
  }

  /**
   * Same rule as copyRecentDedupe, applied to media-analysis keys, which also start with the
   * bounded id and a colon.
   */
  private static void copyRecentMediaAnalysis(
      State previous,
      State next,
      long observedAtMs,
      Set<String> semanticallyChanged) {
    for (Map.Entry<String, Long> entry : previous.recentMediaAnalysis.entrySet()) {
      boolean changed = false;
      for (String id : semanticallyChanged) {
        if (entry.getKey().startsWith(bounded(id, 100) + ":")) {
          changed = true;
          break;
        }
      }
      if (changed) continue;
      if (observedAtMs - entry.getValue() <= DEDUPE_RETENTION_MS) {
        next.recentMediaAnalysis.put(entry.getKey(), entry.getValue());
      }
    }
    trimMediaAnalysis(next);
  }

  /**
   * Copies the last 240 events in order, so the log keeps its chronology before new events are
   * appended.
   */
  private static void copyNativeEvents(State previous, State next) {
    int start = Math.max(0, previous.nativeEvents.size() - MAX_NATIVE_EVENTS);
    for (int index = start; index < previous.nativeEvents.size(); index++) {
      next.nativeEvents.add(previous.nativeEvents.get(index));
    }
  }

  /**
   * Event ids combine the timestamp with a random UUID, so two events in the same millisecond
   * still get distinct ids. Each field is bounded, and the log keeps the newest 240 entries by
   * dropping from the front.
   */
  private static void appendEventLocked(
    State state,
    String expectationId,
    String type,
    String status,
    String code,
    String message,
    long occurredAtMs
  ) {
    state.nativeEvents.add(new NativeEvent(
        "native_notification_event_" + occurredAtMs + "_" + UUID.randomUUID(),
        bounded(expectationId, 100),
        bounded(type, 80),
        bounded(status, 40),
        bounded(code, 100),
        bounded(message, 360),
        occurredAtMs
    ));
    while (state.nativeEvents.size() > MAX_NATIVE_EVENTS) state.nativeEvents.remove(0);
  }

  /**
   * Collects expired keys first and removes them afterwards, because removing from a LinkedHashMap
   * during a for-each over its entry set throws ConcurrentModificationException.
   */
  private static void pruneDedupe(State state, long observedAtMs) {
    ArrayList<String> expired = new ArrayList<>();
    for (Map.Entry<String, Long> entry : state.recentDedupe.entrySet()) {
      if (observedAtMs - entry.getValue() > DEDUPE_RETENTION_MS) expired.add(entry.getKey());
    }
    for (String key : expired) state.recentDedupe.remove(key);
  }

  /**
   * Evicts in insertion order, so the oldest record goes first. Re-putting an existing key does
   * not move it.
   */
  private static void trimDedupe(State state) {
    while (state.recentDedupe.size() > MAX_DEDUPE) {
      String first = state.recentDedupe.keySet().iterator().next();
      state.recentDedupe.remove(first);
    }
  }

  /**
   * Removes through the iterator's own remove, which is allowed during iteration, then applies the
   * cap.
   */
  private static void pruneMediaAnalysis(State state, long observedAtMs) {
    Iterator<Map.Entry<String, Long>> entries =
        state.recentMediaAnalysis.entrySet().iterator();
    while (entries.hasNext()) {
      if (observedAtMs - entries.next().getValue() > DEDUPE_RETENTION_MS) {
        entries.remove();
      }
    }
    trimMediaAnalysis(state);
  }

  private static void trimMediaAnalysis(State state) {
    while (state.recentMediaAnalysis.size() > MAX_MEDIA_ANALYSIS_DEDUPE) {
      String first = state.recentMediaAnalysis.keySet().iterator().next();
      state.recentMediaAnalysis.remove(first);
    }
  }

  /**
   * Example: id e1 and observation key k give e1:k. The id-and-colon prefix is what
   * copyRecentDedupe matches.
   */
  private static String scopedDedupeKey(String expectationId, String observationKey) {
    return bounded(expectationId, 100) + ":" + bounded(observationKey, 220);
  }

  /**
   * A negative updatedAtMs is written as 0, so the middle segment is never negative.
   */
  private static String mediaAnalysisDedupeKey(
      NotificationExpectation expectation, NotificationObservation observation) {
    return bounded(expectation.id, 100)
        + ":" + Math.max(0L, expectation.updatedAtMs)
        + ":" + bounded(observation.dedupeKey(), 220);
  }

  /**
   * The five delivery-related statuses. This set differs from isMirroredDeliveryState only by
   * including CANCELED.
   */
  private static boolean isNativeDeliveryState(Status status) {
    return status == Status.PENDING
        || status == Status.MATCHED
        || status == Status.ANNOUNCED
        || status == Status.ACKNOWLEDGED
        || status == Status.CANCELED;
  }

  /**
   * Delivery statuses a snapshot may echo back. When a snapshot carries one of them, the stored
   * status wins, whatever it is.
   */
  private static boolean isMirroredDeliveryState(Status status) {
    return status == Status.PENDING
        || status == Status.MATCHED
        || status == Status.ANNOUNCED
        || status == Status.ACKNOWLEDGED;
  }

  // The stored state is kept when the incoming state is a mirrored delivery state,
  // or when an ACTIVE incoming state meets a stored native delivery state.
  static boolean shouldPreserveExistingNativeState(Status existing, Status incoming) {
    // Example: stored ACKNOWLEDGED with incoming ACTIVE gives true. Stored PAUSED with incoming
    // ACTIVE gives false, so the snapshot's ACTIVE applies.
    if (existing == null || incoming == null) return false;
    if (isMirroredDeliveryState(incoming)) return true;
    return incoming == Status.ACTIVE && isNativeDeliveryState(existing);
  }

  // A changed definition invalidates earlier delivery state.
  static boolean deliveryDefinitionEquivalent(
      NotificationExpectation left, NotificationExpectation right) {
    // Compares the nine fields that define what to watch and what to say. Status, timestamps,
    // matchedDedupeKey, deliveredAnnouncement and observationSummary are left out, so delivery
    // progress alone never counts as a change.
    return left != null && right != null
        && left.id.equals(right.id)
        && left.requestText.equals(right.requestText)
        && left.sourcePackage.equals(right.sourcePackage)
        && left.sourceLabel.equals(right.sourceLabel)
        && left.sender.equals(right.sender)
        && left.condition.equals(right.condition)
        && left.announcement.equals(right.announcement)
        && left.languageTag.equals(right.languageTag)
        && left.presencePrompt.equals(right.presencePrompt);
  }

  /**
   * Tries four strict ISO-8601 forms in turn: milliseconds with a literal Z, no milliseconds with
   * a literal Z, then both forms with a numeric offset such as +02:00. Literal-Z forms are read as
   * UTC, and offset forms use the offset given. Blank or unparsable input returns the fallback.
   */
  private static long parseTimestamp(String value, long fallback) {
    if (value == null || value.trim().isEmpty()) return fallback;
    String[] patterns = {
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX"
    };
    for (String pattern : patterns) {
      try {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of rolling
        // them into the next unit.
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date parsed = format.parse(value);
        if (parsed != null) return parsed.getTime();
      } catch (ParseException ignored) {
        // Try the next strict format.
      }
    }
    return fallback;
  }

  private static String bounded(String value, int maxLength) {
    // Collapses each whitespace run to one space, trims, then truncates, and null becomes empty.
    // Example: "  a\n\tb  " becomes "a b", and "hello world" with limit 5 becomes "hello".
    String normalized = value == null ? "" : value.replaceAll("\\s+", " ").trim();
    return normalized.length() > maxLength ? normalized.substring(0, maxLength) : normalized;
  }

  /**
   * The error key is omitted when empty. If building the JSON fails, a minimal ok-only object is
   * returned.
   */
  private static String resultJson(boolean ok, String error, int count) {
    try {
      JSONObject json = new JSONObject();
      json.put("ok", ok);
      if (!error.isEmpty()) json.put("error", error);
      json.put("expectationCount", count);
      return json.toString();
    } catch (JSONException ignored) {
      return ok ? "{\"ok\":true}" : "{\"ok\":false}";
    }
  }

  /**
   * In-memory form of the whole stored document. The maps keep insertion order, which the caps and
   * the write order depend on.
   */
  private static final class State {
    String userName = "";
    final LinkedHashMap<String, NotificationExpectation> expectations =
        new LinkedHashMap<>();
    /**
     * First-in, first-out queue: new matches are appended, and the cap removes index 0.
     */
    final ArrayList<PendingMatch> pendingMatches = new ArrayList<>();
    final LinkedHashMap<String, Long> recentDedupe = new LinkedHashMap<>();
    final LinkedHashMap<String, Long> recentMediaAnalysis = new LinkedHashMap<>();
    final ArrayList<NativeEvent> nativeEvents = new ArrayList<>();
  }

  /**
   * Immutable queued delivery, so a counter change replaces the whole entry. promptAttempts and
   * lastPromptAtMs feed NotificationDeliveryPolicy, and matchedAtMs is the time the match was
   * recorded.
   */
  static final class PendingMatch {
    final NotificationExpectation expectation;
    final NotificationObservation observation;
    final long matchedAtMs;
    final int promptAttempts;
    final long lastPromptAtMs;

    PendingMatch(
      NotificationExpectation expectation,
      NotificationObservation observation,
      long matchedAtMs,
      int promptAttempts,
      long lastPromptAtMs
    ) {
      this.expectation = expectation;
      this.observation = observation;
      this.matchedAtMs = matchedAtMs;
      this.promptAttempts = promptAttempts;
      this.lastPromptAtMs = lastPromptAtMs;
    }
  }

  /**
   * One immutable log entry. The log is persisted with the state and returned through
   * getStateJson.
   */
  static final class NativeEvent {
    final String id;
    final String expectationId;
    final String type;
    final String status;
    final String code;
    final String message;
    final long occurredAtMs;

    NativeEvent(
      String id,
      String expectationId,
      String type,
      String status,
      String code,
      String message,
      long occurredAtMs
    ) {
      this.id = id;
      this.expectationId = expectationId;
      this.type = type;
      this.status = status;
      this.code = code;
      this.message = message;
      this.occurredAtMs = occurredAtMs;
    }
  }
}

/*
 * Turns the event stream of a realtime voice session into upload artifacts: one JSON metadata file
 * per finished user transcript or output, plus a WAV file when audio was captured. observe routes
 * events by lane. Voice events advance a current turn identity, while response and session-lane
 * events gather transcript text and Base64 PCM into ActiveOutput records backed by .part files.
 * Outputs are finalized after a settle delay on the main looper, guarded by per-output tokens, or
 * by finishSession. Language assignments must stay identical per logical turn and per response and
 * are held in bounded maps. Static methods let an uploader list, rewrite and delete queued
 * artifacts.
 */
package io.jalneren.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeRealtimeArtifactStore {
  private static final String TAG = "OzzzRealtimeArtifact";
  /**
   * Subdirectory of the no-backup files directory that holds .json metadata, .wav audio,
   * in-progress .pcm.part files and .tmp metadata writes.
   */
  private static final String DIRECTORY = "native-realtime-artifacts";
  /**
   * PCM format assumed for every captured chunk: 24 kHz, mono, 16-bit, so one second is 24,000 × 1
   * × 2 = 48,000 bytes. Both the WAV header and durationMs are derived from these three values.
   */
  private static final int SAMPLE_RATE = 24_000;
  private static final int CHANNEL_COUNT = 1;
  private static final int BITS_PER_SAMPLE = 16;
  /**
   * Character cap on any single transcript or accumulated delta text; longer text marks the
   * transcript rejected rather than truncating it.
   */
  private static final int MAX_TEXT_LENGTH = 8_000;
  /**
   * Per-output cap on written PCM bytes; audio beyond it is dropped and the artifact is marked
   * audioTruncated.
   */
  private static final long MAX_AUDIO_BYTES = 20_971_476L;
  /**
   * Entry cap for each of the two assignment history maps; trimAssignmentHistory enforces it.
   */
  private static final int MAX_LANGUAGE_ASSIGNMENTS = 256;
  /**
   * Age after which leftover .part and .tmp files are deleted at construction: 24 × 60 × 60 × 1000
   * = 86,400,000 ms.
   */
  private static final long STALE_PART_MS = 24L * 60L * 60L * 1000L;
  /**
   * Quiet periods after the last relevant event before a completion-requested output is finalized;
   * session lanes wait longer than voice responses.
   */
  private static final long VOICE_OUTPUT_SETTLE_MS = 750L;
  private static final long SESSION_OUTPUT_SETTLE_MS = 2_500L;

  /**
   * Called after each artifact's metadata file is committed, while the store's lock is held and on
   * whichever thread triggered the queueing: the observe caller, or the main looper for settled
   * outputs.
   */
  interface Listener {
    void onArtifactQueued();
  }

  private final Context context;
  private final Listener listener;
  private final Handler mainHandler;
  /**
   * Open voice responses, keyed by "voice:" plus the response id, or plus the assistant message id
   * when the event carries no response id.
   */
  private final Map<String, ActiveOutput> voiceOutputs = new LinkedHashMap<>();
  /**
   * Open outputs of non-voice lanes, keyed by "session:" plus the cleaned lane name, so there is
   * at most one per lane.
   */
  private final Map<String, ActiveOutput> sessionOutputs = new LinkedHashMap<>();
  /**
   * Assignment history by logical turn id and by response id; each map stores copies, and
   * insertion order decides which entries are evicted first.
   */
  private final LinkedHashMap<String, JSONObject> turnLanguageAssignments = new LinkedHashMap<>();
  private final LinkedHashMap<String, JSONObject> responseLanguageAssignments = new LinkedHashMap<>();

  /**
   * Copy of the session info. Its mode decides whether assignments are required, and its fields
   * are copied into every artifact's metadata.
   */
  private JSONObject session = new JSONObject();
  /**
   * Current turn identity. Empty strings mean that no turn is open, and ensureVoiceTurn fills them
   * lazily.
   */
  private String turnId = "";
  private String userMessageId = "";
  private String assistantMessageId = "";
  /**
   * User speech for the current turn. Rejected marks it as over the length cap, and finalObserved
   * marks the completed transcription event. Only a final, accepted, non-blank transcript with a
   * user message id is ever queued.
   */
  private String userTranscript = "";
  private boolean userTranscriptRejected;
  private boolean userTranscriptFinalObserved;
  /**
   * Last accepted final user transcript, used as nativeText for user-role outputs of the practice
   * lanes.
   */
  private String lastUserTranscript = "";
  /**
   * Skill event id given to assistant voice outputs created after a camera follow-up starts; empty
   * otherwise.
   */
  private String assistantSkillEventId = "";
  private String turnCreatedAt = "";
  /**
   * Written as chunkIndex and incremented for each metadata object built; it restarts at zero with
   * each store instance.
   */
  private int artifactSequence;
  /**
   * Assignment of the turn now being spoken. It is set by assignment events, follow-ups and
   * response.created, and cleared by resetTurnIdentity.
   */
  private JSONObject activeTurnLanguageAssignment;

  /**
   * Keeps the application context so the store is not tied to an activity, and deletes stale .part
   * and .tmp files before any new output is opened.
   */
  NativeRealtimeArtifactStore(Context context, Listener listener) {
    this.context = context.getApplicationContext();
    this.listener = listener;
    this.mainHandler = new Handler(Looper.getMainLooper());
    cleanupStaleParts(queueDirectory(this.context));
  }

  /**
   * Replaces the session copy, drops the assignment history, reissues credentials to queued
   * artifacts of the same conversation, and clears the turn. Open outputs in voiceOutputs and
   * sessionOutputs are left as they are.
   */
  synchronized void beginSession(JSONObject sessionInfo) {
    session = copyObject(sessionInfo);
    turnLanguageAssignments.clear();
    responseLanguageAssignments.clear();
    activeTurnLanguageAssignment = null;
    refreshPendingCredentials(context, session);
    resetTurnIdentity();
  }

  /**
   * Replaces only appUrl and cookie, falling back to a fixed default URL and an empty cookie when
   * a key is missing, then pushes them into matching queued artifacts. Null input is ignored.
   */
  synchronized void updateSessionCredentials(JSONObject credentials) {
    if (credentials == null) return;
    try {
      session.put("appUrl", credentials.optString("appUrl", "https://app.example"));
      session.put("cookie", credentials.optString("cookie", ""));
    } catch (Exception error) {
      Log.w(TAG, "Could not update native realtime artifact credentials", error);
      return;
    }
    refreshPendingCredentials(context, session);
  }

  /**
   * Closes and abandons every transient resource owned by one native realtime session. Complete
   * voice transcript evidence is preserved; partial assistant audio and unresolved playback-only
   * rotation language cannot become a persisted conversation turn.
   */
  synchronized void finishSession() {
    // A closing session flushes the open turn's final user transcript, under the same conditions
    // beginVoiceTurn uses.
    if (userTranscriptFinalObserved && !userTranscriptRejected
        && hasNonBlankExactText(userTranscript) && !userMessageId.isEmpty()) {
      queueTextArtifact("user", userMessageId, turnId, "voice", userTranscript, turnCreatedAt,
          activeTurnLanguageAssignment);
    }
    userTranscript = "";
    userTranscriptRejected = false;
    userTranscriptFinalObserved = false;

    // Voice responses are finalized only after response.done reported completion, and session
    // outputs only once a done event requested it; everything else is deleted with its .part file.
    // Settle callbacks that were already posted later find no output under their key and do
    // nothing.
    for (ActiveOutput output : new ArrayList<>(voiceOutputs.values())) {
      if (output.terminalCompleted) finalizeOutput(output);
      else discardOutput(output);
    }
    for (ActiveOutput output : new ArrayList<>(sessionOutputs.values())) {
      if (output.completionRequested) finalizeOutput(output);
      else discardOutput(output);
    }
    // The maps are cleared after the loops because discardOutput and finalizeOutput leave their
    // entries in place.
    voiceOutputs.clear();
    sessionOutputs.clear();
    turnLanguageAssignments.clear();
    responseLanguageAssignments.clear();
    activeTurnLanguageAssignment = null;
    resetTurnIdentity();
  }

  /**
   * Routes one event by lane. Only the "voice" lane carries turns, responses and assignments; any
   * other lane is handled as a session output stream, and its events of non-output types are
   * ignored. Throws IllegalStateException when a required language assignment is missing or
   * contradicted.
   */
  synchronized void observe(String lane, JSONObject event) {
    String type = event.optString("type", "");
    if ("voice".equals(lane) && "ozzz.relay.language_assignment".equals(type)) {
      observeLanguageAssignment(event);
      return;
    }
    if ("voice".equals(lane)) {
      observeVoiceEvent(event, type);
      return;
    }
    if (!isSessionOutputType(type)) return;
    observeSessionOutputEvent(lane, event, type);
  }

  /**
   * Accepts the assignment either nested under languageAssignment or as the event itself, and
   * works on a copy so the event is left unchanged.
   */
  private void observeLanguageAssignment(JSONObject event) {
    JSONObject assignment = copyObject(
        event.optJSONObject("languageAssignment") != null
            ? event.optJSONObject("languageAssignment")
            : event
    );
    String logicalTurnId = cleanLogicalTurnId(assignment.optString("logicalTurnId", ""));
    String targetLanguage = cleanLanguage(assignment.optString("targetLanguage", ""));
    // A missing turn id or language is logged and dropped in any mode, while an otherwise
    // incomplete assignment throws only in the assignment-requiring conversation modes.
    if (logicalTurnId.isEmpty() || targetLanguage.isEmpty()) {
      Log.e(TAG, "Ignored malformed native realtime language assignment");
      return;
    }
    String assignmentError = immutableLanguageAssignmentCompletenessError(assignment);
    if (voiceModeRequiresLanguageAssignment() && !assignmentError.isEmpty()) {
      throw new IllegalStateException(assignmentError);
    }
    // Writes the cleaned ids back, so fingerprints and map lookups compare the cleaned forms.
    try {
      assignment.put("logicalTurnId", logicalTurnId).put("targetLanguage", targetLanguage);
    } catch (Exception error) {
      Log.e(TAG, "Could not normalize native realtime language assignment", error);
      return;
    }

    // A second assignment for the same logical turn must match the first field for field. A
    // differing one is logged and ignored, and the first is kept.
    JSONObject previous = turnLanguageAssignments.get(logicalTurnId);
    if (previous != null && !languageAssignmentFingerprint(previous)
        .equals(languageAssignmentFingerprint(assignment))) {
      Log.e(TAG, "Rejected conflicting native realtime language assignment");
      return;
    }
    // Message ids are not part of the fingerprint. This fills ids the new copy lacks from the
    // earlier one and throws if both carry different ids.
    try {
      mergeLanguageAssignmentMessageBindings(previous, assignment);
    } catch (Exception bindingError) {
      throw new IllegalStateException(
          "Native realtime language assignment changed its immutable message binding.",
          bindingError
      );
    }
    // Before a playback-only assignment replaces the active one, a pending final user transcript
    // is queued under the assignment that was active when it was spoken.
    boolean playbackOnly = playbackOnlyLanguageAssignment(assignment);
    if (playbackOnly) queuePendingUserTranscript(activeTurnLanguageAssignment);
    putBoundedTurnAssignment(logicalTurnId, assignment);
    activeTurnLanguageAssignment = copyObject(assignment);

    // Adopts the assignment's message ids when present, so this turn's artifacts use the ids the
    // assignment binds.
    String assistantMessage = cleanId(assignment.optString("assistantMessageId", ""));
    if (!assistantMessage.isEmpty()) assistantMessageId = assistantMessage;
    String userMessage = cleanId(assignment.optString("userMessageId", ""));
    if (!userMessage.isEmpty()) userMessageId = userMessage;
    if (playbackOnly) {
      // A playback-only assignment discards unfinished outputs and starts a new turn of its own.
      for (ActiveOutput previousOutput : new ArrayList<>(voiceOutputs.values())) {
        if (!previousOutput.terminalCompleted) {
          discardVoiceOutput(previousOutput, "scheduled_count_started");
        }
      }
      // Here the ids are set even when empty, so a playback-only turn has no user message unless
      // its assignment names one.
      turnId = logicalTurnId;
      userMessageId = userMessage;
      assistantMessageId = assistantMessage;
      userTranscript = "";
      userTranscriptRejected = false;
      userTranscriptFinalObserved = false;
      turnCreatedAt = isoNow();
    }
    // Covers the prompt-first order: a final transcript that arrived before its assignment is
    // queued now, bound to this assignment.
    queuePendingUserTranscript(assignment);
  }

  /**
   * Queues the pending user transcript under the given assignment and clears it, or drops it if it
   * overflowed. While the transcript is not final, is blank or has no user message id, the state
   * is left untouched so a later call can still queue it.
   */
  private void queuePendingUserTranscript(JSONObject assignment) {
    if (userTranscriptRejected) {
      Log.e(TAG, "Discarded an oversized native realtime user transcript");
      userTranscript = "";
      userTranscriptRejected = false;
      userTranscriptFinalObserved = false;
      return;
    }
    // A partial transcript must never become a user turn. It can finalize at a later speech start
    // or when the live session closes.
    if (!userTranscriptFinalObserved || !hasNonBlankExactText(userTranscript)
        || userMessageId.isEmpty()) {
      return;
    }
    queueTextArtifact("user", userMessageId, turnId, "voice", userTranscript, turnCreatedAt,
        assignment);
    userTranscript = "";
    userTranscriptRejected = false;
    userTranscriptFinalObserved = false;
  }

  /**
   * Speech start closes the previous turn and opens a new one. The two supplemental relay
   * responses open an assistant-only follow-up turn, and transcription and buffer events only make
   * sure a turn exists. Each of these events is stamped with the turn ids before the type-specific
   * handling below.
   */
  private void observeVoiceEvent(JSONObject event, String type) {
    if ("input_audio_buffer.speech_started".equals(type)) {
      beginVoiceTurn();
      decorateTurnEvent(event);
      return;
    }
    boolean supplementalResponse = "ozzz.relay.camera_scene_additive_response".equals(type)
        || "ozzz.relay.immersion_radio_response".equals(type);
    if (supplementalResponse) {
      beginAssistantFollowupTurn(event);
      decorateTurnEvent(event);
    } else if (type.startsWith("conversation.item.input_audio_transcription.")
        || "input_audio_buffer.speech_stopped".equals(type)
        || "input_audio_buffer.committed".equals(type)) {
      ensureVoiceTurn();
      decorateTurnEvent(event);
    }

    // Deltas accumulate up to the cap. Once rejected, further deltas are ignored until a completed
    // event or a turn reset clears the flag.
    if ("conversation.item.input_audio_transcription.delta".equals(type)) {
      if (!userTranscriptRejected) {
        ExactTranscriptText nextTranscript = appendExactTranscriptText(userTranscript, eventText(event));
        if (nextTranscript.accepted) userTranscript = nextTranscript.text;
        else userTranscriptRejected = true;
      }
      return;
    }
    // The completed event replaces the delta text with the whole final transcript, so a final text
    // within the cap clears an overflow from deltas. Example: deltas totalling 8,010 characters
    // set rejected, and a 7,900-character final text is then accepted.
    if ("conversation.item.input_audio_transcription.completed".equals(type)) {
      userTranscriptFinalObserved = true;
      ExactTranscriptText finalTranscript = exactTranscriptText(eventText(event));
      if (finalTranscript.accepted) {
        userTranscript = finalTranscript.text;
        userTranscriptRejected = false;
      } else {
        userTranscriptRejected = true;
      }
      if (!userTranscriptRejected && hasNonBlankExactText(userTranscript)) {
        lastUserTranscript = userTranscript;
        // User-role session outputs opened before this transcript arrived take it as their
        // nativeText.
        for (ActiveOutput output : sessionOutputs.values()) {
          if ("user".equals(output.role) && output.nativeText.isEmpty()) output.nativeText = lastUserTranscript;
        }
        /*
         * A prompt-first turn may see its transcript before the assignment. Do not persist that turn
         * yet; a missing assignment is rejected when its response is created.
         */
        if (!voiceModeRequiresLanguageAssignment() || activeTurnLanguageAssignment != null) {
          queuePendingUserTranscript(activeTurnLanguageAssignment);
        }
      }
      return;
    }
    // response.created is where a prompt-first transcript is persisted, bound to the response's
    // assignment. It is also where other unfinished responses are dropped as superseded.
    if ("response.created".equals(type)) {
      ensureVoiceTurn();
      JSONObject languageAssignment = languageAssignmentForResponseEvent(event);
      queuePendingUserTranscript(languageAssignment);
      discardSupersededVoiceOutputs(responseId(event));
      decorateResponseEvent(event, voiceOutput(event, languageAssignment));
      return;
    }
    if (!isVoiceResponseEvent(type)) return;

    // Every later response event resolves the binding recorded at response.created, which throws
    // in assignment-requiring modes when there is none.
    ensureVoiceTurn();
    JSONObject languageAssignment = languageAssignmentForResponseEvent(event);
    ActiveOutput output = voiceOutput(event, languageAssignment);
    decorateResponseEvent(event, output);
    // Audio and transcript deltas restart the settle timer only after response.done has requested
    // completion; before that, scheduleVoiceOutputCompletion returns at once.
    if ("response.output_audio.delta".equals(type) || "response.audio.delta".equals(type)) {
      appendAudio(output, event.optString("delta", event.optString("audio", "")));
      scheduleVoiceOutputCompletion(output);
      return;
    }
    if ("response.output_audio_transcript.delta".equals(type)
        || "response.audio_transcript.delta".equals(type)) {
      appendOutputTranscriptDelta(output, eventText(event));
      scheduleVoiceOutputCompletion(output);
      return;
    }
    if ("response.output_audio_transcript.done".equals(type)
        || "response.audio_transcript.done".equals(type)) {
      applyOutputTranscriptFinal(output, eventText(event));
      scheduleVoiceOutputCompletion(output);
      return;
    }
    if ("response.output_audio.done".equals(type) || "response.audio.done".equals(type)) {
      // Completion waits for the final `response.done` envelope.
      return;
    }
    // A response.done whose response.status is not "completed" discards the output. Otherwise, if
    // no transcript done event arrived, the text is recovered from response.done itself. A found
    // text becomes final, an overflowing one marks the output rejected, and absent text leaves the
    // deltas as they are.
    if ("response.done".equals(type)) {
      if (!responseCompletedSuccessfully(event)) {
        discardVoiceOutput(output, "response_not_completed");
        return;
      }
      if (!output.transcriptFinalObserved) {
        ExactTranscriptText transcript = textFromResponseDone(event);
        if (!transcript.accepted) output.transcriptRejected = true;
        else if (transcript.present) {
          output.transcript = transcript.text;
          output.transcriptRejected = false;
          output.transcriptFinalObserved = true;
        }
      }
      output.terminalCompleted = true;
      output.completionRequested = true;
      scheduleVoiceOutputCompletion(output);
      return;
    }
    if ("response.cancelled".equals(type) || "response.canceled".equals(type)
        || "response.failed".equals(type)) {
      discardVoiceOutput(output, type);
    }
  }

  /**
   * Restarts the settle timer. Each call bumps the token, and a posted callback acts only if its
   * token is still current, so finalization happens 750 ms after the last call. Example: calls at
   * 0, 300 and 500 ms post tokens 1, 2 and 3, and only token 3 finalizes, at 1,250 ms.
   */
  private void scheduleVoiceOutputCompletion(ActiveOutput output) {
    if (!output.completionRequested) return;
    output.completionToken += 1;
    int token = output.completionToken;
    mainHandler.postDelayed(
        () -> finalizeSettledVoiceOutput(output.key, token),
        VOICE_OUTPUT_SETTLE_MS
    );
  }

  /**
   * Runs on the main looper and takes the instance lock, so it cannot interleave with observe. A
   * stale token, a removed output or a cleared completion request makes it a no-op.
   */
  private synchronized void finalizeSettledVoiceOutput(String key, int token) {
    ActiveOutput output = voiceOutputs.get(key);
    if (output == null || output.completionToken != token || !output.completionRequested) return;
    finalizeOutput(output);
    voiceOutputs.remove(key);
    forgetResponseAssignment(output.responseId);
  }

  /**
   * Session lanes have no response.done, so a transcript or audio done event requests completion.
   * Audio deltas after that restart the 2,500 ms timer, while transcript deltas do not.
   */
  private void observeSessionOutputEvent(String lane, JSONObject event, String type) {
    ActiveOutput output = sessionOutput(lane);
    decorateResponseEvent(event, output);
    if ("session.output_audio.delta".equals(type)) {
      appendAudio(output, event.optString("delta", event.optString("audio", "")));
      scheduleSessionOutputCompletion(output);
      return;
    }
    if ("session.output_transcript.delta".equals(type)) {
      appendOutputTranscriptDelta(output, eventText(event));
      return;
    }
    if ("session.output_transcript.done".equals(type)
        || "session.output_transcript.completed".equals(type)) {
      applyOutputTranscriptFinal(output, eventText(event));
      output.completionRequested = true;
      scheduleSessionOutputCompletion(output);
      return;
    }
    if ("session.output_audio.done".equals(type)
        || "session.output_audio.completed".equals(type)) {
      output.completionRequested = true;
      scheduleSessionOutputCompletion(output);
    }
  }

  /**
   * Same token scheme as the voice timer, with the longer session delay. No response binding is
   * forgotten afterwards, since session outputs have no response id.
   */
  private void scheduleSessionOutputCompletion(ActiveOutput output) {
    if (!output.completionRequested) return;
    output.completionToken += 1;
    int token = output.completionToken;
    mainHandler.postDelayed(
        () -> finalizeSettledSessionOutput(output.key, token),
        SESSION_OUTPUT_SETTLE_MS
    );
  }

  private synchronized void finalizeSettledSessionOutput(String key, int token) {
    ActiveOutput output = sessionOutputs.get(key);
    if (output == null || output.completionToken != token || !output.completionRequested) return;
    finalizeOutput(output);
    sessionOutputs.remove(key);
  }

  /**
   * Queues the previous turn's final transcript under the still-active assignment before
   * resetTurnIdentity clears both.
   */
  private void beginVoiceTurn() {
    if (userTranscriptFinalObserved && !userTranscriptRejected
        && hasNonBlankExactText(userTranscript) && !userMessageId.isEmpty()) {
      queueTextArtifact("user", userMessageId, turnId, "voice", userTranscript, turnCreatedAt,
          activeTurnLanguageAssignment);
    }
    // Completed responses still settle; only unfinished ones are superseded by the new user turn.
    for (ActiveOutput output : new ArrayList<>(voiceOutputs.values())) {
      // Rescheduling a completed response restarts its 750 ms settle period from now.
      if (output.terminalCompleted) scheduleVoiceOutputCompletion(output);
      else discardVoiceOutput(output, "new_user_turn");
    }
    // New ids are minted at once so that the speech_started event can be stamped with them.
    resetTurnIdentity();
    ensureVoiceTurn();
  }

  /**
   * Opens an assistant-only turn for the camera-scene or radio relay responses. Unfinished voice
   * outputs are discarded, completed ones keep settling, and the user transcript is cleared
   * without being queued.
   */
  private void beginAssistantFollowupTurn(JSONObject event) {
    boolean radioResponse = "ozzz.relay.immersion_radio_response".equals(event.optString("type", ""));
    for (ActiveOutput output : new ArrayList<>(voiceOutputs.values())) {
      if (output.terminalCompleted) scheduleVoiceOutputCompletion(output);
      else discardVoiceOutput(output, "assistant_followup");
    }
    JSONObject followupAssignment = copyObject(event.optJSONObject("languageAssignment"));
    // Outside the assignment modes, and with no assignment on the event, the open turn id is kept
    // or minted and a fresh assistant message id is used; userMessageId stays as it was.
    if (!voiceModeRequiresLanguageAssignment() && followupAssignment.length() == 0) {
      if (turnId.isEmpty()) turnId = durableId("native-turn");
      assistantMessageId = durableId("native-assistant");
      if (radioResponse) {
        assistantSkillEventId = "";
      } else {
        // Camera follow-ups tag their outputs with a skill event id, suffixed with the capture
        // message id when the event has one; radio follow-ups carry none.
        String captureId = cleanId(event.optString("captureMessageId", ""));
        assistantSkillEventId = captureId.isEmpty()
            ? "camera_scene_additive_description"
            : "camera_scene_additive_description:" + captureId;
      }
      userTranscript = "";
      userTranscriptRejected = false;
      userTranscriptFinalObserved = false;
      turnCreatedAt = isoNow();
      return;
    }
    String logicalTurnId = cleanLogicalTurnId(
        followupAssignment.optString("logicalTurnId", "")
    );
    String assistantMessage = cleanId(
        followupAssignment.optString("assistantMessageId", "")
    );
    // Otherwise the follow-up must repeat the active turn's assignment exactly and name an
    // assistant message. With no active assignment the fingerprint is empty and can never match,
    // so this throws.
    if (logicalTurnId.isEmpty()
        || assistantMessage.isEmpty()
        || !languageAssignmentFingerprint(followupAssignment)
          .equals(languageAssignmentFingerprint(activeTurnLanguageAssignment))) {
      throw new IllegalStateException(
          "Assistant follow-up response was not bound to its persisted language assignment."
      );
    }
    turnId = logicalTurnId;
    userMessageId = cleanId(followupAssignment.optString("userMessageId", ""));
    assistantMessageId = assistantMessage;
    activeTurnLanguageAssignment = copyObject(followupAssignment);
    if (radioResponse) {
      assistantSkillEventId = "";
    } else {
      String captureId = cleanId(event.optString("captureMessageId", ""));
      assistantSkillEventId = captureId.isEmpty()
          ? "camera_scene_additive_description"
          : "camera_scene_additive_description:" + captureId;
    }
    userTranscript = "";
    userTranscriptRejected = false;
    userTranscriptFinalObserved = false;
    turnCreatedAt = isoNow();
  }

  /**
   * Mints all three ids and the creation time together, but only when no turn is open, so repeated
   * calls within a turn keep the same ids.
   */
  private void ensureVoiceTurn() {
    if (!turnId.isEmpty()) return;
    turnId = durableId("native-turn");
    userMessageId = durableId("native-user");
    assistantMessageId = durableId("native-assistant");
    turnCreatedAt = isoNow();
  }

  /**
   * Clears the turn without queuing anything, also dropping the active assignment and
   * lastUserTranscript; callers queue any pending transcript first.
   */
  private void resetTurnIdentity() {
    turnId = "";
    userMessageId = "";
    assistantMessageId = "";
    userTranscript = "";
    userTranscriptRejected = false;
    userTranscriptFinalObserved = false;
    lastUserTranscript = "";
    assistantSkillEventId = "";
    turnCreatedAt = "";
    activeTurnLanguageAssignment = null;
  }

  /**
   * Stamps the current turn ids onto the caller's event object in place, so whoever forwards the
   * event sees them; JSON errors are ignored.
   */
  private void decorateTurnEvent(JSONObject event) {
    try {
      event.put("ozzz_turn_id", turnId)
          .put("ozzz_user_message_id", userMessageId)
          .put("ozzz_assistant_message_id", assistantMessageId)
          .put("ozzz_turn_created_at", turnCreatedAt);
    } catch (Exception ignored) {
    }
  }

  /**
   * Response events take their output's ids, not the current turn's, so a late event of an older
   * response keeps that response's ids. The user message id still comes from the current turn.
   */
  private void decorateResponseEvent(JSONObject event, ActiveOutput output) {
    try {
      event.put("ozzz_turn_id", output.turnId)
          .put("ozzz_assistant_message_id", output.messageId)
          .put("ozzz_turn_created_at", output.createdAt);
      if (!userMessageId.isEmpty()) event.put("ozzz_user_message_id", userMessageId);
      if (!output.logicalTurnId.isEmpty()) event.put("logicalTurnId", output.logicalTurnId);
      if (!output.targetLanguage.isEmpty()) event.put("targetLanguage", output.targetLanguage);
      if (output.languageAssignment.length() > 0) {
        event.put("languageAssignment", copyObject(output.languageAssignment));
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Resolves the assignment that governs a response event and returns a normalized copy, or null
   * when there is none outside the assignment modes. Every mismatch between the stored bindings,
   * the event's own assignment and its logical turn id throws IllegalStateException instead of
   * being logged.
   */
  private JSONObject languageAssignmentForResponseEvent(JSONObject event) {
    boolean created = "response.created".equals(event.optString("type", ""));
    boolean voiceModeRequiresAssignment = voiceModeRequiresLanguageAssignment();
    String eventResponseId = responseId(event);
    String eventLogicalTurnId = logicalTurnId(event);
    JSONObject eventAssignment = copyObject(event.optJSONObject("languageAssignment"));
    JSONObject assignment;
    if (created) {
      /*
       * `response.created` binds the response to its turn's assignment; later output events look up
       * that response binding.
       */
      JSONObject turnAssignment = eventLogicalTurnId.isEmpty()
          ? null
          : copyObject(turnLanguageAssignments.get(eventLogicalTurnId));
      JSONObject eventResponseAssignment = eventResponseId.isEmpty()
          ? null
          : copyObject(responseLanguageAssignments.get(eventResponseId));
      if (turnAssignment != null && turnAssignment.length() > 0
          && eventResponseAssignment != null && eventResponseAssignment.length() > 0
          && !languageAssignmentFingerprint(turnAssignment)
              .equals(languageAssignmentFingerprint(eventResponseAssignment))) {
        throw new IllegalStateException(
            "Native realtime response conflicted with its prior turn assignment."
        );
      }
      assignment = eventResponseAssignment != null && eventResponseAssignment.length() > 0
          ? eventResponseAssignment
          : turnAssignment;
    } else {
      assignment = eventResponseId.isEmpty()
          ? null
          : copyObject(responseLanguageAssignments.get(eventResponseId));
    }
    // In assignment modes a response needs a response id and a resolved assignment.
    // response.created also needs a logical turn id, given directly, inside languageAssignment or
    // in response.metadata.
    if (voiceModeRequiresAssignment
        && (eventResponseId.isEmpty()
            || assignment == null || assignment.length() == 0
            || created && eventLogicalTurnId.isEmpty())) {
      throw new IllegalStateException(
          "Native realtime response event was not bound to a complete prior language assignment."
      );
    }
    if (assignment == null || assignment.length() == 0) return null;
    // An assignment carried on the event itself must match the resolved one field for field.
    if (eventAssignment.length() > 0
        && !languageAssignmentFingerprint(assignment)
            .equals(languageAssignmentFingerprint(eventAssignment))) {
      throw new IllegalStateException("Native realtime response event changed its immutable language assignment.");
    }
    // Merging both ways leaves both objects with the union of the two message ids, or throws if
    // they disagree.
    try {
      mergeLanguageAssignmentMessageBindings(assignment, eventAssignment);
      mergeLanguageAssignmentMessageBindings(eventAssignment, assignment);
    } catch (Exception bindingError) {
      throw new IllegalStateException(
          "Native realtime response event changed an immutable message binding.",
          bindingError
      );
    }
    String logicalTurnId = cleanLogicalTurnId(assignment.optString("logicalTurnId", ""));
    String targetLanguage = cleanLanguage(assignment.optString("targetLanguage", ""));
    if (logicalTurnId.isEmpty() || targetLanguage.isEmpty()) {
      throw new IllegalStateException("Native realtime response assignment omitted its logical turn or target language.");
    }
    if (!eventLogicalTurnId.isEmpty() && !eventLogicalTurnId.equals(logicalTurnId)) {
      throw new IllegalStateException("Native realtime response event changed its immutable logical turn.");
    }
    try {
      assignment.put("logicalTurnId", logicalTurnId).put("targetLanguage", targetLanguage);
    } catch (Exception exception) {
      throw new IllegalStateException("Native realtime response assignment could not be normalized.", exception);
    }
    if (!eventResponseId.isEmpty()) {
      // Record the response-to-language binding; a conflicting one is rejected.
      JSONObject existingResponseAssignment = responseLanguageAssignments.get(eventResponseId);
      if (existingResponseAssignment != null
          && !languageAssignmentFingerprint(existingResponseAssignment)
              .equals(languageAssignmentFingerprint(assignment))) {
        throw new IllegalStateException("Native realtime response received conflicting language assignments.");
      }
      try {
        mergeLanguageAssignmentMessageBindings(existingResponseAssignment, assignment);
      } catch (Exception bindingError) {
        throw new IllegalStateException(
            "Native realtime response changed an immutable message binding.",
            bindingError
        );
      }
      // Can throw when the response history is full of responses that still have open outputs.
      putBoundedResponseAssignment(eventResponseId, assignment);
    }
    // The active turn assignment follows the latest created response; a late event of an earlier
    // response leaves the turn that has begun since.
    if (created) activeTurnLanguageAssignment = copyObject(assignment);
    return assignment;
  }

  /**
   * The three conversation modes require every voice response and voice artifact to carry a
   * complete language assignment; in other modes assignments are optional.
   */
  private boolean voiceModeRequiresLanguageAssignment() {
    String mode = session.optString("mode", "");
    return "conversation".equals(mode)
        || "conversation_radio".equals(mode)
        || "conversation_converse".equals(mode);
  }

  /**
   * Returns the open output of the event's response, creating it on first sight. A new output
   * takes its message and turn ids from the assignment when one is given, falling back to the
   * current turn, and gets a fresh .part path; the file is created on the first audio write.
   */
  private ActiveOutput voiceOutput(JSONObject event, JSONObject languageAssignment) {
    String responseId = responseId(event);
    String key = responseId.isEmpty() ? "voice:" + assistantMessageId : "voice:" + responseId;
    ActiveOutput existing = voiceOutputs.get(key);
    if (existing != null) {
      // A later event cannot move an existing output to a different assignment.
      if (languageAssignment != null && languageAssignment.length() > 0
          && !languageAssignmentFingerprint(existing.languageAssignment)
            .equals(languageAssignmentFingerprint(languageAssignment))) {
        throw new IllegalStateException("Native realtime response changed its immutable language assignment.");
      }
      return existing;
    }
    ActiveOutput output = createOutput(
        key,
        "voice",
        "assistant",
        languageAssignment == null
            ? assistantMessageId
            : languageAssignment.optString("assistantMessageId", assistantMessageId),
        languageAssignment == null
            ? turnId
            : languageAssignment.optString("logicalTurnId", turnId),
        isoNow(),
        responseId,
        languageAssignment
    );
    voiceOutputs.put(key, output);
    return output;
  }

  /**
   * Keeps one output per lane at a time. The three practice lanes produce user-role evidence bound
   * to the current voice turn, opening one if needed; any other lane produces assistant output
   * under fresh ids unrelated to the voice turn.
   */
  private ActiveOutput sessionOutput(String lane) {
    String key = "session:" + cleanId(lane);
    ActiveOutput existing = sessionOutputs.get(key);
    if (existing != null) return existing;

    String role = "assistant";
    String messageId = durableId("native-assistant");
    String outputTurnId = durableId("native-turn");
    if ("practice_translation".equals(lane)
        || "fluency_shadow".equals(lane)
        || "fluency_parrot".equals(lane)) {
      ensureVoiceTurn();
      role = "user";
      messageId = userMessageId;
      outputTurnId = turnId;
    }
    ActiveOutput output = createOutput(
        key,
        lane,
        role,
        messageId,
        outputTurnId,
        isoNow(),
        "",
        activeTurnLanguageAssignment
    );
    if ("user".equals(role)) output.nativeText = lastUserTranscript;
    sessionOutputs.put(key, output);
    return output;
  }

  /**
   * Only assistant outputs of the voice lane get the current skill event id.
   */
  private ActiveOutput createOutput(
      String key,
      String lane,
      String role,
      String messageId,
      String outputTurnId,
      String createdAt,
      String responseId,
      JSONObject languageAssignment
  ) {
    File partFile = new File(queueDirectory(context), durableId("active") + ".pcm.part");
    String skillEventId = "assistant".equals(role) && "voice".equals(lane) ? assistantSkillEventId : "";
    return new ActiveOutput(
        key,
        lane,
        role,
        messageId,
        outputTurnId,
        skillEventId,
        createdAt,
        responseId,
        languageAssignment,
        partFile
    );
  }

  /**
   * Decodes one Base64 chunk and appends it to the output's .part file, opening the stream in
   * append mode on first use. Writing stops at MAX_AUDIO_BYTES: with 100 bytes of room left, a
   * 4,800-byte chunk writes 100 bytes and sets truncated, and every later chunk is dropped. Decode
   * or I/O failures are logged and the chunk is lost.
   */
  private void appendAudio(ActiveOutput output, String encodedAudio) {
    if (encodedAudio == null || encodedAudio.isEmpty() || output.audioBytes >= MAX_AUDIO_BYTES) {
      if (output.audioBytes >= MAX_AUDIO_BYTES) output.truncated = true;
      return;
    }
    try {
      byte[] pcm = Base64.decode(encodedAudio, Base64.DEFAULT);
      if (pcm.length == 0) return;
      int writable = (int) Math.min(pcm.length, MAX_AUDIO_BYTES - output.audioBytes);
      if (output.pcmOutput == null) {
        output.pcmOutput = new BufferedOutputStream(new FileOutputStream(output.pcmFile, true));
      }
      output.pcmOutput.write(pcm, 0, writable);
      output.audioBytes += writable;
      if (writable < pcm.length) output.truncated = true;
    } catch (Exception error) {
      Log.w(TAG, "Could not append native realtime audio", error);
    }
  }

  /**
   * Keeps the named response and every output that has already completed; all other voice outputs
   * are discarded.
   */
  private void discardSupersededVoiceOutputs(String keepResponseId) {
    for (ActiveOutput output : new ArrayList<>(voiceOutputs.values())) {
      if (!output.responseId.equals(keepResponseId) && !output.terminalCompleted) {
        discardVoiceOutput(output, "superseded");
      }
    }
  }

  /**
   * Removes one response's transcript and PCM and forgets its response assignment.
   */
  private void discardVoiceOutput(ActiveOutput output, String reason) {
    if (output == null) return;
    // Bumping the token and clearing both flags stops any settle callback that was already posted
    // for this output.
    output.completionToken += 1;
    output.completionRequested = false;
    output.terminalCompleted = false;
    discardOutput(output);
    voiceOutputs.remove(output.key);
    forgetResponseAssignment(output.responseId);
    Log.i(TAG, "Discarded incomplete native realtime output: " + cleanId(reason));
  }

  /**
   * Closes the stream before deleting, so no open handle remains on the .part file.
   */
  private void discardOutput(ActiveOutput output) {
    if (output == null) return;
    closeOutput(output);
    output.pcmFile.delete();
  }

  /**
   * Playback-only outputs and outputs whose transcript overflowed are never queued, and their
   * audio is deleted, as is an output with neither text nor audio. Otherwise the .part file passes
   * to queueArtifact, which deletes it.
   */
  private void finalizeOutput(ActiveOutput output) {
    closeOutput(output);
    if (playbackOnlyLanguageAssignment(output.languageAssignment)) {
      output.pcmFile.delete();
      return;
    }
    if (output.transcriptRejected) {
      Log.e(TAG, "Discarded an oversized native realtime output transcript");
      output.pcmFile.delete();
      return;
    }
    String transcript = output.transcript;
    if (transcript.isEmpty() && output.audioBytes <= 0L) {
      output.pcmFile.delete();
      return;
    }
    queueArtifact(
        output.role,
        output.messageId,
        output.turnId,
        output.lane,
        transcript,
        output.nativeText,
        output.skillEventId,
        output.createdAt,
        output.pcmFile,
        output.audioBytes,
        output.truncated,
        output.languageAssignment
    );
  }

  /**
   * Flushes buffered PCM so writeWav sees every written byte; the stream field is nulled even when
   * closing fails.
   */
  private void closeOutput(ActiveOutput output) {
    if (output.pcmOutput == null) return;
    try {
      output.pcmOutput.flush();
      output.pcmOutput.close();
    } catch (Exception error) {
      Log.w(TAG, "Could not close native realtime audio", error);
    } finally {
      output.pcmOutput = null;
    }
  }

  /**
   * Queues text-only evidence: the transcript doubles as nativeText and there is no audio.
   */
  private void queueTextArtifact(
      String role,
      String messageId,
      String turnId,
      String lane,
      String transcript,
      String createdAt,
      JSONObject languageAssignment
  ) {
    queueArtifact(
        role,
        messageId,
        turnId,
        lane,
        transcript,
        transcript,
        "",
        createdAt,
        null,
        0L,
        false,
        languageAssignment
    );
  }

  /**
   * Builds and commits one artifact. Both texts are checked again, assignment rules are checked
   * before any file is written, the PCM is converted to WAV and deleted, and the metadata is
   * written atomically before the listener is told. Any failure deletes the PCM and WAV and is
   * logged, so no .json file is committed for a failed artifact.
   */
  private void queueArtifact(
      String role,
      String messageId,
      String turnId,
      String lane,
      String transcript,
      String nativeText,
      String skillEventId,
      String createdAt,
      File pcmFile,
      long audioBytes,
      boolean audioTruncated,
      JSONObject languageAssignment
  ) {
    ExactTranscriptText validatedTranscript = exactTranscriptText(transcript);
    ExactTranscriptText validatedNativeText = exactTranscriptText(nativeText);
    if (!validatedTranscript.accepted || !validatedNativeText.accepted) {
      if (pcmFile != null) pcmFile.delete();
      Log.e(TAG, "Rejected an oversized native realtime artifact transcript");
      return;
    }
    transcript = validatedTranscript.text;
    nativeText = validatedNativeText.text;
    // Empty text with no audio yields no artifact, but the .part file is still removed.
    if (transcript.isEmpty() && audioBytes <= 0L) {
      if (pcmFile != null) pcmFile.delete();
      return;
    }

    String artifactId = durableId("native-artifact");
    File queueRoot = queueDirectory(context);
    File wavFile = audioBytes > 0L ? new File(queueRoot, artifactId + ".wav") : null;
    try {
      JSONObject immutableLanguageAssignment = copyObject(languageAssignment);
      // A voice-lane artifact without an assignment in an assignment mode throws into the catch
      // below, so nothing is queued.
      if ("voice".equals(lane)
          && voiceModeRequiresLanguageAssignment()
          && immutableLanguageAssignment.length() == 0) {
        throw new IllegalStateException(
            "Native realtime voice artifact was missing its required immutable language assignment."
        );
      }
      if (immutableLanguageAssignment.length() > 0) {
        // Assignment-bearing evidence must be complete before anything is written.
        String assignmentError = immutableLanguageAssignmentCompletenessError(immutableLanguageAssignment);
        if (!assignmentError.isEmpty()) throw new IllegalStateException(assignmentError);
      }
      if (wavFile != null) writeWav(pcmFile, wavFile, audioBytes);
      if (pcmFile != null) pcmFile.delete();
      // Any role other than "assistant" is stored as user.
      String normalizedRole = "assistant".equals(role) ? "assistant" : "user";
      // User evidence from a non-voice lane is a prediction target. Its text is the user's own
      // speech (nativeText) when present, and its targetText is the lane output. Example:
      // transcript "B" with nativeText "A" stores text "A", targetText "B", nativeText "A". A
      // voice-lane user artifact stores its transcript as text and nativeText, with an empty
      // targetText.
      boolean predictionTarget = "user".equals(normalizedRole) && !"voice".equals(lane);
      String primaryText = predictionTarget && hasNonBlankExactText(nativeText)
          ? nativeText
          : transcript;
      // durationMs divides the byte count by 48,000 bytes per second: 72,000 bytes gives 1.5 s,
      // rounded to 1,500 ms. The uploaded flags start true for parts that do not exist, so nothing
      // is sent for them.
      JSONObject metadata = new JSONObject()
          .put("schemaVersion", 2)
          .put("artifactId", artifactId)
          .put("role", normalizedRole)
          .put("messageId", cleanId(messageId))
          .put("turnId", cleanId(turnId))
          .put("lane", cleanId(lane))
          .put("text", primaryText)
          .put("targetText", "assistant".equals(normalizedRole) || predictionTarget ? transcript : "")
          .put(
              "nativeText",
              "user".equals(normalizedRole)
                  ? (hasNonBlankExactText(nativeText) ? nativeText : primaryText)
                  : ""
          )
          .put("skillEventId", cleanId(skillEventId))
          .put("createdAt", createdAt == null || createdAt.isEmpty() ? isoNow() : createdAt)
          .put("durationMs", audioBytes <= 0L
              ? 0L
              : Math.round(audioBytes / (double) (SAMPLE_RATE * CHANNEL_COUNT * (BITS_PER_SAMPLE / 8)) * 1000d))
          .put("audioFile", wavFile == null ? "" : wavFile.getName())
          .put("audioMime", wavFile == null ? "" : "audio/wav")
          .put("audioTruncated", audioTruncated)
          .put("chunkIndex", artifactSequence++)
          .put("transcriptUploaded", transcript.isEmpty())
          .put("audioUploaded", wavFile == null)
          .put("attempts", 0)
          .put("lastError", "")
          .put("blocked", false)
          .put("artifactPersistenceDisposition", "conversation_persisted");
      // Session fields, including the session's targetLanguage, are added first. An assignment
      // then overwrites targetLanguage and marks it immutable, so later credential refreshes keep
      // it.
      copySessionFields(metadata, session);
      if (immutableLanguageAssignment.length() > 0) {
        String assignmentTurnId = cleanLogicalTurnId(
            immutableLanguageAssignment.optString("logicalTurnId", "")
        );
        String assignmentLanguage = cleanLanguage(
            immutableLanguageAssignment.optString("targetLanguage", "")
        );
        if (assignmentTurnId.isEmpty() || assignmentLanguage.isEmpty()) {
          throw new IllegalStateException("Native realtime artifact assignment was incomplete.");
        }
        // The artifact's role and message id must equal the id the assignment binds for that role;
        // for example, an assistant artifact must carry exactly the assignment's
        // assistantMessageId.
        String bindingError = languageAssignmentMessageBindingError(
            normalizedRole,
            cleanId(messageId),
            immutableLanguageAssignment
        );
        if (!bindingError.isEmpty()) throw new IllegalStateException(bindingError);
        metadata.put("logicalTurnId", assignmentTurnId)
            .put("targetLanguage", assignmentLanguage)
            .put("languageAssignment", immutableLanguageAssignment)
            .put("targetLanguageImmutable", true)
            .put("artifactPersistenceDisposition", "conversation_persisted");
      }
      File metadataFile = new File(queueRoot, artifactId + ".json");
      writeMetadata(metadataFile, metadata);
      listener.onArtifactQueued();
    } catch (Exception error) {
      if (pcmFile != null) pcmFile.delete();
      if (wavFile != null) wavFile.delete();
      Log.e(TAG, "Could not queue native realtime artifact", error);
    }
  }

  /**
   * Filter for a recent-event record. Streaming deltas and playback progress are left out, and
   * everything else, including a null event, is retained.
   */
  static boolean shouldRetainRecentEvent(JSONObject event) {
    String type = event == null ? "" : event.optString("type", "");
    return !type.endsWith(".delta")
        && !"response.output_audio.delta".equals(type)
        && !"response.audio.delta".equals(type)
        && !"session.output_audio.delta".equals(type)
        && !"ozzz.native.playback.progress".equals(type);
  }

  /**
   * Creates the directory on demand. The isDirectory check covers another caller creating it
   * between the exists and mkdirs calls.
   */
  static File queueDirectory(Context context) {
    File directory = new File(context.getNoBackupFilesDir(), DIRECTORY);
    if (!directory.exists() && !directory.mkdirs() && !directory.isDirectory()) {
      throw new IllegalStateException("Native realtime artifact directory is unavailable.");
    }
    return directory;
  }

  /**
   * Lists committed metadata files only, so .part, .tmp and .wav files are never returned, and
   * sorts them by name for a stable order. The audio name is reduced to its last path segment so
   * it always resolves inside the queue directory. Unreadable files are logged and skipped, not
   * deleted.
   */
  static synchronized List<PendingArtifact> pendingArtifacts(Context context) {
    File[] metadataFiles = queueDirectory(context).listFiles((dir, name) -> name.endsWith(".json"));
    List<PendingArtifact> pending = new ArrayList<>();
    if (metadataFiles == null) return pending;
    Arrays.sort(metadataFiles, Comparator.comparing(File::getName));
    for (File metadataFile : metadataFiles) {
      try {
        JSONObject metadata = readMetadata(metadataFile);
        String audioName = metadata.optString("audioFile", "");
        File audioFile = audioName.isEmpty()
            ? null
            : new File(queueDirectory(context), new File(audioName).getName());
        pending.add(new PendingArtifact(metadataFile, audioFile, metadata));
      } catch (Exception error) {
        Log.w(TAG, "Could not read pending native realtime artifact", error);
      }
    }
    return pending;
  }

  /**
   * Rewrites the metadata atomically under the class lock, which it shares with pendingArtifacts
   * and refreshPendingCredentials.
   */
  static synchronized void savePending(PendingArtifact artifact) throws Exception {
    writeMetadata(artifact.metadataFile, artifact.metadata);
  }

  /**
   * Deletes the audio before the metadata; failed deletions are ignored.
   */
  static synchronized void deletePending(PendingArtifact artifact) {
    if (artifact.audioFile != null) artifact.audioFile.delete();
    artifact.metadataFile.delete();
  }

  /**
   * Copies the current session credentials into the pending rows of the same conversation and
   * unblocks them for another upload attempt.
   */
  private static synchronized void refreshPendingCredentials(Context context, JSONObject session) {
    String conversationId = cleanId(session.optString("conversationId", ""));
    String visitorId = cleanId(session.optString("visitorId", ""));
    if (conversationId.isEmpty()) return;
    for (PendingArtifact pending : pendingArtifacts(context)) {
      JSONObject metadata = pending.metadata;
      // Only rows of this conversation that are not quarantined are touched; rows with another or
      // no conversation id are skipped.
      if (!conversationId.equals(metadata.optString("conversationId", ""))) continue;
      if (metadata.optBoolean("quarantined", false)
          || "quarantined".equals(metadata.optString("disposition", ""))) continue;
      String metadataVisitor = metadata.optString("visitorId", "");
      // Never accept a visitor mismatch when both identities are present.
      if (!metadataVisitor.isEmpty() && !visitorId.isEmpty()
          && !metadataVisitor.equals(visitorId)) continue;
      try {
        copySessionFields(metadata, session);
        metadata.put("blocked", false).put("lastError", "");
        savePending(pending);
      } catch (Exception error) {
        Log.w(TAG, "Could not refresh native realtime artifact credentials", error);
      }
    }
  }

  /**
   * Copies a fixed list of session keys into the artifact metadata, overwriting the values already
   * there.
   */
  private static void copySessionFields(JSONObject target, JSONObject source) throws Exception {
    for (String field : Arrays.asList(
        "appUrl",
        "cookie",
        "visitorId",
        "expectedAuthUserId",
        "nativeAssistantSurface",
        "conversationId",
        "sessionId",
        "realtimeSessionId",
        "mode",
        "targetLanguage",
        "nativeLanguage",
        "defaultMessageTranslationMode",
        "defaultUserMessageTranslationMode",
        "defaultAssistantMessageTranslationMode",
        "defaultMessageTranslationModeVersion",
        "analyticsAccessKind",
        "analyticsAccessReason",
        "analyticsSyntheticAccess",
        "analyticsTestAccess"
    )) {
      /*
       * A client identity refresh may update defaults, the session id, appUrl, and credentials, but
       * it must never replace the target language that already authored this artifact.
       */
      if ("targetLanguage".equals(field) && target.optBoolean("targetLanguageImmutable", false)) {
        continue;
      }
      target.put(field, source.opt(field));
    }
  }

  /**
   * Writes a sibling temp file, fsyncs it, then replaces the old metadata with it.
   */
  private static void writeMetadata(File target, JSONObject metadata) throws Exception {
    // The temp file is synced, then renamed over the old metadata, which replaces it in one step.
    // Only where that rename fails is the old metadata deleted first.
    File temp = new File(target.getParentFile(), target.getName() + ".tmp");
    // Overwrites any stale .tmp left by an earlier failed write.
    try (FileOutputStream output = new FileOutputStream(temp, false)) {
      output.write(metadata.toString().getBytes(StandardCharsets.UTF_8));
      output.flush();
      output.getFD().sync();
    }
    if (temp.renameTo(target)) return;
    if (target.exists() && !target.delete()) {
      throw new IllegalStateException("Could not replace native realtime artifact metadata.");
    }
    if (!temp.renameTo(target)) {
      throw new IllegalStateException("Could not commit native realtime artifact metadata.");
    }
  }

  /**
   * Reads the whole file as UTF-8 and parses it. A malformed file throws, and pendingArtifacts
   * then logs and skips it.
   */
  private static JSONObject readMetadata(File file) throws Exception {
    try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int read; (read = input.read(buffer)) >= 0;) {
        if (read > 0) output.write(buffer, 0, read);
      }
      return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
    }
  }

  /**
   * Writes the 44-byte header for exactly expectedBytes, then copies that many bytes from the PCM
   * file. Extra bytes in the file are ignored, and a file shorter than expected throws so that the
   * caller deletes the partial WAV.
   */
  private static void writeWav(File pcmFile, File wavFile, long expectedBytes) throws Exception {
    if (pcmFile == null || !pcmFile.isFile() || expectedBytes <= 0L) {
      throw new IllegalStateException("Native realtime PCM audio is unavailable.");
    }
    try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(pcmFile));
         BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(wavFile, false))) {
      output.write(wavHeader(expectedBytes, SAMPLE_RATE, CHANNEL_COUNT, BITS_PER_SAMPLE));
      byte[] buffer = new byte[16 * 1024];
      long remaining = expectedBytes;
      while (remaining > 0) {
        int requested = (int) Math.min(buffer.length, remaining);
        int read = input.read(buffer, 0, requested);
        if (read < 0) break;
        output.write(buffer, 0, read);
        remaining -= read;
      }
      output.flush();
      if (remaining != 0) {
        throw new IllegalStateException("Native realtime PCM audio was incomplete.");
      }
    }
  }

  /**
   * Builds a 44-byte little-endian PCM WAV header, with the data size clamped to a fixed range.
   * Example for 48,000 data bytes at 24,000 Hz, mono, 16-bit: RIFF size 36 + 48,000 = 48,036, byte
   * rate 48,000, block align 2, data size 48,000.
   */
  static byte[] wavHeader(long dataBytes, int sampleRate, int channelCount, int bitsPerSample) {
    long boundedDataBytes = Math.max(0L, Math.min(4_294_967_259L, dataBytes));
    long byteRate = sampleRate * (long) channelCount * bitsPerSample / 8L;
    int blockAlign = channelCount * bitsPerSample / 8;
    byte[] header = new byte[44];
    writeAscii(header, 0, "RIFF");
    writeLittleEndian(header, 4, 36L + boundedDataBytes, 4);
    writeAscii(header, 8, "WAVE");
    writeAscii(header, 12, "fmt ");
    // The fmt chunk has size 16 and audio format 1, which is integer PCM.
    writeLittleEndian(header, 16, 16L, 4);
    writeLittleEndian(header, 20, 1L, 2);
    writeLittleEndian(header, 22, channelCount, 2);
    writeLittleEndian(header, 24, sampleRate, 4);
    writeLittleEndian(header, 28, byteRate, 4);
    writeLittleEndian(header, 32, blockAlign, 2);
    writeLittleEndian(header, 34, bitsPerSample, 2);
    writeAscii(header, 36, "data");
    writeLittleEndian(header, 40, boundedDataBytes, 4);
    return header;
  }

  private static void writeAscii(byte[] target, int offset, String value) {
    byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
    System.arraycopy(bytes, 0, target, offset, bytes.length);
  }

  /**
   * Writes the low length bytes of value, least significant first. Example: 48,036 with length 4
   * gives 0xA4, 0xBB, 0x00, 0x00.
   */
  private static void writeLittleEndian(byte[] target, int offset, long value, int length) {
    for (int index = 0; index < length; index++) {
      target[offset + index] = (byte) ((value >> (index * 8)) & 0xffL);
    }
  }

  /**
   * Runs only from the constructor. Leftovers older than 24 hours by modification time are
   * deleted, and newer ones are left alone.
   */
  private static void cleanupStaleParts(File directory) {
    File[] parts = directory.listFiles((dir, name) -> name.endsWith(".part") || name.endsWith(".tmp"));
    if (parts == null) return;
    long thresholdMs = System.currentTimeMillis() - STALE_PART_MS;
    for (File part : parts) {
      if (part.lastModified() < thresholdMs) part.delete();
    }
  }

  /**
   * The prefix matches also admit audio transcript events such as
   * response.output_audio_transcript.delta, which observeVoiceEvent handles.
   */
  private static boolean isVoiceResponseEvent(String type) {
    return type.startsWith("response.output_audio")
        || type.startsWith("response.audio")
        || "response.done".equals(type)
        || "response.cancelled".equals(type)
        || "response.canceled".equals(type)
        || "response.failed".equals(type);
  }

  /**
   * Only a response object with status "completed" counts; a missing response object counts as not
   * completed.
   */
  private static boolean responseCompletedSuccessfully(JSONObject event) {
    JSONObject response = event == null ? null : event.optJSONObject("response");
    return response != null && "completed".equals(response.optString("status", ""));
  }

  private static boolean isSessionOutputType(String type) {
    return type.startsWith("session.output_audio") || type.startsWith("session.output_transcript");
  }

  /**
   * Checks response_id, then responseId, then response.id, cleaning each; the result is empty when
   * none is present.
   */
  private static String responseId(JSONObject event) {
    String eventId = cleanId(event.optString("response_id", event.optString("responseId", "")));
    if (!eventId.isEmpty()) return eventId;
    JSONObject response = event.optJSONObject("response");
    return response == null ? "" : cleanId(response.optString("id", ""));
  }

  /**
   * Takes the first present of logicalTurnId, turnId and ozzz_turn_id, then the nested assignment,
   * then response.metadata.
   */
  private static String logicalTurnId(JSONObject event) {
    String direct = cleanLogicalTurnId(
        event.optString("logicalTurnId", event.optString("turnId", event.optString("ozzz_turn_id", "")))
    );
    if (!direct.isEmpty()) return direct;
    JSONObject assignment = event.optJSONObject("languageAssignment");
    if (assignment != null) {
      String assignmentTurnId = cleanLogicalTurnId(assignment.optString("logicalTurnId", ""));
      if (!assignmentTurnId.isEmpty()) return assignmentTurnId;
    }
    JSONObject response = event.optJSONObject("response");
    JSONObject metadata = response == null ? null : response.optJSONObject("metadata");
    return metadata == null ? "" : cleanLogicalTurnId(metadata.optString("ozzz_logical_turn_id", ""));
  }

  /**
   * Joins an assignment's identity fields, including its policy and property codes, into one
   * string, and two assignments count as the same when their strings are equal. Message ids are
   * left out and are checked by mergeLanguageAssignmentMessageBindings. A null assignment gives an
   * empty string, which never equals the fingerprint of an object.
   */
  private static String languageAssignmentFingerprint(JSONObject assignment) {
    if (assignment == null) return "";
    return assignment.optInt("version", 0) + "|"
        + assignment.optString("conversationId", "") + "|"
        + assignment.optString("logicalTurnId", "") + "|"
        + assignment.optString("targetLanguage", "") + "|"
        + assignment.optString("source", "") + "|"
        + assignment.optInt("policyRevision", 0) + "|"
        + assignment.optInt("propertiesRevision", 0) + "|"
        + assignment.optString("rotationMode", "") + "|"
        + assignment.opt("cycle") + "|"
        + assignment.opt("position") + "|"
        + assignment.optString("assignmentOrigin", "") + "|"
        + assignment.optString("artifactPersistenceDisposition", "") + "|"
        + assignment.optString("createdAt", "") + "|"
        + assignment.optString("scheduledCountJobId", "") + "|"
        + assignment.optString("scheduledCountSegmentId", "") + "|"
        + languageAssignmentPolicyFingerprint(assignment) + "|"
        + languageAssignmentPropertyCodesFingerprint(assignment);
  }

  private static String languageAssignmentPolicyFingerprint(JSONObject assignment) {
    JSONObject policy = assignment == null ? null : assignment.optJSONObject("policy");
    if (policy == null) return "";
    return policy.optInt("version", 0) + ":"
        + policy.optString("kind", "") + ":"
        + policy.optString("languageCode", "") + ":"
        + policy.optString("rotationMode", "");
  }

  /**
   * Joins the codes in array order with a control character as separator, so the same codes in
   * another order give a different fingerprint.
   */
  private static String languageAssignmentPropertyCodesFingerprint(JSONObject assignment) {
    JSONArray codes = assignment == null ? null : assignment.optJSONArray("propertyLanguageCodes");
    if (codes == null) return "";
    StringBuilder out = new StringBuilder();
    for (int index = 0; index < codes.length(); index++) {
      if (index > 0) out.append('\u001f');
      out.append(codes.optString(index, ""));
    }
    return out.toString();
  }

  private static boolean playbackOnlyLanguageAssignment(JSONObject assignment) {
    /*
     * A corrupt, partially truncated, or future assignment must fail closed: neither a playback-only
     * artifact nor a language assignment may become persisted evidence unless its origin and
     * artifact disposition agree exactly.
     */
    return assignment != null
        && playbackOnlyLanguageAssignmentOrigin(assignment.optString("assignmentOrigin", ""))
        && "playback_only".equals(
            assignment.optString("artifactPersistenceDisposition", "")
        );
  }

  /**
   * The two assignment origins whose outputs finalizeOutput deletes instead of queuing.
   */
  private static boolean playbackOnlyLanguageAssignmentOrigin(String assignmentOrigin) {
    return "scheduled_count_segment".equals(assignmentOrigin)
        || "radio_warmup_welcome".equals(assignmentOrigin);
  }

  /**
   * Returns an empty string when the assignment is complete, otherwise a message for the first
   * rule that fails. The checks run in order: core fields and types, policy, at least one message
   * id, presence of the rotationMode, cycle and position keys (null allowed), source-specific
   * snapshot rules, then provenance.
   */
  static String immutableLanguageAssignmentCompletenessError(JSONObject assignment) {
    if (assignment == null) return "Native realtime language assignment was missing.";
    String logicalTurnId = cleanLogicalTurnId(assignment.optString("logicalTurnId", ""));
    String targetLanguage = cleanLanguage(assignment.optString("targetLanguage", ""));
    String assignmentConversationId = cleanLogicalTurnId(
        assignment.optString("conversationId", "")
    );
    JSONObject policy = assignment.optJSONObject("policy");
    JSONArray propertyCodes = assignment.optJSONArray("propertyLanguageCodes");
    String assignmentSource = cleanId(assignment.optString("source", ""));
    if (assignment.optInt("version", 0) != 1 || logicalTurnId.isEmpty() || targetLanguage.isEmpty()
        || assignmentConversationId.isEmpty()
        || !validAssignmentCreatedAt(assignment.optString("createdAt", ""))
        || policy == null || policy.optInt("version", 0) != 1
        || propertyCodes == null
        || !exactNonNegativeIntegerField(assignment, "policyRevision")
        || !exactNonNegativeIntegerField(assignment, "propertiesRevision")
        || !validAssignmentPropertyCodes(propertyCodes)
        || !("single".equals(assignmentSource) || "properties".equals(assignmentSource)
          || "fallback".equals(assignmentSource))) {
      return "Native realtime language assignment was incomplete.";
    }
    String policyKind = policy.optString("kind", "");
    if (!validAssignmentPolicy(policy)) {
      return "Native realtime language assignment policy was invalid.";
    }
    String assignmentUserMessageId = cleanId(assignment.optString("userMessageId", ""));
    String assignmentAssistantMessageId = cleanId(
        assignment.optString("assistantMessageId", "")
    );
    if (assignmentUserMessageId.isEmpty() && assignmentAssistantMessageId.isEmpty()) {
      return "Native realtime language assignment omitted both message bindings.";
    }

    String rotationMode = assignment.isNull("rotationMode")
        ? ""
        : cleanId(assignment.optString("rotationMode", ""));
    boolean explicitRotationSnapshot = assignment.has("rotationMode")
        && assignment.has("cycle")
        && assignment.has("position");
    if (!explicitRotationSnapshot) {
      return "Native realtime language assignment omitted its rotation snapshot.";
    }
    // A single-language snapshot needs a single policy naming the same language, ignoring case,
    // and all three rotation keys set explicitly to null.
    if ("single".equals(assignmentSource)) {
      if (!"single".equals(policyKind)
          || !targetLanguage.equalsIgnoreCase(cleanLanguage(policy.optString("languageCode", "")))
          || !assignment.isNull("rotationMode") || !assignment.isNull("cycle")
          || !assignment.isNull("position")) {
        return "Native realtime single-language assignment snapshot was invalid.";
      }
    } else if ("properties".equals(assignmentSource)) {
      // Example: codes ["de","fr"], target "fr", propertiesRevision 3, rotationMode and policy
      // rotation "ordered", cycle 0 and position 1 pass; position 2 fails because it is not below
      // the number of codes.
      String policyRotationMode = cleanId(policy.optString("rotationMode", ""));
      if (!"properties".equals(policyKind) || propertyCodes.length() == 0
          || !propertyCodesContainLanguage(propertyCodes, targetLanguage)
          || assignment.optInt("propertiesRevision", 0) <= 0
          || !policyRotationMode.equals(rotationMode)
          || !("ordered".equals(rotationMode) || "shuffle".equals(rotationMode))
          || !exactNullableNonNegativeIntegerField(assignment, "cycle", false)
          || !exactNullableNonNegativeIntegerField(assignment, "position", false)
          || assignment.optInt("position", -1) >= propertyCodes.length()) {
        return "Native realtime Properties assignment snapshot was invalid.";
      }
    } else if (!"properties".equals(policyKind) || propertyCodes.length() != 0
        || !assignment.isNull("rotationMode") || !assignment.isNull("cycle")
        || !assignment.isNull("position")) {
      // Reached for the "fallback" source, which needs a properties policy, no codes and null
      // rotation keys.
      return "Native realtime fallback assignment snapshot was invalid.";
    }

    String declaredDisposition = cleanId(
        assignment.optString("artifactPersistenceDisposition", "")
    );
    boolean playbackOnlyOrigin =
        playbackOnlyLanguageAssignmentOrigin(assignment.optString("assignmentOrigin", ""));
    boolean playbackOnly = playbackOnlyLanguageAssignment(assignment);
    // Origin and disposition must agree. A playback origin with a conversation_persisted
    // disposition fails, and so does a playback_only disposition with any other origin.
    if (playbackOnlyOrigin != playbackOnly
        || "playback_only".equals(declaredDisposition) && !playbackOnly) {
      return "Native realtime playback assignment provenance was invalid.";
    }
    if (playbackOnly) {
      if (!"single".equals(assignmentSource) || !"single".equals(policyKind)
          || assignmentAssistantMessageId.isEmpty()) {
        return "Playback-only realtime assignment was incomplete.";
      }
    } else if (!"conversation_persisted".equals(declaredDisposition)) {
      return "Native realtime conversation assignment did not declare persisted authority.";
    }
    return "";
  }

  /**
   * Only real JSON strings count; a number or null under the key is treated as absent.
   */
  private static boolean hasExactStringField(JSONObject event, String field) {
    return event != null && event.opt(field) instanceof String;
  }

  private static String exactStringField(JSONObject event, String field) {
    Object value = event == null ? null : event.opt(field);
    return value instanceof String string ? string : "";
  }

  private static String eventText(JSONObject event) {
    // Prefer `transcript`, then `delta`, then `text`; they are never concatenated.
    return hasExactStringField(event, "transcript")
        ? exactStringField(event, "transcript")
        : (hasExactStringField(event, "delta")
            ? exactStringField(event, "delta")
            : exactStringField(event, "text"));
  }

  private static boolean eventHasText(JSONObject event) {
    return hasExactStringField(event, "transcript")
        || hasExactStringField(event, "delta")
        || hasExactStringField(event, "text");
  }

  /**
   * Recovers the final assistant text from response.done. Without a response object or output
   * array it uses the event's own text fields. Otherwise it joins the transcript, or else the
   * text, of every content part in order under the length cap; an overflow returns not accepted
   * with the text so far. If no part has text, it falls back to the top-level fields.
   */
  private static ExactTranscriptText textFromResponseDone(JSONObject event) {
    JSONObject response = event.optJSONObject("response");
    if (response == null) {
      ExactTranscriptText transcript = exactTranscriptText(eventText(event));
      return new ExactTranscriptText(
          transcript.accepted,
          eventHasText(event),
          transcript.text
      );
    }
    JSONArray output = response.optJSONArray("output");
    if (output == null) {
      ExactTranscriptText transcript = exactTranscriptText(eventText(event));
      return new ExactTranscriptText(
          transcript.accepted,
          eventHasText(event),
          transcript.text
      );
    }
    ExactTranscriptText result = new ExactTranscriptText(true, false, "");
    for (int index = 0; index < output.length(); index++) {
      JSONObject message = output.optJSONObject(index);
      if (message == null) continue;
      JSONArray content = message.optJSONArray("content");
      if (content == null) continue;
      for (int part = 0; part < content.length(); part++) {
        JSONObject contentPart = content.optJSONObject(part);
        if (contentPart == null) continue;
        String field = hasExactStringField(contentPart, "transcript")
            ? "transcript"
            : (hasExactStringField(contentPart, "text") ? "text" : "");
        if (field.isEmpty()) continue;
        ExactTranscriptText next = appendExactTranscriptText(
            result.text,
            exactStringField(contentPart, field)
        );
        if (!next.accepted) return new ExactTranscriptText(false, true, result.text);
        result = new ExactTranscriptText(true, true, next.text);
      }
    }
    if (result.present) return result;
    ExactTranscriptText fallback = exactTranscriptText(eventText(event));
    return new ExactTranscriptText(fallback.accepted, eventHasText(event), fallback.text);
  }

  /**
   * Accepts text up to MAX_TEXT_LENGTH characters; null reads as empty text that is still present.
   */
  static ExactTranscriptText exactTranscriptText(String value) {
    String text = value == null ? "" : value;
    return new ExactTranscriptText(text.length() <= MAX_TEXT_LENGTH, true, text);
  }

  /**
   * Compares against the room left instead of adding lengths. Example: 7,990 + 20 exceeds 8,000,
   * so the result is rejected and keeps the 7,990-character text unchanged.
   */
  static ExactTranscriptText appendExactTranscriptText(String current, String delta) {
    String left = current == null ? "" : current;
    String right = delta == null ? "" : delta;
    if (left.length() > MAX_TEXT_LENGTH || right.length() > MAX_TEXT_LENGTH - left.length()) {
      return new ExactTranscriptText(false, true, left);
    }
    return new ExactTranscriptText(true, true, left + right);
  }

  /**
   * Once rejected, the output ignores further deltas; only a final transcript can clear the flag.
   */
  private static void appendOutputTranscriptDelta(ActiveOutput output, String delta) {
    if (output.transcriptRejected) return;
    ExactTranscriptText appended = appendExactTranscriptText(output.transcript, delta);
    if (appended.accepted) output.transcript = appended.text;
    else output.transcriptRejected = true;
  }

  /**
   * A final transcript replaces the accumulated deltas and is marked observed even when it is
   * rejected.
   */
  private static void applyOutputTranscriptFinal(ActiveOutput output, String transcript) {
    ExactTranscriptText validated = exactTranscriptText(transcript);
    output.transcriptFinalObserved = true;
    if (validated.accepted) {
      output.transcript = validated.text;
      output.transcriptRejected = false;
    } else {
      output.transcriptRejected = true;
    }
  }

  /**
   * Whitespace-only text counts as blank.
   */
  private static boolean hasNonBlankExactText(String text) {
    return text != null && !text.trim().isEmpty();
  }

  /**
   * Message ids are immutable once set: two different non-empty ids throw, and ids missing from
   * source are copied in from target. Only source is modified, and null on either side does
   * nothing.
   */
  private static void mergeLanguageAssignmentMessageBindings(JSONObject target, JSONObject source)
      throws Exception {
    if (target == null || source == null) return;
    for (String field : Arrays.asList("userMessageId", "assistantMessageId")) {
      String targetId = cleanId(target.optString(field, ""));
      String sourceId = cleanId(source.optString(field, ""));
      if (!targetId.isEmpty() && !sourceId.isEmpty() && !targetId.equals(sourceId)) {
        throw new IllegalStateException(
            "Native realtime language assignment changed an immutable message binding."
        );
      }
      if (sourceId.isEmpty() && !targetId.isEmpty()) source.put(field, targetId);
    }
  }

  /**
   * Returns empty when the cleaned message id equals the id the assignment binds for the role; an
   * empty id on either side is also an error.
   */
  static String languageAssignmentMessageBindingError(
      String role,
      String messageId,
      JSONObject assignment
  ) {
    String normalizedRole = "assistant".equals(role) ? "assistant" : "user";
    String cleanMessageId = cleanId(messageId);
    String boundMessageId = cleanId(assignment == null
        ? ""
        : assignment.optString(
          "assistant".equals(normalizedRole) ? "assistantMessageId" : "userMessageId",
          ""
        ));
    return !cleanMessageId.isEmpty() && !boundMessageId.isEmpty()
        && cleanMessageId.equals(boundMessageId)
        ? ""
        : "Native realtime artifact role and message do not match the immutable language assignment.";
  }

  /**
   * Accepts an ISO-8601 instant of at most 80 characters that lies after the epoch; the epoch
   * itself and unparseable text fail.
   */
  private static boolean validAssignmentCreatedAt(String value) {
    String text = value == null ? "" : value.trim();
    if (text.isEmpty() || text.length() > 80) return false;
    try {
      return Instant.parse(text).toEpochMilli() > 0L;
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Accepts only JSON numbers that are finite, non-negative and whole, up to a fixed maximum given
   * as raw double bits. 3 and 3.0 pass, while 2.5, -1 and the string "3" fail.
   */
  private static boolean exactNonNegativeIntegerField(JSONObject source, String field) {
    if (source == null || !source.has(field) || source.isNull(field)) return false;
    Object raw = source.opt(field);
    if (!(raw instanceof Number number)) return false;
    double value = number.doubleValue();
    return Double.isFinite(value) && value >= 0d
        && Math.rint(value) == value && value <= Double.longBitsToDouble(0x433fffffffffffffL);
  }

  /**
   * An absent key always fails, and an explicit null passes only when allowNull is set.
   */
  private static boolean exactNullableNonNegativeIntegerField(
      JSONObject source,
      String field,
      boolean allowNull
  ) {
    if (source == null || !source.has(field)) return false;
    if (source.isNull(field)) return allowNull;
    return exactNonNegativeIntegerField(source, field);
  }

  /**
   * A single policy needs a non-empty language code; any other policy must be of the properties
   * kind with ordered or shuffle rotation.
   */
  private static boolean validAssignmentPolicy(JSONObject policy) {
    if (policy == null || policy.optInt("version", 0) != 1) return false;
    String kind = policy.optString("kind", "");
    if ("single".equals(kind)) {
      return !cleanLanguage(policy.optString("languageCode", "")).isEmpty();
    }
    String rotationMode = cleanId(policy.optString("rotationMode", ""));
    return "properties".equals(kind)
        && ("ordered".equals(rotationMode) || "shuffle".equals(rotationMode));
  }

  /**
   * Every entry must be a string that is still non-empty after cleaning, and codes must be unique
   * ignoring case. ["en","EN"] fails, as does ["en",5], while an empty array passes.
   */
  private static boolean validAssignmentPropertyCodes(JSONArray codes) {
    Set<String> duplicateGuard = new HashSet<>();
    for (int index = 0; index < codes.length(); index++) {
      Object raw = codes.opt(index);
      if (!(raw instanceof String rawCode)) return false;
      String code = cleanLanguage(rawCode);
      String folded = code.toLowerCase(Locale.ROOT);
      if (code.isEmpty() || !duplicateGuard.add(folded)) return false;
    }
    return true;
  }

  private static boolean propertyCodesContainLanguage(JSONArray codes, String language) {
    for (int index = 0; index < codes.length(); index++) {
      if (language.equalsIgnoreCase(cleanLanguage(codes.optString(index, "")))) return true;
    }
    return false;
  }

  /**
   * Stores a copy, then trims. Putting an existing key again keeps its original place in the
   * eviction order.
   */
  private void putBoundedTurnAssignment(String logicalTurnId, JSONObject assignment) {
    turnLanguageAssignments.put(logicalTurnId, copyObject(assignment));
    trimAssignmentHistory(turnLanguageAssignments, true, logicalTurnId);
  }

  private void putBoundedResponseAssignment(String responseId, JSONObject assignment) {
    responseLanguageAssignments.put(responseId, copyObject(assignment));
    trimAssignmentHistory(responseLanguageAssignments, false, responseId);
  }

  /**
   * While the map holds more than 256 entries, evicts the oldest entry that is neither the key
   * just stored nor still in use. If every other entry is in use, the new entry is removed again
   * and the method throws, so the bound is never exceeded.
   */
  private void trimAssignmentHistory(
      LinkedHashMap<String, JSONObject> assignments,
      boolean logicalTurnHistory,
      String protectedKey
  ) {
    while (assignments.size() > MAX_LANGUAGE_ASSIGNMENTS) {
      String eviction = null;
      for (String candidate : assignments.keySet()) {
        if (candidate.equals(protectedKey)) continue;
        boolean active = logicalTurnHistory
            ? turnAssignmentActive(candidate)
            : responseAssignmentActive(candidate);
        if (!active) {
          eviction = candidate;
          break;
        }
      }
      if (eviction == null) {
        assignments.remove(protectedKey);
        throw new IllegalStateException(
            "Native realtime language assignment history exhausted its active-entry bound."
        );
      }
      assignments.remove(eviction);
    }
  }

  /**
   * A turn assignment is in use while it belongs to the active turn or while any open voice output
   * references its turn.
   */
  private boolean turnAssignmentActive(String logicalTurnId) {
    if (activeTurnLanguageAssignment != null
        && logicalTurnId.equals(cleanLogicalTurnId(
          activeTurnLanguageAssignment.optString("logicalTurnId", "")
        ))) {
      return true;
    }
    for (ActiveOutput output : voiceOutputs.values()) {
      if (logicalTurnId.equals(output.logicalTurnId)) return true;
    }
    return false;
  }

  /**
   * A response binding is in use while its response has an open voice output; the key format
   * matches voiceOutput.
   */
  private boolean responseAssignmentActive(String responseId) {
    return voiceOutputs.containsKey("voice:" + responseId);
  }

  private void forgetResponseAssignment(String responseId) {
    if (responseId != null && !responseId.isEmpty()) responseLanguageAssignments.remove(responseId);
  }

  /**
   * Size probes for tests, taken under the instance lock.
   */
  synchronized int turnLanguageAssignmentCountForTest() {
    return turnLanguageAssignments.size();
  }

  synchronized int responseLanguageAssignmentCountForTest() {
    return responseLanguageAssignments.size();
  }

  /**
   * Removes every character other than letters, digits, colon, dot, underscore and hyphen, then
   * cuts the result to 180 characters: "resp 12/ab" becomes "resp12ab".
   */
  private static String cleanId(String raw) {
    String clean = raw == null ? "" : raw.replaceAll("[^a-zA-Z0-9:._-]", "");
    return clean.length() > 180 ? clean.substring(0, 180) : clean;
  }

  /**
   * Same character set, with a longer 260-character limit for logical turn and conversation ids.
   */
  private static String cleanLogicalTurnId(String raw) {
    String clean = raw == null ? "" : raw.replaceAll("[^a-zA-Z0-9:._-]", "");
    return clean.length() > 260 ? clean.substring(0, 260) : clean;
  }

  /**
   * Language codes also lose the colon and are cut to 80 characters.
   */
  private static String cleanLanguage(String raw) {
    String clean = raw == null ? "" : raw.replaceAll("[^a-zA-Z0-9._-]", "");
    return clean.length() > 80 ? clean.substring(0, 80) : clean;
  }

  /**
   * Joins the prefix, the current millis in base 36 and a random UUID; the UUID keeps ids distinct
   * even within one millisecond.
   */
  private static String durableId(String prefix) {
    return prefix + "-" + Long.toString(System.currentTimeMillis(), 36) + "-" + UUID.randomUUID();
  }

  /**
   * Creates a new formatter per call because SimpleDateFormat is not thread-safe; the output is
   * UTC with millisecond precision.
   */
  private static String isoNow() {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }

  /**
   * Deep-copies through a string round trip, so later changes to either object never reach the
   * other; null or unparseable input gives an empty object.
   */
  private static JSONObject copyObject(JSONObject source) {
    try {
      return new JSONObject(source == null ? "{}" : source.toString());
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

  /**
   * One committed artifact as the uploader sees it. The metadata object is mutable and is written
   * back with savePending.
   */
  static final class PendingArtifact {
    final File metadataFile;
    final File audioFile;
    final JSONObject metadata;

    PendingArtifact(File metadataFile, File audioFile, JSONObject metadata) {
      this.metadataFile = metadataFile;
      this.audioFile = audioFile;
      this.metadata = metadata;
    }
  }

  /**
   * Mutable state of one response or session lane until it is finalized or discarded. The
   * assignment is copied at construction and logicalTurnId and targetLanguage are derived from it,
   * so they stay fixed for the output's whole life.
   */
  private static final class ActiveOutput {
    final String key;
    final String lane;
    final String role;
    final String messageId;
    final String turnId;
    final String skillEventId;
    final String createdAt;
    final String responseId;
    final JSONObject languageAssignment;
    final String logicalTurnId;
    final String targetLanguage;
    final File pcmFile;

    String transcript = "";
    boolean transcriptRejected;
    boolean transcriptFinalObserved;
    String nativeText = "";
    long audioBytes;
    boolean truncated;
    /**
     * Null until the first audio write, and null again after closeOutput.
     */
    OutputStream pcmOutput;
    /**
     * completionToken identifies the latest posted settle callback, and completionRequested allows
     * finalization. terminalCompleted records a successful response.done and decides whether a
     * superseding turn discards the output or lets it settle.
     */
    int completionToken;
    boolean completionRequested;
    boolean terminalCompleted;

    ActiveOutput(
        String key,
        String lane,
        String role,
        String messageId,
        String turnId,
        String skillEventId,
        String createdAt,
        String responseId,
        JSONObject languageAssignment,
        File pcmFile
    ) {
      this.key = key;
      this.lane = lane;
      this.role = role;
      this.messageId = messageId;
      this.turnId = turnId;
      this.skillEventId = skillEventId;
      this.createdAt = createdAt;
      this.responseId = cleanId(responseId);
      this.languageAssignment = copyObject(languageAssignment);
      this.logicalTurnId = cleanLogicalTurnId(
          this.languageAssignment.optString("logicalTurnId", "")
      );
      this.targetLanguage = cleanLanguage(
          this.languageAssignment.optString("targetLanguage", "")
      );
      this.pcmFile = pcmFile;
    }
  }

  /**
   * Result of a length check: accepted is false when the text overflowed, present says whether a
   * text field existed, and text is never null.
   */
  static final class ExactTranscriptText {
    final boolean accepted;
    final boolean present;
    final String text;

    ExactTranscriptText(boolean accepted, boolean present, String text) {
      this.accepted = accepted;
      this.present = present;
      this.text = text == null ? "" : text;
    }
  }
}

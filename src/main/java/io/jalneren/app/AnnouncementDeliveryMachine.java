/*
 * Maps a (state, event) pair to the next state plus an ordered list of effects for the caller to
 * run, and stores nothing itself, so the caller must keep the returned state and pass it back on
 * the next event. The main path runs IDLE, PENDING_GATE, PROMPTING, WAITING_FOR_RESPONSE,
 * ANNOUNCING, ANNOUNCED, ACKNOWLEDGED. A response timeout loops back to PENDING_GATE for another
 * prompt.
 */
package io.jalneren.app;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Pure contract for the local state machine driving ambient voice-note
 * announcements: wait for a match, prompt for presence, wait for a response,
 * deliver the note once presence is confirmed, and then advance to an
 * acknowledgment state. No Android or clock dependency lives in the
 * transition table.
 */
final class AnnouncementDeliveryMachine {
    enum State {
        IDLE,
        PENDING_GATE,
        PROMPTING,
        WAITING_FOR_RESPONSE,
        ANNOUNCING,
        ANNOUNCED,
        ACKNOWLEDGED
    }

    enum Event {
        MATCHED,
        PRESENCE_OPPORTUNITY,
        PROMPT_FINISHED,
        PRESENCE_CONFIRMED,
        RESPONSE_TIMEOUT,
        ANNOUNCEMENT_FINISHED,
        ACKNOWLEDGE
    }

    enum Effect {
        SPEAK_PRESENCE_PROMPT,
        OPEN_MICROPHONE,
        CLOSE_MICROPHONE,
        START_RESPONSE_TIMEOUT,
        CANCEL_RESPONSE_TIMEOUT,
        SPEAK_ANNOUNCEMENT,
        SCHEDULE_RETRY,
        MARK_ANNOUNCED,
        MARK_ACKNOWLEDGED
    }

    static final class Transition {
        final State state;
        final List<Effect> effects;

        Transition(State state, Effect... effects) {
            this.state = state;
            // Arrays.asList gives a fixed-size list backed by the varargs array, so callers cannot
            // add or remove effects.
            this.effects = effects.length == 0
                    ? Collections.<Effect>emptyList()
                    : Arrays.asList(effects);
        }
    }

    /**
     * Any pair not matched below returns the same state with no effects, so a late or duplicate
     * event, such as ACKNOWLEDGE while ANNOUNCING, changes nothing.
     */
    Transition transition(State state, Event event) {
        if (state == State.IDLE && event == Event.MATCHED) {
            return new Transition(State.PENDING_GATE);
        }
        if (state == State.PENDING_GATE && event == Event.PRESENCE_OPPORTUNITY) {
            return new Transition(State.PROMPTING, Effect.SPEAK_PRESENCE_PROMPT);
        }
        if (state == State.PROMPTING && event == Event.PROMPT_FINISHED) {
            return new Transition(State.WAITING_FOR_RESPONSE,
                    Effect.OPEN_MICROPHONE,
                    Effect.START_RESPONSE_TIMEOUT);
        }
        // Presence confirmation is accepted in every active presence-gate state.
        if ((state == State.PENDING_GATE
                || state == State.PROMPTING
                || state == State.WAITING_FOR_RESPONSE)
                && event == Event.PRESENCE_CONFIRMED) {
            // The microphone close and timeout cancel are emitted even from PENDING_GATE or
            // PROMPTING, where neither was started, and come before SPEAK_ANNOUNCEMENT.
            return new Transition(State.ANNOUNCING,
                    Effect.CLOSE_MICROPHONE,
                    Effect.CANCEL_RESPONSE_TIMEOUT,
                    Effect.SPEAK_ANNOUNCEMENT);
        }
        if (state == State.WAITING_FOR_RESPONSE && event == Event.RESPONSE_TIMEOUT) {
            // Going back to PENDING_GATE means the next PRESENCE_OPPORTUNITY speaks the prompt
            // again.
            return new Transition(State.PENDING_GATE,
                    Effect.CLOSE_MICROPHONE,
                    Effect.SCHEDULE_RETRY);
        }
        if (state == State.ANNOUNCING && event == Event.ANNOUNCEMENT_FINISHED) {
            return new Transition(State.ANNOUNCED,
                    Effect.MARK_ANNOUNCED);
        }
        if (state == State.ANNOUNCED && event == Event.ACKNOWLEDGE) {
            return new Transition(State.ACKNOWLEDGED,
                    Effect.MARK_ACKNOWLEDGED);
        }
        // ACKNOWLEDGED has no outgoing rule, so every event leaves it unchanged.
        return new Transition(state);
    }
}

/*
 * Receives the acknowledge and replay button broadcasts for an announced expectation, updates the
 * expectation store, and on success removes the acknowledgement notification; a replay also asks
 * the announcement service to deliver again.
 */
package io.jalneren.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles the acknowledge and replay buttons of expected-notification announcements. */
public final class NotificationExpectationActionReceiver extends BroadcastReceiver {
    static final String ACTION_REPLAY = "io.jalneren.app.action.REPLAY_EXPECTED_NOTIFICATION";
    static final String ACTION_ACKNOWLEDGE = "io.jalneren.app.action.ACKNOWLEDGE_EXPECTED_NOTIFICATION";
    static final String EXTRA_EXPECTATION_ID = "expectationId";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String id = intent.getStringExtra(EXTRA_EXPECTATION_ID);
        // A missing id becomes empty and is still passed to the store, which decides the outcome
        // for it.
        if (id == null) id = "";
        if (ACTION_ACKNOWLEDGE.equals(intent.getAction())) {
            String outcome = NotificationExpectationStore.get(context)
                    .acknowledge(id, "notification_action");
            // Any other outcome leaves the acknowledgement notification in place.
            if ("acknowledged".equals(outcome)) {
                AnnouncementSessionService.dismissAcknowledgement(context, id);
            }
            return;
        }
        if (ACTION_REPLAY.equals(intent.getAction())) {
            String outcome = NotificationExpectationStore.get(context)
                    .requeueModeledAnnouncement(id, "notification_replay_action");
            // An already pending announcement is handled like a fresh requeue; intents with any
            // other action fall through and do nothing.
            if ("requeued".equals(outcome) || "already_pending".equals(outcome)) {
                AnnouncementSessionService.dismissAcknowledgement(context, id);
                AnnouncementSessionService.requestDelivery(context, true);
            }
        }
    }
}

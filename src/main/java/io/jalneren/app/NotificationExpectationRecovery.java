/*
 * Restores the waiting notification path for the next pending expectation after a boot or
 * package-replacement broadcast. recover() takes the next pending match from
 * NotificationExpectationStore and asks for a notification-listener rebind. Then, if notifications
 * are allowed, it posts the user-action fallback through AnnouncementSessionService. Each outcome
 * is recorded as a native event against that expectation's id.
 */
package io.jalneren.app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Recovery has one explicit target: the pending update's restored notification path. */
final class NotificationExpectationRecovery {

    private static final String TAG = "OzzzExpectationRecovery";

    private NotificationExpectationRecovery() {}

    /**
     * Only boot completion and replacement of this app's package start recovery.
     */
    static boolean isRecoveryAction(String action) {
        return Intent.ACTION_BOOT_COMPLETED.equals(action)
            || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
    }

    static boolean recover(Context context, String action) {
        // False means nothing was attempted: no context, another action, or no pending
        // expectation.
        if (context == null || !isRecoveryAction(action)) {
            return false;
        }
        Context appContext = context.getApplicationContext();
        NotificationExpectationStore store = NotificationExpectationStore.get(appContext);
        NotificationExpectationStore.PendingMatch pending = store.getNextPending();
        if (pending == null || pending.expectation == null) {
            return false;
        }

        String expectationId = pending.expectation.id;
        // A failed rebind is logged and recorded but does not stop recovery, because the fallback
        // notification does not need the listener.
        if (NotificationExpectationReadiness.requestNotificationListenerRebind(appContext)) {
            store.recordNativeEvent(
                expectationId,
                "recovery_listener_rebind_requested",
                "PENDING",
                action,
                "Ozzz explicitly requested notification-listener rebind after recovery."
            );
        } else {
            Log.w(TAG, "Notification-listener rebind request failed");
            store.recordNativeEvent(
                expectationId,
                "recovery_error",
                "PENDING",
                "listener_rebind_request_failed",
                "Android rejected the notification-listener rebind request."
            );
        }
        // Returns true even though no fallback is posted here, because a pending expectation
        // exists and the failure has been recorded against it.
        if (!NotificationExpectationReadiness.notificationsAllowed(appContext)) {
            store.recordNativeEvent(
                expectationId,
                "recovery_error",
                "PENDING",
                "notifications_unavailable",
                "The pending update survived recovery, but Android notifications are unavailable."
            );
            return true;
        }

        // Posted only after the notification check above, so the fallback is never sent while
        // notifications are blocked.
        AnnouncementSessionService.postUserActionFallback(appContext);
        store.recordNativeEvent(
            expectationId,
            "recovery_waiting_action_restored",
            "PENDING",
            action,
            "The explicit user-action path was restored after recovery."
        );
        return true;
    }
}

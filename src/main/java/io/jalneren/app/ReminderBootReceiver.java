/*
 * Reacts only to the boot-completed and own-package-replaced broadcasts, where a null intent
 * counts as neither. It re-arms persisted timer alarms through ReminderScheduler, then runs
 * NotificationExpectationRecovery, and passes the action to both as the reason.
 */
package io.jalneren.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? "" : intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            return;
        }
        ReminderScheduler.rescheduleTimers(context, action);
        NotificationExpectationRecovery.recover(context, action);
    }
}

/*
 * Entry point for fired timer alarms. Only intents carrying the timer action reach
 * ReminderScheduler to be shown, while null intents and other actions are dropped.
 */
package io.jalneren.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ReminderScheduler.ACTION_TIMER_NOTIFICATION.equals(intent == null ? "" : intent.getAction())) {
            ReminderScheduler.handleTimerNotification(context, intent);
        }
    }
}

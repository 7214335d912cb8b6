/*
 * Schedules one-shot timer notifications through AlarmManager and keeps every armed cue in private
 * SharedPreferences so alarms can be re-armed later. scheduleTimer validates and normalizes a JSON
 * payload, arms a broadcast to ReminderReceiver keyed by the cue key, and records the cue under
 * its timer; when it fires, handleTimerNotification forgets the cue and posts a notification
 * unless the fire time is stale. Stored state is two key families: a string set of cue keys per
 * timer id, and one JSON payload per cue key, which cancelTimer and rescheduleTimers walk. Alarm
 * request codes and notification ids both derive from a hash of the cue key, so one cue always
 * maps to the same PendingIntent and notification slot.
 */
package io.jalneren.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class ReminderScheduler {
    private static final String TAG = "OzzzReminder";
    /**
     * All timer state lives in this file; rescheduleTimers only considers keys carrying the
     * payload prefix and skips everything else in it.
     */
    private static final String PREFS = "ozzz_native_auth";
    /**
     * Prefix for a timer's string set of cue keys, e.g. timer id "t1" is stored under
     * "timer_cues_t1".
     */
    private static final String KEY_TIMER_CUE_PREFIX = "timer_cues_";
    /**
     * Prefix for one normalized JSON payload per cue key; these entries are what rescheduleTimers
     * re-arms.
     */
    private static final String KEY_TIMER_PAYLOAD_PREFIX = "timer_payload_";

    /**
     * Action set on the alarm broadcast; ReminderReceiver ignores intents without it.
     */
    static final String ACTION_TIMER_NOTIFICATION = "io.jalneren.app.TIMER_NOTIFICATION";
    static final String ACTION_OPEN_FROM_TIMER = "io.jalneren.app.OPEN_FROM_TIMER";
    private static final String TIMER_CHANNEL_ID = "timer_notifications";
    /**
     * Both bases are added to the cue hash modulo 900000, so request codes fall in 31000..930999
     * and notification ids in 41000..940999.
     */
    private static final int TIMER_REQUEST_CODE_BASE = 31000;
    private static final int TIMER_NOTIFICATION_ID_BASE = 41000;
    /**
     * On delivery, an alarm more than five minutes past its fire time is logged and dropped
     * instead of shown.
     */
    private static final long STALE_ALARM_GRACE_MS = 5 * 60 * 1000L;
    /**
     * At scheduling and rescheduling, fire times more than 1.5 s in the past are rejected as
     * stale.
     */
    private static final long TIMER_STALE_GRACE_MS = 1500L;

    private ReminderScheduler() {}

    /**
     * Creates the high-importance channel only when it is absent; later calls leave an existing
     * channel as the system holds it.
     */
    static void ensureTimerChannel(Context context) {
        NotificationManager manager = notificationManager(context);
        if (manager == null) return;

        NotificationChannel timers = manager.getNotificationChannel(TIMER_CHANNEL_ID);
        if (timers == null) {
            timers = new NotificationChannel(
                    TIMER_CHANNEL_ID,
                    "Timers",
                    NotificationManager.IMPORTANCE_HIGH
            );
            timers.setDescription("Precise timer updates from Ozzz.");
            manager.createNotificationChannel(timers);
        }
    }

    /**
     * Only the runtime POST_NOTIFICATIONS grant is checked here.
     */
    static boolean notificationsAllowed(Context context) {
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns a JSON string with two booleans. A missing AlarmManager reports exact alarms as not
     * allowed, and any exception yields both flags false.
     */
    static String notificationState(Context context) {
        try {
            AlarmManager alarmManager = alarmManager(context);
            boolean exactAlarmAllowed = alarmManager != null && alarmManager.canScheduleExactAlarms();
            return new JSONObject()
                    .put("notificationsAllowed", notificationsAllowed(context))
                    .put("exactAlarmAllowed", exactAlarmAllowed)
                    .toString();
        } catch (Exception ignored) {
            return "{\"notificationsAllowed\":false,\"exactAlarmAllowed\":false}";
        }
    }

    /**
     * Never throws. Every outcome is a JSON string: scheduled true with exact and fireAtMs, or
     * scheduled false with an error or a "stale" skip marker.
     */
    static String scheduleTimer(Context context, String json) {
        try {
            // Null input parses as an empty object and then fails validation. Malformed JSON
            // throws into the catch below.
            JSONObject payload = new JSONObject(json == null ? "{}" : json);
            String timerId = payload.optString("timerId", "").trim();
            String cueKey = payload.optString("cueKey", "").trim();
            // These defaults apply only when a key is absent; present but blank values are
            // replaced later, when the normalized payload is built.
            String title = payload.optString("title", "Ozzz timer").trim();
            String body = payload.optString("body", "Timer done.").trim();
            String kind = payload.optString("kind", "finish").trim();
            long fireAtMs = payload.optLong("fireAtMs", 0L);

            // timerId and cueKey must be non-blank and fireAtMs positive; a missing fireAtMs reads
            // as 0 and fails here.
            if (timerId.isEmpty() || cueKey.isEmpty() || fireAtMs <= 0) {
                return new JSONObject()
                        .put("scheduled", false)
                        .put("error", "invalid_timer_payload")
                        .toString();
            }

            // Example: with now=10000, fireAtMs=8499 is stale, while fireAtMs=8500 is still
            // scheduled.
            if (fireAtMs < System.currentTimeMillis() - TIMER_STALE_GRACE_MS) {
                return new JSONObject()
                        .put("scheduled", false)
                        .put("skipped", "stale")
                        .toString();
            }

            AlarmManager alarmManager = alarmManager(context);
            if (alarmManager == null) {
                return new JSONObject()
                        .put("scheduled", false)
                        .put("error", "alarm_manager_unavailable")
                        .toString();
            }

            // The channel exists before the alarm is armed, so the eventual notification has
            // somewhere to post.
            ensureTimerChannel(context);
            // The same normalized object feeds the intent extras and the persisted copy, so a
            // later reschedule rebuilds an identical alarm intent. dueAt is only stored, because
            // timerPendingIntent copies no such extra.
            JSONObject normalized = new JSONObject()
                    .put("timerId", timerId)
                    .put("cueKey", cueKey)
                    .put("title", title.isEmpty() ? "Ozzz timer" : title)
                    .put("body", body.isEmpty() ? "Timer done." : body)
                    .put("kind", kind.isEmpty() ? "finish" : kind)
                    .put("fireAtMs", fireAtMs)
                    .put("dueAt", payload.optString("dueAt", ""));
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent for this cue. Setting
            // an alarm with the same PendingIntent replaces its earlier alarm, so rescheduling one
            // cue moves it rather than adding a second.
            PendingIntent pendingIntent = timerPendingIntent(
                    context,
                    cueKey,
                    PendingIntent.FLAG_UPDATE_CURRENT,
                    normalized
            );
            boolean exact = scheduleTimerAlarm(alarmManager, fireAtMs, pendingIntent);
            // The cue is persisted only after arming succeeds; a throw while arming leaves nothing
            // stored.
            rememberTimerCue(context, timerId, cueKey, normalized);
            Log.i(
                    TAG,
                    "Scheduled timer cue timerId="
                            + timerId
                            + " cueKey="
                            + cueKey
                            + " fireAt="
                            + fireAtMs
                            + " exact="
                            + exact
            );
            return new JSONObject()
                    .put("scheduled", true)
                    .put("exact", exact)
                    .put("fireAtMs", fireAtMs)
                    .toString();
        } catch (Exception error) {
            // getMessage may be null, and org.json drops a key put with a null value, so the
            // result can carry no error field.
            Log.w(TAG, "Could not schedule timer notification", error);
            try {
                return new JSONObject()
                        .put("scheduled", false)
                        .put("error", error.getMessage())
                        .toString();
            } catch (Exception ignored) {
                // Hand-written literal used if even building the failure JSON fails.
                return "{\"scheduled\":false,\"error\":\"schedule_failed\"}";
            }
        }
    }

    static void cancelTimer(Context context, String timerId) {
        // A null or blank id cancels nothing.
        String safeTimerId = timerId == null ? "" : timerId.trim();
        if (safeTimerId.isEmpty()) return;
        AlarmManager alarmManager = alarmManager(context);
        SharedPreferences prefs = prefs(context);
        String cueKeysKey = timerCuePrefsKey(safeTimerId);
        // The set returned by getStringSet must not be modified, so a copy is iterated.
        Set<String> cueKeys = new HashSet<>(prefs.getStringSet(cueKeysKey, new HashSet<String>()));
        for (String cueKey : cueKeys) {
            // FLAG_NO_CREATE only looks up an existing intent and returns null when none exists.
            // Extras are not part of intent matching, so the null payload still finds the armed
            // alarm.
            PendingIntent pendingIntent = timerPendingIntent(context, cueKey, PendingIntent.FLAG_NO_CREATE, null);
            if (alarmManager != null && pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
            // The payload is dropped even when no pending intent was found, for example after the
            // alarm already fired.
            forgetTimerPayload(prefs.edit(), cueKey).apply();
        }
        // The cue set is removed last, in its own commit, after every payload of the timer.
        prefs.edit().remove(cueKeysKey).apply();
    }

    /**
     * Re-arms every stored payload that is still valid and removes the rest. Without an
     * AlarmManager it returns before touching anything, so stale entries stay stored.
     */
    static void rescheduleTimers(Context context, String reason) {
        AlarmManager alarmManager = alarmManager(context);
        if (alarmManager == null) return;

        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // getAll returns a snapshot; removals go through the editor and are applied after the
        // loop, so iteration is not disturbed.
        Map<String, ?> values = prefs.getAll();
        long now = System.currentTimeMillis();
        int scheduled = 0;
        int removed = 0;
        for (Map.Entry<String, ?> item : values.entrySet()) {
            String key = item.getKey();
            if (key == null || !key.startsWith(KEY_TIMER_PAYLOAD_PREFIX) || !(item.getValue() instanceof String)) continue;
            try {
                JSONObject payload = new JSONObject((String) item.getValue());
                String timerId = payload.optString("timerId", "").trim();
                String cueKey = payload.optString("cueKey", "").trim();
                long fireAtMs = payload.optLong("fireAtMs", 0L);
                // Uses the same 1.5 s grace as scheduleTimer, so a cue that scheduleTimer would
                // reject as stale is not re-armed either.
                if (timerId.isEmpty() || cueKey.isEmpty() || fireAtMs <= 0 || fireAtMs < now - TIMER_STALE_GRACE_MS) {
                    // With both ids known, forgetTimerCue also prunes the cue from its timer's set
                    // and commits on its own editor. Otherwise only this payload key is removed,
                    // in the batch.
                    if (!timerId.isEmpty() && !cueKey.isEmpty()) {
                        forgetTimerCue(context, timerId, cueKey);
                    } else {
                        editor.remove(key);
                    }
                    removed++;
                    continue;
                }
                // The stored payload supplies the extras, so the rebuilt intent matches the one
                // made at scheduling.
                PendingIntent pendingIntent = timerPendingIntent(context, cueKey, PendingIntent.FLAG_UPDATE_CURRENT, payload);
                boolean exact = scheduleTimerAlarm(alarmManager, fireAtMs, pendingIntent);
                scheduled++;
                Log.i(TAG, "Rescheduled timer cue reason=" + reason + " timerId=" + timerId
                        + " cueKey=" + cueKey + " fireAt=" + fireAtMs + " exact=" + exact);
            } catch (Exception error) {
                // Unparsable JSON, or a failure while arming, removes the entry so it is not
                // retried at every boot.
                Log.w(TAG, "Removing invalid persisted timer payload key=" + key, error);
                editor.remove(key);
                removed++;
            }
        }
        editor.apply();
        if (scheduled > 0 || removed > 0) {
            Log.i(TAG, "Timer reschedule complete reason=" + reason + " scheduled=" + scheduled + " removed=" + removed);
        }
    }

    /**
     * The cue is forgotten before the stale check, so even a skipped alarm leaves no stored entry
     * to re-arm.
     */
    static void handleTimerNotification(Context context, Intent intent) {
        if (intent == null) return;
        String timerId = intent.getStringExtra("timerId");
        String cueKey = intent.getStringExtra("cueKey");
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        long fireAtMs = intent.getLongExtra("fireAtMs", 0L);
        if (cueKey != null && timerId != null) {
            forgetTimerCue(context, timerId, cueKey);
        }
        long now = System.currentTimeMillis();
        // Example: with fireAtMs=1_000_000 and now=1_300_001, the alarm is 300_001 ms late, past
        // the 300_000 ms grace, and is skipped. A missing fireAtMs reads as 0 and is always
        // skipped.
        if (fireAtMs <= 0 || fireAtMs < now - STALE_ALARM_GRACE_MS) {
            Log.i(TAG, "Skipping stale timer notification timerId=" + timerId
                    + " cueKey=" + cueKey + " fireAt=" + fireAtMs + " now=" + now);
            return;
        }
        // A null cueKey becomes empty so a request code and notification id can still be computed;
        // blank text falls back to the defaults.
        showTimerNotification(
                context,
                cueKey == null ? "" : cueKey,
                title == null || title.trim().isEmpty() ? "Ozzz timer" : title,
                body == null || body.trim().isEmpty() ? "Timer done." : body,
                fireAtMs
        );
    }

    private static void showTimerNotification(
            Context context,
            String cueKey,
            String title,
            String body,
            long fireAtMs
    ) {
        // Without the permission nothing is posted, but the cue was already forgotten by the
        // caller.
        if (!notificationsAllowed(context)) {
            Log.i(TAG, "Skipping timer notification because notification permission is not granted");
            return;
        }

        ensureTimerChannel(context);
        NotificationManager manager = notificationManager(context);
        if (manager == null) return;

        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top, which receives the
        // cueKey as a new intent.
        Intent openIntent = new Intent(context, MainActivity.class)
                .setAction(ACTION_OPEN_FROM_TIMER)
                .putExtra("cueKey", cueKey)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // This request code equals the alarm's, but activity and broadcast PendingIntents are
        // matched separately, so the two do not collide.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                timerRequestCode(cueKey),
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The priority and defaults below matter only where channels are not used; on
        // channel-based systems the channel's high importance governs.
        Notification.Builder builder = new Notification.Builder(context, TIMER_CHANNEL_ID);
        builder
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(fireAtMs > 0 ? fireAtMs : System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL)
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(Notification.PRIORITY_HIGH);
        builder.setColor(0xFF2F7C74);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        // Reposting the same cue replaces its earlier notification instead of stacking a new one.
        int notificationId = timerNotificationId(cueKey);
        manager.notify(notificationId, builder.build());
    }

    /**
     * Returns true only when an exact alarm was set. A SecurityException from the exact call falls
     * back to an inexact one; a failure in the fallback propagates to the caller.
     */
    private static boolean scheduleTimerAlarm(
            AlarmManager alarmManager,
            long fireAtMs,
            PendingIntent pendingIntent
    ) {
        try {
            if (!alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        fireAtMs,
                        pendingIntent
                );
                return false;
            }

            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    fireAtMs,
                    pendingIntent
            );
            return true;
        } catch (SecurityException error) {
            Log.w(TAG, "Exact timer alarm denied; falling back to inexact alarm", error);
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAtMs, pendingIntent);
            return false;
        }
    }

    /**
     * Intent identity comes from the component, action and a request code taken from the cue key.
     * This lets cancelTimer find the alarm with a null payload, since extras are ignored in
     * matching.
     */
    private static PendingIntent timerPendingIntent(
            Context context,
            String cueKey,
            int flags,
            JSONObject payload
    ) {
        Intent intent = new Intent(context, ReminderReceiver.class)
                .setAction(ACTION_TIMER_NOTIFICATION);
        if (payload != null) {
            intent
                    .putExtra("timerId", payload.optString("timerId", ""))
                    .putExtra("cueKey", payload.optString("cueKey", cueKey))
                    .putExtra("title", payload.optString("title", "Ozzz timer"))
                    .putExtra("body", payload.optString("body", "Timer done."))
                    .putExtra("kind", payload.optString("kind", "finish"))
                    .putExtra("fireAtMs", payload.optLong("fireAtMs", 0L));
        }
        // FLAG_IMMUTABLE is always added, whatever flags the caller passes.
        int safeFlags = flags | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, timerRequestCode(cueKey), intent, safeFlags);
    }

    /**
     * A copy of the stored set is modified. Adding an existing cue leaves the set unchanged, but
     * its payload is overwritten.
     */
    private static void rememberTimerCue(Context context, String timerId, String cueKey, JSONObject payload) {
        SharedPreferences prefs = prefs(context);
        String cueKeysKey = timerCuePrefsKey(timerId);
        Set<String> cueKeys = new HashSet<>(prefs.getStringSet(cueKeysKey, new HashSet<String>()));
        cueKeys.add(cueKey);
        SharedPreferences.Editor editor = prefs.edit().putStringSet(cueKeysKey, cueKeys);
        if (payload != null) {
            editor.putString(timerPayloadPrefsKey(cueKey), payload.toString());
        }
        editor.apply();
    }

    /**
     * Commits on its own editor, unlike the overload below, which writes only into the caller's
     * editor.
     */
    private static void forgetTimerCue(Context context, String timerId, String cueKey) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        forgetTimerCue(editor, prefs, timerId, cueKey);
        editor.apply();
    }

    private static void forgetTimerCue(
            SharedPreferences.Editor editor,
            SharedPreferences prefs,
            String timerId,
            String cueKey
    ) {
        String cueKeysKey = timerCuePrefsKey(timerId);
        Set<String> cueKeys = new HashSet<>(prefs.getStringSet(cueKeysKey, new HashSet<String>()));
        // A cue set left empty is deleted rather than stored empty. The payload is removed even
        // when the cue was not in the set.
        if (cueKeys.remove(cueKey)) {
            if (cueKeys.isEmpty()) {
                editor.remove(cueKeysKey);
            } else {
                editor.putStringSet(cueKeysKey, cueKeys);
            }
        }
        forgetTimerPayload(editor, cueKey);
    }

    /**
     * Only stages the removal and returns the editor; the caller must apply it.
     */
    private static SharedPreferences.Editor forgetTimerPayload(SharedPreferences.Editor editor, String cueKey) {
        return editor.remove(timerPayloadPrefsKey(cueKey));
    }

    private static String timerCuePrefsKey(String timerId) {
        return KEY_TIMER_CUE_PREFIX + timerId;
    }

    private static String timerPayloadPrefsKey(String cueKey) {
        return KEY_TIMER_PAYLOAD_PREFIX + cueKey;
    }

    private static int timerRequestCode(String cueKey) {
        // Example: a hash of 1_234_567 gives 1_234_567 % 900000 = 334_567, so request code 365_567
        // and notification id 375_567.
        return TIMER_REQUEST_CODE_BASE + (stablePositiveHash(cueKey) % 900000);
    }

    private static int timerNotificationId(String cueKey) {
        return TIMER_NOTIFICATION_ID_BASE + (stablePositiveHash(cueKey) % 900000);
    }

    private static int stablePositiveHash(String value) {
        int hash = value == null ? 0 : value.hashCode();
        // Math.abs(Integer.MIN_VALUE) stays negative, so that value maps to 0. A null value also
        // yields 0.
        return hash == Integer.MIN_VALUE ? 0 : Math.abs(hash);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * May return null; every caller checks before use.
     */
    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

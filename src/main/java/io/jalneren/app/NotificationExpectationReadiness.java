/*
 * Builds one JSON readiness report from live device state and from values kept in a private
 * preferences file. json() reads permissions, the notification manager and two named channels,
 * secure settings, the assistant role, audio state and the installed text-to-speech services. It
 * folds these through the small boolean helpers into tiered capability flags, and turns each
 * missing prerequisite into either a blocking issue paired with a setup action or an optional
 * improvement. notePermissionResult and the TTS note methods write to the same preferences that
 * json() reads back, so earlier calls to them shape every later report.
 */
package io.jalneren.app;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.voice.VoiceInteractionService;
import android.speech.tts.TextToSpeech;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local readiness model; gathers device capabilities and exposes them as one
 * JSON projection.
 */
final class NotificationExpectationReadiness {

    /**
     * Session channel ID, checked by channelsAllowed together with the fallback channel; a channel
     * that does not exist yet counts as allowed.
     */
    static final String SESSION_CHANNEL_ID = "ozzz_announcement_session";
    static final String FALLBACK_CHANNEL_ID = "ozzz_announcement_waiting";
    /**
     * The same file name is used by NotificationInstallationIdentity, so the keys in both classes
     * share one preferences file and must not collide.
     */
    private static final String PREFERENCES = "ozzz_notification_runtime_v1";
    private static final String KEY_RECORD_AUDIO_PERMANENTLY_DENIED =
        "record_audio_permanently_denied";
    private static final String KEY_POST_NOTIFICATIONS_PERMANENTLY_DENIED =
        "post_notifications_permanently_denied";
    private static final String KEY_LAST_TTS_STATUS = "last_tts_status";
    private static final String KEY_LAST_TTS_ERROR = "last_tts_error";
    private static final String KEY_LAST_TTS_CHECK_AT_MS = "last_tts_check_at_ms";
    private static final String SENSITIVE_NOTIFICATION_APP_OP =
        "android:receive_sensitive_notifications";
    private static final String SENSITIVE_NOTIFICATION_PERMISSION =
        "android.permission.RECEIVE_SENSITIVE_NOTIFICATIONS";
    /**
     * Process-wide flag set through setPermissionRequestPending and echoed into the report;
     * volatile so a write on one thread is visible to json() on another. It is not persisted, so
     * it reads false after the process restarts.
     */
    private static volatile boolean permissionRequestPending;

    private NotificationExpectationReadiness() {}

    static String json(Context context) {
        Context applicationContext = context.getApplicationContext();
        boolean listenerEnabled = notificationListenerEnabled(applicationContext);
        boolean listenerConnected = OzzzNotificationListener.isListenerConnected();
        boolean recordAudio = permissionGranted(applicationContext, Manifest.permission.RECORD_AUDIO);
        boolean postNotifications = permissionGranted(
            applicationContext,
            Manifest.permission.POST_NOTIFICATIONS
        );
        // Each permanent-denial flag is true only while the permission is still not granted and a
        // stored refusal exists, so granting the permission in system settings clears it from the
        // report at once.
        boolean recordAudioPermanentlyDenied = permissionPermanentlyDenied(
            applicationContext,
            Manifest.permission.RECORD_AUDIO
        );
        boolean postNotificationsPermanentlyDenied = permissionPermanentlyDenied(
            applicationContext,
            Manifest.permission.POST_NOTIFICATIONS
        );
        NotificationManager notificationManager =
            (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager counts as notifications disabled, and channelsAllowed also
        // returns false for it.
        boolean appNotificationsEnabled =
            notificationManager != null && notificationManager.areNotificationsEnabled();
        boolean channelsAllowed = channelsAllowed(notificationManager);
        // Uses the same three-way AND as notificationsAllowed(Context), so the report and recovery
        // agree on this flag.
        boolean notificationsAllowed = postNotifications && appNotificationsEnabled && channelsAllowed;
        boolean sensitiveNotificationAccessAllowed = sensitiveNotificationAccessAllowed(
            applicationContext
        );
        boolean accessibilityEnabled = accessibilityEnabled(applicationContext);
        boolean assistantAvailable = assistantRoleAvailable(applicationContext);
        boolean assistantActive = assistantActive(applicationContext);
        int ttsEngineCount = ttsEngineCount(applicationContext);
        // True when at least one service answers the TTS service intent; whether an engine
        // actually spoke comes from the stored status written by noteTtsReady and noteTtsError.
        boolean ttsAvailable = ttsEngineCount > 0;
        boolean ready = ready(
            listenerEnabled,
            listenerConnected,
            recordAudio,
            notificationsAllowed,
            ttsAvailable,
            sensitiveNotificationAccessAllowed
        );
        boolean recentInteraction = AndroidPassivePresenceGate.hasRecentPresenceEvidence(
            applicationContext
        );
        boolean mediaVolumeAudible = mediaVolumeAudible(applicationContext);
        NotificationAudioEnvironment.Snapshot audioEnvironment =
            NotificationAudioEnvironment.read(applicationContext);
        boolean speechEnvironmentReady = audioEnvironment.canSpeak;
        // Capabilities form a chain: watching needs the listener, tap-to-hear adds notifications
        // and TTS, hands-free adds microphone, assistant and accessibility, and hands-free-now
        // adds a speaking-capable audio environment.
        boolean watch = watchingReady(listenerEnabled, listenerConnected);
        boolean tapToHear = tapToHearConfigured(
            listenerEnabled,
            listenerConnected,
            notificationsAllowed,
            ttsAvailable
        );
        boolean handsFree = handsFreeConfigured(
            tapToHear,
            recordAudio,
            assistantActive,
            accessibilityEnabled
        );
        boolean handsFreeAvailableNow = handsFreeAvailableNow(
            handsFree,
            speechEnvironmentReady
        );
        boolean fallbackReady = fallbackDeliveryReady(
            listenerEnabled,
            listenerConnected,
            notificationsAllowed,
            ttsAvailable,
            speechEnvironmentReady
        );

        // Both arrays grow in step, one entry each per failed check, so setupActions[i] is the fix
        // for blockingIssues[i].
        JSONArray blocking = new JSONArray();
        JSONArray actions = new JSONArray();
        // else-if keeps the two listener issues apart: a disconnection is reported only when the
        // listener is already enabled, because a rebind cannot help a disabled listener.
        if (!listenerEnabled) {
            blocking.put("notification_listener_disabled");
            actions.put("open_notification_listener_settings");
        } else if (!listenerConnected) {
            blocking.put("notification_listener_disconnected");
            actions.put("request_notification_listener_rebind");
        }
        if (!recordAudio) {
            blocking.put("record_audio_not_granted");
            actions.put("request_record_audio");
        }
        if (!postNotifications) {
            blocking.put("post_notifications_not_granted");
            actions.put("request_post_notifications");
        }
        // Each notification layer is reported only when the layers before it pass. Example:
        // permission denied and app notifications off yields only post_notifications_not_granted;
        // once granted, the next report shows app_notifications_disabled.
        if (postNotifications && !appNotificationsEnabled) {
            blocking.put("app_notifications_disabled");
            actions.put("open_app_notification_settings");
        }
        // Excludes the case above, so open_app_notification_settings appears at most once in
        // setupActions.
        if (postNotifications && appNotificationsEnabled && !channelsAllowed) {
            blocking.put("announcement_channel_disabled");
            actions.put("open_app_notification_settings");
        }
        if (!ttsAvailable) {
            blocking.put("tts_engine_unavailable");
            actions.put("open_tts_settings");
        }

        // Optional improvements never feed into ready; the assistant suggestion appears only on
        // devices where the assistant role exists.
        JSONArray optional = new JSONArray();
        if (assistantAvailable && !assistantActive) {
            optional.put("select_ozzz_as_assistant");
        }
        if (!accessibilityEnabled) {
            optional.put("enable_presence_accessibility");
        }
        if (!mediaVolumeAudible) {
            optional.put("raise_media_volume");
        }
        // Calling equals on the constant means a null blockCode simply matches neither case.
        if (NotificationAudioEnvironment.CODE_DO_NOT_DISTURB.equals(audioEnvironment.blockCode)) {
            optional.put("wait_for_do_not_disturb_to_end");
        }
        if (NotificationAudioEnvironment.CODE_AUDIO_MODE_BUSY.equals(audioEnvironment.blockCode)) {
            optional.put("wait_for_call_or_communication_audio_to_end");
        }

        // When no TTS note has been written, ttsStatus falls back to a value derived from
        // ttsAvailable, ttsError to empty and ttsCheckedAtMs to 0.
        SharedPreferences preferences = preferences(applicationContext);
        try {
            // automaticBackgroundPromptReady carries the same value as handsFreeAvailableNow; the
            // delivery fields are read from AnnouncementSessionService at the time of the call.
            return new JSONObject()
                .put("version", 1)
                .put("installationId", NotificationInstallationIdentity.get(applicationContext))
                .put("notificationListenerEnabled", listenerEnabled)
                .put("notificationListenerConnected", listenerConnected)
                .put("recordAudioGranted", recordAudio)
                .put("postNotificationsGranted", postNotifications)
                .put("recordAudioPermanentlyDenied", recordAudioPermanentlyDenied)
                .put(
                    "postNotificationsPermanentlyDenied",
                    postNotificationsPermanentlyDenied
                )
                .put("appNotificationsEnabled", appNotificationsEnabled)
                .put("channelsAllowed", channelsAllowed)
                .put("notificationsAllowed", notificationsAllowed)
                .put(
                    "sensitiveNotificationAccessAllowed",
                    sensitiveNotificationAccessAllowed
                )
                .put(
                    "sensitiveNotificationProvisioningCommand",
                    sensitiveNotificationProvisioningCommand(applicationContext)
                )
                .put("ttsAvailable", ttsAvailable)
                .put("ttsEngineCount", ttsEngineCount)
                .put("ttsProvider", "android_system")
                .put("ttsVoiceType", "system_tts")
                .put(
                    "ttsStatus",
                    preferences.getString(
                        KEY_LAST_TTS_STATUS,
                        ttsAvailable ? "engine_available" : "unavailable"
                    )
                )
                .put("ttsError", preferences.getString(KEY_LAST_TTS_ERROR, ""))
                .put("ttsCheckedAtMs", preferences.getLong(KEY_LAST_TTS_CHECK_AT_MS, 0L))
                .put("assistantAvailable", assistantAvailable)
                .put("assistantActive", assistantActive)
                .put("accessibilityEnabled", accessibilityEnabled)
                .put("recentInteraction", recentInteraction)
                .put("mediaVolumeAudible", mediaVolumeAudible)
                .put("speechEnvironmentReady", speechEnvironmentReady)
                .put("audioEnvironment", audioEnvironment.toJson())
                .put("watchingReady", watch)
                .put("tapToHearConfigured", tapToHear)
                .put("handsFreeConfigured", handsFree)
                .put("handsFreeAvailableNow", handsFreeAvailableNow)
                .put("ready", ready)
                .put("automaticBackgroundPromptReady", handsFreeAvailableNow)
                .put("fallbackDeliveryReady", fallbackReady)
                .put("permissionRequestPending", permissionRequestPending)
                .put("deliveryState", AnnouncementSessionService.currentDeliveryState())
                .put("waitingForResponse", AnnouncementSessionService.isWaitingForResponse())
                .put("activeExpectationId", AnnouncementSessionService.currentExpectationId())
                .put("blockingIssues", blocking)
                .put("setupActions", actions)
                .put("optionalImprovements", optional)
                .put("updatedAtMs", System.currentTimeMillis())
                .toString();
        } catch (JSONException exception) {
            // Hand-written fallback so callers still get parseable JSON, with ready false and a
            // single blocking issue.
            return "{\"version\":1,\"ready\":false,"
                + "\"blockingIssues\":[\"readiness_serialization_failed\"]}";
        }
    }

    static void setPermissionRequestPending(boolean pending) {
        permissionRequestPending = pending;
    }

    /**
     * Marks the permission as permanently denied when it was refused and no
     * rationale would be shown.
     */
    static void notePermissionResult(
        Context context,
        String permission,
        boolean granted,
        boolean rationaleShown
    ) {
        // Only RECORD_AUDIO and POST_NOTIFICATIONS have keys; results for any other permission are
        // dropped.
        String key = permissionPreferenceKey(permission);
        if (key.isEmpty()) {
            return;
        }
        // Each result overwrites the flag. Example: granted=false, rationaleShown=false stores
        // true; a later call with rationaleShown=true or granted=true stores false.
        preferences(context)
            .edit()
            .putBoolean(key, !granted && !rationaleShown)
            .apply();
    }

    static boolean permissionPermanentlyDenied(Context context, String permission) {
        // The live grant check comes first so a stale stored refusal is ignored after the user
        // grants the permission elsewhere.
        if (permissionGranted(context, permission)) {
            return false;
        }
        String key = permissionPreferenceKey(permission);
        return !key.isEmpty()
            && preferences(context).getBoolean(key, false);
    }

    static void noteTtsReady(Context context) {
        writeTtsStatus(context, "ready", "");
    }

    /**
     * The error is stored with whitespace runs collapsed and is cut to 240 characters; a null
     * error is stored as empty.
     */
    static void noteTtsError(Context context, String error) {
        writeTtsStatus(
            context,
            "error",
            clean(error, 240)
        );
    }

    static boolean notificationListenerEnabled(Context context) {
        // The secure setting holds flattened component names separated by colons; componentEnabled
        // parses it.
        String enabledListeners = Settings.Secure.getString(
            context.getContentResolver(),
            "enabled_notification_listeners"
        );
        return componentEnabled(
            enabledListeners,
            new ComponentName(context, OzzzNotificationListener.class)
        );
    }

    /**
     * True means only that the rebind request was accepted without an exception, not that the
     * listener has reconnected; a disabled listener is never asked to rebind.
     */
    static boolean requestNotificationListenerRebind(Context context) {
        if (!notificationListenerEnabled(context)) {
            return false;
        }
        try {
            NotificationListenerService.requestRebind(
                new ComponentName(context, OzzzNotificationListener.class)
            );
            return true;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    static boolean tapToHearConfigured(
        boolean listenerEnabled,
        boolean listenerConnected,
        boolean notificationsAllowed,
        boolean ttsAvailable
    ) {
        return watchingReady(listenerEnabled, listenerConnected)
            && notificationsAllowed
            && ttsAvailable;
    }

    /**
     * Takes the tap-to-hear result as input, so hands-free can never be true while tap-to-hear is
     * false.
     */
    static boolean handsFreeConfigured(
        boolean tapToHearConfigured,
        boolean recordAudioGranted,
        boolean assistantActive,
        boolean accessibilityEnabled
    ) {
        return tapToHearConfigured
            && recordAudioGranted
            && assistantActive
            && accessibilityEnabled;
    }

    static boolean handsFreeAvailableNow(
        boolean handsFreeConfigured,
        boolean speechEnvironmentReady
    ) {
        return handsFreeConfigured && speechEnvironmentReady;
    }

    /**
     * Same as tap-to-hear plus the microphone permission; assistant and accessibility state do not
     * affect it.
     */
    static boolean coreReady(
        boolean listenerEnabled,
        boolean listenerConnected,
        boolean recordAudioGranted,
        boolean notificationsAllowed,
        boolean ttsAvailable
    ) {
        return listenerEnabled
            && listenerConnected
            && recordAudioGranted
            && notificationsAllowed
            && ttsAvailable;
    }

    static boolean ready(
        boolean listenerEnabled,
        boolean listenerConnected,
        boolean recordAudioGranted,
        boolean notificationsAllowed,
        boolean ttsAvailable,
        boolean sensitiveNotificationAccessAllowed
    ) {
        return coreReady(
            listenerEnabled,
            listenerConnected,
            recordAudioGranted,
            notificationsAllowed,
            ttsAvailable
        );
    }

    static boolean watchingReady(boolean listenerEnabled, boolean listenerConnected) {
        return listenerEnabled && listenerConnected;
    }

    /**
     * Same as tap-to-hear plus a ready speech environment; the microphone permission is not
     * required for this path.
     */
    static boolean fallbackDeliveryReady(
        boolean listenerEnabled,
        boolean listenerConnected,
        boolean notificationsAllowed,
        boolean ttsAvailable,
        boolean speechEnvironmentReady
    ) {
        return listenerEnabled
            && listenerConnected
            && notificationsAllowed
            && ttsAvailable
            && speechEnvironmentReady;
    }

    /**
     * Standalone form of the json() check, used by recovery where a full report is not needed.
     */
    static boolean notificationsAllowed(Context context) {
        boolean permission = permissionGranted(context, Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean app = manager != null && manager.areNotificationsEnabled();
        return permission && app && channelsAllowed(manager);
    }

    /**
     * Below API 35 always allowed; otherwise requires the permission or the
     * matching app op.
     */
    static boolean sensitiveNotificationAccessAllowed(Context context) {
        // Below API 35 there is no separate sensitive-notification gate, so access counts as
        // allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return true;
        }
        if (permissionGranted(
            context,
            SENSITIVE_NOTIFICATION_PERMISSION
        )) {
            return true;
        }
        AppOpsManager manager = context.getSystemService(AppOpsManager.class);
        if (manager == null) {
            return false;
        }
        try {
            // Checked against the app's own uid and package; only MODE_ALLOWED passes, so
            // MODE_DEFAULT, MODE_IGNORED or an exception all give false.
            int mode = manager.unsafeCheckOpNoThrow(
                SENSITIVE_NOTIFICATION_APP_OP,
                context.getApplicationInfo().uid,
                context.getPackageName()
            );
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Empty below API 35, where no provisioning is needed; otherwise a shell command with this
     * app's package name that grants the app op.
     */
    static String sensitiveNotificationProvisioningCommand(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return "";
        }
        return "adb shell appops set "
            + context.getPackageName()
            + " RECEIVE_SENSITIVE_NOTIFICATIONS allow";
    }

    static boolean accessibilityEnabled(Context context) {
        try {
            // The global accessibility switch must read exactly 1 before the per-service list is
            // checked; a failed read counts as disabled.
            boolean globallyEnabled = Settings.Secure.getInt(
                context.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED,
                0
            ) == 1;
            if (!globallyEnabled) {
                return false;
            }
        } catch (RuntimeException exception) {
            return false;
        }
        String enabledServices = Settings.Secure.getString(
            context.getContentResolver(),
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        );
        return componentEnabled(
            enabledServices,
            new ComponentName(context, OzzzPresenceAccessibilityService.class)
        );
    }

    static boolean assistantActive(Context context) {
        try {
            // Any runtime failure in the platform check is reported as not active instead of
            // failing the whole report.
            return VoiceInteractionService.isActiveService(
                context,
                new ComponentName(context, OzzzVoiceInteractionService.class)
            );
        } catch (RuntimeException exception) {
            return false;
        }
    }

    static boolean mediaVolumeAudible(Context context) {
        AudioManager audioManager =
            (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }
        try {
            // Only the music stream is checked; a volume of 0 or any failure counts as inaudible.
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private static boolean assistantRoleAvailable(Context context) {
        RoleManager roleManager = context.getSystemService(RoleManager.class);
        // A missing RoleManager counts as the role being unavailable, which also suppresses the
        // optional assistant suggestion.
        return roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_ASSISTANT);
    }

    private static boolean permissionGranted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean channelsAllowed(NotificationManager manager) {
        if (manager == null) {
            return false;
        }
        // Both channels must pass, so either one turned off blocks notifications.
        return channelAllowed(manager.getNotificationChannel(SESSION_CHANNEL_ID))
            && channelAllowed(manager.getNotificationChannel(FALLBACK_CHANNEL_ID));
    }

    private static boolean channelAllowed(NotificationChannel channel) {
        // A channel not created yet (null) counts as allowed; only importance NONE, meaning the
        // user switched it off, blocks.
        return channel == null
            || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    private static int ttsEngineCount(Context context) {
        try {
            Intent serviceIntent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
            // Counts every service that handles the TTS service action; an exception or null
            // result gives 0.
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                serviceIntent,
                0
            );
            return services == null ? 0 : services.size();
        } catch (RuntimeException exception) {
            return 0;
        }
    }

    private static String permissionPreferenceKey(String permission) {
        if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            return KEY_RECORD_AUDIO_PERMANENTLY_DENIED;
        }
        if (Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
            return KEY_POST_NOTIFICATIONS_PERMANENTLY_DENIED;
        }
        return "";
    }

    private static boolean componentEnabled(String enabledValue, ComponentName expected) {
        // A null or blank setting means nothing is enabled.
        if (enabledValue == null || enabledValue.trim().isEmpty()) {
            return false;
        }
        // An entry that cannot be parsed gives a null component, which never equals the expected
        // one, so malformed entries are skipped.
        String[] entries = enabledValue.split(":");
        for (String entry : entries) {
            ComponentName component = ComponentName.unflattenFromString(entry);
            if (expected.equals(component)) {
                return true;
            }
        }
        return false;
    }

    private static void writeTtsStatus(Context context, String status, String error) {
        // Status, error and timestamp are written in one edit, so json() reads a matching set;
        // apply() writes in the background.
        preferences(context)
            .edit()
            .putString(KEY_LAST_TTS_STATUS, status)
            .putString(KEY_LAST_TTS_ERROR, error)
            .putLong(KEY_LAST_TTS_CHECK_AT_MS, System.currentTimeMillis())
            .apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext()
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String clean(String value, int maxChars) {
        // Whitespace runs become single spaces before the cut. Example: "a\n\n  b" becomes "a b";
        // a 300-character message keeps its first 240 characters.
        String cleaned = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        return cleaned.length() > maxChars ? cleaned.substring(0, maxChars) : cleaned;
    }
}

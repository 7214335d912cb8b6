/*
 * Reads Android's media volume, audio mode, Do Not Disturb filter and output devices, reduces them
 * to one block code, and returns them as an immutable Snapshot that can be serialized to JSON.
 * read gathers the values, blockCode picks the first blocking condition in a fixed priority order,
 * and blockMessage turns that code into readable text. An empty code means nothing blocks, and
 * canSpeak is set from exactly that.
 */
package io.jalneren.app;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NotificationAudioEnvironment {
    static final String CODE_MEDIA_VOLUME_ZERO = "media_volume_zero";
    static final String CODE_AUDIO_MODE_BUSY = "audio_mode_busy";
    static final String CODE_DO_NOT_DISTURB = "do_not_disturb";

    private NotificationAudioEnvironment() { }

    /**
     * Each system query has its own try, so a failure in one leaves the others usable and any
     * unread value keeps its default.
     */
    static Snapshot read(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        NotificationManager notifications =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // -1 marks an unread volume; blockCode reacts only to exactly 0, so an unreadable volume
        // never blocks speech by itself.
        int volume = -1;
        int maxVolume = -1;
        // Defaults to normal so an unreadable mode does not report a busy audio session.
        int mode = AudioManager.MODE_NORMAL;
        JSONArray routes = new JSONArray();
        if (audio != null) {
            try {
                volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                // If this call throws, volume keeps the value just read while maxVolume stays -1
                // and mode stays normal.
                maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                mode = audio.getMode();
            } catch (RuntimeException ignored) { }
            try {
                for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    try {
                        // String.valueOf turns a null product name into the text "null" instead of
                        // failing.
                        routes.put(new JSONObject()
                                .put("id", device.getId())
                                .put("type", device.getType())
                                .put("productName", String.valueOf(device.getProductName())));
                    } catch (JSONException error) {
                        // IllegalStateException is a RuntimeException, so the outer catch absorbs
                        // it; the loop stops and the routes already added are kept.
                        throw new IllegalStateException(
                                "Could not serialize an Android audio route.", error);
                    }
                }
            } catch (RuntimeException ignored) { }
        }
        // UNKNOWN is not among the filters blockCode treats as Do Not Disturb, so a missing
        // notification service or a failed read lets speech through.
        int filter = NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
        if (notifications != null) {
            try {
                filter = notifications.getCurrentInterruptionFilter();
            } catch (RuntimeException ignored) { }
        }
        String code = blockCode(volume, mode, filter);
        return new Snapshot(code.isEmpty(), code, blockMessage(code),
                volume, maxVolume, mode, filter, routes);
    }

    /**
     * The first matching check wins: volume 0, an in-call mode and the priority-only filter
     * together yield do_not_disturb, while volume 0 with normal mode and the all filter yields
     * media_volume_zero.
     */
    static String blockCode(int mediaVolume, int audioMode, int interruptionFilter) {
        if (interruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE
                || interruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALARMS
                || interruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
            return CODE_DO_NOT_DISTURB;
        }
        if (audioMode != AudioManager.MODE_NORMAL) {
            return CODE_AUDIO_MODE_BUSY;
        }
        if (mediaVolume == 0) return CODE_MEDIA_VOLUME_ZERO;
        return "";
    }

    /**
     * Any other code, including the empty one, gives an empty message.
     */
    private static String blockMessage(String code) {
        if (CODE_MEDIA_VOLUME_ZERO.equals(code)) {
            return "Media volume is zero; the expected update remains waiting.";
        }
        if (CODE_AUDIO_MODE_BUSY.equals(code)) {
            return "Android audio is busy with a call or communication session; "
                    + "the expected update remains waiting.";
        }
        if (CODE_DO_NOT_DISTURB.equals(code)) {
            return "Do Not Disturb is active; the expected update remains waiting.";
        }
        return "";
    }

    static final class Snapshot {
        final boolean canSpeak;
        final String blockCode;
        final String blockMessage;
        final int mediaVolume;
        final int mediaVolumeMax;
        final int audioMode;
        final int interruptionFilter;
        final JSONArray outputRoutes;

        Snapshot(boolean canSpeak,
                 String blockCode,
                 String blockMessage,
                 int mediaVolume,
                 int mediaVolumeMax,
                 int audioMode,
                 int interruptionFilter,
                 JSONArray outputRoutes) {
            this.canSpeak = canSpeak;
            this.blockCode = blockCode;
            this.blockMessage = blockMessage;
            this.mediaVolume = mediaVolume;
            this.mediaVolumeMax = mediaVolumeMax;
            this.audioMode = audioMode;
            this.interruptionFilter = interruptionFilter;
            this.outputRoutes = outputRoutes;
        }

        /**
         * The checked JSONException from org.json is rethrown unchecked so callers need no
         * handler.
         */
        JSONObject toJson() {
            try {
                return new JSONObject()
                        .put("canSpeak", canSpeak)
                        .put("blockCode", blockCode)
                        .put("blockMessage", blockMessage)
                        .put("mediaVolume", mediaVolume)
                        .put("mediaVolumeMax", mediaVolumeMax)
                        .put("audioMode", audioMode)
                        .put("interruptionFilter", interruptionFilter)
                        .put("outputRoutes", outputRoutes);
            } catch (JSONException error) {
                throw new IllegalStateException(
                        "Could not serialize notification audio state.", error);
            }
        }
    }
}

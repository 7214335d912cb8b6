package io.jalneren.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PicturePinNotifications {
    public static final String ACTION_OPEN_PICTURE_PIN = "io.jalneren.app.OPEN_PICTURE_PIN";
    public static final String EXTRA_CONVERSATION_ID = "conversationId";
    public static final String EXTRA_MESSAGE_ID = "messageId";

    private static final String TAG = "OzzzPicturePin";
    private static final String CHANNEL_ID = "pinned_pictures";
    private static final String CHANNEL_NAME = "Pinned pictures";
    private static final String PREFS = "ozzz_picture_pin_notifications";
    private static final String KEY_ACTIVE_KEYS = "active_keys";
    private static final String NOTIFICATION_TAG_PREFIX = "ozzz-picture-pin:";

    static final int MAX_CONVERSATION_ID_CHARS = 260;
    static final int MAX_MESSAGE_ID_CHARS = 180;
    static final int MAX_TITLE_CHARS = 120;
    static final int MAX_BODY_CHARS = 280;

    private static final int MAX_ACTIVE_KEYS = 512;
    private static final int MAX_PAYLOAD_JSON_CHARS = 4_198_400;
    private static final int MAX_SYNC_JSON_CHARS = 458_816;
    private static final int MAX_CANCEL_JSON_CHARS = 2_048;
    private static final int MAX_IMAGE_BYTES = 3_145_728;
    private static final int MAX_IMAGE_BASE64_CHARS = 4_194_304;
    private static final int MAX_SOURCE_DIMENSION = 16_384;
    private static final long MAX_SOURCE_PIXELS = 67_108_864L;
    private static final int MAX_NOTIFICATION_BITMAP_DIMENSION = 1_200;
    private static final long MAX_NOTIFICATION_BITMAP_PIXELS = 1_500_000L;
    private static final String JPEG_DATA_URL_PREFIX = "data:image/jpeg;base64,";
    private static final String PNG_DATA_URL_PREFIX = "data:image/png;base64,";
    private static final String PIN_KEY_SEPARATOR = "\u0001";
    private static final int NOTIFICATION_ID_BASE = 61_000;
    private static final int NOTIFICATION_ID_RANGE = 900_000;
    private static final int REQUEST_CODE_BASE = 71_000;
    private static final int REQUEST_CODE_RANGE = 900_000;

    private PicturePinNotifications() {}

    static void ensureChannel(Context context) {
        NotificationManager manager = notificationManager(context);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Pictures pinned in Ozzz for quick access.");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    static String show(Context context, String payloadJson) {
        try {
            PinPayload payload = parsePayload(payloadJson);
            String key = stableKey(payload.conversationId, payload.messageId);
            if (key.isEmpty()) {
                throw new PayloadException("invalid_picture_identity");
            }

            NotificationManager manager = notificationManager(context);
            if (manager == null) {
                return showError("notification_manager_unavailable", key);
            }
            ensureChannel(context);
            if (!notificationsAllowed(context, manager)) {
                return showError("notifications_not_allowed", key);
            }

            Bitmap bitmap = decodeImageDataUrl(payload.imageDataUrl);
            Intent intent = new Intent(context, MainActivity.class)
                .setAction(ACTION_OPEN_PICTURE_PIN)
                .setData(new Uri.Builder()
                    .scheme("ozzz-picture-pin")
                    .authority("open")
                    .appendQueryParameter(EXTRA_CONVERSATION_ID, payload.conversationId)
                    .appendQueryParameter(EXTRA_MESSAGE_ID, payload.messageId)
                    .build())
                .putExtra(EXTRA_CONVERSATION_ID, payload.conversationId)
                .putExtra(EXTRA_MESSAGE_ID, payload.messageId)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                requestCode(key),
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );

            Notification.BigPictureStyle style = new Notification
                .BigPictureStyle()
                .bigPicture(bitmap)
                .setBigContentTitle(payload.title)
                .setSummaryText(payload.body);
            Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(bitmap)
                .setContentTitle(payload.title)
                .setContentText(payload.body)
                .setStyle(style)
                .setContentIntent(contentIntent)
                .setOngoing(false)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_STATUS)
                .setPriority(Notification.PRIORITY_DEFAULT);
            if (payload.silent) {
                // A channel's sound and vibration win over the builder's; setSilent quiets this
                // notification on its channel too.
                builder.setSound(null).setVibrate(new long[0]).setSilent(true);
            }
            builder
                .setColor(0xff2f7c74)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

            int notificationId = notificationId(key);
            manager.notify(notificationTag(key), notificationId, builder.build());

            Set<String> activeKeys = rememberedActiveKeys(context);
            activeKeys.add(key);
            rememberActiveKeys(context, activeKeys);
            Log.i(TAG, "Showing pinned picture key=" + key + " notificationId=" + notificationId);

            return new JSONObject()
                .put("posted", true)
                .put("shown", true)
                .put("key", key)
                .put("notificationId", notificationId)
                .toString();
        } catch (PayloadException error) {
            return showError(error.code, "");
        } catch (Exception error) {
            Log.w(TAG, "Could not show pinned picture notification", error);
            return showError("show_failed", "");
        }
    }

    static String cancel(Context context, String cancelJson) {
        try {
            String key = parseCancelKey(cancelJson);
            NotificationManager manager = notificationManager(context);
            if (manager == null) {
                return cancelError("notification_manager_unavailable");
            }
            int notificationId = notificationId(key);
            manager.cancel(notificationTag(key), notificationId);
            Set<String> activeKeys = rememberedActiveKeys(context);
            activeKeys.remove(key);
            rememberActiveKeys(context, activeKeys);
            Log.i(TAG, "Cancelled pinned picture key=" + key + " notificationId=" + notificationId);
            return new JSONObject()
                .put("cancelled", true)
                .put("key", key)
                .put("notificationId", notificationId)
                .toString();
        } catch (PayloadException error) {
            return cancelError(error.code);
        } catch (Exception error) {
            Log.w(TAG, "Could not cancel pinned picture notification", error);
            return cancelError("cancel_failed");
        }
    }

    static String syncActiveKeys(Context context, String payloadJson) {
        try {
            Set<String> desired = parseActiveKeys(payloadJson);
            NotificationManager manager = notificationManager(context);
            if (manager == null) {
                return syncError("notification_manager_unavailable");
            }
            Set<String> remembered = rememberedActiveKeys(context);
            Set<String> observed = observedActiveKeys(manager, remembered);
            Set<String> candidates = new HashSet<>(remembered);
            candidates.addAll(observed);

            // Cancel every known pin that the caller no longer wants shown.
            int cancelled = 0;
            for (String key : candidates) {
                if (desired.contains(key)) continue;
                manager.cancel(notificationTag(key), notificationId(key));
                cancelled += 1;
            }

            Set<String> active = new HashSet<>(observed);
            active.retainAll(desired);
            rememberActiveKeys(context, active);
            Set<String> missing = new HashSet<>(desired);
            missing.removeAll(observed);
            List<String> activeList = new ArrayList<>(active);
            Collections.sort(activeList);
            JSONArray activeArray = new JSONArray();
            for (String key : activeList) activeArray.put(key);
            List<String> missingList = new ArrayList<>(missing);
            Collections.sort(missingList);
            JSONArray missingArray = new JSONArray();
            for (String key : missingList) missingArray.put(key);

            Log.i(TAG, "Synced pinned pictures active=" + active.size()
                + " missing=" + missing.size() + " cancelled=" + cancelled);
            return new JSONObject()
                .put("synced", true)
                .put("activeKeys", activeArray)
                .put("missingKeys", missingArray)
                .put("cancelledCount", cancelled)
                .toString();
        } catch (PayloadException error) {
            return syncError(error.code);
        } catch (Exception error) {
            Log.w(TAG, "Could not sync pinned picture notifications", error);
            return syncError("sync_failed");
        }
    }

    static String stableKey(String conversationId, String messageId) {
        String conversation = normalizeIdentifier(conversationId, MAX_CONVERSATION_ID_CHARS);
        String message = normalizeIdentifier(messageId, MAX_MESSAGE_ID_CHARS);
        if (conversation.isEmpty() || message.isEmpty()) return "";
        return conversation + PIN_KEY_SEPARATOR + message;
    }

    static int notificationId(String key) {
        return NOTIFICATION_ID_BASE + (stablePositiveHash(key) % NOTIFICATION_ID_RANGE);
    }

    static String boundedDisplayText(String value, int maxChars, String fallback) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) text = fallback == null ? "" : fallback.trim();
        if (text.length() <= maxChars) return text;
        return text.substring(0, maxChars).trim();
    }

    static boolean isSupportedImageDataUrl(String value) {
        return value != null
            && value.length() <= MAX_IMAGE_BASE64_CHARS + JPEG_DATA_URL_PREFIX.length()
            && (value.startsWith(JPEG_DATA_URL_PREFIX) || value.startsWith(PNG_DATA_URL_PREFIX));
    }

    private static PinPayload parsePayload(String payloadJson) throws PayloadException {
        if (payloadJson == null || payloadJson.length() > MAX_PAYLOAD_JSON_CHARS) {
            throw new PayloadException("invalid_picture_pin_payload");
        }
        try {
            JSONObject source = new JSONObject(payloadJson);
            String conversationId = requiredString(source, "conversationId");
            String messageId = requiredString(source, "messageId");
            if (stableKey(conversationId, messageId).isEmpty()) {
                throw new PayloadException("invalid_picture_identity");
            }
            String title = boundedDisplayText(optionalString(source, "title"), MAX_TITLE_CHARS, "Pinned picture");
            String body = boundedDisplayText(optionalString(source, "body"), MAX_BODY_CHARS, "Tap to open in Ozzz.");
            String imageDataUrl = requiredString(source, "imageDataUrl");
            if (!isSupportedImageDataUrl(imageDataUrl)) {
                throw new PayloadException("invalid_picture_image_data_url");
            }
            return new PinPayload(
                conversationId.trim(),
                messageId.trim(),
                title,
                body,
                imageDataUrl,
                source.optBoolean("silent", false)
            );
        } catch (PayloadException error) {
            throw error;
        } catch (Exception error) {
            throw new PayloadException("invalid_picture_pin_payload");
        }
    }

    private static Set<String> parseActiveKeys(String payloadJson) throws PayloadException {
        if (payloadJson == null || payloadJson.length() > MAX_SYNC_JSON_CHARS) {
            throw new PayloadException("invalid_picture_pin_sync_payload");
        }
        try {
            JSONObject source = new JSONObject(payloadJson);
            Object value = source.has("keys") ? source.opt("keys") : source.opt("activeKeys");
            if (!(value instanceof JSONArray)) {
                throw new PayloadException("invalid_picture_pin_active_keys");
            }
            JSONArray array = (JSONArray) value;
            if (array.length() > MAX_ACTIVE_KEYS) {
                throw new PayloadException("too_many_picture_pin_active_keys");
            }
            Set<String> keys = new HashSet<>();
            for (int index = 0; index < array.length(); index++) {
                Object item = array.opt(index);
                if (!(item instanceof String)) {
                    throw new PayloadException("invalid_picture_pin_active_keys");
                }
                String key = normalizeStableKey((String) item);
                if (key.isEmpty()) {
                    throw new PayloadException("invalid_picture_pin_active_keys");
                }
                keys.add(key);
            }
            return keys;
        } catch (PayloadException error) {
            throw error;
        } catch (Exception error) {
            throw new PayloadException("invalid_picture_pin_sync_payload");
        }
    }

    private static String requiredString(JSONObject source, String key) throws PayloadException {
        Object value = source.opt(key);
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            throw new PayloadException("missing_" + key);
        }
        return (String) value;
    }

    private static String parseCancelKey(String payloadJson) throws PayloadException {
        if (payloadJson == null || payloadJson.length() > MAX_CANCEL_JSON_CHARS) {
            throw new PayloadException("invalid_picture_pin_cancel_payload");
        }
        String trimmed = payloadJson.trim();
        if (trimmed.isEmpty()) {
            throw new PayloadException("invalid_picture_pin_key");
        }
        if (!trimmed.startsWith("{")) {
            String key = normalizeStableKey(payloadJson);
            if (key.isEmpty()) throw new PayloadException("invalid_picture_pin_key");
            return key;
        }
        try {
            JSONObject source = new JSONObject(trimmed);
            String explicit = normalizeStableKey(optionalString(source, "pinKey"));
            String derived = stableKey(optionalString(source, "conversationId"), optionalString(source, "messageId"));
            if (explicit.isEmpty() && derived.isEmpty()) {
                throw new PayloadException("invalid_picture_pin_key");
            }
            if (!explicit.isEmpty() && !derived.isEmpty() && !explicit.equals(derived)) {
                throw new PayloadException("picture_pin_identity_mismatch");
            }
            return explicit.isEmpty() ? derived : explicit;
        } catch (PayloadException error) {
            throw error;
        } catch (Exception error) {
            throw new PayloadException("invalid_picture_pin_cancel_payload");
        }
    }

    private static String optionalString(JSONObject source, String key) throws PayloadException {
        Object value = source.opt(key);
        if (value == null || value == JSONObject.NULL) return "";
        if (!(value instanceof String)) throw new PayloadException("invalid_" + key);
        return (String) value;
    }

    private static Bitmap decodeImageDataUrl(String imageDataUrl) throws PayloadException {
        String prefix = imageDataUrl.startsWith(JPEG_DATA_URL_PREFIX)
            ? JPEG_DATA_URL_PREFIX
            : PNG_DATA_URL_PREFIX;
        String encoded = imageDataUrl.substring(prefix.length());
        if (encoded.isEmpty() || encoded.length() > MAX_IMAGE_BASE64_CHARS) {
            throw new PayloadException("invalid_picture_image_data_url");
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(encoded, Base64.NO_WRAP);
        } catch (IllegalArgumentException error) {
            throw new PayloadException("invalid_picture_image_base64");
        }
        if (bytes.length == 0 || bytes.length > MAX_IMAGE_BYTES
            || !matchesDeclaredImageType(prefix, bytes)) {
            throw new PayloadException("invalid_picture_image_bytes");
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        long pixels = (long) bounds.outWidth * bounds.outHeight;
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
            || bounds.outWidth > MAX_SOURCE_DIMENSION
            || bounds.outHeight > MAX_SOURCE_DIMENSION
            || pixels > MAX_SOURCE_PIXELS) {
            throw new PayloadException("invalid_picture_image_dimensions");
        }
        // Halve the decode size until the bitmap fits the notification limits.
        int sample = 1;
        while (bounds.outWidth / sample > MAX_NOTIFICATION_BITMAP_DIMENSION
            || bounds.outHeight / sample > MAX_NOTIFICATION_BITMAP_DIMENSION
            || (long) Math.max(1, bounds.outWidth / sample)
                * Math.max(1, bounds.outHeight / sample)
                > MAX_NOTIFICATION_BITMAP_PIXELS) {
            sample *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (bitmap == null) {
                throw new PayloadException("invalid_picture_image_decode");
            }
            return bitmap;
        } catch (OutOfMemoryError error) {
            throw new PayloadException("picture_image_too_large");
        }
    }

    private static boolean matchesDeclaredImageType(String prefix, byte[] bytes) {
        if (JPEG_DATA_URL_PREFIX.equals(prefix)) {
            return bytes.length >= 3
                && (bytes[0] & 0xff) == 0xff
                && (bytes[1] & 0xff) == 0xd8
                && (bytes[2] & 0xff) == 0xff;
        }

        return bytes.length >= 8
            && (bytes[0] & 0xff) == 0x89
            && (bytes[1] & 0xff) == 0x50
            && (bytes[2] & 0xff) == 0x4e
            && (bytes[3] & 0xff) == 0x47
            && (bytes[4] & 0xff) == 0x0d
            && (bytes[5] & 0xff) == 0x0a
            && (bytes[6] & 0xff) == 0x1a
            && (bytes[7] & 0xff) == 0x0a;
    }

    private static String normalizeIdentifier(String value, int maxChars) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty() || text.length() > maxChars) return "";
        for (int index = 0; index < text.length(); index++) {
            if (Character.isISOControl(text.charAt(index))) return "";
        }
        return text;
    }

    // A key is accepted only if it is already in the exact form stableKey produces.
    private static String normalizeStableKey(String value) {
        if (value == null) return "";
        int first = value.indexOf(PIN_KEY_SEPARATOR);
        if (first <= 0 || first != value.lastIndexOf(PIN_KEY_SEPARATOR)) return "";
        String normalized = stableKey(
            value.substring(0, first),
            value.substring(first + 1)
        );
        return normalized.equals(value) ? normalized : "";
    }

    private static int requestCode(String key) {
        return REQUEST_CODE_BASE + (stablePositiveHash(key) % REQUEST_CODE_RANGE);
    }

    private static String notificationTag(String key) {
        return NOTIFICATION_TAG_PREFIX + key;
    }

    private static int stablePositiveHash(String value) {
        int hash = value == null ? 0 : value.hashCode();
        return hash == Integer.MIN_VALUE ? 0 : Math.abs(hash);
    }

    private static Set<String> rememberedActiveKeys(Context context) {
        Set<String> stored = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_ACTIVE_KEYS, Collections.emptySet());
        Set<String> keys = new HashSet<>();
        if (stored == null) return keys;
        for (String value : stored) {
            String key = normalizeStableKey(value);
            if (!key.isEmpty()) keys.add(key);
        }
        return keys;
    }

    private static void rememberActiveKeys(Context context, Set<String> keys) {
        SharedPreferences.Editor editor = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit();
        if (keys.isEmpty()) {
            editor.remove(KEY_ACTIVE_KEYS);
        } else {
            editor.putStringSet(KEY_ACTIVE_KEYS, new HashSet<>(keys));
        }
        editor.apply();
    }

    private static Set<String> observedActiveKeys(
        NotificationManager manager,
        Set<String> remembered
    ) {
        try {
            Set<String> observed = new HashSet<>();
            for (StatusBarNotification notification : manager.getActiveNotifications()) {
                String tag = notification.getTag();
                if (tag == null || !tag.startsWith(NOTIFICATION_TAG_PREFIX)) continue;
                String key = normalizeStableKey(tag.substring(NOTIFICATION_TAG_PREFIX.length()));
                if (!key.isEmpty()) observed.add(key);
            }
            return observed;
        } catch (RuntimeException error) {
            Log.w(TAG, "Could not inspect active pinned picture notifications", error);
            return new HashSet<>(remembered);
        }
    }

    private static boolean notificationsAllowed(Context context, NotificationManager manager) {
        if (context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return false;
        }
        if (!manager.areNotificationsEnabled()) return false;
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String showError(String error, String key) {
        try {
            JSONObject payload = new JSONObject()
                .put("posted", false)
                .put("shown", false)
                .put("error", error);
            if (key != null && !key.isEmpty()) payload.put("key", key);
            return payload.toString();
        } catch (Exception showError) {
            return "{\"posted\":false,\"shown\":false,\"error\":\"show_failed\"}";
        }
    }

    private static String cancelError(String error) {
        try {
            return new JSONObject()
                .put("cancelled", false)
                .put("error", error)
                .toString();
        } catch (Exception cancelError) {
            return "{\"cancelled\":false,\"error\":\"cancel_failed\"}";
        }
    }

    private static String syncError(String error) {
        try {
            return new JSONObject()
                .put("synced", false)
                .put("error", error)
                .toString();
        } catch (Exception syncError) {
            return "{\"synced\":false,\"error\":\"sync_failed\"}";
        }
    }

    private static final class PayloadException extends Exception {
        final String code;

        PayloadException(String code) {
            super(code);
            this.code = code;
        }
    }

    private static final class PinPayload {
        final String conversationId;
        final String messageId;
        final String title;
        final String body;
        final String imageDataUrl;
        final boolean silent;

        PinPayload(String conversationId, String messageId, String title,
            String body, String imageDataUrl, boolean silent) {
            this.conversationId = conversationId;
            this.messageId = messageId;
            this.title = title;
            this.body = body;
            this.imageDataUrl = imageDataUrl;
            this.silent = silent;
        }
    }
}

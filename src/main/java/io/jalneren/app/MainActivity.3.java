package io.jalneren.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WebView webView;

    private volatile boolean activityResumed;
    private boolean phoneCallModeEnabled;
    private boolean preferBluetoothAudioEnabled = true;
    private boolean phoneCallAudioRouteApplied;
    private boolean previousSpeakerphoneOn;
    private int previousAudioMode = AudioManager.MODE_NORMAL;
    private AudioDeviceInfo previousCommunicationDevice;
    private PowerManager.WakeLock proximityWakeLock;
    private boolean audioDeviceCallbackRegistered;

    private String nativePlaybackMode = "idle";
    private boolean volumeButtonCaptureEnabled;
    private boolean nativePlaybackAwake;
    private long lastPlaybackWakeLockRefreshAt = 0L;
    private PowerManager.WakeLock playbackWakeLock;
    private MediaSession recordControlMediaSession;

    private final Runnable playbackWakeLockTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears the awake state once the 15-minute window passes without a refresh.
            setNativePlaybackAwake(false);
        }
    };

    private String phoneCallRecordKeyName(int keyCode) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            return "media_play_pause";
        case KeyEvent.KEYCODE_MEDIA_PLAY:
            return "media_play";
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
            return "media_pause";
        case KeyEvent.KEYCODE_HEADSETHOOK:
            return "headset_hook";
        case KeyEvent.KEYCODE_MEDIA_RECORD:
            return "media_record";
        default:
            // Unknown key codes are reported as play/pause.
            return "media_play_pause";
        }
    }

    private void dispatchPhoneCallRecordButtonToWeb(KeyEvent keyEvent) {
        dispatchNativeRecordControlToWeb(
                "headset",
                phoneCallRecordKeyName(keyEvent.getKeyCode()),
                keyEvent.getAction() == KeyEvent.ACTION_UP ? "up" : "down",
                keyEvent.getRepeatCount() > 0);
    }

    private void dispatchNativeRecordControlToWeb(String source, String key, String action, boolean repeat) {
        // Strings are escaped with JSONObject.quote; repeat is written as a bare JSON boolean.
        dispatchWebEvent(
                "ozzz:native-record-control",
                "{\"source\":"
                        + JSONObject.quote(source)
                        + ",\"key\":"
                        + JSONObject.quote(key)
                        + ",\"action\":"
                        + JSONObject.quote(action)
                        + ",\"repeat\":"
                        + repeat
                        + "}");
    }

    private AudioManager audioManager() {
        return (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    private void registerAudioDeviceCallback() {
        // The flag is set only after a successful register, so a failure is retried on the next
        // call and a second registration never happens.
        if (audioDeviceCallbackRegistered) return;
        AudioManager audioManager = audioManager();
        if (audioManager == null) return;
        try {
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, mainHandler);
            audioDeviceCallbackRegistered = true;
        } catch (RuntimeException error) {
            Log.w("OzzzAndroid", "Could not register audio device callback", error);
        }
    }

    private void unregisterAudioDeviceCallback() {
        if (!audioDeviceCallbackRegistered) return;
        AudioManager audioManager = audioManager();
        if (audioManager == null) {
            audioDeviceCallbackRegistered = false;
            return;
        }
        try {
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
        } catch (RuntimeException error) {
            Log.w("OzzzAndroid", "Could not unregister audio device callback", error);
        } finally {
            // The flag is cleared even if unregistering threw, so a later register is not blocked.
            audioDeviceCallbackRegistered = false;
        }
    }

    private boolean bluetoothConnectPermissionNeeded() {
        return checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED;
    }

    private boolean isBluetoothCommunicationDevice(AudioDeviceInfo device) {
        if (device == null) return false;
        int type = device.getType();
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                || type == AudioDeviceInfo.TYPE_HEARING_AID;
    }

    private boolean isBluetoothAudioOutputDevice(AudioDeviceInfo device) {
        if (device == null) return false;
        int type = device.getType();
        return isBluetoothCommunicationDevice(device)
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || type == AudioDeviceInfo.TYPE_BLE_SPEAKER;
    }

    private boolean isBluetoothAudioInputDevice(AudioDeviceInfo device) {
        return isBluetoothCommunicationDevice(device);
    }

    /**
     * Ranking: BLE headset 400, SCO 350, hearing aid 300. Every other type gets -1, and the strict
     * ">" in the search loops means it is never chosen. Ties keep the first device listed.
     */
    private int bluetoothCommunicationDeviceScore(AudioDeviceInfo device) {
        if (device == null) return -1;
        int type = device.getType();
        if (type == AudioDeviceInfo.TYPE_BLE_HEADSET) return 400;
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return 350;
        if (type == AudioDeviceInfo.TYPE_HEARING_AID) return 300;
        return -1;
    }

    /**
     * Inputs count only communication types. Outputs also accept BLE speaker (250) and A2DP (240),
     * both ranked below every communication type.
     */
    private int bluetoothAudioDeviceScore(AudioDeviceInfo device, boolean input) {
        if (device == null) return -1;
        if (input) {
            return isBluetoothAudioInputDevice(device) ? bluetoothCommunicationDeviceScore(device) : -1;
        }
        int communicationScore = bluetoothCommunicationDeviceScore(device);
        if (communicationScore >= 0) return communicationScore;
        int type = device.getType();
        if (type == AudioDeviceInfo.TYPE_BLE_SPEAKER) return 250;
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) return 240;
        return -1;
    }

    private AudioDeviceInfo findPreferredBluetoothCommunicationDevice(AudioManager audioManager) {
        // Without BLUETOOTH_CONNECT, no devices are queried and the result is treated as no
        // device.
        if (audioManager == null || bluetoothConnectPermissionNeeded()) {
            return null;
        }
        try {
            AudioDeviceInfo best = null;
            int bestScore = -1;
            for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                int score = bluetoothCommunicationDeviceScore(device);
                if (score > bestScore) {
                    best = device;
                    bestScore = score;
                }
            }
            return best;
        } catch (SecurityException error) {
            Log.w("OzzzAndroid", "Bluetooth communication devices require permission", error);
            return null;
        } catch (RuntimeException error) {
            Log.w("OzzzAndroid", "Could not inspect communication devices", error);
            return null;
        }
    }

    private AudioDeviceInfo findPreferredBluetoothAudioDevice(AudioManager audioManager, int flags, boolean input) {
        if (audioManager == null || bluetoothConnectPermissionNeeded()) {
            return null;
        }
        try {
            AudioDeviceInfo best = null;
            int bestScore = -1;
            for (AudioDeviceInfo device : audioManager.getDevices(flags)) {
                int score = bluetoothAudioDeviceScore(device, input);
                if (score > bestScore) {
                    best = device;
                    bestScore = score;
                }
            }
            return best;
        } catch (SecurityException error) {
            Log.w("OzzzAndroid", "Bluetooth audio devices require permission", error);
            return null;
        } catch (RuntimeException error) {
            Log.w("OzzzAndroid", "Could not inspect Bluetooth audio devices", error);
            return null;
        }
    }

    private String audioDeviceName(AudioDeviceInfo device) {
        if (device == null) return "";
        CharSequence product = device.getProductName();
        return product == null ? "" : product.toString();
    }

    private String bluetoothAudioRouteStateJson() {
        try {
            AudioManager audioManager = audioManager();
            // The permission is reported missing only while the preference is on. Inputs and
            // outputs are still inspected with the preference off, so availability can be true
            // while the routed and active flags stay false.
            boolean permissionMissing = preferBluetoothAudioEnabled && bluetoothConnectPermissionNeeded();
            AudioDeviceInfo communicationDevice = preferBluetoothAudioEnabled && !permissionMissing
                    ? findPreferredBluetoothCommunicationDevice(audioManager)
                    : null;
            AudioDeviceInfo inputDevice = permissionMissing ? null : findPreferredBluetoothAudioDevice(audioManager, AudioManager.GET_DEVICES_INPUTS, true);
            AudioDeviceInfo outputDevice = permissionMissing ? null : findPreferredBluetoothAudioDevice(audioManager, AudioManager.GET_DEVICES_OUTPUTS, false);
            AudioDeviceInfo communicationRouted = null;
            if (audioManager != null) {
                try {
                    // An unreadable communication device is treated as none routed.
                    communicationRouted = audioManager.getCommunicationDevice();
                } catch (SecurityException ignored) {
                    communicationRouted = null;
                }
            }
            boolean communicationRoutedAvailable = preferBluetoothAudioEnabled && isBluetoothCommunicationDevice(communicationRouted);
            boolean inputAvailable = communicationDevice != null || inputDevice != null || communicationRoutedAvailable;
            boolean outputAvailable = communicationDevice != null || outputDevice != null || communicationRoutedAvailable;
            boolean available = inputAvailable || outputAvailable;
            // The microphone counts as routed only when the current communication device is itself
            // Bluetooth.
            boolean microphoneRouted = preferBluetoothAudioEnabled && communicationRoutedAvailable;
            // In phone call mode, Bluetooth output counts as routed only through the communication
            // device or during media-route playback.
            boolean outputRouted = preferBluetoothAudioEnabled
                    && (microphoneRouted || (outputAvailable && (!phoneCallModeEnabled || nativePlaybackUsesMediaRoute())));
            boolean active = outputRouted || microphoneRouted;
            // "bluetooth" is reported whenever any Bluetooth device is available, even if
            // unrouted. "earpiece" is reported only in call mode with none, and a missing
            // permission forces "default" below.
            String route = "default";
            if (microphoneRouted) {
                route = "bluetooth";
            } else if (available || communicationDevice != null) {
                route = "bluetooth";
            } else if (phoneCallModeEnabled) {
                route = "earpiece";
            }
            // Name priority: routed device, then best communication device, then best input, then
            // best output.
            AudioDeviceInfo display = communicationRoutedAvailable
                    ? communicationRouted
                    : (communicationDevice != null ? communicationDevice : (inputDevice != null ? inputDevice : outputDevice));
            return new JSONObject()
                    .put("source", "native")
                    .put("supported", audioManager != null)
                    .put("enabled", preferBluetoothAudioEnabled)
                    .put("active", active)
                    .put("available", available || communicationRoutedAvailable)
                    .put("permissionNeeded", permissionMissing)
                    .put("route", permissionMissing ? "default" : route)
                    .put("deviceName", audioDeviceName(display))
                    .put("inputAvailable", inputAvailable)
                    .put("outputAvailable", outputAvailable)
                    .put("microphoneRouted", microphoneRouted)
                    .put("outputRouted", outputRouted)
                    .put("inputDeviceId", "")
                    .put("outputDeviceId", "")
                    .put("outputSupported", false)
                    .toString();
        } catch (Exception error) {
            // This fallback is built by hand so it cannot throw again.
            return "{\"source\":\"native\",\"supported\":true,\"enabled\":" + preferBluetoothAudioEnabled
                    + ",\"active\":false,\"available\":false,\"permissionNeeded\":false,\"route\":\"default\",\"outputSupported\":false}";
        }
    }

    private void dispatchBluetoothAudioRouteState() {
        dispatchWebEvent("ozzz:native-bluetooth-audio-route", bluetoothAudioRouteStateJson());
    }

    private void setPreferBluetoothAudioEnabled(boolean enabled) {
        preferBluetoothAudioEnabled = enabled;
        applyPhoneCallModeRuntime();
        // applyPhoneCallModeRuntime() returns early when both flags are off, so the route must be
        // released here explicitly.
        if (!enabled && !phoneCallModeEnabled) releasePhoneCallAudioRoute();
        dispatchBluetoothAudioRouteState();
    }

    private void setPhoneCallModeEnabled(boolean enabled) {
        // A repeated value still re-applies the route when enabled, for example after a device
        // change. It re-sends the route state but not the phone-call-mode event.
        if (phoneCallModeEnabled == enabled) {
            if (enabled) applyPhoneCallModeRuntime();
            dispatchBluetoothAudioRouteState();
            return;
        }
        phoneCallModeEnabled = enabled;
        // Enabling turns volume button capture on; disabling leaves it as it was.
        volumeButtonCaptureEnabled = enabled || volumeButtonCaptureEnabled;
        if (enabled) {
            applyPhoneCallModeRuntime();
        } else {
            // Tear down everything, including the media session. Then re-apply if the Bluetooth
            // preference still wants a communication route, this time without the call-only
            // proximity lock and session.
            releasePhoneCallModeRuntime(true);
            if (preferBluetoothAudioEnabled) applyPhoneCallModeRuntime();
        }
        dispatchWebEvent("ozzz:native-phone-call-mode", "{\"enabled\":" + phoneCallModeEnabled + "}");
        dispatchBluetoothAudioRouteState();
    }

    private void applyPhoneCallModeRuntime() {
        // Nothing is applied unless one of the two features is on and the activity is resumed and
        // not finishing.
        if ((!phoneCallModeEnabled && !preferBluetoothAudioEnabled) || !activityResumed || isFinishing()) return;
        if (phoneCallModeEnabled) {
            volumeButtonCaptureEnabled = true;
            acquireProximityWakeLock();
            ensureRecordControlMediaSession();
        }
        applyPhoneCallAudioRoute();
    }

    private void releasePhoneCallModeRuntime(boolean resetMediaSession) {
        releaseProximityWakeLock();
        releasePhoneCallAudioRoute();
        // A reset releases the session and drops it. Otherwise it is only deactivated and kept for
        // ensureRecordControlMediaSession() to reuse.
        if (resetMediaSession && recordControlMediaSession != null) {
            recordControlMediaSession.setActive(false);
            recordControlMediaSession.release();
            recordControlMediaSession = null;
            return;
        }
        if (recordControlMediaSession != null) recordControlMediaSession.setActive(false);
    }

    private void acquireProximityWakeLock() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // If the proximity lock is unsupported, it is skipped without error.
            if (powerManager == null || !powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
            if (proximityWakeLock == null) {
                proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "OzzzAndroid:phoneCallProximity");
                // Not reference counted, so one release() undoes any number of acquires.
                proximityWakeLock.setReferenceCounted(false);
            }
            if (!proximityWakeLock.isHeld()) proximityWakeLock.acquire();
        } catch (SecurityException error) {
            Log.w("OzzzAndroid", "Proximity wake lock is not available", error);
        }
    }

    private void releaseProximityWakeLock() {
        if (proximityWakeLock == null) return;
        try {
            if (proximityWakeLock.isHeld()) proximityWakeLock.release();
        } catch (RuntimeException error) {
            Log.w("OzzzAndroid", "Could not release proximity wake lock", error);
        }
    }

    private boolean nativePlaybackModeKeepsAwake(String mode) {
        return "playing".equals(mode) || "waiting-tts".equals(mode);
    }

    private boolean nativePlaybackUsesMediaRoute() {
        return nativePlaybackModeKeepsAwake(nativePlaybackMode) && !phoneCallModeEnabled;
    }

    private void setNativePlaybackAwakeForMode(String mode) {
        // Store the mode first, because nativePlaybackUsesMediaRoute() reads the field. A null
        // mode counts as "idle" and does not keep the device awake.
        nativePlaybackMode = mode == null ? "idle" : mode;
        if (nativePlaybackUsesMediaRoute()) releasePhoneCallAudioRoute();
        else applyPhoneCallModeRuntime();
        setNativePlaybackAwake(nativePlaybackModeKeepsAwake(mode));
    }

    private void setNativePlaybackAwake(boolean awake) {
        if (awake) {
            nativePlaybackAwake = true;
            applyPlaybackKeepScreenOn(true);
            acquirePlaybackWakeLock();
            // Only one timeout is ever pending. Each call with true restarts the 15-minute window.
            mainHandler.removeCallbacks(playbackWakeLockTimeoutRunnable);
            // Drop the playback wake state after 15 minutes unless refreshed.
            mainHandler.postDelayed(playbackWakeLockTimeoutRunnable, 900000L);
            return;
        }
        nativePlaybackAwake = false;
        mainHandler.removeCallbacks(playbackWakeLockTimeoutRunnable);
        applyPlaybackKeepScreenOn(false);
        releasePlaybackWakeLock();
    }

    private void applyPlaybackKeepScreenOn(boolean awake) {
        if (webView == null) return;
        // The screen is kept on only while the activity is resumed and not finishing, even if
        // playback is still marked awake.
        webView.setKeepScreenOn(awake && activityResumed && !isFinishing());
    }

    private void acquirePlaybackWakeLock() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager == null) return;
            if (playbackWakeLock == null) {
                playbackWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OzzzAndroid:ttsPlayback");
                playbackWakeLock.setReferenceCounted(false);
            }
            long now = System.currentTimeMillis();
            // Re-acquire at most every 30 seconds while the lock is held.
            if (playbackWakeLock.isHeld() && now - lastPlaybackWakeLockRefreshAt < 30000L) return;
            playbackWakeLock.acquire(900000L);
            lastPlaybackWakeLockRefreshAt = now;
        } catch (RuntimeException error) {
            Log.w("OzzzAndroid", "Playback wake lock is not available", error);
        }
    }

    private void releasePlaybackWakeLock() {
        // Reset so the next acquire is never throttled by a refresh from an earlier session.
        lastPlaybackWakeLockRefreshAt = 0L;
        if (playbackWakeLock == null) return;
        try {
            if (playbackWakeLock.isHeld()) playbackWakeLock.release();
        } catch (RuntimeException error) {
            Log.w("OzzzAndroid", "Could not release playback wake lock", error);
        }
    }

    private void applyPhoneCallAudioRoute() {
        AudioManager audioManager = audioManager();
        if (audioManager == null) return;
        try {
            // Playback outside phone call mode runs on the media route, so the communication route
            // is dropped while it plays.
            if (nativePlaybackUsesMediaRoute()) {
                releasePhoneCallAudioRoute();
                dispatchBluetoothAudioRouteState();
                return;
            }
            AudioDeviceInfo bluetooth = preferBluetoothAudioEnabled
                    ? findPreferredBluetoothCommunicationDevice(audioManager)
                    : null;
            // Outside phone call mode, routing exists only to reach a Bluetooth communication
            // device. With none present, any route this class applied is undone.
            if (!phoneCallModeEnabled && bluetooth == null) {
                releasePhoneCallAudioRoute();
                dispatchBluetoothAudioRouteState();
                return;
            }
            // Snapshot the prior mode, speakerphone state and communication device only on the
            // first apply. Later applies would otherwise save this route's own
            // MODE_IN_COMMUNICATION, and release would then restore it instead of the real prior
            // state.
            if (!phoneCallAudioRouteApplied) {
                previousAudioMode = audioManager.getMode();
                previousSpeakerphoneOn = audioManager.isSpeakerphoneOn();
                try {
                    previousCommunicationDevice = audioManager.getCommunicationDevice();
                } catch (SecurityException error) {
                    previousCommunicationDevice = null;
                }
                phoneCallAudioRouteApplied = true;
            }
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // The earpiece fallback is reached only in phone call mode, because the check above
            // returns early when the mode is off and no Bluetooth device exists.
            AudioDeviceInfo target = bluetooth != null ? bluetooth : findBuiltInEarpiece(audioManager);
            if (target != null) audioManager.setCommunicationDevice(target);
            dispatchBluetoothAudioRouteState();
        } catch (RuntimeException error) {
            Log.w("OzzzAndroid", "Could not apply phone call audio route", error);
        }
    }

    private AudioDeviceInfo findBuiltInEarpiece(AudioManager audioManager) {
        try {
            for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices())
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) return device;
        } catch (RuntimeException error) {
            Log.w("OzzzAndroid", "Could not inspect earpiece communication device", error);
        }
        return null;
    }

    private int activePlaybackVolumeStream() {
        // Call mode uses the voice call stream unless playback is on the media route.
        return phoneCallModeEnabled && !nativePlaybackUsesMediaRoute()
                ? AudioManager.STREAM_VOICE_CALL
                : AudioManager.STREAM_MUSIC;
    }

    private int streamVolumePercent(AudioManager audioManager, int stream) {
        // Max is floored at 1 to avoid dividing by zero. For example, max 15 and current 7 give
        // round(46.67) = 47 percent.
        int max = Math.max(1, audioManager.getStreamMaxVolume(stream));
        int current = Math.max(0, audioManager.getStreamVolume(stream));
        return Math.max(0, Math.min(100, Math.round(current * 100f / max)));
    }

    private void setStreamVolumePercent(AudioManager audioManager, int stream, int percent) {
        int max = Math.max(1, audioManager.getStreamMaxVolume(stream));
        // For example, 47 percent of max 15 gives round(7.05) = 7. Results are clamped to 0..max,
        // and flag 0 shows no volume UI.
        int target = Math.max(0, Math.min(max, Math.round((percent / 100f) * max)));
        audioManager.setStreamVolume(stream, target, 0);
    }

    private void releasePhoneCallAudioRoute() {
        if (!phoneCallAudioRouteApplied) return;
        AudioManager audioManager = audioManager();
        if (audioManager == null) {
            phoneCallAudioRouteApplied = false;
            previousCommunicationDevice = null;
            return;
        }
        try {
            // Put back the device that was routed before. When none was recorded, or it could not
            // be read, clear the override instead.
            if (previousCommunicationDevice != null)
                audioManager.setCommunicationDevice(previousCommunicationDevice);
            else audioManager.clearCommunicationDevice();
            previousCommunicationDevice = null;
            audioManager.setMode(previousAudioMode);
        } catch (RuntimeException error) {
            Log.w("OzzzAndroid", "Could not release phone call audio route", error);
        } finally {
            // The flag is cleared even when restoring threw. The next apply then takes a fresh
            // snapshot, and the web side always receives the updated state.
            phoneCallAudioRouteApplied = false;
            dispatchBluetoothAudioRouteState();
        }
    }

    private void ensureRecordControlMediaSession() {
        if (recordControlMediaSession == null) {
            recordControlMediaSession = new MediaSession(this, "Ozzz phone call controls");
            recordControlMediaSession.setFlags(
                    MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                            | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            recordControlMediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                    // A null intent yields a null key event.
                    KeyEvent keyEvent = mediaButtonIntent == null
                            ? null
                            : mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (shouldCapturePhoneCallRecordButton(keyEvent)) {
                        dispatchPhoneCallRecordButtonToWeb(keyEvent);
                        return true;
                    }
                    // Events not captured fall through to default handling, which can invoke
                    // onPlay, onPause or onStop below.
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }

                @Override
                public void onPlay() {
                    // Transport callbacks carry no key direction, so they are reported as "click".
                    dispatchNativeRecordControlToWeb("headset", "media_play", "click", false);
                }

                @Override
                public void onPause() {
                    dispatchNativeRecordControlToWeb("headset", "media_pause", "click", false);
                }

                @Override
                public void onStop() {
                    dispatchNativeRecordControlToWeb("headset", "media_stop", "click", false);
                }
            }, mainHandler);
        }
        // Every call republishes a paused state that advertises play, pause and stop, then
        // reactivates the session.
        PlaybackState state = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE
                        | PlaybackState.ACTION_PLAY
                        | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_STOP)
                .setState(PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build();
        recordControlMediaSession.setPlaybackState(state);
        recordControlMediaSession.setActive(true);
    }

}

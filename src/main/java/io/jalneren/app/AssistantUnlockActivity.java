/*
 * Shows the compact assistant panel over the lock screen and, once the device is unlocked, asks
 * the voice interaction service for an unlocked session and closes. The panel's action button
 * starts a keyguard dismissal whose callback either continues, finishes on cancel, or re-enables
 * the button with a hint on error. The launched and requestingUnlock flags allow at most one
 * session request and one dismissal at a time. Leaving the activity after it has resumed, while no
 * dismissal is pending, finishes it.
 */
package io.jalneren.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

public final class AssistantUnlockActivity extends Activity {
    private static final String TAG = "OzzzAssistantUnlock";
    private Button unlockButton;
    private TextView description;
    /**
     * Set once the session request is sent; blocks further unlock requests and launches.
     */
    private boolean launched;
    /**
     * True while a keyguard dismissal is in flight.
     */
    private boolean requestingUnlock;
    /**
     * Set on resume; onUserLeaveHint ignores leave hints until then.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Log.i(TAG, "Created locked=" + getSystemService(KeyguardManager.class).isDeviceLocked());
        // Lets the panel appear above the lock screen and wakes the display.
        setShowWhenLocked(true);
        setTurnScreenOn(true);

        boolean dark = (getResources().getConfiguration().uiMode &
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Both callbacks finish, so close, Cancel and drag-to-dismiss all end this activity.
        var panel = new AssistantOverlayView(
            this,
            dark,
            true,
            this::finish,
            this::finish
        );
        description = panel.detail;
        unlockButton = panel.action;
        unlockButton.setOnClickListener(v -> requestUnlock());
        setContentView(panel);
        panel.updateWindow(this);

        var keyguard = getSystemService(KeyguardManager.class);
        // Already unlocked: continue at once without waiting for the button.
        if (keyguard != null && !keyguard.isKeyguardLocked() && !keyguard.isDeviceLocked()) {
            launchAfterUnlock();
        }
    }

    private void requestUnlock() {
        // Ignores repeated taps and taps after launch or while finishing.
        if (requestingUnlock || launched || isFinishing()) return;
        var keyguard = getSystemService(KeyguardManager.class);
        if (keyguard == null) return;
        requestingUnlock = true;
        // Stays disabled unless the error callback re-enables it.
        unlockButton.setEnabled(false);
        keyguard.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
            @Override public void onDismissSucceeded() {
                // Drops a success that arrives after the request was cleared or while the activity
                // is going away.
                if (!requestingUnlock || isFinishing() || isDestroyed()) return;
                requestingUnlock = false;
                launchAfterUnlock();
            }

            @Override public void onDismissCancelled() {
                requestingUnlock = false;
                finish();
            }

            @Override public void onDismissError() {
                requestingUnlock = false;
                unlockButton.setEnabled(true);
                description.setText("Unlock your phone, then hold the power button again.");
            }
        });
    }

    private void launchAfterUnlock() {
        var keyguard = getSystemService(KeyguardManager.class);
        // Rechecks the lock state itself, so it does nothing while the device is still locked.
        if (launched || isFinishing() || keyguard == null ||
            keyguard.isKeyguardLocked() || keyguard.isDeviceLocked()) return;
        // Set before the service call so no later path can launch a second time.
        launched = true;
        OzzzVoiceInteractionService.requestUnlockedKeyguardSession();
        finish();
    }

    @Override protected void onUserLeaveHint() {
        Log.i(TAG, "Leave hint resumed=" + resumed + " requesting=" + requestingUnlock);
        // Leaving while no unlock prompt is pending closes the panel; during a prompt the hint is
        // ignored so the request can complete.
        if (resumed && !requestingUnlock) {
            requestingUnlock = false;
            finish();
        }
        super.onUserLeaveHint();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        Log.i(TAG, "Resumed");
    }
}

package io.jalneren.app;

import android.app.KeyguardManager;
import android.content.Context;

/** Single source for the strict "device is secure and locked" predicate. A missing
 * or faulting keyguard service must fail closed and never permit an attended prompt. */
final class AndroidSecureKeyguard {
    private AndroidSecureKeyguard() {
    }

    static boolean isSecurelyLocked(Context context) {
        // A null context, a missing service, or a thrown exception all report locked.
        if (context == null) return true;
        try {
            KeyguardManager manager =
                    (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // Both conditions are required: a device that is locked but not secure reports false.
            return manager == null || (manager.isDeviceSecure() && manager.isDeviceLocked());
        } catch (RuntimeException ignored) {
            return true;
        }
    }
}

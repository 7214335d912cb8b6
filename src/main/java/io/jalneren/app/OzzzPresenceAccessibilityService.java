package io.jalneren.app;

import android.accessibilityservice.AccessibilityService;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

/**
 * Explicit-presence edge that uses accessibility events as a sign that the user is
 * present.
 *
 * <p>The service only looks at event types. It never reads window contents.</p>
 */
public final class OzzzPresenceAccessibilityService extends AccessibilityService {
    private static final String TAG = "OzzzPresence";

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Connecting alone does not mark presence; it only offers a delivery the gate allows.
        if (!AndroidPassivePresenceGate.canOfferPrompt(this)) return;
        if (NotificationExpectationStore.get(this).getNextPending() == null) return;
        requestDelivery();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        int type = event.getEventType();
        boolean explicitInteraction = isExplicitInteraction(type);
        // A window state change may offer a pending delivery but does not count
        // as a user interaction.
        boolean windowStateChanged =
                type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        // Other event types are ignored before any store access.
        if (!explicitInteraction && !windowStateChanged) return;
        if (explicitInteraction) {
            AndroidPassivePresenceGate.noteUserInteraction(this);
        }
        // Only a discrete interaction confirms presence for a waiting delivery.
        if (explicitInteraction
                && AnnouncementSessionService.confirmPresenceIfWaiting()) return;
        if (!AndroidPassivePresenceGate.canOfferPrompt(this)) return;
        if (NotificationExpectationStore.get(this).getNextPending() == null) return;
        requestDelivery();
    }

    @Override
    public void onInterrupt() {
        // No temporary state or callback is retained.
    }

    private void requestDelivery() {
        try {
            AnnouncementSessionService.requestDelivery(this, false);
        } catch (RuntimeException failure) {
            Log.w(TAG, "Delivery request deferred", failure);
        }
    }

    private static boolean isExplicitInteraction(int type) {
        // Only discrete user actions count; window and content changes are excluded.
        return type == AccessibilityEvent.TYPE_VIEW_CLICKED
                || type == AccessibilityEvent.TYPE_VIEW_SCROLLED
                || type == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED
                || type == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED
                || type == AccessibilityEvent.TYPE_TOUCH_INTERACTION_START
                || type == AccessibilityEvent.TYPE_TOUCH_INTERACTION_END;
    }
}

/*
 * Holds a process-wide volatile flag that connected() sets and disconnected() clears; it starts
 * false in each new process.
 */
package io.jalneren.app;

/** Process-local notification listener connection state. */
final class NotificationListenerRuntimeState {

    private static volatile boolean connected;

    private NotificationListenerRuntimeState() {}

    static void connected() {
        connected = true;
    }

    static void disconnected() {
        connected = false;
    }

    static boolean isConnected() {
        return connected;
    }
}

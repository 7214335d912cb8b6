/*
 * Holds the arguments of one camera-control feedback call so the call can be deferred as a
 * Runnable; run forwards every stored field, unchanged and in constructor order, to the service's
 * applyCameraControlWithFeedback.
 */
package io.jalneren.app;

import org.json.JSONObject;

public final class RealtimeCallFeedbackRunnable implements Runnable {
    public final RealtimeCallService service;
    public final JSONObject control;
    public final JSONObject result;
    public final String summary;
    public final int attempt;
    public final RealtimeCallService.RealtimeLane lane;
    public final JSONObject request;
    public final String objective;
    public final int maxAttempts;

    public RealtimeCallFeedbackRunnable(RealtimeCallService service,
        JSONObject control, JSONObject result, String summary, int attempt,
        RealtimeCallService.RealtimeLane lane, JSONObject request,
        String objective, int maxAttempts) {
        this.service = service;
        this.control = control;
        this.result = result;
        this.summary = summary;
        this.attempt = attempt;
        this.lane = lane;
        this.request = request;
        this.objective = objective;
        this.maxAttempts = maxAttempts;
    }

    @Override
    public void run() {
        // The fields are final, but the JSON objects they point to stay mutable, so this call sees
        // their contents as they are when run executes, not when the runnable was built.
        service.applyCameraControlWithFeedback(
            control, result, summary, attempt, lane, request, objective, maxAttempts);
    }
}

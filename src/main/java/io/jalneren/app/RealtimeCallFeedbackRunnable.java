package io.jalneren.app;

import org.json.JSONObject;

/**
 * Holds one service call's arguments so the call can run later as a Runnable; every field is final
 * and set once.
 */
public final class RealtimeCallFeedbackRunnable implements Runnable {
    public final RealtimeCallService service;
    public final JSONObject payload;
    public final JSONObject source;
    public final String label;
    public final int index;
    public final RealtimeCallService.RealtimeLane lane;
    public final JSONObject extra;
    public final String detail;
    public final int code;

    public RealtimeCallFeedbackRunnable(RealtimeCallService service,
        JSONObject payload, JSONObject source, String label, int index,
        RealtimeCallService.RealtimeLane lane, JSONObject extra,
        String detail, int code) {
        this.service = service;
        this.payload = payload;
        this.source = source;
        this.label = label;
        this.index = index;
        this.lane = lane;
        this.extra = extra;
        this.detail = detail;
        this.code = code;
    }

    @Override
    public void run() {
        // The order must match the target method: several arguments are JSONObjects and two are
        // ints, so a swap would still compile.
        service.applyCameraControlWithFeedback(
            payload, source, label, index, lane, extra, detail, code);
    }
}

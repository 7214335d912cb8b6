package io.jalneren.app;

/** Rejects wake events arriving within a fixed cooldown after the last accepted one. */
final class WakeWordTriggerGate {

  private final long cooldownMs;
  private long lastAcceptedAtMs = Long.MIN_VALUE;

  WakeWordTriggerGate(long cooldownMs) {
    this.cooldownMs = Math.max(0L, cooldownMs);
  }

  boolean tryAcquire(long nowMs) {
    synchronized (this) {
      // The first event and any clock step backwards are accepted. With a 1000 ms cooldown after
      // 5000, 5999 is rejected and 6000 accepted.
      if (lastAcceptedAtMs == Long.MIN_VALUE
          || nowMs < lastAcceptedAtMs
          || nowMs - lastAcceptedAtMs >= cooldownMs) {
        lastAcceptedAtMs = nowMs;
        return true;
      }
      return false;
    }
  }

  synchronized void reset() {
    lastAcceptedAtMs = Long.MIN_VALUE;
  }
}

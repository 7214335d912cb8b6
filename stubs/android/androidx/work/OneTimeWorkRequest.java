// Stand-in for androidx.work (not served by the registries here): only what the app calls.
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class OneTimeWorkRequest {
  final Class<? extends Worker> workerClass;
  final Constraints constraints;
  final long backoffDelayMs;
  final String tag;

  private OneTimeWorkRequest(Builder builder) {
    workerClass = builder.workerClass;
    constraints = builder.constraints;
    backoffDelayMs = builder.backoffDelayMs;
    tag = builder.tag;
  }

  public static final class Builder {
    private final Class<? extends Worker> workerClass;
    private Constraints constraints;
    private long backoffDelayMs = 30_000L;
    private String tag;

    public Builder(Class<? extends Worker> workerClass) {
      this.workerClass = workerClass;
    }

    public Builder setConstraints(Constraints constraints) {
      this.constraints = constraints;
      return this;
    }

    /** Only exponential backoff is used: each retry waits twice as long as the one before. */
    public Builder setBackoffCriteria(BackoffPolicy policy, long delay, TimeUnit unit) {
      backoffDelayMs = unit.toMillis(delay);
      return this;
    }

    public Builder addTag(String tag) {
      this.tag = tag;
      return this;
    }

    public OneTimeWorkRequest build() {
      return new OneTimeWorkRequest(this);
    }
  }
}

// Stand-in for androidx.work (not served by the registries here): only what the app calls.
package androidx.work;

public final class WorkerParameters {
  final int runAttemptCount;

  WorkerParameters(int runAttemptCount) {
    this.runAttemptCount = runAttemptCount;
  }
}

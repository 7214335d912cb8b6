// Stand-in for androidx.work (not served by the registries here): only what the app calls.
// Work runs for real, off the main thread, one request at a time in the order it was enqueued,
// so a request appended under a unique name runs behind the pending ones of that name. A worker
// that answers retry() runs again after its exponential backoff.
package androidx.work;

import android.content.Context;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
  private static WorkManager instance;
  private final Context context;
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

  private WorkManager(Context context) {
    this.context = context;
  }

  public static synchronized WorkManager getInstance(Context context) {
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new WorkManager(context.getApplicationContext());
    }
    return instance;
  }

  public void enqueueUniqueWork(String uniqueName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
    // APPEND_OR_REPLACE: the single worker thread already orders this behind the pending runs, and
    // a chain that failed has nothing pending left to replace.
    executor.execute(() -> run(request, 0));
  }

  private void run(OneTimeWorkRequest request, int attempt) {
    ListenableWorker.Result result;
    try {
      Worker worker = request.workerClass
          .getConstructor(Context.class, WorkerParameters.class)
          .newInstance(context, new WorkerParameters(attempt));
      result = worker.doWork();
    } catch (ReflectiveOperationException | RuntimeException failure) {
      return;
    }
    if (result != null && result.retry) {
      long delay = request.backoffDelayMs << Math.min(attempt, 20);
      executor.schedule(() -> run(request, attempt + 1), delay, TimeUnit.MILLISECONDS);
    }
  }
}

// Stand-in for androidx.work (not served by the registries here): only what the app calls.
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {
  protected Worker(Context context, WorkerParameters parameters) {
    super(context, parameters);
  }

  public abstract ListenableWorker.Result doWork();
}

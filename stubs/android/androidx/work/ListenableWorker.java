// Stand-in for androidx.work (not served by the registries here): only what the app calls.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
  private final Context context;

  protected ListenableWorker(Context context, WorkerParameters parameters) {
    this.context = context;
  }

  public final Context getApplicationContext() {
    return context.getApplicationContext();
  }

  public static final class Result {
    final boolean retry;

    private Result(boolean retry) {
      this.retry = retry;
    }

    public static Result success() {
      return new Result(false);
    }

    public static Result retry() {
      return new Result(true);
    }
  }
}

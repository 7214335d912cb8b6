/*
 * Runs the pending native realtime artifact uploads as background work and asks the scheduler to
 * retry whenever the upload result reports that a retry is needed, otherwise reporting success.
 */
package io.jalneren.app;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class NativeRealtimeArtifactUploadWorker extends Worker {
  public NativeRealtimeArtifactUploadWorker(Context context, WorkerParameters parameters) {
    super(context, parameters);
  }

  @Override
  public ListenableWorker.Result doWork() {
    return NativeRealtimeArtifactUploader.uploadPending(getApplicationContext()).retryNeeded
        ? ListenableWorker.Result.retry() : ListenableWorker.Result.success();
  }
}

/*
 * Background worker that WorkManager runs for the periodic requests
 * FireBaseMessagingService.scheduleJob enqueues; each run only logs the executing thread's ID and
 * reports success, so no retry follows.
 */
package org.cocos2dx.google.push;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class FireJobService extends Worker {
    private final String TAG = "SecondWorker";

    public FireJobService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Log.d(TAG, "thread id = " + Thread.currentThread().getId());
        return ListenableWorker.Result.success();
    }
}

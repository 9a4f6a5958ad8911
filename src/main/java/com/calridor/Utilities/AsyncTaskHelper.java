package com.calridor.Utilities;

import android.os.AsyncTask;
import android.os.Build;

public class AsyncTaskHelper {

    /**
     * Executes the Async Task on the thread pool executor from Ice Cream Sandwich on.
     *
     * @param task   The Async Task
     * @param params Params of background method;
     */
    @SuppressWarnings("unchecked")
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        // From Ice Cream Sandwich on, plain execute() runs tasks one at a time, so the thread pool
        // executor is named to let tasks run in parallel.
        if (DeviceUtility.getOsVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

}

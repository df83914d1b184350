/*
 * Background WorkManager job that logs a debug line with a counter and reports success.
 */
package com.ralnoro.work

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

class MyWorker(appContext: Context, workerParams: WorkerParameters)
    :Worker(appContext,workerParams){
    val TAG = "MyWorker"
    /**
     * Instance field, so it counts only doWork calls on this object.
     */
    var i = 0
    override fun doWork(): Result {
        Log.d(TAG,"I am working $i")
        i++
        return Result.success()
    }
}

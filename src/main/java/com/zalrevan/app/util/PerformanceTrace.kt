/*
 * Writes named timing and failure events to Logcat under one tag. Times come from the elapsed
 * realtime clock, so a mark is the time since a start read earlier from now().
 */
package com.zalrevan.app.util

import android.os.SystemClock
import android.util.Log

object PerformanceTrace {
    private const val TAG = "PerformanceTrace"

    fun now(): Long = SystemClock.elapsedRealtime()

    fun event(name: String) {
        Log.i(TAG, name)
    }

    fun event(name: String, detail: String) {
        Log.i(TAG, "$name $detail")
    }

    fun error(name: String, error: Throwable) {
        Log.w(TAG, name, error)
    }

    fun error(name: String, error: Throwable, detail: String) {
        Log.w(TAG, "$name $detail", error)
    }

    /**
     * Logs the milliseconds elapsed since startedAt, e.g. a start at 1000 read at 1250 gives 250.
     */
    fun mark(name: String, startedAt: Long, detail: String) {
        Log.i(TAG, "$name ms=${now() - startedAt} $detail")
    }
}

/*
 * Stand-in for the Google Cast SDK (play-services-cast-framework is not served by the package registry):
 * the result types of com.google.android.gms.common.api that the player's Cast calls use. A result is
 * delivered to its callback as soon as both are there; a cancelled result is never delivered.
 */
package com.google.android.gms.common.api

class Status(val statusCode: Int) {
    val isSuccess: Boolean get() = statusCode == 0
}

interface Result {
    val status: Status
}

fun interface ResultCallback<R : Result> {
    fun onResult(result: R)
}

class PendingResult<R : Result> {
    private var result: R? = null
    private var callback: ResultCallback<R>? = null
    private var isCanceled = false

    fun setResultCallback(callback: ResultCallback<R>) {
        this.callback = callback
        deliver()
    }

    fun cancel() {
        isCanceled = true
        callback = null
    }

    /** Called by the stand-in device when its answer is ready. */
    fun complete(value: R) {
        result = value
        deliver()
    }

    private fun deliver() {
        val value = result ?: return
        val target = callback ?: return
        if (isCanceled) return
        callback = null
        target.onResult(value)
    }
}

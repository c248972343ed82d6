/*
 * Lets one screen navigation through at a time: a second tap arriving within WINDOW_MS of an
 * accepted one (a double tap, or a D-pad key repeat) is refused, whatever screen it asks for. The
 * label only names the refused navigation in the trace.
 */
package com.zalrevan.app.util

import android.os.SystemClock

object NavigationGate {
    const val WINDOW_MS = 700L
    private var acceptedAt = Long.MIN_VALUE

    @Synchronized
    fun tryAcquire(label: String): Boolean {
        val now = SystemClock.elapsedRealtime()
        // A clock read earlier than the last acceptance (a reset clock) also lets the call through.
        if (acceptedAt != Long.MIN_VALUE && now >= acceptedAt && now - acceptedAt < WINDOW_MS) {
            PerformanceTrace.event("navigation_gate_refused", label)
            return false
        }
        acceptedAt = now
        return true
    }
}

/*
 * Records in shared preferences when a run has stayed up long enough to count as stable, so a
 * later start can tell a crash loop from a settled install.
 */
package com.zalrevan.app.util

import android.content.Context

object CrashDiagnostics {
    private const val PREFS = "crash_diagnostics"

    fun markRuntimeStable(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("runtime_stable_at", System.currentTimeMillis())
            .apply()
    }
}

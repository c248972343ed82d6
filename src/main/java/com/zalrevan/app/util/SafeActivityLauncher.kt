/*
 * Starts an activity without letting a missing target or a refused launch crash the caller. A
 * failure is traced under the caller's label and reported as false, so the caller can show its own
 * notice or undo what it prepared.
 */
package com.zalrevan.app.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent

object SafeActivityLauncher {
    fun launch(activity: Activity, intent: Intent, label: String): Boolean {
        if (activity.isFinishing || activity.isDestroyed) return false
        return try {
            activity.startActivity(intent)
            true
        } catch (error: ActivityNotFoundException) {
            PerformanceTrace.error("activity_launch_failed", error, "label=$label")
            false
        } catch (error: SecurityException) {
            PerformanceTrace.error("activity_launch_failed", error, "label=$label")
            false
        }
    }
}

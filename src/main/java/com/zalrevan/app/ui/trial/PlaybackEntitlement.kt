/*
 * Decides whether an activity may play by asking the customer subscription API when a session
 * token exists, or the screen authenticate API with the stored username and password otherwise.
 * Weak maps keep a grace window and a denial-dialog flag per activity, so each entry goes away
 * with its activity. A refusal clears the grace, runs onDenied and shows one denial dialog. On
 * failure, a 401 goes to session recovery, and transient errors may keep playback within the grace
 * window. Other errors show a toast, and nextCheckMs tells callers when to check again.
 */
package com.zalrevan.app.ui.trial

import android.os.SystemClock
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.data.CustomerApiException
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.ui.login.CustomerSessionRecovery

import java.io.IOException
import java.util.WeakHashMap
import java.util.concurrent.CancellationException

object PlaybackEntitlement {
    /**
     * True while a denial dialog is open for the activity; the dialog's dismiss callback removes
     * the entry.
     */
    private val denialDialogs = WeakHashMap<AppCompatActivity, Boolean>()
    private val grace = WeakHashMap<AppCompatActivity, PlaybackCheckGrace>()
    /**
     * Shared by every activity, so the most recent check sets it.
     */
    var nextCheckMs = 30_000L
        private set

    suspend fun allowFromCatalog(activity: AppCompatActivity): Boolean {
        // Skips the network call while a denial dialog is open, and never finishes the activity on
        // a refusal.
        if (denialDialogs[activity] == true) return false
        return allow(activity, finishOnDenied = false)
    }

    internal fun showDenied(
        activity: AppCompatActivity,
        trial: Boolean,
        challengeAllowed: Boolean,
        finishOnDismiss: Boolean
    ) {
        // The flag stops a second dialog from stacking on an open one.
        if (activity.isFinishing || activity.isDestroyed || denialDialogs[activity] == true) return
        denialDialogs[activity] = true
        DarkzinhoDialog(
            activity,
            if (trial) 4 else 6,
            challengeAllowed
        ) {
            denialDialogs.remove(activity)
            if (finishOnDismiss) activity.finish()
        }.show()
    }

    suspend fun allow(
        activity: AppCompatActivity,
        preserveOnTransientFailure: Boolean = false,
        finishOnDenied: Boolean = true,
        onDenied: () -> Unit = {}
    ): Boolean {
        val token = CustomerSessionStore(activity).token()
        // The grace window permits only the same identity, so a changed token or username loses
        // it.
        val identity = token ?: "legacy:${ApiClient.username.orEmpty()}"
        val state = grace.getOrPut(activity) { PlaybackCheckGrace() }
        return try {
            val trial: Boolean
            var remainingMs: Long? = null
            var challengeAllowed = false
            val allowed = if (token != null) {
                val subscription = CustomerApiGateway.subscription(token)
                trial = subscription.trial
                val lifecycle = subscription.lifecycle
                // Remaining time uses the server's clock from the lifecycle object; a missing or
                // JSON-null server_now leaves remainingMs null.
                val now = lifecycle?.get("server_now")?.takeUnless { it.isJsonNull }?.asString?.let { TrialLifecycle.parseTime(it) }
                val expires = TrialLifecycle.parseTime(subscription.expiresAt)
                remainingMs = now?.let { expires?.minus(it) }
                // 12_000 left stays 12_000, 400 or a negative value becomes 1_000, 120_000 becomes
                // 30_000, and unknown gives 30_000.
                nextCheckMs = remainingMs?.coerceIn(1_000L, 30_000L) ?: 30_000L
                challengeAllowed = lifecycle?.get("challenge_eligible")?.asBoolean == true
                // A missing can_play counts as not allowed.
                lifecycle?.get("can_play")?.asBoolean == true
            } else {
                val response = ScreenApiGateway.authenticate(
                    ApiClient.username.orEmpty(),
                    ApiClient.password.orEmpty()
                )
                trial = response?.isTrial == "1"
                // A null response means not allowed and not a trial.
                response?.active == true && response.canPlay
            }
            // Uses elapsedRealtime, the same clock that permits is checked against.
            if (allowed) state.granted(identity, SystemClock.elapsedRealtime(), remainingMs)
            else {
                state.denied()
                onDenied()
            }
            if (!allowed && !activity.isFinishing && !activity.isDestroyed) {
                showDenied(activity, trial, challengeAllowed, finishOnDenied)
            }
            allowed
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            if (failure is CustomerApiException && failure.status == 401) {
                state.denied()
                onDenied()
                // If recovery handles the 401, it returns false without a toast or finishing.
                if (CustomerSessionRecovery.recover(activity, failure.status, token)) return false
                Toast.makeText(
                    activity,
                    "Não foi possível verificar sua assinatura. Tente novamente.",
                    Toast.LENGTH_LONG
                ).show()
                if (finishOnDenied) activity.finish()
                return false
            }
            // IOException, any 5xx and 429 count as transient.
            val transient = failure is IOException || failure is CustomerApiException &&
                (failure.status in 500..599 || failure.status == 429)
            // Playback continues only when the caller opts in and the same identity is still
            // inside its grace window; the next check comes 5 seconds later.
            if (preserveOnTransientFailure && transient &&
                state.permits(identity, SystemClock.elapsedRealtime())
            ) {
                nextCheckMs = 5_000L
                return true
            }
            // Any other failure is handled like a refusal, but with a toast instead of the denial
            // dialog.
            state.denied()
            onDenied()
            Toast.makeText(
                activity,
                "Não foi possível verificar sua assinatura. Tente novamente.",
                Toast.LENGTH_LONG
            ).show()
            if (finishOnDenied) activity.finish()
            false
        }
    }
}

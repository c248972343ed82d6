/*
 * Watches a signed-in customer's trial while MainActivity is visible. resume starts one loop that
 * reads the subscription, waits until the trial's end by the server's clock (at most a minute per
 * round) and, once the trial has ended without a plan, shows LoginAccessDialog in TRIAL_ENDED
 * mode (plans or support). stop ends the loop. A 401 goes to CustomerSessionRecovery; other
 * failures retry on the next round. parseTime reads the server's ISO times.
 */
package com.zalrevan.app.ui.trial

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zalrevan.app.data.CustomerApiException
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.ui.billing.PlansActivity
import com.zalrevan.app.ui.login.CustomerSessionRecovery
import com.zalrevan.app.ui.support.SupportChannelDialog
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TrialLifecycle(private val activity: AppCompatActivity) {
    private var job: Job? = null
    private var dialog: LoginAccessDialog? = null

    fun resume() {
        if (job?.isActive == true) return
        val token = CustomerSessionStore(activity).token() ?: return
        job = activity.lifecycleScope.launch {
            while (isActive) {
                val waitMs = try {
                    val subscription = CustomerApiGateway.subscription(token)
                    if (!subscription.trial) return@launch
                    val lifecycle = subscription.lifecycle
                    val now = parseTime(lifecycle?.get("server_now")?.takeUnless { it.isJsonNull }?.asString)
                        ?: System.currentTimeMillis()
                    val left = parseTime(subscription.expiresAt)?.minus(now)
                    val canPlay = lifecycle?.get("can_play")?.takeUnless { it.isJsonNull }?.asBoolean
                        ?: subscription.isActive
                    if (!canPlay || left != null && left <= 0) {
                        ended()
                        return@launch
                    }
                    (left ?: 60_000L).coerceIn(1_000L, 60_000L)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: CustomerApiException) {
                    if (CustomerSessionRecovery.recover(activity, failure.status, token)) return@launch
                    60_000L
                } catch (failure: Exception) {
                    60_000L
                }
                delay(waitMs)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private fun ended() {
        if (activity.isFinishing || activity.isDestroyed) return
        dialog?.dismiss()
        dialog = LoginAccessDialog(
            activity = activity,
            mode = LoginAccessDialog.Mode.TRIAL_ENDED,
            onLogin = {},
            onPlans = { activity.startActivity(Intent(activity, PlansActivity::class.java)) },
            onSupport = { SupportChannelDialog.show(activity) },
        ).also { it.show() }
    }

    companion object {
        private val ISO = Regex("""(\d{4}-\d{2}-\d{2})[T ](\d{2}:\d{2}:\d{2})(?:\.(\d+))?(Z|[+-]\d{2}:?\d{2})?""")

        /** Epoch milliseconds of an ISO-8601 time; no zone means UTC; anything else gives null. */
        fun parseTime(value: String?): Long? {
            val match = ISO.matchEntire(value?.trim() ?: return null) ?: return null
            val (date, time, fraction, zone) = match.destructured
            val millis = (fraction + "000").take(3)
            val offset = if (zone.isEmpty() || zone == "Z") "+0000" else zone.replace(":", "")
            return runCatching {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
                    .apply { isLenient = false }
                    .parse("${date}T$time.$millis$offset")?.time
            }.getOrNull()
        }
    }
}

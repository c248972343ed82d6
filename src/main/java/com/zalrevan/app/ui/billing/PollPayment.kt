/*
 * Follows one PIX payment for PaymentActivity: asks CustomerApiGateway.paymentStatus for the
 * activity's paymentId, hands every answer to activity.renderStatus, and stops once the payment
 * counts as approved (paid, processed or "received", the same rule renderStatus shows). A failed
 * request is skipped and retried on the next round. It runs in the activity's lifecycleScope, so
 * it ends with the activity.
 */
package com.zalrevan.app.ui.billing

import com.zalrevan.app.data.CustomerApiGateway
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

private const val PAYMENT_POLL_MS = 5_000L

suspend fun pollPayment(token: String, activity: PaymentActivity) {
    while (true) {
        val payment = try {
            CustomerApiGateway.paymentStatus(token, activity.paymentId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (payment != null) {
            activity.renderStatus(payment)
            if (payment.paid || payment.processed || payment.status.equals("received", true)) return
        }
        delay(PAYMENT_POLL_MS)
    }
}

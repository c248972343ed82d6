/*
 * A PIX payment: its code and QR image, the status flags the payment screen follows, and the plan
 * it pays for. reused is true when the server handed back an open payment instead of a new one.
 */
package com.zalrevan.app.data

data class CustomerPayment(
    val id: String,
    val status: String,
    val amount: Double,
    val pixCode: String?,
    val pixQrCode: String?,
    val dueDate: String?,
    val paidAt: String?,
    val processedAt: String?,
    val paid: Boolean,
    val processed: Boolean,
    val plan: CustomerPlan?,
    val reused: Boolean
)

/*
 * Holds the outcome of a customer registration call; only requestToken is required, and delivery
 * defaults to not pending.
 */
package com.zalrevan.app.data

data class CustomerRegistrationResult(
    val requestToken: String,
    val message: String? = null,
    val verificationChannel: String? = null,
    val verificationDeliveryPending: Boolean = false,
    val verificationMode: String? = null,
    val verificationMessage: String? = null,
    val verificationPhone: String? = null
)

/*
 * A plan offered by the customer API. platform tells the TV plans from the mobile ones.
 */
package com.zalrevan.app.data

data class CustomerPlan(
    val id: Int,
    val name: String,
    val type: String?,
    val platform: String?,
    val durationDays: Int,
    val durationHours: Int,
    val price: Double,
    val maxConnections: Int,
    val allowAdult: Boolean
)

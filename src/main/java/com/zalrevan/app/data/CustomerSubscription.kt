/*
 * The customer's current access: state, flags, expiry, plan and the server's lifecycle object
 * (can_play, server_now, challenge_eligible). trial is the name the playback check reads.
 */
package com.zalrevan.app.data

import com.google.gson.JsonObject

data class CustomerSubscription(
    val state: String,
    val isActive: Boolean,
    val isTrial: Boolean,
    val expiresAt: String?,
    val maxConnections: Int,
    val allowAdult: Boolean,
    val plan: CustomerPlan?,
    val lifecycle: JsonObject?
) {
    val trial: Boolean get() = isTrial
}

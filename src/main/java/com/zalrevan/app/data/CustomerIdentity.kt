/*
 * The customer's profile fields from an auth reply; any of them may be missing.
 */
package com.zalrevan.app.data

data class CustomerIdentity(
    val id: Long?,
    val name: String?,
    val phone: String?,
    val email: String?,
    val phoneVerified: Boolean
)

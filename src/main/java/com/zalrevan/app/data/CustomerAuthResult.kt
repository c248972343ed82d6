/*
 * A signed-in customer as the API returns it: the session token, its expiry, the profile and, when
 * the reply carries them, the streaming credentials.
 */
package com.zalrevan.app.data

data class CustomerAuthResult(
    val token: String,
    val expiresAt: String?,
    val customer: CustomerIdentity?,
    val streamingCredentials: SessionStore.Credentials?
)

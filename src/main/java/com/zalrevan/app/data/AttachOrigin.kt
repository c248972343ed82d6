/*
 * Copies the origin store's pending receipt into an outgoing JSON request body, reading the store
 * on the IO dispatcher.
 */
package com.zalrevan.app.data

import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adds the pending origin receipt to [body] under `attribution_receipt`.
 *
 * Returns the receipt it attached, or null when none is pending.
 */
internal suspend fun attachOrigin(body: JsonObject): String? =
    withContext(Dispatchers.IO) {
        // When nothing is pending, the body stays unchanged and null is returned.
        CustomerApiGateway.originStore().pending()?.also {
            body.addProperty("attribution_receipt", it)
        }
    }

/*
 * Marks an origin receipt as acknowledged in the origin store, doing the store call on the IO
 * dispatcher.
 */
package com.zalrevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Marks the given origin receipt as acknowledged in the origin store.
 */
suspend fun acknowledgeOrigin(receipt: String) {
    withContext(Dispatchers.IO) {
        CustomerApiGateway.originStore().acknowledge(receipt)
    }
}

/*
 * Test stand-in registry shared by the two HTTP stand-ins in one JVM: the customer stand-in puts each
 * streaming username/password pair it hands out here, and the content stand-in accepts exactly the
 * pairs found here. Also the JSON object builder both stand-ins answer with.
 */
package com.zalrevan.stubs

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

object StreamingAccounts {
    val accounts: ConcurrentHashMap<String, String> = ConcurrentHashMap()
}

/** A JSON object of the pairs given; a null value leaves its key out. */
internal fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
    pairs.forEach { (key, value) ->
        when (value) {
            is JsonElement -> add(key, value)
            is Boolean -> addProperty(key, value)
            is Number -> addProperty(key, value)
            null -> Unit
            else -> addProperty(key, value.toString())
        }
    }
}

/*
 * The acquisition receipt store. A build handed out by a partner carries its origin code in the
 * bundled distribution profile (field acquisition_origin). start() turns it into this install's
 * receipt, kept in shared preferences until the server reports it bound to an account; complete
 * and acknowledge close it, so later sign-ups carry no receipt. Builds without an origin have no
 * receipt at all. Every method is blocking and is called on Dispatchers.IO.
 */
package com.zalrevan.app.data

import android.content.Context
import com.google.gson.JsonParser

class EmbeddedAcquisition(private val context: Context) {
    private val prefs = context.getSharedPreferences("embedded_acquisition_v1", Context.MODE_PRIVATE)

    fun start(): String? {
        if (prefs.getBoolean(KEY_DONE, false)) return null
        prefs.getString(KEY_RECEIPT, null)?.let { return it }
        val origin = embeddedOrigin() ?: return null
        prefs.edit().putString(KEY_RECEIPT, origin).commit()
        return origin
    }

    fun pending(): String? =
        prefs.getString(KEY_RECEIPT, null)?.takeUnless { prefs.getBoolean(KEY_DONE, false) }

    fun complete(receipt: String) = close(receipt)

    fun acknowledge(receipt: String) = close(receipt)

    fun rememberName(name: String) {
        prefs.edit().putString(KEY_NAME, name).apply()
    }

    // Only the receipt this install started can be closed.
    private fun close(receipt: String) {
        if (prefs.getString(KEY_RECEIPT, null) == receipt) prefs.edit().putBoolean(KEY_DONE, true).commit()
    }

    // A missing asset or field means no partner origin; a malformed code is ignored.
    private fun embeddedOrigin(): String? = runCatching {
        if ("distribution-profile.json" !in context.assets.list("zalrevan").orEmpty()) return null
        val raw = context.assets.open(DistributionProfile.ASSET).bufferedReader().use { it.readText() }
        JsonParser.parseString(raw).asJsonObject.get("acquisition_origin")?.asString?.trim()
    }.getOrNull()?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{3,64}")) }

    private companion object {
        const val KEY_RECEIPT = "receipt"
        const val KEY_DONE = "done"
        const val KEY_NAME = "affiliate_name"
    }
}

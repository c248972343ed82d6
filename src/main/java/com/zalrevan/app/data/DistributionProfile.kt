/*
 * Reads a support phone number once from a bundled JSON asset or an injected supplier, validates
 * it and caches it in shared preferences. supportPhone runs initialize on every call; once the key
 * exists the asset is never read again, and the cached number is returned only if it still matches
 * the digit pattern, otherwise the caller's default.
 */
package com.zalrevan.app.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonParser

class DistributionProfile(
    private val context: Context,
    private val assetOverride: (() -> String?)? = null,
) {
    @Synchronized
    fun initialize() {
        if (prefs.contains(KEY_SUPPORT_WHATSAPP)) return
        // A missing asset or null supplier result stores nothing, so the lookup repeats on each
        // supportPhone call; parse errors propagate out of initialize and supportPhone.
        val raw = (if (assetOverride != null) assetOverride.invoke() else readAsset()) ?: return
        val phone = parse(raw)
        check(prefs.edit().putString(KEY_SUPPORT_WHATSAPP, phone).commit()) {
            "distribution_profile_storage_failed"
        }
    }

    fun supportPhone(defaultPhone: String): String {
        initialize()
        val value = prefs.getString(KEY_SUPPORT_WHATSAPP, null)
        // Accepts 7 to 15 digits with no leading zero, e.g. "1234567" passes while "0123456"
        // returns defaultPhone.
        return value?.takeIf { it.matches(Regex("[1-9][0-9]{6,14}")) } ?: defaultPhone
    }

    private fun readAsset(): String? {
        if ("distribution-profile.json" !in context.assets.list("zalrevan").orEmpty()) return null
        return context.assets.open(ASSET).bufferedReader().use { it.readText() }
    }

    private val prefs: SharedPreferences
        get() = context.getSharedPreferences("distribution_profile_v1", Context.MODE_PRIVATE)

    companion object {
        const val ASSET = "zalrevan/distribution-profile.json"
        private const val KEY_SUPPORT_WHATSAPP = "support_whatsapp"

        internal fun parse(raw: String): String {
            require(raw.length <= 2048) { "invalid_distribution_profile" }
            val json = JsonParser.parseString(raw).asJsonObject
            // schema must be exactly 1; a missing field or a non-object root throws.
            require(json.get("schema")?.asInt == 1) { "invalid_distribution_profile" }
            val phone = json.get("support_whatsapp")?.asString.orEmpty()
            require(phone.matches(Regex("[1-9][0-9]{6,14}"))) { "invalid_distribution_profile" }
            return phone
        }
    }
}

/*
 * Turns a key chosen inside the hubs into the section key that the server serves. A hub's own key
 * (such as "religious") becomes "hub:<key>", the section holding that hub's whole catalog; a
 * section key passes through trimmed.
 */
package com.zalrevan.app.data

import com.zalrevan.app.ui.hub.HubCatalog

object HubSectionRoutes {
    private const val HUB_PREFIX = "hub:"

    fun navigationKey(key: String): String {
        val clean = key.trim()
        return if (HubCatalog.spec(clean) != null) "$HUB_PREFIX$clean" else clean
    }
}

/*
 * Narrows the search to one content hub of the drawer (HubCatalog's keys). The label names the hub
 * in the screen's texts, and allowedTypes decides which type chips the search offers there.
 */
package com.zalrevan.app.ui.search

import com.zalrevan.app.model.ContentType

class HubSearchScope private constructor(
    val key: String,
    val label: String,
    val allowedTypes: Set<ContentType>
) {
    companion object {
        private val ALL = setOf(ContentType.MOVIE, ContentType.SERIES, ContentType.LIVE)
        private val scopes = listOf(
            HubSearchScope("live", "TV ao vivo", setOf(ContentType.LIVE)),
            HubSearchScope("movies", "Filmes", setOf(ContentType.MOVIE)),
            HubSearchScope("series", "Séries", setOf(ContentType.SERIES)),
            HubSearchScope("kids", "Infantil", ALL),
            HubSearchScope("sports", "Esportes", setOf(ContentType.LIVE, ContentType.MOVIE)),
            HubSearchScope("religious", "Religiosos", ALL)
        )

        /** The key is matched without regard to case or surrounding spaces; null or unknown gives null. */
        fun fromKey(key: String?): HubSearchScope? {
            val wanted = key?.trim()?.lowercase() ?: return null
            return scopes.firstOrNull { it.key == wanted }
        }
    }
}

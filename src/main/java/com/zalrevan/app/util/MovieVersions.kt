/*
 * Turns a film and its other versions (dubbed, subtitled) into the small list that travels as the
 * "movie_versions" intent extra. Each member keeps only id, type, title, categoryName, duration
 * and videoUrl, bounded by IntentPayloadLimiter, with the film itself first. A title that is not a
 * film, or a film without other versions, gives an empty list.
 */
package com.zalrevan.app.util

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType

object MovieVersions {
    fun compactMembers(content: Content): List<Content> {
        val versions = content.versions
        if (content.type != ContentType.MOVIE || versions.isNullOrEmpty()) return emptyList()
        return (listOf(content) + versions).distinctBy { it.id }.map {
            Content(
                id = it.id,
                type = ContentType.MOVIE,
                title = IntentPayloadLimiter.title(it.title),
                categoryName = IntentPayloadLimiter.category(it.categoryName),
                duration = IntentPayloadLimiter.duration(it.duration),
                videoUrl = IntentPayloadLimiter.url(it.videoUrl)
            )
        }
    }
}

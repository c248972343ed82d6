/*
 * One catalog title as the screens show it: a live channel, a film or a series. A film may carry
 * its other versions (dubbed, subtitled) as members.
 */
package com.zalrevan.app.model

data class Content(
    val id: Int,
    val type: ContentType,
    val title: String,
    val description: String? = null,
    val displayYear: String? = null,
    val rating: String? = null,
    val posterUrl: String? = null,
    val bannerUrl: String? = null,
    val categoryName: String? = null,
    val tmdbId: Int? = null,
    val duration: String? = null,
    val videoUrl: String? = null,
    val versions: List<Content>? = null,
    val isShowAllCard: Boolean = false
)

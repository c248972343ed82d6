/*
 * Immutable media item to cast, with start position, duration, live flag and autoplay choice.
 */
package com.zalrevan.app.cast

data class TvMedia(
    val url: String,
    val title: String,
    val mimeType: String,
    val isLive: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    val autoplay: Boolean,
    val sourceId: Int? = null
)

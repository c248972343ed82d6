/*
 * One episode of a series, with its season and number; url is filled when a play token is
 * resolved.
 */
package com.zalrevan.app.model

data class Episode(
    val id: Int,
    val title: String,
    val season: Int,
    val number: Int,
    val url: String = "",
    val description: String? = null,
    val posterUrl: String? = null,
    val durationSecs: Int? = null
)

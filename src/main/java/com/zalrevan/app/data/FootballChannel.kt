/*
 * A live channel that shows a football match; id is the live title id that play("live", id) takes.
 */
package com.zalrevan.app.data

data class FootballChannel(
    val id: Int,
    val name: String?,
    val logoUrl: String?
)

/*
 * One match of the football agenda with the channels that show it. The agenda screen passes it to
 * the details screen as Gson JSON, so every field is a plain value.
 */
package com.zalrevan.app.data

data class FootballGame(
    val id: String,
    val league: String?,
    val home: String?,
    val away: String?,
    val startsAt: String?,
    val status: String?,
    val homeScore: Int?,
    val awayScore: Int?,
    val channels: List<FootballChannel>?
)

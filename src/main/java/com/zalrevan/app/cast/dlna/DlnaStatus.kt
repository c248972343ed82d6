/*
 * One status reading of a TV: its transport state, and the position, duration and seek support
 * when it reported them.
 */
package com.zalrevan.app.cast.dlna

data class DlnaStatus(
    val transportState: String,
    val positionMs: Long?,
    val durationMs: Long?,
    val seekSupported: Boolean?
)

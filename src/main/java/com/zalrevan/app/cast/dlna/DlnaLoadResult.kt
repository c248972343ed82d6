/*
 * What a load reached on the TV: the transport state, seek support, a warning for the user when
 * the TV did not confirm everything, and the position and duration it reported.
 */
package com.zalrevan.app.cast.dlna

data class DlnaLoadResult(
    val state: String,
    val seekSupported: Boolean?,
    val warningMessage: String?,
    val positionMs: Long?,
    val durationMs: Long?
)

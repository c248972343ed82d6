/*
 * Immutable snapshot of casting state: target device, current media, connection and playback
 * progress, and flags for busy commands and pending resumes.
 */
package com.zalrevan.app.cast

import com.zalrevan.app.cast.dlna.DlnaDevice

/**
 * Every field has a default, so the no-argument instance is an idle state with no device, with
 * responding starting true.
 */
data class TvPlaybackState(
    val device: DlnaDevice? = null,
    val media: TvMedia? = null,
    val connecting: Boolean = false,
    val active: Boolean = false,
    val playing: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val seekSupported: Boolean = false,
    val responding: Boolean = true,
    val returnToPhone: TvMedia? = null,
    val notice: String? = null,
    val commandBusy: Boolean = false,
    val pendingResumeMs: Long? = null,
    val completed: Boolean = false
)

/*
 * Reads the device's current playback position for a status update.
 */
package com.zalrevan.app.cast.dlna

private class StatusPosition(
    private val session: DlnaSession,
    private val device: DlnaDevice
) {
    suspend operator fun invoke() = session.readPosition(device)
}

/*
 * Reads the device's current playback position through the session.
 */
package com.zalrevan.app.cast.dlna

private class UnconfirmedResumePosition(
    private val session: DlnaSession,
    private val device: DlnaDevice
) {
    suspend operator fun invoke() = session.readPosition(device)
}

/*
 * Asks the session for the device's current transport state.
 */
package com.zalrevan.app.cast.dlna

internal class LoadInternalTransportState(
    private val session: DlnaSession,
    private val device: DlnaDevice
) {
    suspend operator fun invoke() = session.transportState(device)
}

/*
 * Reads the device position using the mode held in the shared holder. The holder is read on each
 * call, so an update by another holder is seen.
 */
package com.zalrevan.app.cast.dlna

import kotlin.jvm.internal.Ref

internal class SeekConfirmPosition(
    private val session: DlnaSession,
    private val device: DlnaDevice,
    private val mode: Ref.ObjectRef<String>
) {
    suspend operator fun invoke() = session.readPosition(device, mode.element)
}

/*
 * After a seek, repeatedly reads the position with SeekConfirmPosition. It waits one poll delay
 * between reads and returns the first position that fits the accepted range. It records whether
 * any position came back at all.
 */
package com.zalrevan.app.cast.dlna

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class SeekConfirmLoop(
    private val session: DlnaSession,
    private val positionReported: Ref.BooleanRef,
    private val targetMs: Long,
    private val device: DlnaDevice,
    private val mode: Ref.ObjectRef<String>
) {
    // Polls the renderer until the reported position falls within the accepted range around the seek target.
    suspend operator fun invoke(scope: CoroutineScope): DlnaSession.Position? {
        var last = session.optional { SeekConfirmPosition(session, device, mode).invoke() }
        while (true) {
            val current = last?.positionMs
            // Set as soon as any read gives a position, even one outside the range.
            if (current != null) positionReported.element = true
            // For a non-zero target, a reported 0 never counts. For target 0, any position may
            // count.
            val reachedTarget = targetMs == 0L || (current != null && current > 0L)
            // For target 60000 the accepted range is 57000 to 66000. For target 2000 the lower
            // bound becomes 0, giving 0 to 8000.
            if (
                reachedTarget &&
                current != null &&
                current >= (targetMs - 3_000L).coerceAtLeast(0L) &&
                current <= targetMs + 6_000L
            ) {
                return last
            }
            // Returning a matching position is the only way out of the loop.
            delay(session.timing.pollDelayMs)
            last = session.optional { SeekConfirmPosition(session, device, mode).invoke() }
        }
    }
}

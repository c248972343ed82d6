/*
 * Drives a DLNA device through transport changes by sending an action and then polling its
 * transport state and current URI until a wanted condition holds or a DlnaTiming limit expires.
 * Every poll waits pollDelayMs between queries. Query results pass through optional, and a null
 * result simply counts as not ready yet.
 */
package com.zalrevan.app.cast.dlna

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

class DlnaSession internal constructor(
    timing: DlnaTiming,
) : DlnaRemote {
    private val timing = timing

    internal suspend fun sendStateCommand(
        device: DlnaDevice,
        name: String,
        target: String,
        args: Array<Pair<String, String>>,
    ) {
        // Runs at most five attempts. Only attempt 4 rethrows a 701/702 error; earlier ones wait
        // retryDelayMs and resend.
        repeat(5) { attempt ->
            try {
                action(device, name, *args)
                return
            } catch (error: DlnaException) {
                // AVTransport errors 701/702: accept the command if the device already reports the target state.
                if (error.upnpErrorCode !in setOf(701, 702)) throw error
                val observed = optional { queryConfirmedState(device) }
                if (observed == target) return
                if (attempt == 4) throw error
                delay(timing.retryDelayMs)
            }
        }
    }

    /**
     * Stops on the first state in desired, or returns null as confirmed on timeout. Either way
     * lastKnown keeps the latest state that was neither null nor "UNKNOWN".
     */
    private suspend fun observeState(device: DlnaDevice, desired: Set<String>, timeoutMs: Long): StateObservation {
        var lastKnown: String? = null
        val confirmed = withTimeoutOrNull(timeoutMs) {
            var state: String?
            do {
                state = optional { queryTransportState(device) }
                if (state != null && state != "UNKNOWN") lastKnown = state
                val reached = state in desired
                // Skips the delay once the state matches, so a confirmed state returns at once.
                if (!reached) delay(timing.pollDelayMs)
            } while (!reached)
            state
        }
        return StateObservation(confirmed, lastKnown)
    }

    /**
     * On timeout this gives null, and the last known state is dropped.
     */
    internal suspend fun awaitState(device: DlnaDevice, desired: Set<String>): String? =
        observeState(device, desired, timing.readinessTimeoutMs).confirmed

    @Throws(DlnaException::class)
    internal suspend fun awaitLoadedTransport(device: DlnaDevice, url: String): String =
        withTimeoutOrNull(timing.loadReadinessTimeoutMs) {
            var actualUri: String?
            var state: String?
            do {
                // A blank or "NOT_IMPLEMENTED" URI becomes null and is accepted as matching. For
                // example, CurrentURI "NOT_IMPLEMENTED" with state "PAUSED_PLAYBACK" returns
                // "PAUSED_PLAYBACK".
                actualUri = optional { queryCurrentUri(device) }
                    ?.get("CurrentURI")
                    ?.takeIf { it.isNotBlank() && it != "NOT_IMPLEMENTED" }
                state = optional { queryTransportState(device) }
                val stateReady = state in setOf("STOPPED", "PAUSED_PLAYBACK", "PLAYING")
                val uriReady = actualUri == null || actualUri == url
                if (!stateReady || !uriReady) delay(timing.pollDelayMs)
            } while (!stateReady || !uriReady)
            // This is never null here, since leaving the loop requires a state in the ready set.
            state
        } ?: throw DlnaException("A TV não confirmou que a mídia está pronta para reprodução.")
}

/*
 * Reads a DLNA renderer's playback status by sending control actions through the transport and
 * folding the replies into a DlnaStatus. Each action carries InstanceID "0" plus any caller
 * arguments. The transport state is required, while position and seek capability are optional
 * reads: they are capped by timing.optionalPollTimeoutMs and drop to null when a DlnaException
 * occurs. Seek capability is kept per device id across calls.
 */
package com.zalrevan.app.cast.dlna

import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

internal class DlnaSession(
    private val transport: DlnaTransport,
    private val timing: DlnaTiming,
) : DlnaRemote {

    /**
     * Concurrent map keyed by device id, so it can be read and written from concurrent coroutines
     * without extra locking. An entry here skips the advertised-seek query and overrides its
     * result.
     */
    private val seekCapability = ConcurrentHashMap<String, Boolean>()

    private suspend fun statusPosition(device: DlnaDevice): Position {
        // Only InstanceID is sent. Position and duration come from the RelTime and TrackDuration
        // outputs.
        val info = action(device, "GetPositionInfo", emptyArray())
        return Position(
            positionMs = parseHhmmss(info["RelTime"]),
            durationMs = parseHhmmss(info["TrackDuration"]),
        )
    }

    private suspend fun statusAdvertisedSeek(device: DlnaDevice): Boolean? {
        val protocolInfo = device.connectionManager?.let { serviceUrls ->
            action(
                device = serviceUrls.copy(controlUrl = serviceUrls.connectionManagerControlUrl),
                name = "GetProtocolInfo",
                arguments = emptyArray(),
            )["Sink"]
        } ?: return null
        return null
    }

    private suspend fun statusInternal(device: DlnaDevice): DlnaStatus {
        // This call is not wrapped in optional or a timeout here, so its DlnaException fails the
        // whole refresh.
        val confirmed = transportState(device)
        // Optional reads get their own short timeout so a slow query cannot stall the status refresh.
        val position = withTimeoutOrNull(timing.optionalPollTimeoutMs) {
            optional { statusPosition(device) }
        }
        // With a cached entry the query is skipped and advertisedSeek stays null, so the cached
        // value is used.
        val advertisedSeek = if (seekCapability.containsKey(device.id)) {
            null
        } else {
            withTimeoutOrNull(timing.optionalPollTimeoutMs) {
                optional { statusAdvertisedSeek(device) }
            }
        }
        // A known seek capability for the device takes precedence over the advertised one.
        return DlnaStatus(
            confirmed,
            position?.positionMs,
            position?.durationMs,
            seekCapability[device.id] ?: advertisedSeek,
        )
    }

    suspend fun transportState(device: DlnaDevice): String {
        val result = action(device, "GetTransportInfo", emptyArray())
        // Locale.US keeps the uppercasing independent of the device locale. For example, " playing
        // " becomes "PLAYING", and a blank or missing value gives "UNKNOWN".
        return result["CurrentTransportState"]
            ?.trim()
            ?.uppercase(Locale.US)
            ?.ifBlank { "UNKNOWN" }
            ?: "UNKNOWN"
    }

    private suspend inline fun <T> commandBudget(
        message: String,
        crossinline block: suspend () -> T,
    ): T = try {
        withTimeout(timing.commandTimeoutMs) {
            block()
        }
    } catch (e: TimeoutCancellationException) {
        coroutineContext.ensureActive()
        throw DlnaException(message)
    }

    private suspend fun action(
        device: DlnaDevice,
        name: String,
        arguments: Array<Pair<String, String>>,
    ): Map<String, String> = transport.action(
        device = device,
        actionName = name,
        arguments = linkedMapOf("InstanceID" to "0").apply {
            // The linked map keeps InstanceID first. A caller pair with the same key replaces its
            // value but keeps it in first position.
            arguments.forEach { (key, value) -> put(key, value) }
        },
    )

    private suspend inline fun <T> optional(crossinline block: suspend () -> T): T? =
        try {
            block()
        } catch (e: CancellationException) {
            // Because TimeoutCancellationException is a CancellationException, a timeout passes
            // through here and the enclosing withTimeoutOrNull turns it into null.
            throw e
        } catch (e: DlnaException) {
            null
        }

    private data class Position(
        val positionMs: Long?,
        val durationMs: Long?,
        val resumeConfirmed: Boolean = true,
    )

    private data class StateObservation(
        val confirmed: String?,
        val lastKnown: String?,
    )
}

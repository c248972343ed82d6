/*
 * Queries a DLNA renderer to confirm that playback started, to list the transport actions it
 * allows, to wait until seeking is possible and to read the playhead. Each query is bounded by a
 * DlnaTiming timeout, and optional reads that yield nothing fall back to defaults instead of
 * failing. The playhead read picks relative or absolute time from the per-device mode kept in
 * seekMode.
 */
package com.zalrevan.app.cast.dlna

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

// Reads playback confirmation, transport actions, seek availability and the position.
// Members used here, declared elsewhere in this class:
//   private suspend fun observeState(device: DlnaDevice, desired: Set<String>, timeoutMs: Long): StateObservation
//   suspend fun action(device: DlnaDevice, name: String, vararg arguments: Pair<String, String>): Map<String, String>
//   suspend fun <T> optional(block: suspend () -> T?): T?
//   class Position
//   private class StateObservation
class DlnaSession(
    internal val timing: DlnaTiming,
) : DlnaRemote {
    /**
     * Maps device id to a time mode; readPosition uses it as its default, and a missing entry
     * means relative time is preferred.
     */
    private val seekMode = ConcurrentHashMap<String, String>()

    internal suspend fun confirmLoadedPlayback(device: DlnaDevice): Boolean {
        val observation = observeState(
            device = device,
            desired = setOf("PLAYING"),
            timeoutMs = timing.loadReadinessTimeoutMs,
        )
        // A confirmed PLAYING returns true, a state seen but not PLAYING throws, and nothing
        // observed at all returns false.
        if (observation.confirmed == "PLAYING") return true
        if (observation.lastKnown != null) {
            throw DlnaException("A TV recebeu o vídeo, mas não iniciou a reprodução. Aguarde o carregamento e tente novamente.")
        }
        return false
    }

    private suspend fun currentTransportActions(device: DlnaDevice): Set<String>? {
        // Yields null on timeout, on no result or on NOT_IMPLEMENTED; otherwise "Play, Seek"
        // becomes {PLAY, SEEK}.
        return withTimeoutOrNull(timing.optionalPollTimeoutMs) {
            optional { action(device, "GetCurrentTransportActions") }
                ?.get("Actions")
                ?.takeUnless { it.trim().equals("NOT_IMPLEMENTED", ignoreCase = true) }
                ?.split(',')
                ?.map { it.trim().uppercase(Locale.US) }
                ?.toSet()
        }
    }

    private suspend fun awaitSeekAvailable(device: DlnaDevice): Boolean {
        return withTimeoutOrNull(timing.readinessTimeoutMs) {
            // Polls until SEEK is listed; if the readiness timeout ends the loop, the null result
            // compares unequal to true and gives false.
            while (true) {
                val actions = currentTransportActions(device)
                // Renderers that do not report their actions are assumed to allow seeking.
                if (actions == null || "SEEK" in actions) return@withTimeoutOrNull true
                delay(timing.pollDelayMs)
            }
        } == true
    }

    private suspend fun unconfirmedResume(device: DlnaDevice): Position {
        // The position defaults to 0 and is marked unconfirmed.
        val position = withTimeoutOrNull(timing.optionalPollTimeoutMs) {
            optional { readPosition(device) }
        }
        return Position(
            positionMs = position?.positionMs ?: 0L,
            durationMs = position?.durationMs,
            confirmed = false,
        )
    }

    internal suspend fun readPosition(
        device: DlnaDevice,
        mode: String? = seekMode[device.id],
    ): Position {
        val info = action(device, "GetPositionInfo")
        val rel = DlnaProtocol.parseTime(info["RelTime"])
        val abs = DlnaProtocol.parseTime(info["AbsTime"])
        // In ABS_TIME mode an AbsTime of 0 is skipped, so abs 0 with rel 12000 gives 12000.
        val position = when (mode) {
            "ABS_TIME" -> abs?.takeIf { it > 0L } ?: rel ?: abs
            else -> rel ?: abs
        }
        // A zero TrackDuration becomes null, meaning unknown.
        val duration = DlnaProtocol.parseTime(info["TrackDuration"])?.takeIf { it > 0L }
        return Position(position, duration)
    }
}

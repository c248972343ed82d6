/*
 * Sends a seek to a DLNA device and keeps two concurrent per-device maps, keyed by device id, that
 * record whether seeking worked and which unit worked. seekInternal runs up to two rounds. Each
 * round sends the Seek action up to five times and reacts to UPnP error codes by switching unit,
 * preparing playback once, waiting, or ending the call. After the device accepts the action, it
 * waits for confirmation with a timeout picked by allowUnconfirmedResume. A confirmed seek stores
 * the capability and the unit for later calls.
 */
package com.zalrevan.app.cast.dlna

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

class DlnaSession(
    internal val timing: DlnaTiming,
) : DlnaRemote {
    /**
     * Per device: true after a confirmed seek, false after the device rejects Seek with 710 or
     * 401.
     */
    private val seekCapability = ConcurrentHashMap<String, Boolean>()

    /**
     * Unit that last confirmed a seek on each device; seekInternal starts from it and otherwise
     * from REL_TIME.
     */
    private val seekMode = ConcurrentHashMap<String, String>()

    /**
     * Sends a seek to the device, retries on recoverable UPnP errors, and then waits
     * for the device to confirm the new position.
     */
    private suspend fun seekInternal(
        device: DlnaDevice,
        positionMs: Long,
        prepareWhenStopped: (suspend () -> Unit)?,
        allowUnconfirmedResume: Boolean,
    ): Position? {
        val targetMs = positionMs.coerceAtLeast(0)
        // Truncates to whole seconds, so 65_432 ms becomes 65_000; both the formatted target and
        // the confirmation check use this value.
        val targetSeconds = (targetMs / 1000L) * 1000L
        // Changes to unit carry over into later action attempts and into the second round.
        var unit = seekMode[device.id] ?: "REL_TIME"
        var lastError: DlnaException? = null
        var didPrepare = false
        // Set by the confirmation wait once the device has reported a position.
        var positionReported = false
        for (attempt in 0 until 2) {
            var accepted = false
            for (actionAttempt in 0 until 5) {
                try {
                    action(
                        device,
                        "Seek",
                        "Unit" to unit,
                        "Target" to DlnaProtocol.formatTime(targetSeconds),
                    )
                    accepted = true
                    break
                } catch (exception: DlnaException) {
                    lastError = exception
                    when {
                        // The first 710 while on REL_TIME only switches to ABS_TIME and retries at
                        // once; a 710 on ABS_TIME falls to the next branch.
                        exception.upnpErrorCode == 710 && unit == "REL_TIME" -> {
                            unit = "ABS_TIME"
                        }

                        exception.upnpErrorCode == 710 ||
                                exception.upnpErrorCode == 401 -> {
                            seekCapability[device.id] = false
                            if (allowUnconfirmedResume) {
                                return unconfirmedResume(device)
                            }
                            throw exception
                        }

                        (exception.upnpErrorCode == 701 ||
                                exception.upnpErrorCode == 702) &&
                                !didPrepare &&
                                prepareWhenStopped != null -> {
                            // Preparation runs at most once per call, and the action is then
                            // retried without delay.
                            didPrepare = true
                            prepareWhenStopped()
                        }

                        (exception.upnpErrorCode == 701 ||
                                exception.upnpErrorCode == 702 ||
                                exception.upnpErrorCode == 711) &&
                                actionAttempt != 4 -> {
                            // Waits between tries except on the fifth action attempt, which falls
                            // through to the unconfirmed resume or rethrow branches.
                            delay(timing.retryDelayMs)
                        }

                        allowUnconfirmedResume &&
                                (exception.upnpErrorCode == 701 ||
                                        exception.upnpErrorCode == 702 ||
                                        exception.upnpErrorCode == 711) -> {
                            return unconfirmedResume(device)
                        }

                        else -> throw exception
                    }
                }
            }
            if (!accepted) {
                // Reached when the fifth attempt only switched unit or ran the preparation step.
                throw lastError ?: DlnaException("A TV não aceitou a nova posição.")
            }
            val timeout = if (allowUnconfirmedResume) {
                timing.resumeConfirmationTimeoutMs
            } else {
                timing.seekConfirmationTimeoutMs
            }
            val confirmed = withTimeoutOrNull(timeout) {
                seekConfirmed(device, targetSeconds, unit) { positionReported = true }
            }
            if (confirmed != null) {
                seekCapability[device.id] = true
                seekMode[device.id] = unit
                return confirmed
            }
            // With resume allowed, a timeout before any reported position returns an empty
            // Position instead of starting a second round.
            if (allowUnconfirmedResume && !positionReported) {
                return Position(null, null, false)
            }
            // Only the first round retries, moving REL_TIME to ABS_TIME before the delay.
            if (attempt == 0) {
                if (unit == "REL_TIME") {
                    unit = "ABS_TIME"
                }
                delay(timing.retryDelayMs)
            }
        }
        // Two rounds without confirmation end in an exception, or in an unconfirmed resume when
        // that is allowed.
        if (!allowUnconfirmedResume) {
            throw DlnaException("A TV recebeu o comando, mas não mudou para a posição solicitada.")
        }
        return unconfirmedResume(device)
    }
}

/*
 * Runs play, pause, stop, seek and status commands against a DLNA renderer, and serializes them
 * through one mutex so only one command reaches a device at a time. Each public command takes the
 * lock and runs its request inside commandBudget, which gets a Portuguese message for the user.
 * stopInternal sends Stop and waits for an idle transport before removing the device from
 * ownedDevices. stopAfterFailedLoad reuses stopInternal under the lock to clean up after a failed
 * load.
 */
package com.zalrevan.app.cast.dlna

import java.util.Collections
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part 3 of 7 of the DlnaSession class. This part covers the play, pause,
// stop, seek and status commands, the failed-load stop check, and the internal stop path.
// Members used here but declared in other parts:
//   private suspend fun <T> commandBudget(message: String, block: suspend () -> T): T
//   suspend fun awaitState(device: DlnaDevice, desired: Set<String>): String?
//   suspend fun statusInternal(device: DlnaDevice): DlnaStatus
//   suspend fun transportState(device: DlnaDevice): String?
//   suspend fun action(device: DlnaDevice, name: String, vararg arguments: Pair<String, String>): Map<String, String>
class DlnaSession : DlnaRemote {

    /**
     * kotlinx Mutex is not reentrant, so code that already holds it must call stopInternal or
     * statusInternal directly, not the public commands, or it deadlocks.
     */
    private val commands = Mutex()
    private var currentUrl: String? = null
    private var busyRenderId: String? = null
    /**
     * Synchronized so membership checks stay consistent even when they run outside the commands
     * lock.
     */
    private val ownedDevices = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * NonCancellable lets cleanup finish even if the caller was cancelled. Timing out after 1500
     * ms yields null, so the `== true` check returns false.
     */
    private suspend fun stopAfterFailedLoad(device: DlnaDevice) = withContext(NonCancellable) {
        withTimeoutOrNull(1_500) {
            commands.withLock {
                // Falls back to the passed device when no cached or discovered render has the same
                // id.
                val currentRender = cachedRenderOrDiscover().firstOrNull { it.id == device.id } ?: device
                try {
                    if (requiresMediaReload(currentRender) && ownedDevices.contains(currentRender.id)) {
                        runCatching { stopInternal(currentRender) }.isSuccess
                    } else {
                        // A failed state query gives null, which feeds the checks below.
                        val state = runCatching { transportState(currentRender) }.getOrNull()
                        if (ownedDevices.contains(currentRender.id) &&
                            (state !in albumUiIdleStates || currentUrl != null || busyRenderId == currentRender.id)
                        ) stopInternal(currentRender)
                        // Reports the state read before any Stop. For example, an owned device in
                        // PLAYING is stopped, yet this returns false.
                        state in albumUiIdleStates
                    }
                } finally {
                    // Runs even when stopInternal throws.
                    invalidateRouteForDevice(currentRender.id)
                }
            }
        } == true
    }

    override suspend fun play(device: DlnaDevice) {
        commands.withLock {
            commandBudget("A TV não confirmou o início da reprodução.") {
                playRequest(device)
            }
        }
    }
    override suspend fun pause(device: DlnaDevice) {
        commands.withLock {
            commandBudget("A TV não confirmou a pausa. Tente novamente após o carregamento.") {
                pauseRequest(device)
            }
        }
    }
    override suspend fun stop(device: DlnaDevice) {
        commands.withLock {
            commandBudget("A TV não confirmou que parou. Verifique a reprodução na TV.") {
                stopRequest(device)
            }
        }
    }

    suspend fun stopInternal(device: DlnaDevice) {
        try {
            action(device, "Stop")
        } catch (exception: DlnaException) {
            // UPnP error 701 is accepted only when the renderer already reports an idle transport.
            if (exception.upnpErrorCode == 701 &&
                transportState(device).let { it == "STOPPED" || it == "NO_MEDIA_PRESENT" }
            ) {
                ownedDevices.remove(device.id)
                return
            }
            throw exception
        }
        // A null result is treated as unconfirmed, so the device stays in ownedDevices and the
        // error is retryable.
        if (awaitState(device, setOf("STOPPED", "NO_MEDIA_PRESENT")) == null) {
            throw DlnaException(
                "A TV recebeu o comando, mas não confirmou que parou.",
                retryable = true
            )
        }
        ownedDevices.remove(device.id)
    }

    override suspend fun seek(device: DlnaDevice, positionMs: Long) {
        commands.withLock {
            commandBudget("A TV não confirmou a nova posição. Tente novamente após o carregamento.") {
                seekRequest(device, positionMs)
            }
        }
    }

    /**
     * Waits for any running command before reading status.
     */
    override suspend fun getStatus(device: DlnaDevice): DlnaStatus = commands.withLock {
        statusInternal(device)
    }
}

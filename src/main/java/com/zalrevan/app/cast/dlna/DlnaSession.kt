/*
 * Runs DLNA loads one at a time under a mutex, bounds each with a timeout, and on failure decides
 * whether to stop the device before rethrowing. The mutable assumeAccepted ref is handed to
 * loadOnDevice so its value is still readable in the catch blocks, and together with ownedDevices
 * it decides whether stopAfterFailedLoad runs. That stop's result then sets the
 * provenLoadRejection and acceptanceConfirmed flags on the rethrown DlnaException.
 */
package com.zalrevan.app.cast.dlna

import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class DlnaSession(
    private val transport: DlnaTransport,
    private val timing: DlnaTiming = DlnaTiming()
) : DlnaRemote {
    /**
     * Holding this lock for a whole load keeps ownership checks and stop decisions of one load
     * from interleaving with another's.
     */
    private val commands = Mutex()
    private val seekCapability = ConcurrentHashMap<String, Boolean>()
    private val seekMode = ConcurrentHashMap<String, String>()
    /**
     * A device id in this set makes a failed load stop the device even when the current attempt
     * was never accepted.
     */
    private val ownedDevices: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /** Loads media through [loadPrepared] with default resource info. */
    override suspend fun load(
        device: DlnaDevice,
        url: String,
        title: String,
        mimeType: String,
        isLive: Boolean,
        startPositionMs: Long,
        autoplay: Boolean
    ): DlnaLoadResult {
        return loadPrepared(
            device = device,
            url = url,
            title = title,
            mimeType = mimeType,
            isLive = isLive,
            startPositionMs = startPositionMs,
            autoplay = autoplay,
            resource = DlnaResourceInfo()
        )
    }

    override suspend fun loadPrepared(
        device: DlnaDevice,
        url: String,
        title: String,
        mimeType: String,
        isLive: Boolean,
        startPositionMs: Long,
        autoplay: Boolean,
        resource: DlnaResourceInfo
    ): DlnaLoadResult {
        commands.withLock {
            // A Ref rather than a local var, so a value set inside the timeout lambda remains
            // visible to the catch blocks.
            val assumeAccepted = Ref.BooleanRef()
            // Whether this session already owned the device before the load began.
            val sessionWasOwned = device.id in ownedDevices
            try {
                // withTimeout throws TimeoutCancellationException, a subclass of
                // CancellationException, so the timeout handler must come before the plain
                // cancellation handler.
                return withTimeout(timing.loadTimeoutMs) {
                    loadOnDevice(
                        device = device,
                        mediaUrl = url,
                        title = title,
                        mimeType = mimeType,
                        isLive = isLive,
                        startPositionMs = startPositionMs,
                        autoplay = autoplay,
                        resource = resource,
                        assumeAccepted = assumeAccepted
                    )
                }
            } catch (error: TimeoutCancellationException) {
                // Stop only when the device may hold media from this or an earlier load.
                val stopConfirmed = if (!assumeAccepted.element && device.id !in ownedDevices) {
                    // Nothing could be playing, so no stop is needed and it counts as confirmed.
                    true
                } else {
                    stopAfterFailedLoad(device)
                }
                // If the caller itself was cancelled during the stop, cancellation is thrown
                // instead of the DlnaException.
                currentCoroutineContext().ensureActive()
                throw DlnaException(
                    "A TV demorou demais para carregar ou retomar o vídeo.",
                    provenLoadRejection = !stopConfirmed,
                    acceptanceConfirmed = !stopConfirmed && !assumeAccepted.element && sessionWasOwned
                )
            } catch (error: CancellationException) {
                // The original cancellation is always rethrown, after a stop only when the device
                // may hold media.
                if (assumeAccepted.element || device.id in ownedDevices) {
                    stopAfterFailedLoad(device)
                }
                throw error
            } catch (error: DlnaException) {
                // Stop only when the device may hold media from this or an earlier load.
                val rejected = !assumeAccepted.element && device.id !in ownedDevices
                // Example: not accepted and not owned gives stopConfirmed true, so both flags
                // become false; owned with a stop returning false gives provenLoadRejection true.
                val stopConfirmed = if (rejected) true else stopAfterFailedLoad(device)
                throw DlnaException(
                    error.message ?: "A TV não conseguiu iniciar o vídeo.",
                    error.upnpErrorCode,
                    provenLoadRejection = !stopConfirmed,
                    acceptanceConfirmed = !stopConfirmed &&
                        !assumeAccepted.element && sessionWasOwned
                )
            }
        }
    }

}

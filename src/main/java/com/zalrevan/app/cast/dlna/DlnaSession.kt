/*
 * Runs DLNA loads one at a time under a mutex, bounds each with a timeout, and on failure decides
 * whether to stop the device before rethrowing. The mutable assumeAccepted ref is handed to
 * loadOnDevice so its value is still readable in the catch blocks, and together with ownedDevices
 * it decides whether stopAfterFailedLoad runs. That stop's result then sets the
 * provenLoadRejection and acceptanceConfirmed flags on the rethrown DlnaException.
 */
package com.zalrevan.app.cast.dlna

import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class DlnaSession(
    private val transport: DlnaTransport,
    internal val timing: DlnaTiming = DlnaTiming()
) : DlnaRemote {
    /**
     * Holding this lock for a whole load keeps ownership checks and stop decisions of one load
     * from interleaving with another's.
     *
     * kotlinx Mutex is not reentrant, so code that already holds it must call stopInternal or
     * statusInternal directly, not the public commands, or it deadlocks.
     */
    private val commands = Mutex()
    private var currentUrl: String? = null
    private var busyRenderId: String? = null
    /**
     * Seek support per device id. A live load sets it to false, and the result uses it when the
     * status snapshot has no seek flag.
     *
     * Per device: true after a confirmed seek, false after the device rejects Seek with 710 or
     * 401.
     *
     * Concurrent map keyed by device id, so it can be read and written from concurrent coroutines
     * without extra locking. An entry here skips the advertised-seek query and overrides its
     * result.
     */
    private val seekCapability = ConcurrentHashMap<String, Boolean>()
    /**
     * Maps device id to a time mode; readPosition uses it as its default, and a missing entry
     * means relative time is preferred.
     *
     * Unit that last confirmed a seek on each device; seekInternal starts from it and otherwise
     * from REL_TIME.
     */
    private val seekMode = ConcurrentHashMap<String, String>()
    /**
     * A device id in this set makes a failed load stop the device even when the current attempt
     * was never accepted.
     *
     * Device ids that have been given a URI by this session. A later load on the same id stops the
     * old route first.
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

    /*
     * Hands a video URL to a DLNA renderer and drives it to the requested start position and play or
     * pause state, then reports what the renderer confirmed. loadInternal checks the URL, stops any
     * earlier route this session started on the device, and clears that device's cached seek data. It
     * then sets the transport URI, retrying once without metadata, and can seek to a saved position
     * before playing or pausing. State is kept in per-device maps keyed by device id, and the seek
     * capability stored there becomes the fallback value in the result.
     */
    internal suspend fun loadInternal(
        device: DlnaDevice,
        url: String,
        title: String?,
        mimeType: String?,
        isLive: Boolean,
        startPositionMs: Long,
        autoplay: Boolean,
        resource: DlnaResourceInfo,
        onUriApplied: () -> Unit,
    ): DlnaLoadResult {
        // Rejects URLs longer than 8,192 characters, URLs with a character below space such as a
        // newline, and URLs that OkHttp cannot parse as http or https.
        if (url.length > 8_192 || url.any { it < ' ' } || url.toHttpUrlOrNull() == null) {
            throw DlnaException("Este endereço de vídeo não pode ser enviado por DLNA.")
        }
        // Loading a fresh URL is an explicit handoff, so the previous route is stopped first.
        if (device.id in ownedDevices) stopInternal(device)
        // A previous TV's capability must never be reused when the selected device or source changes.
        seekCapability.remove(device.id)
        seekMode.remove(device.id)
        // Live streams are marked non-seekable at once, so the result reports false even when no
        // status snapshot arrives.
        if (isLive) seekCapability[device.id] = false
        val metadata = DlnaProtocol.metadata(url, title, mimeType, isLive, resource)
        DlnaDiagnostics.record(
            "Load",
            mapOf(
                "ByteSeek" to resource.byteSeekVerified.toString(),
                "Size" to resource.sizeBytes.toString(),
                "StartMs" to startPositionMs.toString(),
                "Autoplay" to autoplay.toString(),
            ),
        )
        val arguments = linkedMapOf("InstanceID" to "0", "CurrentURI" to url, "CurrentURIMetaData" to metadata)
        // The callback runs and the device is marked owned before the request is sent, so the next
        // load stops this device even if SetAVTransportURI fails.
        onUriApplied()
        ownedDevices += device.id
        // Some renderers reject the metadata document but still play the URL, so these refusals
        // are retried once without metadata.
        try {
            transport.action(device, "SetAVTransportURI", arguments)
        } catch (exception: DlnaException) {
            // Only codes 402, 501 and 714 trigger the retry. It sends a copy of the arguments with
            // empty metadata, and an error from the retry is not caught.
            if (exception.upnpErrorCode in setOf(402, 501, 714)) {
                transport.action(device, "SetAVTransportURI", arguments + ("CurrentURIMetaData" to ""))
            } else {
                throw exception
            }
        }
        var preparedTransportState = awaitLoadedTransport(device, url)
        // A paused response confirms the renderer has loaded media, but it does not confirm that
        // playback started.
        var playbackStarted = preparedTransportState == "PLAYING"
        var warningMessage: String? = null
        var resumeResult: Position? = null
        var pausedAfterStart = false
        // A start position of 0 or below, or a live source, skips the resume step.
        if (!isLive && startPositionMs > 0) {
            var startedForSeek = false
            try {
                // Some renderers only accept a seek once playback runs; remember when it was started
                // here so a paused handoff can be restored afterwards.
                val prepareSeek: suspend () -> Unit = {
                    if (awaitLoadedTransport(device, url) == "STOPPED") {
                        sendStateCommand(device, "Play", "PLAYING", "Speed" to "1")
                        startedForSeek = true
                    }
                }
                // The action list is read before any Play is sent. A null list means the actions
                // are unknown, so the wait for SEEK is skipped.
                val transportActions = currentTransportActions(device)
                prepareSeek()
                // Wait until the renderer reports a duration, which signals that the media can be seeked.
                withTimeoutOrNull(timing.readinessTimeoutMs) {
                    var position = optional { positionInfo(device) }
                    while (position?.durationMs == null) {
                        delay(timing.pollDelayMs)
                        position = optional { positionInfo(device) }
                    }
                }
                if (transportActions != null && "SEEK" !in transportActions) awaitSeekAvailable(device)
                // prepareSeek is passed in so the seek can start playback again if it needs to.
                val resumed = seekInternal(device, startPositionMs, prepareSeek, true)
                resumeResult = resumed
                warningMessage = if (!resumed.resumeConfirmed) {
                    if (resumed.positionMs == null) {
                        "A TV aceitou a posição solicitada, mas não informou a posição atual. Confira a retomada na TV."
                    } else {
                        "A TV não conseguiu retomar a posição salva. O vídeo continuará na posição disponível na TV."
                    }
                } else {
                    null
                }
                // With autoplay off, playback is paused again if this code started it for the seek
                // or the renderer reports PLAYING.
                if (!autoplay && (startedForSeek || optional { statusInternal(device).transportState } == "PLAYING")) {
                    sendStateCommand(device, "Pause", "PAUSED_PLAYBACK")
                    awaitState(device, setOf("PAUSED_PLAYBACK"))
                        ?: throw DlnaException("A TV não confirmou a pausa após retomar a posição.")
                    pausedAfterStart = true
                }
            } catch (exception: DlnaException) {
                // Every resume failure, including a failed pause, is rethrown with one resume
                // message and keeps the UPnP error code.
                throw DlnaException(
                    "A TV não confirmou a retomada da posição anterior. Tente novamente ou continue no celular.",
                    exception.upnpErrorCode,
                )
            }
        }
        if (autoplay) {
            // A seek may have changed the transport state, so read it again before starting playback.
            if (resumeResult != null) preparedTransportState = awaitLoadedTransport(device, url)
            playbackStarted = preparedTransportState == "PLAYING"
            if (!playbackStarted) {
                sendStateCommand(device, "Play", "PLAYING", "Speed" to "1")
                playbackStarted = confirmLoadedPlayback(device)
            }
            if (!playbackStarted) {
                warningMessage = "A TV aceitou o vídeo, mas ainda não informou se a reprodução começou. Confira a tela da TV."
            }
        }
        // This is null if the status read takes longer than optionalPollTimeoutMs.
        var playbackSnapshot = withTimeoutOrNull(timing.optionalPollTimeoutMs) { statusInternal(device) }
        if (!autoplay && playbackSnapshot != null && playbackSnapshot.transportState == "PLAYING") {
            // A paused handoff must respect the user's choice even if the renderer chooses to leap
            // straight into playback after accepting the URL.
            sendStateCommand(device, "Pause", "PAUSED_PLAYBACK")
            awaitState(device, setOf("PAUSED_PLAYBACK"))
                ?: throw DlnaException("A TV iniciou o vídeo automaticamente e não confirmou a pausa.")
            playbackSnapshot = playbackSnapshot.copy(transportState = "PAUSED_PLAYBACK")
            pausedAfterStart = true
        }
        // Example: autoplay is on and Play was not confirmed. A snapshot of PLAYING counts as
        // playing and clears the warning. PAUSED_PLAYBACK throws an error. A null or UNKNOWN state
        // falls back to false and keeps the warning.
        val playing = if (autoplay && !playbackStarted && playbackSnapshot?.transportState != null &&
            playbackSnapshot.transportState != "UNKNOWN"
        ) {
            if (playbackSnapshot.transportState != "PLAYING") {
                throw DlnaException("A TV recebeu o vídeo, mas não iniciou a reprodução.")
            }
            warningMessage = null
            true
        } else {
            playbackStarted
        }
        // A known snapshot state wins. Without one, autoplay that is not confirmed reports
        // TRANSITIONING, and a paused handoff with no seek or pause reports STOPPED.
        val state = playbackSnapshot?.transportState?.takeIf { it != "UNKNOWN" }
            ?: if (playing) {
                "PLAYING"
            } else if (pausedAfterStart) {
                "PAUSED_PLAYBACK"
            } else if (autoplay) {
                "TRANSITIONING"
            } else {
                "STOPPED"
            }
        // When a resume ran, its position is used even if it is null. The duration falls back to
        // the snapshot's duration.
        return DlnaLoadResult(
            state,
            playbackSnapshot?.seekSupported ?: seekCapability[device.id],
            warningMessage,
            if (resumeResult != null) resumeResult.positionMs else playbackSnapshot?.positionMs,
            resumeResult?.durationMs ?: playbackSnapshot?.durationMs,
        )
    }

    /*
     * Runs play, pause, stop, seek and status commands against a DLNA renderer, and serializes them
     * through one mutex so only one command reaches a device at a time. Each public command takes the
     * lock and runs its request inside commandBudget, which gets a Portuguese message for the user.
     * stopInternal sends Stop and waits for an idle transport before removing the device from
     * ownedDevices. stopAfterFailedLoad reuses stopInternal under the lock to clean up after a failed
     * load.
     */
    /**
     * NonCancellable lets cleanup finish even if the caller was cancelled. Timing out after 1500
     * ms yields null, so the `== true` check returns false. It runs while loadPrepared holds
     * commands, so it must not take that lock again.
     */
    private suspend fun stopAfterFailedLoad(device: DlnaDevice) = withContext(NonCancellable) {
        withTimeoutOrNull(1_500) {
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
                        (state !in idleTransportStates || currentUrl != null || busyRenderId == currentRender.id)
                    ) stopInternal(currentRender)
                    // Reports the state read before any Stop. For example, an owned device in
                    // PLAYING is stopped, yet this returns false.
                    state in idleTransportStates
                }
            } finally {
                // Runs even when stopInternal throws.
                invalidateRouteForDevice(currentRender.id)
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
                stopInternal(device)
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

    /*
     * Drives a DLNA device through transport changes by sending an action and then polling its
     * transport state and current URI until a wanted condition holds or a DlnaTiming limit expires.
     * Every poll waits pollDelayMs between queries. Query results pass through optional, and a null
     * result simply counts as not ready yet.
     */
    internal suspend fun sendStateCommand(
        device: DlnaDevice,
        name: String,
        target: String,
        vararg args: Pair<String, String>,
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
                val observed = optional { queryTransportState(device) }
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

    /*
     * Queries a DLNA renderer to confirm that playback started, to list the transport actions it
     * allows, to wait until seeking is possible and to read the playhead. Each query is bounded by a
     * DlnaTiming timeout, and optional reads that yield nothing fall back to defaults instead of
     * failing. The playhead read picks relative or absolute time from the per-device mode kept in
     * seekMode.
     */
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
            resumeConfirmed = false,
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

    /*
     * Sends a seek to a DLNA device and keeps two concurrent per-device maps, keyed by device id, that
     * record whether seeking worked and which unit worked. seekInternal runs up to two rounds. Each
     * round sends the Seek action up to five times and reacts to UPnP error codes by switching unit,
     * preparing playback once, waiting, or ending the call. After the device accepts the action, it
     * waits for confirmation with a timeout picked by allowUnconfirmedResume. A confirmed seek stores
     * the capability and the unit for later calls.
     */
    /**
     * Sends a seek to the device, retries on recoverable UPnP errors, and then waits
     * for the device to confirm the new position.
     */
    private suspend fun seekInternal(
        device: DlnaDevice,
        positionMs: Long,
        prepareWhenStopped: (suspend () -> Unit)?,
        allowUnconfirmedResume: Boolean,
    ): Position {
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

    /*
     * Reads a DLNA renderer's playback status by sending control actions through the transport and
     * folding the replies into a DlnaStatus. Each action carries InstanceID "0" plus any caller
     * arguments. The transport state is required, while position and seek capability are optional
     * reads: they are capped by timing.optionalPollTimeoutMs and drop to null when a DlnaException
     * occurs. Seek capability is kept per device id across calls.
     */
    private suspend fun statusPosition(device: DlnaDevice): Position {
        // Only InstanceID is sent. Position and duration come from the RelTime and TrackDuration
        // outputs.
        val info = action(device, "GetPositionInfo")
        return Position(
            positionMs = DlnaProtocol.parseTime(info["RelTime"]),
            durationMs = DlnaProtocol.parseTime(info["TrackDuration"]),
        )
    }

    private suspend fun statusAdvertisedSeek(device: DlnaDevice): Boolean? {
        val protocolInfo = device.connectionManager?.let { serviceUrls ->
            action(
                device = serviceUrls.copy(controlUrl = serviceUrls.connectionManagerControlUrl),
                name = "GetProtocolInfo",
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
        val result = action(device, "GetTransportInfo")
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
        vararg arguments: Pair<String, String>,
    ): Map<String, String> = transport.action(
        device = device,
        actionName = name,
        arguments = linkedMapOf("InstanceID" to "0").apply {
            // The linked map keeps InstanceID first. A caller pair with the same key replaces its
            // value but keeps it in first position.
            arguments.forEach { (key, value) -> put(key, value) }
        },
    )

    internal suspend inline fun <T> optional(crossinline block: suspend () -> T): T? =
        try {
            block()
        } catch (e: CancellationException) {
            // Because TimeoutCancellationException is a CancellationException, a timeout passes
            // through here and the enclosing withTimeoutOrNull turns it into null.
            throw e
        } catch (e: DlnaException) {
            null
        }

    /*
     * The steps that the code above calls. The load, transport-state, position and
     * seek-confirmation bodies are the helper classes beside this file; the commands confirm the
     * state the TV reaches.
     */
    private suspend fun CoroutineScope.loadOnDevice(
        device: DlnaDevice,
        mediaUrl: String,
        title: String,
        mimeType: String,
        isLive: Boolean,
        startPositionMs: Long,
        autoplay: Boolean,
        resource: DlnaResourceInfo,
        assumeAccepted: Ref.BooleanRef,
    ): DlnaLoadResult = LoadPreparedTask(
        this@DlnaSession, device, mediaUrl, title, mimeType, isLive, startPositionMs, autoplay, resource,
        assumeAccepted
    )(this)

    private suspend fun positionInfo(device: DlnaDevice): Position = LoadInternalPosition(this, device)()

    private suspend fun queryTransportState(device: DlnaDevice): String? = LoadInternalTransportState(this, device)()

    private suspend fun queryCurrentUri(device: DlnaDevice): Map<String, String> = action(device, "GetMediaInfo")

    private suspend fun playRequest(device: DlnaDevice) {
        sendStateCommand(device, "Play", "PLAYING", "Speed" to "1")
        awaitState(device, setOf("PLAYING")) ?: throw DlnaException("A TV não confirmou o início da reprodução.")
    }

    private suspend fun pauseRequest(device: DlnaDevice) {
        sendStateCommand(device, "Pause", "PAUSED_PLAYBACK")
        awaitState(device, setOf("PAUSED_PLAYBACK"))
            ?: throw DlnaException("A TV não confirmou a pausa. Tente novamente após o carregamento.")
    }

    private suspend fun seekRequest(device: DlnaDevice, positionMs: Long) {
        seekInternal(device, positionMs, null, false)
    }

    /**
     * Waits for a position inside the accepted window around targetMs; onReported runs once the
     * TV has reported any position, also when the caller's timeout cancels the wait.
     */
    private suspend fun CoroutineScope.seekConfirmed(
        device: DlnaDevice,
        targetMs: Long,
        unit: String,
        onReported: () -> Unit,
    ): Position? {
        val reported = Ref.BooleanRef()
        val mode = Ref.ObjectRef<String>().apply { element = unit }
        try {
            return SeekConfirmLoop(this@DlnaSession, reported, targetMs, device, mode)(this)
        } finally {
            if (reported.element) onReported()
        }
    }

    /** The session keeps no renderer records of its own, so the caller's device is the current one. */
    private fun cachedRenderOrDiscover(): Iterable<DlnaDevice> = emptyList()

    /**
     * Media that cannot seek (a live load, or a TV that refused Seek) can only start over by
     * loading it again, so after a failed load it is stopped outright.
     */
    private fun requiresMediaReload(device: DlnaDevice): Boolean = seekCapability[device.id] == false

    private val idleTransportStates = setOf("STOPPED", "NO_MEDIA_PRESENT")

    /** A failed load leaves no seek capability or unit to reuse for the device. */
    private fun invalidateRouteForDevice(id: String) {
        seekCapability.remove(id)
        seekMode.remove(id)
    }

    internal data class Position(
        val positionMs: Long?,
        val durationMs: Long?,
        val resumeConfirmed: Boolean = true,
    )

    private data class StateObservation(
        val confirmed: String?,
        val lastKnown: String?,
    )
}

/*
 * Hands a video URL to a DLNA renderer and drives it to the requested start position and play or
 * pause state, then reports what the renderer confirmed. loadInternal checks the URL, stops any
 * earlier route this session started on the device, and clears that device's cached seek data. It
 * then sets the transport URI, retrying once without metadata, and can seek to a saved position
 * before playing or pausing. State is kept in per-device maps keyed by device id, and the seek
 * capability stored there becomes the fallback value in the result.
 */
package com.zalrevan.app.cast.dlna

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class DlnaSession internal constructor() : DlnaRemote {
    private val timing = DlnaTiming()
    private val transport = DlnaTransport()
    /**
     * Seek support per device id. A live load sets it to false, and the result uses it when the
     * status snapshot has no seek flag.
     */
    private val seekCapability = ConcurrentHashMap<String, Boolean>()
    private val seekMode = ConcurrentHashMap<String, String>()
    /**
     * Device ids that have been given a URI by this session. A later load on the same id stops the
     * old route first.
     */
    private val ownedDevices = ConcurrentHashMap.newKeySet<String>()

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
                if (!autoplay && (startedForSeek || optional { status(device).transportState } == "PLAYING")) {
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
        var playbackSnapshot = withTimeoutOrNull(timing.optionalPollTimeoutMs) { status(device) }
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
}

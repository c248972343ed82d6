/*
 * Drives playback on a DLNA TV for the player, over a DlnaRemote (DlnaClient in the app): connect
 * loads the media on a device and then polls its status every second; play, pause, a seek (on a TV
 * that can seek) and a version switch run one at a time with commandBusy set. When the TV stops,
 * stops answering or the user asks for it, the media comes back to the phone as returnToPhone with
 * the last known position; messages for the user travel as notice, and consumeOutcome clears both
 * once they are handled. A finished non-live media ends as completed.
 */
package com.zalrevan.app.cast

import com.zalrevan.app.cast.dlna.DlnaClient
import com.zalrevan.app.cast.dlna.DlnaDevice
import com.zalrevan.app.cast.dlna.DlnaRemote
import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TvPlaybackController(private val client: DlnaRemote, private val scope: CoroutineScope) {
    private val mutableState = MutableStateFlow(TvPlaybackState())
    val state: StateFlow<TvPlaybackState> = mutableState.asStateFlow()
    // The running load, switch or status poll; a new connection or a disconnect cancels it.
    private var job: Job? = null

    suspend fun discover(): List<DlnaDevice> = (client as? DlnaClient)?.discover().orEmpty()

    fun connect(device: DlnaDevice, media: TvMedia) {
        job?.cancel()
        mutableState.value = TvPlaybackState(
            device = device, media = media, connecting = true,
            positionMs = media.positionMs, durationMs = media.durationMs
        )
        job = scope.launch {
            val result = try {
                client.load(device, media.url, media.title, media.mimeType, media.isLive,
                    media.positionMs, media.autoplay)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutableState.value = TvPlaybackState(returnToPhone = media, notice = message(error))
                return@launch
            }
            mutableState.update {
                it.copy(
                    connecting = false, active = true, playing = media.autoplay,
                    positionMs = result.positionMs ?: media.positionMs,
                    durationMs = result.durationMs ?: media.durationMs,
                    seekSupported = result.seekSupported == true, notice = result.warningMessage
                )
            }
            poll(device)
        }
    }

    fun play() = command { device ->
        client.play(device)
        mutableState.update { it.copy(playing = true) }
    }

    fun pause() = command { device ->
        client.pause(device)
        mutableState.update { it.copy(playing = false) }
    }

    /** Moves the TV to positionMs; a TV that can't seek stays where it is. */
    fun seek(positionMs: Long) {
        if (!state.value.seekSupported) return
        command { device ->
            client.seek(device, positionMs)
            mutableState.update { it.copy(positionMs = positionMs) }
        }
    }

    /** Loads another media (a film version) on the connected TV and reports the outcome to onResult. */
    fun switchMedia(media: TvMedia, onResult: (Boolean, String?) -> Unit) {
        val current = state.value
        val device = current.device
        if (device == null || !current.active || current.commandBusy) {
            onResult(false, "A TV está ocupada. Tente novamente em instantes.")
            return
        }
        job?.cancel()
        mutableState.value = current.copy(commandBusy = true)
        job = scope.launch {
            try {
                client.load(device, media.url, media.title, media.mimeType, media.isLive,
                    media.positionMs, media.autoplay)
                mutableState.update {
                    it.copy(media = media, commandBusy = false, playing = media.autoplay,
                        positionMs = media.positionMs)
                }
                onResult(true, null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutableState.update { it.copy(commandBusy = false) }
                onResult(false, message(error))
            }
            poll(device)
        }
    }

    /** Stops the TV and hands the media back to the phone at the TV's position. */
    fun returnToPhone() {
        val current = state.value
        val device = current.device ?: return
        job?.cancel()
        job = scope.launch {
            runCatching { client.stop(device) }
            backToPhone(null, current.playing)
        }
    }

    fun disconnect(onDone: () -> Unit, onError: (String) -> Unit) {
        job?.cancel()
        job = null
        val device = state.value.device
        mutableState.value = TvPlaybackState()
        if (device == null) return onDone()
        scope.launch {
            try {
                client.stop(device)
                onDone()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                onError(message(error))
            }
        }
    }

    fun consumeOutcome() = mutableState.update { it.copy(returnToPhone = null, notice = null) }

    fun close() = (client as? Closeable)?.close()

    private fun command(block: suspend (DlnaDevice) -> Unit) {
        val current = state.value
        val device = current.device?.takeIf { current.active && !current.commandBusy } ?: return
        mutableState.update { it.copy(commandBusy = true) }
        scope.launch {
            val notice = try {
                block(device)
                null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message(error)
            }
            mutableState.update { it.copy(commandBusy = false, notice = notice ?: it.notice) }
        }
    }

    private suspend fun poll(device: DlnaDevice) {
        var failures = 0
        var started = false
        while (true) {
            delay(1_000)
            val status = try {
                client.getStatus(device)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Five missed answers in a row bring the playback back to the phone.
                if (++failures >= 5) return backToPhone("A TV parou de responder. A reprodução voltou para o celular.", true)
                mutableState.update { it.copy(responding = false) }
                continue
            }
            failures = 0
            val current = state.value
            when (status.transportState) {
                "PLAYING", "PAUSED_PLAYBACK" -> {
                    started = true
                    mutableState.value = current.copy(
                        responding = true, playing = status.transportState == "PLAYING",
                        positionMs = status.positionMs ?: current.positionMs,
                        durationMs = status.durationMs ?: current.durationMs,
                        seekSupported = status.seekSupported ?: current.seekSupported
                    )
                }
                "STOPPED", "NO_MEDIA_PRESENT" -> if (started) {
                    // A non-live media stopped within 5 seconds of its end has finished; any other
                    // stop was made on the TV.
                    val ended = current.media?.isLive == false && current.durationMs > 0 &&
                        current.positionMs >= current.durationMs - 5_000
                    if (ended) mutableState.value = current.copy(active = false, playing = false, completed = true)
                    else backToPhone("A reprodução foi encerrada na TV.", false)
                    return
                }
                else -> mutableState.update { it.copy(responding = true) }
            }
        }
    }

    private fun backToPhone(notice: String?, autoplay: Boolean) {
        val current = state.value
        val media = current.media?.copy(
            positionMs = current.positionMs, durationMs = current.durationMs, autoplay = autoplay
        )
        mutableState.value = TvPlaybackState(returnToPhone = media, notice = notice)
    }

    private fun message(error: Exception) =
        error.message?.takeIf { it.isNotBlank() } ?: "Não foi possível controlar a TV. Tente novamente."
}

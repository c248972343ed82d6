/*
 * Collects TV playback states while the activity is started. It first settles any pending TV
 * selection, then adopts the TV media identity, resumes on the phone when the TV hands back, shows
 * notices and refreshes the TV controls.
 */
package com.zalrevan.app.ui.player

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.zalrevan.app.cast.TvPlaybackState

internal suspend fun PlayerActivity.observeDirectTvState() {
    repeatOnLifecycle(Lifecycle.State.STARTED) {
        tvPlayback.state.collect { state ->
            if (!isUiAlive()) return@collect
            pendingTvSelectionUrl?.let {
                // While the TV is connecting or busy, the selection stays pending and only the UI
                // is refreshed, so a later state settles it.
                if (state.connecting || state.commandBusy) {
                    updateDirectTvUi(state)
                    return@collect
                }

                val selectedDevice = state.device ?: pendingTvSelectionDevice
                pendingTvSelectionUrl = null
                pendingTvSelectionDevice = null
                // Outcomes are consumed here because the early return skips the consume at the
                // end.
                if (state.returnToPhone != null || state.notice != null) tvPlayback.consumeOutcome()

                if (selectedDevice != null) {
                    connectDirectTv(selectedDevice, startPositionMs, autoplay = true)
                } else {
                    player?.let { prepareActiveCandidate(it, forceReload = false) }
                }
                return@collect
            }

            if (state.active) state.media?.let { adoptTvMediaIdentity(it) }

            state.returnToPhone?.let { current ->
                adoptTvMediaIdentity(current)
                resumeFromDirectTv(
                    TvPlaybackState(
                        media = current,
                        playing = current.autoplay,
                        positionMs = current.positionMs,
                        durationMs = current.durationMs
                    )
                )
            }
            state.notice?.let(::showTvMessage)
            updateDirectTvUi(state)
            if (state.returnToPhone != null || state.notice != null) tvPlayback.consumeOutcome()
        }
    }
}

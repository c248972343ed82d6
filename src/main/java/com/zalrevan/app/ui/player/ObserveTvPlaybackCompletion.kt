/*
 * Passes TV states to episode-completion handling unless a TV selection is pending.
 */
package com.zalrevan.app.ui.player

internal suspend fun PlayerActivity.observeTvPlaybackCompletion() {
    tvPlayback.state.collect { state ->
        if (pendingTvSelectionUrl == null) handleDirectEpisodeCompletion(state)
    }
}

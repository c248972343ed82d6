/*
 * Re-checks the playback entitlement on a timer while the activity lives, and a refusal stops
 * every local, cast and TV playback path.
 */
package com.zalrevan.app.ui.player

import com.zalrevan.app.ui.trial.PlaybackEntitlement
import kotlinx.coroutines.delay

internal suspend fun PlayerActivity.pollPlaybackEntitlement() {
    if (isFinishing || isDestroyed) return
    while (true) {
        // The delay comes before each check, so the first check waits a full interval, and
        // nextCheckMs is read again on every pass.
        delay(PlaybackEntitlement.nextCheckMs)
        val allowed = PlaybackEntitlement.allow(
            this,
            preserveOnTransientFailure = isAnyRemotePlayback(),
            onDenied = {
                // Stop every local and remote playback path once the entitlement is refused.
                player?.stop()
                castSession?.remoteMediaClient?.stop()
                tvPlayback.disconnect({}, {})
                runCatching { playbackSession.terminatePlayback() }
            }
        )
        if (!allowed) return
        if (isFinishing || isDestroyed) return
    }
}

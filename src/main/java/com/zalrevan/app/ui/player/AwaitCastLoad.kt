/*
 * Sends a Cast load request and then polls the receiver until it confirms the new media near the
 * requested position. The load result callback is bridged into a suspending call, and cancelling
 * the coroutine cancels the pending result. Polling stops as soon as the activity's castSession is
 * no longer the same object as the given session.
 */
package com.zalrevan.app.ui.player

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback

import kotlin.coroutines.resume
import kotlin.math.abs

import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Loads the media on the Cast device and waits until the receiver reports it
 * near the requested position. Returns false if the load fails or the session
 * changes while waiting.
 */
internal suspend fun PlayerActivity.awaitCastLoad(
    info: MediaInfo,
    position: Long,
    playing: Boolean,
    session: CastSession,
    remote: RemoteMediaClient,
): Boolean {
    val requestData = MediaLoadRequestData.Builder()
        .setMediaInfo(info)
        .setCurrentTime(position)
        .setAutoplay(playing)
        .build()
    val accepted = suspendCancellableCoroutine<Boolean> { continuation ->
        val pendingResult = remote.load(requestData)
        pendingResult.setResultCallback(
            ResultCallback<RemoteMediaClient.MediaChannelResult> { result ->
                if (continuation.isActive)
                    continuation.resume(result.status.isSuccess)
            }
        )
        continuation.invokeOnCancellation { pendingResult.cancel() }
    }
    // When the receiver rejects the load, the function returns without polling.
    if (!accepted) return false
    while (castSession === session) {
        val state = remote.mediaInfo
        // Example: with a requested 60000 ms, a receiver at 64500 passes, but 65001 waits another
        // 200 ms.
        if (
            state?.contentId == info.contentId &&
            remote.hasMediaSession() &&
            abs(remote.approximateStreamPosition - position) <= 5_000L
        ) return true
        delay(200)
    }
    return false
}

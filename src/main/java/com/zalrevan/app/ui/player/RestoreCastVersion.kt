/*
 * Reloads the previous media while the given session is still current. runCatching turns any
 * exception thrown during the load into false, except a cancellation, which is rethrown.
 */
package com.zalrevan.app.ui.player

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import kotlin.coroutines.cancellation.CancellationException

/**
 * Reloads the previous media on the Cast device. Returns false if the session
 * changed or the load failed.
 */
internal suspend fun PlayerActivity.restoreCastVersion(
    session: CastSession,
    previous: MediaInfo,
    position: Long,
    playing: Boolean,
    remote: RemoteMediaClient,
): Boolean {
    // The identity check stops a load from going out through a session that has been replaced.
    if (castSession !== session) return false
    return runCatching {
        awaitCastLoad(previous, position, playing, session, remote)
    }.onFailure { if (it is CancellationException) throw it }.getOrDefault(false)
}

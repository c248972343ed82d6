/*
 * Stand-in for the Google Cast SDK (play-services-cast-framework is not served by the package registry):
 * the media channel of one plain Cast device. It accepts every load, plays from the requested time when
 * autoplay is set, and its position advances with the clock while it plays.
 */
package com.google.android.gms.cast.framework.media

import android.os.SystemClock
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status

open class RemoteMediaClient {
    interface MediaChannelResult : com.google.android.gms.common.api.Result

    var mediaInfo: MediaInfo? = null
        private set
    var isPlaying = false
        private set
    private var positionMs = 0L
    private var since = 0L

    open val approximateStreamPosition: Long
        get() = if (isPlaying) positionMs + SystemClock.elapsedRealtime() - since else positionMs

    fun hasMediaSession(): Boolean = mediaInfo != null

    open fun load(request: MediaLoadRequestData): PendingResult<MediaChannelResult> {
        mediaInfo = request.mediaInfo
        positionMs = request.currentTime
        since = SystemClock.elapsedRealtime()
        isPlaying = request.autoplay && mediaInfo != null
        return answer(if (mediaInfo != null) 0 else 2100)
    }

    fun stop(): PendingResult<MediaChannelResult> {
        mediaInfo = null
        isPlaying = false
        positionMs = 0L
        return answer(0)
    }

    protected fun answer(code: Int) = PendingResult<MediaChannelResult>().apply {
        complete(object : MediaChannelResult {
            override val status = Status(code)
        })
    }
}

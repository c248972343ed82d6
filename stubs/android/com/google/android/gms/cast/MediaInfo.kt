/*
 * Stand-in for the Google Cast SDK (play-services-cast-framework is not served by the package registry):
 * the media description and the load request that the player sends to a Cast device.
 */
package com.google.android.gms.cast

class MediaInfo private constructor(val contentId: String) {
    /** The plain device plays any type and stream kind, so these settings are taken and not kept. */
    class Builder(private val contentId: String) {
        fun setContentType(type: String?) = this
        fun setStreamType(type: Int) = this
        fun build() = MediaInfo(contentId)
    }

    companion object {
        const val STREAM_TYPE_BUFFERED = 1
        const val STREAM_TYPE_LIVE = 2
    }
}

class MediaLoadRequestData private constructor(
    val mediaInfo: MediaInfo?,
    val currentTime: Long,
    val autoplay: Boolean
) {
    class Builder {
        private var mediaInfo: MediaInfo? = null
        private var currentTime = 0L
        private var autoplay = true

        fun setMediaInfo(info: MediaInfo?) = apply { mediaInfo = info }
        fun setCurrentTime(position: Long) = apply { currentTime = position }
        fun setAutoplay(value: Boolean) = apply { autoplay = value }
        fun build() = MediaLoadRequestData(mediaInfo, currentTime, autoplay)
    }
}

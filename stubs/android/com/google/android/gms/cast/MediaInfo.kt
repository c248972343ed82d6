/*
 * Stand-in for the Google Cast SDK (play-services-cast-framework is not served by the package registry):
 * the media description and the load request that the player sends to a Cast device.
 */
package com.google.android.gms.cast

class MediaInfo private constructor(
    val contentId: String,
    val contentType: String?,
    val streamType: Int
) {
    class Builder(private val contentId: String) {
        private var contentType: String? = null
        private var streamType = STREAM_TYPE_BUFFERED

        fun setContentType(type: String?) = apply { contentType = type }
        fun setStreamType(type: Int) = apply { streamType = type }
        fun build() = MediaInfo(contentId, contentType, streamType)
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

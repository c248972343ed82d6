/*
 * What a probe learned about a media source: the URL it was given and the URL after redirects,
 * its MIME type when known, its kind, whether the host serves byte ranges, and its size.
 */
package com.zalrevan.app.cast

data class MediaSourceProbeResult(
    val originalUrl: String,
    val url: String,
    val mimeType: String?,
    val kind: MediaKind,
    val byteRangeSupported: Boolean,
    val contentLength: Long?
)

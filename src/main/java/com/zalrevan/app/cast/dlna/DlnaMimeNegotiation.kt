/*
 * Picks the MIME type to announce to a TV: the source's own type when the TV's Sink protocol info
 * lists it (or lists nothing, or "*"), else another name of the same format that the TV lists.
 */
package com.zalrevan.app.cast.dlna

import java.util.Locale

object DlnaMimeNegotiation {
    /** Names under which players know one format. */
    private val aliases = listOf(
        setOf("application/vnd.apple.mpegurl", "application/x-mpegurl", "video/x-mpegurl", "audio/x-mpegurl"),
        setOf("application/dash+xml", "video/vnd.mpeg.dash.mpd"),
        setOf("video/x-matroska", "video/mkv", "video/x-mkv"),
        setOf("video/mp2t", "video/vnd.dlna.mpeg-tts", "video/mpeg"),
        setOf("video/mp4", "video/x-m4v", "video/mpeg4"),
        setOf("video/x-msvideo", "video/avi", "video/msvideo"),
        setOf("audio/mpeg", "audio/mp3")
    )

    fun choose(sourceMime: String, sink: String?): String {
        val source = sourceMime.substringBefore(';').trim().lowercase(Locale.US)
        // Sink entries are "protocol:network:mime:info" separated by commas.
        val accepted = sink.orEmpty().split(',').mapNotNull { entry ->
            entry.trim().split(':').takeIf { it.size >= 3 }?.get(2)?.trim()?.lowercase(Locale.US)
        }.toSet()
        if (accepted.isEmpty() || source in accepted || "*" in accepted) return sourceMime
        val family = aliases.firstOrNull { source in it } ?: return sourceMime
        return family.firstOrNull { it in accepted } ?: sourceMime
    }
}

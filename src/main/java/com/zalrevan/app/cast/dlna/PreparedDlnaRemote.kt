/*
 * Wraps a session with a preparation step: each load first turns the source into a route the TV
 * can reach (probe, MIME type, relay), then loads the route's URL. The route of the media on the
 * TV is kept until the next load, a stop or close, and then released; a route whose load fails
 * is released at once.
 */
package com.zalrevan.app.cast.dlna

import java.io.Closeable

class PreparedDlnaRemote(
    private val remote: DlnaRemote,
    private val prepare: suspend (DlnaDevice, String, String, Boolean) -> PreparedMediaRoute
) : DlnaRemote, Closeable {
    private var route: PreparedMediaRoute? = null

    override suspend fun load(device: DlnaDevice, url: String, title: String, mimeType: String,
        isLive: Boolean, startPositionMs: Long, autoplay: Boolean): DlnaLoadResult {
        // The load stops the previous media first, so its route is released before preparing.
        release()
        val prepared = prepare(device, url, mimeType, isLive)
        return try {
            remote.loadPrepared(device, prepared.url, title, prepared.mimeType, isLive, startPositionMs,
                autoplay, prepared.resource).also { swap(prepared) }
        } catch (error: Throwable) {
            prepared.close()
            throw error
        }
    }

    override suspend fun play(device: DlnaDevice) = remote.play(device)

    override suspend fun pause(device: DlnaDevice) = remote.pause(device)

    override suspend fun seek(device: DlnaDevice, positionMs: Long) = remote.seek(device, positionMs)

    override suspend fun stop(device: DlnaDevice) {
        try {
            remote.stop(device)
        } finally {
            release()
        }
    }

    override suspend fun getStatus(device: DlnaDevice): DlnaStatus = remote.getStatus(device)

    override fun close() = release()

    private fun release() = swap(null)

    private fun swap(next: PreparedMediaRoute?) {
        val previous = synchronized(this) { route.also { route = next } }
        previous?.close()
    }
}

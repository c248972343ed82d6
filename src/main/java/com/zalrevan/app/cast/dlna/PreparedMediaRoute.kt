/*
 * Pairs a media URL and MIME type with resource details and releases them on close.
 */
package com.zalrevan.app.cast.dlna

import java.io.Closeable

class PreparedMediaRoute(
    val url: String,
    val mimeType: String,
    val resource: DlnaResourceInfo = DlnaResourceInfo(),
    private val cleanup: () -> Unit = {}
) : Closeable {
    override fun close() {
        // Runs the supplied lambda again on every close call.
        cleanup()
    }
}

/*
 * Asks a media host for the first byte of a source to learn what a TV will be given: the MIME type
 * (from Content-Type, or from the file name when the host sends a generic one), whether byte ranges
 * are served (a 206 reply), the full size, the URL after redirects, and the kind: HLS, DASH or a
 * single file.
 */
package com.zalrevan.app.cast

import java.io.IOException
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class MediaSourceProbe(private val client: OkHttpClient) {
    private val generic = setOf("application/octet-stream", "binary/octet-stream", "text/plain", "application/unknown")
    private val byExtension = mapOf(
        "mp4" to "video/mp4", "m4v" to "video/mp4", "mkv" to "video/x-matroska", "webm" to "video/webm",
        "ts" to "video/mp2t", "avi" to "video/x-msvideo", "mov" to "video/quicktime",
        "m3u8" to "application/vnd.apple.mpegurl", "mpd" to "application/dash+xml", "mp3" to "audio/mpeg"
    )

    suspend fun probe(url: String): MediaSourceProbeResult {
        val target = url.toHttpUrlOrNull()
            ?: throw MediaSourceProbeException("Este endereço de vídeo não pode ser enviado para a TV.")
        val request = Request.Builder().url(target).header("Range", "bytes=0-0").get().build()
        return fetch(request).use { response ->
            if (!response.isSuccessful) {
                throw MediaSourceProbeException("O servidor do vídeo recusou o acesso (HTTP ${response.code}).")
            }
            val finalUrl = response.request.url
            val extension = finalUrl.pathSegments.lastOrNull().orEmpty().substringAfterLast('.', "").lowercase(Locale.US)
            val mime = response.header("Content-Type")?.substringBefore(';')?.trim()?.lowercase(Locale.US)
                ?.takeIf { it.isNotEmpty() && it !in generic } ?: byExtension[extension]
            val kind = when {
                mime?.contains("mpegurl") == true || extension == "m3u8" -> MediaKind.HLS
                mime == "application/dash+xml" || extension == "mpd" -> MediaKind.DASH
                else -> MediaKind.PROGRESSIVE
            }
            // "bytes 0-0/1048576" gives the size; a 200 reply carries it as Content-Length.
            val ranged = response.code == 206
            val size = if (ranged) {
                response.header("Content-Range")?.substringAfterLast('/')?.trim()?.toLongOrNull()
            } else {
                response.header("Content-Length")?.toLongOrNull()
            }
            MediaSourceProbeResult(url, finalUrl.toString(), mime, kind, ranged, size?.takeIf { it > 0 })
        }
    }

    private suspend fun fetch(request: Request): Response = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(
                    MediaSourceProbeException("Não foi possível acessar este vídeo para enviar à TV.", e))
            }

            override fun onResponse(call: Call, response: Response) {
                continuation.resume(response)
            }
        })
    }
}

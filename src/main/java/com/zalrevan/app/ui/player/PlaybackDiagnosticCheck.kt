/*
 * Asks the server whether a played stream is compatible and, after a playback error on an
 * incompatible stream, restarts local playback once with the server's replacement URL. A failed or
 * slow request (over 5 seconds) ends the check quietly. Cancellation is rethrown so the calling
 * coroutine still stops.
 */
package com.zalrevan.app.ui.player

import android.net.Uri

import com.google.gson.JsonObject

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sends the diagnostic body and, after a playback error, retries once with the
 * compatible URL returned by the server when it points to the expected endpoint.
 */
internal suspend fun PlayerActivity.checkCompatibleFallback(
    event: String,
    compatible: Boolean,
    observedUrl: String,
    kind: String,
    body: JsonObject
) {
    val response = try {
        withTimeoutOrNull(5000L) { requestCompatibility(body) }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        return
    }
    try {
        val replacementUrl = response?.get("compatible_url")?.takeUnless { it.isJsonNull }?.asString
        val replacement = replacementUrl?.let(Uri::parse)
        // Every condition must hold. Because && short-circuits, compatibilityRetries.add runs last
        // and only records the URL when all other checks passed.
        val automaticRetry = event == "error" && !compatible && isUiAlive() &&
            !isAnyRemotePlayback() && currentVideoUrl == observedUrl &&
            replacement?.scheme == "https" && replacement.host == "media.example" &&
            (replacement.path ?: "").startsWith("/zalrevan-api/media-compatible/$kind/") &&
            compatibilityRetries.add(observedUrl)
        if (automaticRetry) {
            // Resumes at the current position with negatives clamped to 0, or from 0 when there is
            // no player.
            startPositionMs = player?.currentPosition?.coerceAtLeast(0L) ?: 0L
            setupPlayer(replacementUrl!!)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
    }
}

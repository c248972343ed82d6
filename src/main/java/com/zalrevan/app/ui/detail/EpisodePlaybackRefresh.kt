/*
 * Refreshes an episode's stream url before playback, through a resolver the caller passes in, when
 * the screen API is enabled.
 */
package com.zalrevan.app.ui.detail

import com.zalrevan.app.model.Episode

suspend fun refreshEpisodePlayback(
    episode: Episode,
    screenApiEnabled: Boolean,
    resolve: suspend (Int) -> String?,
): Episode {
    if (!screenApiEnabled) return episode

    // A null or blank result, for example "  ", becomes an error instead of an episode with an
    // empty url.
    val refreshedUrl = resolve(episode.id)?.takeIf { it.isNotBlank() }
        ?: throw IllegalStateException("episode_play_unavailable")
    return episode.copy(url = refreshedUrl)
}

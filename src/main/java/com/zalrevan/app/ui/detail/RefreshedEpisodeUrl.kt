/*
 * Asks ScreenApiGateway.play for an episode token and returns its url, or null when no token comes
 * back.
 */
package com.zalrevan.app.ui.detail

import com.zalrevan.app.data.ScreenApiGateway

internal class RefreshedEpisodeUrl {
    suspend operator fun invoke(episodeId: Int): String? {
        val token = ScreenApiGateway.play("episode", episodeId)
        return token?.url
    }
}

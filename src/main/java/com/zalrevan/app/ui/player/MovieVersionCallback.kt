/*
 * Runs when a Cast version switch finishes. On success it commits the chosen content id and URL
 * with the TV playback position, and it shows any message in either case.
 */
package com.zalrevan.app.ui.player

import com.zalrevan.app.model.Content

internal class MovieVersionCallback(
    private val activity: PlayerActivity,
    private val chosen: Content,
    private val url: String
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, message: String?) {
        if (success) {
            activity.commitRemoteVersion(
                chosen.id, url, activity.tvPlayback.state.value.positionMs
            )
        }
        message?.let(activity::showTvMessage)
    }
}

/*
 * Runs a play request for one chosen episode on a DetailActivity. It first waits for the
 * activity's identityReady to complete, then launches the episode.
 */
package com.zalrevan.app.ui.detail

import com.zalrevan.app.model.Episode
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException

internal class SelectedEpisodePlay(
    private val activity: DetailActivity,
    private val selectedEpisode: Episode,
) {
    suspend operator fun invoke() {
        try {
            activity.identityReady.await()
            activity.launchSelectedEpisode(selectedEpisode)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            PerformanceTrace.error("detail_episode_play_failed", error)
            activity.showTransientError("Não foi possível iniciar este episódio. Tente novamente.")
        } finally {
            // Runs on success, failure and cancellation, so the activity never keeps a reference
            // to a finished request.
            activity.playRequestJob = null
        }
    }
}

/*
 * Opens a title chosen on the home or a hub the way SearchActivity does: a live channel is checked
 * with PlaybackEntitlement, resolved to a stream and handed to PlayerActivity; any other title opens
 * DetailActivity with the same extras the search sends.
 */
package com.zalrevan.app.ui.home

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.ui.detail.DetailActivity
import com.zalrevan.app.ui.player.PlayerActivity
import com.zalrevan.app.ui.trial.PlaybackEntitlement
import com.zalrevan.app.util.IntentPayloadLimiter
import com.zalrevan.app.util.MovieVersions
import com.zalrevan.app.util.NavigationGate
import com.zalrevan.app.util.PerformanceTrace
import com.zalrevan.app.util.SafeActivityLauncher
import kotlinx.coroutines.launch

/**
 * Holds no state: open chooses a path by type, and both paths first pass the title through
 * ContentRepository.resolveKnownContentIdentity. Live playback runs in the activity's
 * lifecycleScope because entitlement and URL resolution suspend. The detail path builds and
 * launches its intent synchronously. Both paths need a NavigationGate slot ("player" or
 * "details"). Every string extra is trimmed through IntentPayloadLimiter, and playerIntent is
 * shared with DetailActivity so both screens send the player the same extras.
 */
internal object ContentOpener {
    fun open(activity: AppCompatActivity, content: Content, label: String) {
        // A "show all" card opens nothing here.
        if (content.isShowAllCard) return
        // LIVE plays at once; films and series go to the detail screen.
        if (content.type == ContentType.LIVE) playLive(activity, content, label) else openDetails(activity, content, label)
    }

    private fun playLive(activity: AppCompatActivity, content: Content, label: String) {
        // The resolved channel is both what plays and what the player's extras describe.
        val channel = ContentRepository.resolveKnownContentIdentity(content)
        // Taken before the suspending checks, so the trace includes entitlement and URL
        // resolution.
        val clickStartedAt = PerformanceTrace.now()
        activity.lifecycleScope.launch {
            // A refused entitlement stops here without any message.
            if (!PlaybackEntitlement.allowFromCatalog(activity)) return@launch
            // A null server answer becomes "", so one blank check covers both cases.
            val url = ContentRepository().resolvePlaybackFromServer(channel) ?: ""
            if (url.isBlank()) {
                // The toast shows only if a second entitlement check still passes.
                if (PlaybackEntitlement.allowFromCatalog(activity)) {
                    Toast.makeText(activity, "Não foi possível iniciar este canal agora.", Toast.LENGTH_SHORT).show()
                }
                return@launch
            }
            // A refused gate drops the launch silently.
            if (!NavigationGate.tryAcquire("player")) return@launch
            val intent = playerIntent(activity, url, channel.id, channel.type, channel.title, channel, clickStartedAt)
            // The label prefixes the launch tag, for example "home_live_channel_player".
            SafeActivityLauncher.launch(activity, intent, "${label}_live_channel_player")
        }
    }

    /**
     * The player's extras, as SearchActivity sends them for a live channel: id, type and title are
     * what is played (an episode for a series), the rest describes the title it belongs to.
     */
    fun playerIntent(context: Context, url: String, id: Int, type: ContentType, title: String, about: Content,
                     clickStartedAt: Long): Intent =
        Intent(context, PlayerActivity::class.java)
            .putExtra("extra_video_url", IntentPayloadLimiter.url(url))
            .putExtra("extra_title", IntentPayloadLimiter.title(title))
            .putExtra("extra_click_started_at", clickStartedAt)
            .putExtra("extra_url_resolved_at", PerformanceTrace.now())
            .putExtra("extra_start_position", 0L)
            .putExtra("extra_content_id", id)
            .putExtra("extra_content_type", type.name)
            .putExtra("extra_content_title", IntentPayloadLimiter.title(title))
            .putExtra("extra_content_description", IntentPayloadLimiter.description(about.description))
            .putExtra("extra_content_poster", IntentPayloadLimiter.url(about.posterUrl))
            .putExtra("extra_content_banner", IntentPayloadLimiter.url(about.bannerUrl))
            .putExtra("extra_content_category", IntentPayloadLimiter.category(about.categoryName))

    private fun openDetails(activity: AppCompatActivity, content: Content, label: String) {
        // A refused gate ends the call before any identity or URL work is done.
        if (!NavigationGate.tryAcquire("details")) return
        val detail = ContentRepository.resolveKnownContentIdentity(content)
        val clickStartedAt = PerformanceTrace.now()
        // As in the search, no URL is resolved here while the screen API is enabled.
        val playbackUrl = if (ScreenApiGateway.enabled) "" else (ContentRepository.resolvePlaybackUrl(detail) ?: "")
        // Keys match what DetailActivity.contentFromExtras reads back. A blank playbackUrl becomes
        // a null videoUrl there, so playMovie asks the server. A null tmdbId is sent as -1, which
        // DetailActivity maps back to null. The versions include the title itself, which
        // DetailActivity drops by id.
        val intent = Intent(activity, DetailActivity::class.java)
            .putExtra("extra_detail_navigation_started_at", clickStartedAt)
            .putExtra("extra_detail_url_resolved_at", PerformanceTrace.now())
            .putExtra("content_id", detail.id)
            .putExtra("movie_versions", Gson().toJson(MovieVersions.compactMembers(detail)))
            .putExtra("content_type", detail.type.name)
            .putExtra("content_title", IntentPayloadLimiter.title(detail.title))
            .putExtra("content_description", IntentPayloadLimiter.description(detail.description))
            .putExtra("content_year", detail.displayYear)
            .putExtra("content_rating", IntentPayloadLimiter.rating(detail.rating))
            .putExtra("content_poster", IntentPayloadLimiter.url(detail.posterUrl))
            .putExtra("content_banner", IntentPayloadLimiter.url(detail.bannerUrl))
            .putExtra("content_video_url", IntentPayloadLimiter.url(playbackUrl))
            .putExtra("content_category_name", IntentPayloadLimiter.category(detail.categoryName))
            .putExtra("content_duration", IntentPayloadLimiter.duration(detail.duration))
            .putExtra("content_tmdb_id", detail.tmdbId ?: -1)
        // The launch tag is the caller's label plus a suffix, for example
        // "home_catalog_detail_launch".
        SafeActivityLauncher.launch(activity, intent, "${label}_detail_launch")
    }
}

/*
 * Shows one film or series from the extras that the search, the home and My List send. The My
 * List button adds or removes the title through MyListStore. A film plays once PlaybackEntitlement
 * allows it, with the URL from the extras or from the server. A series gets SeriesPresentation's
 * header, then its episodes from the screen API grouped into seasons; choosing an episode (or
 * play, which takes the selected season's first) runs SelectedEpisodePlay, which refreshes the
 * episode's URL and opens the player.
 */
package com.zalrevan.app.ui.detail

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.zalrevan.app.R
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.MyListStore
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.databinding.ActivityDetailBinding
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.model.Episode
import com.zalrevan.app.ui.home.ContentOpener
import com.zalrevan.app.ui.trial.PlaybackEntitlement
import com.zalrevan.app.util.ArtworkUrl
import com.zalrevan.app.util.MovieVersions
import com.zalrevan.app.util.NavigationGate
import com.zalrevan.app.util.PerformanceTrace
import com.zalrevan.app.util.SafeActivityLauncher
import com.zalrevan.app.util.TvActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Builds a Content from the intent extras in onCreate, fills the header from it, then branches on
 * type. A series points play at the first episode of selectedSeason and starts loadEpisodes, which
 * fills seasons and settles identityReady. A film settles identityReady at once and points play at
 * playMovie. The seasons map and selectedSeason are written by loadEpisodes and showSeason and
 * read by the play button. Both play paths run in lifecycleScope, check PlaybackEntitlement, need
 * NavigationGate's "player" slot and end in openPlayer, which builds its intent with
 * ContentOpener.playerIntent.
 */
class DetailActivity : TvActivity() {
    private lateinit var binding: ActivityDetailBinding
    private lateinit var content: Content
    /**
     * Lazy, so the store is made on first use inside onCreate, once the activity is attached as a
     * Context, not while the activity object is being constructed.
     */
    private val store by lazy { MyListStore(this) }
    private val repository = ContentRepository()
    /**
     * Completes once the series' episodes are known (at once for a film); fails with the reason
     * when they cannot be loaded, so a waiting episode play reports it.
     */
    internal val identityReady = CompletableDeferred<Unit>()
    /** The play request in flight; a second tap while it runs is ignored. */
    internal var playRequestJob: Job? = null
    /**
     * Season number to that season's episodes sorted by number, with keys ascending because the
     * map comes from toSortedMap. It stays empty until loadEpisodes succeeds, so the play button
     * reports that episodes are still loading.
     */
    private var seasons: Map<Int, List<Episode>> = emptyMap()
    /**
     * Set by showSeason; the play button takes the first episode under this key, and 0 matches
     * nothing unless the server sends a season 0.
     */
    private var selectedSeason = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        content = contentFromExtras()
        // A missing extra reads as 0, and then no trace mark is recorded.
        val startedAt = intent.getLongExtra("extra_detail_navigation_started_at", 0L)
        if (startedAt > 0L) PerformanceTrace.mark("detail_opened", startedAt, "type=${content.type.name}")

        binding.tvDetailTitle.text = content.title
        binding.tvDetailYear.text = content.displayYear.orEmpty()
        // A null or blank rating leaves the view empty; "8.1" shows as "★ 8.1".
        binding.tvDetailRating.text = content.rating?.takeIf { it.isNotBlank() }?.let { "\u2605 $it" }.orEmpty()
        // Nulls and blanks are dropped before joining, so "Ação" and "2h" give "Ação · 2h", and a
        // single value shows with no separator.
        binding.tvDetailCategory.text = listOfNotNull(content.categoryName, content.duration)
            .filter { it.isNotBlank() }.joinToString(" \u00b7 ")
        binding.tvDetailDescription.text = content.description.orEmpty()
        Glide.with(this).load(ArtworkUrl.detailPoster(content.posterUrl)).into(binding.ivDetailPoster)
        // The banner falls back to the poster when bannerUrl is null.
        Glide.with(this).load(ArtworkUrl.banner(content.bannerUrl ?: content.posterUrl)).into(binding.ivDetailBanner)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnMyList.setOnClickListener {
            // Toggles membership, then renderMyList updates both the button and the series heart.
            if (store.contains(content)) store.remove(content) else store.add(content)
            renderMyList()
        }
        if (content.type == ContentType.SERIES) {
            SeriesPresentation.apply(binding, store.contains(content))
            binding.seasonSection.visibility = View.VISIBLE
            binding.btnPlayDetail.setOnClickListener {
                // Before loadEpisodes finishes, seasons is empty, so this is null and the tap
                // shows the loading toast.
                val first = seasons[selectedSeason]?.firstOrNull()
                if (first != null) playEpisode(first) else showTransientError("Os episódios ainda estão carregando.")
            }
            loadEpisodes()
        } else {
            // A film has no episodes to wait for, so anything waiting on identityReady can
            // continue at once.
            identityReady.complete(Unit)
            binding.btnPlayDetail.setOnClickListener { playMovie() }
        }
        // Runs after SeriesPresentation.apply, so a tagged heart view it added already exists and
        // gets its label.
        renderMyList()
    }

    /** The film's versions come back from the "movie_versions" JSON, without the film itself. */
    private fun contentFromExtras(): Content {
        // A missing id reads as 0.
        val id = intent.getIntExtra("content_id", 0)
        val typeName = intent.getStringExtra("content_type")
        val versions = try {
            // A malformed JSON string throws and becomes null. Gson also yields null when the
            // extra is absent, so the film then has no versions.
            Gson().fromJson(intent.getStringExtra("movie_versions"), Array<Content>::class.java)?.toList()
        } catch (error: Exception) {
            null
        }
        // An unknown or missing type name falls back to MOVIE. A tmdb id of -1 becomes null, and a
        // blank URL becomes null so playMovie asks the server. Versions sharing this id are
        // dropped, and an empty list becomes null.
        return Content(
            id = id,
            type = ContentType.values().firstOrNull { it.name == typeName } ?: ContentType.MOVIE,
            title = intent.getStringExtra("content_title").orEmpty(),
            description = intent.getStringExtra("content_description"),
            displayYear = intent.getStringExtra("content_year"),
            rating = intent.getStringExtra("content_rating"),
            posterUrl = intent.getStringExtra("content_poster"),
            bannerUrl = intent.getStringExtra("content_banner"),
            categoryName = intent.getStringExtra("content_category_name"),
            tmdbId = intent.getIntExtra("content_tmdb_id", -1).takeIf { it >= 0 },
            duration = intent.getStringExtra("content_duration"),
            videoUrl = intent.getStringExtra("content_video_url")?.takeIf { it.isNotBlank() },
            versions = versions?.filter { it.id != id }?.takeIf { it.isNotEmpty() }
        )
    }

    private fun renderMyList() {
        val inList = store.contains(content)
        // For a film, findViewWithTag finds no heart and returns null, so only the button text
        // changes.
        binding.btnMyList.text = if (inList) "\u2713  Na Minha Lista" else "+  Minha Lista"
        // SeriesPresentation's heart mirrors the same state.
        binding.root.findViewWithTag<TextView>("series_favorite")?.text = if (inList) "\u2665" else "\u2661"
    }

    private fun loadEpisodes() {
        binding.tvEpisodesStatus.text = "Carregando episódios\u2026"
        lifecycleScope.launch {
            try {
                // The fetch runs on the IO dispatcher while the result is handled back in
                // lifecycleScope's context.
                val episodes = withContext(Dispatchers.IO) { ScreenApiGateway.episodes(content.id) }
                // Episodes S2E1, S1E2 and S1E1 become {1: [E1, E2], 2: [E1]}.
                seasons = episodes.groupBy { it.season }.toSortedMap().mapValues { (_, list) -> list.sortedBy { it.number } }
                // Completed before the empty check, so a series with no episodes still releases
                // anything waiting on identityReady.
                identityReady.complete(Unit)
            } catch (error: CancellationException) {
                // Rethrown so leaving the screen cancels the load without marking identityReady as
                // failed.
                throw error
            } catch (error: Exception) {
                PerformanceTrace.error("detail_episodes_failed", error)
                // Anything waiting on identityReady then receives this error instead of hanging.
                identityReady.completeExceptionally(error)
                binding.tvEpisodesStatus.text = "Não foi possível carregar os episódios."
                return@launch
            }
            if (seasons.isEmpty()) {
                binding.tvEpisodesStatus.text = "Nenhum episódio disponível."
                return@launch
            }
            binding.tvEpisodesStatus.visibility = View.GONE
            // The first key is the lowest season number, because the map is sorted.
            showSeason(seasons.keys.first())
        }
    }

    /** Rebuilds the season tabs with the chosen one highlighted, and lists its episodes. */
    private fun showSeason(season: Int) {
        // Each tab calls showSeason again, which rebuilds both the tab row and the episode list
        // from scratch.
        selectedSeason = season
        binding.seasonTabs.removeAllViews()
        for (number in seasons.keys) {
            binding.seasonTabs.addView(row("Temporada $number") { showSeason(number) }.apply {
                setTextColor(if (number == season) ContextCompat.getColor(context, R.color.accent) else Color.WHITE)
            })
        }
        binding.episodeList.removeAllViews()
        for (episode in seasons[season].orEmpty()) {
            // Integer division: 2700 s shows " · 45 min" and 59 s shows " · 0 min"; a null
            // duration shows nothing.
            val minutes = episode.durationSecs?.let { " \u00b7 ${it / 60} min" }.orEmpty()
            binding.episodeList.addView(row("${episode.number}. ${episode.title}$minutes") { playEpisode(episode) })
        }
    }

    /**
     * Focusable and clickable so the D-pad can reach and press each row. Padding and margins are
     * raw pixels.
     */
    private fun row(label: String, onClick: () -> Unit) = TextView(this).apply {
        text = label
        textSize = 16f
        setTextColor(Color.WHITE)
        setPadding(24, 20, 24, 20)
        isFocusable = true
        isClickable = true
        setBackgroundResource(R.drawable.bg_account_action)
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { setMargins(0, 8, 12, 0) }
        setOnClickListener { onClick() }
    }

    private fun playEpisode(episode: Episode) {
        // Only a running job blocks; a finished job is never cleared here, but its isActive is
        // false.
        if (playRequestJob?.isActive == true) return
        // Launched in lifecycleScope, so the request is cancelled when the activity is destroyed.
        playRequestJob = lifecycleScope.launch { SelectedEpisodePlay(this@DetailActivity, episode)() }
    }

    /** Runs inside SelectedEpisodePlay, which reports any failure thrown here. */
    internal suspend fun launchSelectedEpisode(episode: Episode) {
        // A refused entitlement ends the play silently, without an error.
        if (!PlaybackEntitlement.allowFromCatalog(this)) return
        val ready = refreshEpisodePlayback(episode, ScreenApiGateway.enabled) { RefreshedEpisodeUrl()(it) }
        // A blank URL throws, so the failure reaches the caller's error handling instead of
        // opening an empty player.
        if (ready.url.isBlank()) throw IllegalStateException("episode_play_unavailable")
        // A refused gate also ends the play silently.
        if (!NavigationGate.tryAcquire("player")) return
        // For example "Série · T1E3 · Piloto".
        openPlayer(ready.url, ready.id, ContentType.SERIES, "${content.title} \u00b7 T${ready.season}E${ready.number} \u00b7 ${ready.title}")
    }

    /** A film (or a live channel saved in My List) plays with its own id and type. */
    private fun playMovie() {
        // Same rule as playEpisode: a second tap while a request runs does nothing.
        if (playRequestJob?.isActive == true) return
        playRequestJob = lifecycleScope.launch {
            try {
                if (!PlaybackEntitlement.allowFromCatalog(this@DetailActivity)) return@launch
                // The URL from the extras wins; the server is asked only when that URL is null.
                val url = content.videoUrl ?: repository.resolvePlaybackFromServer(content)
                if (url.isNullOrBlank()) {
                    showTransientError("Não foi possível iniciar este filme agora.")
                    return@launch
                }
                if (!NavigationGate.tryAcquire("player")) return@launch
                openPlayer(url, content.id, content.type, content.title)
            } finally {
                // Cleared in finally, so the next tap works after success, failure or
                // cancellation.
                playRequestJob = null
            }
        }
    }

    /** The extras are those SearchActivity sends for a live channel; a film adds its versions. */
    private fun openPlayer(url: String, id: Int, type: ContentType, title: String) {
        // The click time passed on is the moment the player is opened, not the original tap.
        val intent = ContentOpener.playerIntent(this, url, id, type, title, content, PerformanceTrace.now())
        // Only MOVIE adds versions, so an episode or a live channel played from here carries none.
        if (type == ContentType.MOVIE) {
            intent.putExtra("movie_versions", Gson().toJson(MovieVersions.compactMembers(content)))
        }
        SafeActivityLauncher.launch(this, intent, "detail_player")
    }

    /**
     * Internal so other classes in the module can report through this screen.
     */
    internal fun showTransientError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}

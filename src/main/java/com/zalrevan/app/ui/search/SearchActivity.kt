/*
 * Shows a search screen for TV: text typed into the field goes to a SearchViewModel, and the
 * activity renders each SearchUiState it publishes into a paged grid of cards, a status line, a
 * progress bar and the type-filter chips. A hub key in the launching intent can narrow the search
 * to one hub, which relabels the screen and hides chips for types the hub does not allow.
 * Scrolling near the end of the grid and the "more" button both ask the view model for further
 * pages. Choosing a live channel resolves a stream and opens the player, and any other item opens
 * its detail screen. The selected type filter is kept across recreation through the saved instance
 * state.
 */
package com.zalrevan.app.ui.search

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.zalrevan.app.R
import com.zalrevan.app.adapter.ContentGridAdapter
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.databinding.ActivitySearchBinding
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
import com.zalrevan.app.util.SharedNavigation
import com.zalrevan.app.util.TvActivity
import com.zalrevan.app.util.TvCardFocus
import kotlinx.coroutines.launch

class SearchActivity : TvActivity() {
    /**
     * Number of grid rows left below the last visible card at which the next page is requested.
     */
    private val PREFETCH_THRESHOLD_ROWS = 3

    private lateinit var binding: ActivitySearchBinding
    private lateinit var viewModel: SearchViewModel
    private lateinit var searchAdapter: ContentGridAdapter
    private val repository = ContentRepository()
    /**
     * queryStartedAt of the last query whose first cards were traced as drawn, so that trace fires
     * at most once per query.
     */
    private var lastDrawnQueryStartedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SharedNavigation.attach(this, R.id.nav_search)

        // The hub scope is set on the view model before any saved type filter is restored, and
        // both happen before the state observer is attached.
        viewModel = ViewModelProvider(this).get(SearchViewModel::class.java)
        // No hub key, or one that fromKey does not recognize, leaves hubScope null, and the screen
        // keeps its unscoped labels and all chips.
        val hubScope = HubSearchScope.fromKey(intent.getStringExtra(EXTRA_HUB_KEY))
        viewModel.setHubScope(hubScope?.key)
        if (savedInstanceState != null) {
            // The filter is saved as an enum name, and a name that matches no ContentType leaves
            // the view model's filter unchanged.
            val savedType = savedInstanceState.getString(STATE_TYPE_FILTER)
            if (savedType != null) {
                for (type in ContentType.values()) {
                    if (type.name == savedType) {
                        viewModel.setTypeFilter(type)
                        break
                    }
                }
            }
        }
        if (hubScope != null) {
            binding.tvSearchTitle.text = "Buscar em " + hubScope.label
            binding.tvSearchTitle.textSize = 20f
            binding.tvSearchTitle.maxLines = 2
            binding.searchInputLayout.hint = "Pesquisar em " + hubScope.label
            binding.btnSearchBack.contentDescription = "Voltar para " + hubScope.label
            binding.chipSearchAll.text = "Todos em " + hubScope.label
            binding.chipSearchMovies.visibility =
                if (hubScope.allowedTypes.contains(ContentType.MOVIE)) View.VISIBLE else View.GONE
            binding.chipSearchSeries.visibility =
                if (hubScope.allowedTypes.contains(ContentType.SERIES)) View.VISIBLE else View.GONE
            binding.chipSearchLive.visibility =
                if (hubScope.allowedTypes.contains(ContentType.LIVE)) View.VISIBLE else View.GONE
            // With only one allowed type the chip row offers no choice, so it is hidden.
            binding.searchFilterScroll.visibility =
                if (hubScope.allowedTypes.size == 1) View.GONE else View.VISIBLE
        }
        searchAdapter = ContentGridAdapter(
            emptyList(),
            { content -> openContent(content) }
        )
        // The grid's saved scroll position is not restored into an empty adapter, so it is applied
        // only once results arrive.
        searchAdapter.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY

        val spanCount = calculateSpanCount()
        TvCardFocus.configure(binding.rvSearchResults)
        binding.rvSearchResults.layoutManager = GridLayoutManager(this, spanCount).apply {
            // Prefetches one full row, and the view cache below is also one row wide.
            initialPrefetchItemCount = spanCount
            recycleChildrenOnDetach = true
        }
        binding.rvSearchResults.adapter = searchAdapter
        binding.rvSearchResults.itemAnimator = null
        binding.rvSearchResults.setHasFixedSize(true)
        binding.rvSearchResults.setItemViewCacheSize(spanCount)
        binding.rvSearchResults.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can reach the end of the list, so upward or zero scrolls
                // never request more.
                if (dy > 0) {
                    requestNextPageIfNeeded()
                }
            }
        })

        binding.btnSearchBack.setOnClickListener { finish() }
        binding.btnSearchMore.setOnClickListener {
            // The button retries the failed request when the state allows it, and otherwise asks
            // for the next page, matching the label set in the observer.
            val current = viewModel.state.value
            if (current != null && current.canRetry) {
                viewModel.retry()
            } else {
                viewModel.loadMoreResults()
            }
        }
        binding.chipSearchAll.setOnClickListener { viewModel.setTypeFilter(null) }
        binding.chipSearchMovies.setOnClickListener { viewModel.setTypeFilter(ContentType.MOVIE) }
        binding.chipSearchSeries.setOnClickListener { viewModel.setTypeFilter(ContentType.SERIES) }
        binding.chipSearchLive.setOnClickListener { viewModel.setTypeFilter(ContentType.LIVE) }
        // D-pad down from any chip jumps straight to the first card, but only when the grid has
        // items and is shown. Otherwise the event is not consumed and the default focus search
        // handles it.
        listOf(
            binding.chipSearchAll,
            binding.chipSearchMovies,
            binding.chipSearchSeries,
            binding.chipSearchLive
        )
            .forEach { chip ->
                chip.setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.action == KeyEvent.ACTION_DOWN) {
                        if (searchAdapter.itemCount > 0) {
                            if (binding.rvSearchResults.isShown) {
                                TvCardFocus.focusFirst(binding.rvSearchResults)
                                return@setOnKeyListener true
                            }
                        }
                    }
                    false
                }
            }
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Every edit, including clearing the field, is sent to the view model as a search.
            override fun afterTextChanged(s: Editable?) {
                viewModel.search(s?.toString().orEmpty())
            }
        })
        // The keyboard's search action re-sends the current text, hides the soft keyboard and
        // moves focus to the first card. With no results it clears focus from the field instead.
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                viewModel.search(binding.etSearch.text?.toString().orEmpty())
                val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(binding.etSearch.windowToken, 0)
                if (searchAdapter.itemCount > 0) {
                    TvCardFocus.focusFirst(binding.rvSearchResults)
                } else {
                    binding.etSearch.clearFocus()
                }
                return@setOnEditorActionListener true
            }
            false
        }

        viewModel.state.observe(this) { state ->
            binding.progressSearch.visibility =
                if (state.loading) View.VISIBLE else View.GONE
            binding.tvSearchStatus.text = state.message
            // The status line stays visible in every state, while the grid is hidden when the
            // result list is empty.
            binding.tvSearchStatus.visibility = View.VISIBLE
            binding.rvSearchResults.visibility = if (state.results.isEmpty()) View.GONE else View.VISIBLE
            // The button shows only when nothing is loading and there is either another page
            // or a failed request to retry.
            binding.btnSearchMore.visibility =
                if (!state.loading && (state.hasMore || state.canRetry)) View.VISIBLE else View.GONE
            binding.btnSearchMore.text = if (state.canRetry) "Tentar novamente" else "Carregar mais resultados"

            // Chips are checked only when they differ from the state, and the chips react to
            // clicks rather than to checked changes, so this sync does not feed back into
            // setTypeFilter.
            if (state.selectedType == null && !binding.chipSearchAll.isChecked) {
                binding.chipSearchAll.isChecked = true
            } else if (state.selectedType == ContentType.MOVIE && !binding.chipSearchMovies.isChecked) {
                binding.chipSearchMovies.isChecked = true
            } else if (state.selectedType == ContentType.SERIES && !binding.chipSearchSeries.isChecked) {
                binding.chipSearchSeries.isChecked = true
            } else if (state.selectedType == ContentType.LIVE && !binding.chipSearchLive.isChecked) {
                binding.chipSearchLive.isChecked = true
            }

            // The commit callback runs once the adapter has applied this list. A
            // queryStartedAt of 0 means there is no timed query, and nothing is traced.
            searchAdapter.submitList(state.results) {
                // Trace the first frame that shows cards for this query, once per query.
                if (state.results.isNotEmpty() && state.queryStartedAt > 0L &&
                    lastDrawnQueryStartedAt != state.queryStartedAt
                ) {
                    // The pre-draw listener waits for the next frame and then checks again,
                    // because a newer query may have replaced the state between the list
                    // commit and the draw.
                    OneShotPreDrawListener.add(binding.rvSearchResults) {
                        if (isDestroyed || isFinishing) return@add
                        val currentState = viewModel.state.value
                        if (currentState != null &&
                            currentState.queryStartedAt == state.queryStartedAt &&
                            searchAdapter.itemCount > 0 &&
                            lastDrawnQueryStartedAt != state.queryStartedAt
                        ) {
                            lastDrawnQueryStartedAt = state.queryStartedAt
                            // Example: results for a query started at 1000 are drawn and the
                            // mark is recorded. Later pages of the same query keep
                            // queryStartedAt 1000, so they add no second mark.
                            PerformanceTrace.mark(
                                "search_first_cards_drawn",
                                state.queryStartedAt,
                                "cards=" + searchAdapter.itemCount
                            )
                        }
                    }
                }
            }
        }
        // The field takes focus at once, but the keyboard is requested in a posted runnable, after
        // the view has been laid out.
        binding.etSearch.requestFocus()
        binding.etSearch.post {
            if (isFinishing || isDestroyed) return@post
            val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
            if (imm != null) {
                try {
                    imm.showSoftInput(binding.etSearch, InputMethodManager.SHOW_IMPLICIT)
                } catch (exception: Exception) {
                    // A failure to open the keyboard is recorded and does not stop the screen from
                    // working.
                    PerformanceTrace.error("search_keyboard_open_failed", exception)
                }
            }
        }
    }

    /**
     * Asks for the next page when the last visible position falls within PREFETCH_THRESHOLD_ROWS
     * rows of the end. Example: 5 columns and 40 items give a threshold of 40 - 15 = 25, so
     * loading starts once position 25 or later is visible.
     */
    private fun requestNextPageIfNeeded() {
        val layoutManager = binding.rvSearchResults.layoutManager as? GridLayoutManager ?: return
        val totalItemCount = searchAdapter.itemCount
        if (totalItemCount <= 0) return
        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
        if (lastVisibleItem >= (totalItemCount - layoutManager.spanCount * PREFETCH_THRESHOLD_ROWS)) {
            viewModel.loadMoreResults()
        }
    }

    override fun onResume() {
        super.onResume()
        if (::viewModel.isInitialized) {
            // Runs on every return to the screen, for example when coming back from details, so
            // the view model can drop results it already knows are stale.
            viewModel.discardKnownStaleResults()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A null state or a null filter saves a null string, which onCreate treats as no saved
        // filter.
        val state = viewModel.state.value
        outState.putString(
            STATE_TYPE_FILTER,
            state?.selectedType?.name
        )
        super.onSaveInstanceState(outState)
    }

    /**
     * Fits as many minimum-width cards as the screen width allows after horizontal padding on both
     * sides, limited to 2 through 6. Example: a width of 1920 px, padding of 48 px per side and
     * cards 300 px wide give 1824 / 300 = 6 columns.
     */
    private fun calculateSpanCount(): Int {
        val cardWidth = resources.getDimensionPixelSize(R.dimen.grid_card_min_width)
        val padding = resources.getDimensionPixelSize(R.dimen.content_padding) * 2
        val availableWidth = resources.displayMetrics.widthPixels - padding
        val spanCount = availableWidth / cardWidth
        return spanCount.coerceIn(2, 6)
    }

    /**
     * Live items go straight to playback, and every other type opens the detail screen.
     */
    private fun openContent(content: Content) {
        if (content.type == ContentType.LIVE) {
            playLiveChannel(content)
            return
        }
        openDetails(content)
    }

    /**
     * Playback work runs in lifecycleScope, so it is cancelled if the activity is destroyed before
     * the stream URL comes back.
     */
    private fun playLiveChannel(content: Content) {
        val playbackContent = ContentRepository.resolveKnownContentIdentity(content)
        val clickStartedAt = PerformanceTrace.now()
        lifecycleScope.launch {
            if (!PlaybackEntitlement.allowFromCatalog(this@SearchActivity)) {
                return@launch
            }
            // A null URL from the server is treated the same as a blank one.
            val playbackUrl = repository.resolvePlaybackFromServer(playbackContent).orEmpty()
            if (playbackUrl.isBlank()) {
                // The entitlement is checked again after the lookup, so the failure toast appears
                // only if playback is still allowed at that point.
                if (!PlaybackEntitlement.allowFromCatalog(this@SearchActivity)) {
                    return@launch
                }
                Toast.makeText(
                    this@SearchActivity,
                    "Não foi possível iniciar este canal agora.",
                    Toast.LENGTH_SHORT
                )
                    .show()
                return@launch
            }
            // The navigation gate is taken only after the URL has been resolved. When it is
            // refused, nothing is launched.
            if (!NavigationGate.tryAcquire("player")) {
                return@launch
            }
            val intent = Intent(this@SearchActivity, PlayerActivity::class.java)
            // Every text and URL extra goes through IntentPayloadLimiter before it is added to the
            // intent, and the player always starts at position 0.
            intent.putExtra("extra_video_url", IntentPayloadLimiter.url(playbackUrl))
            intent.putExtra(
                "extra_title",
                IntentPayloadLimiter.title(playbackContent.title)
            )
            intent.putExtra("extra_click_started_at", clickStartedAt)
            intent.putExtra("extra_url_resolved_at", PerformanceTrace.now())
            intent.putExtra("extra_start_position", 0L)
            intent.putExtra("extra_content_id", playbackContent.id)
            intent.putExtra("extra_content_type", playbackContent.type.name)
            intent.putExtra(
                "extra_content_title",
                IntentPayloadLimiter.title(playbackContent.title)
            )
            intent.putExtra(
                "extra_content_description",
                IntentPayloadLimiter.description(playbackContent.description)
            )
            intent.putExtra(
                "extra_content_poster",
                IntentPayloadLimiter.url(playbackContent.posterUrl)
            )
            intent.putExtra(
                "extra_content_banner",
                IntentPayloadLimiter.url(playbackContent.bannerUrl)
            )
            intent.putExtra(
                "extra_content_category",
                IntentPayloadLimiter.category(playbackContent.categoryName)
            )
            SafeActivityLauncher.launch(this@SearchActivity, intent, "search_live_channel_player")
        }
    }

    private fun openDetails(content: Content) {
        // When the gate is refused, the method returns before touching the view model or building
        // the intent.
        if (!NavigationGate.tryAcquire("details")) {
            return
        }
        val detailContent = ContentRepository.resolveKnownContentIdentity(content)
        val clickStartedAt = PerformanceTrace.now()
        // The view model is prepared before launch and restored by resumeAfterDetailFailure if the
        // launch fails.
        viewModel.prepareForDetail()
        // When ScreenApiGateway is enabled, no URL is resolved here and the detail screen receives
        // an empty video URL.
        val playbackUrl =
            if (ScreenApiGateway.enabled) "" else ContentRepository.resolvePlaybackUrl(detailContent).orEmpty()

        val intent = Intent(this, DetailActivity::class.java)
        intent.putExtra("extra_detail_navigation_started_at", clickStartedAt)
        intent.putExtra("extra_detail_url_resolved_at", PerformanceTrace.now())
        intent.putExtra("content_id", detailContent.id)
        // The movie's versions are compacted and passed to the detail screen as a JSON string.
        intent.putExtra(
            "movie_versions",
            Gson().toJson(MovieVersions.compactMembers(detailContent))
        )
        intent.putExtra("content_type", detailContent.type.name)
        intent.putExtra(
            "content_title",
            IntentPayloadLimiter.title(detailContent.title)
        )
        intent.putExtra(
            "content_description",
            IntentPayloadLimiter.description(detailContent.description)
        )
        intent.putExtra("content_year", detailContent.displayYear)
        intent.putExtra(
            "content_rating",
            IntentPayloadLimiter.rating(detailContent.rating)
        )
        intent.putExtra(
            "content_poster",
            IntentPayloadLimiter.url(detailContent.posterUrl)
        )
        intent.putExtra(
            "content_banner",
            IntentPayloadLimiter.url(detailContent.bannerUrl)
        )
        intent.putExtra("content_video_url", IntentPayloadLimiter.url(playbackUrl))
        intent.putExtra(
            "content_category_name",
            IntentPayloadLimiter.category(detailContent.categoryName)
        )
        intent.putExtra(
            "content_duration",
            IntentPayloadLimiter.duration(detailContent.duration)
        )
        // A missing TMDB id is sent as -1, because an Int extra cannot hold null.
        intent.putExtra(
            "content_tmdb_id",
            detailContent.tmdbId ?: -1
        )
        if (!SafeActivityLauncher.launch(this, intent, "search_detail_launch")) {
            viewModel.resumeAfterDetailFailure()
        }
    }

    companion object {
        /**
         * Intent extra that carries the hub key given to HubSearchScope.fromKey.
         */
        const val EXTRA_HUB_KEY = "search_hub_key"
        private const val STATE_TYPE_FILTER = "search_type_filter"
    }
}

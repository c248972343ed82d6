/*
 * The home screen and the catalog slot. Without arguments it is the home: a rotating banner of the
 * first film or series section's titles, tabs with the section names and one rail per section of the screen API's
 * home. A tab opens that section inside the home (an internal catalog that BACK closes), and a
 * rail's "Ver tudo" goes through MainActivity.openEditorialSectionFromHome. Made by newInstance or
 * newServerSectionInstance it is a catalog: a category's titles or a server section's titles in
 * rvCategoryGrid, loaded page by page as the grid scrolls. Titles open through ContentOpener.
 */
package com.zalrevan.app.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.adapter.ContentGridAdapter
import com.zalrevan.app.data.MyListStore
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.data.ScreenHomeV8Section
import com.zalrevan.app.databinding.FragmentHomeBinding
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.util.ArtworkUrl
import com.zalrevan.app.util.PerformanceTrace
import com.zalrevan.app.util.TvCardFocus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The mode is set by catalog: null shows the rails and banner, and a value shows rvCategoryGrid.
 * renderHome fills sections, bannerItems and the tabs, while showRails and showCatalog switch
 * modes, stopping and restarting the banner rotation. showCatalog resets the paging state, and
 * loadCatalogPage grows it one page at a time. Coroutines run in viewLifecycleOwner's scope, and
 * each view access goes through the nullable binding cleared in onDestroyView. The host activity
 * drives pauseBackgroundWork, onHomeRevealed, focusFromTopNavigation and
 * handleInternalCatalogBack.
 */
class HomeFragment : Fragment() {
    /**
     * Null outside the view's lifetime; every method checks it before touching views.
     */
    private var binding: FragmentHomeBinding? = null
    private var railAdapter: HomeRailAdapter? = null
    private var gridAdapter: ContentGridAdapter? = null
    /**
     * The home's sections, keeping only those with at least one item; stays empty until a load
     * succeeds.
     */
    private var sections: List<ScreenHomeV8Section> = emptyList()
    /**
     * At most five titles from one section.
     */
    private var bannerItems: List<Content> = emptyList()
    /**
     * May be any integer on input; showBanner wraps it into range.
     */
    private var bannerIndex = 0

    /** What rvCategoryGrid shows; null while the rails show. */
    private var catalog: Catalog? = null
    /** True when the catalog was opened by a tab of this home, so BACK closes it. */
    private var internalCatalog = false
    /**
     * Every page loaded so far for the current catalog, in arrival order.
     */
    private val catalogItems = mutableListOf<Content>()
    /**
     * The last page loaded, so 0 means none yet and the next request asks for page 1.
     */
    private var catalogPage = 0
    /**
     * False until a page answers with hasMore and at least one item.
     */
    private var catalogHasMore = false
    /**
     * The page request in flight, which the scroll and retry paths check to avoid a second
     * concurrent fetch.
     */
    private var catalogJob: Job? = null
    /**
     * The banner rotation loop; cancelled on pause, on hide and when a catalog opens.
     */
    private var rotationJob: Job? = null

    /**
     * loadCatalogPage compares catalogs by identity, so reopening the same key makes a new
     * instance and discards answers meant for the old one.
     */
    private sealed class Catalog(val title: String) {
        class CategoryItems(val id: Int, title: String) : Catalog(title)
        class Section(val key: String, title: String) : Catalog(title)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentHomeBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val b = binding ?: return
        railAdapter = HomeRailAdapter(::open, ::seeAll)
        b.rvSections.layoutManager = LinearLayoutManager(view.context)
        b.rvSections.itemAnimator = null
        b.rvSections.adapter = railAdapter
        gridAdapter = ContentGridAdapter(emptyList(), ::open)
        // Columns come from width in dp: 960 dp gives 6, 200 dp gives 1, raised to 2, and 1920 dp
        // gives 13, capped at 8.
        val columns = (resources.configuration.screenWidthDp / 140).coerceIn(2, 8)
        b.rvCategoryGrid.layoutManager = GridLayoutManager(view.context, columns)
        b.rvCategoryGrid.adapter = gridAdapter
        TvCardFocus.configure(b.rvCategoryGrid)
        b.rvCategoryGrid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // With 6 columns and 40 loaded cards, the next page is asked for once the last
                // visible position reaches 28.
                val grid = recyclerView.layoutManager as GridLayoutManager
                // The next page is asked for when two rows or fewer remain below the last visible card.
                if (catalogHasMore && catalogJob?.isActive != true &&
                    grid.findLastVisibleItemPosition() >= grid.itemCount - grid.spanCount * 2) loadCatalogPage()
            }
        })
        // Inside a tab's catalog this returns to the rails; in the catalog slot it hands BACK to
        // the activity.
        b.btnCatalogFilter.setOnClickListener { if (!handleInternalCatalogBack()) activity?.onBackPressed() }
        // The status line doubles as retry: an empty, idle catalog reloads its first page, and a
        // home with no sections reloads the home.
        b.tvCategoryStatus.setOnClickListener {
            if (catalog != null && catalogItems.isEmpty() && catalogJob?.isActive != true) loadCatalogPage()
            else if (catalog == null && sections.isEmpty()) loadHome()
        }
        b.btnBannerPlay.isSelected = true
        // With the D-pad, focus in the rails folds the banner away and focus on it unfolds it.
        b.rvSections.onRowFocused = { binding?.homeAppBar?.setExpanded(false) }
        // Any banner button taking focus unfolds the banner again.
        listOf(b.btnBannerPlay, b.btnBannerDetails, b.btnBannerFavorite).forEach { button ->
            button.setOnFocusChangeListener { _, focused -> if (focused) binding?.homeAppBar?.setExpanded(true) }
        }
        // Play and details open the same item; ContentOpener decides between playing and the
        // detail screen.
        b.btnBannerPlay.setOnClickListener { bannerItem()?.let(::open) }
        b.btnBannerDetails.setOnClickListener { bannerItem()?.let(::open) }
        b.btnBannerFavorite.setOnClickListener { toggleFavorite() }
        val args = arguments
        when {
            // A section key wins if the arguments also hold a category id.
            args?.containsKey(ARG_SECTION_KEY) == true ->
                openServerSection(args.getString(ARG_SECTION_KEY).orEmpty(), args.getString(ARG_TITLE).orEmpty())
            args?.containsKey(ARG_CATEGORY_ID) == true ->
                openDrawerCategory(args.getInt(ARG_CATEGORY_ID), args.getString(ARG_TITLE).orEmpty(), args.getString(ARG_CATEGORY_TYPE))
            else -> loadHome()
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts the rotation that onPause cancelled.
        startRotation()
    }

    override fun onPause() {
        rotationJob?.cancel()
        super.onPause()
    }

    override fun onDestroyView() {
        // Coroutines in viewLifecycleOwner's scope end with the view, and anything still running
        // finds the binding null.
        binding = null
        railAdapter = null
        gridAdapter = null
        super.onDestroyView()
    }

    /** Stops the banner rotation and any pending D-pad move while the home is hidden or left. */
    fun pauseBackgroundWork() {
        // Also cancels a pending D-pad move in the rails.
        rotationJob?.cancel()
        binding?.rvSections?.cancelRemoteNavigation()
    }

    /** A kept home shown again retries a failed load and refreshes the banner's My List label. */
    fun onHomeRevealed() {
        // Retries only when the rails show and no section was loaded.
        if (catalog == null && sections.isEmpty()) loadHome()
        renderFavorite()
    }

    /** Takes focus coming down from the bottom bar: the grid, else the banner, else the first rail. */
    fun focusFromTopNavigation(): Boolean {
        val b = binding ?: return false
        return when {
            // Returns whether focus actually landed in the grid.
            b.rvCategoryGrid.isVisible -> { TvCardFocus.focusFirst(b.rvCategoryGrid); b.rvCategoryGrid.hasFocus() }
            // The banner is unfolded before focus is requested, so the play button is on screen.
            b.bannerContainer.isVisible -> { b.homeAppBar.setExpanded(true); b.btnBannerPlay.requestFocus() }
            else -> b.rvSections.focusFirstRow()
        }
    }

    /**
     * Opened as a non-internal catalog, so handleInternalCatalogBack leaves BACK to the activity.
     */
    fun openDrawerCategory(id: Int, name: String, type: String?) = showCatalog(Catalog.CategoryItems(id, name), internal = false)

    fun openServerSection(key: String, title: String) = showCatalog(Catalog.Section(key, title), internal = false)

    /** Closes a catalog that a tab opened inside the home; false when there is none to close. */
    fun handleInternalCatalogBack(): Boolean {
        // Returns false in the catalog slot too, since that catalog is not internal.
        if (!internalCatalog || catalog == null) return false
        showRails()
        return true
    }

    private fun open(content: Content) {
        val host = activity as? AppCompatActivity ?: return
        // The label separates rail taps from catalog taps in the launch tags.
        ContentOpener.open(host, content, if (catalog == null) "home" else "home_catalog")
    }

    /**
     * Does nothing unless the host is MainActivity.
     */
    private fun seeAll(section: ScreenHomeV8Section) {
        (activity as? MainActivity)?.openEditorialSectionFromHome(section.key, section.title)
    }

    private fun loadHome() {
        val b = binding ?: return
        status(null)
        b.progressBar.isVisible = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A null response counts as no sections, and sections with no items are dropped.
                val loaded = ScreenApiGateway.homeSections()?.sections.orEmpty().filter { it.items.isNotEmpty() }
                renderHome(loaded)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                PerformanceTrace.error("home_sections_failed", error)
                // The error shows only when nothing is on screen yet.
                if (sections.isEmpty() && catalog == null) status("Não foi possível carregar a Home. Toque para tentar de novo.")
            } finally {
                // In finally, so the spinner hides on success, failure and cancellation.
                binding?.progressBar?.isVisible = false
            }
        }
    }

    private fun renderHome(loaded: List<ScreenHomeV8Section>) {
        val b = binding ?: return
        sections = loaded
        // The adapter gets the filtered list, the same one kept in sections.
        railAdapter?.submitList(loaded)
        // The banner takes the first section with films or series (not the games of the day).
        val highlights = loaded.firstOrNull { section -> section.key != "today_games" && section.items.any { it.type != ContentType.LIVE } }
        // The banner uses the first section other than "today_games" with any non-LIVE item, else
        // the first section. Show-all cards are removed and five titles kept, so a section of live
        // channels only can still feed the banner.
        bannerItems = (highlights ?: loaded.firstOrNull())?.items.orEmpty().filter { !it.isShowAllCard }.take(5)
        b.dotsContainer.removeAllViews()
        // Dots are added only for two or more highlights; each is as wide as its end margin.
        if (bannerItems.size > 1) bannerItems.indices.forEach { index ->
            val size = resources.getDimensionPixelSize(R.dimen.main_dot_size)
            b.dotsContainer.addView(View(requireContext()).apply {
                setBackgroundResource(R.drawable.main_dot)
                contentDescription = "Destaque ${index + 1}"
                // Tapping a dot jumps straight to that highlight.
                setOnClickListener { showBanner(index) }
            }, LinearLayout.LayoutParams(size, size).apply { marginEnd = size })
        }
        b.tabContainer.removeAllViews()
        // "Início" is the first tab, so showRails can reselect it by index 0.
        addTab("Início") { showRails() }.isSelected = true
        // Each section tab opens that section as an internal catalog.
        loaded.forEach { section -> addTab(section.title) { showCatalog(Catalog.Section(section.key, section.title), internal = true) } }
        // While a catalog is open, the banner and the empty message are left alone.
        if (catalog == null) {
            showBanner(0)
            if (loaded.isEmpty()) status("Nenhum conteúdo disponível no momento.")
        }
        // When not resumed, onResume starts the rotation instead.
        if (isResumed) startRotation()
        PerformanceTrace.event("home_sections_rendered", "sections=${loaded.size}")
    }

    private fun addTab(title: String, onClick: () -> Unit): TextView {
        // Callers reach this only after checking binding.
        val b = binding!!
        val tab = LayoutInflater.from(requireContext()).inflate(R.layout.item_home_tab, b.tabContainer, false) as TextView
        tab.text = title
        tab.setOnClickListener {
            // Selection is exclusive: every tab is cleared before the tapped one is marked.
            for (index in 0 until b.tabContainer.childCount) b.tabContainer.getChildAt(index).isSelected = false
            tab.isSelected = true
            onClick()
        }
        b.tabContainer.addView(tab)
        return tab
    }

    /**
     * Null while there are no highlights.
     */
    private fun bannerItem(): Content? = bannerItems.getOrNull(bannerIndex)

    private fun showBanner(index: Int) {
        val b = binding ?: return
        // The banner hides while a catalog is open or the list is empty.
        b.bannerContainer.isVisible = bannerItems.isNotEmpty() && catalog == null
        if (bannerItems.isEmpty()) return
        // mod wraps both ways: with 5 items, 5 becomes 0 and -1 becomes 4.
        bannerIndex = index.mod(bannerItems.size)
        val item = bannerItems[bannerIndex]
        val live = item.type == ContentType.LIVE
        b.tvBannerEyebrow.text = item.categoryName?.takeIf { it.isNotBlank() } ?: "Destaque"
        b.tvBannerTitle.text = item.title
        val kind = when (item.type) { ContentType.MOVIE -> "Filme"; ContentType.SERIES -> "Série"; ContentType.LIVE -> "Ao vivo" }
        b.tvBannerMeta.text = listOfNotNull(kind, item.displayYear, item.rating?.let { "★ $it" }, item.duration)
            .filter { it.isNotBlank() }.joinToString("  •  ")
        b.tvBannerSynopsis.text = item.description.orEmpty()
        // A live item hides details and My List, leaving only play.
        b.btnBannerDetails.isVisible = !live
        b.btnBannerFavorite.isVisible = !live
        // The backdrop prefers the banner and the small image prefers the poster, each falling
        // back to the other.
        Glide.with(this).load(ArtworkUrl.hero(item.bannerUrl ?: item.posterUrl)).into(b.ivBannerBackdrop)
        Glide.with(this).load(ArtworkUrl.poster(item.posterUrl ?: item.bannerUrl))
            .placeholder(R.drawable.main_card_placeholder).into(b.ivBanner)
        // The current dot is opaque and the others are dimmed to 0.35.
        for (dot in 0 until b.dotsContainer.childCount) b.dotsContainer.getChildAt(dot).alpha = if (dot == bannerIndex) 1f else 0.35f
        renderFavorite()
    }

    private fun renderFavorite() {
        val b = binding ?: return
        val item = bannerItem() ?: return
        // Reads My List through a new store for each check.
        b.btnBannerFavorite.text = if (MyListStore(b.root.context).contains(item)) "✓ Na Minha Lista" else "+ Minha Lista"
    }

    private fun toggleFavorite() {
        val item = bannerItem() ?: return
        val store = MyListStore(requireContext())
        if (store.contains(item)) store.remove(item) else store.add(item)
        // Unlike DetailActivity's My List button, this toggle also asks the store to sync.
        store.requestSync()
        renderFavorite()
    }

    /** Moves to the next highlight every 8 s while the home is resumed and the banner lacks focus. */
    private fun startRotation() {
        // Cancelled first, so at most one rotation loop runs.
        rotationJob?.cancel()
        // Nothing rotates with fewer than two highlights, while a catalog shows or without a view.
        if (bannerItems.size < 2 || catalog != null || view == null) return
        rotationJob = viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                delay(8_000)
                // A focused banner skips the step, but the loop keeps running and retries after
                // another 8 s.
                if (binding?.bannerContainer?.hasFocus() != true) showBanner(bannerIndex + 1)
            }
        }
    }

    private fun showRails() {
        val b = binding ?: return
        catalog = null
        internalCatalog = false
        // Drops any page request for the closed catalog.
        catalogJob?.cancel()
        b.homeAppBar.isVisible = true
        b.rvSections.isVisible = true
        b.rvCategoryGrid.isVisible = false
        b.btnCatalogFilter.isVisible = false
        for (index in 0 until b.tabContainer.childCount) b.tabContainer.getChildAt(index).isSelected = index == 0
        // The empty message appears only when no sections exist and no load is in progress.
        status(if (sections.isEmpty() && b.progressBar.isVisible.not()) "Nenhum conteúdo disponível no momento." else null)
        // Redraws the current highlight and shows the banner container again.
        showBanner(bannerIndex)
        if (isResumed) startRotation()
    }

    private fun showCatalog(target: Catalog, internal: Boolean) {
        // Set before the binding check, so the target catalog and mode are kept even without a
        // view.
        catalog = target
        internalCatalog = internal
        rotationJob?.cancel()
        val b = binding ?: return
        // A tab keeps the home's tab row above the grid; the catalog slot shows the grid alone.
        b.homeAppBar.isVisible = internal
        b.bannerContainer.isVisible = false
        b.rvSections.isVisible = false
        b.rvCategoryGrid.isVisible = true
        b.btnCatalogFilter.isVisible = true
        b.btnCatalogFilter.text = "‹  ${target.title}"
        catalogJob?.cancel()
        // Paging restarts: the items are cleared, the page count is reset and the grid is emptied
        // before page 1 is requested.
        catalogItems.clear()
        catalogPage = 0
        catalogHasMore = false
        gridAdapter?.submitList(emptyList())
        loadCatalogPage()
    }

    private fun loadCatalogPage() {
        val target = catalog ?: return
        // The next page after the last one loaded, so 1 right after showCatalog.
        val page = catalogPage + 1
        catalogJob = viewLifecycleOwner.lifecycleScope.launch {
            binding?.progressBar?.isVisible = true
            if (page == 1) status("Carregando…")
            try {
                val result = when (target) {
                    is Catalog.CategoryItems -> ScreenApiGateway.categoryItems(target.id, page)
                    is Catalog.Section -> ScreenApiGateway.section(target.key, page = page)
                }
                // If another catalog opened or the rails returned during the fetch, the answer is
                // discarded.
                if (catalog !== target) return@launch
                catalogPage = page
                // An empty page ends paging even if the server reports more.
                catalogHasMore = result.hasMore && result.items.isNotEmpty()
                catalogItems += result.items
                // The adapter gets a new copy on each page, not the mutable list itself.
                gridAdapter?.submitList(catalogItems.toList())
                status(if (catalogItems.isEmpty()) "Nenhum título aqui por enquanto." else null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                PerformanceTrace.error("home_catalog_failed", error, "title=${target.title},page=$page")
                // A failed later page keeps the loaded cards and shows no error.
                if (catalog === target && catalogItems.isEmpty()) status("Não foi possível carregar. Toque para tentar de novo.")
            } finally {
                binding?.progressBar?.isVisible = false
            }
        }
    }

    private fun status(text: String?) {
        val b = binding ?: return
        b.tvCategoryStatus.text = text
        // Null hides the line; any text, including an empty one, shows it.
        b.tvCategoryStatus.isVisible = text != null
    }

    companion object {
        private const val ARG_CATEGORY_ID = "category_id"
        private const val ARG_CATEGORY_TYPE = "category_type"
        private const val ARG_SECTION_KEY = "section_key"
        private const val ARG_TITLE = "title"

        fun newInstance(categoryId: Int, name: String, type: String?): HomeFragment =
            HomeFragment().apply { arguments = bundleOf(ARG_CATEGORY_ID to categoryId, ARG_TITLE to name, ARG_CATEGORY_TYPE to type) }

        fun newServerSectionInstance(key: String, title: String): HomeFragment =
            HomeFragment().apply { arguments = bundleOf(ARG_SECTION_KEY to key, ARG_TITLE to title) }
    }
}

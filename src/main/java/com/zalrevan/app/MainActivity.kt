/*
 * Runs the main TV screen. It holds a bottom navigation bar, a side drawer that lists content
 * hubs, and one fragment container. The container swaps between a kept home fragment and a single
 * catalog-slot fragment, which can be a hub, a category, an editorial section or the request
 * center. Every switch goes through replaceMainFragment, which hides or removes fragments, caps
 * their lifecycles, sets chrome visibility and restores D-pad focus. Drawer clicks, tabs, the MENU
 * and BACK keys and new intents all lead into that method or into opening the drawer, and flags
 * carry state from the callback that sets them to the one that reads them.
 */
package com.zalrevan.app

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrevan.app.adapter.DrawerHubAdapter
import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.DrawerTaxonomyCacheStore
import com.zalrevan.app.data.HubSectionRoutes
import com.zalrevan.app.data.MyListStore
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.data.ScreenHomeV8Section
import com.zalrevan.app.data.ServerDrivenHomeCacheStore
import com.zalrevan.app.databinding.ActivityMainBinding
import com.zalrevan.app.model.Category
import com.zalrevan.app.ui.home.HomeFragment
import com.zalrevan.app.ui.hub.ContentHubFragment
import com.zalrevan.app.ui.hub.HubCatalog
import com.zalrevan.app.ui.login.LoginActivity
import com.zalrevan.app.ui.profile.FavoritesActivity
import com.zalrevan.app.ui.profile.ProfileActivity
import com.zalrevan.app.ui.requests.ContentRequestFragment
import com.zalrevan.app.ui.search.SearchActivity
import com.zalrevan.app.ui.sports.FootballAgendaActivity
import com.zalrevan.app.ui.support.SupportChannelDialog
import com.zalrevan.app.ui.trial.TrialLifecycle
import com.zalrevan.app.util.CategoryMenuPolicy
import com.zalrevan.app.util.CrashDiagnostics
import com.zalrevan.app.util.HomeRailsRecyclerView
import com.zalrevan.app.util.NavigationFocus
import com.zalrevan.app.util.PerformanceTrace
import com.zalrevan.app.util.SafeActivityLauncher
import com.zalrevan.app.util.TvActivity
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : TvActivity() {
    private lateinit var binding: ActivityMainBinding
    private val repository = ContentRepository()
    private var drawerAdapter: DrawerHubAdapter? = null
    /**
     * The running drawer refresh coroutine. It is non-null only while a refresh runs, which allows
     * one refresh at a time, and onStop cancels it.
     */
    private var drawerLoadJob: Job? = null
    /**
     * The hub to go back to when back is pressed on an editorial section opened from a hub. It is
     * written by openEditorialSectionFromHub, kept across recreation and cleared whenever home is
     * shown.
     */
    private var returnHubKey: String? = null
    /**
     * The saved layout-manager state of the hub list, paired with returnHubKey so the rebuilt hub
     * can scroll back to the same position.
     */
    private var returnHubScroll: Parcelable? = null
    /**
     * A one-shot flag: while true, the next bottom-nav selection callback is swallowed and the
     * flag is cleared, so a tab change made in code does not trigger navigation.
     */
    private var ignoreNavSelection = false
    /**
     * Set when a drawer choice opens content. onDrawerClosed then moves focus into the fragment
     * container instead of back to the menu tab, and it always resets the flag.
     */
    private var focusContentAfterDrawer = false

    /**
     * Lazy, so applicationContext is only read after the activity has been attached.
     */
    private val drawerTaxonomyCacheStore by lazy { DrawerTaxonomyCacheStore(applicationContext) }
    private val serverHomeCacheStore by lazy { ServerDrivenHomeCacheStore(applicationContext) }
    private var currentDrawerCategories: List<Category> = emptyList()
    private var currentEditorialSections: List<ScreenHomeV8Section> = emptyList()

    /**
     * The last focused view per slot key ("home" or "catalog"). Views are held weakly so views of
     * removed fragments are not kept alive; they are read back after each fragment switch.
     */
    private val retainedFocus = mutableMapOf<String, WeakReference<View>>()
    private val trialLifecycle by lazy { TrialLifecycle(this) }

    companion object {
        private const val CATALOG_FRAGMENT_TAG = "catalog"
        private const val TODAY_GAMES_SECTION_KEY = "today_games"
        private const val DRAWER_SECTION_PREFIX = "section:"
        private const val DRAWER_EDITORIAL_ID_BASE = 910000
        private const val DRAWER_PRELOAD_DELAY_MS = 900L
        private const val DRAWER_REFRESH_INTERVAL_MS = 60_000L
        private const val STABLE_RUNTIME_CONFIRMATION_MS = 180_000L
        /**
         * The elapsed-realtime time of the last full drawer refresh, where zero means never.
         * Because it lives in the companion object, every instance of this activity in the process
         * shares it.
         */
        @Volatile private var lastDrawerRefreshAtMs = 0L
    }

    private fun isAdultCategory(name: String): Boolean = CategoryMenuPolicy.isAdultLabel(name)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Without stored credentials, the activity hands off to the login screen and finishes
        // before any drawer or navigation setup runs.
        val username = ApiClient.username
        val password = ApiClient.password
        if (username.isNullOrBlank() || password.isNullOrBlank()) {
            SafeActivityLauncher.launch(this, Intent(this, LoginActivity::class.java), "main_login_launch"); finish(); return
        }

        // Restores the hub return point that onSaveInstanceState wrote.
        returnHubKey = savedInstanceState?.getString("return_hub_key")
        returnHubScroll = savedInstanceState?.getParcelable("return_hub_scroll")
        setupDrawer()

        binding.homeSearch.setOnClickListener {
            binding.bottomNav.selectedItemId = R.id.nav_search
        }

        binding.homeNews.setOnClickListener {
            AlertDialog.Builder(this).setTitle("Novidades da TV Dark").setMessage("Nova Home com acesso rápido ao catálogo.\n\nMinha Lista na navegação.\n\nProgresso por episódio, opção de marcar como assistido e retomada da reprodução.").setPositiveButton("Entendi", null).show()
        }
        binding.btnSupport.setOnClickListener { SupportChannelDialog.show(this) }

        // On a fresh start the home fragment is added. After recreation the fragment manager has
        // already restored the fragments, so only the chrome is matched: a visible hub in the
        // catalog slot hides the brand and the bottom bar.
        if (savedInstanceState == null) {
            replaceMainFragment(HomeFragment(), "home")
        } else {
            val restored = supportFragmentManager.findFragmentByTag(CATALOG_FRAGMENT_TAG)
            val hubVisible = restored is ContentHubFragment && !restored.isHidden
            binding.tvBrand.isVisible = !hubVisible
            binding.homeSearch.isVisible = false
            binding.homeNews.isVisible = false
            binding.bottomNav.isVisible = !hubVisible
        }

        if (intent.getBooleanExtra("open_navigation_menu", false)) {
            // Posting delays opening the drawer until the view hierarchy is ready. The extra is
            // then removed so the same intent is not acted on twice.
            binding.root.post {
                renderDrawer(); binding.drawerLayout.openDrawer(GravityCompat.START)
                binding.bottomNav.menu.findItem(R.id.nav_menu).isChecked = true
                intent.removeExtra("open_navigation_menu")
            }
        }
        MyListStore(this).requestSync()

        binding.bottomNav.setOnItemSelectedListener { item ->
            if (ignoreNavSelection) {
                ignoreNavSelection = false
                return@setOnItemSelectedListener true
            }
            when (item.itemId) {
                // replaceMainFragment reuses an existing home instance, so the new HomeFragment
                // passed here is only added when no home exists yet.
                R.id.nav_home -> { replaceMainFragment(HomeFragment(), "home"); binding.drawerLayout.closeDrawers() }
                R.id.nav_search -> {
                    (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? HomeFragment)?.pauseBackgroundWork()
                    SafeActivityLauncher.launch(this, Intent(this, SearchActivity::class.java), "main_search_launch")
                }
                R.id.nav_menu -> { renderDrawer(); binding.drawerLayout.openDrawer(GravityCompat.START) }
                R.id.nav_my_list -> SafeActivityLauncher.launch(this, Intent(this, FavoritesActivity::class.java), "main_my_list_launch")
                R.id.nav_profile -> SafeActivityLauncher.launch(this, Intent(this, ProfileActivity::class.java), "main_profile_launch")
            }
            true
        }
        NavigationFocus.install(binding.bottomNav)
        // Reselecting a tab repeats its action, so pressing a tab that is already checked still
        // navigates.
        binding.bottomNav.setOnItemReselectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> { replaceMainFragment(HomeFragment(), "home"); binding.drawerLayout.closeDrawers() }
                R.id.nav_search -> SafeActivityLauncher.launch(this, Intent(this, SearchActivity::class.java), "main_search_launch")
                R.id.nav_menu -> { renderDrawer(); binding.drawerLayout.openDrawer(GravityCompat.START) }
                R.id.nav_my_list -> SafeActivityLauncher.launch(this, Intent(this, FavoritesActivity::class.java), "main_my_list_launch")
                R.id.nav_profile -> SafeActivityLauncher.launch(this, Intent(this, ProfileActivity::class.java), "main_profile_launch")
            }
        }
        // After 180,000 ms (three minutes) with the activity still alive and at least started, the
        // run is marked stable. lifecycleScope drops the wait if the activity is destroyed first.
        lifecycleScope.launch {
            delay(STABLE_RUNTIME_CONFIRMATION_MS)
            if (!isFinishing && !isDestroyed && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                CrashDiagnostics.markRuntimeStable(applicationContext)
                PerformanceTrace.event("runtime_marked_stable")
            }
        }
    }

    /**
     * Lets the request center return to home and check the Home tab without running the tab
     * listener's navigation.
     */
    fun openHomeFromContentRequest() {
        replaceMainFragment(HomeFragment(), "home")
        selectHomeNavigationItem()
    }

    private fun setupDrawer() {
        // Central de solicitações
        binding.btnContentRequest.setOnClickListener {
            binding.drawerLayout.closeDrawers()
            replaceMainFragment(ContentRequestFragment(), "catalog")
        }
        // The request-center button is shown only when the server status reports enabled as true.
        // A null status or a missing field hides it.
        lifecycleScope.launch {
            val status = ScreenApiGateway.contentRequestsStatus()
            val enabled = status?.get("enabled")?.asBoolean ?: false
            binding.btnContentRequest.visibility = if (enabled) View.VISIBLE else View.GONE
        }

        // The drawer width is the smaller of 98% of the screen width and a dp target: 520 dp when
        // the smallest width is at least 600 dp, else 460 dp. Example: a 1920 px wide screen at
        // density 2 with smallest width 540 dp targets 460 dp = 920 px, which is below 1881 px, so
        // the width is 920 px.
        val displayMetrics = resources.displayMetrics; val smallestDp = resources.configuration.smallestScreenWidthDp; val targetDp = if (smallestDp >= 600) 520 else 460; val drawerWidth = minOf((displayMetrics.widthPixels * 0.98f).toInt(), (targetDp * displayMetrics.density).toInt())
        binding.drawerPanel.layoutParams = binding.drawerPanel.layoutParams.apply { width = drawerWidth }
        // Choosing a hub in the list routes through openHubFromDrawer.
        drawerAdapter = DrawerHubAdapter { hub -> openHubFromDrawer(hub.key) }
        // Item animations are off, so resubmitting the list does not animate rows.
        binding.drawerRecyclerView.apply { layoutManager = LinearLayoutManager(this@MainActivity).apply { initialPrefetchItemCount = 2 }; adapter = drawerAdapter; itemAnimator = null; setHasFixedSize(false); setItemViewCacheSize(7) }
        binding.drawerCloseButton.setOnClickListener { binding.drawerLayout.closeDrawer(GravityCompat.START) }
        binding.drawerSearchButton.setOnClickListener { binding.drawerLayout.closeDrawer(GravityCompat.START); openSearchFromHub() }
        binding.drawerSettingsButton.setOnClickListener { binding.drawerLayout.closeDrawer(GravityCompat.START); SafeActivityLauncher.launch(this, Intent(this, ProfileActivity::class.java), "drawer_profile_launch") }
        renderDrawer()
        // In D-pad mode, opening the drawer blocks focus into the content and the bottom bar so
        // focus cannot leave the drawer. Closing lifts that block in either mode, since the drawer
        // may close by touch after a key opened it; only D-pad mode then moves focus.
        binding.drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                binding.bottomNav.menu.findItem(R.id.nav_menu).isChecked = true
                if (drawerView.isInTouchMode) return
                binding.fragmentContainer.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                binding.bottomNav.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                binding.drawerRecyclerView.focusFirstIn()
            }
            override fun onDrawerClosed(drawerView: View) {
                // Closing always checks the Home tab, because the menu tab is only checked while
                // the drawer is open.
                binding.bottomNav.menu.findItem(R.id.nav_home).isChecked = true
                binding.fragmentContainer.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                binding.bottomNav.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                if (drawerView.isInTouchMode) { focusContentAfterDrawer = false; return }
                if (focusContentAfterDrawer) binding.fragmentContainer.focusFirstIn() else binding.bottomNav.findViewById<View>(R.id.nav_menu)?.requestFocus()
                focusContentAfterDrawer = false
            }
        })
    }

    /**
     * Links the five tab views in a row for the D-pad. The first tab's left neighbor and the last
     * tab's right neighbor are themselves, and up points to the same view, so focus stays on the
     * bar. Pressing down asks the home fragment to take focus, falling back to the first eligible
     * view in the container, and the key is consumed only if one of them succeeds.
     */
    private fun setupTvNavigation() {
        val ids = listOf(R.id.nav_home, R.id.nav_search, R.id.nav_menu, R.id.nav_my_list, R.id.nav_profile)
        ids.forEachIndexed { index, id ->
            val view = binding.bottomNav.findViewById<View>(id) ?: return@forEachIndexed
            view.isFocusable = true
            view.nextFocusLeftId = ids[(index - 1).coerceAtLeast(0)]
            view.nextFocusRightId = ids[(index + 1).coerceAtMost(ids.lastIndex)]
            view.nextFocusUpId = id
            view.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.action == KeyEvent.ACTION_DOWN) {
                    val home = supportFragmentManager.findFragmentByTag("home") as? HomeFragment
                    home?.focusFromTopNavigation() == true || binding.fragmentContainer.focusFirstIn()
                } else false
            }
        }
    }

    /**
     * Gathers focusables in forward order and focuses the first one that is shown, enabled,
     * focusable and clickable. It returns false when there is none or the request is refused.
     */
    private fun ViewGroup.focusFirstIn(): Boolean {
        val focusables = ArrayList<View>()
        addFocusables(focusables, View.FOCUS_FORWARD)
        return focusables.firstOrNull { it.isShown && it.isEnabled && it.isFocusable && it.isClickable }?.requestFocus() == true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A MENU or BACK press first cancels any remote navigation running in the home rails list,
        // if that list is in the container.
        if (::binding.isInitialized && event.action == KeyEvent.ACTION_DOWN && event.keyCode in intArrayOf(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BACK)) {
            binding.fragmentContainer.findViewById<HomeRailsRecyclerView>(R.id.rvSections)?.cancelRemoteNavigation()
        }
        // MENU goes first to a long-clickable focused view. Otherwise the first key-down toggles
        // the drawer. Every other MENU event, including key-ups and repeats, is consumed here, so
        // none reaches default handling.
        if (event.keyCode == KeyEvent.KEYCODE_MENU && ::binding.isInitialized) { val focused = currentFocus; if (focused?.isLongClickable == true && super.dispatchKeyEvent(event)) return true; if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) binding.drawerLayout.closeDrawer(GravityCompat.START) else { renderDrawer(); binding.drawerLayout.openDrawer(GravityCompat.START) }
        }; return true }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Waits 900 ms, then runs a non-forced drawer load unless the activity is finishing or
     * destroyed by then.
     */
    private fun scheduleDrawerPreload() { lifecycleScope.launch { delay(DRAWER_PRELOAD_DELAY_MS); if (!isFinishing && !isDestroyed) loadDrawerData(false) } }
    /**
     * True when no refresh has happened yet or at least 60,000 ms have passed. Example: last
     * refresh at 100,000 and now 150,000 gives 50,000, so it is not due.
     */
    private fun drawerRefreshDue(): Boolean {
        val now = SystemClock.elapsedRealtime()
        return lastDrawerRefreshAtMs <= 0L || now - lastDrawerRefreshAtMs >= DRAWER_REFRESH_INTERVAL_MS
    }

    private fun loadDrawerData(forceRefresh: Boolean) {
        // Só um refresh do drawer roda por vez.
        if (drawerLoadJob?.isActive == true) return
        drawerLoadJob = lifecycleScope.launch {
            // Cancellation is rethrown so cancelling from onStop ends the coroutine as cancelled.
            // Other failures are only traced. The finally block clears the job so the next call
            // can start.
            try {
                repository.ensureAuthenticated()
                // Both caches are keyed by the stored username. With a blank name, no cache is
                // read or written.
                val cacheUsername = ApiClient.username.orEmpty()
                // The cache is read only while nothing is in memory. Cached categories are also
                // seeded into ContentRepository.
                if (currentDrawerCategories.isEmpty() && cacheUsername.isNotBlank()) {
                    val cached = withContext(Dispatchers.IO) { drawerTaxonomyCacheStore.get(cacheUsername) }
                    if (cached.isNotEmpty()) {
                        ContentRepository.seedCategories(cached)
                        currentDrawerCategories = cached
                    }
                }
                if (currentEditorialSections.isEmpty() && cacheUsername.isNotBlank()) withContext(Dispatchers.IO) { serverHomeCacheStore.get(cacheUsername) }?.let { currentEditorialSections = it.sections }
                // The drawer is rendered once with in-memory or cached data before any network
                // call.
                renderDrawer()
                // A non-forced load stops here when both lists are already filled, so this path
                // does not update lastDrawerRefreshAtMs.
                if (!forceRefresh && currentDrawerCategories.isNotEmpty() && currentEditorialSections.isNotEmpty()) return@launch
                val live = repository.getCategories("live", forceRefresh)
                // An empty result keeps the previous categories and leaves the cache unchanged;
                // the same holds for an empty section bundle below.
                if (live.isNotEmpty()) {
                    currentDrawerCategories = live
                    if (cacheUsername.isNotBlank()) withContext(Dispatchers.IO) { drawerTaxonomyCacheStore.save(cacheUsername, live) }
                }
                val bundle = repository.getScreenHomeV8Bundle(forceRefresh)
                if (bundle?.sections?.isNotEmpty() == true) {
                    currentEditorialSections = bundle.sections
                    if (cacheUsername.isNotBlank()) withContext(Dispatchers.IO) { serverHomeCacheStore.save(cacheUsername, bundle) }
                }
                lastDrawerRefreshAtMs = SystemClock.elapsedRealtime()
                renderDrawer()
                PerformanceTrace.event("drawer_refresh_complete", "panel=${currentDrawerCategories.size},editorial=${currentEditorialSections.size},force=$forceRefresh")
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { PerformanceTrace.error("drawer_refresh_failed", e) }
            finally { drawerLoadJob = null }
        }
    }

    private fun renderDrawer() {
        // Does nothing once the activity is finishing, or before setupDrawer has created the
        // adapter.
        if (isFinishing || isDestroyed) return
        val drawerAdapter = drawerAdapter ?: return
        // A ordem canônica fica em HubCatalog.
        drawerAdapter.submitList(HubCatalog.drawerItems)
        // On the next frame, if the drawer is open and the list lacks focus, its first eligible
        // item is focused.
        binding.drawerRecyclerView.post { if (binding.drawerLayout.isDrawerOpen(GravityCompat.START) && !binding.drawerRecyclerView.hasFocus()) binding.drawerRecyclerView.focusFirstIn() }
    }

    fun openHubFromDrawer(hubKey: String) {
        // An unknown hub key returns without closing the drawer.
        val spec = HubCatalog.spec(hubKey) ?: return
        focusContentAfterDrawer = true
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        // "religious" opens as an editorial section rather than as a hub fragment.
        if (hubKey == "religious") { openEditorialSectionFromHome(HubSectionRoutes.navigationKey("religious"), "Religiosos"); return }
        // The Home tab is checked only if the fragment switch succeeded.
        if (replaceMainFragment(ContentHubFragment.newInstance(spec.key), "hub:${spec.key}")) { selectHomeNavigationItem(); PerformanceTrace.event("drawer_hub_open", "key=${spec.key}") }
    }

    /**
     * Used when backing out of a hub: home is shown and the drawer is opened over it.
     */
    fun reopenNavigationDrawerFromHub() { replaceMainFragment(HomeFragment(), "home"); selectHomeNavigationItem(); renderDrawer(); binding.drawerLayout.openDrawer(GravityCompat.START) }
    fun closeHubToHome() { replaceMainFragment(HomeFragment(), "home"); selectHomeNavigationItem() }
    /**
     * When hubKey is given, search receives it as the "search_hub_key" extra.
     */
    fun openSearchFromHub(hubKey: String? = null) {
        val intent = Intent(this, SearchActivity::class.java); hubKey?.let { intent.putExtra("search_hub_key", it) }; SafeActivityLauncher.launch(this, intent, "hub_search_launch")
    }

    /**
     * Records the current hub and its list scroll state so onBackPressed can rebuild the hub at
     * the same position. If no hub is in the catalog slot, both values become null.
     */
    fun openEditorialSectionFromHub(sectionKey: String, title: String) {
        val currentHub = supportFragmentManager.findFragmentByTag(CATALOG_FRAGMENT_TAG) as? ContentHubFragment
        returnHubKey = currentHub?.getHubKey()
        returnHubScroll = currentHub?.view?.findViewById<RecyclerView>(R.id.hubRecyclerView)?.layoutManager?.onSaveInstanceState()
        openEditorialSectionFromHome(HubSectionRoutes.navigationKey(sectionKey), title)
    }

    /**
     * Trims and lowercases the type, then maps known aliases to "live", "vod" or "series". Other
     * values pass through lowercased, and null gives "". Example: " Filmes" gives "vod" and
     * "Radio" gives "radio".
     */
    private fun normalizeCategoryType(type: String?): String {
        return when (type?.trim()?.lowercase()) {
            "live", "stream", "streams" -> "live"
            "movie", "movies", "vod", "filme", "filmes" -> "vod"
            "series", "serie", "série", "séries" -> "series"
            else -> type?.trim()?.lowercase().orEmpty()
        }
    }

    private fun onDrawerCategorySelected(category: Category) {
        focusContentAfterDrawer = true
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        // Checks run in this order: today's games first, then section-prefixed types, then the
        // drawer policy.
        if (category.isTodayGamesDrawerCategory()) {
            openEditorialSection(TODAY_GAMES_SECTION_KEY, category.name.ifBlank { "Jogos de Hoje" })
            PerformanceTrace.event("drawer_today_games_open")
            return
        }
        // Seções editoriais abrem no HomeFragment.
        val categoryType = category.type.orEmpty()
        // A type such as "section:news" opens the editorial section "news".
        if (categoryType.startsWith(DRAWER_SECTION_PREFIX)) {
            openEditorialSection(categoryType.removePrefix(DRAWER_SECTION_PREFIX), category.name)
            return
        }
        // A category the policy hides is dropped after the drawer has already closed.
        if (!CategoryMenuPolicy.shouldShowInDrawer(category)) return

        // A home fragment already in the catalog slot, with a live view, is reused and told to
        // switch category. Passing that same instance to replaceMainFragment then only shows and
        // resumes it.
        val hostedHome = (supportFragmentManager
            .findFragmentByTag(CATALOG_FRAGMENT_TAG) as? HomeFragment)
            ?.takeIf { it.view != null }
        val catalog = hostedHome ?: HomeFragment.newInstance(category.id, category.name, category.type)
        hostedHome?.openDrawerCategory(category.id, category.name, category.type)

        if (replaceMainFragment(catalog, CATALOG_FRAGMENT_TAG)) selectHomeNavigationItem()
    }


    /**
     * Always builds a new section fragment for the catalog slot. The key "today_games", with or
     * without a "menu:" prefix, launches the football agenda activity instead.
     */
    fun openEditorialSectionFromHome(sectionKey: String, title: String) {
        if (sectionKey.removePrefix("menu:") == TODAY_GAMES_SECTION_KEY) {
            startActivity(Intent(this, FootballAgendaActivity::class.java))
            return
        }

        // Keys are trimmed and lowercased, so " Destaques " becomes "destaques". A blank key does
        // nothing.
        val cleanKey = sectionKey.trim().lowercase()
        if (cleanKey.isBlank()) return

        if (replaceMainFragment(HomeFragment.newServerSectionInstance(cleanKey, title), CATALOG_FRAGMENT_TAG)) {
            selectHomeNavigationItem()
            PerformanceTrace.event(
                "home_see_all_fragment_open",
                "key=$cleanKey,title=$title"
            )
        }
    }

    /**
     * Routes like openEditorialSectionFromHome but keeps the key's case and spacing. It also
     * reuses a catalog-slot home fragment with a live view by calling openServerSection on it.
     */
    private fun openEditorialSection(sectionKey: String, title: String) {
        if (sectionKey.removePrefix("menu:") == TODAY_GAMES_SECTION_KEY) {
            startActivity(Intent(this, FootballAgendaActivity::class.java))
            return
        }

        if (sectionKey.isBlank()) return

        val hostedHome = (supportFragmentManager
            .findFragmentByTag(CATALOG_FRAGMENT_TAG) as? HomeFragment)
            ?.takeIf { it.view != null }
        val catalog = hostedHome ?: HomeFragment.newServerSectionInstance(sectionKey, title)
        hostedHome?.openServerSection(sectionKey, title)

        if (replaceMainFragment(catalog, CATALOG_FRAGMENT_TAG)) {
            selectHomeNavigationItem()
        }
    }

    /**
     * Trims, lowercases and collapses runs of whitespace, then matches by substring. Example: "
     * Jogos   de Hoje  " becomes "jogos de hoje" and matches. The contains tests also cover the
     * equality tests.
     */
    private fun Category.isTodayGamesDrawerCategory(): Boolean {
        val value = name.trim().lowercase().replace(Regex("\\s+"), " ")
        return value == "jogos do dia" ||
            value == "jogos de hoje" ||
            value.contains("jogos do dia") ||
            value.contains("jogos de hoje")
    }

    /**
     * Returns false with no change when the activity is finishing, when state is already saved (a
     * commit would throw), or when the transaction throws IllegalStateException. Otherwise it
     * returns true.
     */
    private fun replaceMainFragment(fragment: Fragment, tag: String): Boolean {
        if (isFinishing || isDestroyed) return false
        if (supportFragmentManager.isStateSaved) {
            PerformanceTrace.event("fragment_navigation_skipped_state_saved", "label=$tag")
            return false
        }
        return try {
        val existingHome = supportFragmentManager.findFragmentByTag("home") as? HomeFragment
        val existingCatalog = supportFragmentManager.findFragmentByTag(CATALOG_FRAGMENT_TAG)
        // The focused view inside the container is stored under the slot shown now: "home" if the
        // home fragment is visible, otherwise "catalog".
        val target = if (existingHome?.isVisible == true) "home" else "catalog"
        val focusedView = currentFocus?.takeIf { binding.fragmentContainer.hasFocus() }
        if (focusedView != null) retainedFocus[target] = WeakReference(focusedView)
        if (tag == "home") ContentRepository.prioritizeHome()
        if (tag == "home") { returnHubKey = null; returnHubScroll = null }
        // Tags starting with "hub:" are immersive, with no top margin and the brand and bottom bar
        // hidden. Home also gets no margin. Other catalog content sits 72 dp down, for example 144
        // px at density 2.
        val immersiveHub = tag.startsWith("hub:")
        binding.fragmentContainer.updateLayoutParams<ConstraintLayout.LayoutParams> {
            topMargin = if (tag == "home" || immersiveHub) 0 else (72 * resources.displayMetrics.density).toInt()
        }
        binding.tvBrand.isVisible = !immersiveHub
        binding.homeSearch.isVisible = false
        binding.homeNews.isVisible = false
        binding.bottomNav.isVisible = !immersiveHub
        val transaction = supportFragmentManager.beginTransaction().setReorderingAllowed(true)
        // Going home hides the catalog fragment and caps it at STARTED, so it can be shown again
        // later. It reuses an existing home, in which case the passed fragment is never added.
        if (tag == "home") {
            (existingCatalog as? HomeFragment)?.pauseBackgroundWork()
            if (existingCatalog != null) transaction.hide(existingCatalog).setMaxLifecycle(existingCatalog, Lifecycle.State.STARTED)
            if (existingHome == null) {
                transaction.add(R.id.fragmentContainer, fragment, "home")
            } else {
                transaction.show(existingHome).setMaxLifecycle(existingHome, Lifecycle.State.RESUMED)
            }
        } else {
            // Any other tag hides home at STARTED and removes the previous catalog fragment unless
            // it is the same instance. The fragment is added under the single "catalog" tag, so at
            // most one catalog fragment exists.
            existingHome?.pauseBackgroundWork()
            if (existingHome != null) transaction.hide(existingHome).setMaxLifecycle(existingHome, Lifecycle.State.STARTED)
            if (existingCatalog != null && existingCatalog !== fragment) transaction.remove(existingCatalog)
            if (fragment.isAdded) transaction.show(fragment).setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
            else transaction.add(R.id.fragmentContainer, fragment, CATALOG_FRAGMENT_TAG)
        }
        // commitNow runs synchronously, so the lookups below and in later calls see the new
        // fragments.
        transaction.commitNow()
        // Focus is restored on the next frame unless the drawer is showing. retainedFocus is
        // looked up by the tag passed in, so only "home" and "catalog" can match, and hub tags
        // fall back to the first focusable view.
        binding.fragmentContainer.post {
            if (binding.drawerLayout.isDrawerVisible(GravityCompat.START)) return@post
            val retained = retainedFocus[tag]?.get()
            if (retained?.isShown == true && retained.isAttachedToWindow) {
                retained.requestFocus()
            } else {
                binding.fragmentContainer.focusFirstIn()
            }
        }
        // Uma Home mantida entre seções é avisada de que voltou a ficar visível.
        if (tag == "home") {
            val restoredHome = supportFragmentManager.findFragmentByTag("home") as? HomeFragment
            // onHomeRevealed reaches only a home that existed before this call, never a newly
            // added one.
            if (existingHome != null && restoredHome != null) restoredHome.onHomeRevealed()
            PerformanceTrace.event("home_navigation", "retained=${existingHome != null}")
        }
        true
        } catch (error: IllegalStateException) {
            PerformanceTrace.error("fragment_navigation_failed", error, "label=$tag")
            false
        }
    }

    private fun selectHomeNavigationItem() {
        // ignoreNavSelection faz o listener ignorar a seleção programática.
        if (binding.bottomNav.selectedItemId == R.id.nav_home) {
            ignoreNavSelection = false
            return
        }
        ignoreNavSelection = true
        binding.bottomNav.selectedItemId = R.id.nav_home
    }

    /**
     * Saves the hub return point so back navigation still works after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) { outState.putString("return_hub_key", returnHubKey); outState.putParcelable("return_hub_scroll", returnHubScroll); super.onSaveInstanceState(outState) }
    /**
     * A new intent with the open-menu extra opens the drawer. Any other new intent returns to
     * home.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); if (intent.getBooleanExtra("open_navigation_menu", false)) { renderDrawer(); binding.drawerLayout.openDrawer(GravityCompat.START); binding.bottomNav.menu.findItem(R.id.nav_menu).isChecked = true; intent.removeExtra("open_navigation_menu") } else closeHubToHome() }
    /**
     * Resumes trial tracking and checks the Home tab unless the drawer is open.
     */
    override fun onResume() { super.onResume(); trialLifecycle.resume(); if (::binding.isInitialized && !binding.drawerLayout.isDrawerOpen(GravityCompat.START)) binding.bottomNav.menu.findItem(R.id.nav_home).isChecked = true }
    /**
     * Cancels any drawer refresh still running, so the next loadDrawerData call can start one.
     */
    override fun onStop() { trialLifecycle.stop(); drawerLoadJob?.cancel(); drawerLoadJob = null; super.onStop() }
    /**
     * Back is handled in order: close the drawer; let a visible home handle its internal catalog
     * back; from a hub, go to home with the drawer open; from other catalog content, return to the
     * recorded hub with its scroll if the key is still known, else go home; otherwise use default
     * handling.
     */
    @Suppress("MissingSuperCall")
    override fun onBackPressed() {
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) { binding.drawerLayout.closeDrawer(GravityCompat.START); return }
        val home = supportFragmentManager.findFragmentByTag("home") as? HomeFragment
        if (home?.isHidden == false && home.handleInternalCatalogBack()) { selectHomeNavigationItem(); return }
        val existingCatalog = supportFragmentManager.findFragmentByTag(CATALOG_FRAGMENT_TAG)
        when {
            existingCatalog != null && !existingCatalog.isHidden -> {
                if (existingCatalog is ContentHubFragment) reopenNavigationDrawerFromHub() else {
                    val hubKey = returnHubKey; val hubScroll = returnHubScroll
                    // The return point is cleared before use, so a single back step consumes it.
                    if (hubKey != null && HubCatalog.spec(hubKey) != null) { returnHubKey = null; returnHubScroll = null; replaceMainFragment(ContentHubFragment.newInstance(hubKey, hubScroll), "hub:$hubKey") }
                    else replaceMainFragment(HomeFragment(), "home")
                    selectHomeNavigationItem()
                }
            }
            else -> super.onBackPressed()
        }
    }
}

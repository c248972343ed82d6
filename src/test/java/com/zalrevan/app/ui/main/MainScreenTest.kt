/*
 * The main screen as the launcher starts it with stored streaming credentials, against the
 * stand-ins: the tabs and the rails' DUB/LEG badges, a drawer hub, an editorial section and back to
 * its hub (and to its scroll), the request centre, the news and support dialogs; then the BACK
 * order, the MENU key, today_games routing and key trimming.
 */
package com.zalrevan.app.ui.main

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.data.SessionStore
import com.zalrevan.app.databinding.ActivityMainBinding
import com.zalrevan.app.ui.home.HomeFragment
import com.zalrevan.app.ui.hub.ContentHubFragment
import com.zalrevan.app.ui.profile.FavoritesActivity
import com.zalrevan.app.ui.profile.ProfileActivity
import com.zalrevan.app.ui.requests.ContentRequestFragment
import com.zalrevan.app.ui.search.SearchActivity
import com.zalrevan.app.ui.sports.FootballAgendaActivity
import com.zalrevan.app.testing.StandIns
import com.zalrevan.stubs.StreamingAccounts
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * A getter, so each use reads Robolectric's current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by launch; waitFor checks that it is initialized before drawing.
     */
    private lateinit var main: MainActivity
    /**
     * Created on the first draw, at the decor view's size at that moment. waitFor only draws once
     * the width is above zero, so the bitmap is never zero-sized.
     */
    private val frame by lazy { main.window.decorView.run { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) } }

    /**
     * Registers the streaming account "sala" in StreamingAccounts and stores the same login in
     * SessionStore, so MainActivity starts signed in. It returns once the home shows its four
     * rails.
     */
    private fun launch() {
        StandIns.ensureStarted()
        StreamingAccounts.accounts["sala"] = "senha-sala"
        SessionStore(app).save("sala", "senha-sala")
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor { rails().adapter!!.itemCount == 4 }
    }

    /**
     * Each pass idles the main looper for 50 ms, draws the window and then tests the condition, so
     * at least one pass always runs. After 10 s of wall-clock time it throws AssertionError.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Drawing runs computeScroll, which moves the drawer's open and close animation on.
            if (::main.isInitialized) main.window.decorView.run { if (width > 0) draw(Canvas(frame)) }
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in 10 s")
            // The real sleep lets work on other threads finish between passes.
            Thread.sleep(20)
        }
    }

    private fun rails(): RecyclerView = main.findViewById(R.id.rvSections)
    /**
     * Binds a fresh ActivityMainBinding on each call from the content view's first child, so the
     * views come from the activity's current layout.
     */
    private fun drawer() = ActivityMainBinding.bind(main.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))
    private fun drawerOpen() = drawer().drawerLayout.isDrawerOpen(GravityCompat.START)
    /**
     * Gives the catalog slot: the fragment tagged "catalog" while it is not hidden. null means
     * nothing covers the home.
     */
    private fun catalog() = main.supportFragmentManager.findFragmentByTag("catalog")?.takeIf { !it.isHidden }
    /**
     * Takes one intent from the started-activity queue, or null when the queue is empty.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity
    /**
     * Waits until the position is laid out. A position scrolled out of view never gets a holder,
     * so callers scroll first.
     */
    private fun row(list: RecyclerView, position: Int): View {
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }
    private fun grid(): RecyclerView = catalog()!!.requireView().findViewById(R.id.rvCategoryGrid)
    /**
     * Reads only attached children, so the list holds the cards on screen, not the whole adapter.
     */
    private fun gridTitles() = (0 until grid().childCount).map { grid().getChildAt(it).findViewById<TextView>(R.id.gridCardTitle).text.toString() }

    @Test
    fun homeRailsAndTabs() {
        launch()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bannerContainer).visibility)
        // The home starts below the wordmark, which covers none of it.
        assertTrue(main.findViewById<View>(R.id.fragmentContainer).top >= main.findViewById<View>(R.id.tvBrand).bottom)
        assertEquals("Jogos de Hoje", row(rails(), 0).findViewById<TextView>(R.id.railTitle).text)
        // DUB from the series' category name; a film gets no badge, even with "Dublado" in its title.
        fun badge(rail: Int, card: Int) = row(row(rails(), rail).findViewById(R.id.railRecyclerView), card)
            .findViewById<TextView>(R.id.gridCardBadge).takeIf { it.visibility == View.VISIBLE }?.text?.toString()
        assertNull(badge(1, 0))
        // Rail 3 is scrolled into view first so row can find its holder.
        rails().scrollToPosition(3)
        assertEquals(listOf(null, "DUB"), listOf(badge(3, 0), badge(3, 1)))
        val nav = drawer().bottomNav
        val tabs = mapOf(R.id.nav_search to SearchActivity::class.java, R.id.nav_my_list to FavoritesActivity::class.java,
            R.id.nav_profile to ProfileActivity::class.java)
        // Each of these tabs starts its own activity rather than switching a fragment.
        tabs.forEach { (tab, screen) ->
            nav.selectedItemId = tab
            assertEquals(screen.name, started()!!.component!!.className)
        }
        // The menu tab opens the drawer and the home tab closes it, leaving the home fragment
        // shown.
        nav.selectedItemId = R.id.nav_menu
        waitFor { drawerOpen() }
        nav.selectedItemId = R.id.nav_home
        waitFor { !drawerOpen() }
        assertFalse(main.supportFragmentManager.findFragmentByTag("home")!!.isHidden)
    }

    @Test
    fun drawerHubEditorialSectionAndBackOrder() {
        launch()
        drawer().bottomNav.selectedItemId = R.id.nav_menu
        waitFor { drawerOpen() }
        // Row 1 of the drawer opens the movies hub in the catalog slot, and the bottom bar hides
        // while a hub is shown.
        row(drawer().drawerRecyclerView, 1).performClick()
        waitFor { !drawerOpen() }
        val hub = catalog() as ContentHubFragment
        assertEquals("movies", hub.getHubKey())
        assertEquals(View.GONE, drawer().bottomNav.visibility)
        val hubRails = hub.requireView().findViewById<RecyclerView>(R.id.hubRecyclerView)
        // A rail's see-all opens the section as a HomeFragment in the catalog slot, over the hub.
        row(hubRails, 0).findViewById<View>(R.id.railSeeAll).performClick()
        assertTrue(catalog() is HomeFragment)
        waitFor { "Operação Maré Alta" in gridTitles() }

        // BACK: the section returns to its hub, the hub to home with the drawer open, then the drawer closes.
        main.onBackPressed()
        assertEquals("movies", (catalog() as ContentHubFragment).getHubKey())
        main.onBackPressed()
        waitFor { drawerOpen() }
        assertNull(catalog())
        main.onBackPressed()
        waitFor { !drawerOpen() }
        // A tab's catalog inside the home closes before the activity does.
        val tabs = main.findViewById<android.view.ViewGroup>(R.id.tabContainer)
        // Tab 2 opens a category grid inside the home itself. The first BACK closes that grid and
        // the second finishes the activity.
        tabs.getChildAt(2).performClick()
        waitFor { main.findViewById<View>(R.id.rvCategoryGrid).visibility == View.VISIBLE }
        main.onBackPressed()
        assertEquals(View.VISIBLE, rails().visibility)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun hubComesBackToItsScroll() {
        launch()
        // Opens the sports hub directly, without the drawer.
        main.openHubFromDrawer("sports")
        val hubRails = catalog()!!.requireView().findViewById<RecyclerView>(R.id.hubRecyclerView)
        // The see-all view is taken before scrolling, while row 1 is sure to be laid out.
        val seeAll = row(hubRails, 1).findViewById<View>(R.id.railSeeAll)
        // Scrolls 90 px and waits until the offset settles there.
        hubRails.scrollBy(0, 90)
        waitFor { hubRails.computeVerticalScrollOffset() == 90 }
        seeAll.performClick()
        main.onBackPressed()
        // After BACK the hub has a new view, so the list is looked up again. The test waits until
        // both rails are back before comparing the offset.
        val back = catalog()!!.requireView().findViewById<RecyclerView>(R.id.hubRecyclerView)
        waitFor { back.adapter!!.itemCount == 2 }
        assertEquals(90, back.computeVerticalScrollOffset())
    }

    @Test
    fun religiousHubOpensAsSection() {
        launch()
        // This hub key opens straight as a section grid rather than a hub.
        main.openHubFromDrawer("religious")
        waitFor { catalog() is HomeFragment && gridTitles().toSet() == setOf("Fé e Vida", "Caminho da Esperança") }
    }

    @Test
    fun requestCentre() {
        launch()
        val button = drawer().btnContentRequest
        // The request button shows only after the screen has loaded, so the test waits for it.
        waitFor { button.visibility == View.VISIBLE }
        button.performClick()
        val form = (catalog() as ContentRequestFragment).requireView()
        val result = form.findViewById<TextView>(R.id.requestResult)
        // Sending with an empty title is refused at once with a prompt.
        form.findViewById<View>(R.id.requestSend).performClick()
        assertEquals("Digite o nome do filme, série ou canal.", result.text)
        form.findViewById<EditText>(R.id.requestTitleInput).setText("Noite Estrelada")
        // A title and the series type make the request valid; the confirmation comes only after
        // the call answers.
        form.findViewById<View>(R.id.requestTypeSeries).performClick()
        form.findViewById<View>(R.id.requestSend).performClick()
        waitFor { result.text.startsWith("Pedido enviado!") }
        // The home button leaves the request centre: the slot empties and the home tab is
        // selected.
        form.findViewById<View>(R.id.requestHome).performClick()
        assertNull(catalog())
        assertEquals(R.id.nav_home, drawer().bottomNav.selectedItemId)
    }

    @Test
    fun newsAndSupportDialogs() {
        launch()
        drawer().homeNews.performClick()
        // The news dialog is an AlertDialog whose message starts with the release note.
        val news = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(news.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Nova Home"))
        news.dismiss()
        drawer().btnSupport.performClick()
        val support = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicks the first entry of the support list, which opens a wa.me link through
        // ACTION_VIEW.
        support.listView.performItemClick(null, 0, 0)
        val chat = started()!!
        assertEquals(Intent.ACTION_VIEW, chat.action)
        assertTrue(chat.dataString!!.startsWith("https://wa.me/5511900000000?text="))
    }

    @Test
    fun menuKeyTogglesDrawer() {
        launch()
        // MENU is consumed on both key down and key up. Only the down event toggles the drawer, so
        // the second down closes it.
        assertTrue(main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)))
        waitFor { drawerOpen() }
        assertTrue(main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        waitFor { !drawerOpen() }
    }

    @Test
    fun todayGamesRoutingAndKeyTrimming() {
        launch()
        // The rail's card and both key forms open the agenda; nothing goes to the catalog slot.
        row(row(rails(), 0).findViewById(R.id.railRecyclerView), 0).performClick()
        assertEquals(FootballAgendaActivity::class.java.name, started()!!.component!!.className)
        // The bare key and the "menu:" prefixed one both start the agenda.
        for (key in listOf("today_games", "menu:today_games")) {
            main.openEditorialSectionFromHome(key, "Jogos de Hoje")
            assertEquals(FootballAgendaActivity::class.java.name, started()!!.component!!.className)
        }
        // A blank key opens nothing in the catalog slot.
        main.openEditorialSectionFromHome("   ", "Nada")
        assertNull(catalog())
        // Spaces around the key are ignored: the section opens with two cards.
        main.openEditorialSectionFromHome("  Top_Series ", "Séries em alta")
        waitFor { catalog() is HomeFragment && gridTitles().isNotEmpty() }
        assertEquals(2, grid().adapter!!.itemCount)
    }
}

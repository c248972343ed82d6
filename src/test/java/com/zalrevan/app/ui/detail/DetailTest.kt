/*
 * Details from the search against the screen stand-in: a film and its play with its versions, a
 * series' seasons and the play of one episode, My List (add on details, list, remove by long
 * press), and refreshEpisodePlayback refusing a blank URL.
 */
package com.zalrevan.app.ui.detail

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.zalrevan.app.R
import com.zalrevan.app.data.MyListStore
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.Episode
import com.zalrevan.app.ui.player.PlayerActivity
import com.zalrevan.app.ui.profile.FavoritesActivity
import com.zalrevan.app.ui.search.grid
import com.zalrevan.app.ui.search.idleAnd
import com.zalrevan.app.ui.search.openSearch
import com.zalrevan.app.ui.search.passGate
import com.zalrevan.app.ui.search.signIn
import com.zalrevan.app.ui.search.typeQuery
import com.zalrevan.app.ui.search.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test signs in with its own username through the shared helpers in the search package.
 */
@RunWith(RobolectricTestRunner::class)
class DetailTest {
    /** Searches for the title, opens its card and starts the detail screen it asks for. */
    private fun openDetails(query: String): Activity {
        val search = openSearch()
        search.typeQuery(query)
        val grid = search.grid()
        // Waits until exactly one result is listed and its view holder is bound, so the click
        // below reaches a real card.
        waitFor { grid.adapter!!.itemCount == 1 && grid.findViewHolderForAdapterPosition(0) != null }
        // passGate is called before each click that starts another screen: the card here, and the
        // play buttons below.
        passGate()
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = shadowOf(search).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, intent.component!!.className)
        // The detail screen is built from the very intent the search screen fired.
        return Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Playback is resolved asynchronously, so the test waits for the started activity, then checks
     * that it is the player.
     */
    private fun awaitPlayer(detail: Activity) = run {
        waitFor { shadowOf(detail).peekNextStartedActivity() != null }
        shadowOf(detail).nextStartedActivity.also { assertEquals(PlayerActivity::class.java.name, it.component!!.className) }
    }

    @Test
    fun filmDetailsPlayWithVersions() {
        signIn("cinefilo")
        val detail = openDetails("Farol")
        assertEquals("O Último Farol (Dublado)", detail.text(R.id.tvDetailTitle))
        assertEquals("2021", detail.text(R.id.tvDetailYear))
        assertEquals("\u2605 7.4", detail.text(R.id.tvDetailRating))
        assertEquals("Um faroleiro guarda um segredo da ilha.", detail.text(R.id.tvDetailDescription))
        // A film has no seasons, so the season section is hidden.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.seasonSection).visibility)

        passGate()
        detail.findViewById<View>(R.id.btnPlayDetail).performClick()
        val player = awaitPlayer(detail)
        assertEquals("MOVIE", player.getStringExtra("extra_content_type"))
        assertEquals(201, player.getIntExtra("extra_content_id", 0))
        assertTrue(player.getStringExtra("extra_video_url")!!.endsWith("/media/movie/201.m3u8"))
        // movie_versions lists the film itself first, then its other version, 202, giving 201 and
        // 202.
        val versions = Gson().fromJson(player.getStringExtra("movie_versions"), Array<Content>::class.java)
        assertEquals(listOf(201, 202), versions.map { it.id })
        assertEquals("O Último Farol (Legendado)", versions[1].title)

        // The player gets the stand-in's media ready and its position moves.
        val local = Robolectric.buildActivity(PlayerActivity::class.java, player).setup().get().player!!
        // idleAnd waits while idling the looper until the player reaches READY on the stub's
        // media.
        idleAnd { local.playbackState == Player.STATE_READY }
        val readyAt = local.currentPosition
        // Moving more than 500 ms past the ready position shows playback advancing, not just
        // loaded.
        idleAnd { local.currentPosition > readyAt + 500 }
    }

    @Test
    fun seriesSeasonsAndEpisodePlay() {
        signIn("maratona")
        val detail = openDetails("Vale dos")
        val tabs = detail.findViewById<LinearLayout>(R.id.seasonTabs)
        val episodes = detail.findViewById<LinearLayout>(R.id.episodeList)
        // Season 1 is shown first, with three episodes. The stub's series 301 has three in season
        // 1 and two in season 2.
        waitFor { episodes.childCount == 3 }
        assertEquals(2, tabs.childCount)
        // The message names what the "series_favorite" tag belongs to, should the assertion fail.
        assertNotNull("SeriesPresentation's header", detail.window.decorView.findViewWithTag<View>("series_favorite"))
        assertEquals("1. A herança", (episodes.getChildAt(0) as TextView).text.toString())

        // Switching to the second tab redraws the list right away, with no wait, to season 2's two
        // episodes.
        tabs.getChildAt(1).performClick()
        assertEquals(2, episodes.childCount)
        passGate()
        episodes.getChildAt(1).performClick()
        val player = awaitPlayer(detail)
        assertEquals("SERIES", player.getStringExtra("extra_content_type"))
        assertEquals(30122, player.getIntExtra("extra_content_id", 0))
        assertTrue(player.getStringExtra("extra_video_url")!!.endsWith("/media/episode/30122.m3u8"))
        // The player title joins the series name, the season and episode, and the episode title
        // with middle dots.
        assertEquals("Vale dos Ventos \u00b7 T2E2 \u00b7 O retorno", player.getStringExtra("extra_title"))
    }

    @Test
    fun myListAddListAndRemoveByLongPress() {
        signIn("colecionador")
        val detail = openDetails("Corrida")
        detail.findViewById<View>(R.id.btnMyList).performClick()
        // The button label changes right after the click, without a wait.
        assertEquals("\u2713  Na Minha Lista", detail.text(R.id.btnMyList))

        val favorites = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        val grid = findGrid(favorites.window.decorView)!!
        waitFor { grid.findViewHolderForAdapterPosition(0) != null }
        // The store holds only film 203, the one added on the detail screen.
        assertEquals(203, MyListStore(favorites).getAll().single().id)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        // The long press removes the item. The grid empties, and so does the store.
        waitFor { grid.adapter!!.itemCount == 0 }
        assertTrue(MyListStore(favorites).getAll().isEmpty())
    }

    /**
     * Returns the first RecyclerView found depth-first, or null if the tree has none.
     */
    private fun findGrid(view: View): RecyclerView? = when (view) {
        is RecyclerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findGrid(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun episodeRefreshRefusesBlankUrl() = runBlocking {
        val episode = Episode(id = 7, title = "Piloto", season = 1, number = 1, url = "old")
        try {
            // With the screen API enabled, a blank URL from the lambda throws
            // IllegalStateException with "episode_play_unavailable".
            refreshEpisodePlayback(episode, screenApiEnabled = true) { "  " }
            fail("a blank URL must not become a playable episode")
        } catch (expected: IllegalStateException) {
            assertEquals("episode_play_unavailable", expected.message)
        }
        // With the screen API disabled, the same episode instance comes back.
        assertSame(episode, refreshEpisodePlayback(episode, screenApiEnabled = false) { "  " })
        // A non-blank URL becomes the returned episode's url.
        assertEquals("new", refreshEpisodePlayback(episode, screenApiEnabled = true) { "new" }.url)
    }
}

/*
 * The search screen against the screen stand-in: a query narrowed by a type chip and its second
 * page, the prefetch threshold of the grid, the chips a hub scope leaves, and the bounds that
 * IntentPayloadLimiter puts on extras. The helpers at the top serve the other screens' tests too.
 */
package com.zalrevan.app.ui.search

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrevan.app.R
import com.zalrevan.app.adapter.ContentGridAdapter
import com.zalrevan.app.data.CustomerAuthResult
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.data.SessionStore
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.testing.StandIns
import com.zalrevan.app.util.IntentPayloadLimiter
import com.zalrevan.app.util.NavigationGate
import com.zalrevan.stubs.CustomerApiStub
import com.zalrevan.stubs.StreamingAccounts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Idles the main looper until the condition holds (network replies and list diffs come from other threads). */
internal fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in 10 s")
        Thread.sleep(20)
    }
}

/** Like waitFor, moving the main looper's clock on by 100 ms a step, for waits timed on that clock (player, TV). */
internal fun idleAnd(condition: () -> Boolean) = waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

/**
 * Leaves NavigationGate free for the next navigation. Its state outlives a test while the clock
 * restarts, so the gate is taken once here (or found taken) and the clock moved past its window.
 */
internal fun passGate() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    NavigationGate.tryAcquire("test")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/** Stores streaming login [user] here, owned by a new stand-in customer on a running trial with [setup] applied; returns its token. */
internal fun signIn(user: String, setup: CustomerApiStub.Customer.() -> Unit = {}): String {
    val token = seedCustomer { streaming = user to "senha-$user"; setup() }
    StreamingAccounts.accounts[user] = "senha-$user"
    SessionStore(RuntimeEnvironment.getApplication()).save(user, "senha-$user")
    return token
}

/** A new customer of the stand-in, terms accepted and [setup] applied, signed in here; returns its token. */
internal fun signInCustomer(setup: CustomerApiStub.Customer.() -> Unit = {}): String {
    val token = seedCustomer(setup)
    assertTrue(CustomerSessionStore(RuntimeEnvironment.getApplication()).save(CustomerAuthResult(token, null, null, null)))
    return token
}

private fun seedCustomer(setup: CustomerApiStub.Customer.() -> Unit): String {
    StandIns.ensureStarted()
    val email = "cliente${System.nanoTime()}@teste.example"
    val token = CustomerApiStub.seedCustomer(email, "senha123")
    CustomerApiStub.customers.values.first { it.email == email }.apply { termsVersion = CustomerApiStub.TERMS_VERSION }.setup()
    return token
}

internal fun openSearch(hubKey: String? = null): Activity = Robolectric.buildActivity(
    SearchActivity::class.java,
    Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java).putExtra(SearchActivity.EXTRA_HUB_KEY, hubKey)
).setup().get()

internal fun Activity.grid(): RecyclerView = findViewById(R.id.rvSearchResults)

internal fun Activity.typeQuery(text: String) = findViewById<TextView>(R.id.etSearch).setText(text)

/** The first TextView under this view whose text is [text] (or, not whole, contains it). */
internal fun View.findText(text: String, whole: Boolean = true): TextView? = when {
    this is TextView && (if (whole) this.text.toString() == text else this.text.contains(text)) -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text, whole) }
    else -> null
}

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @Test
    fun searchWithTypeChipAndSecondPage() {
        signIn("busca")
        val search = openSearch()
        search.typeQuery("a")
        search.findViewById<View>(R.id.chipSearchMovies).performClick()
        val more = search.findViewById<TextView>(R.id.btnSearchMore)
        val adapter = search.grid().adapter as ContentGridAdapter
        waitFor { adapter.itemCount == 5 && more.visibility == View.VISIBLE }
        assertTrue(adapter.currentList.all { it.type == ContentType.MOVIE })

        more.performClick()
        waitFor { adapter.itemCount == 6 && more.visibility == View.GONE }
        assertEquals(6, adapter.currentList.map { it.id }.toSet().size)
        assertEquals("Resultados para \u201ca\u201d", search.findViewById<TextView>(R.id.tvSearchStatus).text.toString())
    }

    /** Two columns here: with 10 cards the next page is asked once position 10 - 2 * 3 = 4 shows. */
    @Test
    @Config(qualifiers = "w320dp-h480dp")
    fun nextPageIsAskedOnlyWithinThresholdRows() {
        signIn("rolagem")
        val search = openSearch()
        search.typeQuery("a")
        val grid = search.grid()
        waitFor { grid.adapter!!.itemCount == 5 }
        search.findViewById<View>(R.id.btnSearchMore).performClick()
        waitFor { grid.adapter!!.itemCount == 10 && grid.childCount > 0 }

        grid.scrollBy(0, 1)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue((grid.layoutManager as androidx.recyclerview.widget.GridLayoutManager).findLastVisibleItemPosition() < 4)
        assertEquals(View.GONE, search.findViewById<View>(R.id.progressSearch).visibility)
        assertEquals(10, grid.adapter!!.itemCount)

        grid.scrollBy(0, 5_000)
        waitFor { grid.adapter!!.itemCount == 13 }
    }

    @Test
    fun chipsFollowTheHubScope() {
        signIn("hubs")
        val live = openSearch("live")
        assertEquals(View.GONE, live.findViewById<View>(R.id.searchFilterScroll).visibility)
        assertEquals("Buscar em TV ao vivo", live.findViewById<TextView>(R.id.tvSearchTitle).text.toString())

        val sports = openSearch("sports")
        assertEquals(View.VISIBLE, sports.findViewById<View>(R.id.searchFilterScroll).visibility)
        assertEquals(View.VISIBLE, sports.findViewById<View>(R.id.chipSearchMovies).visibility)
        assertEquals(View.GONE, sports.findViewById<View>(R.id.chipSearchSeries).visibility)
        assertEquals(View.VISIBLE, sports.findViewById<View>(R.id.chipSearchLive).visibility)
        assertEquals("Todos em Esportes", sports.findViewById<TextView>(R.id.chipSearchAll).text.toString())

        val unknown = openSearch("novelas")
        assertEquals("Buscar", unknown.findViewById<TextView>(R.id.tvSearchTitle).text.toString())
        listOf(R.id.chipSearchMovies, R.id.chipSearchSeries, R.id.chipSearchLive, R.id.searchFilterScroll)
            .forEach { assertEquals(View.VISIBLE, unknown.findViewById<View>(it).visibility) }
    }

    @Test
    fun payloadLimiterBoundsEachExtra() {
        val title = IntentPayloadLimiter.title("T".repeat(500))
        assertEquals(IntentPayloadLimiter.TITLE_MAX, title.length)
        assertTrue(title.endsWith("\u2026"))
        assertEquals("Curto", IntentPayloadLimiter.title("Curto"))
        assertEquals(IntentPayloadLimiter.DESCRIPTION_MAX, IntentPayloadLimiter.description("d".repeat(5000))!!.length)
        assertEquals(IntentPayloadLimiter.CATEGORY_MAX, IntentPayloadLimiter.category("c".repeat(300))!!.length)
        assertEquals("7.4", IntentPayloadLimiter.rating(" 7.4 "))
        assertEquals(IntentPayloadLimiter.DURATION_MAX, IntentPayloadLimiter.duration("m".repeat(99))!!.length)
        assertNull(IntentPayloadLimiter.description(null))
        // A URL is kept whole up to the limit and dropped beyond it, never cut.
        val longest = "http://x/" + "a".repeat(IntentPayloadLimiter.URL_MAX - 9)
        assertEquals(longest, IntentPayloadLimiter.url(longest))
        assertNull(IntentPayloadLimiter.url(longest + "a"))
    }
}

/*
 * The data layer's rules against the screen stand-in: refused streaming credentials, a film's
 * versions and its known identity, unknown titles giving no play token, the agenda
 * falling back to its last copy marked stale, and My List kept per user and synced both ways.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.testing.StandIns
import com.zalrevan.stubs.StreamingAccounts
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreenDataLayerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun signIn(username: String, password: String) {
        StandIns.ensureStarted()
        StreamingAccounts.accounts[username] = password
        assertTrue(SessionStore(app).save(username, password))
    }

    @Test
    fun credentialsSearchAndPlayback() = runBlocking {
        signIn("espectador", "tela123")
        assertNull(ScreenApiGateway.authenticate("espectador", "errada"))
        val refused = runCatching { ContentRepository().authenticate("espectador", "errada") }.exceptionOrNull()
        assertTrue(refused is java.io.IOException)
        assertNotNull(ScreenApiGateway.authenticate("espectador", "tela123"))

        // A film's other versions travel inside it, and a title read once is known by its identity.
        val farol = ScreenApiGateway.search("Farol", ContentType.MOVIE, null).items.single()
        assertEquals(listOf(202), farol.versions!!.map { it.id })
        assertEquals(farol, ContentRepository.resolveKnownContentIdentity(Content(201, ContentType.MOVIE, "x")))

        assertNotNull(ScreenApiGateway.play("episode", 30122)?.url)
        assertNull(ScreenApiGateway.play("movie", 101))
        assertNull(ContentRepository().resolvePlaybackFromServer(Content(999, ContentType.LIVE, "Nenhum")))
        assertEquals(listOf(1, 1, 1, 2, 2), ScreenApiGateway.episodes(301).map { it.season })

        val agenda = ScreenApiGateway.footballAgenda()!!
        assertFalse(agenda.stale)
        val unknownChannel = agenda.items!!.single { it.id == "g3" }
        assertTrue(ScreenApiGateway.selectFootballChannel(unknownChannel.channels!!, "g3")!!.channels!!.isEmpty())
        StreamingAccounts.accounts.remove("espectador")
        assertTrue(ScreenApiGateway.footballAgenda()!!.stale)
        assertNull(ScreenApiGateway.contentRequestsStatus())
    }

    @Test
    fun myListKeptPerUserAndSynced() = runBlocking {
        val film = Content(203, ContentType.MOVIE, "Corrida Noturna")
        val series = Content(301, ContentType.SERIES, "Vale dos Ventos")
        signIn("ana", "lista1")
        val store = MyListStore(app)
        store.add(film); store.add(series); store.add(film)
        assertEquals(listOf(301, 203), store.getAll().map { it.id })
        assertTrue(store.syncNow())
        assertEquals(listOf(301, 203), ScreenApiGateway.myList().map { it.id })

        // A failed sync keeps the local change unsent; the next one sends it.
        store.remove(series)
        StreamingAccounts.accounts["ana"] = "trocada"
        assertFalse(store.syncNow())
        assertEquals(listOf(203), store.getAll().map { it.id })
        StreamingAccounts.accounts["ana"] = "lista1"
        assertTrue(store.syncNow())
        assertEquals(listOf(203), ScreenApiGateway.myList().map { it.id })

        // Without local changes the server's list wins (another device saved it).
        ScreenApiGateway.saveMyList(listOf(series, film))
        assertTrue(store.syncNow())
        assertEquals(listOf(301, 203), store.getAll().map { it.id })

        signIn("bruno", "lista2")
        assertTrue(store.getAll().isEmpty())
        assertTrue(store.syncNow())
        assertTrue(store.getAll().isEmpty() && !store.contains(film))
    }
}

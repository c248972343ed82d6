/*
 * The football agenda against the screen stand-in: games with their channels, the league filter,
 * a game's details screen and playing a channel in the player.
 */
package com.zalrevan.app.ui.sports

import android.view.ViewGroup
import com.zalrevan.app.ui.player.PlayerActivity
import com.zalrevan.app.ui.search.findText
import com.zalrevan.app.ui.search.signIn
import com.zalrevan.app.ui.search.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs on Robolectric, so the activities below are built and driven in the JVM, with the main
 * looper idled by hand through waitFor.
 */
@RunWith(RobolectricTestRunner::class)
class FootballAgendaTest {
    @Test
    fun agendaFilterDetailsAndChannel() {
        signIn("torcedor")
        val activity = Robolectric.buildActivity(FootballAgendaActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Polls, idling the main looper, until the scored game is drawn, failing after 10 s.
        waitFor { root.findText("Atlético Serrano 1 x 0 Porto Azul FC") != null }
        assertNotNull(root.findText("Canais: Esporte Total 1, Esporte Total 2"))
        // With whole false, findText returns the first TextView containing the text, here the
        // league line of the live game.
        assertTrue(root.findText("Brasileirão •", false)!!.text.contains("AO VIVO"))

        root.findText("Copa Regional")!!.performClick()
        // The cast assumes the agenda view is the first child of the content frame.
        val agenda = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as SportsCenterView
        assertEquals("Copa Regional", agenda.selectedLeague)
        assertNull(root.findText("Atlético Serrano 1 x 0 Porto Azul FC"))
        assertNotNull(root.findText("União Litoral x Real Planalto"))

        root.findText("Detalhes")!!.performClick()
        // nextStartedActivity removes the intent from the shadow's queue, so the later check for
        // the player sees only the next start.
        val details = shadowOf(activity).nextStartedActivity
        val screen = Robolectric.buildActivity(FootballDetailsActivity::class.java, details).setup().get().window.decorView
        assertNotNull(screen.findText("União Litoral x Real Planalto"))
        assertNotNull(screen.findText("• Esporte Total 2"))
        assertNotNull(screen.findText("Situação: Agendado"))

        root.findText("Assistir")!!.performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals(103, player.getIntExtra("extra_content_id", 0))
        assertEquals("Esporte Total 2", player.getStringExtra("extra_title"))
        assertTrue(player.getStringExtra("extra_video_url")!!.isNotBlank())
    }
}

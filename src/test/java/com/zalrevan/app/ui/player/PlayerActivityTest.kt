/*
 * The player against the stand-ins: a live channel opened from search plays its URL; a refused
 * entitlement stops playback and shows the denial dialog with its invites, and the screen API refuses
 * the same ended trial without the customer session; a playback error takes the compatible URL
 * once per stream; film versions switch locally and on Cast; a TV (the renderer stand-in) seeks from
 * the time bar, unless it can't, and hands playback back to the phone. Then the rules:
 * PlaybackEntitlement's nextCheckMs and transient-failure grace, PlaybackCheckGrace, and
 * awaitCastLoad's 5-second window.
 */
package com.zalrevan.app.ui.player

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import androidx.lifecycle.lifecycleScope
import com.zalrevan.app.R
import com.zalrevan.app.cast.TvPlaybackController
import com.zalrevan.app.cast.dlna.DlnaHttpTransport
import com.zalrevan.app.cast.dlna.DlnaProtocol
import com.zalrevan.app.cast.dlna.DlnaSession
import com.zalrevan.app.data.CustomerAuthResult
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.ui.search.findText
import com.zalrevan.app.ui.search.grid
import com.zalrevan.app.ui.search.idleAnd
import com.zalrevan.app.ui.search.openSearch
import com.zalrevan.app.ui.search.passGate
import com.zalrevan.app.ui.search.signIn
import com.zalrevan.app.ui.search.typeQuery
import com.zalrevan.app.ui.search.waitFor
import com.zalrevan.app.ui.trial.PlaybackCheckGrace
import com.zalrevan.app.ui.trial.PlaybackEntitlement
import com.zalrevan.stubs.CustomerApiStub
import com.zalrevan.stubs.DlnaRendererStub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val media = "http://127.0.0.1:18082/media/"

    private fun PlayerActivity.url() = player?.currentMediaItem?.localConfiguration?.uri?.toString()

    private fun screen(url: String, id: Int = 203, versions: List<Content>? = null) = Robolectric.buildActivity(
        PlayerActivity::class.java,
        Intent(app, PlayerActivity::class.java).putExtra("extra_video_url", url).putExtra("extra_title", "Filme")
            .putExtra("extra_content_id", id).putExtra("extra_content_type", "MOVIE")
            .putExtra("movie_versions", versions?.let { Gson().toJson(it) })
    ).setup()

    private fun open(url: String, id: Int = 203, versions: List<Content>? = null) = screen(url, id, versions).get()

    /** A signed-in customer of the stand-in, owner of streaming login [user], whose 5-hour trial started hoursAgo hours ago. */
    private fun customer(user: String, hoursAgo: Double) {
        val token = signIn(user) { trialStart = CustomerApiStub.now() - (hoursAgo * 3_600_000).toLong() }
        assertTrue(CustomerSessionStore(app).save(CustomerAuthResult(token, null, null, null)))
    }

    @Test
    fun liveChannelFromSearchPlays() {
        signIn("aovivo")
        val search = openSearch()
        search.typeQuery("Aurora")
        waitFor { search.grid().childCount == 1 }
        passGate()
        search.grid().getChildAt(0).performClick()
        var started: Intent? = null
        waitFor { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        val player = Robolectric.buildActivity(PlayerActivity::class.java, started).setup().get()
        assertEquals("${media}live/101.m3u8", player.url())
        assertTrue(player.player!!.playWhenReady)
        assertEquals("Canal Aurora", player.findViewById<TextView>(R.id.playerTitle).text.toString())
        idleAnd { player.player!!.playbackState == Player.STATE_READY }
    }

    @Test
    fun refusedEntitlementStopsPlaybackAndShowsTheDialog() {
        customer("negado", hoursAgo = 6.0)
        val player = open("${media}movie/203.m3u8")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlaybackEntitlement.nextCheckMs))
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertNull(player.player)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotNull(dialog.window!!.decorView.findText("Seu teste grátis terminou"))
        // The trial ended, so the challenge is offered: its invites are shared as links.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { dialog.window!!.decorView.findText("Convite 3") != null }
        val invite = ArrayList<View>().also { dialog.window!!.decorView.findViewsWithText(it, "Convite 1", View.FIND_VIEWS_WITH_TEXT) }
        invite.single().performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared.contains("/zalrevan-admin-api/convite/"))
        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.isFinishing)
        // Without the customer session the screen API answers for the same ended trial, and refuses too.
        CustomerSessionStore(app).clear()
        runBlocking { assertFalse(PlaybackEntitlement.allow(player)) }
    }

    @Test
    fun compatibilityFallbackRetriesOncePerStream() {
        signIn("compat1")
        val original = "${media}movie/204.m3u8"
        val player = open(original, id = 204)
        val unsupported = PlaybackException("formato", null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED)
        player.handlePlaybackError(unsupported)
        val compatible = "https://media.example/zalrevan-api/media-compatible/movie/204.mp4"
        waitFor { player.url() == compatible }
        // Back on the first stream, the server offers the replacement again, but the player has
        // already used its one retry for that URL.
        player.setupPlayer(original)
        val body = JsonObject().apply { addProperty("url", original); addProperty("kind", "movie"); addProperty("compatible", false) }
        runBlocking { player.checkCompatibleFallback("error", false, original, "movie", body) }
        assertEquals(original, player.url())
    }

    @Test
    fun versionsSwitchLocallyAndOnCast() {
        signIn("versoes")
        val versions = listOf(Content(201, ContentType.MOVIE, "Farol (Dublado)"), Content(202, ContentType.MOVIE, "Farol (Legendado)"))
        val player = open("${media}movie/201.m3u8", 201, versions)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.playerVersions).visibility)
        player.switchVersion(versions[1])
        waitFor { player.url() == "${media}movie/202.m3u8" }
        assertEquals("Farol (Legendado)", player.findViewById<TextView>(R.id.playerTitle).text.toString())

        val manager = CastContext.getSharedInstance(app).sessionManager
        try {
            player.findViewById<View>(R.id.playerCast).performClick()
            val remote = player.castSession!!.remoteMediaClient!!
            assertFalse(player.findViewById<PlayerView>(R.id.playerView).useController)
            waitFor { remote.mediaInfo?.contentId == "${media}movie/202.m3u8" }
            player.switchVersion(versions[0])
            waitFor { player.currentVersionId == 201 }
            assertEquals("${media}movie/201.m3u8", remote.mediaInfo?.contentId)

            // A device that rejects the new version gets the previous one back.
            val rejecting = object : RemoteMediaClient() {
                override fun load(request: MediaLoadRequestData) =
                    if (request.mediaInfo?.contentId?.endsWith("202.m3u8") == true) answer(2100) else super.load(request)
            }
            rejecting.load(MediaLoadRequestData.Builder().setMediaInfo(MediaInfo.Builder("${media}movie/201.m3u8").build()).build())
            player.castSession = CastSession(rejecting)
            player.switchVersion(versions[1])
            waitFor { ShadowToast.getTextOfLatestToast() == "Não foi possível trocar a versão. A anterior continua tocando." }
            assertEquals(201, player.currentVersionId)
            assertEquals("${media}movie/201.m3u8", rejecting.mediaInfo?.contentId)
        } finally {
            manager.endCurrentSession(true)
        }
    }

    private val transport = DlnaHttpTransport { OkHttpClient() }

    /** A player whose film was sent to the renderer stand-in [tv] from startMs, once the TV plays it with its duration known. */
    private fun onTv(tv: DlnaRendererStub, startMs: Long): PlayerActivity {
        val device = runBlocking { transport.describe(DlnaProtocol.Advertisement(tv.location, tv.udn)) }!!
        val screen = screen("http://127.0.0.1:${tv.port}/filme.mp4")
        val player = screen.get()
        // The TV state is collected while started, so the controller over the stand-in goes in while stopped.
        screen.pause().stop()
        player.tvPlayback = TvPlaybackController(DlnaSession(transport), player.lifecycleScope)
        screen.start().resume()
        player.connectDirectTv(device, startMs)
        // The session's own waits run on the main looper here (DlnaClient moves them to IO), so the clock moves on.
        idleAnd { player.tvPlayback.state.value.let { it.active && it.durationMs > 0 } }
        return player
    }

    @Test
    fun tvPlaybackSeeksAndReturnsToThePhone() {
        signIn("tv")
        val tv = DlnaRendererStub().start()
        val player = onTv(tv, 60_000)
        assertEquals("Transmitindo em TV da Sala", player.findViewById<TextView>(R.id.playerRemoteStatus).text.toString())
        // The remote panel takes the place of the local controls; its time bar is the TV's.
        assertFalse(player.findViewById<PlayerView>(R.id.playerView).useController)
        val bar = player.findViewById<View>(R.id.playerRemoteTimeBar)
        assertTrue(bar.isEnabled)
        // D-pad right moves the bar on by a twentieth of the hour; when the scrub ends the TV seeks there.
        bar.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        val status = DlnaSession(transport)
        idleAnd { runBlocking { status.getStatus(player.tvPlayback.state.value.device!!) }.positionMs!! >= 240_000 }
        idleAnd { !player.tvPlayback.state.value.commandBusy }
        player.findViewById<View>(R.id.playerRemoteReturn).performClick()
        idleAnd { player.findViewById<View>(R.id.playerRemotePanel).visibility == View.GONE }
        assertEquals("STOPPED", tv.state)
        assertTrue(player.findViewById<PlayerView>(R.id.playerView).useController)
        assertTrue(player.player!!.playWhenReady)
        assertTrue(player.player!!.currentPosition in 240_000L..250_000L)
        tv.stop()

        // On a TV that can't seek, the bar doesn't move it.
        val fixed = DlnaRendererStub(seekUnits = emptySet()).start()
        val other = onTv(fixed, 0)
        val fixedBar = other.findViewById<View>(R.id.playerRemoteTimeBar)
        assertFalse(fixedBar.isEnabled)
        fixedBar.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse("Seek" in fixed.actions)
        fixed.stop()
    }

    @Test
    fun entitlementNextCheckAndTransientGrace() {
        customer("prazo", hoursAgo = 0.0)
        val player = open("${media}movie/203.m3u8")
        runBlocking { assertTrue(PlaybackEntitlement.allow(player, preserveOnTransientFailure = true)) }
        assertEquals(30_000L, PlaybackEntitlement.nextCheckMs)

        customer("prazo2", hoursAgo = 5.0 - 12.0 / 3600)
        runBlocking { assertTrue(PlaybackEntitlement.allow(player, preserveOnTransientFailure = true)) }
        assertTrue(PlaybackEntitlement.nextCheckMs in 10_000L..13_000L)
        // While the stand-in holds its lock the call times out (an IOException): inside the grace
        // window playback goes on, and the next check comes 5 s later.
        synchronized(CustomerApiStub) {
            runBlocking { assertTrue(PlaybackEntitlement.allow(player, preserveOnTransientFailure = true)) }
        }
        assertEquals(5_000L, PlaybackEntitlement.nextCheckMs)
        assertFalse(player.isFinishing)
    }

    @Test
    fun playbackCheckGraceWindow() {
        val grace = PlaybackCheckGrace()
        grace.granted("a", 1_000, 20_000)
        assertTrue(grace.permits("a", 20_999))
        assertFalse(grace.permits("a", 21_000))
        assertFalse(grace.permits("b", 2_000))
        grace.granted("a", 0, null)
        assertTrue(grace.permits("a", 89_999))
        grace.granted("a", 0, 500_000)
        assertFalse(grace.permits("a", 90_000))
        grace.granted("a", 0, -5)
        assertFalse(grace.permits("a", 0))
        grace.granted("a", 0)
        grace.denied()
        assertFalse(grace.permits("a", 1))
    }

    @Test
    fun awaitCastLoadWaitsForThePositionWindow() {
        signIn("janela")
        val player = open("${media}movie/203.m3u8")
        val reported = ArrayDeque(listOf(65_001L, 65_001L))
        var polls = 0
        val lagging = object : RemoteMediaClient() {
            override val approximateStreamPosition: Long get() = (reported.removeFirstOrNull() ?: 64_500L).also { polls++ }
        }
        val session = CastSession(lagging)
        val info = MediaInfo.Builder("http://127.0.0.1:9/filme.mp4").build()
        player.castSession = session
        runBlocking { assertTrue(player.awaitCastLoad(info, 60_000, true, session, lagging)) }
        assertEquals(3, polls)
        // Once the activity's session is another one, the wait ends without success.
        player.castSession = null
        runBlocking { assertFalse(player.awaitCastLoad(info, 0, true, session, lagging)) }
    }
}

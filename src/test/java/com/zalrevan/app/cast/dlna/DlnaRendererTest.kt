/*
 * The session with the HTTP transport, as DlnaClient joins them, against the renderer stand-in.
 */
package com.zalrevan.app.cast.dlna

import com.zalrevan.stubs.DlnaRendererStub
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: coroutines run first outside its sandbox would break the Robolectric tests after them.
@RunWith(RobolectricTestRunner::class)
class DlnaRendererTest {
    private val transport = DlnaHttpTransport { OkHttpClient() }
    private val quick = DlnaTiming(retryDelayMs = 30, pollDelayMs = 30, seekConfirmationTimeoutMs = 600)

    /** Finds the stand-in the way discovery does: M-SEARCH, the reply, then the description. */
    private fun discover(tv: DlnaRendererStub): DlnaDevice = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { socket ->
        val search = DlnaProtocol.searchRequest().toByteArray()
        socket.soTimeout = 3_000
        socket.send(DatagramPacket(search, search.size, InetAddress.getLoopbackAddress(), tv.ssdpPort))
        val reply = DatagramPacket(ByteArray(2048), 2048).also { socket.receive(it) }
        val ad = DlnaProtocol.advertisement(String(reply.data, 0, reply.length))!!
        runBlocking { transport.describe(ad) }!!
    }

    private suspend fun expectUpnpError(code: Int, block: suspend () -> Unit) {
        try {
            block()
            fail("expected UPnP error $code")
        } catch (error: DlnaException) {
            assertEquals(code, error.upnpErrorCode)
        }
    }

    private fun url(tv: DlnaRendererStub) = "http://127.0.0.1:${tv.port}/filme.mp4"

    @Test
    fun loadResumesThenPlayPauseSeekStopAndStatusFollowTheTv() = runBlocking {
        val tv = DlnaRendererStub().start()
        val device = discover(tv)
        assertEquals(tv.udn, device.id)
        var released = 0
        val remote = PreparedDlnaRemote(DlnaSession(transport)) { _, url, mime, _ ->
            PreparedMediaRoute("$url?rota=1", mime) { released++ }
        }
        val loaded = remote.load(device, url(tv), "Filme & Cia", "video/mp4", false, 90_000, true)
        assertEquals("PLAYING", loaded.state)
        assertTrue(loaded.positionMs!! in 87_000..96_000)
        assertEquals(3_600_000L, loaded.durationMs)
        assertNull(loaded.warningMessage)
        assertEquals(url(tv) + "?rota=1", tv.currentUri)

        remote.pause(device)
        assertEquals("PAUSED_PLAYBACK", remote.getStatus(device).transportState)
        remote.seek(device, 600_000)
        val afterSeek = remote.getStatus(device)
        assertEquals(600_000L, afterSeek.positionMs)
        assertEquals(true, afterSeek.seekSupported)
        remote.play(device)
        assertEquals("PLAYING", remote.getStatus(device).transportState)
        remote.stop(device)
        assertEquals("STOPPED", remote.getStatus(device).transportState)
        assertEquals(1, released)
        tv.stop()
    }

    @Test
    fun upnpErrors701And702AreAcceptedOnlyWhenTheTvIsAlreadyThere() = runBlocking {
        val tv = DlnaRendererStub().start()
        val device = discover(tv)
        val session = DlnaSession(transport, quick)
        // 702: nothing loaded, so Play can never reach PLAYING.
        expectUpnpError(702) { session.play(device) }
        assertEquals(5, tv.actions.count { it == "Play" })
        session.load(device, url(tv), "Filme", "video/mp4", false, 0, false)
        session.play(device)
        session.pause(device)
        // 701 for a second Pause and a second Stop: the TV already is in the wanted state.
        session.pause(device)
        session.stop(device)
        session.stop(device)
        assertEquals("STOPPED", session.getStatus(device).transportState)
        tv.stop()
    }

    @Test
    fun seekUnitsTargetsAndTheConfirmationWindow() = runBlocking {
        // 710 on REL_TIME: the seek is sent again as ABS_TIME.
        val absOnly = DlnaRendererStub(seekUnits = setOf("ABS_TIME")).start()
        val absDevice = discover(absOnly)
        val session = DlnaSession(transport, quick)
        session.load(absDevice, url(absOnly), "Filme", "video/mp4", false, 0, true)
        session.seek(absDevice, 120_000)
        assertTrue(session.getStatus(absDevice).positionMs!! >= 120_000)

        // 710 in every unit: the seek fails and the TV is marked as not seekable.
        val noSeek = DlnaRendererStub(seekUnits = emptySet()).start()
        val noSeekDevice = discover(noSeek)
        session.load(noSeekDevice, url(noSeek), "Filme", "video/mp4", false, 0, true)
        expectUpnpError(710) { session.seek(noSeekDevice, 60_000) }
        assertEquals(false, session.getStatus(noSeekDevice).seekSupported)

        // 711: a resume past the end leaves the video where the TV is, with a warning.
        val short = DlnaRendererStub(mediaDurationMs = 30_000).start()
        val shortDevice = discover(short)
        val resumed = session.load(shortDevice, url(short), "Filme", "video/mp4", false, 50_000, true)
        assertEquals("A TV não conseguiu retomar a posição salva. O vídeo continuará na posição disponível na TV.",
            resumed.warningMessage)
        expectUpnpError(711) { session.seek(shortDevice, 40_000) }

        // Keyframes every 20 s: 41 s lands on 40 s, inside [38 s, 47 s]; 50 s lands outside [47 s, 56 s].
        val keyframes = DlnaRendererStub(keyframeIntervalMs = 20_000).start()
        val keyDevice = discover(keyframes)
        session.load(keyDevice, url(keyframes), "Filme", "video/mp4", false, 0, true)
        session.seek(keyDevice, 41_000)
        try {
            session.seek(keyDevice, 50_000)
            fail("a position outside the window must not confirm the seek")
        } catch (error: DlnaException) {
            assertEquals("A TV recebeu o comando, mas não mudou para a posição solicitada.", error.message)
        }
        listOf(absOnly, noSeek, short, keyframes).forEach { it.stop() }
    }
}

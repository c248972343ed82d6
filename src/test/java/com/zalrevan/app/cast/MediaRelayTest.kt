/*
 * The probe and the relay against a small media host on loopback.
 */
package com.zalrevan.app.cast

import com.sun.net.httpserver.HttpServer
import com.zalrevan.app.cast.relay.TvMediaRelay
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: coroutines run first outside its sandbox would break the Robolectric tests after them.
@RunWith(RobolectricTestRunner::class)
class MediaRelayTest {
    /**
     * Each byte equals its index, so a served range can be checked against its offsets: bytes
     * 10-19 hold the values 10 to 19.
     */
    private val bytes = ByteArray(100) { it.toByte() }
    /**
     * Port 0 lets the system pick a free port on loopback. JUnit makes a new instance for each
     * test, so each test gets its own host and stops it.
     */
    private val host = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // "bytes=10-19" splits into ["10", "19"]. An open end such as "bytes=10-" leaves "",
            // and toIntOrNull turns that into null, which means 99.
            val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
            exchange.responseHeaders.add("Content-Type", when {
                // Only .m3u8 gets a media type here, so the "video/mp4" the probe reports for
                // filme.mp4 and the DASH kind for .mpd never come from a response header.
                path.endsWith(".m3u8") -> "application/vnd.apple.mpegURL"
                else -> "application/octet-stream"
            })
            // Only paths under /ranged honour Range. Every other request gets a 200 with all 100
            // bytes.
            if (range != null && path.startsWith("/ranged")) {
                val from = range[0].toInt()
                val to = range[1].toIntOrNull() ?: 99
                exchange.responseHeaders.add("Content-Range", "bytes $from-$to/100")
                // For 10-19 this sends 206 with a length of 10 and "bytes 10-19/100".
                exchange.sendResponseHeaders(206, (to - from + 1).toLong())
                exchange.responseBody.use { it.write(bytes, from, to - from + 1) }
            } else {
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
        }
        start()
    }
    private val base = "http://127.0.0.1:${host.address.port}"
    private val client = OkHttpClient()

    @Test
    fun probeTellsKindsRangesAndSizes() = runBlocking {
        val probe = MediaSourceProbe(client)
        // Under /ranged the host answers Range requests, so the probe can see range support and
        // the total of 100.
        val file = probe.probe("$base/ranged/filme.mp4")
        assertEquals(MediaKind.PROGRESSIVE, file.kind)
        assertEquals("video/mp4", file.mimeType)
        assertTrue(file.byteRangeSupported)
        assertEquals(100L, file.contentLength)
        assertEquals(MediaKind.HLS, probe.probe("$base/live/canal.m3u8").kind)
        assertEquals(MediaKind.DASH, probe.probe("$base/d.mpd").kind)
        host.stop(0)
    }

    @Test
    fun relayServesRangesOnlyToTheTvAndOnlyWhenVerified() {
        val loopback = InetAddress.getByName("127.0.0.1") as Inet4Address
        val relay = TvMediaRelay(loopback, loopback, client)
        val seekable = relay.register("$base/ranged/filme.mp4", "video/mp4", true, true)
        client.newCall(Request.Builder().url(seekable).header("Range", "bytes=10-19").build()).execute().use {
            assertEquals(206, it.code)
            assertEquals("bytes 10-19/100", it.header("Content-Range"))
            assertEquals((10..19).map { b -> b.toByte() }, it.body!!.bytes().toList())
            // In DLNA, OP=01 announces byte-based seeking.
            assertTrue(it.header("contentFeatures.dlna.org")!!.startsWith("DLNA.ORG_OP=01"))
        }
        // Registered with false as the third argument, the same Range request gets a 200 with all
        // 100 bytes, even though the source host would honour it.
        val live = relay.register("$base/ranged/canal.ts", "video/mp2t", false, true)
        client.newCall(Request.Builder().url(live).header("Range", "bytes=10-19").build()).execute().use {
            assertEquals(200, it.code)
            assertEquals(100, it.body!!.bytes().size)
        }
        relay.close()
        // Another host than the TV gets no answer.
        val other = TvMediaRelay(loopback, InetAddress.getByName("127.0.0.2"), client)
        try {
            client.newCall(Request.Builder().url(other.register("$base/ranged/a.mp4", "video/mp4", true, true)).build()).execute()
            // Reached only if some response arrives; the expected outcome is the IOException.
            fail()
        } catch (expected: IOException) {
        }
        other.close()
        host.stop(0)
    }
}

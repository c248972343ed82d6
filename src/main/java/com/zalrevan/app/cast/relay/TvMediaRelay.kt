/*
 * A small HTTP server on the phone's Wi-Fi address that hands registered media sources to one TV.
 * Connections from any other host are closed unanswered. Each registered source gets an
 * unguessable path; a GET or HEAD of it is fetched from the source with the media client and
 * streamed back with DLNA headers. A Range header is passed on only for a non-live source whose
 * byte seeking was verified; otherwise the whole source is sent with a 200.
 */
package com.zalrevan.app.cast.relay

import com.zalrevan.app.cast.dlna.DlnaProtocol
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request

class TvMediaRelay(
    private val lan: Inet4Address,
    private val tvHost: InetAddress,
    private val client: OkHttpClient
) : Closeable {
    private class Source(val url: String, val mime: String, val notLive: Boolean, val byteSeek: Boolean)

    private val sources = ConcurrentHashMap<String, Source>()
    private val connections = ConcurrentHashMap.newKeySet<Socket>()
    private val server = ServerSocket(0, 16, lan)
    private val workers = Executors.newCachedThreadPool { task ->
        Thread(task, "tv-media-relay").apply { isDaemon = true }
    }
    @Volatile private var closed = false

    init {
        workers.execute { accept() }
    }

    /** Registers a source and returns the URL the TV fetches it from. */
    fun register(originalUrl: String, mime: String, notLive: Boolean, byteSeekVerified: Boolean): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        sources[token] = Source(originalUrl, mime, notLive, byteSeekVerified)
        return "http://${lan.hostAddress}:${server.localPort}/media/$token"
    }

    override fun close() {
        closed = true
        sources.clear()
        runCatching { server.close() }
        connections.forEach { runCatching { it.close() } }
        workers.shutdownNow()
    }

    private fun accept() {
        while (!closed) {
            val socket = try {
                server.accept()
            } catch (error: IOException) {
                return
            }
            if (socket.inetAddress != tvHost) {
                socket.close()
                continue
            }
            connections += socket
            workers.execute {
                try {
                    socket.use { serve(it) }
                } catch (ignored: IOException) {
                    // The TV closed the connection, e.g. to seek elsewhere.
                } finally {
                    connections -= socket
                }
            }
        }
    }

    private fun serve(socket: Socket) {
        socket.soTimeout = 15_000
        val input = socket.getInputStream().buffered()
        val request = readLine(input)?.split(' ') ?: return
        val headers = generateSequence { readLine(input)?.takeIf { it.isNotEmpty() } }
            .filter { ':' in it }
            .associate { it.substringBefore(':').trim().lowercase(Locale.US) to it.substringAfter(':').trim() }
        val output = socket.getOutputStream().buffered()
        val method = request.firstOrNull()
        if (method != "GET" && method != "HEAD") return respond(output, "405 Method Not Allowed")
        val source = request.getOrNull(1)?.removePrefix("/media/")?.let { sources[it] }
            ?: return respond(output, "404 Not Found")
        val seekable = source.notLive && source.byteSeek
        val range = headers["range"]?.takeIf { seekable }
        val upstream = Request.Builder().url(source.url).apply { if (range != null) header("Range", range) }.build()
        val response = try {
            client.newCall(upstream).execute()
        } catch (error: IOException) {
            return respond(output, "502 Bad Gateway")
        }
        response.use {
            val partial = it.code == 206 && range != null
            if (!it.isSuccessful || (it.code == 206 && !partial)) return respond(output, "502 Bad Gateway")
            val head = StringBuilder(if (partial) "HTTP/1.1 206 Partial Content\r\n" else "HTTP/1.1 200 OK\r\n")
            head.append("Content-Type: ${source.mime}\r\n")
            it.header("Content-Length")?.let { length -> head.append("Content-Length: $length\r\n") }
            if (partial) it.header("Content-Range")?.let { value -> head.append("Content-Range: $value\r\n") }
            if (seekable) head.append("Accept-Ranges: bytes\r\n")
            head.append("transferMode.dlna.org: Streaming\r\n")
            head.append("contentFeatures.dlna.org: ${DlnaProtocol.contentFeatures(!source.notLive, source.byteSeek)}\r\n")
            head.append("Connection: close\r\n\r\n")
            output.write(head.toString().toByteArray(Charsets.ISO_8859_1))
            if (method == "GET") it.body?.byteStream()?.use { body -> body.copyTo(output) }
            output.flush()
        }
    }

    private fun respond(output: OutputStream, status: String) {
        output.write("HTTP/1.1 $status\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
        output.flush()
    }

    /** One header line without its line end; null at the end of the stream or past 8 KB. */
    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val byte = input.read()
            if (byte == -1) return null
            if (byte == '\n'.code) return line.toString().trimEnd('\r')
            if (line.length >= 8_192) return null
            line.append(byte.toChar())
        }
    }
}

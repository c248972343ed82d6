/*
 * A stand-in for a DLNA TV renderer, a device: one media renderer with an AVTransport and a
 * ConnectionManager service on an ephemeral loopback port. It serves its device description,
 * answers the SOAP actions the app sends with the transport state a TV would have (a URI is set
 * STOPPED; Play goes TRANSITIONING, then PLAYING 300 ms later; the position runs with the clock
 * while playing and the video ends STOPPED), refuses what a TV refuses with UPnP faults (701 for a
 * transition not available in the current state, 702 for Play or Seek with no media, 710 for a
 * seek unit it does not support, 711 for a target past the end, 401 for an unknown action), and
 * answers SSDP M-SEARCH sent to its UDP port. A TV that seeks only to keyframes lands on the
 * keyframe at or before the target.
 */
package com.zalrevan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class DlnaRendererStub(
    val mediaDurationMs: Long = 3_600_000L,
    val seekUnits: Set<String> = setOf("REL_TIME", "ABS_TIME"),
    val keyframeIntervalMs: Long = 0L
) {
    val udn = "uuid:" + UUID.randomUUID()
    private var server: HttpServer? = null
    private var ssdp: DatagramSocket? = null
    val port: Int get() = server!!.address.port
    val ssdpPort: Int get() = ssdp!!.localPort
    val location: String get() = "http://127.0.0.1:$port/description.xml"

    // Transport state, guarded by this.
    var state = "NO_MEDIA_PRESENT"; private set
    var currentUri = ""; private set
    private var metadata = ""
    private var positionMs = 0L
    private var runningSince = 0L
    private var transitionUntil = 0L
    val actions = mutableListOf<String>()

    @Synchronized
    fun start(): DlnaRendererStub {
        if (server != null) return this
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/description.xml") { send(it, 200, description()) }
            // Only the description and control paths are served, so the SCPD and event URLs named
            // in the description get 404 here, while a UPnP device serves its service descriptions
            // and accepts GENA subscriptions on its event URLs.
            createContext("/upnp/control/") { control(it) }
            start()
        }
        ssdp = DatagramSocket(0, InetAddress.getLoopbackAddress()).also { socket ->
            Thread({ answerSearches(socket) }, "dlna-renderer-ssdp").apply { isDaemon = true }.start()
        }
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0); ssdp?.close(); server = null
    }

    private fun description() = """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>
<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>TV da Sala</friendlyName>
<manufacturer>Stand-in</manufacturer><modelName>Renderer</modelName><UDN>$udn</UDN><serviceList>
<service><serviceType>urn:schemas-upnp-org:service:ConnectionManager:1</serviceType><serviceId>urn:upnp-org:serviceId:ConnectionManager</serviceId>
<controlURL>/upnp/control/ConnectionManager1</controlURL><eventSubURL>/upnp/event/ConnectionManager1</eventSubURL><SCPDURL>/cm.xml</SCPDURL></service>
<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
<controlURL>upnp/control/AVTransport1</controlURL><eventSubURL>/upnp/event/AVTransport1</eventSubURL><SCPDURL>/avt.xml</SCPDURL></service>
</serviceList></device></root>"""

    /**
     * The action is picked by its name alone: neither the request path, the service type nor
     * InstanceID is checked, so a ConnectionManager action sent to the AVTransport URL is still
     * answered, and a nonzero InstanceID is accepted, where AVTransport answers fault 718.
     */
    private fun control(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val soapAction = exchange.requestHeaders.getFirst("SOAPAction").orEmpty().trim('"')
        val service = soapAction.substringBefore('#')
        val name = soapAction.substringAfter('#')
        val args = Regex("""<([A-Za-z]+)>([^<]*)</\1>""").findAll(body)
            .associate { it.groupValues[1] to unescape(it.groupValues[2]) }
        val reply = try {
            synchronized(this) { actions += name; tick(); act(name, args) }
        } catch (fault: Fault) {
            return send(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>" +
                "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>${fault.code}</errorCode>" +
                "<errorDescription>${fault.message}</errorDescription></UPnPError></detail></s:Fault>"))
        }
        send(exchange, 200, envelope("<u:${name}Response xmlns:u=\"$service\">" +
            reply.entries.joinToString("") { "<${it.key}>${escape(it.value)}</${it.key}>" } + "</u:${name}Response>"))
    }

    private class Fault(val code: Int, message: String) : Exception(message)

    private fun act(name: String, args: Map<String, String>): Map<String, String> = when (name) {
        "SetAVTransportURI" -> {
            currentUri = args["CurrentURI"]?.takeIf { it.startsWith("http") } ?: throw Fault(716, "Resource not found")
            metadata = args["CurrentURIMetaData"].orEmpty(); positionMs = 0; state = "STOPPED"; emptyMap()
        }
        "Play" -> {
            if (state == "NO_MEDIA_PRESENT") throw Fault(702, "No contents")
            // The Speed argument is ignored, so any speed starts playback; AVTransport answers an
            // unsupported play speed with fault 717.
            if (state != "PLAYING") { state = "TRANSITIONING"; transitionUntil = now() + 300 }
            emptyMap()
        }
        "Pause" -> {
            if (state != "PLAYING" && state != "TRANSITIONING") throw Fault(701, "Transition not available")
            positionMs = position(); state = "PAUSED_PLAYBACK"; emptyMap()
        }
        "Stop" -> {
            if (state == "STOPPED" || state == "NO_MEDIA_PRESENT") throw Fault(701, "Transition not available")
            positionMs = 0; state = "STOPPED"; emptyMap()
        }
        "Seek" -> {
            if (state == "NO_MEDIA_PRESENT") throw Fault(702, "No contents")
            if (state == "STOPPED") throw Fault(701, "Transition not available")
            if (args["Unit"] !in seekUnits) throw Fault(710, "Seek mode not supported")
            val target = parse(args["Target"].orEmpty()) ?: throw Fault(711, "Illegal seek target")
            if (target > mediaDurationMs) throw Fault(711, "Illegal seek target")
            positionMs = if (keyframeIntervalMs > 0) target / keyframeIntervalMs * keyframeIntervalMs else target
            runningSince = now(); emptyMap()
        }
        "GetTransportInfo" -> mapOf("CurrentTransportState" to state, "CurrentTransportStatus" to "OK", "CurrentSpeed" to "1")
        "GetPositionInfo" -> {
            val time = if (state == "NO_MEDIA_PRESENT") "0:00:00" else format(position())
            mapOf("Track" to "1", "TrackDuration" to if (currentUri.isEmpty()) "0:00:00" else format(mediaDurationMs),
                "TrackMetaData" to metadata, "TrackURI" to currentUri, "RelTime" to time, "AbsTime" to time,
                "RelCount" to "2147483647", "AbsCount" to "2147483647")
        }
        "GetMediaInfo" -> mapOf("NrTracks" to if (currentUri.isEmpty()) "0" else "1", "MediaDuration" to format(mediaDurationMs),
            "CurrentURI" to currentUri, "CurrentURIMetaData" to metadata, "PlayMedium" to "NETWORK")
        "GetCurrentTransportActions" -> mapOf("Actions" to when (state) {
            "PLAYING", "TRANSITIONING" -> "Pause,Stop" + if (seekUnits.isEmpty()) "" else ",Seek"
            "PAUSED_PLAYBACK" -> "Play,Stop" + if (seekUnits.isEmpty()) "" else ",Seek"
            "STOPPED" -> "Play"
            else -> ""
        })
        "GetProtocolInfo" -> mapOf("Source" to "", "Sink" to listOf("video/mp4", "video/x-matroska", "video/mp2t",
            "video/x-mpegurl", "application/dash+xml", "audio/mpeg").joinToString(",") { "http-get:*:$it:*" })
        else -> throw Fault(401, "Invalid Action")
    }

    /** Moves a TRANSITIONING transport on to PLAYING, and a video that ran to its end to STOPPED. */
    private fun tick() {
        if (state == "TRANSITIONING" && now() >= transitionUntil) { state = "PLAYING"; runningSince = maxOf(transitionUntil, runningSince) }
        if (state == "PLAYING" && position() >= mediaDurationMs) { state = "STOPPED"; positionMs = 0 }
    }

    private fun position(): Long =
        if (state == "PLAYING") (positionMs + now() - runningSince).coerceAtMost(mediaDurationMs) else positionMs

    private fun now() = System.nanoTime() / 1_000_000

    /**
     * Each match is answered at once, and nothing is ever announced unasked, unlike a UPnP device,
     * which delays its reply by a random time up to the MX value and multicasts ssdp:alive NOTIFY
     * messages of its own.
     */
    private fun answerSearches(socket: DatagramSocket) {
        val buffer = ByteArray(2048)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try { socket.receive(packet) } catch (closed: Exception) { return }
            val text = String(packet.data, 0, packet.length, Charsets.US_ASCII)
            val st = Regex("(?im)^ST:\\s*(.+?)\\s*$").find(text)?.groupValues?.get(1) ?: continue
            if (!text.startsWith("M-SEARCH") || (st != "ssdp:all" && !st.contains("AVTransport") &&
                    !st.contains("MediaRenderer") && st != "upnp:rootdevice")) continue
            // The ST of the search is echoed back as is, so a search for ssdp:all gets one reply
            // with ST ssdp:all, where a UPnP device sends a separate reply for each of its device
            // and service types.
            val reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: $location\r\n" +
                "SERVER: Linux/5 UPnP/1.0 Stand-in/1\r\nST: $st\r\nUSN: $udn::$st\r\n\r\n"
            val bytes = reply.toByteArray(Charsets.US_ASCII)
            socket.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
        }
    }

    private fun send(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "text/xml; charset=\"utf-8\"")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun envelope(inner: String) = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
        "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$inner</s:Body></s:Envelope>"

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun unescape(text: String) = text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&amp;", "&")

    private fun format(ms: Long) = "%d:%02d:%02d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60)

    private fun parse(time: String): Long? = Regex("""(\d+):(\d{2}):(\d{2})(?:\.\d+)?""").matchEntire(time)
        ?.destructured?.let { (h, m, s) -> ((h.toLong() * 60 + m.toLong()) * 60 + s.toLong()) * 1000 }
}

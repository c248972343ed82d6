/*
 * Finds TVs on the current Wi-Fi with a multicast search and sends them playback commands through
 * a session wrapper. All HTTP reuses one base OkHttp configuration, rebuilt per network so its
 * sockets are bound to the Wi-Fi network that wifiNetwork selects. The session is given
 * prepareMedia as its preparation step. That step probes the source, negotiates a MIME type with
 * the TV and, except for DASH, registers the source with a local relay bound to the phone's LAN
 * address and the TV's host. A keep-alive guard is held while preparing; on success it is handed
 * to the returned route, whose close action releases the relay and then the guard.
 */
package com.zalrevan.app.cast.dlna

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import com.zalrevan.app.cast.MediaKind
import com.zalrevan.app.cast.MediaSourceProbe
import com.zalrevan.app.cast.MediaSourceProbeException
import com.zalrevan.app.cast.relay.TvMediaRelay
import com.zalrevan.app.cast.relay.TvRelayKeepAliveService
import com.zalrevan.app.data.ApiClient
import java.io.Closeable
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.Proxy
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/** DLNA/UPnP TV control client bound to the current Wi-Fi network. */
class DlnaClient(context: Context) : DlnaRemote, Closeable {
    /**
     * The application context is kept so this long-lived client does not hold on to a
     * shorter-lived caller context.
     */
    private val appContext = context.applicationContext
    private val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Local-network control calls bypass any system proxy and never follow redirects.
    private val baseHttp = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .writeTimeout(3, TimeUnit.SECONDS)
        .callTimeout(4, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()
    /**
     * The lambda looks up the Wi-Fi network again each time the transport asks for a client, so
     * losing Wi-Fi surfaces as a DlnaException.
     */
    private val transport = DlnaHttpTransport { httpFor(wifiNetwork()) }
    /**
     * The session receives prepareMedia as its media-preparation callback.
     */
    private val session = PreparedDlnaRemote(DlnaSession(transport)) { device, url, mimeHint, isLive ->
        prepareMedia(device, url, mimeHint, isLive)
    }

    /** Probes the source and returns a TV-reachable route, served through a local relay unless it is DASH. */
    internal suspend fun prepareMedia(device: DlnaDevice, url: String, mimeHint: String, isLive: Boolean):
        PreparedMediaRoute {
        DlnaProtocol.validateDevice(device)
        // The network is resolved before the guard is acquired, so a missing Wi-Fi fails with
        // nothing to release.
        val protectedNetwork = wifiNetwork()
        val preparationGuard = try {
            TvRelayKeepAliveService.acquire(appContext)
        } catch (ignored: Exception) {
            throw DlnaException("Abra o player no celular e tente transmitir novamente. Não foi possível manter a conexão com a TV em segundo plano.")
        }
        // Records whether the returned route's close action took ownership of the guard; the outer
        // finally closes the guard only when it did not.
        var transferredPreparationGuard = false
        try {
            val probe = try {
                MediaSourceProbe(ApiClient.mediaHttpClient).probe(url)
            } catch (throwable: MediaSourceProbeException) {
                throw DlnaException(throwable.message ?: "Não foi possível preparar este vídeo para a TV.")
            }
            // Fallback chain: a null probe type with hint "video/mp4" gives "video/mp4"; a null
            // type and a blank hint give "application/octet-stream".
            val sourceMime = probe.mimeType ?: mimeHint.takeIf { it.isNotBlank() } ?: "application/octet-stream"
            // The TV sink info is optional; bound its lookup so a slow endpoint cannot delay the command.
            val sink = withTimeoutOrNull(1_500) {
                transport.sinkProtocolInfo(device)
            }
            val responseMime = DlnaMimeNegotiation.choose(sourceMime, sink)

            // DASH sources are handed to the TV directly, without the relay.
            if (probe.kind == MediaKind.DASH) {
                // The route uses probe.url with no relay, and the flag is still false, so the
                // finally block closes the guard.
                return PreparedMediaRoute(probe.url, responseMime)
            }

            // The first private IPv4 address on the Wi-Fi link is where the relay listens, so the
            // TV can reach it on the same LAN.
            val lan = connectivity.getLinkProperties(protectedNetwork)
                ?.linkAddresses?.map { it.address }
                ?.filterIsInstance<Inet4Address>()
                ?.firstOrNull { DlnaProtocol.isPrivateIpv4(it.hostAddress.orEmpty()) }
                ?: throw DlnaException("O Wi-Fi não oferece um endereço local para enviar o vídeo à TV.")
            val relay = try {
                // The TV host is parsed from controlUrl; toHttpUrl throws on a malformed URL, and
                // that is mapped to the message below.
                TvMediaRelay(lan, InetAddress.getByName(device.controlUrl.toHttpUrl().host),
                    ApiClient.mediaHttpClient)
            } catch (ignored: Exception) {
                throw DlnaException(
                    "Não foi possível preparar a transmissão neste Wi-Fi. Conecte o celular à rede da TV e tente novamente.")
            }
            return try {
                // Seeking is advertised only for non-live, non-HLS sources with byte-range support;
                // the size is left out for live and HLS sources.
                val advertiseSeek = !isLive && probe.kind != MediaKind.HLS && probe.byteRangeSupported
                val resourceInfo = DlnaResourceInfo(
                    advertiseSeek,
                    probe.contentLength.takeUnless { isLive || probe.kind == MediaKind.HLS },
                )
                // The third argument is true only for non-live sources, and the fourth comes from
                // resourceInfo.
                val generatedUrl = relay.register(probe.originalUrl, responseMime,
                    !isLive,
                    resourceInfo.byteSeekVerified)
                // This is set only after register succeeds, so from here on the route's close
                // action is the single owner of the guard.
                transferredPreparationGuard = true
                PreparedMediaRoute(generatedUrl, responseMime, resourceInfo) {
                    // The guard is closed even if relay.close throws.
                    try {
                        relay.close()
                    } finally {
                        preparationGuard.close()
                    }
                }
            } catch (ignored: Exception) {
                // On failure, the relay is closed here and the guard is left for the outer
                // finally.
                relay.close()
                throw DlnaException("Não foi possível preparar o endereço deste vídeo para a TV.")
            }
        } finally {
            if (!transferredPreparationGuard) preparationGuard.close()
        }
    }

    /**
     * Runs on IO because it binds sockets and blocks on network reads.
     */
    suspend fun discover(): List<DlnaDevice> = withContext(Dispatchers.IO) {
        val network = wifiNetwork()
        val linkProperties = connectivity.getLinkProperties(network)
        val address = linkProperties?.linkAddresses
            ?.map { it.address }
            ?.filterIsInstance<Inet4Address>()
            ?.firstOrNull { DlnaProtocol.isPrivateIpv4(it.hostAddress.orEmpty()) }
            ?: throw DlnaException("O Wi-Fi atual não oferece um endereço local compatível com DLNA.")

        val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // The lock is not reference counted, so one release in finally undoes any acquire.
        val lock = wifi?.createMulticastLock("zalrevan:dlna-discovery")?.apply {
            setReferenceCounted(false)
        }
        val devices = ConcurrentHashMap<String, DlnaDevice>()
        // The socket is created unbound so reuseAddress can be set before bind.
        val socket = MulticastSocket(null)
        try {
            lock?.acquire()
            socket.reuseAddress = true
            // Port 0 lets the system pick an ephemeral port on the Wi-Fi address.
            socket.bind(InetSocketAddress(address, 0))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Network.bindSocket for datagram sockets requires API 22, hence the version
                // check.
                network.bindSocket(socket)
            }
            linkProperties?.interfaceName?.let { name ->
                NetworkInterface.getByName(name)?.let { socket.networkInterface = it }
            }
            // A TTL of 2 keeps search packets near the local network, and a blocking receive times
            // out after 200 ms.
            socket.timeToLive = 2
            socket.soTimeout = 200
            // Description fetches use the network captured at the start of discovery instead of
            // looking it up again.
            val metadata = DlnaHttpTransport { httpFor(network) }
            // Discovery is capped at 6 s; a timeout yields null and keeps the devices collected so
            // far.
            withTimeoutOrNull(6_000) {
                discoverSocket(socket, metadata, devices)
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (ignored: SecurityException) {
            throw DlnaException("Não foi possível acessar os dispositivos do Wi-Fi. Verifique a permissão de rede local do aplicativo.")
        } catch (error: Exception) {
            // Other errors are reported only when nothing was found; otherwise the partial results
            // are returned.
            if (devices.isEmpty()) {
                throw DlnaException("Não foi possível procurar TVs neste Wi-Fi. Confira a conexão do celular.")
            }
        } finally {
            socket.close()
            if (lock != null && lock.isHeld) lock.release()
        }
        // Results are ordered by friendlyName, ignoring case.
        devices.values.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.friendlyName })
    }

    /**
     * Sends the SSDP search to the multicast group, again every 2 s, and describes each new
     * advertiser until the caller's timeout cancels it. A USN already seen, or a description that
     * cannot be read, is skipped.
     */
    private suspend fun discoverSocket(socket: MulticastSocket, metadata: DlnaHttpTransport,
        devices: ConcurrentHashMap<String, DlnaDevice>) {
        val search = DlnaProtocol.searchRequest().toByteArray(Charsets.US_ASCII)
        val group = InetSocketAddress(InetAddress.getByName(DlnaProtocol.SSDP_GROUP), DlnaProtocol.SSDP_PORT)
        val seen = HashSet<String>()
        val buffer = ByteArray(4096)
        var nextSearchAt = 0L
        while (true) {
            currentCoroutineContext().ensureActive()
            if (System.currentTimeMillis() >= nextSearchAt) {
                socket.send(DatagramPacket(search, search.size, group))
                nextSearchAt = System.currentTimeMillis() + 2_000
            }
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (timeout: SocketTimeoutException) {
                continue
            }
            val advertisement = DlnaProtocol.advertisement(String(packet.data, 0, packet.length, Charsets.UTF_8))
                ?: continue
            if (!seen.add(advertisement.usn.substringBefore("::"))) continue
            val device = try {
                metadata.describe(advertisement)
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (ignored: Exception) {
                null
            } ?: continue
            devices[device.id] = device
        }
    }

    override suspend fun load(device: DlnaDevice, url: String, title: String, mimeType: String,
        isLive: Boolean, startPositionMs: Long, autoplay: Boolean): DlnaLoadResult =
        withContext(Dispatchers.IO) {
            // Keeps the relay service alive for the duration of the load command.
            val guard = TvRelayKeepAliveService.acquire(appContext)
            // The guard is released whether the load succeeds or throws.
            try {
                session.load(device, url, title, mimeType, isLive, startPositionMs, autoplay)
            } finally {
                guard.close()
            }
        }

    /**
     * The control commands move to the IO dispatcher and delegate directly to the session.
     */
    override suspend fun play(device: DlnaDevice) = withContext(Dispatchers.IO) {
        session.play(device)
    }

    override suspend fun pause(device: DlnaDevice) = withContext(Dispatchers.IO) {
        session.pause(device)
    }

    override suspend fun stop(device: DlnaDevice) = withContext(Dispatchers.IO) {
        session.stop(device)
    }

    override suspend fun seek(device: DlnaDevice, positionMs: Long) = withContext(Dispatchers.IO) {
        session.seek(device, positionMs)
    }

    override suspend fun getStatus(device: DlnaDevice): DlnaStatus = withContext(Dispatchers.IO) {
        session.getStatus(device)
    }

    /**
     * Closing delegates entirely to the session.
     */
    override fun close() = session.close()

    /** Builds an HTTP client whose sockets are bound to the given network. */
    internal fun httpFor(network: Network): OkHttpClient = baseHttp.newBuilder()
        .socketFactory(network.socketFactory)
        .build()

    /**
     * Selects the first network that reports Wi-Fi transport without VPN transport; a
     * SecurityException from the lookup is mapped to a permission message.
     */
    private fun wifiNetwork(): Network {
        try {
            return connectivity.allNetworks.firstOrNull { network ->
                val capabilities = connectivity.getNetworkCapabilities(network)
                capabilities != null &&
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } ?: throw DlnaException("Conecte o celular ao Wi-Fi da TV para usar DLNA.")
        } catch (ignored: SecurityException) {
            throw DlnaException("Não foi possível consultar o Wi-Fi. Verifique a permissão de rede local do aplicativo.")
        }
    }
}

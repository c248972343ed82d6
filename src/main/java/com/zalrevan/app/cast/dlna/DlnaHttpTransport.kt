/*
 * Sends UPnP SOAP actions and fetches device descriptions over OkHttp, turning enqueued calls into
 * suspending calls through exchange(). action() validates the device and logs the arguments, then
 * send() builds and posts the envelope and maps the status and body to a reply map or a
 * DlnaException. Each reply or failure is logged again. The client comes from clientProvider on
 * every exchange, and only SetAVTransportURI gets a copy with 15-second read and call timeouts.
 */
package com.zalrevan.app.cast.dlna

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class DlnaHttpTransport(
    private val clientProvider: () -> OkHttpClient
) : DlnaTransport {

    override suspend fun action(
        device: DlnaDevice,
        actionName: String,
        arguments: Map<String, String>
    ): Map<String, String> {
        DlnaProtocol.validateDevice(device)
        DlnaDiagnostics.record(actionName, arguments)
        return try {
            send(device.controlUrl, device.serviceType, actionName, arguments).also {
                DlnaDiagnostics.record(actionName, it)
            }
        } catch (error: Exception) {
            // The failure entry uses the UPnP error code when a DlnaException carries one,
            // otherwise the exception's simple class name, e.g. SocketTimeoutException; the
            // original exception is then rethrown unchanged.
            val value = (error as? DlnaException)?.upnpErrorCode?.toString()
                ?: error::class.java.simpleName
            DlnaDiagnostics.record(actionName, mapOf("Error" to value))
            throw error
        }
    }

    /**
     * Returns null when there is no ConnectionManager endpoint or when Sink is missing or blank;
     * unlike action(), it does not call validateDevice or write to the diagnostics log.
     */
    suspend fun sinkProtocolInfo(device: DlnaDevice): String? {
        val endpoint = DlnaProtocol.connectionManagerEndpoint(device) ?: return null
        val (controlUrl, serviceType) = endpoint
        return send(controlUrl, serviceType, "GetProtocolInfo", emptyMap())["Sink"]?.ifBlank { null }
    }

    private suspend fun send(
        controlUrl: String,
        serviceType: String,
        actionName: String,
        args: Map<String, String>
    ): Map<String, String> {
        val body = DlnaProtocol.soap(serviceType, actionName, args).toRequestBody(
            "text/xml; charset=utf-8".toMediaType()
        )
        val request = Request.Builder()
            .url(controlUrl)
            .header("SOAPAction", "\"$serviceType#$actionName\"")
            .header("Accept", "text/xml")
            .post(body)
            .build()
        val response = exchange(request, mediaOpen = actionName == "SetAVTransportURI")
        // A 3xx response that reaches this point is rejected before any parsing of the body.
        if (response.code in 300..399) {
            throw DlnaException("A TV tentou redirecionar o controle DLNA. Selecione o dispositivo novamente.")
        }
        // Parsing runs before the 2xx check, so any exception from parseSoap on an error response
        // is raised instead of the HTTP status message.
        val reply = if (response.xml.isNotBlank()) DlnaProtocol.parseSoap(response.xml) else emptyMap()
        if (response.code !in 200..299) {
            throw DlnaException("A TV recusou o comando DLNA (HTTP ${response.code}).")
        }
        // Get actions require a body: an empty 200 reply to GetPositionInfo fails here, while an
        // empty reply to Play returns an empty map.
        if (response.xml.isBlank() && actionName.startsWith("Get")) {
            throw DlnaException("A TV não informou o estado da reprodução.")
        }
        return reply
    }

    /**
     * Only locations accepted by localUrl are fetched, and a non-2xx reply gives null; the
     * identifier passed on is the USN before "::", e.g. "uuid:abc::urn:x" gives "uuid:abc".
     */
    suspend fun describe(advertisement: DlnaProtocol.Advertisement): DlnaDevice? {
        val parsed = DlnaProtocol.localUrl(advertisement.location) ?: return null
        val request = Request.Builder()
            .url(parsed)
            .header("Accept", "text/xml")
            .get()
            .build()
        val response = exchange(request)
        if (response.code !in 200..299) return null
        return DlnaProtocol.description(response.xml, parsed.toString(), advertisement.usn.substringBefore("::"))
    }

    private suspend fun exchange(request: Request, mediaOpen: Boolean = false): HttpReply =
        suspendCancellableCoroutine { continuation ->
            val base = clientProvider()
            val client = if (mediaOpen) {
                base.newBuilder()
                    .readTimeout(15, TimeUnit.SECONDS)
                    .callTimeout(15, TimeUnit.SECONDS)
                    .build()
            } else base
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the OkHttp call, and a later resume from the
            // callback is ignored by the cancelled continuation.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    val reply = try {
                        // The body is read fully and closed inside use, and a null body becomes an
                        // empty string; a read error resumes with that IOException instead of a
                        // reply.
                        response.use { HttpReply(it.code, it.body?.string().orEmpty()) }
                    } catch (e: IOException) {
                        continuation.resumeWithException(e)
                        return
                    }
                    continuation.resume(reply)
                }
            })
        }

    private data class HttpReply(val code: Int, val xml: String)
}

/*
 * Test stand-in for the content server (the screen API) that ScreenApiGateway calls. It is not
 * the real server: it serves the small catalog in stubs/servers/catalog.json over the JDK's
 * HttpServer on loopback. Every call must carry a streaming username and password that
 * StreamingAccounts holds (the customer stand-in registers the pairs it hands out), and `auth` answers
 * from the state of the customer who owns the login in the customer stand-in. It works
 * over the catalog for real: sections per hub, categories, accent-insensitive search by text with
 * type filter, hub scope and pages, series episodes, play URLs to HLS playlists that it serves
 * itself under /media/ (a film or an episode lasts 45 minutes), My List and title requests kept
 * per user in memory, a football agenda timed from its own start with channel choice, and
 * playback diagnostics that offer a compatible rendition for a stream reported incompatible,
 * unless the stream already is one.
 */
package com.zalrevan.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.Normalizer
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object ScreenApiStub {
    private const val PREFIX = "/zalrevan-api/"
    private var server: HttpServer? = null
    private var startedAt = 0L
    private lateinit var catalog: JsonObject
    private lateinit var items: Map<Int, JsonObject>
    private val myLists = ConcurrentHashMap<String, List<Int>>()
    private val requests = ConcurrentHashMap<String, MutableList<JsonObject>>()

    private class Failure(val status: Int, val code: String) : Exception(code)

    @Synchronized
    fun start(port: Int = 18082) {
        if (server != null) return
        catalog = JsonParser.parseString(File("stubs/servers/catalog.json").readText()).asJsonObject
        items = catalog.getAsJsonArray("items").map { it.asJsonObject }.associateBy { it.get("id").asInt }
        startedAt = System.currentTimeMillis()
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext(PREFIX) { exchange -> api(exchange) }
            createContext("/media/") { exchange -> media(exchange) }
            executor = Executors.newCachedThreadPool { task -> Thread(task, "screen-stub").apply { isDaemon = true } }
            start()
        }
        println("ScreenApiStub: content server stand-in on http://127.0.0.1:$port$PREFIX")
    }

    private fun api(exchange: HttpExchange) {
        val (status, reply) = try {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
            val user = body.text("username")
            if (exchange.requestMethod != "POST") throw Failure(405, "method_not_allowed")
            if (user.isEmpty() || StreamingAccounts.accounts[user] != body.text("password")) {
                throw Failure(401, "invalid_credentials")
            }
            200 to route(exchange.requestURI.path.removePrefix(PREFIX), user, body, "http://" + exchange.requestHeaders.getFirst("Host"))
        } catch (failure: Failure) {
            failure.status to JsonObject().apply { addProperty("error", failure.code) }
        } catch (malformed: Exception) {
            400 to JsonObject().apply { addProperty("error", "bad_request") }
        }
        send(exchange, status, reply.toString().toByteArray(), "application/json; charset=utf-8")
    }

    private fun route(endpoint: String, user: String, body: JsonObject, host: String): JsonObject = when (endpoint) {
        "auth" -> {
            // The login's owner in the customer stand-in decides: playable while a trial runs or a paid period lasts.
            val subscription = CustomerApiStub.streamingSubscription(user)
            val playable = subscription?.get("is_active")?.asBoolean == true
            val trial = subscription?.get("is_trial")?.asBoolean == true
            obj("user" to obj("username" to user, "is_trial" to if (trial) "1" else "0", "active" to playable, "can_play" to playable))
        }
        "home" -> obj("sections" to array(sections(body.text("hub").ifEmpty { "home" }).map { section ->
            val ids = section.ids("items").filter { it in items }
            obj("key" to section.text("key"), "title" to section.text("title"),
                "items" to array(ids.take(pageSize()).map(::content)), "has_more" to (ids.size > pageSize()))
        }))
        "section" -> page(sectionIds(body.text("key")), body)
        "categories" -> obj("categories" to array(catalog.getAsJsonArray("categories")
            .filter { it.asJsonObject.text("type") == body.text("type") }))
        "category" -> page(listed().filter { it.int("category_id") == body.int("category_id") }.map { it.int("id") }, body)
        "search" -> {
            val query = fold(body.text("query"))
            val type = body.text("type").takeIf { it.isNotEmpty() }
            val hub = body.text("hub")
            page(listed().filter { item ->
                fold(item.text("title")).contains(query) && (type == null || item.text("type") == type) &&
                    (hub.isEmpty() || inHub(item, hub))
            }.map { it.int("id") }, body)
        }
        "episodes" -> {
            val series = items[body.int("series_id")]?.takeIf { it.text("type") == "series" } ?: throw Failure(404, "not_found")
            obj("episodes" to array(series.getAsJsonArray("seasons").flatMap { season ->
                season.asJsonObject.getAsJsonArray("episodes").mapIndexed { index, episode ->
                    episode.asJsonObject.deepCopy().apply {
                        addProperty("season", season.asJsonObject.int("season")); addProperty("number", index + 1)
                    }
                }
            }))
        }
        "play" -> {
            val type = body.text("type")
            val id = body.int("id")
            val known = if (type == "episode") episodeIds().contains(id) else items[id]?.text("type") == type
            if (!known) throw Failure(404, "not_found")
            obj("url" to "$host/media/$type/$id.m3u8")
        }
        "my-list" -> obj("items" to array(myLists[user].orEmpty().map(::content)))
        "my-list/save" -> {
            val saved = body.getAsJsonArray("items").map { it.asJsonObject }
                .filter { entry -> items[entry.int("id")]?.text("type") == entry.text("type") }
                .map { it.int("id") }.distinct()
            myLists[user] = saved
            obj("saved" to true, "count" to saved.size)
        }
        "requests/create" -> {
            val title = body.text("title").trim()
            if (title.isEmpty()) throw Failure(422, "title_required")
            val list = requests.getOrPut(user) { mutableListOf() }
            val request = obj("id" to list.size + 1, "title" to title, "type" to body.text("type"),
                "note" to body.text("note"), "status" to "received", "created_at" to Instant.now().toString())
            synchronized(list) { list.add(request) }
            obj("ok" to true, "request" to request)
        }
        "requests/status" -> obj("enabled" to catalog.getAsJsonObject("requests").get("enabled").asBoolean,
            "pending" to requests[user].orEmpty().size)
        "playback/diagnostics" -> {
            // An incompatible report gets the compatible rendition, unless it already came from one.
            val url = body.text("url")
            val kind = body.text("kind").ifEmpty { "movie" }
            val id = body.text("content_id").ifEmpty { url.substringAfterLast('/').substringBefore('.') }
            if (body.get("compatible")?.asBoolean == false && url.isNotEmpty() && "/media-compatible/" !in url) {
                obj("compatible_url" to "https://media.example/zalrevan-api/media-compatible/$kind/$id.mp4")
            } else JsonObject()
        }
        "football/agenda" -> {
            val football = catalog.getAsJsonObject("football")
            obj("enabled" to football.get("enabled").asBoolean, "stale" to false,
                "items" to array(football.getAsJsonArray("games").map { game(it.asJsonObject) }))
        }
        "football/channel" -> {
            val game = catalog.getAsJsonObject("football").getAsJsonArray("games").map { it.asJsonObject }
                .firstOrNull { it.text("id") == body.text("game_id") } ?: throw Failure(404, "game_not_found")
            val wanted = body.ids("channels")
            val live = game.getAsJsonArray("channels").map { it.asJsonObject }
                .filter { items[it.int("id")]?.text("type") == "live" }
            obj("channels" to array(live.sortedBy { wanted.indexOf(it.int("id")).let { i -> if (i < 0) Int.MAX_VALUE else i } }))
        }
        else -> throw Failure(404, "unknown_endpoint")
    }

    /** A film's or an episode's playlist lists the segment this many times: 45 minutes for every title. */
    private const val TITLE_SEGMENTS = 450

    /**
     * An HLS playlist for any title the catalog knows; live playlists never end. A film's or an
     * episode's repeats the segment, each entry after a discontinuity so that its timestamps play on,
     * and ends. Its one segment,
     * stubs/servers/segment0.ts, is 6 s of black 64x36 H.264 video made on this machine with Debian's
     * ffmpeg: `ffmpeg -f lavfi -i color=c=black:s=64x36:r=5:d=6 -c:v libx264 -preset veryslow -crf 51
     * -g 30 -pix_fmt yuv420p -f mpegts segment0.ts`.
     */
    private fun media(exchange: HttpExchange) {
        if (exchange.requestURI.path.endsWith("/segment0.ts")) {
            return send(exchange, 200, File("stubs/servers/segment0.ts").readBytes(), "video/mp2t")
        }
        val parts = exchange.requestURI.path.removePrefix("/media/").removeSuffix(".m3u8").split('/')
        val id = parts.getOrNull(1)?.toIntOrNull()
        if (parts.size != 2 || id == null || (id !in items && id !in episodeIds())) {
            send(exchange, 404, ByteArray(0), "text/plain")
            return
        }
        val entries = if (parts[0] == "live") "#EXTINF:6.0,\nsegment0.ts\n"
            else "#EXT-X-DISCONTINUITY\n#EXTINF:6.0,\nsegment0.ts\n".repeat(TITLE_SEGMENTS) + "#EXT-X-ENDLIST\n"
        val playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n" + entries
        send(exchange, 200, playlist.toByteArray(), "application/vnd.apple.mpegurl")
    }

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun pageSize() = catalog.get("page_size").asInt

    private fun page(ids: List<Int>, body: JsonObject): JsonObject {
        val page = body.int("page").coerceAtLeast(1)
        val from = (page - 1) * pageSize()
        return obj("items" to array(ids.drop(from).take(pageSize()).map(::content)),
            "page" to page, "has_more" to (ids.size > from + pageSize()))
    }

    private fun sections(hub: String) = catalog.getAsJsonArray("sections").map { it.asJsonObject }
        .filter { section -> section.getAsJsonArray("hubs").any { it.asString == hub } }

    /**
     * "hub:<key>" is the whole catalog of a hub; any other key is one section.
     */
    private fun sectionIds(key: String): List<Int> {
        if (key.startsWith("hub:")) return listed().filter { inHub(it, key.removePrefix("hub:")) }.map { it.int("id") }
        val section = catalog.getAsJsonArray("sections").map { it.asJsonObject }.firstOrNull { it.text("key") == key }
            ?: throw Failure(404, "section_not_found")
        return section.ids("items").filter { it in items }
    }

    /**
     * A title is in a hub when the hub is its type's hub or a section of the hub lists it.
     */
    private fun inHub(item: JsonObject, hub: String): Boolean =
        catalog.getAsJsonObject("hub_types").get(hub)?.asString == item.text("type") ||
            sections(hub).any { item.int("id") in it.ids("items") }

    /** Titles shown in lists: a film's other versions travel inside it, not on their own. */
    private fun listed() = items.values.filter { !it.has("version_of") }

    private fun episodeIds() = items.values.filter { it.has("seasons") }.flatMap { series ->
        series.getAsJsonArray("seasons").flatMap { season -> season.asJsonObject.ids("episodes") }
    }.toSet()

    private fun content(id: Int): JsonObject {
        val item = items.getValue(id)
        val out = JsonObject()
        listOf("id", "type", "title", "description", "year", "rating", "duration", "tmdb_id").forEach { key ->
            item.get(key)?.let { out.add(key, it) }
        }
        catalog.getAsJsonArray("categories").map { it.asJsonObject }
            .firstOrNull { it.int("id") == item.int("category_id") }?.let { out.add("category", it.get("name")) }
        val versions = items.values.filter { it.int("version_of") == id }
        if (versions.isNotEmpty()) out.add("versions", array(versions.map { content(it.int("id")) }))
        return out
    }

    private fun game(game: JsonObject): JsonObject {
        val starts = startedAt + game.int("starts_in_minutes") * 60_000L
        val now = System.currentTimeMillis()
        val status = when { now < starts -> "scheduled"; now < starts + 110 * 60_000L -> "live"; else -> "finished" }
        val out = obj("id" to game.text("id"), "league" to game.text("league"), "home" to game.text("home"),
            "away" to game.text("away"), "starts_at" to Instant.ofEpochMilli(starts).toString(), "status" to status,
            "channels" to game.getAsJsonArray("channels"))
        if (status != "scheduled") {
            out.addProperty("home_score", game.int("home_score"))
            out.addProperty("away_score", game.int("away_score"))
        }
        return out
    }

    /** Folds case and accents, so "operacao mare" finds "Operação Maré Alta". */
    private fun fold(text: String) =
        Normalizer.normalize(text.trim().lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")

    private fun JsonObject.text(name: String): String =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private fun JsonObject.int(name: String): Int =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString?.toIntOrNull() ?: 0

    private fun JsonObject.ids(name: String): List<Int> =
        getAsJsonArray(name)?.map { if (it.isJsonObject) it.asJsonObject.int("id") else it.asInt }.orEmpty()

    private fun array(elements: List<JsonElement>) = JsonArray().apply { elements.forEach { add(it) } }
}

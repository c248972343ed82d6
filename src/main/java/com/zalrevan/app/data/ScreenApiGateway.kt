/*
 * A singleton gateway to the content server (the screen API). Every call is a JSON POST through a
 * lazily built Retrofit service; the body carries the stored streaming username and password, so
 * each request authenticates on its own. Replies are mapped into screen types by lenient readers
 * that skip malformed entries. An error reply becomes a ScreenApiException, which is an
 * IOException; calls whose callers expect null (authenticate on refused credentials, play on an
 * unknown title, contentRequestsStatus on any failure) return null instead. The last football
 * agenda is kept in memory, so a screen can show it before the network answers.
 */
package com.zalrevan.app.data

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.zalrevan.app.BuildConfig
import com.zalrevan.app.ZalrevanApplication
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.model.Episode
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

class ScreenApiException(val status: Int, val code: String) : IOException(code)

data class ScreenAuth(val isTrial: String?, val active: Boolean?, val canPlay: Boolean)
data class ContentPage(val items: List<Content>, val page: Int, val hasMore: Boolean)
data class PlayToken(val url: String?)
data class FootballAgenda(val enabled: Boolean, val items: List<FootballGame>?, val stale: Boolean)
data class FootballChannelSelection(val channels: List<FootballChannel>?)

private interface ScreenApiService {
    @POST("{endpoint}")
    suspend fun call(
        @Path(value = "endpoint", encoded = true) endpoint: String,
        @Body body: JsonObject
    ): Response<JsonObject>
}

object ScreenApiGateway {
    /**
     * Trimmed and given a trailing slash, since Retrofit rejects a base URL whose path lacks it.
     */
    private val baseUrl = BuildConfig.SCREEN_API_BASE_URL.trim()
        .let { if (it.endsWith('/')) it else "$it/" }

    var enabled: Boolean = BuildConfig.SCREEN_API_BASE_URL.isNotBlank()

    private val service: ScreenApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ScreenApiService::class.java)
    }

    @Volatile private var lastAgenda: FootballAgenda? = null

    /**
     * Null when the server refuses the pair (401 or 403); other failures throw.
     */
    suspend fun authenticate(username: String, password: String): ScreenAuth? {
        val result = try {
            call("auth", JsonObject(), SessionStore.Credentials(username, password))
        } catch (refused: ScreenApiException) {
            if (refused.status == 401 || refused.status == 403) return null
            throw refused
        }
        val user = result.obj("user") ?: result
        return ScreenAuth(
            isTrial = user.string("is_trial"),
            active = user.get("active")?.takeIf { it.isJsonPrimitive }?.let { user.bool("active") },
            canPlay = user.bool("can_play")
        )
    }

    suspend fun homeSections(hub: String? = null): ScreenHomeV8Bundle? {
        val result = call("home", JsonObject().apply { hub?.let { addProperty("hub", it) } })
        val sections = result.array("sections").mapNotNull { element ->
            val section = element.asObjectOrNull() ?: return@mapNotNull null
            ScreenHomeV8Section(
                key = section.string("key") ?: return@mapNotNull null,
                title = section.string("title").orEmpty(),
                items = section.array("items").mapNotNull { it.toContent() },
                hasMore = section.bool("has_more")
            )
        }
        return ScreenHomeV8Bundle(sections)
    }

    suspend fun section(key: String, hub: String? = null, page: Int = 1): ContentPage =
        call("section", JsonObject().apply {
            addProperty("key", key)
            hub?.let { addProperty("hub", it) }
            addProperty("page", page)
        }).toPage(page)

    /**
     * type is "live", "movie" or "series"; categories without an id or a name are dropped.
     */
    suspend fun categories(type: String): List<Category> =
        call("categories", JsonObject().apply { addProperty("type", type) })
            .array("categories").mapNotNull { element ->
                val category = element.asObjectOrNull() ?: return@mapNotNull null
                Category(
                    id = category.int("id") ?: return@mapNotNull null,
                    name = category.string("name") ?: return@mapNotNull null,
                    type = category.string("type")
                )
            }

    suspend fun categoryItems(categoryId: Int, page: Int = 1): ContentPage =
        call("category", JsonObject().apply {
            addProperty("category_id", categoryId)
            addProperty("page", page)
        }).toPage(page)

    suspend fun search(query: String, type: ContentType?, hub: String?, page: Int = 1): ContentPage =
        call("search", JsonObject().apply {
            addProperty("query", query.trim())
            type?.let { addProperty("type", it.apiName()) }
            hub?.let { addProperty("hub", it) }
            addProperty("page", page)
        }).toPage(page)

    /**
     * Every season's episodes in one list, ordered by season and number.
     */
    suspend fun episodes(seriesId: Int): List<Episode> =
        call("episodes", JsonObject().apply { addProperty("series_id", seriesId) })
            .array("episodes").mapNotNull { element ->
                val episode = element.asObjectOrNull() ?: return@mapNotNull null
                Episode(
                    id = episode.int("id") ?: return@mapNotNull null,
                    title = episode.string("title").orEmpty(),
                    season = episode.int("season") ?: 1,
                    number = episode.int("number") ?: 0,
                    url = episode.string("url").orEmpty(),
                    description = episode.string("description"),
                    posterUrl = episode.string("poster"),
                    durationSecs = episode.int("duration_secs")
                )
            }.sortedWith(compareBy({ it.season }, { it.number }))

    /**
     * type is "live", "movie" or "episode". Null when the server does not know the title.
     */
    suspend fun play(type: String, id: Int): PlayToken? {
        val result = try {
            call("play", JsonObject().apply {
                addProperty("type", type)
                addProperty("id", id)
            })
        } catch (missing: ScreenApiException) {
            if (missing.status == 404) return null
            throw missing
        }
        return PlayToken(result.string("url"))
    }

    suspend fun myList(): List<Content> = call("my-list").array("items").mapNotNull { it.toContent() }

    /**
     * Sends only each title's type and id; the server keeps the list in this order.
     */
    suspend fun saveMyList(items: List<Content>): Boolean {
        val list = JsonArray()
        items.forEach { content ->
            list.add(JsonObject().apply {
                addProperty("type", content.type.apiName())
                addProperty("id", content.id)
            })
        }
        return call("my-list/save", JsonObject().apply { add("items", list) }).bool("saved")
    }

    suspend fun requestTitle(title: String, type: String?, note: String?): JsonObject =
        call("requests/create", JsonObject().apply {
            addProperty("title", title.trim())
            type?.let { addProperty("type", it) }
            note?.takeIf { it.isNotBlank() }?.let { addProperty("note", it.trim()) }
        })

    /**
     * Null on any failure, so the request center simply stays hidden.
     */
    suspend fun contentRequestsStatus(): JsonObject? = try {
        call("requests/status")
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        null
    }

    suspend fun playbackDiagnostics(body: JsonObject): JsonObject = call("playback/diagnostics", body.deepCopy())

    fun cachedSportsAgenda(): FootballAgenda? = lastAgenda

    /**
     * When the request fails and an earlier agenda exists, that agenda comes back marked stale.
     */
    suspend fun footballAgenda(): FootballAgenda? {
        val result = try {
            call("football/agenda")
        } catch (failure: IOException) {
            return lastAgenda?.copy(stale = true) ?: throw failure
        }
        val agenda = FootballAgenda(
            enabled = result.bool("enabled"),
            items = result.array("items").mapNotNull { it.toGame() },
            stale = result.bool("stale")
        )
        if (agenda.enabled) lastAgenda = agenda
        return agenda
    }

    /**
     * The server answers with the channels that can show the game, best first.
     */
    suspend fun selectFootballChannel(
        channels: List<FootballChannel>,
        gameId: String
    ): FootballChannelSelection? {
        val ids = JsonArray().apply { channels.forEach { add(it.id) } }
        val result = call("football/channel", JsonObject().apply {
            addProperty("game_id", gameId)
            add("channels", ids)
        })
        return FootballChannelSelection(result.array("channels").mapNotNull { it.toChannel() })
    }

    /**
     * Credentials default to the stored ones; a malformed reply body is an IOException too.
     */
    private suspend fun call(
        endpoint: String,
        body: JsonObject = JsonObject(),
        credentials: SessionStore.Credentials? = SessionStore(ZalrevanApplication.instance).get()
    ): JsonObject {
        credentials?.let {
            body.addProperty("username", it.username)
            body.addProperty("password", it.password)
        }
        val response = try {
            service.call(endpoint, body)
        } catch (malformed: JsonParseException) {
            throw IOException(malformed)
        }
        if (response.isSuccessful) return response.body() ?: JsonObject()
        val raw = response.errorBody()?.string().orEmpty()
        val code = runCatching {
            JsonParser.parseString(raw).asJsonObject.get("error")?.asString
        }.getOrNull().orEmpty().ifBlank { "http_${response.code()}" }
        throw ScreenApiException(response.code(), code)
    }

    private fun ContentType.apiName(): String = when (this) {
        ContentType.MOVIE -> "movie"
        ContentType.SERIES -> "series"
        ContentType.LIVE -> "live"
    }

    private fun JsonObject.toPage(requested: Int) = ContentPage(
        items = array("items").mapNotNull { it.toContent() },
        page = int("page") ?: requested,
        hasMore = bool("has_more")
    )

    /**
     * Every title read here is remembered by ContentRepository, so screens can later resolve a
     * partial card to the full record.
     */
    private fun JsonElement.toContent(): Content? {
        val item = asObjectOrNull() ?: return null
        val type = when (item.string("type")?.lowercase()) {
            "movie", "vod" -> ContentType.MOVIE
            "series" -> ContentType.SERIES
            "live" -> ContentType.LIVE
            else -> return null
        }
        val content = Content(
            id = item.int("id") ?: return null,
            type = type,
            title = item.string("title") ?: return null,
            description = item.string("description"),
            displayYear = item.string("year"),
            rating = item.string("rating"),
            posterUrl = item.string("poster"),
            bannerUrl = item.string("banner"),
            categoryName = item.string("category"),
            tmdbId = item.int("tmdb_id"),
            duration = item.string("duration"),
            videoUrl = item.string("video_url"),
            versions = item.array("versions").mapNotNull { it.toContent() }.takeIf { it.isNotEmpty() }
        )
        return ContentRepository.remember(content)
    }

    private fun JsonElement.toGame(): FootballGame? {
        val game = asObjectOrNull() ?: return null
        return FootballGame(
            id = game.string("id") ?: return null,
            league = game.string("league"),
            home = game.string("home"),
            away = game.string("away"),
            startsAt = game.string("starts_at"),
            status = game.string("status"),
            homeScore = game.int("home_score"),
            awayScore = game.int("away_score"),
            channels = game.array("channels").mapNotNull { it.toChannel() }
        )
    }

    private fun JsonElement.toChannel(): FootballChannel? {
        val channel = asObjectOrNull() ?: return null
        return FootballChannel(
            id = channel.int("id") ?: return null,
            name = channel.string("name"),
            logoUrl = channel.string("logo")
        )
    }

    private fun JsonElement.asObjectOrNull(): JsonObject? = takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.obj(name: String): JsonObject? = get(name)?.asObjectOrNull()

    private fun JsonObject.array(name: String): List<JsonElement> =
        get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.toList().orEmpty()

    private fun JsonObject.string(name: String): String? = runCatching {
        get(name)?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
    }.getOrNull()

    private fun JsonObject.int(name: String): Int? =
        runCatching { get(name)?.takeUnless { it.isJsonNull }?.asInt }.getOrNull()

    /**
     * true, a nonzero number, "true" or "1"; anything else is false.
     */
    private fun JsonObject.bool(name: String): Boolean = runCatching {
        val element = get(name)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return false
        when {
            element.isBoolean -> element.asBoolean
            element.isNumber -> element.asInt != 0
            else -> element.asString.equals("true", ignoreCase = true) || element.asString == "1"
        }
    }.getOrDefault(false)
}

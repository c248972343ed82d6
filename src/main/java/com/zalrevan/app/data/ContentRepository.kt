/*
 * The screens' way into the content server. Instances authenticate the stored streaming
 * credentials once per user and process, and serve categories and the home bundle from caches
 * shared by every instance unless a refresh is forced; the caches are dropped when another user
 * authenticates. The companion remembers every title that the gateway has read, so a partial card
 * can be resolved to the full record.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.util.PerformanceTrace
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

class ContentRepository {
    suspend fun ensureAuthenticated() {
        val username = ApiClient.username
        val password = ApiClient.password
        if (username.isNullOrBlank() || password.isNullOrBlank()) throw IOException("Acesso não configurado.")
        if (authenticatedUser != username) authenticate(username, password)
    }

    /**
     * Throws when the server refuses the pair, so a caller never keeps credentials that cannot
     * sign in.
     */
    suspend fun authenticate(username: String, password: String): ScreenAuth {
        val auth = ScreenApiGateway.authenticate(username, password)
            ?: throw IOException("Usuário ou senha de acesso inválidos.")
        if (authenticatedUser != username) {
            categories.clear()
            homeBundle = null
        }
        authenticatedUser = username
        return auth
    }

    /**
     * An empty reply is returned but not cached, so the next call asks again.
     */
    suspend fun getCategories(type: String, forceRefresh: Boolean): List<Category> {
        if (!forceRefresh) categories[type]?.let { return it }
        return ScreenApiGateway.categories(type).also { if (it.isNotEmpty()) categories[type] = it }
    }

    suspend fun getScreenHomeV8Bundle(forceRefresh: Boolean): ScreenHomeV8Bundle? {
        if (!forceRefresh) homeBundle?.let { return it }
        return ScreenApiGateway.homeSections().also { if (it?.sections?.isNotEmpty() == true) homeBundle = it }
    }

    /**
     * Series have no stream of their own, so they give null; so does any failure.
     */
    suspend fun resolvePlaybackFromServer(content: Content): String? {
        val type = when (content.type) {
            ContentType.LIVE -> "live"
            ContentType.MOVIE -> "movie"
            ContentType.SERIES -> return null
        }
        return try {
            ScreenApiGateway.play(type, content.id)?.url?.takeIf { it.isNotBlank() }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        @Volatile private var authenticatedUser: String? = null
        @Volatile private var homeBundle: ScreenHomeV8Bundle? = null
        private val categories = ConcurrentHashMap<String, List<Category>>()
        /** The titles read so far, by type and id. */
        private val known = HashMap<String, Content>()

        private fun keyOf(content: Content) = "${content.type}:${content.id}"

        internal fun remember(content: Content): Content {
            if (!content.isShowAllCard) synchronized(known) { known[keyOf(content)] = content }
            return content
        }

        /**
         * Cached categories fill the cache of their own type, never replacing fresher ones.
         */
        fun seedCategories(seed: List<Category>) {
            seed.groupBy { it.type ?: "live" }.forEach { (type, list) -> categories.putIfAbsent(type, list) }
        }

        /**
         * The repository runs no background loads of its own, so nothing needs to yield to the
         * home screen; the switch is only traced.
         */
        fun prioritizeHome() {
            PerformanceTrace.event("repository_prioritize_home")
        }

        fun resolveKnownContentIdentity(content: Content): Content {
            if (content.isShowAllCard) return content
            return synchronized(known) { known[keyOf(content)] } ?: content
        }

        fun resolvePlaybackUrl(content: Content): String? =
            (content.videoUrl ?: synchronized(known) { known[keyOf(content)] }?.videoUrl)?.takeIf { it.isNotBlank() }
    }
}

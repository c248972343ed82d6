/*
 * The user's saved titles ("Minha Lista"), kept on the device per streaming username and synced
 * with the content server. Each local change bumps a revision; a sync first sends the local list
 * when it holds unsent changes, then takes the server's list, which replaces the local one only if
 * no change arrived meanwhile. A failed sync keeps the local list and its unsent changes. Syncs
 * run one at a time across every store.
 */
package com.zalrevan.app.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalrevan.app.model.Content
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MyListStore(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("my_list", Context.MODE_PRIVATE)
    private val owner: String get() = SessionStore(appContext).get()?.username.orEmpty()

    fun getAll(): List<Content> = runCatching {
        preferences.getString("items:$owner", null)?.let { Gson().fromJson<List<Content>>(it, listType) }
    }.getOrNull().orEmpty()

    fun contains(content: Content): Boolean = getAll().any { it.sameTitle(content) }

    /**
     * The newest title goes first; a title already saved is left where it is.
     */
    fun add(content: Content) = synchronized(lock) {
        val items = getAll()
        if (items.none { it.sameTitle(content) }) change(listOf(content) + items)
    }

    fun remove(content: Content) = synchronized(lock) {
        val items = getAll()
        if (items.any { it.sameTitle(content) }) change(items.filterNot { it.sameTitle(content) })
    }

    fun requestSync() {
        syncScope.launch { syncNow() }
    }

    suspend fun syncNow(): Boolean = syncMutex.withLock {
        val user = owner
        if (user.isBlank()) return@withLock false
        try {
            val sending = revision(user)
            if (sending != synced(user)) {
                if (!ScreenApiGateway.saveMyList(getAll())) return@withLock false
                preferences.edit().putLong("synced:$user", sending).apply()
            }
            val remote = ScreenApiGateway.myList()
            synchronized(lock) {
                if (revision(user) == synced(user)) write(user, remote)
            }
            true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            false
        }
    }

    private fun change(items: List<Content>) {
        val user = owner
        write(user, items)
        preferences.edit().putLong("revision:$user", revision(user) + 1).apply()
    }

    private fun write(user: String, items: List<Content>) {
        preferences.edit().putString("items:$user", Gson().toJson(items)).apply()
    }

    private fun revision(user: String) = preferences.getLong("revision:$user", 0L)

    private fun synced(user: String) = preferences.getLong("synced:$user", 0L)

    private fun Content.sameTitle(other: Content) = id == other.id && type == other.type

    private companion object {
        val lock = Any()
        val syncMutex = Mutex()
        val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val listType = object : TypeToken<List<Content>>() {}.type
    }
}

/*
 * Keeps the last server-driven home bundle per streaming username in private shared preferences,
 * so the drawer's editorial sections show before the network answers. An unreadable entry reads
 * as null.
 */
package com.zalrevan.app.data

import android.content.Context
import com.google.gson.Gson

class ServerDrivenHomeCacheStore(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences("server_home_cache", Context.MODE_PRIVATE)

    fun get(username: String): ScreenHomeV8Bundle? = runCatching {
        preferences.getString(username, null)?.let { Gson().fromJson(it, ScreenHomeV8Bundle::class.java) }
    }.getOrNull()?.takeIf { it.sections != null }

    fun save(username: String, bundle: ScreenHomeV8Bundle) {
        preferences.edit().putString(username, Gson().toJson(bundle)).apply()
    }
}

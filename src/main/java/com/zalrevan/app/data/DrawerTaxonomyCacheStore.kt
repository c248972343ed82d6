/*
 * Keeps the drawer's last category list per streaming username in private shared preferences, so
 * the drawer can show it before the network answers. An unreadable entry reads as empty.
 */
package com.zalrevan.app.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalrevan.app.model.Category

class DrawerTaxonomyCacheStore(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences("drawer_taxonomy_cache", Context.MODE_PRIVATE)
    private val listType = object : TypeToken<List<Category>>() {}.type

    fun get(username: String): List<Category> = runCatching {
        preferences.getString(username, null)?.let { Gson().fromJson<List<Category>>(it, listType) }
    }.getOrNull().orEmpty()

    fun save(username: String, categories: List<Category>) {
        preferences.edit().putString(username, Gson().toJson(categories)).apply()
    }
}

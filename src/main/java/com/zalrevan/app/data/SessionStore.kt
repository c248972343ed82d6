/*
 * Keeps the streaming (IPTV) username and password in private shared preferences, apart from the
 * customer session. save refuses blank values and reports whether the commit succeeded; get
 * returns null unless both values are stored.
 */
package com.zalrevan.app.data

import android.content.Context

class SessionStore(context: Context) {
    class Credentials(val username: String, val password: String)

    private val preferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun save(username: String, password: String): Boolean {
        if (username.isBlank() || password.isBlank()) return false
        return preferences.edit()
            .putString(KEY_USERNAME, username.trim())
            .putString(KEY_PASSWORD, password)
            .commit()
    }

    fun get(): Credentials? {
        val username = preferences.getString(KEY_USERNAME, null)
        val password = preferences.getString(KEY_PASSWORD, null)
        if (username.isNullOrBlank() || password.isNullOrBlank()) return null
        return Credentials(username, password)
    }

    fun clear() {
        preferences.edit().clear().commit()
    }

    private companion object {
        const val PREFERENCES_NAME = "streaming_session"
        const val KEY_USERNAME = "username"
        const val KEY_PASSWORD = "password"
    }
}

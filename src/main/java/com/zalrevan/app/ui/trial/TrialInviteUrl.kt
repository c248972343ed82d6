/*
 * Brands a trial-challenge invite link with the app that shares it, so the invite page opens with
 * this app's name. Returns null (keep the original) for a link that is not http(s) or already
 * branded.
 */
package com.zalrevan.app.ui.trial

import android.net.Uri
import com.zalrevan.app.BuildConfig

object TrialInviteUrl {
    fun branded(url: String?): String? {
        val uri = url?.trim()?.takeIf { it.isNotEmpty() }?.let(Uri::parse) ?: return null
        if (uri.scheme !in listOf("http", "https") || uri.host.isNullOrBlank()) return null
        if (uri.getQueryParameter("app") != null) return null
        return uri.buildUpon().appendQueryParameter("app", BuildConfig.APPLICATION_ID).build().toString()
    }
}

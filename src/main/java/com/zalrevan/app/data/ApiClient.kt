/*
 * The stored streaming credentials, read on every access from SessionStore through the
 * application instance, so a save or clear is seen at once; and the one HTTP client used to fetch
 * media (probing sources and relaying them to a TV).
 */
package com.zalrevan.app.data

import com.zalrevan.app.ZalrevanApplication
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object ApiClient {
    val username: String?
        get() = SessionStore(ZalrevanApplication.instance).get()?.username

    val password: String?
        get() = SessionStore(ZalrevanApplication.instance).get()?.password

    /**
     * Media responses can stream for a long time, so only connecting is bounded; redirects are
     * followed because media hosts often redirect to a CDN.
     */
    val mediaHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }
}

/*
 * Stand-in for the Google Cast SDK (play-services-cast-framework is not served by the package registry):
 * the shared context, its session manager and the Cast session. Starting a session connects to one plain
 * stand-in device (a RemoteMediaClient that accepts every load); ending it stops that device.
 */
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.Intent
import com.google.android.gms.cast.framework.media.RemoteMediaClient

class CastContext private constructor() {
    val sessionManager = SessionManager()

    companion object {
        private val shared = CastContext()

        @JvmStatic
        fun getSharedInstance(context: Context): CastContext = shared
    }
}

class SessionManager {
    var currentCastSession: CastSession? = null
        private set

    fun startSession(intent: Intent) {
        if (currentCastSession == null) currentCastSession = CastSession(RemoteMediaClient())
    }

    fun endCurrentSession(stopCasting: Boolean) {
        val session = currentCastSession ?: return
        currentCastSession = null
        if (stopCasting) session.remoteMediaClient?.stop()
    }
}

class CastSession(val remoteMediaClient: RemoteMediaClient?)

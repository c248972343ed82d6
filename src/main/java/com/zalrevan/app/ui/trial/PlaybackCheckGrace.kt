/*
 * Holds a short grace window for one identity after a playback check passes: granted opens it,
 * permits checks identity and time, and denied clears it.
 */
package com.zalrevan.app.ui.trial

class PlaybackCheckGrace {
    private var identity: String? = null
    private var until = 0L

    fun granted(key: String, now: Long, remainingMs: Long? = null) {
        identity = key
        // With remainingMs 20_000, until is now+20_000; with null it is now+90_000; a negative
        // value becomes 0, so permits fails at once.
        val grace = remainingMs?.coerceAtLeast(0L) ?: GRACE_MS
        until = now + minOf(GRACE_MS, grace)
    }

    fun permits(key: String, now: Long): Boolean =
        identity == key && now < until

    fun denied() {
        identity = null
        until = 0L
    }

    private companion object {
        const val GRACE_MS = 90_000L
    }
}

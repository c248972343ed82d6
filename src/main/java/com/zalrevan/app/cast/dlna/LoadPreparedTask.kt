/*
 * Bundles every argument for one DLNA load and forwards them to the session's loadInternal in a
 * single call. The shared uriApplied holder is wrapped in a callback, so the caller's flag can
 * change while the load runs.
 */
package com.zalrevan.app.cast.dlna

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class LoadPreparedTask(
    private val session: DlnaSession,
    private val device: DlnaDevice,
    private val url: String,
    private val title: String,
    private val mimeType: String,
    private val isLive: Boolean,
    private val startPositionMs: Long,
    private val autoplay: Boolean,
    private val resource: DlnaResourceInfo,
    private val uriApplied: Ref.BooleanRef
) {
    /**
     * The result is whatever loadInternal returns. Every UriAppliedFlag built here writes to the
     * same Ref, so the caller sees the change.
     */
    suspend operator fun invoke(scope: CoroutineScope) = session.loadInternal(
        device,
        url,
        title,
        mimeType,
        isLive,
        startPositionMs,
        autoplay,
        resource,
        UriAppliedFlag(uriApplied)
    )
}

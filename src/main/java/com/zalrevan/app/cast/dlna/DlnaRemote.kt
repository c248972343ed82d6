/*
 * Describes control of a DLNA renderer as suspend calls on a DlnaDevice: loading media with a
 * start position and autoplay flag, then play, pause, seek, stop and status polling.
 */
package com.zalrevan.app.cast.dlna

interface DlnaRemote {
    suspend fun load(
        device: DlnaDevice,
        url: String,
        title: String,
        mimeType: String,
        isLive: Boolean,
        startPositionMs: Long = 0L,
        autoplay: Boolean = true
    ): DlnaLoadResult

    /**
     * By default the resource information is ignored and the call goes to load, so an
     * implementation only needs to override this when it uses byte-seek or size data.
     */
    suspend fun loadPrepared(
        device: DlnaDevice,
        url: String,
        title: String,
        mimeType: String,
        isLive: Boolean,
        startPositionMs: Long,
        autoplay: Boolean,
        resource: DlnaResourceInfo
    ): DlnaLoadResult =
        load(device, url, title, mimeType, isLive, startPositionMs, autoplay)

    suspend fun play(device: DlnaDevice)
    suspend fun pause(device: DlnaDevice)
    suspend fun seek(device: DlnaDevice, positionMs: Long)
    suspend fun stop(device: DlnaDevice)
    suspend fun getStatus(device: DlnaDevice): DlnaStatus
}

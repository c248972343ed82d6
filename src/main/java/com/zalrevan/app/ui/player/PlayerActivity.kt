/*
 * Plays one title: the URL from extra_video_url in a Media3 ExoPlayer, from extra_start_position. While
 * the activity lives it re-checks the playback entitlement and follows the TV controller's state. A
 * playback error sends a diagnostics body to the screen API, whose compatible URL may replace the stream
 * once. A film's versions (the "movie_versions" extra) switch locally, on a Cast session or on a DLNA TV,
 * and the playing media can be sent to either device and brought back to the phone. While it plays
 * there, the remote panel takes the place of the local controls, with the TV's time bar.
 */
package com.zalrevan.app.ui.player

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TimeBar
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.zalrevan.app.R
import com.zalrevan.app.cast.TvMedia
import com.zalrevan.app.cast.TvPlaybackController
import com.zalrevan.app.cast.TvPlaybackState
import com.zalrevan.app.cast.dlna.DlnaClient
import com.zalrevan.app.cast.dlna.DlnaDevice
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.util.PerformanceTrace
import com.zalrevan.app.util.TvActivity
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Plays a video locally with ExoPlayer and hands it to a Cast session or a DLNA TV, keeping one
 * shared record of what is playing. currentVideoUrl, currentVersionId, title and startPositionMs
 * form that record: each version switch or device handoff writes them first, and setupPlayer then
 * rebuilds local playback from them. The single ExoPlayer is created lazily by setupPlayer and
 * released only through playbackSession. castSession and tvPlayback.state decide whether the
 * remote panel replaces the local controls. Several coroutines that resume after network or device
 * work check isUiAlive before touching views.
 */
class PlayerActivity : TvActivity() {
    /**
     * Null until setupPlayer first runs, and again after terminatePlayback; one instance is reused
     * across URL changes.
     */
    var player: ExoPlayer? = null
    /**
     * Non-null only while this screen has handed playback to Cast; while it is set,
     * updateDirectTvUi leaves the panel alone.
     */
    var castSession: CastSession? = null
    lateinit var tvPlayback: TvPlaybackController
    val playbackSession = LocalPlaybackSession()
    /**
     * Position in ms that the next setupPlayer starts from. Negative extras are clamped to 0, and
     * each handoff rewrites it before local playback is rebuilt.
     */
    var startPositionMs = 0L
    /**
     * The URL the phone would play. handlePlaybackError compares it with the URL it captured to
     * tell whether a later switch made an error stale.
     */
    var currentVideoUrl: String? = null
    val compatibilityRetries = mutableSetOf<String>()
    /**
     * A TV choice that waits while the current TV is let go. selectTv writes it together with
     * startPositionMs.
     */
    var pendingTvSelectionUrl: String? = null
    var pendingTvSelectionDevice: DlnaDevice? = null
    private var versions: List<Content> = emptyList()
    /**
     * -1 when the intent has no extra_content_id; tvMedia then sends no source id, because only
     * non-negative ids are passed on.
     */
    internal var currentVersionId = -1
    private var title = ""
    private var contentType = ContentType.MOVIE
    /**
     * Tap time from the previous screen, where 0 means no trace. The listener clears it after the
     * first ready state, so player_first_frame is marked at most once per launch.
     */
    private var clickStartedAt = 0L
    /**
     * Defaults to clickStartedAt, so resolved_ms reads 0 when the caller gave no resolution time.
     */
    private var urlResolvedAt = 0L
    private lateinit var playerView: PlayerView
    private lateinit var titleView: TextView
    private lateinit var remotePanel: View
    private lateinit var remoteStatus: TextView
    private lateinit var remotePlayPause: Button
    private lateinit var remoteProgress: View
    private lateinit var remoteTimeBar: DefaultTimeBar
    private lateinit var remoteTime: TextView

    private val isLive get() = contentType == ContentType.LIVE

    /**
     * Added to the player in setupPlayer and removed in terminatePlayback. STATE_ENDED closes the
     * screen for films and episodes, but never for a live stream.
     */
    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_READY && clickStartedAt > 0L) {
                PerformanceTrace.mark("player_first_frame", clickStartedAt,
                    "type=${contentType.name} resolved_ms=${urlResolvedAt - clickStartedAt}")
                clickStartedAt = 0L
            }
            if (playbackState == Player.STATE_ENDED && !isLive) finish()
        }

        override fun onPlayerError(error: PlaybackException) = handlePlaybackError(error)
    }

    /** The local playback session: terminatePlayback releases the player for good. */
    inner class LocalPlaybackSession {
        /**
         * Nulls player and detaches the view before releasing, so later calls such as onStop or
         * localPosition see no player rather than a released one. A second call returns at once.
         */
        fun terminatePlayback() {
            val local = player ?: return
            player = null
            playerView.player = null
            local.removeListener(listener)
            local.release()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.player_screen)
        playerView = findViewById(R.id.playerView)
        titleView = findViewById(R.id.playerTitle)
        remotePanel = findViewById(R.id.playerRemotePanel)
        remoteStatus = findViewById(R.id.playerRemoteStatus)
        remotePlayPause = findViewById(R.id.playerRemotePlayPause)
        remoteProgress = findViewById(R.id.playerRemoteProgress)
        remoteTimeBar = findViewById(R.id.playerRemoteTimeBar)
        remoteTime = findViewById(R.id.playerRemoteTime)
        // Built before the blank-URL check, so tvPlayback is already assigned if the screen
        // finishes early below.
        tvPlayback = TvPlaybackController(DlnaClient(this), lifecycleScope)

        val url = intent.getStringExtra("extra_video_url").orEmpty()
        // extra_title wins, with extra_content_title as the fallback; if both are missing the
        // title is empty.
        title = intent.getStringExtra("extra_title") ?: intent.getStringExtra("extra_content_title").orEmpty()
        titleView.text = title
        // Matches the enum name exactly. An unknown or missing type plays as a movie, so reaching
        // the end finishes the screen.
        contentType = ContentType.values().firstOrNull { it.name == intent.getStringExtra("extra_content_type") }
            ?: ContentType.MOVIE
        currentVersionId = intent.getIntExtra("extra_content_id", -1)
        startPositionMs = intent.getLongExtra("extra_start_position", 0L).coerceAtLeast(0L)
        clickStartedAt = intent.getLongExtra("extra_click_started_at", 0L)
        urlResolvedAt = intent.getLongExtra("extra_url_resolved_at", clickStartedAt)
        // Malformed or missing JSON gives an empty list. The versions button shows only when at
        // least two versions parse.
        versions = runCatching {
            Gson().fromJson<List<Content>>(intent.getStringExtra("movie_versions"),
                object : TypeToken<List<Content>>() {}.type)
        }.getOrNull().orEmpty()
        findViewById<View>(R.id.playerVersions).apply {
            isVisible = versions.size > 1
            setOnClickListener { chooseVersion() }
        }
        findViewById<View>(R.id.playerCast).setOnClickListener { toggleCast() }
        findViewById<View>(R.id.playerTv).setOnClickListener { chooseTv() }
        remotePlayPause.setOnClickListener {
            // Follows the TV's last reported playing flag, not the phone player's.
            if (tvPlayback.state.value.playing) tvPlayback.pause() else tvPlayback.play()
        }
        findViewById<View>(R.id.playerRemoteReturn).setOnClickListener {
            // Ends Cast when a Cast session is held; otherwise it asks the TV controller to hand
            // playback back.
            if (castSession != null) stopCast() else tvPlayback.returnToPhone()
        }
        remoteTimeBar.addListener(object : TimeBar.OnScrubListener {
            override fun onScrubStart(timeBar: TimeBar, position: Long) = Unit
            override fun onScrubMove(timeBar: TimeBar, position: Long) = Unit
            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                // Only a finished, uncancelled scrub seeks the TV; moves during the drag send
                // nothing.
                if (!canceled) tvPlayback.seek(position)
            }
        })

        // A blank URL ends the screen before any player or background coroutine starts.
        if (url.isBlank()) {
            Toast.makeText(this, R.string.player_missing_url, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        setupPlayer(url)
        lifecycleScope.launch { pollPlaybackEntitlement() }
        lifecycleScope.launch { observeDirectTvState() }
        lifecycleScope.launch { observeTvPlaybackCompletion() }
    }

    override fun onStop() {
        // Pauses but keeps the player, so coming back resumes at the same spot; release happens
        // only in onDestroy.
        super.onStop()
        player?.pause()
    }

    override fun onDestroy() {
        // Local playback is released on every destroy, including a configuration change. The block
        // below runs only when isFinishing is true.
        playbackSession.terminatePlayback()
        // Leaving the player ends what it sent to a TV or a Cast device.
        if (isFinishing) {
            if (::tvPlayback.isInitialized) tvPlayback.close()
            if (castSession != null) CastContext.getSharedInstance(this).sessionManager.endCurrentSession(true)
        }
        super.onDestroy()
    }

    /**
     * Coroutines that resume after a network or device call check this before showing toasts or
     * dialogs.
     */
    fun isUiAlive(): Boolean = !isFinishing && !isDestroyed

    fun isAnyRemotePlayback(): Boolean =
        castSession != null || tvPlayback.state.value.let { it.active || it.connecting }

    /** Plays url on the phone from startPositionMs (live streams start at their live edge). */
    fun setupPlayer(url: String) {
        currentVideoUrl = url
        // Reuses the existing player when there is one, so the listener is added only once.
        // forceReload still replaces its media item.
        val local = player ?: ExoPlayer.Builder(this).build().also {
            it.addListener(listener)
            player = it
            playerView.player = it
        }
        prepareActiveCandidate(local, forceReload = true)
    }

    fun prepareActiveCandidate(local: ExoPlayer, forceReload: Boolean = false) {
        val url = currentVideoUrl ?: return
        // Without forceReload, a player that already holds this URL and is not idle only gets
        // playWhenReady. That avoids reloading from startPositionMs on a resume.
        if (forceReload || local.playbackState == Player.STATE_IDLE ||
            local.currentMediaItem?.localConfiguration?.uri?.toString() != url
        ) {
            val item = MediaItem.fromUri(url)
            // A zero start also uses the default position. For example, startPositionMs 90000
            // seeks a film to 1:30, but a channel ignores it.
            if (startPositionMs > 0L && !isLive) local.setMediaItem(item, startPositionMs) else local.setMediaItem(item)
            local.prepare()
        }
        // Sits outside the if, so every call ends with playback requested even when nothing was
        // reloaded.
        local.playWhenReady = true
    }

    internal fun handlePlaybackError(error: PlaybackException) {
        // The URL is captured at error time. A code such as 2000 lies outside 3000..4999 and keeps
        // compatible true, while 4001 makes it false.
        val observed = currentVideoUrl ?: return
        // Parsing and decoding errors (3xxx, 4xxx) mean this device cannot play the stream as it is.
        val compatible = error.errorCode !in 3000..4999
        val kind = when (contentType) {
            ContentType.LIVE -> "live"
            ContentType.SERIES -> "episode"
            ContentType.MOVIE -> "movie"
        }
        // Body for the diagnostics request. content_id goes out as -1 when the launch gave no id.
        val body = JsonObject().apply {
            addProperty("event", "error")
            addProperty("kind", kind)
            addProperty("content_id", currentVersionId)
            addProperty("url", observed)
            addProperty("error_code", error.errorCodeName)
            addProperty("compatible", compatible)
        }
        lifecycleScope.launch {
            checkCompatibleFallback("error", compatible, observed, kind, body)
            // The toast shows only if currentVideoUrl is still the failed URL, so a stream
            // replaced in the meantime stays quiet.
            if (currentVideoUrl == observed && isUiAlive()) showTvMessage(getString(R.string.player_error))
        }
    }

    suspend fun requestCompatibility(body: JsonObject): JsonObject? = fetchPlaybackDiagnostics(body)

    fun showTvMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun dialog() = MaterialAlertDialogBuilder(this, R.style.Player_Dialog)

    /** The remote panel takes the place of the local controls while a TV or a Cast device plays. */
    private fun showRemotePanel(visible: Boolean) {
        remotePanel.isVisible = visible
        // Turns off the PlayerView controller so the local controls cannot appear over the remote
        // panel.
        playerView.useController = !visible
    }

    /**
     * Formats milliseconds as Media3 time text; for example, 83000 gives "1:23". A fresh builder
     * on each call keeps the calls independent.
     */
    private fun clock(ms: Long) = StringBuilder().let { Util.getStringForTime(it, Formatter(it, Locale.getDefault()), ms) }

    /**
     * Falls back to startPositionMs when there is no player, and clamps negative positions to 0.
     */
    private fun localPosition() = player?.currentPosition?.coerceAtLeast(0L) ?: startPositionMs

    /**
     * Drops the query string and takes the last extension. For example, "a/index.m3u8?t=1" gives
     * "m3u8" and the HLS type; no extension gives "".
     */
    private fun mimeFor(url: String) = when (url.substringBefore('?').substringAfterLast('.', "").lowercase()) {
        "m3u8" -> "application/x-mpegURL"
        "mpd" -> "application/dash+xml"
        "mp4" -> "video/mp4"
        "ts" -> "video/mp2t"
        else -> ""
    }

    /**
     * Duration is sent only when the local player knows a positive one, otherwise 0. A negative
     * source id goes out as null.
     */
    private fun tvMedia(url: String, positionMs: Long, autoplay: Boolean, sourceId: Int = currentVersionId) =
        TvMedia(url, title, mimeFor(url), isLive, positionMs,
            player?.duration?.takeIf { it > 0L } ?: 0L, autoplay, sourceId.takeIf { it >= 0 })

    // ---- Film versions ----

    private fun chooseVersion() {
        // The current version gets a check mark. The dialog index maps back to versions by
        // position.
        val labels = versions.map { if (it.id == currentVersionId) "✓ ${it.title}" else it.title }
        dialog().setTitle(R.string.player_choose_version)
            .setItems(labels.toTypedArray()) { _, index -> switchVersion(versions[index]) }
            .show()
    }

    internal fun switchVersion(chosen: Content) {
        // Picking the version already playing does nothing.
        if (chosen.id == currentVersionId) return
        lifecycleScope.launch {
            // A blank videoUrl makes the screen API fetch a movie URL. Cancellation is rethrown so
            // leaving the screen stops the work, while any other failure becomes null.
            val url = try {
                chosen.videoUrl?.takeIf { it.isNotBlank() } ?: ScreenApiGateway.play("movie", chosen.id)?.url
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            }
            if (!isUiAlive()) return@launch
            if (url.isNullOrBlank()) return@launch showTvMessage(getString(R.string.player_version_failed))
            val session = castSession
            val tv = tvPlayback.state.value
            // Cast takes priority over a TV, and the phone is used only when neither is active.
            when {
                session != null -> switchCastVersion(session, chosen, url)
                // The TV keeps its current position and play state for the new URL.
                tv.active -> tvPlayback.switchMedia(tvMedia(url, tv.positionMs, tv.playing, chosen.id),
                    MovieVersionCallback(this@PlayerActivity, chosen, url))
                else -> {
                    // Reads the position before setupPlayer reloads, so the new version starts
                    // where the old one stopped.
                    startPositionMs = localPosition()
                    commitRemoteVersion(chosen.id, url, startPositionMs)
                    setupPlayer(url)
                }
            }
        }
    }

    /**
     * Records the Cast media, position and play state before loading, so a failed load can try to
     * put the old media back at the same point. Shared state changes only when the new load
     * succeeds.
     */
    private suspend fun switchCastVersion(session: CastSession, chosen: Content, url: String) {
        val remote = session.remoteMediaClient ?: return
        val previous = remote.mediaInfo
        val position = remote.approximateStreamPosition
        val playing = remote.isPlaying
        if (awaitCastLoad(castInfo(url), position, playing, session, remote)) {
            commitRemoteVersion(chosen.id, url, position)
            return
        }
        val restored = previous != null && restoreCastVersion(session, previous, position, playing, remote)
        showTvMessage(getString(if (restored) R.string.player_version_restored else R.string.player_version_lost))
    }

    /** Records the version now playing on a remote device, so the phone resumes that one. */
    fun commitRemoteVersion(id: Int, url: String, positionMs: Long) {
        currentVersionId = id
        currentVideoUrl = url
        startPositionMs = positionMs
        // An id not found in versions keeps the old title.
        versions.firstOrNull { it.id == id }?.let {
            title = it.title
            titleView.text = title
        }
    }

    // ---- Cast ----

    private fun castInfo(url: String) = MediaInfo.Builder(url)
        .setContentType(mimeFor(url).ifBlank { "video/mp4" })
        .setStreamType(if (isLive) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
        .build()

    private fun toggleCast() {
        // Acts as a toggle: a held session is stopped. A busy DLNA TV blocks starting Cast.
        if (castSession != null) return stopCast()
        if (isAnyRemotePlayback()) return showTvMessage(getString(R.string.player_remote_busy))
        val url = currentVideoUrl ?: return
        val manager = CastContext.getSharedInstance(this).sessionManager
        manager.startSession(intent)
        // Uses the session current right after startSession. With no session or media client, the
        // method stops with a message before any local state changes.
        val session = manager.currentCastSession
        val remote = session?.remoteMediaClient ?: return showTvMessage(getString(R.string.player_cast_unavailable))
        castSession = session
        val position = localPosition()
        player?.pause()
        showRemotePanel(true)
        // Cast gets only a status line: play/pause and the time bar stay hidden.
        remotePlayPause.isVisible = false
        remoteProgress.isVisible = false
        remoteStatus.setText(R.string.player_cast_playing)
        lifecycleScope.launch {
            if (awaitCastLoad(castInfo(url), position, true, session, remote)) return@launch
            // Undoes the handoff only if castSession is still this session, so a stop or a newer
            // session made meanwhile is left alone. The failure message shows either way.
            if (castSession === session) {
                castSession = null
                manager.endCurrentSession(true)
                showRemotePanel(false)
                player?.play()
            }
            showTvMessage(getString(R.string.player_cast_failed))
        }
    }

    private fun stopCast() {
        val session = castSession ?: return
        // Takes the Cast position before ending the session, then rebuilds local playback from it.
        // Without a media client, the earlier startPositionMs is kept.
        startPositionMs = session.remoteMediaClient?.approximateStreamPosition ?: startPositionMs
        castSession = null
        CastContext.getSharedInstance(this).sessionManager.endCurrentSession(true)
        showRemotePanel(false)
        currentVideoUrl?.let(::setupPlayer)
    }

    // ---- DLNA TV ----

    private fun chooseTv() {
        // Cast and DLNA are exclusive, so no TV can be picked while Cast holds the media.
        if (castSession != null) return showTvMessage(getString(R.string.player_remote_busy))
        showTvMessage(getString(R.string.player_tv_searching))
        lifecycleScope.launch {
            val devices = try {
                tvPlayback.discover()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The exception's own message is shown when it has one.
                return@launch showTvMessage(error.message ?: getString(R.string.player_tv_none))
            }
            if (!isUiAlive()) return@launch
            if (devices.isEmpty()) return@launch showTvMessage(getString(R.string.player_tv_none))
            dialog().setTitle(R.string.player_tv_choose)
                .setItems(devices.map { it.friendlyName }.toTypedArray()) { _, index -> selectTv(devices[index]) }
                .show()
        }
    }

    private fun selectTv(device: DlnaDevice) {
        // A busy TV is released first, and the new device gets that TV's position rather than the
        // paused phone's.
        val state = tvPlayback.state.value
        if (state.active || state.connecting) {
            // The disconnect's idle state settles the selection in observeDirectTvState.
            startPositionMs = state.positionMs
            pendingTvSelectionUrl = currentVideoUrl
            pendingTvSelectionDevice = device
            tvPlayback.disconnect({}, {})
        } else {
            startPositionMs = localPosition()
            connectDirectTv(device, startPositionMs)
        }
    }

    fun connectDirectTv(device: DlnaDevice, startPositionMs: Long, autoplay: Boolean = true) {
        val url = currentVideoUrl ?: return
        // The parameter shadows the field. The phone player is paused, not released, so it can
        // resume later.
        player?.pause()
        tvPlayback.connect(device, tvMedia(url, startPositionMs, autoplay))
    }

    /**
     * Takes the TV's media as the phone's current one; a null sourceId keeps the current version
     * id.
     */
    fun adoptTvMediaIdentity(media: TvMedia) {
        currentVideoUrl = media.url
        media.sourceId?.let { currentVersionId = it }
        title = media.title
        titleView.text = title
    }

    fun resumeFromDirectTv(state: TvPlaybackState) {
        startPositionMs = state.positionMs
        val url = currentVideoUrl ?: return
        setupPlayer(url)
        // Set after setupPlayer, which requests play, so a paused TV hands back a paused phone.
        player?.playWhenReady = state.playing
    }

    fun handleDirectEpisodeCompletion(state: TvPlaybackState) {
        // Does nothing unless the state reports completion and the screen is not already
        // finishing.
        if (!state.completed || isFinishing) return
        showTvMessage(getString(R.string.player_tv_completed))
        tvPlayback.disconnect({}, {})
        finish()
    }

    fun updateDirectTvUi(state: TvPlaybackState) {
        // Cast owns the panel while a session is held.
        if (castSession != null) return
        showRemotePanel(state.connecting || state.active)
        // When the TV is neither connecting nor active, the panel hides and nothing else is
        // updated.
        if (!remotePanel.isVisible) return
        val name = state.device?.friendlyName ?: getString(R.string.player_tv)
        remoteStatus.text = getString(
            when {
                // Order of priority: connecting, then not responding, then playing. For example,
                // an active TV with responding false reads as not responding.
                state.connecting -> R.string.player_tv_connecting
                !state.responding -> R.string.player_tv_not_responding
                else -> R.string.player_tv_playing
            }, name
        )
        remotePlayPause.isVisible = true
        // Disabled while a TV command is in flight, so taps cannot stack commands.
        remotePlayPause.isEnabled = state.active && !state.commandBusy
        remotePlayPause.setText(if (state.playing) R.string.player_pause else R.string.player_play)
        // The TV's position and duration; only a TV that can seek moves with the bar.
        remoteProgress.isVisible = state.durationMs > 0
        remoteTimeBar.setDuration(state.durationMs)
        remoteTimeBar.setPosition(state.positionMs)
        remoteTimeBar.isEnabled = state.active && state.seekSupported && !state.commandBusy
        // For example, 83000 and 5400000 ms read "1:23 · 1:30:00".
        remoteTime.text = "${clock(state.positionMs)} · ${clock(state.durationMs)}"
    }
}

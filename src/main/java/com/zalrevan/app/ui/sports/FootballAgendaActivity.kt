/*
 * Shows a football match agenda in a SportsCenterView, filling it from the cached agenda first and
 * then from ScreenApiGateway, and reloading silently every 30 seconds while the screen is resumed.
 * Two flags gate the coroutines. A load never starts while another load or a channel opening is
 * running, and only one opening runs at a time. Choosing a game asks the gateway to select
 * channels, takes the first one that gives a playable URL and hands it to PlayerActivity. The
 * details action opens FootballDetailsActivity with the game serialized to JSON by Gson.
 */
package com.zalrevan.app.ui.sports

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.zalrevan.app.data.FootballChannel
import com.zalrevan.app.data.FootballGame
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.ui.player.PlayerActivity
import com.zalrevan.app.util.TvActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class FootballAgendaActivity : TvActivity() {
    private lateinit var agenda: SportsCenterView
    private var loading = false
    private var opening = false
    private val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * Each run reposts itself, so one post keeps a 30-second cycle going until onPause removes it.
     */
    private val refreshTick = object : Runnable {
        override fun run() {
            load(silent = true)
            refreshHandler.postDelayed(this, 30_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        agenda = SportsCenterView(this)
        agenda.setSelectedLeague(savedInstanceState?.getString("league") ?: "Todos")
        agenda.setOnBack { finish() }
        agenda.setOnRefresh { load() }
        agenda.setOnDetails { game ->
            startActivity(
                Intent(this, FootballDetailsActivity::class.java).putExtra(
                    "game",
                    Gson().toJson(game),
                ),
            )
        }
        agenda.setOnChooseGame { game -> play(game.channels.orEmpty(), game.id) }
        setContentView(agenda)
        // The cached agenda is rendered with the stale flag set, so the screen has content while
        // the network load runs.
        ScreenApiGateway.cachedSportsAgenda()?.let { agenda.render(it.items.orEmpty(), true) }
        load()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("league", agenda.selectedLeague)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // onResume follows onCreate, so this call usually returns at once because the load started
        // in onCreate has not finished yet.
        if (::agenda.isInitialized) {
            load()
        }
        // Removing before posting keeps a single tick queued even when onResume runs many times.
        refreshHandler.removeCallbacks(refreshTick)
        refreshHandler.postDelayed(refreshTick, 30_000)
    }

    override fun onPause() {
        refreshHandler.removeCallbacks(refreshTick)
        super.onPause()
    }

    override fun onDestroy() {
        if (::agenda.isInitialized) {
            agenda.dispose()
        }
        super.onDestroy()
    }

    /**
     * A silent load leaves the spinner alone and, on failure, only marks the shown agenda stale
     * instead of replacing it with the unavailable state.
     */
    private fun load(silent: Boolean = false) {
        if (loading || opening) return
        loading = true
        if (!silent) {
            agenda.loading(true)
        }
        lifecycleScope.launch {
            try {
                val data = ScreenApiGateway.footballAgenda()
                if (data == null || !data.enabled) {
                    if (silent) {
                        agenda.stale()
                    } else {
                        agenda.unavailable()
                    }
                } else {
                    agenda.render(data.items.orEmpty(), data.stale)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (silent) {
                    agenda.stale()
                } else {
                    agenda.unavailable()
                }
            } finally {
                // This runs in finally so that an exception cannot leave the flag set and block
                // every later load.
                loading = false
                if (!silent) {
                    agenda.loading(false)
                }
            }
        }
    }

    private fun play(channels: List<FootballChannel>, gameId: String) {
        // load() also returns while opening is set, so a timer refresh cannot hide this spinner
        // during the channel lookup.
        if (opening) return
        opening = true
        agenda.loading(true)
        lifecycleScope.launch {
            try {
                val selection = ScreenApiGateway.selectFootballChannel(channels, gameId)
                // Try each selected channel until one yields a playable URL.
                val resolved = selection?.channels.orEmpty().firstNotNullOfOrNull { channel ->
                    val playback = ScreenApiGateway.play("live", channel.id)
                    playback?.url?.takeIf { it.isNotBlank() }?.let { channel to it }
                }
                // The value is null when there is no selection, when the selection is empty, or
                // when every channel returns a null or blank URL.
                if (resolved == null) {
                    Toast.makeText(
                        this@FootballAgendaActivity,
                        "Transmissão desta partida ainda não confirmada. Tente novamente mais tarde.",
                        Toast.LENGTH_LONG,
                    ).show()
                    return@launch
                }
                val (channel, url) = resolved
                startActivity(
                    Intent(this@FootballAgendaActivity, PlayerActivity::class.java)
                        .putExtra("extra_video_url", url)
                        .putExtra("extra_title", channel.name)
                        .putExtra("extra_content_id", channel.id)
                        .putExtra("extra_content_type", "LIVE")
                        .putExtra("extra_content_title", channel.name),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                Toast.makeText(
                    this@FootballAgendaActivity,
                    "Não foi possível abrir o canal. Tente novamente.",
                    Toast.LENGTH_LONG,
                ).show()
            } finally {
                // This runs in finally, so the early return and the error path both clear the flag
                // and the spinner.
                opening = false
                agenda.loading(false)
            }
        }
    }
}

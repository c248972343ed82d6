/*
 * Shows one game of the football agenda: league, teams and score, kick-off, status and the
 * channels that carry it. The game comes from the "game" extra, the Gson JSON that
 * FootballAgendaActivity writes; a missing or unreadable extra shows a short message instead.
 * The screen is built in code and only offers going back.
 */
package com.zalrevan.app.ui.sports

import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.gson.Gson
import com.zalrevan.app.data.FootballGame
import com.zalrevan.app.util.TvActivity

class FootballDetailsActivity : TvActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (24 * density).toInt()
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(0xFF0B0D12.toInt())
        }
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(content) })
        content.addView(Button(this).apply { text = "Voltar"; isAllCaps = false; setOnClickListener { finish() } })

        val game = runCatching { Gson().fromJson(intent.getStringExtra("game"), FootballGame::class.java) }.getOrNull()
        if (game == null) {
            addText(content, "Não foi possível abrir os detalhes deste jogo.", 18f)
            return
        }
        game.league?.takeIf(String::isNotBlank)?.let { addText(content, it, 16f, 0xFFFFC400.toInt()) }
        addText(content, FootballText.matchup(game), 26f)
        FootballText.kickoff(game.startsAt)?.let { addText(content, "Início: $it", 18f) }
        FootballText.status(game.status)?.let { addText(content, "Situação: $it", 18f) }
        addText(content, "Onde assistir", 20f)
        val channels = game.channels.orEmpty().mapNotNull { it.name?.takeIf(String::isNotBlank) }
        if (channels.isEmpty()) addText(content, "Canal ainda não confirmado.", 16f, 0xFFB3B8C4.toInt())
        channels.forEach { addText(content, "• $it", 16f, 0xFFB3B8C4.toInt()) }
    }

    private fun addText(parent: LinearLayout, text: String, size: Float, color: Int = Color.WHITE) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        setPadding(0, 12, 0, 12)
        parent.addView(this)
    }
}

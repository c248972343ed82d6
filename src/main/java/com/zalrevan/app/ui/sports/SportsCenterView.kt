/*
 * The football agenda screen of FootballAgendaActivity, drawn with plain views: a header with back
 * and refresh, a row of league filters ("Todos" plus every league in the agenda), a notice line
 * for the stale and unavailable states, and one card per game of the selected league with its
 * teams, score, kick-off, status and channels, a "Assistir" button (choose game) and a "Detalhes"
 * button. render keeps the games it is given so the filter can be changed without a new load;
 * loading only shows or hides the spinner over the screen. dispose drops the callbacks and the
 * cards, after which nothing it shows can call back into the activity.
 */
package com.zalrevan.app.ui.sports

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.zalrevan.app.data.FootballGame
import java.text.SimpleDateFormat
import java.util.Locale

class SportsCenterView(context: Context) : FrameLayout(context) {
    var selectedLeague: String = ALL_LEAGUES
        private set

    private var onBack: () -> Unit = {}
    private var onRefresh: () -> Unit = {}
    private var onDetails: (FootballGame) -> Unit = {}
    private var onChooseGame: (FootballGame) -> Unit = {}
    private var games: List<FootballGame> = emptyList()

    private val leagues = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    private val notice = label("", 15f, 0xFFFFC400.toInt()).apply { visibility = View.GONE }
    private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val spinner = ProgressBar(context).apply { visibility = View.GONE }

    init {
        setBackgroundColor(0xFF0B0D12.toInt())
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(16), dp(16), 0)
        }
        column.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(button("Voltar") { onBack() })
            addView(label("Agenda do Futebol", 20f, Color.WHITE).apply { gravity = Gravity.CENTER; setTypeface(typeface, Typeface.BOLD) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(button("Atualizar") { onRefresh() })
        })
        column.addView(HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false; setPadding(0, dp(8), 0, dp(8)); addView(leagues) })
        column.addView(notice)
        column.addView(ScrollView(context).apply { addView(list, LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        addView(column, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(spinner, LayoutParams(dp(48), dp(48), Gravity.CENTER))
        renderLeagues()
    }

    fun setOnBack(action: () -> Unit) { onBack = action }
    fun setOnRefresh(action: () -> Unit) { onRefresh = action }
    fun setOnDetails(action: (FootballGame) -> Unit) { onDetails = action }
    fun setOnChooseGame(action: (FootballGame) -> Unit) { onChooseGame = action }

    fun setSelectedLeague(league: String) {
        selectedLeague = league
        renderLeagues()
        renderGames()
    }

    /**
     * A stale agenda (the cached one, or the server's own stale copy) is shown with a notice.
     */
    fun render(items: List<FootballGame>, stale: Boolean) {
        games = items
        showNotice(if (stale) "Agenda salva: pode estar desatualizada." else null)
        renderLeagues()
        renderGames()
    }

    fun loading(active: Boolean) { spinner.visibility = if (active) View.VISIBLE else View.GONE }

    /** Keeps the games on screen and says they could not be refreshed. */
    fun stale() = showNotice("Não foi possível atualizar agora. Mostrando a última agenda.")

    /** Replaces the agenda with the unavailable message. */
    fun unavailable() {
        games = emptyList()
        renderLeagues()
        list.removeAllViews()
        showNotice("Agenda de futebol indisponível no momento. Toque em Atualizar para tentar de novo.")
    }

    fun dispose() {
        onBack = {}; onRefresh = {}; onDetails = {}; onChooseGame = {}
        games = emptyList()
        list.removeAllViews()
        leagues.removeAllViews()
    }

    private fun showNotice(text: String?) {
        notice.text = text.orEmpty()
        notice.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    /**
     * The selected league keeps its chip even when the current agenda has no game in it, so a
     * league restored from saved state survives the cached render.
     */
    private fun renderLeagues() {
        leagues.removeAllViews()
        val names = (listOf(ALL_LEAGUES) + games.mapNotNull { it.league?.takeIf(String::isNotBlank) } + selectedLeague).distinct()
        names.forEach { name ->
            leagues.addView(button(name) { setSelectedLeague(name) }.apply {
                isSelected = name == selectedLeague
                background = box(if (name == selectedLeague) 0xFFE50914.toInt() else 0xFF1A1D26.toInt())
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { rightMargin = dp(8) })
        }
    }

    private fun renderGames() {
        list.removeAllViews()
        val shown = games.filter { selectedLeague == ALL_LEAGUES || it.league == selectedLeague }
        if (shown.isEmpty() && games.isNotEmpty()) list.addView(label("Nenhum jogo desta liga na agenda.", 16f, 0xFFB3B8C4.toInt()))
        shown.forEach { list.addView(card(it), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) }) }
    }

    private fun card(game: FootballGame) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = box(0xFF1A1D26.toInt())
        setPadding(dp(14), dp(10), dp(14), dp(10))
        addView(label(FootballText.header(game), 14f, 0xFFFFC400.toInt()))
        addView(label(FootballText.matchup(game), 20f, Color.WHITE).apply { setTypeface(typeface, Typeface.BOLD) })
        addView(label(FootballText.channels(game), 14f, 0xFFB3B8C4.toInt()))
        addView(LinearLayout(context).apply {
            addView(button("Assistir") { onChooseGame(game) })
            addView(button("Detalhes") { onDetails(game) }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = dp(8) })
        })
    }

    private fun label(value: String, size: Float, color: Int) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(color)
        setPadding(0, dp(4), 0, dp(4))
    }

    private fun button(text: String, action: () -> Unit) = Button(context).apply {
        this.text = text
        isAllCaps = false
        setTextColor(Color.WHITE)
        background = box(0xFF2A2F3D.toInt())
        setOnClickListener { action() }
    }

    private fun box(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(10).toFloat() }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        const val ALL_LEAGUES = "Todos"
    }
}

/**
 * The game texts shared by the agenda cards and FootballDetailsActivity.
 */
internal object FootballText {
    /** "Brasileirão • 16/12 às 20:00 • AO VIVO", leaving out the parts that are missing. */
    fun header(game: FootballGame) = listOfNotNull(game.league?.takeIf(String::isNotBlank), kickoff(game.startsAt), status(game.status)).joinToString(" • ")

    /** "Flamengo 2 x 1 Palmeiras"; without both scores, "Flamengo x Palmeiras". */
    fun matchup(game: FootballGame): String {
        val home = game.home?.takeIf(String::isNotBlank) ?: "A definir"
        val away = game.away?.takeIf(String::isNotBlank) ?: "A definir"
        val homeScore = game.homeScore
        val awayScore = game.awayScore
        return if (homeScore != null && awayScore != null) "$home $homeScore x $awayScore $away" else "$home x $away"
    }

    fun channels(game: FootballGame): String {
        val names = game.channels.orEmpty().mapNotNull { it.name?.takeIf(String::isNotBlank) }
        return if (names.isEmpty()) "Canal ainda não confirmado" else "Canais: ${names.joinToString(", ")}"
    }

    /**
     * An ISO time such as "2026-12-16T20:00:00-03:00" or "2026-12-16T23:00:00.250Z" (or one without
     * the offset) becomes "16/12 às 20:00" in the device's time zone; text in another form is shown as it is.
     */
    fun kickoff(startsAt: String?): String? {
        val raw = startsAt?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val normalized = raw.replace(Regex("\\.\\d+"), "").replace("Z", "+0000").replace(Regex("([+-]\\d\\d):(\\d\\d)$"), "$1$2")
        val parsed = listOf("yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm")
            .firstNotNullOfOrNull { runCatching { SimpleDateFormat(it, Locale.US).parse(normalized) }.getOrNull() }
        return parsed?.let { SimpleDateFormat("dd/MM 'às' HH:mm", Locale("pt", "BR")).format(it) } ?: raw
    }

    fun status(value: String?): String? = when (value?.trim()?.lowercase()) {
        null, "" -> null
        "live", "in_progress", "ao_vivo", "playing" -> "AO VIVO"
        "finished", "ended", "final", "encerrado" -> "Encerrado"
        "scheduled", "upcoming", "not_started", "agendado" -> "Agendado"
        "postponed", "adiado" -> "Adiado"
        "cancelled", "canceled", "cancelado" -> "Cancelado"
        else -> value
    }
}

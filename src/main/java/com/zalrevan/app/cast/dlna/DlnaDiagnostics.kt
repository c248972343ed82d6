/*
 * Keeps an in-memory log of at most 160 timestamped action lines, keeping only whitelisted field
 * names and plain values, which report() joins under a fixed header.
 */
package com.zalrevan.app.cast.dlna

import java.util.ArrayDeque

/**
 * Registra apenas o estado da transmissão. Nunca guarda comandos SOAP, cabeçalhos,
 * endereços completos, respostas HTTP ou Device Description.
 */
internal object DlnaDiagnostics {
    private val entries = ArrayDeque<String>()
    private val fields = setOf(
        "Unit", "Target", "RelTime", "AbsTime", "TrackDuration", "CurrentTransportState", "Actions",
        "Status", "Range", "ContentRange", "AcceptRanges", "ByteSeek", "Size", "StartMs",
        "Autoplay", "Error"
    )
    /**
     * A value is kept only if it is 1 to 100 characters from this set; any other character, such
     * as a quote or angle bracket, drops it, and record() also drops values containing "://".
     */
    private val safe = Regex("[A-Za-z0-9_ ,:.*=/+-]{1,100}")

    @Synchronized
    fun record(action: String, values: Map<String, String> = emptyMap()) {
        // Action names with digits, spaces or more than 40 letters are ignored entirely, with no
        // entry added.
        if (!action.matches(Regex("[A-Za-z]{1,40}"))) return
        val sanitized = values
            .filterKeys { it in fields }
            .filterValues { it.matches(safe) && !it.contains("://") }
        val detail = sanitized.entries.joinToString(" ") { "${it.key}=${it.value}" }
        entries.addLast("${System.currentTimeMillis()} $action $detail".trim())
        // The oldest lines are evicted first, so after 161 calls the first entry is gone.
        while (entries.size > 160) entries.removeFirst()
    }

    @Synchronized
    fun report(): String =
        "TV DARK • transmissão\n" + entries.joinToString("\n")

    @Synchronized
    internal fun clear() = entries.clear()
}

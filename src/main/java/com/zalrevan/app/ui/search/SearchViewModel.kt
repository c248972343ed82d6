/*
 * Runs the search screen's queries against ScreenApiGateway.search and publishes each rendering as
 * a SearchUiState. A query, the type filter and the hub scope together name one result list; a
 * change to any of them starts again at page 1, cancelling the request in flight. Later pages are
 * appended. A failed page is remembered so retry asks for it again. While the screen goes to
 * details, a request in flight is set aside and asked again on return; results that belong to an
 * older query are dropped then.
 */
package com.zalrevan.app.ui.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.util.PerformanceTrace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class SearchViewModel : ViewModel() {
    private val _state = MutableLiveData(SearchUiState(message = IDLE_MESSAGE))
    val state: LiveData<SearchUiState> = _state

    private var hub: String? = null
    private var query = ""
    /** Last page loaded for the current list; 0 before the first. */
    private var page = 0
    /** The query, filter and hub the shown results belong to; null when none are shown. */
    private var resultsKey: String? = null
    private var job: Job? = null
    private var requestedPage = 0
    private var failedPage = 0
    private var interruptedPage = 0

    private val current: SearchUiState get() = _state.value ?: SearchUiState()

    fun setHubScope(key: String?) {
        if (key == hub) return
        hub = key
        restart()
    }

    fun setTypeFilter(type: ContentType?) {
        if (type == current.selectedType) return
        _state.value = current.copy(selectedType = type)
        restart()
    }

    /** The text is trimmed; the same text again is ignored unless the last request failed. */
    fun search(text: String) {
        val trimmed = text.trim()
        if (trimmed == query && !current.canRetry) return
        query = trimmed
        restart()
    }

    fun retry() {
        if (failedPage > 0) fetch(failedPage)
    }

    fun loadMoreResults() {
        val state = current
        if (job?.isActive == true || query.isEmpty() || !state.hasMore || state.canRetry) return
        fetch(page + 1)
    }

    fun discardKnownStaleResults() {
        if (resultsKey != null && resultsKey != listKey()) {
            resultsKey = null
            _state.value = current.copy(results = emptyList(), hasMore = false)
        }
        resumeAfterDetailFailure()
    }

    /** Sets aside the request in flight, so the detail screen does not wait behind it. */
    fun prepareForDetail() {
        val running = job
        if (running == null || !running.isActive) return
        interruptedPage = requestedPage
        running.cancel()
        job = null
        _state.value = current.copy(loading = false)
    }

    /** Asks again for the page that prepareForDetail set aside. */
    fun resumeAfterDetailFailure() {
        val interrupted = interruptedPage
        interruptedPage = 0
        if (interrupted > 0 && job?.isActive != true) fetch(interrupted)
    }

    private fun listKey() = "$query|${current.selectedType}|$hub"

    private fun restart() {
        job?.cancel()
        job = null
        page = 0
        failedPage = 0
        interruptedPage = 0
        if (query.isEmpty()) {
            resultsKey = null
            _state.value = SearchUiState(message = IDLE_MESSAGE, selectedType = current.selectedType)
            return
        }
        fetch(1)
    }

    private fun fetch(target: Int) {
        job?.cancel()
        failedPage = 0
        requestedPage = target
        val key = listKey()
        val text = query
        val type = current.selectedType
        val scope = hub
        // Results of the previous query stay on screen until page 1 of the new one arrives.
        _state.value = current.copy(
            loading = true,
            canRetry = false,
            message = if (target == 1) "Buscando \u201c$text\u201d\u2026" else current.message,
            queryStartedAt = if (target == 1) PerformanceTrace.now() else current.queryStartedAt
        )
        job = viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { ScreenApiGateway.search(text, type, scope, target) }
                val items = if (target == 1) result.items else current.results + result.items
                page = target
                resultsKey = key
                _state.value = current.copy(
                    loading = false,
                    results = items,
                    hasMore = result.hasMore,
                    message = if (items.isEmpty()) "Nenhum resultado para \u201c$text\u201d."
                    else "Resultados para \u201c$text\u201d"
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                PerformanceTrace.error("search_failed", error, "page=$target")
                failedPage = target
                if (target == 1) resultsKey = null
                _state.value = current.copy(
                    loading = false,
                    canRetry = true,
                    results = if (target == 1) emptyList() else current.results,
                    message = if (target == 1) "Não foi possível buscar agora. Verifique sua conexão."
                    else "Não foi possível carregar mais resultados."
                )
            }
        }
    }

    private companion object {
        const val IDLE_MESSAGE = "Digite o nome de um filme, série ou canal."
    }
}

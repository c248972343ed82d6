/*
 * One rendering of the search screen, published by SearchViewModel. queryStartedAt is the
 * PerformanceTrace time at which the current query started (0 when there is no query); later
 * pages of the same query keep it.
 */
package com.zalrevan.app.ui.search

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType

data class SearchUiState(
    val loading: Boolean = false,
    val message: String = "",
    val results: List<Content> = emptyList(),
    val hasMore: Boolean = false,
    val canRetry: Boolean = false,
    val selectedType: ContentType? = null,
    val queryStartedAt: Long = 0L
)

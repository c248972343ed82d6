/*
 * Groups millisecond timeouts and delays for DLNA loading, commands, retries, polling and
 * confirmations, each with a default value.
 */
package com.zalrevan.app.cast.dlna

/**
 * As a data class, copy can override single durations and keep the rest.
 */
data class DlnaTiming(
    val loadTimeoutMs: Long = 70_000L,
    val commandTimeoutMs: Long = 8_000L,
    val retryDelayMs: Long = 700L,
    val pollDelayMs: Long = 400L,
    val readinessTimeoutMs: Long = 5_000L,
    val seekConfirmationTimeoutMs: Long = 2_000L,
    val resumeConfirmationTimeoutMs: Long = 10_000L,
    val optionalPollTimeoutMs: Long = 1_200L,
    val loadReadinessTimeoutMs: Long = 40_000L
)

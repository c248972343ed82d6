/*
 * Bounds the text and URL extras that screens put on an intent, so a long synopsis or an inlined
 * image URL cannot push the launch over the binder's transaction size. Text is cut to a fixed
 * length with an ellipsis; a URL is never cut, because half a URL is useless: one over the limit is
 * dropped (null).
 */
package com.zalrevan.app.util

object IntentPayloadLimiter {
    const val URL_MAX = 2048
    const val TITLE_MAX = 160
    const val DESCRIPTION_MAX = 1200
    const val CATEGORY_MAX = 80
    const val RATING_MAX = 8
    const val DURATION_MAX = 24

    fun url(value: String?): String? = value?.takeIf { it.length <= URL_MAX }

    fun title(value: String): String = cut(value, TITLE_MAX)

    fun description(value: String?): String? = value?.let { cut(it, DESCRIPTION_MAX) }

    fun category(value: String?): String? = value?.let { cut(it, CATEGORY_MAX) }

    fun rating(value: String?): String? = value?.let { cut(it.trim(), RATING_MAX) }

    fun duration(value: String?): String? = value?.let { cut(it.trim(), DURATION_MAX) }

    /** Example: a 200-character title becomes its first 159 characters and "…" (160 in all). */
    private fun cut(value: String, max: Int): String =
        if (value.length <= max) value else value.take(max - 1) + "\u2026"
}

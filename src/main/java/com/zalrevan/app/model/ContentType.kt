/*
 * The three kinds of catalog title; the enum name travels in intent extras and saved filters.
 */
package com.zalrevan.app.model

enum class ContentType { MOVIE, SERIES, LIVE }

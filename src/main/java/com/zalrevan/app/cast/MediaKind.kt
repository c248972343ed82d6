/*
 * The kind of a probed media source: a single file read from start to end, an HLS playlist, or a
 * DASH manifest.
 */
package com.zalrevan.app.cast

enum class MediaKind { PROGRESSIVE, HLS, DASH }

/*
 * Rewrites artwork URLs so each screen role requests a fixed image width, and supplies Glide
 * decode formats. Only image.tmdb.org paths are resized; null, blank and other URLs come back
 * unchanged.
 */
package com.zalrevan.app.util

import android.content.Context
import com.bumptech.glide.load.DecodeFormat

object ArtworkUrl {
  /**
   * Group 1 keeps the /t/p/ prefix, and the size segment matches only when a slash follows it. For
   * example, /t/p/w500/a.jpg becomes /t/p/w342/a.jpg.
   */
  private val tmdbSize = Regex("(/t/p/)(?:w\\d+|original)(?=/)")

  fun poster(url: String?): String? = resize(url, "w342")

  fun gridPoster(url: String?): String? = resize(url, "w342")

  fun detailPoster(url: String?): String? = resize(url, "w780")

  fun banner(url: String?): String? = resize(url, "w780")

  fun hero(url: String?): String? {
    if (url.isNullOrBlank()) return url
    // Highlight assets always switch a -web, -tv or -mobile suffix to the -mobile.webp file and
    // skip TMDB resizing.
    if (url.startsWith("https://assets-host.example/zalrevan-api/assets/highlights/")) {
      return url.replace(Regex("-(web|tv|mobile)\\.webp$"), "-mobile.webp")
    }
    return resize(url, "w1280")
  }

  fun detail(url: String?): String? = resize(url, "w1280")

  fun posterDecodeFormat(context: Context): DecodeFormat = DecodeFormat.PREFER_RGB_565

  fun liveLogoDecodeFormat(): DecodeFormat = DecodeFormat.PREFER_ARGB_8888

  private fun resize(url: String?, size: String): String? {
    if (url.isNullOrBlank() || !url.contains("image.tmdb.org/t/p/")) return url
    return tmdbSize.replace(url) { "${it.groupValues[1]}$size" }
  }
}

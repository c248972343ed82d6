/*
 * Picks a DUB or LEG badge for catalog items that are not movies, live channels or show-all cards.
 * The title decides first, and the category name is consulted only when the title has neither
 * marker.
 */
package com.zalrevan.app.util

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType

object CatalogLanguageBadge {
  /**
   * Case-insensitive whole-word match: a letter or digit on either side blocks it, so dubbing or
   * legend never count.
   */
  private val dubbed =
      Regex("""(?i)(?<![\p{L}\p{N}])(?:dub|dublad[oa]s?)(?![\p{L}\p{N}])""")
  private val subtitled =
      Regex("""(?i)(?<![\p{L}\p{N}])(?:leg|legendad[oa]s?)(?![\p{L}\p{N}])""")

  fun label(content: Content): String? {
    if (content.type == ContentType.MOVIE || content.isShowAllCard || content.type == ContentType.LIVE) {
      return null
    }
    val titleDubbed = dubbed.containsMatchIn(content.title)
    val titleSubtitled = subtitled.containsMatchIn(content.title)
    return if (titleDubbed || titleSubtitled) {
      uniqueLabel(titleDubbed, titleSubtitled)
    } else {
      val categoryName = content.categoryName.orEmpty()
      uniqueLabel(dubbed.containsMatchIn(categoryName), subtitled.containsMatchIn(categoryName))
    }
  }

  /**
   * Returns null when both markers or neither appear, so mixed text shows no badge.
   */
  private fun uniqueLabel(dub: Boolean, leg: Boolean): String? =
      when {
        dub && !leg -> "DUB"
        leg && !dub -> "LEG"
        else -> null
      }
}

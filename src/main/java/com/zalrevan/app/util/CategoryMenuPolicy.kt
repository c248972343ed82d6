/*
 * Decides which categories the navigation menu may list. Adult categories are never listed, and
 * neither are categories without a visible name.
 */
package com.zalrevan.app.util

import com.zalrevan.app.model.Category

object CategoryMenuPolicy {
    /**
     * Whole-word, case-insensitive match on adult markers, so "Adultos" and "XXX" match while
     * "Adulterio" or "Xadrez" do not. "+18" and "18+" match wherever they appear.
     */
    private val adult = Regex("""(?i)(?<![\p{L}\p{N}])(adult[oa]?s?|xxx|hot|er[oó]tic[oa]s?)(?![\p{L}\p{N}])|\+18|18\+""")

    fun isAdultLabel(label: String): Boolean = adult.containsMatchIn(label)

    fun shouldShowInDrawer(category: Category): Boolean =
        category.name.isNotBlank() && !isAdultLabel(category.name)
}

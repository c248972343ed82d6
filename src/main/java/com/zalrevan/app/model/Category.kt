/*
 * A catalog category (live, vod or series); a type such as "section:news" marks an editorial
 * section.
 */
package com.zalrevan.app.model

data class Category(
    val id: Int,
    val name: String,
    val type: String? = null
)

/*
 * One server-driven home rail (its key, title, first page of titles and whether more pages exist),
 * and the bundle of rails that the home screen, the drawer and its cache share.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

data class ScreenHomeV8Section(
    val key: String,
    val title: String,
    val items: List<Content>,
    val hasMore: Boolean
)

data class ScreenHomeV8Bundle(val sections: List<ScreenHomeV8Section>)

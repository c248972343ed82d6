/*
 * My List's poster grid: the search grid's card, where a long press (or a long press of the
 * remote's centre key) also hands the title to onLongClick.
 */
package com.zalrevan.app.adapter

import com.zalrevan.app.model.Content

class ContentAdapter(onClick: (Content) -> Unit, onLongClick: (Content) -> Unit) :
    ContentGridAdapter(emptyList(), onClick, onLongClick)

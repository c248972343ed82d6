/*
 * My List's poster grid. It uses the search grid's card: a tap hands the title to onClick and a
 * long press (or a long press of the remote's centre key) to onLongClick.
 */
package com.zalrevan.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import com.zalrevan.app.R
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.TvCardFocus

class ContentAdapter(
    private val onClick: (Content) -> Unit,
    private val onLongClick: (Content) -> Unit
) : ListAdapter<Content, ContentGridAdapter.CardHolder>(ContentGridAdapter.SAME_TITLE) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentGridAdapter.CardHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_grid_card, parent, false)
        TvCardFocus.install(view)
        return ContentGridAdapter.CardHolder(view)
    }

    override fun onBindViewHolder(holder: ContentGridAdapter.CardHolder, position: Int) {
        val content = getItem(position)
        holder.bind(content)
        holder.itemView.setOnClickListener { onClick(content) }
        holder.itemView.setOnLongClickListener { onLongClick(content); true }
    }
}

/*
 * The card grid of the search screen, of the home catalog and of My List (through ContentAdapter),
 * and the cards of the home rails, which pass their card width. It works as a ListAdapter
 * (submitList with a commit callback diffs on a background thread) but starts from the list given
 * to its constructor; an empty one is not submitted, so the first list is applied at once. Each card
 * shows the poster, the title and a DUB/LEG badge where CatalogLanguageBadge finds one, takes D-pad
 * focus through TvCardFocus, and a tap hands the title to onClick (a long press to onLongClick, when
 * given).
 */
package com.zalrevan.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zalrevan.app.R
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.util.ArtworkUrl
import com.zalrevan.app.util.CatalogLanguageBadge
import com.zalrevan.app.util.TvCardFocus

open class ContentGridAdapter(
    initial: List<Content>,
    private val onClick: (Content) -> Unit,
    private val onLongClick: ((Content) -> Unit)? = null,
    private val cardWidthPx: Int? = null
) : ListAdapter<Content, ContentGridAdapter.CardHolder>(SAME_TITLE) {

    init {
        if (initial.isNotEmpty()) submitList(initial)
    }

    class CardHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val poster: ImageView = view.findViewById(R.id.gridCardPoster)
        private val title: TextView = view.findViewById(R.id.gridCardTitle)
        private val badge: TextView = view.findViewById(R.id.gridCardBadge)

        /** A live channel's logo is fitted whole; other posters fill the card. */
        fun bind(content: Content) {
            title.text = content.title
            itemView.contentDescription = content.title
            badge.text = CatalogLanguageBadge.label(content)
            badge.isVisible = badge.text.isNotEmpty()
            val live = content.type == ContentType.LIVE
            poster.scaleType = if (live) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
            Glide.with(poster)
                .load(ArtworkUrl.gridPoster(content.posterUrl ?: content.bannerUrl))
                .format(if (live) ArtworkUrl.liveLogoDecodeFormat() else ArtworkUrl.posterDecodeFormat(itemView.context))
                .into(poster)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_grid_card, parent, false)
        cardWidthPx?.let { view.layoutParams.width = it }
        TvCardFocus.install(view)
        return CardHolder(view)
    }

    override fun onBindViewHolder(holder: CardHolder, position: Int) {
        val content = getItem(position)
        holder.bind(content)
        holder.itemView.setOnClickListener { onClick(content) }
        if (onLongClick != null) holder.itemView.setOnLongClickListener { onLongClick.invoke(content); true }
    }

    companion object {
        /** Same type and id is the same title; equal data means nothing to redraw. */
        val SAME_TITLE = object : DiffUtil.ItemCallback<Content>() {
            override fun areItemsTheSame(old: Content, new: Content) = old.type == new.type && old.id == new.id
            override fun areContentsTheSame(old: Content, new: Content) = old == new
        }
    }
}

/*
 * Poster cards for the home rails, the hub rails and the catalog grid. A card takes D-pad focus
 * through TvCardFocus, loads its artwork with Glide at the poster width (a live channel's logo is
 * fitted, not cropped) and shows a DUB/LEG badge where CatalogLanguageBadge finds one.
 */
package com.zalrevan.app.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zalrevan.app.R
import com.zalrevan.app.adapter.ContentGridAdapter
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.util.ArtworkUrl
import com.zalrevan.app.util.CatalogLanguageBadge
import com.zalrevan.app.util.TvCardFocus

/**
 * [cardWidthPx] fixes the card width in a rail; null lets a grid cell size it.
 */
class ContentCardAdapter(
    private val cardWidthPx: Int?,
    private val onOpen: (Content) -> Unit,
) : ListAdapter<Content, ContentCardAdapter.Holder>(ContentGridAdapter.SAME_TITLE) {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.cardImage)
        val title: TextView = view.findViewById(R.id.cardTitle)
        val badge: TextView = view.findViewById(R.id.cardBadge)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_content_card, parent, false)
        cardWidthPx?.let { view.layoutParams.width = it }
        TvCardFocus.install(view)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val content = getItem(position)
        holder.title.text = content.title
        val badge = CatalogLanguageBadge.label(content)
        holder.badge.text = badge
        holder.badge.isVisible = badge != null
        val live = content.type == ContentType.LIVE
        holder.image.scaleType = if (live) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
        val context = holder.itemView.context
        Glide.with(holder.image)
            .load(ArtworkUrl.poster(content.posterUrl ?: content.bannerUrl))
            .format(if (live) ArtworkUrl.liveLogoDecodeFormat() else ArtworkUrl.posterDecodeFormat(context))
            .placeholder(R.drawable.main_card_placeholder)
            .into(holder.image)
        holder.itemView.contentDescription = content.title
        holder.itemView.setOnClickListener { onOpen(content) }
    }
}

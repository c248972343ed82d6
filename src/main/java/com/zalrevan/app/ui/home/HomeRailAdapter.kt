/*
 * One row per screen-API section: the section title, a "Ver tudo" action and a horizontal rail of
 * cards. The rails share one view pool, and each rail is configured once for TvCardFocus. A card of
 * the today_games section opens that section (the football agenda) instead of the title itself.
 */
package com.zalrevan.app.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zalrevan.app.R
import com.zalrevan.app.adapter.ContentGridAdapter
import com.zalrevan.app.data.ScreenHomeV8Section
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.TvCardFocus

class HomeRailAdapter(
    private val onOpen: (Content) -> Unit,
    private val onSeeAll: (ScreenHomeV8Section) -> Unit,
) : ListAdapter<ScreenHomeV8Section, HomeRailAdapter.Holder>(DIFF) {
    /**
     * Every rail binds to this one pool through setRecycledViewPool, so a card view that scrolls
     * out of one rail can be reused by another rail of the same adapter instead of being inflated
     * again.
     */
    private val pool = RecyclerView.RecycledViewPool()

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.railTitle)
        val seeAll: TextView = view.findViewById(R.id.railSeeAll)
        // This is set on each bind and read by the card click only when the card is clicked. A
        // recycled holder therefore routes clicks by the section it now shows, and a click before
        // any bind goes to onOpen.
        var section: ScreenHomeV8Section? = null
        val cards = ContentGridAdapter(emptyList(), { content ->
            val current = section
            // The key is compared after trimming and dropping one leading "menu:". For example, "
            // menu:today_games" becomes "today_games" and opens the section, while
            // "today_games_live" stays different and opens the card's content.
            if (current != null && current.key.trim().removePrefix("menu:") == "today_games") onSeeAll(current) else onOpen(content)
        }, cardWidthPx = view.resources.getDimensionPixelSize(R.dimen.main_rail_card_width))
        val rail: RecyclerView = view.findViewById<RecyclerView>(R.id.railRecyclerView).apply {
            layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
            setRecycledViewPool(pool)
            adapter = cards
            // This runs in the holder's init, so each rail is configured once when it is created,
            // not again on every bind.
            TvCardFocus.configure(this)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_rail, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val section = getItem(position)
        holder.section = section
        holder.title.text = section.title
        // The listener is replaced on each bind, so it always captures the section the row
        // currently shows.
        holder.seeAll.setOnClickListener { onSeeAll(section) }
        // The row's card list is replaced by the new section's items on every bind.
        holder.cards.submitList(section.items)
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<ScreenHomeV8Section>() {
            // Rows are matched by key; when equals reports a change for the same key, that row is
            // bound again with the new section.
            override fun areItemsTheSame(old: ScreenHomeV8Section, new: ScreenHomeV8Section) = old.key == new.key
            override fun areContentsTheSame(old: ScreenHomeV8Section, new: ScreenHomeV8Section) = old == new
        }
    }
}

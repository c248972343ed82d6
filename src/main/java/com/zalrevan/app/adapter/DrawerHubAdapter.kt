/*
 * The drawer's list of content hubs. Each row shows the hub's title and subtitle, takes D-pad
 * focus, and hands its hub to the click callback.
 */
package com.zalrevan.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zalrevan.app.R
import com.zalrevan.app.ui.hub.HubCatalog

class DrawerHubAdapter(
    private val onHub: (HubCatalog.HubSpec) -> Unit,
) : ListAdapter<HubCatalog.HubSpec, DrawerHubAdapter.Holder>(DIFF) {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.drawerHubTitle)
        val subtitle: TextView = view.findViewById(R.id.drawerHubSubtitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_drawer_hub, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val hub = getItem(position)
        holder.title.text = hub.title
        holder.subtitle.text = hub.subtitle
        holder.itemView.setOnClickListener { onHub(hub) }
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<HubCatalog.HubSpec>() {
            override fun areItemsTheSame(old: HubCatalog.HubSpec, new: HubCatalog.HubSpec) = old.key == new.key
            override fun areContentsTheSame(old: HubCatalog.HubSpec, new: HubCatalog.HubSpec) = old == new
        }
    }
}

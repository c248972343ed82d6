/*
 * A content hub opened from the drawer: the screen API's home sections scoped to the hub, one rail
 * each. "Ver tudo" goes to MainActivity.openEditorialSectionFromHub, which records this hub and its
 * scroll so BACK can rebuild it where it was; the scroll handed to newInstance is applied once,
 * after the first rails are in. The header's buttons lead back to the drawer, home or the hub's
 * search.
 */
package com.zalrevan.app.ui.hub

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.data.ScreenHomeV8Section
import com.zalrevan.app.ui.home.ContentOpener
import com.zalrevan.app.ui.home.HomeRailAdapter
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class ContentHubFragment : Fragment() {
    /**
     * This holds the layout-manager state handed to newInstance until the first submitList
     * commits. It is then cleared, so a later reload from the status view does not jump back to
     * it.
     */
    private var pendingScroll: Parcelable? = null

    fun getHubKey(): String? = arguments?.getString(ARG_KEY)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_content_hub, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val key = getHubKey().orEmpty()
        val main = activity as? MainActivity
        // A key that HubCatalog does not know shows as the title exactly as it was received.
        view.findViewById<TextView>(R.id.hubTitle).text = HubCatalog.spec(key)?.title ?: key
        view.findViewById<View>(R.id.hubBack).setOnClickListener { main?.reopenNavigationDrawerFromHub() }
        view.findViewById<View>(R.id.hubHome).setOnClickListener { main?.closeHubToHome() }
        view.findViewById<View>(R.id.hubSearch).setOnClickListener { main?.openSearchFromHub(key) }
        // The status text doubles as a retry control: tapping it runs load again for the same key,
        // whether it showed an error or the empty message.
        view.findViewById<View>(R.id.hubStatus).setOnClickListener { load(view, key) }
        view.findViewById<RecyclerView>(R.id.hubRecyclerView).apply {
            layoutManager = LinearLayoutManager(view.context)
            // Without an item animator, replacing the whole rail list shows no change animations.
            itemAnimator = null
            adapter = HomeRailAdapter(
                onOpen = { content -> (activity as? AppCompatActivity)?.let { ContentOpener.open(it, content, "hub_$key") } },
                onSeeAll = { section -> main?.openEditorialSectionFromHub(section.key, section.title) },
            )
        }
        // The argument's scroll is taken only on the first creation. After the fragment is
        // recreated, savedInstanceState is non-null and pendingScroll stays null.
        if (savedInstanceState == null) pendingScroll = arguments?.getParcelable(ARG_SCROLL)
        load(view, key)
    }

    private fun load(view: View, key: String) {
        val list = view.findViewById<RecyclerView>(R.id.hubRecyclerView)
        val status = view.findViewById<TextView>(R.id.hubStatus)
        val progress = view.findViewById<View>(R.id.hubProgress)
        status.isVisible = false
        progress.isVisible = true
        // The coroutine is tied to the view's lifecycle. Destroying the view cancels it, so the
        // views it captured are not touched after they are gone.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A null response and sections without items both drop out here. If nothing
                // remains, the empty message is shown.
                val sections: List<ScreenHomeV8Section> =
                    ScreenApiGateway.homeSections(hub = key)?.sections.orEmpty().filter { it.items.isNotEmpty() }
                (list.adapter as HomeRailAdapter).submitList(sections) {
                    pendingScroll?.let { list.layoutManager?.onRestoreInstanceState(it) }
                    pendingScroll = null
                }
                status.text = "Este hub ainda não tem conteúdo."
                status.isVisible = sections.isEmpty()
                PerformanceTrace.event("hub_sections_rendered", "key=$key,sections=${sections.size}")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                PerformanceTrace.error("hub_sections_failed", error, "key=$key")
                status.text = "Não foi possível carregar este hub. Toque para tentar de novo."
                status.isVisible = true
            } finally {
                // This runs on success, on failure and on cancellation, so the progress view never
                // stays up after a load ends.
                progress.isVisible = false
            }
        }
    }

    companion object {
        private const val ARG_KEY = "hub_key"
        private const val ARG_SCROLL = "hub_scroll"

        /**
         * The scroll may be null, and then the bundle simply holds no state to restore.
         */
        fun newInstance(key: String, scroll: Parcelable? = null): ContentHubFragment =
            ContentHubFragment().apply { arguments = bundleOf(ARG_KEY to key, ARG_SCROLL to scroll) }
    }
}

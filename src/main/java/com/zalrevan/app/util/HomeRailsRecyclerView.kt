/*
 * The home screen's vertical list of rails. Each row holds a horizontal RecyclerView with the id
 * railRecyclerView. focusFirstRow puts D-pad focus on the first card of the top rail, scrolling up
 * first when that rail is not laid out; cancelRemoteNavigation drops such a pending focus move and
 * stops any scroll in flight, so a MENU or BACK press is not followed by a late jump. onRowFocused
 * tells the host when focus enters a rail.
 */
package com.zalrevan.app.util

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zalrevan.app.R

class HomeRailsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RecyclerView(context, attrs, defStyleAttr) {
    private var pendingFocus: Runnable? = null
    var onRowFocused: (() -> Unit)? = null

    override fun requestChildFocus(child: View?, focused: View?) {
        super.requestChildFocus(child, focused)
        onRowFocused?.invoke()
    }

    fun cancelRemoteNavigation() {
        pendingFocus?.let { removeCallbacks(it) }
        pendingFocus = null
        stopScroll()
    }

    /**
     * Returns true when the first rail took focus at once; false when it waits for a layout.
     */
    fun focusFirstRow(): Boolean {
        cancelRemoteNavigation()
        firstRail()?.let { rail ->
            TvCardFocus.focusFirst(rail)
            if (rail.hasFocus()) return true
        }
        val retry = Runnable {
            pendingFocus = null
            firstRail()?.let { TvCardFocus.focusFirst(it) }
        }
        pendingFocus = retry
        scrollToPosition(0)
        post(retry)
        return false
    }

    private fun firstRail(): RecyclerView? =
        findViewHolderForAdapterPosition(0)?.itemView?.findViewById(R.id.railRecyclerView)
}

/*
 * Gives screens outside MainActivity the same bottom bar. attach uses a BottomNavigationView the
 * layout already has, or adds one under the screen's content. Home and menu bring the existing
 * MainActivity back to the front (menu with "open_navigation_menu", which opens its drawer); the
 * other tabs open their screen, and the current screen finishes once another one has started.
 */
package com.zalrevan.app.util

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.ui.profile.FavoritesActivity
import com.zalrevan.app.ui.profile.ProfileActivity
import com.zalrevan.app.ui.search.SearchActivity

object SharedNavigation {
    /**
     * Call attach after the layout is set: it needs android.R.id.content and its first child. The
     * selection is set before the listener is installed, so marking the current tab cannot fire
     * open. If there is no bar and no content child, nothing happens.
     */
    fun attach(activity: Activity, @IdRes selected: Int) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val navigation = find(content) ?: addBar(activity, content) ?: return
        navigation.selectedItemId = selected
        navigation.setOnItemSelectedListener { item ->
            if (item.itemId != selected) open(activity, item.itemId)
            // Returning false keeps the bar's checked item on this screen's tab. If the launch
            // fails, the highlight still matches what is visible.
            false
        }
        // Installed on both a found bar and a newly added one, so the added bar's tabs are
        // focusable too.
        NavigationFocus.install(navigation)
    }

    private fun open(activity: Activity, @IdRes item: Int) {
        val intent = when (item) {
            // CLEAR_TOP with SINGLE_TOP removes the activities above an existing MainActivity in
            // the task and hands this intent to that instance instead of creating another one.
            R.id.nav_home, R.id.nav_menu -> Intent(activity, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .apply { if (item == R.id.nav_menu) putExtra("open_navigation_menu", true) }
            R.id.nav_search -> Intent(activity, SearchActivity::class.java)
            R.id.nav_my_list -> Intent(activity, FavoritesActivity::class.java)
            R.id.nav_profile -> Intent(activity, ProfileActivity::class.java)
            else -> return
        }
        // This screen finishes only after a successful start, so a refused or missing target
        // leaves the user where they were.
        if (SafeActivityLauncher.launch(activity, intent, "shared_navigation")) activity.finish()
    }

    /**
     * Depth-first search in child order, so the first bar in the layout wins.
     */
    private fun find(view: View): BottomNavigationView? {
        if (view is BottomNavigationView) return view
        if (view is ViewGroup) for (index in 0 until view.childCount) find(view.getChildAt(index))?.let { return it }
        return null
    }

    private fun addBar(activity: Activity, content: ViewGroup): BottomNavigationView? {
        // Only the first child of content is wrapped; with no child there is no bar, and attach
        // returns.
        val screen = content.getChildAt(0) ?: return null
        // The screen must leave content before it is added to the LinearLayout, because a view can
        // have only one parent.
        content.removeView(screen)
        val navigation = BottomNavigationView(activity).apply {
            inflateMenu(R.menu.bottom_nav)
            labelVisibilityMode = com.google.android.material.navigation.NavigationBarView.LABEL_VISIBILITY_LABELED
            setBackgroundColor(ContextCompat.getColor(activity, R.color.surface))
            itemIconTintList = ContextCompat.getColorStateList(activity, R.color.main_nav_item)
            // The labels reuse the icon tint state list, so text and icon change colour together.
            itemTextColor = itemIconTintList
        }
        content.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Height 0 with weight 1 gives the screen all the height the wrapped bar leaves, which
            // keeps the bar at the bottom.
            addView(screen, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(navigation, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return navigation
    }
}

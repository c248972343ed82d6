/*
 * Makes a bottom navigation bar usable with a D-pad: every tab takes focus, and focus entering the
 * bar from elsewhere lands on the checked tab rather than the first one.
 */
package com.zalrevan.app.util

import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomnavigation.BottomNavigationView

object NavigationFocus {
    fun install(navigation: BottomNavigationView) {
        val tabs = navigation.getChildAt(0) as? ViewGroup ?: return
        for (index in 0 until tabs.childCount) tabs.getChildAt(index).isFocusable = true
        navigation.isFocusable = true
        navigation.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        navigation.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) navigation.findViewById<View>(navigation.selectedItemId)?.requestFocus()
        }
    }
}

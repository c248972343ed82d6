/*
 * Gives every TV screen the same bar colours and a visible D-pad focus ring. Focusable, clickable
 * views without a foreground of their own get the ring as foreground; a view tagged
 * TvActivity.SELF_STYLED_FOCUS_TAG draws its own focus and is left alone with its children.
 */
package com.zalrevan.app.util

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.zalrevan.app.R

object VisualTheme {
    fun apply(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        val background = ContextCompat.getColor(activity, R.color.bg)
        activity.window.statusBarColor = background
        activity.window.navigationBarColor = background
        ring(activity.window.decorView)
    }

    private fun ring(view: View) {
        if (view.tag == TvActivity.SELF_STYLED_FOCUS_TAG) return
        if (view.isFocusable && view.isClickable && view.foreground == null && view !is EditText) {
            view.foreground = ContextCompat.getDrawable(view.context, R.drawable.main_focus_ring)
        }
        if (view is ViewGroup) for (index in 0 until view.childCount) ring(view.getChildAt(index))
    }
}

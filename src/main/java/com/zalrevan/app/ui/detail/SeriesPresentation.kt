/*
 * Rebuilds the detail screen's series header in code, on top of the layout from
 * ActivityDetailBinding. It builds a top bar with the back button, a wordmark and a heart toggle,
 * and a banner hero with a scrim and a text block. It moves the existing title and play button
 * into that new structure. Every bound view is detached from its current parent before it is
 * re-added, because an Android view can have only one parent.
 */
package com.zalrevan.app.ui.detail

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrevan.app.R
import com.zalrevan.app.databinding.ActivityDetailBinding

object SeriesPresentation {
    fun apply(b: ActivityDetailBinding, inList: Boolean = false) {
        val context = b.root.context
        // Only the phone build in portrait gets the restyled series header.
        val tv = context.packageName.endsWith(".tv") ||
            context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (tv) return
        // If the scroll content is not a LinearLayout, the method returns before changing any
        // view.
        val scroll = b.detailScroll.getChildAt(0) as? LinearLayout ?: return
        val poster = scroll.getChildAt(0)

        // Converts dp to pixels and truncates the result, for example 48 dp at density 2.75
        // becomes 132 px.
        fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
        fun detach(view: View) {
            (view.parent as? ViewGroup)?.removeView(view)
        }

        val topBar = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(4), 0, dp(10))
        }

        b.btnBack.setImageResource(R.drawable.approved_back)
        b.btnBack.setBackgroundResource(R.drawable.approved_quiet)
        detach(b.btnBack)
        topBar.addView(b.btnBack, LinearLayout.LayoutParams(dp(48), dp(48)))

        topBar.addView(ImageView(context).apply {
            setImageResource(R.drawable.zalrevan_wordmark)
            setPadding(dp(44), 0, dp(44), 0)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "TV Dark"
        }, LinearLayout.LayoutParams(0, dp(52), 1f))

        topBar.addView(TextView(context).apply {
            tag = "series_favorite"
            // Shows a filled heart when inList is true and an outline heart otherwise.
            text = if (inList) "\u2665" else "\u2661"
            textSize = 34f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            isFocusable = true; contentDescription = "Minha Lista"
            setBackgroundResource(R.drawable.approved_quiet)
            // Forwards the click to the existing My List button, so its handler keeps owning the
            // list state.
            setOnClickListener { b.btnMyList.performClick() }
        }, LinearLayout.LayoutParams(dp(48), dp(48)))

        val hero = FrameLayout(context)
        detach(b.ivDetailBanner)
        // The banner fills the hero frame.
        hero.addView(b.ivDetailBanner, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Added after the banner, so the scrim is drawn over it.
        hero.addView(View(context).apply { setBackgroundResource(R.drawable.approved_hero_scrim) }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        hero.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4), 0, dp(4), dp(14))
            addView(TextView(context).apply {
                text = "S \u00c9 R I E"; textSize = 12f
                setTextColor(Color.parseColor("#D573FF"))
            })
            detach(b.tvDetailTitle)
            b.tvDetailTitle.textSize = 26f
            addView(b.tvDetailTitle, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
            addView(TextView(context).apply {
                text = "Seu pr\u00f3ximo epis\u00f3dio, de onde voc\u00ea parou."
                textSize = 14f; setTextColor(Color.parseColor("#CDBBD9"))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
        }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))

        // The play button is detached first, so it can be inserted into the scroll content below.
        detach(b.btnPlayDetail)
        // The poster is removed first, so indices 0 to 2 put the top bar, hero and play button at
        // the top, ahead of the remaining children.
        scroll.removeView(poster)
        scroll.addView(topBar, 0, LinearLayout.LayoutParams(MATCH_PARENT, dp(66)))
        scroll.addView(hero, 1, LinearLayout.LayoutParams(MATCH_PARENT, dp(190)))
        scroll.addView(b.btnPlayDetail, 2, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { topMargin = dp(8) })
        b.seasonSection.setPadding(0, 0, 0, 0)

    }
}

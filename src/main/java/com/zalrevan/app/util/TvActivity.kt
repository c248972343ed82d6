/*
 * Base activity for TV screens. Every resume reruns the terms check and reapplies the visual
 * theme, and creation keeps the soft keyboard hidden while letting the window resize for input.
 */
package com.zalrevan.app.util

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

open class TvActivity : AppCompatActivity() {
  override fun onPostResume() {
    super.onPostResume()
    // Posting to the decor view defers theming until already queued work such as layout has run.
    window.decorView.post { VisualTheme.apply(this) }
  }

  override fun onResume() {
    super.onResume()
    // Runs on every resume, so returning from any screen re-evaluates the terms gate.
    TermsGate.check(this)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    WindowCompat.setDecorFitsSystemWindows(window, true)
    window.setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
    )
  }

  companion object {
    const val SELF_STYLED_FOCUS_TAG = "zalrevan:self_styled_focus"
  }
}

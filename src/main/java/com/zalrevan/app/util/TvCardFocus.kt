/*
 * Moves D-pad focus between cards in RecyclerView rails and grids. install gives each card a key
 * listener that calls move, which works out the neighbouring adapter position. If that position
 * has a bound view, move focuses it at once; if not, it starts a PendingMove. A PendingMove parks
 * focus on the RecyclerView, scrolls to the target and checks on each global layout until the
 * target view exists, then hands focus to it. pendingMoves keeps at most one move per
 * RecyclerView, and configure's key listener reads it to swallow keys while a move is in progress.
 */
package com.zalrevan.app.util

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.view.doOnNextLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import java.util.WeakHashMap

object TvCardFocus {
    /**
     * Weak keys mean this map alone does not keep a RecyclerView reachable. start cancels any
     * earlier entry before storing itself, and cancel removes only its own entry.
     */
    private val pendingMoves = WeakHashMap<RecyclerView, PendingMove>()

    fun hasPendingMove(view: View): Boolean = view is RecyclerView && pendingMoves.containsKey(view)

    /**
     * This is the position asked for, not the one finishWhenReady may resolve by stable id. It is
     * null when no move is pending.
     */
    fun pendingCardPosition(recycler: RecyclerView): Int? = pendingMoves[recycler]?.target

    /**
     * Makes the card itself the focus target (descendants are blocked from
     * focus) and handles D-pad moves and the menu key on it.
     */
    fun install(
        card: View,
        onMenu: (() -> Boolean)? = null
    ) {
        card.isFocusable = true
        card.isFocusableInTouchMode = false
        (card as? ViewGroup)?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        (card as? MaterialCardView)?.strokeWidth = (3 * card.resources.displayMetrics.density).toInt()
        card.setOnKeyListener { v, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when {
                // Menu fires once per press and ignores auto-repeat. With no callback, or one that
                // returns false, the key is left unhandled.
                keyCode == KeyEvent.KEYCODE_MENU && event.repeatCount == 0 -> onMenu?.invoke() ?: false
                else -> move(v, keyCode)
            }
        }
    }

    /**
     * Call once per rail. Disables clipping and item animations and swallows
     * D-pad keys while a move to an off-screen card is pending.
     */
    fun configure(recycler: RecyclerView) {
        // These focus settings are the resting state that PendingMove.start changes and cancel
        // restores.
        recycler.preserveFocusAfterLayout = true
        recycler.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        recycler.isFocusable = false
        recycler.clipChildren = false
        recycler.clipToPadding = false
        recycler.itemAnimator = null
        // While a move is pending, the RecyclerView holds focus and consumes the listed key codes,
        // so repeated presses do not start overlapping moves.
        recycler.setOnKeyListener { _, keyCode, _ ->
            pendingMoves.containsKey(recycler) && keyCode in intArrayOf(
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER,
            )
        }
    }

    fun focusFirst(recycler: RecyclerView) {
        if (recycler.adapter?.itemCount == 0 || !recycler.isShown) return
        // HomeRailsRecyclerView chooses its own first focus through focusFirstRow.
        if (recycler is HomeRailsRecyclerView) {
            recycler.focusFirstRow()
            return
        }
        val child = recycler.findViewHolderForAdapterPosition(0)?.itemView
        if (child != null) {
            child.requestFocus(View.FOCUS_DOWN)
            return
        }
        // The callback is registered before the scroll so that it runs on the layout the scroll
        // triggers, once position 0 is bound.
        recycler.doOnNextLayout {
            recycler.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus(View.FOCUS_DOWN)
        }
        recycler.scrollToPosition(0)
        recycler.requestLayout()
    }

    /**
     * Returns true when the key is consumed, including at edges where focus must stay put. Returns
     * false to let the default focus search run, as for UP from a grid's top row or any vertical
     * key in a horizontal rail.
     */
    private fun move(current: View, keyCode: Int): Boolean {
        // Only direct children of a RecyclerView with a linear or grid layout manager are handled.
        val recycler = current.parent as? RecyclerView ?: return false
        val layoutManager = recycler.layoutManager as? LinearLayoutManager ?: return false
        val itemCount = recycler.adapter?.itemCount ?: return false
        val position = recycler.getChildAdapterPosition(current)
        if (position == RecyclerView.NO_POSITION || itemCount == 0) return false

        val target: Int
        val direction: Int
        if (layoutManager is GridLayoutManager) {
            val columns = layoutManager.spanCount
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // At the left edge of a row the key is consumed so focus does not wrap to the
                    // previous row. For example, with 4 columns, position 8 gives 8 % 4 == 0.
                    if (position % columns == 0) return true
                    target = position - 1
                    direction = View.FOCUS_LEFT
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (position % columns == columns - 1 || position == itemCount - 1) return true
                    target = position + 1
                    direction = View.FOCUS_RIGHT
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Returning false on the top row lets focus leave the grid upward.
                    if (position < columns) return false
                    target = position - columns
                    direction = View.FOCUS_UP
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // With 4 columns and 10 items, the last row is (10-1)/4 = 2. Position 5
                    // targets 9, and position 7 targets min(11, 9) = 9, the last card of the
                    // partial row.
                    if (position / columns >= (itemCount - 1) / columns) return true
                    target = (position + columns).coerceAtMost(itemCount - 1)
                    direction = View.FOCUS_DOWN
                }
                else -> return false
            }
        } else if (layoutManager.orientation == RecyclerView.HORIZONTAL) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (position == 0) return true
                    target = position - 1
                    direction = View.FOCUS_LEFT
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (position == itemCount - 1) return true
                    target = position + 1
                    direction = View.FOCUS_RIGHT
                }
                else -> return false
            }
        } else {
            // Vertical linear lists leave every key to default focus handling.
            return false
        }

        // A bound holder means the target view exists now. Otherwise it is off-screen and needs a
        // scroll first.
        val holder = recycler.findViewHolderForAdapterPosition(target)
        if (holder != null) {
            holder.itemView.requestFocus(direction)
        } else {
            // Capturing the stable id lets finishWhenReady find the same item if positions shift
            // while the move waits.
            val targetId = recycler.adapter
                ?.takeIf { it.hasStableIds() }
                ?.getItemId(target)
            PendingMove(recycler, target, targetId, direction).start()
        }
        return true
    }

    /**
     * Tracks one move to an unbound position. It ends through cancel on success, on a 1.5 s
     * timeout, on detach, when focus leaves the RecyclerView, or when the adapter is swapped.
     */
    private class PendingMove(
        val recycler: RecyclerView,
        val target: Int,
        val targetId: Long?,
        val direction: Int,
    ) {
        private val originalAdapter = recycler.adapter
        private var registeredObserver: ViewTreeObserver? = null
        private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { finishWhenReady() }
        /**
         * Focus landing outside the RecyclerView means focus went elsewhere, so the move is
         * abandoned.
         */
        private val focusListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
            if (newFocus != null && !recycler.hasFocus()) cancel()
        }

        private val timeout = Runnable {
            // hasFocus is read before cancel because cancel makes the RecyclerView unfocusable,
            // which clears its focus. The first child that accepts focus then takes it, so focus
            // is not lost.
            val ensureTopLevelFocus = recycler.hasFocus()
            cancel()
            if (ensureTopLevelFocus && recycler.isShown) {
                for (index in 0 until recycler.childCount) {
                    if (recycler.getChildAt(index).requestFocus(direction)) break
                }
            }
        }

        private val attachmentListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = Unit
            override fun onViewDetachedFromWindow(view: View) = cancel()
        }

        /**
         * Listeners are added before the scroll and layout request so the resulting layout pass
         * reaches finishWhenReady. The RecyclerView takes focus with its children blocked, so no
         * card grabs focus while scrolling.
         */
        fun start() {
            pendingMoves[recycler]?.cancel()
            pendingMoves[recycler] = this
            recycler.viewTreeObserver.also {
                it.addOnGlobalLayoutListener(layoutListener)
                it.addOnGlobalFocusChangeListener(focusListener)
                // The observer is kept because cancel must remove listeners from this instance,
                // which may no longer be the view's current one.
                registeredObserver = it
            }
            recycler.addOnAttachStateChangeListener(attachmentListener)
            recycler.preserveFocusAfterLayout = false
            recycler.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            recycler.isFocusable = true
            recycler.requestFocus()
            recycler.scrollToPosition(target)
            recycler.requestLayout()
            recycler.postDelayed(timeout, 1500L)
        }

        /**
         * Runs on every global layout. It returns early while layout is unfinished and tries again
         * on the next pass.
         */
        private fun finishWhenReady() {
            if (!recycler.isShown || !recycler.hasFocus() || recycler.adapter !== originalAdapter) {
                cancel()
                return
            }
            if (recycler.isComputingLayout || recycler.isLayoutRequested) return

            val adapter = originalAdapter
            val itemCount = adapter?.itemCount ?: 0
            if (itemCount == 0) return
            // The stable id is looked up by scanning positions. If it is absent or gone, the
            // target is clamped, so target 12 with 10 items becomes 9.
            val resolvedTarget = targetId?.let { id ->
                (0 until itemCount).firstOrNull { adapter?.getItemId(it) == id }
            } ?: target.coerceAtMost(itemCount - 1)
            // If the target is not bound yet, the move waits for the next layout or the timeout.
            val holder = recycler.findViewHolderForAdapterPosition(resolvedTarget) ?: return

            // Let children take focus again now that the target is laid out.
            recycler.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            val moved = holder.itemView.requestFocus(direction)
            // If the focus request fails, the move stays pending until a later layout or the
            // timeout.
            if (moved) cancel()
        }

        private fun cancel() {
            // A move that has been replaced does nothing here, so it cannot undo the settings of
            // the move that replaced it.
            if (pendingMoves[recycler] !== this) return
            pendingMoves.remove(recycler)
            recycler.removeCallbacks(timeout)
            recycler.removeOnAttachStateChangeListener(attachmentListener)
            registeredObserver?.let {
                // A dead observer cannot be changed, so listeners are removed only while it is
                // alive.
                if (it.isAlive) {
                    it.removeOnGlobalLayoutListener(layoutListener)
                    it.removeOnGlobalFocusChangeListener(focusListener)
                }
            }
            registeredObserver = null
            // Restores the resting state set by configure.
            recycler.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            recycler.preserveFocusAfterLayout = true
            recycler.isFocusable = false
        }
    }
}

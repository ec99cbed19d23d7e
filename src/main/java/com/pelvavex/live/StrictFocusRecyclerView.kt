/*
 * A RecyclerView that handles D-pad key-down events itself, so focus steps to neighbouring adapter
 * positions. In a grid, up and down move by the span count, and in a linear list they move by one
 * item. focusItemAt focuses the target directly, or scrolls to it and retries after layout.
 * focusSearch then limits where vertical focus can leave the list.
 */
package com.pelvavex.live

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class StrictFocusRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    init {
        isFocusable = true
        // Items get focus before the list does, so the list only holds focus when no child takes
        // it.
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    /**
     * An off-screen target has no view yet, so the method scrolls first and posts the request
     * until after layout; if the view is still missing, nothing is focused.
     */
    private fun focusItemAt(lm: LayoutManager, targetPos: Int) {
        val targetView = lm.findViewByPosition(targetPos)
        if (targetView != null) targetView.requestFocus()
        else { scrollToPosition(targetPos); post { lm.findViewByPosition(targetPos)?.requestFocus() } }
    }

    // Moves D-pad focus item by item instead of letting the default focus search jump around.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        val lm = layoutManager ?: return super.dispatchKeyEvent(event)
        val focused = findFocus() ?: return super.dispatchKeyEvent(event)
        // When the list itself holds focus, there is no item position to step from.
        if (focused == this) return super.dispatchKeyEvent(event)
        val currentPos = getChildAdapterPosition(focused)
        val totalItems = adapter?.itemCount ?: 0
        val isRtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        // In RTL layouts the left key moves forward to higher positions, and the right key moves
        // back.
        val forwardKey = if (isRtl) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
        val backwardKey = if (isRtl) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT

        // GridLayoutManager extends LinearLayoutManager, so the grid branch must be tested first.
        when (lm) {
            is GridLayoutManager -> {
                val spanCount = lm.spanCount
                when (event.keyCode) {
                    // With spanCount 4, item 5 moves down to 9 only if the adapter has more than 9
                    // items.
                    KeyEvent.KEYCODE_DPAD_DOWN -> { val nextPos = currentPos + spanCount; if (nextPos < totalItems) { focusItemAt(lm, nextPos); return true } }
                    KeyEvent.KEYCODE_DPAD_UP -> { val prevPos = currentPos - spanCount; if (prevPos >= 0) { focusItemAt(lm, prevPos); return true } }
                    forwardKey -> { val nextPos = currentPos + 1; if (nextPos < totalItems) { focusItemAt(lm, nextPos); return true } }
                    // The first column (currentPos % spanCount == 0) is not consumed, so with span
                    // 4, item 4 does not go back to 3.
                    backwardKey -> { val prevPos = currentPos - 1; if (currentPos % spanCount != 0 && prevPos >= 0) { focusItemAt(lm, prevPos); return true } }
                }
            }
            is LinearLayoutManager -> {
                when (event.keyCode) {
                    // On the last item, DOWN is left to the default handling, where focusSearch
                    // keeps the current focus.
                    KeyEvent.KEYCODE_DPAD_DOWN -> { if (currentPos in 0 until totalItems - 1) { focusItemAt(lm, currentPos + 1); return true } }
                    KeyEvent.KEYCODE_DPAD_UP -> { if (currentPos > 0) { focusItemAt(lm, currentPos - 1); return true } }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    // Vertical focus may only leave the list upwards; downward moves outside it keep the current focus.
    override fun focusSearch(focused: View?, direction: Int): View? {
        val nextFocus = super.focusSearch(focused, direction)
        if (direction != View.FOCUS_UP && direction != View.FOCUS_DOWN) return nextFocus
        if (nextFocus != null) {
            var parent = nextFocus.parent
            // Walks up the view tree to check whether the candidate lies inside this list.
            while (parent != null) { if (parent == this) return nextFocus; parent = parent.parent }
            if (direction == View.FOCUS_UP) return nextFocus
        }
        // Also reached when no candidate exists, so the focused view stays as it is.
        return focused
    }
}

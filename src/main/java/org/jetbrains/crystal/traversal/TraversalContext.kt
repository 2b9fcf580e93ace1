/*
 * Holds focus targets in the order they were added and moves focus by index, calling requestFocus
 * on the chosen target's focusRequester. Steps of one or of pageSize are clamped to the list
 * bounds, and home and end jump to the first and last target. Version is snapshot state, so
 * anything reading it is notified on each invalidate.
 */
package org.jetbrains.crystal.traversal

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.runtime.collection.mutableVectorOf

class TraversalContext(private val pageSize: Int) {
    private val targets: MutableVector<TraversalTargetState> = mutableVectorOf()

    private val _version = mutableStateOf(0)

    val version: Int
        get() = _version.value

    fun invalidate() {
        // Wraps modulo 10, so 9 becomes 0, yet every call still stores a value different from the
        // current one.
        _version.value = (_version.value + 1) % 10
    }

    /**
     * The column's content changed: every target registers again, so the order follows the new
     * content.
     */
    fun onDisposeTraversal() {
        invalidate()
    }

    fun addTarget(target: TraversalTargetState) {
        targets += target
    }

    fun removeTarget(target: TraversalTargetState) {
        targets -= target
    }

    fun up() {
        up(1)
    }

    fun down() {
        down(1)
    }

    fun pageUp() {
        up(pageSize)
    }

    fun pageDown() {
        down(pageSize)
    }

    fun home() {
        targets.firstOrNull()?.apply {
            focusRequester.requestFocus()
        }
    }

    fun end() {
        targets.lastOrNull()?.apply {
            focusRequester.requestFocus()
        }
    }

    private fun getFocusedIndex(): Int {
        return targets.indexOfFirst { it.isFocused }
    }

    private fun up(count: Int) {
        if (targets.isEmpty()) return
        var focusedIndex = getFocusedIndex()
        // With nothing focused, start one past the end, so up(1) with 5 targets lands on index 4,
        // the last one.
        if (focusedIndex == -1) {
            focusedIndex = targets.size
        }
        val nextFocusedIndex = (focusedIndex - count).coerceAtLeast(0)
        targets[nextFocusedIndex].focusRequester.requestFocus()
    }

    private fun down(count: Int) {
        if (targets.isEmpty()) return
        val focusedIndex = getFocusedIndex()
        // With nothing focused the index is -1, so down(1) lands on index 0; with 5 targets,
        // focused index 3 and count 10, the result 13 is clamped to 4.
        val nextFocusedIndex = (focusedIndex + count).coerceAtMost(targets.size - 1)
        targets[nextFocusedIndex].focusRequester.requestFocus()
    }
}

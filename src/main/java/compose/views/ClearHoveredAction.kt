/*
 * Turns the hover flag off and always returns false.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class ClearHoveredAction(private val hoveredState: MutableState<Boolean>) : () -> Boolean {
    override fun invoke(): Boolean {
        hoveredState.value = false
        return false
    }
}

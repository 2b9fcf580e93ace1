/*
 * Turns the hover flag on and always returns false.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class SetHoveredAction(private val hoveredState: MutableState<Boolean>) : () -> Boolean {
    override fun invoke(): Boolean {
        hoveredState.value = true
        return false
    }
}

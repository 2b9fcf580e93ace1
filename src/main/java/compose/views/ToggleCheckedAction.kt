package compose.views

import androidx.compose.runtime.MutableState

internal class ToggleCheckedAction(private val checkedState: MutableState<Boolean>) : Function1<Boolean, Unit> {
    // Toggles the stored state; the passed value is ignored.
    override fun invoke(checked: Boolean) {
        // Even when checked already equals the stored value, the state still flips.
        checkedState.value = !checkedState.value
    }
}

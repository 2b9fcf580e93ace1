/*
 * Callback that stores each string it receives in the given state, so "b" sets the state to "b".
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class SetSelectedValueAction(
    private val selectedValueState: MutableState<String>
) : Function1<String, Unit> {

    override fun invoke(newValue: String) {
        selectedValueState.value = newValue
    }
}

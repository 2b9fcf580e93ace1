/*
 * Callback that sets the shared dialog visibility state to true, opening whatever observes it.
 */
package compose.views

import androidx.compose.runtime.MutableState

class SetDialogVisibleAction(private val dialogVisibleState: MutableState<Boolean>) : Function0<Unit> {
    override operator fun invoke() {
        dialogVisibleState.value = true
    }
}

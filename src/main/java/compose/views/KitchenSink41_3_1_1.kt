/*
 * Action that shows a dialog by setting its visibility state to true; repeated calls leave it
 * true.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class KitchenSink41_3_1_1(private val dialogVisibleState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        dialogVisibleState.value = true
    }
}

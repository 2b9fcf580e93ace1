/*
 * Invoking this launches a coroutine on the given scope that shows a snackbar built from the
 * checked state.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class KitchenSink41_3_2(private val scope: CoroutineScope, private val snackbarManager: SnackbarManager, private val checkedState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        // Returns at once; the snackbar appears later, when the launched coroutine runs.
        scope.launch(block = KitchenSink41_3_2_1(snackbarManager, checkedState))
    }
}

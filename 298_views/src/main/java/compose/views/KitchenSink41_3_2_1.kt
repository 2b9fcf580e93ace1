/*
 * Coroutine body that turns the current checked value into snackbar data and hands it to the
 * manager.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.CoroutineScope

internal class KitchenSink41_3_2_1(private val snackbarManager: SnackbarManager, private val checkedState: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // The value is read when the coroutine runs, not when it was launched, so a change made in
        // between is the one shown.
        val data = SnackbarInfo.test(checkedState.value)
        snackbarManager.showSnackbar(data)
    }
}

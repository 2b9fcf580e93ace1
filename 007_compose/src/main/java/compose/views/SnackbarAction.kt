/*
 * Launches a coroutine on GlobalScope that shows a short snackbar on the given scaffold, with the
 * message and action label from SnackbarInfo.test(). invoke returns at once without waiting for
 * the snackbar.
 */
package compose.views

import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarDuration
import com.jetbrains.toolbox.SnackbarInfo
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SnackbarAction(private val scaffoldState: ScaffoldState) : Function0<Unit> {
    override operator fun invoke() {
        GlobalScope.launch() {
            val info = SnackbarInfo.test()
            scaffoldState.snackbarHostState.showSnackbar(info.legacyMessage, info.legacyActionLabel, SnackbarDuration.Short)
        }
    }
}

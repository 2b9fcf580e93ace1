/*
 * Renders a SnackbarHost bound to the given state, and uses the shared lambda_27 composable to
 * draw each snackbar.
 */
package compose.views

import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable

internal object KitchenSinkLambda21 {
    @Composable
    operator fun invoke(state: SnackbarHostState) {
        SnackbarHost(state, snackbar = KitchenSinkSingletons.lambda_27)
    }
}

/*
 * Supplies a snackbar slot that renders each SnackbarData it receives through DismissableSnackbar.
 */
package compose.views

import androidx.compose.material.SnackbarData
import androidx.compose.runtime.Composable
import compose.components.snackbars.DismissableSnackbar

internal object ComposableSingletonsKitchenSinkKt20 {
  val content: @Composable (SnackbarData) -> Unit = { data: SnackbarData ->
    DismissableSnackbar(data)
  }
}

/*
 * Renders AlertDialog content in a Popup positioned by DialogPositionProvider and wrapped in a
 * Surface with DialogShape and 24dp elevation.
 */
package compose.components

import androidx.compose.material.AlertDialogProvider
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup

/**
 * Shows alert dialog content centered in a focusable popup.
 */
private object DialogProvider : AlertDialogProvider {

    @Composable
    override fun AlertDialog(
        onDismissRequest: () -> Unit,
        content: @Composable () -> Unit
    ) {
        // Dismiss requests from the popup go straight to the caller's onDismissRequest, and
        // focusable lets the popup receive key input.
        Popup(
            popupPositionProvider = DialogPositionProvider,
            onDismissRequest = onDismissRequest,
            focusable = true
        ) {
            Surface(
                shape = DialogShape(),
                elevation = 24.dp,
                content = content
            )
        }
    }
}

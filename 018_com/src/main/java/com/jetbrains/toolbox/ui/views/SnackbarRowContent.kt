/*
 * Builds a Compose row of snackbar demo controls that share caller-owned state holders. The open
 * button launches a coroutine that hands the manager, text, default text, text-only flag and
 * snackbarInfo holder to openSnackbar. The checkbox flips the text-only flag. A close button fades
 * in while snackbarInfo holds a value and asks the manager to close that snackbar.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.geometry.unit

class SnackbarRowContent(
    private val scope: CoroutineScope,
    private val snackbarManager: SnackbarManager,
    private val snackbarText: MutableState<TextFieldValue>,
    private val defaultText: String,
    private val textOnlyChecked: MutableState<Boolean>,
    private val snackbarInfo: MutableState<SnackbarInfo?>,
) {
    @Composable
    fun RowScope.Content() {
        // Keyed on scope and snackbarManager only, because the state holders are read when the
        // lambda runs, not when it is built.
        val openSnackbar: () -> Unit = remember(scope, snackbarManager) {
            {
                scope.launch {
                    openSnackbar(
                        snackbarManager,
                        snackbarText,
                        defaultText,
                        textOnlyChecked,
                        snackbarInfo
                    )
                }
            }
        }
        Button("Open snackbar", primary = true, onClick = openSnackbar)

        // Ignores the Boolean it is given and negates the stored value instead, so each click
        // flips it once.
        val onSnackbarTextOnlyCheckedChanged = remember {
            { _: Boolean -> textOnlyChecked.value = !textOnlyChecked.value }
        }
        Checkbox(
            "text-only",
            textOnlyChecked.value,
            onCheckedChange = onSnackbarTextOnlyCheckedChanged,
        )

        // Reading snackbarInfo.value here recomposes the row when a snackbar opens or closes.
        FadeInOut(snackbarInfo.value != null) {
            Row {
                Spacer(Modifier.width(1.unit))
                // snackbarInfo.value is read inside the launched coroutine, so it closes whichever
                // snackbar is current at click time.
                val closeSnackbar: () -> Unit = remember(scope, snackbarManager) {
                    { scope.launch { snackbarManager.closeSnackbar(snackbarInfo.value!!) } }
                }
                Button("Close snackbar", onClick = closeSnackbar)
            }
        }
    }
}

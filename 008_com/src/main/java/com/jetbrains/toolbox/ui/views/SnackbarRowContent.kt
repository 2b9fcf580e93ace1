/*
 * A composable row lets the user type snackbar text, toggle a text-only flag and open a snackbar
 * through the manager read from LocalSnackbarManager. The remembered states for the text, the flag
 * and the current snackbar info are all passed to snackbarCoroutine, which the button launches in
 * the composition's coroutine scope. The same info state, with that scope and the manager, also
 * goes to SnackbarInfoContent.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.ui.LocalSnackbarManager
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

private object SnackbarRowContent {

    @Composable
    operator fun RowScope.invoke() {
        val snackbarManager = LocalSnackbarManager.current
        val ulTitleText = "Snackbar text"
        // This scope is tied to the composition, so coroutines launched from the button are
        // cancelled when this content leaves composition.
        val scope = rememberCoroutineScope()
        val textOnlyCheckedState = remember { mutableStateOf(false) }
        val snackbarTextState = remember { mutableStateOf(TextFieldValue("")) }
        // This state starts as null, so the info panel below stays hidden until something sets it.
        val snackbarInfoState: MutableState<SnackbarInfo?> = remember { mutableStateOf(null) }

        VerticalZebra(
            padding = 1.unit
        ) {
            Input(
                snackbarTextState.value,
                onValueChange = { snackbarTextState.value = it },
                placeholder = ulTitleText
            )

            HorizontalZebra(
                padding = 1.unit,
                alignment = Alignment.CenterVertically,
            ) {

                // The click itself does not suspend: it launches snackbarCoroutine and passes the
                // placeholder text along with the typed text state.
                Button("Open snackbar", onClick = { scope.launch { snackbarCoroutine(snackbarManager, snackbarTextState, ulTitleText, textOnlyCheckedState, snackbarInfoState) } }, enabled = true)

                Checkbox(
                    text =  "text-only",
                    checked = textOnlyCheckedState.value,
                    onCheckedChange = { textOnlyCheckedState.value = it }
                )

                // Shown only while a snackbar is open
                FadeInOut(isVisible = snackbarInfoState.value != null) {
                    SnackbarInfoContent(scope, snackbarManager, snackbarInfoState)
                }
            }
        }
    }
}

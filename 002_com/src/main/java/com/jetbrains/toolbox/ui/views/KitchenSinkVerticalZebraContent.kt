/*
 * Renders a snackbar demo: a text input, an "Open snackbar" button, a "text-only" checkbox, and a
 * "Close snackbar" button that fades in only while snackbarInfo is non-null. All state lives in
 * the caller's MutableState parameters, which the input and checkbox write and the button handlers
 * read. Clicks launch openSnackbar or dismissSnackbar on the caller's coroutine scope.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun ColumnScope.KitchenSinkVerticalZebraContent(
    defaultText: String,
    snackbarText: MutableState<TextFieldValue>,
    scope: CoroutineScope,
    snackbarManager: SnackbarManager,
    textOnlyCheckedState: MutableState<Boolean>,
    snackbarInfo: MutableState<SnackbarInfo?>
) {
    // The change lambda is remembered, so recompositions reuse the same instance; defaultText
    // shows as the placeholder.
    Input(
        value = snackbarText.value,
        onValueChange = remember { { value: TextFieldValue -> snackbarText.value = value } },
        placeholder = defaultText,
    )
    HorizontalZebra(
        space = 1.unit,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Button(
            text = "Open snackbar",
            onClick = {
                scope.launch {
                    openSnackbar(snackbarManager, snackbarText, defaultText, textOnlyCheckedState, snackbarInfo)
                }
            },
            primary = true,
        )

        // The handler ignores the value it receives and negates the current state, so each
        // callback flips the flag once.
        Checkbox(
            text = "text-only",
            checked = textOnlyCheckedState.value,
            onCheckedChange = remember { { _: Boolean -> textOnlyCheckedState.value = !textOnlyCheckedState.value } },
        )

        // A non-null snackbarInfo shows the close button, and null fades it out.
        FadeInOut(snackbarInfo.value != null) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The spacer sits inside the faded content, so the gap before the button comes and
                // goes with it.
                Spacer(Modifier.width(1.unit))
                Button(
                    text = "Close snackbar",
                    onClick = {
                        scope.launch {
                            dismissSnackbar(snackbarManager, snackbarInfo)
                        }
                    },
                )
            }
        }
    }
}

/*
 * Builds a demo row for trying out snackbars: a text input, an "Open snackbar" button, a text-only
 * checkbox, and an animated area. The remembered states for text, the checkbox and the current
 * SnackbarInfo are handed to showSnackbar and SnackbarFadeContent, so all three pieces work on the
 * same values. The fade area is visible only while snackbarInfo is non-null.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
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

val KitchenSinkSnackbarRow: @Composable RowScope.() -> Unit = {
    val snackbarManager = LocalSnackbarManager.current

    val defaultText = "Snackbar text"
    val scope = rememberCoroutineScope()
    val textOnlyCheckedState = remember {
        mutableStateOf(false)
    }

    val snackbarText = remember {
        // Starts empty. The default text is only a placeholder, so the real value stays "" until
        // the user types.
        mutableStateOf(
            TextFieldValue("")
        )
    }

    val snackbarInfo = remember {
        // Null means no snackbar info is held, which hides the fade area.
        mutableStateOf<SnackbarInfo?>(null)
    }

    VerticalZebra(spacing = 1.unit) {
        Input(
            value = snackbarText.value,
            onValueChange = { snackbarText.value = it },
            placeholder = defaultText,
        )
        HorizontalZebra(spacing = 1.unit, alignment = Alignment.CenterVertically) {
            Button(
                text = "Open snackbar",
                active = true,
                onClick = {
                    scope.launch {
                        showSnackbar(snackbarManager, snackbarText, defaultText, textOnlyCheckedState, snackbarInfo)
                    }
                },
            )
            Checkbox(
                text = "text-only",
                checked = textOnlyCheckedState.value,
                onChange = { textOnlyCheckedState.value = !textOnlyCheckedState.value }
            )

            FadeInOut(
                when {
                    snackbarInfo.value != null -> true
                    else -> false
                },
            ) {
                SnackbarFadeContent(scope, snackbarManager, snackbarInfo)
            }
        }
    }
}

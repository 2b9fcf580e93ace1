/*
 * Applies the theme's body2 text style to snackbar content and picks the layout: text only when no
 * action is given, otherwise a layout that also takes the action.
 */
package com.jetbrains.toolbox.ui.snackbars

import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

@Composable
fun SnackbarTextStyle(action: @Composable (() -> Unit)?, content: @Composable () -> Unit) {
    val textStyle: TextStyle = MaterialTheme.typography.body2
    ProvideTextStyle(value = textStyle) {
        if (action == null)
            TextOnlySnackbar(content)
        else
            NewLineButtonSnackbar(content, action)
    }
}

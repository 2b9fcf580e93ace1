/*
 * Shows a snackbar title from the first string and a body from the second, both in dialog
 * typography, with the body wrapped by snackbarBodyContent.
 */
package com.jetbrains.toolbox.ui.snackbars

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.Strings
import org.jetbrains.crystal.POPUP_TEXT_COLOR
import org.jetbrains.crystal.theme.dialogText
import org.jetbrains.crystal.theme.dialogTitle

@Composable
fun ColumnScope.SnackbarTitleAndBody(contents: Strings) {
    // Both strings must be non-null here, because a null string1 or string2 throws.
    Text(
            text = contents.string1!!,
            style = MaterialTheme.typography.dialogTitle
    )
    snackbarBodyContent {
        Text(
                text = contents.string2!!,
                style = MaterialTheme.typography.dialogText,
                color = POPUP_TEXT_COLOR.current
        )
    }
}

package com.jetbrains.toolbox.ui.snackbars

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.Strings
import org.jetbrains.crystal.POPUP_TEXT_COLOR
import org.jetbrains.crystal.decorations.getDialogText
import org.jetbrains.crystal.decorations.getDialogTitle

@Composable
fun ColumnScope.SnackbarTitleAndBody(contents: Strings) {
    // Both string1 and string2 must be non-null; either missing throws NullPointerException.
    Text(
            text = contents.string1!!,
            style = MaterialTheme.typography.getDialogTitle()
    )
    // Only the body goes through snackbarBodyContent; the title stays outside it.
    snackbarBodyContent {
        Text(
                text = contents.string2!!,
                style = MaterialTheme.typography.getDialogText(),
                color = POPUP_TEXT_COLOR.current
        )
    }
}

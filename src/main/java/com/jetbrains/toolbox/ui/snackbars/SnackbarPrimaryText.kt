/*
 * Renders a snackbar's primary line as one Compose Text, using the theme's dialogText typography,
 * with the text taken from the given Strings value.
 */
package com.jetbrains.toolbox.ui.snackbars

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.Strings
import org.jetbrains.crystal.theme.dialogText

@Composable
fun SnackbarPrimaryText(contents: Strings) {
    // Shows only string2; a null string2 throws NullPointerException.
    Text(text = contents.string2!!, style = MaterialTheme.typography.dialogText)
}

/*
 * Builds a snackbar's action row from one label string, which Strings.split turns into up to two
 * texts. The first text becomes a primary button that performs the snackbar action, and the second
 * becomes a secondary button that dismisses it.
 */
package com.jetbrains.toolbox.ui.snackbars

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.Strings
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun SnackbarActionRow(actionLabel: String, snackbarData: SnackbarData) {
    HorizontalZebra(
            spacing = 1.unit,
            modifier = Modifier.padding(bottom = 1.25.unit).fillMaxWidth()
    ) {
        val buttonTexts = Strings.split(actionLabel)
        // Each button is drawn only when its text is non-null, so a label that splits into one
        // text shows just the action button.
        buttonTexts.string1?.let {
            Button(
                    text = it,
                    onClick = { snackbarData.performAction() },
                    primary = true
            )
        }
        buttonTexts.string2?.let {
            Button(
                    text = it,
                    onClick = { snackbarData.dismiss() },
                    secondary = true,
            )
        }
    }
}

/*
 * Shows a link button that flips an error message on and off, in a column aligned to top and start
 * inside the caller's row. The flag survives recomposition. Each click inverts it, and
 * ErrorMessage gets the current flag with the first lorem ipsum sentence as its text.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.components.LoremIpsumSentences
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.geometry.unit

internal object KitchenSinkLambda79 {
    @Composable
    operator fun RowScope.invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The flag starts false and is kept by remember, so it survives recomposition instead
            // of resetting on each redraw.
            var displayError by remember { mutableStateOf(false) }
            LinkButton(
                text =  "Toggle error message",
                onClick = { displayError = !displayError },
            )

            // Keeps one unit of space between the button and the message.
            Spacer(modifier = Modifier.height(1.unit))

            ErrorMessage(error = LoremIpsumSentences.first(), displayError = displayError)
        }
    }
}

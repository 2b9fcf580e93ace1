/*
 * Demo section with a link button above an error message, where the button toggles the flag passed
 * to ErrorMessage.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.components.LoremIpsumSentences
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.geometry.unit

/**
 * Section for demo purposes.
 */
@Composable
fun RowScope.KitchenSinkToggleErrorContent() {
  Column {
    // The flag is remembered so that it survives recomposition. It starts false, so the message
    // starts hidden until the first click.
    var displayError by remember { mutableStateOf(false) }
    // Each click inverts the flag, so the message alternates between shown and hidden.
    LinkButton("Toggle error message", { displayError = !displayError })
    Spacer(Modifier.height(1.unit))
    ErrorMessage(LoremIpsumSentences.first(), displayError)
  }
}

/*
 * Renders the opening sentence of LoremIpsumSentences as an error message; first() throws if that
 * list is empty.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.components.LoremIpsumSentences

@Composable
fun RowScope.KitchenSinkLambda75() {
    ErrorMessage(LoremIpsumSentences.first())
}

package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.WarningMessage
import com.jetbrains.toolbox.ui.components.LoremIpsumSentences

@Composable
fun RowScope.KitchenSinkLambda74() {
    // first() throws NoSuchElementException if LoremIpsumSentences is empty; only the opening
    // sentence is shown.
    WarningMessage(LoremIpsumSentences.first())
}

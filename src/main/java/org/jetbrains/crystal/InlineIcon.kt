package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em

/**
 * An icon that a [TaggedText] draws where its text holds `[icon]id[/icon]`, in a square of [size]
 * in the line; [content] draws it with the modifier that fits it into that square.
 */
class InlineIcon(
    val id: String,
    val size: TextUnit = 1.em,
    val content: @Composable (Modifier) -> Unit,
)

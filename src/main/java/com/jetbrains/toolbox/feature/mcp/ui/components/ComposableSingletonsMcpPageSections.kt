/*
 * Holds reusable composable content: a hint text whose bracket tags mark a clickable link, and a
 * block that draws nothing.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.runtime.Composable
import org.jetbrains.crystal.TaggedText

internal val autofillHint: @Composable () -> Unit = {
    TaggedText(
        text = "or [link]paste JSON from clipboard[/link] to autofill",
        onLinkClick = { println("AUTOFILL") },
        )
}

/** Composable content that draws nothing. */
internal val emptyContent: @Composable () -> Unit = {
}

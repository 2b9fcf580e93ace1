/*
 * Supplies two composable section bodies: one that emits nothing, and one that shows the clipboard
 * autofill hint as tagged text.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.TaggedText

internal val emptySectionContent: @Composable () -> Unit = {
}

internal val pasteJsonAutofillText: @Composable () -> Unit = {
    TaggedText(
        "or [link]paste JSON from clipboard[/link] to autofill",
        Modifier,
        remember { { _: String -> println("AUTOFILL") } }
    )
}

/*
 * Padding callback that ignores the given padding and draws the screen box on the background
 * colors, passing toolboxUi along.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.WithBackgroundColors

internal class ToolboxWindowContentPaddingLambda(
    private val toolboxUi: ToolboxUi,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(paddingValues: PaddingValues) {
        WithBackgroundColors(content = ToolboxWindowContentBoxLambda(toolboxUi))
    }
}

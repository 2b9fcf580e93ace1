package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import org.jetbrains.crystal.SecondaryText

/**
 * A composable class responsible for rendering the description of an available tool.
 *
 * It takes a [AvailableToolViewState] object, which holds various properties
 * (such as the tool's description).
 *
 * @property availableTool The view state for the available tool containing the description.
 */
internal class AvailableToolDescription(
    private val availableTool: AvailableToolViewState
) {
    /**
     * The main composable invocation which displays the tool description as a secondary text.
     */
    @Composable
    operator fun invoke() {
        // The description from the view state is shown as secondary text with no trimming or
        // fallback applied here.
        SecondaryText(text = availableTool.description)
    }
}

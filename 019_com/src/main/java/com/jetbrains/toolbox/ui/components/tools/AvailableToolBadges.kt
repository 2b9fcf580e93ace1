package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState

/**
 * A composable class responsible for rendering the "badges" row for an available tool view.
 *
 * This class requires key tool metadata (as a [AvailableToolViewState]) to decide which badges
 * should be shown and also uses some additional flags such as [isNew],
 * [licensed], and [fallback].
 *
 * @property isNew Indicates whether the tool is new and should display the "NEW" badge.
 * @property licensed Indicates whether the tool has a license.
 * @property fallback The fallback flag passed to [ToolBadgesRow].
 * @property availableTool The view state of the tool containing metadata such as identifier.
 */
internal class AvailableToolBadges(
    private val isNew: Boolean,
    private val licensed: Boolean,
    private val fallback: Boolean,
    private val availableTool: AvailableToolViewState
) {
    /**
     * Composable invocation that lays out the badges row.
     *
     * @param badgesRowModifier A modifier used to apply layout changes to the row displaying badges.
     */
    @Composable
    operator fun invoke(badgesRowModifier: Modifier) {
        // Keyed on availableTool, so the lambda is rebuilt only when the tool changes and
        // ToolBadgesRow gets the same instance across recompositions.
        val lastAction = remember<FusFieldDescriptions.UIToolAction.() -> Unit>(availableTool) {
            {
                source = FusEnums.UISource.TOOL_TAB
                // The usage event records the tool tab as its source and this tool's id.
                tool = availableTool.toolId
            }
        }

        // Available tools are never shown as promoted or installing, and the fallback flag is what
        // marks the tool as prepackaged.
        ToolBadgesRow(
            modifier = badgesRowModifier,
            isNew = isNew,
            isLicensed = licensed,
            isPrepackaged = fallback,
            isRenamed = isRenamed(availableTool),
            isPromoted = false,
            isInstalling = false,
            action = lastAction
        )
    }
}

/*
 * Draws the badge row for an available tool and supplies a logging callback that stamps each UI
 * action with the tool-tab source and this tool's id.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState

class AvailableToolBadges(
    private val isNew: Boolean,
    private val licensed: Boolean,
    private val fallback: Boolean,
    private val availableTool: AvailableToolViewState
) {
    @Composable
    operator fun invoke(badgesRowModifier: Modifier) {
        // remember, keyed on availableTool, keeps the same lambda across recompositions and builds
        // a new one only when a different tool object is passed.
        val logAction: (FusFieldDescriptions.UIToolAction) -> Unit = remember(availableTool) {
            { action ->
                action.source = FusEnums.UISource.TOOL_TAB
                action.tool = availableTool.toolId
            }
        }
        // renamed is computed from the tool on every call, while the other flags are fixed when
        // the object is constructed.
        ToolBadgesRow(
            badgesRowModifier,
            isNew,
            licensed = licensed,
            fallback = fallback,
            renamed = availableTool.isRenamed(),
            action = logAction
        )
    }
}

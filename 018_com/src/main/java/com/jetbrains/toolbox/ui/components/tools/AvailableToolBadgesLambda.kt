/*
 * Shows the badge row for one tool in the available-tools list. It passes the new,
 * free-for-non-commercial-use, licensed and renamed flags to ToolBadgesRow, along with a click
 * handler. That handler marks the click's statistics record with the tool tab as its source and
 * with the tool's id.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState

@Composable
private fun AvailableToolBadges(
    isNew: Boolean,
    freeForNonCommercialUse: Boolean,
    licensed: Boolean,
    availableTool: AvailableToolViewState,
    badgesRowModifier: Modifier
) {
    // Keyed on availableTool, so the same handler instance is kept across recompositions and
    // rebuilt only when a different tool state arrives.
    val onClick = remember(availableTool) {
        { clickData: UIToolAction ->
            clickData.source = UISource.TOOL_TAB
            clickData.tool = availableTool.toolId
        }
    }
    // The renamed flag is read from the tool state, while the other flags come in as parameters.
    ToolBadgesRow(
        badgesRowModifier,
        isNew = isNew,
        freeForNonCommercialUse = freeForNonCommercialUse,
        licensed = licensed,
        renamed = availableTool.isRenamed,
        collect = false,
        onClick = onClick
    )
}

/*
 * Builds the header row for the available-tools column: it shows the filtered tool count,
 * highlights the header when any tool is in a fresh period still marked Freshness.Unseen, and
 * hosts AvailableToolsToggle as its content. The header counts as collapsed only when the tools
 * are hidden and the warning is not shown.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

@Composable
internal fun RowScope.AvailableToolsColumn(
    filteredAvailableTools: List<AvailableToolViewState>,
    tbeWarningVisible: Boolean,
    finalAvailableToolsVisibility: State<Boolean>,
    i18n: I18n,
    hideAvailableTools: () -> Unit,
    toolsListViewModel: ToolsListViewModel,
    internalSettings: InternalSettings
) {
    // A null freshnessPeriod counts as not fresh, and an empty list yields false.
    val unseenFreshTools = filteredAvailableTools
        .any { tool -> tool.freshnessPeriod?.let { it.isFresh() && it.freshness == Freshness.Unseen } ?: false }

    ColumnHeader(
        entryListCount = filteredAvailableTools.size,
        isCollapsed = !finalAvailableToolsVisibility.value && !tbeWarningVisible,
        highlight = unseenFreshTools,
        content =
            { AvailableToolsToggle(
                i18n,
                hideAvailableTools,
                finalAvailableToolsVisibility,
                toolsListViewModel,
                internalSettings
            )
        }
    )
}

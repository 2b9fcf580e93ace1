package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * Builds the collapsible available-tools list. The header actions and the body get the same
 * filteredAvailableTools and tbeWarningVisible. The body also gets togglingState, which this
 * function sets to true on show and false on hide.
 */
@Composable
internal fun ToolsListAvailableContent(
    i18n: I18n,
    toolsListViewModel: ToolsListViewModel,
    internalSettings: InternalSettings,
    hideAvailableTools: () -> Unit,
    filteredAvailableTools: List<AvailableToolViewState>,
    tbeWarningVisible: Boolean,
    finalAvailableToolsVisibility: State<Boolean>,
    togglingState: MutableState<Boolean>,
    availableToolsLoading: Boolean,
    connectedToTbe: Boolean,
    onToolInstalling: () -> Unit
) {
    // The onShow and onHide lambdas are remembered without keys, so they keep writing to the
    // togglingState passed on first composition; a different MutableState passed later is never
    // updated. Their Boolean argument is ignored. Reading finalAvailableToolsVisibility.value here
    // for isOpen makes this function recompose whenever that state changes.
    CollapsibleColumn(
        titleContent = {
            ToolsListItems(
                filteredAvailableTools = filteredAvailableTools,
                tbeWarningVisible = tbeWarningVisible,
                finalAvailableToolsVisibility = finalAvailableToolsVisibility,
                i18n = i18n,
                hideAvailableTools = hideAvailableTools,
                toolsListViewModel = toolsListViewModel,
                internalSettings = internalSettings
            )
        },
        accessibleContent = i18n.tr("List of available tools"),
        modifier = Modifier
            .highlightable(AvailableToolsList, ThemeColor(Color.Transparent))
            .then(
                // A local list fed from a non-production source is outlined in red
                if (toolsListViewModel.isRemote || internalSettings.toolFeedSource == ToolFeedSource.PRODUCTION) Modifier
                else Modifier.border(
                    width = 2.dp,
                    color = CrystalPalette.Statuses.red.current,
                    shape = RoundedCornerShape(1.unit)
                )
            ),
        expanded = finalAvailableToolsVisibility.value,
        onHeaderClick = hideAvailableTools,
        onAnimationStart = remember {
            { _: Boolean ->
                togglingState.value = true
            }
        },
        onAnimationEnd = remember {
            { _: Boolean ->
                togglingState.value = false
            }
        },
        expandedContent = {
            ToolsListCollapsibleContent(
                tbeWarningVisible = tbeWarningVisible,
                availableToolsLoading = availableToolsLoading,
                filteredAvailableTools = filteredAvailableTools,
                connectedToTbe = connectedToTbe,
                toolsListViewModel = toolsListViewModel,
                onToolInstalling = onToolInstalling,
                togglingState = togglingState
            )(this)
        }
    )
}

/** The available-tools section as a highlight target. */
private object AvailableToolsList : HighlightTarget

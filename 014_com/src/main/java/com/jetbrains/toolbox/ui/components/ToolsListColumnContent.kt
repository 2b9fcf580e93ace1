/*
 * Lays out the tools list as up to two collapsible sections. The installed section appears only
 * when shownInstalledTools is non-empty. The available section appears when no filter text is
 * entered or when at least one available tool matches. A spacer is placed between them only when
 * both are shown. The available section's expanded state is read from
 * finalAvailableToolsVisibility, and every collapse or expand goes through hideAvailableTools.
 * togglingState is set by the section button's enter and leave callbacks and passed down to the
 * rows.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import org.jetbrains.crystal.layout.CollapsibleColumn
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

/**
 * Declared on ColumnScope so both sections stack inside the caller's column. installedTools feeds
 * the installed header content, while shownInstalledTools feeds the rows and decides whether that
 * section exists.
 */
@Composable
internal fun ColumnScope.ToolsListColumnContent(
    shownInstalledTools: List<InstalledToolViewState>,
    filter: String,
    filteredAvailableTools: List<AvailableToolViewState>,
    i18n: I18n,
    installedTools: List<InstalledToolViewState>,
    toolsListViewModel: ToolsListViewModel,
    statisticsManager: StatisticsManager,
    allowReordering: Boolean,
    listIsFiltered: Boolean,
    scope: CoroutineScope,
    informationalOnboardingFulfilled: Boolean,
    onboardingViewModel: OnboardingViewModel,
    firstInstalledEntryModelState: MutableState<InstalledToolViewState>,
    onToolLaunching: () -> Unit,
    onToolLaunched: () -> Unit,
    newUninstallingToolState: MutableState<NewToolUninstallInfo?>,
    filterDependentAvailableToolsVisibility: MutableState<Boolean?>,
    storageManager: StorageManager,
    finalAvailableToolsVisibility: State<Boolean>,
    tbeWarningVisible: Boolean,
    connectedToTbe: Boolean,
    onToolInstalling: () -> Unit
) {
    val showInstalledHeaders = shownInstalledTools.isNotEmpty()
    // With no filter text, the section stays even when no tools are available. With a filter that
    // matches nothing, the section is hidden entirely.
    val showAvailableHeaders = filter.isEmpty() || filteredAvailableTools.isNotEmpty()
    if (showInstalledHeaders) {
        CollapsibleColumn(
            title = i18n.trc("Installed tools list header title", "Installed"),
            modifier = Modifier.zIndex(1f),
            separator = false,
            headerContent = { },
            content = {
                ToolsListInstalledContent(
                    filter,
                    installedTools,
                    i18n,
                    toolsListViewModel,
                    statisticsManager
                )
            },
            listContent = {
                ToolsListInstalledItems(
                    allowReordering,
                    listIsFiltered,
                    shownInstalledTools,
                    scope,
                    toolsListViewModel,
                    informationalOnboardingFulfilled,
                    onboardingViewModel,
                    firstInstalledEntryModelState,
                    onToolLaunching,
                    statisticsManager,
                    onToolLaunched,
                    newUninstallingToolState,
                )
            }
        )
        // The spacer only separates two visible sections, so it is skipped when the available
        // section is hidden.
        if (showAvailableHeaders) {
            ToolsGroupSpacer()
        }
    }
    if (showAvailableHeaders) {
        val hideAvailableTools: () -> Unit = {
            // Without a filter-dependent visibility the change goes through the stored settings
            if (filterDependentAvailableToolsVisibility.value == null) {
                // Runs in a coroutine on the passed scope, so the click handler returns before the
                // stored change finishes.
                scope.launch { hideAvailableToolsCoroutine(storageManager) }
            } else {
                // Flips the override, for example true becomes false. The !! rests on this branch
                // being reached only when the value is non-null.
                filterDependentAvailableToolsVisibility.value = !filterDependentAvailableToolsVisibility.value!!
            }
        }
        // remember keeps a single flag across recompositions, so the value set by the enter and
        // leave callbacks persists until the next event.
        val togglingState = remember {
            mutableStateOf(false)
        }
        // The header and the element parameter both receive the same hideAvailableTools lambda, so
        // either one triggers the same toggle.
        CollapsibleColumn(
            title = {
                ToolsListAvailableHeader(
                    filteredAvailableTools,
                    tbeWarningVisible,
                    finalAvailableToolsVisibility,
                    i18n,
                    hideAvailableTools
                )
            },
            helpTooltip = i18n.tr("List of available tools"),
            element = hideAvailableTools,
            expanded = finalAvailableToolsVisibility.value,
            onButtonEnter = {
                togglingState.value = true
            },
            onButtonLeave = {
                togglingState.value = false
            },
            content = {
                ToolsListAvailableContent(
                    tbeWarningVisible,
                    filteredAvailableTools,
                    connectedToTbe,
                    onboardingViewModel,
                    togglingState,
                    toolsListViewModel,
                    onToolInstalling
                )
            }
        )
    }
}

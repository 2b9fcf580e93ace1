/*
 * Renders the tools list as a callable composable object. The constructor captures the
 * already-filtered lists, the shared Compose states and the callbacks, and invoke lays them out in
 * a traversable column. That column holds an installed-tools section, shown only when there are
 * installed tools to show, and an available-tools section, shown only when the filtered available
 * list is non-empty. Each section's header and content objects get the same State instances, so
 * visibility, uninstall info and the first installed entry stay in sync with them. Toggling
 * available-tools visibility either flips a filter-dependent override or, when none is set,
 * launches a storage-backed update.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex

import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.traversal.TraversableColumn

/**
 * Implements the composable function type, so an instance can be passed wherever a composable
 * lambda is expected. Plain constructor values are fixed per instance, while State parameters are
 * read at composition time.
 */
private class ToolsListContent(
    private val filteredAvailableTools: List<AvailableToolViewState>,
    private val filter: String?,
    private val installedTools: State<List<InstalledToolViewState>?>,
    private val finalAvailableToolsVisibility: State<Boolean>,
    private val shownInstalledTools: List<InstalledToolViewState>,
    private val i18n: I18n,
    private val toolsListViewModel: ToolsListViewModel,
    private val statisticsManager: StatisticsManager,
    private val allowReordering: Boolean,
    private val listIsFiltered: Boolean,
    private val scope: CoroutineScope,
    private val newUninstallingToolState: MutableState<NewToolUninstallInfo?>,
    private val informationalOnboardingFulfilled: State<Boolean>,
    private val firstInstalledEntryModelState: MutableState<InstalledToolViewState?>,
    private val onToolLaunching: () -> Unit,
    private val onToolLaunched: () -> Unit,
    private val filterDependentAvailableToolsVisibility: MutableState<Boolean?>,
    private val storageManager: StorageManager,
    private val anyUnseenFreshTools: Boolean,
    private val onToolInstalling: () -> Unit
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        TraversableColumn(
            9,
            installedTools.value,
            filteredAvailableTools,
            finalAvailableToolsVisibility.value,
            filter
        ) {

            // Whether the installed section appears depends on shownInstalledTools, yet its header
            // still receives the full installedTools state.
            val toolsListIsNotEmpty = shownInstalledTools.isNotEmpty()
            // Computed once and used both to gate the available section and as an input to the
            // installed list content.
            val availableToolsListIsNotEmpty = filteredAvailableTools.isNotEmpty()

            if (toolsListIsNotEmpty) {
                CollapsibleColumn(
                    i18n.trc("Installed tools list header title", "Installed"),
                    hideHandler = {},
                    modifier = Modifier.zIndex(1f),
                    collapsible = false,
                    header = InstalledToolsHeaderContent(
                        filter, installedTools, i18n, toolsListViewModel, statisticsManager
                    ),
                    content = InstalledToolsListContent(
                        allowReordering,
                        listIsFiltered,
                        shownInstalledTools,
                        availableToolsListIsNotEmpty,
                        scope,
                        toolsListViewModel,
                        newUninstallingToolState,
                        informationalOnboardingFulfilled,
                        firstInstalledEntryModelState,
                        onToolLaunching,
                        statisticsManager,
                        onToolLaunched
                    )
                )
            }

            if (availableToolsListIsNotEmpty) {
                // Remembered inside the conditional, so the flag starts again at false if
                // filtering empties the available list and it later reappears.
                val togglingState = remember { mutableStateOf(false) }

                CollapsibleColumn(
                    header = AvailableToolsHeaderContent(
                        filteredAvailableTools,
                        anyUnseenFreshTools,
                        finalAvailableToolsVisibility,
                        i18n
                    ) {
                        // A null override means no filter-dependent visibility is in effect, so
                        // the change is handed to updateAvailableToolsVisibility in a coroutine on
                        // scope. Otherwise only the override is inverted, for example true becomes
                        // false, and this handler does not touch storageManager.
                        if (filterDependentAvailableToolsVisibility.value == null) {
                            scope.launch { updateAvailableToolsVisibility(storageManager) }
                        } else {
                            val current = filterDependentAvailableToolsVisibility.value!!
                            filterDependentAvailableToolsVisibility.value = !current
                        }
                    },
                    title = i18n.tr("List of available tools"),
                    hideHandler = {
                        if (filterDependentAvailableToolsVisibility.value == null) {
                            // Uses the same branching as the header click, so hiding through the
                            // column and clicking the header toggle visibility the same way.
                            scope.launch { updateAvailableToolsVisibility(storageManager) }
                        } else {
                            // The override is read once and then written as its negation, which
                            // the next recomposition sees through finalAvailableToolsVisibility
                            // only if that state is derived from it.
                            val current = filterDependentAvailableToolsVisibility.value!!
                            filterDependentAvailableToolsVisibility.value = !current
                        }
                    },
                    expanded = finalAvailableToolsVisibility.value,
                    onToggleStarted = {
                        togglingState.value = true
                    },
                    onToggleFinished = {
                        togglingState.value = false
                    },
                    content = AvailableToolsListContent(
                        filteredAvailableTools, togglingState, toolsListViewModel, onToolInstalling
                    )
                )
            }
        }
    }
}

/*
 * Renders the tools column as up to three stacked section islands: installed tools, available
 * subscriptions and available tools. Each island appears only when its own condition holds. The
 * class takes all its data, state holders and callbacks through the constructor, and its invoke
 * operator decides visibility and passes these values on to the section content classes. The
 * available-tools section also gets a remembered toggle callback and a local toggling state.
 * Collapsible-section visibility is shared with the caller through the MutableState and State
 * values it supplies.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.SectionIsland

/**
 * Most fields are plain values read during composition. The only state this class writes itself is
 * filterDependentAvailableToolsVisibility, inside the toggle callback; uninstallToolChannelId,
 * continueUpdateChannelId and the subscription visibility holder are handed on to section content
 * unchanged.
 */
class ToolsListColumnContent(
    private val shownInstalledTools: List<InstalledToolViewState>,
    private val filteredAvailableSubscriptions: List<SubscriptionViewState>,
    private val filter: String,
    private val filteredAvailableTools: List<AvailableToolViewState>,
    private val filterDependentAvailableToolsVisibility: MutableState<Boolean?>,
    private val scope: CoroutineScope,
    private val storageManager: StorageManager,
    private val availableTools: DisplayedAvailable,
    private val i18n: I18n,
    private val installedTools: List<InstalledToolViewState>,
    private val statisticsManager: StatisticsManager,
    private val toolsListViewModel: ToolsListViewModel,
    private val allowReordering: Boolean,
    private val listIsFiltered: Boolean,
    private val onToolLaunching: () -> Unit,
    private val onToolLaunched: () -> Unit,
    private val remoteEnvironmentId: DevEnvironmentId?,
    private val onToolInstalling: () -> Unit,
    private val currentlyOpening: Set<ChannelId>,
    private val uninstallToolChannelId: MutableState<ChannelId?>,
    private val continueUpdateChannelId: MutableState<ChannelId?>,
    private val filterDependentAvailableSubscriptionsVisibility: MutableState<Boolean?>,
    private val finalAvailableSubscriptionsVisibility: State<Boolean>,
    private val settings: SelfSettings,
    private val tbeWarningVisible: Boolean,
    private val finalAvailableToolsVisibility: State<Boolean>,
    private val availableToolsLoading: Boolean,
    private val connectedToTbe: Boolean,
    private val showHeader: Boolean,
) {
    // The order of the three if blocks fixes the top-to-bottom order of the sections. Each check
    // is independent, so any subset of sections may appear, including none.
    @Composable
    operator fun invoke(columnScope: ColumnScope) {

        // visibility of the three groups
        val isInstalledContentAvailable = shownInstalledTools.isNotEmpty()

        // Only the InstallationProhibited variant hides the available-tools section; any other
        // DisplayedAvailable value allows it.
        val isAvailableInstalledVisible = availableTools !is DisplayedAvailable.InstallationProhibited
        val isAvailableSubscriptionsVisible = filteredAvailableSubscriptions.isNotEmpty()
        // With an empty filter the section shows even if filteredAvailableTools is empty, so its
        // header and toggle stay reachable. With filter "idea" and no matching tool, the section
        // is dropped.
        val isAvailableContentVisible = isAvailableInstalledVisible &&
                (filter.isEmpty() || filteredAvailableTools.isNotEmpty())

        // The check uses shownInstalledTools, not installedTools, so a filter that matches no
        // installed tool removes the whole island even when installedTools is non-empty.
        if (isInstalledContentAvailable) {
            SectionIsland {
                ToolsListInstalledContent(
                    i18n = i18n,
                    filter = filter,
                    installedTools = installedTools,
                    statisticsManager = statisticsManager,
                    toolsListViewModel = toolsListViewModel,
                    allowReordering = allowReordering,
                    listIsFiltered = listIsFiltered,
                    shownInstalledTools = shownInstalledTools,
                    scope = scope,
                    onToolLaunching = onToolLaunching,
                    onToolLaunched = onToolLaunched,
                    remoteEnvironmentId = remoteEnvironmentId,
                    onToolInstalling = onToolInstalling,
                    currentlyOpening = currentlyOpening,
                    uninstallToolChannelId = uninstallToolChannelId,
                    continueUpdateChannelId = continueUpdateChannelId,
                    showHeader = showHeader,
                )()
            }
        }
        // This depends only on the filtered subscription list being non-empty; the filter text and
        // the stored visibility do not affect whether the island exists.
        if (isAvailableSubscriptionsVisible) {
            SectionIsland {
                ToolsListSubscriptionsContent(
                    i18n = i18n,
                    filterDependentAvailableSubscriptionsVisibility = filterDependentAvailableSubscriptionsVisibility,
                    scope = scope,
                    storageManager = storageManager,
                    statisticsManager = statisticsManager,
                    finalAvailableSubscriptionsVisibility = finalAvailableSubscriptionsVisibility,
                    filteredAvailableSubscriptions = filteredAvailableSubscriptions
                )()
            }
        }

        if (isAvailableContentVisible) {
            // Without a filter-dependent value the stored setting is changed, otherwise the value is toggled
            val animateToolsVisible = remember<() -> Unit>(filterDependentAvailableToolsVisibility, scope, storageManager, finalAvailableToolsVisibility) {
                {
                    // null means no filter-dependent override is set, so the stored setting
                    // decides. This path flips the stored setting.
                    if (filterDependentAvailableToolsVisibility.value == null) {
                        // The new value is derived from the final visibility rather than from the
                        // stored value, so a currently visible list (true) is saved as false.
                        val newVisible = !finalAvailableToolsVisibility.value
                        // Storage is written asynchronously on scope; nothing in this method
                        // changes the displayed visibility directly.
                        scope.launch { storageManager.setAvailableToolsVisible(newVisible) }
                    } else {
                        // The !! holds because this branch runs only when the value was non-null.
                        // It flips true to false or false to true and leaves the stored setting
                        // untouched, so a filter-specific override never changes the saved
                        // preference.
                        filterDependentAvailableToolsVisibility.value = !filterDependentAvailableToolsVisibility.value!!
                    }
                }
            }
            // Remembered so it survives recomposition. It starts false and is created only while
            // the available section is composed, so it resets when the section disappears and
            // returns.
            val availableToolsPartiallyHidden = remember { mutableStateOf(false) }
            SectionIsland {
                // hideAvailableTools receives the toggle callback above, so the section chooses
                // between the override and the stored setting without knowing which one applies.
                ToolsListAvailableContent(
                    i18n = i18n,
                    toolsListViewModel = toolsListViewModel,
                    internalSettings = settings.internal,
                    hideAvailableTools = animateToolsVisible,
                    filteredAvailableTools = filteredAvailableTools,
                    tbeWarningVisible = tbeWarningVisible,
                    finalAvailableToolsVisibility = finalAvailableToolsVisibility,
                    togglingState = availableToolsPartiallyHidden,
                    availableToolsLoading = availableToolsLoading,
                    connectedToTbe = connectedToTbe,
                    onToolInstalling = onToolInstalling
                )
            }
        }
    }
}

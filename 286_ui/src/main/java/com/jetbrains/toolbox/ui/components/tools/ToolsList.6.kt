/*
 * Renders the tool list as up to three stacked islands: installed tools, available subscriptions
 * and available tools, each composed only when it has something to show. ToolsList owns the
 * remembered state, including two nullable tool holders, the per-section expansion choices and the
 * launch and install callbacks that update the view model. It hands all of this down through
 * ToolsListContent inside a focus navigation scope. Expansion of the two available sections is
 * derived: a stored user choice overrides, and otherwise the section is expanded only while the
 * filter is empty. Toggling the available-tools section seeds the stored choice from what is on
 * screen, then flips and persists it in a coroutine.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.ui.navigation.FocusNavigationState
import com.jetbrains.toolbox.ui.navigation.navigationTarget
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.SectionIsland
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

@Composable
fun ToolsList(
    toolsListViewModel: ToolsListViewModel,
    sidePanelActions: ISidePanelActions,
    bannerActions: IBannerActions,
    allowReordering: Boolean,
    listIsFiltered: Boolean,
    installedTools: List<ToolItemModel>,
    filteredAvailableSubscriptions: List<ToolSubscriptionFeedModel>,
    filteredAvailableTools: List<ToolItemModel>,
    availableToolsLoading: Boolean,
    availableToolsFailed: Boolean,
    availableTools: State<DisplayedAvailable>,
    notificationModel: State<NotificationModel>,
    settings: State<SelfSettings>,
    storageManager: StorageManager,
    currentlyOpening: State<ToolItemModel?>,
    remoteEnvironmentId: DevEnvironmentId,
    connectedToTbe: Boolean,
    windowId: String,
    statisticsManager: StatisticsManager,
    modifier: Modifier = Modifier,
    scroll: ScrollState = rememberScrollState(),
) {
    // Both holders start null and survive recomposition. They are created at this level, so the
    // installed section receives the same holders every time it is composed.
    val uninstallToolChannelId: MutableState<ToolItemModel?> = remember { mutableStateOf(null) }
    val continueUpdateChannelId: MutableState<ToolItemModel?> = remember { mutableStateOf(null) }

    // Read through settings.value, so editing the filter text recomposes this function and
    // rebuilds both derived visibilities below.
    val filter: String = settingsValue(settings).filter
    val i18n: I18n = localI18n()

    // A composition-bound scope: coroutines started on it, such as the visibility toggle, are
    // cancelled when ToolsList leaves composition.
    val scope: CoroutineScope = rememberCoroutineScope()
    // collectAsState subscribes to the view model's flow and recomposes this function on every
    // emission.
    val localTools: List<ToolItemModel> by toolsListViewModel.localTools.collectAsState()


    // Keeps the order and instances of localTools but drops any tool whose item id is absent from
    // installedTools. For example, local [A, B, C] with installed [C, A] gives [A, C]. The result
    // is recomputed only when either list changes by equality.
    val shownInstalledTools: List<ToolItemModel> = remember(localTools, installedTools) {
        localTools.filter { localTool -> installedTools.any { it.item.id == localTool.item.id } }
    }

    // A null value means no choice has been made yet, and the derived states fall back to the
    // filter. These holders have no key, so once a choice is set it stays in force across filter
    // changes.
    val filterDependentAvailableSubscriptionsVisibility: MutableState<Boolean?> = remember { mutableStateOf(null) }
    val filterDependentAvailableToolsVisibility: MutableState<Boolean?> = remember { mutableStateOf(null) }

    // A non-null stored choice wins. Otherwise the section counts as expanded only when the filter
    // text is empty. The derived state is rebuilt whenever `filter` changes.
    val finalAvailableSubscriptionsVisibility: State<Boolean?> = remember(filter) {
        derivedStateOf {
            filterDependentAvailableSubscriptionsVisibility.value ?: filter.isEmpty()
        }
    }
    // Example with nothing stored: filter "" gives true and filter "ide" gives false. After any
    // toggle, the stored Boolean decides for every filter.
    val finalAvailableToolsVisibility: State<Boolean> = remember(filter) {
        derivedStateOf {
            filterDependentAvailableToolsVisibility.value ?: filter.isEmpty()
        }
    }
    // Remembered without keys, so the same lambda instance is passed down on every recomposition.
    // It sets the view model's launching flag, and onToolLaunched below clears it.
    val onToolLaunching = remember {
        {
            toolsListViewModel.setToolIsLaunching(true)
        }
    }

    val onToolLaunched = remember {
        {
            toolsListViewModel.setToolIsLaunching(false)
        }
    }
    // A second composition-bound scope, passed to the installed section separately from scope.
    val toolLaunchCoroutineScope = rememberCoroutineScope()

    // Shared by the navigation state, the installed section and the available-tools body. It calls
    // setToggleInstallation(false) on the view model.
    val onToolInstalling = remember {
        {
            toolsListViewModel.setToggleInstallation(false)

        }
    }

    // Built with onToolInstalling and given to ProvideNavigation as its initial state. The same
    // object is then passed to every section as the navigation target.
    val navigation = rememberToolListNavigation(onToolInstalling)

    // When focus leaves the list, it is handed to the banner through bannerActions.focus().
    ProvideNavigation(
        initialState = navigation,
        onLoseFocus = {
            bannerActions.focus()
        }
    ) {

        ToolsListContent(
            shownInstalledTools,
            filteredAvailableSubscriptions,
            filter,
            filteredAvailableTools,
            filterDependentAvailableToolsVisibility,
            scope,
            storageManager,
            availableTools,
            i18n,
            installedTools,
            statisticsManager,
            windowId,
            toolsListViewModel,
            allowReordering,
            listIsFiltered,
            navigation,
            onToolLaunching,
            onToolLaunched,
            toolLaunchCoroutineScope,
            remoteEnvironmentId,
            onToolInstalling,
            currentlyOpening,
            uninstallToolChannelId,
            continueUpdateChannelId,
            filterDependentAvailableSubscriptionsVisibility,
            finalAvailableSubscriptionsVisibility,
            settings,
            finalAvailableToolsVisibility,
            availableToolsLoading,
            availableToolsFailed,
            connectedToTbe
        )
    }
}

/**
 * Lays the sections out in a column with 1.unit spacing. Each section sits in its own
 * SectionIsland and is composed only while its condition holds. Any state remembered inside a
 * hidden section, such as togglingState, is dropped and starts fresh when the section returns.
 */
@Composable
private fun ToolsListContent(
    shownInstalledTools: List<ToolItemModel>,
    filteredAvailableSubscriptions: List<ToolSubscriptionFeedModel>,
    filter: String,
    filteredAvailableTools: List<ToolItemModel>,
    filterDependentAvailableToolsVisibility: MutableState<Boolean?>,
    scope: CoroutineScope,
    storageManager: StorageManager,
    availableTools: State<DisplayedAvailable>,
    i18n: I18n,
    installedTools: List<ToolItemModel>,
    statisticsManager: StatisticsManager,
    windowId: String,
    toolsListViewModel: ToolsListViewModel,
    allowReordering: Boolean,
    listIsFiltered: Boolean,
    navigation: FocusNavigationState,
    onToolLaunching: () -> Unit,
    onToolLaunched: () -> Unit,
    toolLaunchCoroutineScope: CoroutineScope,
    remoteEnvironmentId: DevEnvironmentId,
    onToolInstalling: () -> Unit,
    currentlyOpening: State<ToolItemModel?>,
    uninstallToolChannelId: MutableState<ToolItemModel?>,
    continueUpdateChannelId: MutableState<ToolItemModel?>,
    filterDependentAvailableSubscriptionsVisibility: MutableState<Boolean?>,
    finalAvailableSubscriptionsVisibility: State<Boolean?>,
    settings: State<SelfSettings>,
    finalAvailableToolsVisibility: State<Boolean>,
    availableToolsLoading: Boolean,
    availableToolsFailed: Boolean,
    connectedToTbe: Boolean
) {
    SpacedColumn(spacing = 1.unit) {
        val hasInstalledTools: Boolean = shownInstalledTools.isNotEmpty()
        // Only the InstallationProhibited case blocks installs; every other DisplayedAvailable
        // value counts as installable.
        val canBeInstalled: Boolean =
            availableToolsValue(availableTools) !is DisplayedAvailable.InstallationProhibited

        val hasAvailableSubscriptions: Boolean = filteredAvailableSubscriptions.isNotEmpty()

        // With an empty filter, the section shows even when no tools are listed; with a filter, it
        // needs at least one match. For example, filter "xyz" with zero matches hides it, filter
        // "" with zero tools shows it, and prohibited installation hides it in both cases.
        val showAvailableTools: Boolean =
            canBeInstalled && (filter.isEmpty() || filteredAvailableTools.isNotEmpty())

        // The test uses shownInstalledTools, while the full installedTools list is also passed
        // down to the section.
        if (hasInstalledTools) {
            SectionIsland {
                InstalledToolsSection(
                    i18n = i18n,
                    filter = filter,
                    installedTools = installedTools,
                    statisticsManager = statisticsManager,
                    windowId = windowId,
                    toolsListViewModel = toolsListViewModel,
                    allowReordering = allowReordering,
                    listIsFiltered = listIsFiltered,
                    shownInstalledTools = shownInstalledTools,
                    scope = scope,
                    navigation = navigation,
                    onToolLaunching = onToolLaunching,
                    onToolLaunched = onToolLaunched,
                    toolLaunchCoroutineScope = toolLaunchCoroutineScope,
                    remoteEnvironmentId = remoteEnvironmentId,
                    onToolInstalling = onToolInstalling,
                    currentlyOpening = currentlyOpening,
                    uninstallToolChannelId = uninstallToolChannelId,
                    continueUpdateChannelId = continueUpdateChannelId
                )
            }
        }

        // The subscriptions island appears only when the filtered subscription list is non-empty,
        // whatever the filter text is.
        if (hasAvailableSubscriptions) {
            SectionIsland {
                SubscriptionsSection(
                    i18n = i18n,
                    navigation = navigation,
                    filterDependentAvailableSubscriptionsVisibility = filterDependentAvailableSubscriptionsVisibility,
                    scope = scope,
                    storageManager = storageManager,
                    statisticsManager = statisticsManager,
                    windowId = windowId,
                    finalAvailableSubscriptionsVisibility = finalAvailableSubscriptionsVisibility,
                    filteredAvailableSubscriptions = filteredAvailableSubscriptions
                )
            }
        }

        if (showAvailableTools) {
            // Keyed so the same lambda instance reaches CollapsibleColumn across recompositions.
            // It changes only when the state holders, scope or storage manager change.
            val hideAvailableTools: () -> Unit =
                remember(filterDependentAvailableToolsVisibility, finalAvailableToolsVisibility, scope, storageManager) {
                    {
                        // Seeds the stored choice with what is on screen before toggling. With
                        // nothing stored and an empty filter, the section shows as expanded, so
                        // true is stored and the toggle then produces false. Without this step, a
                        // null value would toggle to true, and the first click on an expanded
                        // section would change nothing.
                        if (filterDependentAvailableToolsVisibility.value == null) {
                            filterDependentAvailableToolsVisibility.value = finalAvailableToolsVisibility.value
                        }
                        // The flip and the write happen later, in a coroutine on scope, not during
                        // this call.
                        filterAvailableToolsVisibility(
                            scope,
                            filterDependentAvailableToolsVisibility,
                            storageManager
                        )
                    }
                }

            // Set to true by the first toggling callback and to false by the second, and read by
            // AvailableToolsBody. It is remembered inside this branch, so it resets to false when
            // the section is hidden and shown again.
            val togglingState: MutableState<Boolean> = remember { mutableStateOf(false) }
            val internalSettings: InternalSettings = settingsValue(settings).internal

            SectionIsland {
                // Both adapters are remembered once and capture only togglingState, which is
                // itself stable for the lifetime of this branch.
                val onTogglingChangedFirst1: (Boolean) -> Unit =
                    remember {
                        { it: Boolean -> onTogglingChangedFirst(togglingState, it) }
                    }
                val onTogglingChangedSecond1: (Boolean) -> Unit =
                    remember {
                        { it: Boolean -> onTogglingChangedSecond(togglingState, it) }
                    }
                // The header row and onExpandedChange both receive hideAvailableTools, so either
                // path seeds, flips and persists the same stored choice.
                CollapsibleColumn(
                    text = i18n.tr("List of available tools"),
                    navigationProperties = navigationTarget(
                        navigation = navigation,
                        targetId = "tools-list-header-available"
                    ),
                    moreButton = {
                        AvailableToolsHeaderRow(
                            filteredAvailableTools,
                            finalAvailableToolsVisibility,
                            i18n,
                            hideAvailableTools,
                            toolsListViewModel,
                            internalSettings
                        )
                    },
                    modifier =
                    Modifier.highlightable(
                        AvailableToolsList,
                        ThemeColor(Color.Transparent)
                    ).designElement(toolsListViewModel, internalSettings),

                    expanded = finalAvailableToolsVisible(finalAvailableToolsVisibility),
                    onExpandedChange = hideAvailableTools,
                    onTogglingChangedFirst = onTogglingChangedFirst1,
                    onTogglingChangedSecond = onTogglingChangedSecond1
                ) {
                    // The body receives the loading and failure flags together with a filtered
                    // list that may be empty, for example when the filter is empty and no tools
                    // are loaded.
                    AvailableToolsBody(
                        availableToolsLoading = availableToolsLoading,
                        availableToolsFailed = availableToolsFailed,
                        filteredAvailableTools = filteredAvailableTools,
                        connectedToTbe = connectedToTbe,
                        toolsListViewModel = toolsListViewModel,
                        toolsListNavigation = navigation,
                        onToolInstalling = onToolInstalling,
                        togglingState = togglingState
                    )
                }
            }
        }
    }
}
 

// Outlines the section in red when a local client uses a non-production tool feed.
@Composable
private fun Modifier.designElement(
    toolsListViewModel: ToolsListViewModel,
    internalSettings: InternalSettings
): Modifier =
    if (!toolsListViewModel.isRemote() &&
        internalSettings.toolFeedSource != ToolFeedSource.PRODUCTION
    ) {
            // Uses the current red status colour from the palette and a 2.dp stroke.
            border(
                width = 2.dp,
                color = CrystalPalette.Statuses.red.current,
                shape = RoundedCornerShape(1.unit)
            )
        } else {
            // Returning the receiver leaves the modifier chain unchanged for remote clients or the
            // production feed.
            this
        }
    

/**
 * The Boolean argument is ignored; only which of the two callbacks fires decides the flag.
 */
private fun onTogglingChangedFirst(togglingState: MutableState<Boolean>, it: Boolean) {
    togglingState.value = true
}

private fun onTogglingChangedSecond(togglingState: MutableState<Boolean>, it: Boolean) {
    togglingState.value = false
}

/**
 * A plain State read. It is called during composition, so the caller recomposes when the settings
 * change.
 */
private fun settingsValue(settings: State<SelfSettings>): SelfSettings {
    return settings.value
}

private fun availableToolsValue(availableTools: State<DisplayedAvailable>): DisplayedAvailable {
    return availableTools.value
}

private fun filterAvailableToolsVisibility(
    scope: CoroutineScope,
    filterDependentAvailableToolsVisibility: MutableState<Boolean?>,
    storageManager: StorageManager
) {
    // Runs asynchronously on the given scope and flips the value: null becomes true, true becomes
    // false and false becomes true. When reached through hideAvailableTools, the value has already
    // been seeded, so the negation branch is taken.
    scope.launch {
        val old: Boolean? = filterDependentAvailableToolsVisibility.value
        filterDependentAvailableToolsVisibility.value = if (old != null) !old else true
        // The value was just assigned a non-null Boolean, and the same value is then persisted
        // through storageManager.
        storageManager.writeAvailableToolsVisibility(filterDependentAvailableToolsVisibility.value!!)
    }
}

/**
 * Unwraps the derived visibility for CollapsibleColumn's expanded argument, so the read happens
 * where the column is composed.
 */
private fun finalAvailableToolsVisible(finalAvailableToolsVisibility: State<Boolean>) =
    finalAvailableToolsVisibility.value

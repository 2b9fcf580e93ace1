/*
 * Builds the Available Tools page from database entities and view-model state: tool order, the
 * page's available-tools request, and subscriptions are read each composition, narrowed by a
 * trimmed search query, and laid out as an installed-tools list plus Install or Results and
 * Subscriptions sections. A random per-page reason string ties together the request entity created
 * in a LaunchedEffect, the DatabaseChangeEffect and the reload action. Drag swaps and reorder
 * hotkeys both go through moveInstalledTool, which maps positions in the filtered list to indices
 * in the full order. An update button opens a ContinueUpdateDialog for one channel at a time.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.desktop.hotkeys.CtrlOrMeta
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.tools.available.AvailableToolsProvider
import com.jetbrains.toolbox.platform.tools.entities.ToolOrderEntity
import com.jetbrains.toolbox.platform.tools.entities.installedTool
import com.jetbrains.toolbox.platform.tools.entities.available.AvailableSubscriptionEntity
import com.jetbrains.toolbox.platform.tools.entities.available.RequestStatus
import com.jetbrains.toolbox.platform.tools.entities.available.requests.RequestAvailableToolsEntity
import com.jetbrains.toolbox.rhizome.ui.DatabaseChangeEffect
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.components.ContinueUpdateDialog
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.components.rememberPageNavigation
import com.jetbrains.toolbox.valueMatches
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.crystal.dragAndDrop.DragDown
import org.jetbrains.crystal.dragAndDrop.DragUp
import org.jetbrains.crystal.hotkeys.ShortcutEffect
import org.tinylog.kotlin.Logger

// Horizontal reorder hotkeys, alongside the column's drag up/down hotkeys.
private val ReorderLeft = Hotkey(InputKey.CtrlOrMeta, InputKey.Shift, InputKey.Left)
private val ReorderRight = Hotkey(InputKey.CtrlOrMeta, InputKey.Shift, InputKey.Right)

/**
 * Opt-in is needed for Uuid.random(), which builds the page's reason string.
 */
@OptIn(ExperimentalUuidApi::class)
@Composable
fun AvailableToolsPage(availableToolsProvider: AvailableToolsProvider, toolsListViewModel: ToolsListViewModel) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val rhizomeContext = LocalRhizomeContext.current
    val statisticsManager = LocalStatisticsManager.current
    // The window's name is sent with every statistics event recorded on this page.
    val windowId = LocalWindowId.current.name
    // remember keeps the reason stable across recompositions. A new value each time would re-key
    // the LaunchedEffect below and create another request entity.
    val pageReason = remember { "available-tools-page-${Uuid.random()}" }
    val searchQuery = remember { mutableStateOf(TextFieldValue("")) }
    val storageManager = LocalStorageManager.current
    val storage by storageManager.storage.collectAsState()
    val appSettings by LocalSettingsManager.current.settings.collectAsState()
    // The expanded flag lives in storage, not in local state, so it only changes once
    // updateStorage has run and the storage flow has emitted.
    val subscriptionsExpanded = storage.displayAvailableSubscriptions
    val pageScope = rememberCoroutineScope()
    // The statistics event is tracked right away, but the storage write is launched in the page
    // scope. The trailing Unit makes the lambda return Unit instead of the launched Job.
    val setSubscriptionsExpanded = remember(statisticsManager, windowId, pageScope, storageManager) {
        { expanded: Boolean ->
            statisticsManager.trackUserAction(AvailableTabStatistics.EXPAND_EXTENSIONS, windowId)
            pageScope.launch { storageManager.updateStorage { it.copy(displayAvailableSubscriptions = expanded) } }
            Unit
        }
    }
    // On database changes, the request registered under this page's reason is notified. The
    // trailing Unit fixes the change lambda's return type.
    DatabaseChangeEffect(
        pageReason,
        remember { { _: ChangeScope -> RequestAvailableToolsEntity.notifyForReason(pageReason); Unit } }
    )
    // Issue this page's available-tools request in the database context.
    LaunchedEffect(pageReason) {
        // The key is the remembered reason, so the request entity is created once while the page
        // stays in composition.
        withContext(rhizomeContext) { RequestAvailableToolsEntity(pageReason) }
    }
    // The reload action runs the same notify lambda as a database change and is passed to
    // AvailableToolsList as onReload.
    val reload =
        changeDatabase<Unit>(remember { { _: ChangeScope -> RequestAvailableToolsEntity.notifyForReason(pageReason); Unit } })
    // This is null until the LaunchedEffect above has created the entity, and status is then null
    // as well.
    val request = RequestAvailableToolsEntity.findByReason(pageReason)
    val status = request?.status
    // orderedToolInfos is the full persisted order, while shownToolInfos keeps only tools with
    // card state. Their indices can differ, which is why moves are translated later.
    val orderedToolInfos = ToolOrderEntity.all().sortedBy { it.order }.map { it.toolInfo }
    val shownToolInfos = orderedToolInfos.filter { it.hasCardState() }
    val installedTools = shownToolInfos.mapNotNull { it.installedTool() }
    // Installable tools are computed against the full order, not just the tools that have cards.
    val availableTools = availableToolsProvider.tools().installable(orderedToolInfos)
    val subscriptions = AvailableSubscriptionEntity.all().sortedBy { it.order }
    // The Update all action appears only when more than one installed tool is eligible.
    val updatableTools = installedTools.filter { it.isUpdateAllEligible }
    val updateAll = remember(statisticsManager, windowId, toolsListViewModel) {
        {
            statisticsManager.trackUserAction(AvailableTabStatistics.UPDATE_ALL, windowId)
            toolsListViewModel.updateAll()
        }
    }
    // This only picks which warning is logged when the request fails.
    val hasCachedTools = availableTools.isNotEmpty()
    val licenseUIEnabled by toolsListViewModel.licenseUIEnabled.collectAsState()
    val availableState by toolsListViewModel.available.collectAsState()
    // When installation is prohibited, the search panel and the Install, Results and Subscriptions
    // sections are all hidden.
    val installationProhibited = availableState is DisplayedAvailable.InstallationProhibited
    val available = availableState
    // This falls back to false for any available state other than Tools.
    val connectedToTbe = (available as? DisplayedAvailable.Tools)?.connectedToTbe ?: false
    // A failed request is only logged; the page keeps whatever catalog it already has.
    LaunchedEffect(status) {
        // Any status other than Error returns early. Because the effect is keyed on status, each
        // new error value is logged once.
        val e = status as? RequestStatus.Error ?: return@LaunchedEffect
        if (hasCachedTools) {
            Logger.warn(e.cause, "Failed to refresh available tools; keeping cached catalog")
        } else {
            Logger.warn(e.cause, "Failed to load available tools; no cached catalog to fall back on")
        }
    }

    // Trimming means a whitespace-only query such as "  " becomes empty, so searching is false and
    // the normal sections stay visible.
    val query = searchQuery.value.text.trim()
    val searching = query.isNotEmpty()
    // Installed tools match on name, version or build number.
    val shownInstalled = shownToolInfos.filter {
        it.name.valueMatches(query) || it.version.valueMatches(query) || it.buildNumber.value.valueMatches(query)
    }
    val shownAvailable = availableTools.rankedByQuery(query)
    // Subscriptions match on name or localized description.
    val shownSubscriptions = subscriptions.filter {
        it.name.valueMatches(query) || it.description.localize(i18n).valueMatches(query)
    }
    // Step indices start with the installed cards at 0. The Results list is offset by
    // shownInstalled.size through focusedIndexBase.
    val navigation = rememberPageNavigation {
        buildSteps(shownInstalled, subscriptionsExpanded, shownSubscriptions, shownAvailable)
    }
    // Reordering is off while searching, because the filtered list would hide neighbours, and it
    // needs at least two shown tools.
    val reorderable = !searching && shownInstalled.size > 1
    // Example: with full order [A, B, C, D] and shown [A, C, D], moving shown 1 to 2 looks up C
    // and D and calls moveTool(2, 3). A missing id gives -1, and the move is skipped.
    val moveInstalledTool = remember(shownInstalled, orderedToolInfos, toolsListViewModel) {
        { fromIndex: Int, toIndex: Int ->
            // Translate positions in the shown list to indices in the full tool order.
            val from = orderedToolInfos.indexOfFirst { it.toolId == shownInstalled[fromIndex].toolId }
            val to = orderedToolInfos.indexOfFirst { it.toolId == shownInstalled[toIndex].toolId }
            if (from >= 0 && to >= 0) toolsListViewModel.moveTool(from, to)
        }
    }
    // Returns whether the nudge was handled. It is false when the focused step is not an installed
    // card or when the move would go past either end.
    val nudgeFocusedTool = remember(navigation, shownInstalled, moveInstalledTool) {
        { nudge: ReorderNudge ->
            val focused = navigation.focused.value
            // The focused index can point past the installed cards, for example at a result or
            // subscription step, and getOrNull then gives null.
            val focusedTool = shownInstalled.getOrNull(focused)
            if (focusedTool == null) {
                false
            } else {
                var handled = true
                when {
                    // The focus follows the moved tool.
                    focused > 0 && (nudge == ReorderNudge.Up || nudge == ReorderNudge.Left) -> {
                        // Up and Left both move toward the front. For example, focused 2 moves the
                        // tool to 1, and focus goes to 1.
                        moveInstalledTool(focused, focused - 1); navigation.focused.value = focused - 1
                    }
                    focused < shownInstalled.lastIndex && (nudge == ReorderNudge.Down || nudge == ReorderNudge.Right) -> {
                        moveInstalledTool(focused, focused + 1); navigation.focused.value = focused + 1
                    }
                    else -> handled = false
                }
                handled
            }
        }
    }
    // Reorder hotkeys act on the focused installed tool, and only while not searching.
    ShortcutEffect(DragUp, onAction = {
        reorderable && nudgeFocusedTool(ReorderNudge.Up)
    })
    ShortcutEffect(DragDown, onAction = {
        reorderable && nudgeFocusedTool(ReorderNudge.Down)
    })
    ShortcutEffect(ReorderLeft, onAction = {
        reorderable && nudgeFocusedTool(ReorderNudge.Left)
    })
    ShortcutEffect(ReorderRight, onAction = {
        reorderable && nudgeFocusedTool(ReorderNudge.Right)
    })
    // This holds the channel whose continue-update dialog is open; null means no dialog is shown.
    val continueUpdateFor = remember { mutableStateOf<ChannelId?>(null) }
    continueUpdateFor.value?.let { channelId ->
        val dialogScope = rememberCoroutineScope()
        // One dialog model per channel.
        val continueUpdateDialogViewModel = remember(channelId) {
            // This is called during composition, once per channelId. dialogScope is cancelled when
            // the state returns to null and this block leaves the composition.
            toolsListViewModel.stopProcessesToUpdate(channelId, dialogScope)
        }
        // Closing and going back both just clear the channel, which removes the dialog and
        // re-enables that tool's update button.
        ContinueUpdateDialog(
            viewModel = continueUpdateDialogViewModel,
            close = { continueUpdateFor.value = null },
            goBack = { continueUpdateFor.value = null },
        )
    }

    Page {
        Section(
            title = i18n.pgettext("toolbox-section", "Installed Tools"),
            icon = ToolboxIcons.AutosizedTool,
            actions = if (updatableTools.size > 1) {
                { UpdateAllButton(count = updatableTools.size, onClick = updateAll) }
            } else null,
        ) {
            // With installation prohibited there is no search panel; the list takes the full width.
            val panel: (@Composable () -> Unit)? =
                if (!installationProhibited) {
                    { SubscriptionSearchBox(searchQuery, i18n.pgettext("toolbox-section", "Search available tools"), enabled = true) }
                } else null
            // The empty state shows the search panel below it, so the user can still search when
            // no installed tools match.
            if (shownInstalled.isEmpty()) {
                EmptyInstalledState(searching = searching)
                panel?.invoke()
            } else {
                val installedPanel: (@Composable () -> Unit) = {
                    LazyColumn {
                        // Keying by metadata location lets LazyColumn keep each card's identity
                        // and state when tools are swapped.
                        itemsIndexed(shownInstalled, key = { _, tool -> tool.metadataLocation.value }) { index, tool ->
                            InstalledToolCard(
                                installedTool = tool,
                                i18n = i18n,
                                focused = navigation.stepFocused(index),
                                onDoubleTap = { navigation.openInspector.value = index },
                                onClick = {
                                    navigation.focused.value = index
                                    navigation.focusedWorld.value = PageWorld.SPLIT_CONTENT
                                },
                                canDrag = reorderable,
                                onDragStart = { slotIndex ->
                                    navigation.focused.value = slotIndex
                                    navigation.focusedWorld.value = PageWorld.SPLIT_CONTENT
                                },
                                onDragSwap = moveInstalledTool,
                                buttonContent = {
                                    // The update button is disabled while its dialog is open.
                                    val dialogShownForChannel =
                                        continueUpdateFor.value == tool.channel.channelId
                                    AlwaysShownActionButton(
                                        icon = ToolboxIcons.StatusArrowUp,
                                        tooltip = tool.channel.updateActionLabel(i18n),
                                        enabled = !dialogShownForChannel,
                                        onClick = {
                                            statisticsManager.trackUserAction(
                                                AvailableTabStatistics.UPDATE_BUTTON,
                                                windowId
                                            )
                                            continueUpdateFor.value = tool.channel.channelId
                                        },
                                    )
                                },
                            )
                        }
                    }
                }
                // Without installation prohibited, the installed list sits on the left of a
                // resizable split with the search panel on the right.
                if (installationProhibited) {
                    installedPanel()
                } else {
                    ResizableSplit(
                        left = installedPanel,
                        right = panel,
                        manualDragPadding = SPLIT_CHROME_WITH_TABS_PADDING,
                    )
                }
            }
        }
        // While searching, the Results section replaces Install, and it is omitted entirely when
        // no available tool or subscription matches.
        if (!installationProhibited) {
            when {
                searching -> {
                    if (shownAvailable.isNotEmpty() || shownSubscriptions.isNotEmpty()) {
                        Section(title = i18n.pgettext("toolbox-section", "Results")) {
                            // Result steps are numbered after the installed cards, so one focus
                            // index covers both lists.
                            ResultsList(
                                results = shownAvailable,
                                subscriptions = shownSubscriptions,
                                licenseUIEnabled = licenseUIEnabled,
                                installedTools = shownInstalled,
                                viewModel = toolsListViewModel,
                                focusedIndexBase = shownInstalled.size,
                            )
                        }
                    }
                }

                else -> Section(
                    title = i18n.pgettext("toolbox-section", "Install"),
                    icon = ToolboxIcons.Type.Install,
                ) {
                    // The list gets the request status and the reload action, so it can show
                    // loading or failure for this page's request.
                    AvailableToolsList(
                        tools = shownAvailable,
                        provider = availableToolsProvider,
                        status = status,
                        onReload = reload,
                        connectedToTbe = connectedToTbe,
                        viewModel = toolsListViewModel,
                        navigator = navigator,
                    )
                }
            }
            // Subscriptions get their own collapsible section only when not searching. During a
            // search, matches are listed in Results instead.
            if (!searching && shownSubscriptions.isNotEmpty()) {
                SubscriptionsSection(
                    subscriptions = shownSubscriptions,
                    expanded = subscriptionsExpanded,
                    onExpandedChange = setSubscriptionsExpanded,
                    appSettings = appSettings,
                )
            }
        }
    }
}

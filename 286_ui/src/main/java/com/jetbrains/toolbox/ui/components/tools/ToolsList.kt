/*
 * Renders the tools screen as a Compose UI. It collects the installed, subscription and
 * available-tool flows from the view model, filters them by the search string, and lays them out
 * in three focus sections. When nothing matches, it returns early with a failure, empty or loading
 * message instead of the list. While a filter is typed, section visibility follows the filter;
 * otherwise it follows the stored preferences, and the section headers scroll their section into
 * view through the shared scroll state. Uninstall and continue-update dialogs appear whenever
 * their remembered channel-id state holds a value, and each cancels its model when it leaves
 * composition.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.zIndex
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.components.ContinueUpdateDialog
import com.jetbrains.toolbox.ui.components.UninstallToolDialog
import com.jetbrains.toolbox.ui.navigation.FocusNavigationHost
import com.jetbrains.toolbox.viewmodel.rankedByMatch
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailableSubscriptions
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.launch
import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT

/**
 * Section identifiers given to focusSection and to scrollToSection, so the header callbacks can
 * scroll to the same section that carries the focus modifier.
 */
private const val TOOL_LIST_SECTION_INSTALLED = "tools-list-section-installed"
private const val TOOL_LIST_SECTION_SUBSCRIPTIONS = "tools-list-section-subscriptions"
private const val TOOL_LIST_SECTION_AVAILABLE = "tools-list-section-available"

/**
 * Keys for the two collapsible section headers, passed as the ListItemHeader key of the
 * subscriptions and available-tools headers.
 */
private const val TOOL_LIST_HEADER_SUBSCRIPTIONS = "tools-list-header-subscriptions"
private const val TOOL_LIST_HEADER_AVAILABLE = "tools-list-header-available"

private val openingStateDuration = RESETTABLE_STATE_TIMEOUT

/**
 * Neither local has a usable default, so reading one outside the CompositionLocalProvider set up
 * in ToolsList throws. Any composable that reads them must be composed inside that provider.
 */
private val LocalViewportSize: ProvidableCompositionLocal<IntSize> = compositionLocalOf { error("Missing viewport size") }
private val LocalViewportScrollState: ProvidableCompositionLocal<ScrollState> = compositionLocalOf { error("Missing viewport scroll state") }

/**
 * Composes the whole tools list. An empty filter means no filtering. The launch and install
 * callbacks, allowReordering and the app coroutine scope are bundled into a ToolsContext for every
 * installed row. scrollState is shared by the scrolling column, the section scroll helpers and the
 * scrollbar.
 */
@Composable
fun ToolsList(
    toolsListViewModel: ToolsListViewModel,
    filter: String = "",
    scrollState: ScrollState = rememberScrollState(),
    onToolLaunching: () -> Unit = {},
    onToolLaunched: () -> Unit = {},
    onToolInstalling: () -> Unit = {},
    allowReordering: Boolean = true
) {
    val statisticsManager = LocalStatisticsManager.current
    val storageManager = LocalStorageManager.current
    val density = LocalDensity.current.density
    val i18n = LocalI18n.current
    val windowId = LocalWindowId.current.name
    val settingsManager = LocalSettingsManager.current
    // Collected as state so that a change to the mute-uninstalled option recomposes the spacer
    // below. The value can be null, which is why it is read with a safe call.
    val settings by settingsManager.settings.collectAsState()
    val installedToolsState = toolsListViewModel.installed.collectAsState()
    val installedTools = installedToolsState.value.tools
    val availableSubscriptionsState = toolsListViewModel.availableSubscriptions.collectAsState()
    val availableToolsState = toolsListViewModel.available.collectAsState()
    val currentlyOpeningState = toolsListViewModel.currentlyOpening.collectAsState()

    // Each flag is a plain subtype check. Both loading and failed are false once the flows hold
    // data.
    val installedToolsLoading = installedToolsState.value is DisplayedInstalledTools.StillLoading
    val availableToolsLoading = availableToolsState.value is DisplayedAvailable.StillLoading
    val installedToolsFailed = installedToolsState.value is DisplayedInstalledTools.LoadFailed
    val availableToolsFailed = availableToolsState.value is DisplayedAvailable.LoadFailed
    // Only used to choose the message shown when no section has anything to display.
    val anyToolsFailed = installedToolsFailed || availableToolsFailed

    // Holds the last measured size of the scrolling column, written by onSizeChanged and handed to
    // descendants through LocalViewportSize.
    val size = remember { mutableStateOf(IntSize.Zero) }
    // Cancelled when ToolsList leaves composition, and used only for the scroll coroutines below.
    // Tool launches get the app-level scope from the composition local instead.
    val scope = rememberCoroutineScope()
    val toolLaunchCoroutineScope = LocalAppCoroutineScope.current

    val listIsFiltered = filter.isNotEmpty()
    // Installed tools keep the view model's order and are only filtered. Available tools, by
    // contrast, are reordered by rankedByMatch.
    val shownInstalledTools = installedTools.filter { it.matches(filter) }

    // Any state other than Subscriptions yields an empty list, which hides the subscriptions
    // section further down.
    val filteredAvailableSubscriptions: List<SubscriptionViewState> = when (val subscriptions = availableSubscriptionsState.value) {
        is DisplayedAvailableSubscriptions.Subscriptions -> subscriptions.subscriptions.filter { it.matches(filter, i18n) }
        else -> emptyList()
    }

    // Loading and failed states give an empty list here, so the ranked list holds only tools from
    // a Tools state.
    val filteredAvailableTools = (availableToolsState.value as? DisplayedAvailable.Tools)?.tools.orEmpty().rankedByMatch(filter)

    // True only when the available state is Tools and that state reports the connection flag as
    // true.
    val connectedToTbe = (availableToolsState.value as? DisplayedAvailable.Tools)?.connectedToTbe == true

    // Example: installed tools are loaded but none match, there are no subscriptions, and
    // available tools are still loading. Nothing has failed and availableToolsLoading is true, so
    // the else branch shows LoadingMessage. The function then returns before any of the dialogs or
    // sections are composed.
    val noToolsFound = shownInstalledTools.isEmpty() && filteredAvailableSubscriptions.isEmpty() && filteredAvailableTools.isEmpty()
    if (noToolsFound) {
        when {
            anyToolsFailed -> ToolsFailedMessage()
            !installedToolsLoading && !availableToolsLoading -> NoToolsMessage()
            else -> LoadingMessage()
        }
        return
    }
    val storage = storageManager.storage.collectAsState().value
    // Tri-state override. It is null when no filter is typed, so the stored preference decides. It
    // is false when the filter hides every subscription and true when at least one matches. The
    // value is recomputed only when the filter text or the match count changes. Example: filter
    // "py" with two matches gives true, which shows the section even if the user had collapsed it.
    val filterDependentAvailableSubscriptionsVisibility by remember(filter, filteredAvailableSubscriptions.size) {
        mutableStateOf<Boolean?>(
            when {
                filter.isEmpty() -> {
                    null
                }
                filteredAvailableSubscriptions.isEmpty() -> {
                    false
                }
                else -> {
                    true
                }
            }
        )
    }
    // The elvis falls back to the stored flag only when the override is null, that is, when the
    // filter is empty.
    val finalAvailableSubscriptionsVisibility by rememberUpdatedState(filterDependentAvailableSubscriptionsVisibility ?: storage.displayAvailableSubscriptions)

    // Same rule as for subscriptions, applied to the ranked available tools. A filter that ranks
    // zero tools forces the section closed.
    val filterDependentAvailableToolsVisibility by remember(filter, filteredAvailableTools.size) {
        mutableStateOf<Boolean?>(
            when {
                filter.isEmpty() -> {
                    null
                }
                filteredAvailableTools.isEmpty() -> {
                    false
                }
                else -> {
                    true
                }
            }
        )
    }
    val finalAvailableToolsVisibility by rememberUpdatedState(filterDependentAvailableToolsVisibility ?: storage.displayAvailableTools)

    // Channel id of the tool whose uninstall dialog is open; null means no dialog is shown.
    val uninstallToolChannelId = remember { mutableStateOf<ChannelId?>(null) }
    uninstallToolChannelId.value?.let {
        val channelId = it
        // The model is created once per channel id. A new id creates a new model, and the
        // DisposableEffect keyed on the old model cancels it when that effect is disposed.
        val model = remember(channelId) { toolsListViewModel.uninstall(channelId) }
        DisposableEffect(model) {
            onDispose {
                model.cancel()
            }
        }
        // Both callbacks clear the id, which removes the dialog from composition and lets
        // onDispose cancel the model.
        val onCancel = {
            uninstallToolChannelId.value = null
        }
        val onConfirm = {
            model.cancel()
            uninstallToolChannelId.value = null
        }
        UninstallToolDialog(model, onCancel, onConfirm)
    }

    // Same pattern as the uninstall dialog, here for the model that stops running processes so an
    // update can continue.
    val continueUpdateChannelId = remember { mutableStateOf<ChannelId?>(null) }
    continueUpdateChannelId.value?.let {
        val channelId = it
        val model = remember(channelId) { toolsListViewModel.stopProcessesToUpdate(channelId) }
        DisposableEffect(model) {
            onDispose {
                model.cancel()
            }
        }
        val onCancel = {
            continueUpdateChannelId.value = null
        }
        val onConfirm = {
            model.cancel()
            continueUpdateChannelId.value = null
        }
        ContinueUpdateDialog(model, onCancel, onConfirm)
    }

    val navigationSections = listOf(
        TOOL_LIST_SECTION_INSTALLED to shownInstalledTools.flatMap { toolState ->
            listOf(toolState.channelId) + toolState.childTools.map { it.childToolId }
        },
        TOOL_LIST_SECTION_SUBSCRIPTIONS to listOf(
            TOOL_LIST_HEADER_SUBSCRIPTIONS
        ) + filteredAvailableSubscriptions.map { it.name },
        TOOL_LIST_SECTION_AVAILABLE to listOf(
            TOOL_LIST_HEADER_AVAILABLE
        ) + filteredAvailableTools.map { it.toolId }
    )

    // The provider exposes the measured viewport size and the scroll state to everything composed
    // inside the list.
    FocusNavigationHost(Modifier.fillMaxSize()) {
        CompositionLocalProvider(
            LocalViewportSize provides size.value,
            LocalViewportScrollState provides scrollState
        ) {
            // Only this column applies verticalScroll and reports its size. The subscription and
            // available sections are composed as its siblings inside the provider.
            Column(Modifier.fillMaxWidth()
                .focusSection(TOOL_LIST_SECTION_INSTALLED)
                .then(if (scrollState != null)
                        Modifier
                            .verticalScroll(scrollState)
                            .onSizeChanged { size.value = it }
                    else Modifier))
            {
                shownInstalledTools.forEach { tool ->
                    val isRunnable = tool.isEnabled
                    // A disabled tool gets no open action, so its row receives null.
                    val openAction = if (isRunnable) tool.openAction else null

                    // One context per installed tool. Child rows and nested rows copy it and
                    // change only toolItem.
                    val toolsContext = ToolsContext(
                        tool.channelId,
                        openAction,
                        statisticsManager,
                        windowId,
                        toolsListViewModel,
                        allowReordering,
                        onToolLaunching,
                        onToolLaunched,
                        toolLaunchCoroutineScope,
                        onToolInstalling
                    )

                    InstalledToolListItem(
                        toolsContext,
                        tool.title,
                        tool.updateAction,
                        tool.tools,
                        tool.isPinned,
                        tool.lastUsedTimestampMs,
                        listIsFiltered
                    )

                    // Children are filtered separately with the same text, so a listed parent may
                    // show only some of its children.
                    tool.childTools.filter { it.matches(filter) }.forEach { child ->
                        val childContext = toolsContext.copy(toolItem = ChannelId(child.childToolId))

                        // The header is disabled when the parent tool is disabled or allows no
                        // installed tools. Toggling it flips this child's sub-tool visibility in
                        // the view model.
                        ListItemHeader(visible = child.subToolsVisibility.visible,
                            disabled = !tool.isEnabled || tool.noInstalledToolsAllowed,
                            onHeightObserved = null,
                            onVisibilityToggled = { toolsListViewModel.toggleSubToolVisible(ChannelId(child.childToolId)) },
                            key = child.childToolId) {
                            Header(child.displayName) {
                                // Opens a remote desktop session for this parent and child pair
                                // through the view model.
                                TextButtonWithIcon(
                                    onClick = {
                                        toolsListViewModel.openRemoteDesktopSimple(tool, child)
                                    },
                                    icon = {
                                        Icon(image = PyCharmTheme.icons.openTool)
                                    },
                                    text = {
                                        Text(i18n.pgettext("remote_dev", "open_connection_button_name", "Open in PyCharm"))
                                    })
                            }
                        }

                        // Nested rows are composed only when the child is marked visible and not
                        // already on screen.
                        if (child.subToolsVisibility.visible && !child.subToolsVisibility.onScreen) {
                            Row(modifier = Modifier.fillMaxWidth().animateContentSize(),

                                horizontalArrangement = Arrangement.Center,

                                verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier
                                    .animateContentSize()
                                    .padding(horizontal = PyCharmTheme.paddings.small)) {
                                    // Nested rows carry no update action, no tools, no pin and a
                                    // zero last-used timestamp.
                                    child.subTools.forEach { childOfChild ->
                                        InstalledToolListItem(childContext.copy(toolItem = childOfChild.toolItem), childOfChild.toolName, null, emptyList(), isPinned = false, lastUsedTimestampMs = 0L, listIsFiltered)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The whole subscriptions section, including its divider and header, is skipped when
            // no subscription matches.
            if (filteredAvailableSubscriptions.isNotEmpty()) {
                HorizontalDivider()
                Column(modifier = Modifier
                    .fillMaxWidth()
                    .focusSection(TOOL_LIST_SECTION_SUBSCRIPTIONS)
                    .ensureVisibleFully(isSticky = true) {
                        // When the sticky section needs to be fully visible, this first stores
                        // NotDisplayed as the subscription visibility and then scrolls to the
                        // section, using the available height from storage.
                        scope.launch {
                            toolsListViewModel.setDisplayAvailableSubscriptions(
                                DisplayedAvailableSubscriptionsVisibility.NotDisplayed
                            )
                            scrollState?.scrollToSection(
                                density,
                                TOOL_LIST_SECTION_SUBSCRIPTIONS,
                                available = storageManager.getAvailableHeight(),
                            )
                        }
                    }
                    .then (if (listIsFiltered) Modifier.zIndex(Zorder.FilteredList.value) else Modifier)
                ) {
                    // Visibility comes from the resolved flag above. The header sticks at the
                    // threshold only while filtering. Once its height is measured, it scrolls the
                    // section into view if the section is hidden.
                    ListItemHeader(visible = finalAvailableSubscriptionsVisibility,
                        disabled = true,
                        stickyAtThreshold = listIsFiltered,
                        onHeightObserved = { height ->
                            scrollState?.scrollToSectionIfHidden(
                                density,
                                TOOL_LIST_SECTION_SUBSCRIPTIONS,
                                height = height,
                                sticky = listIsFiltered,
                                available = storageManager.getAvailableHeight()
                            )
                        },
                        onVisibilityToggled = {
                            toolsListViewModel.toggleDisplayAvailableSubscriptions(
                                DisplayedAvailableSubscriptionsVisibility.DisplayedDefault
                            )
                        },
                        key = TOOL_LIST_HEADER_SUBSCRIPTIONS)
                    {
                        SectionTitle(i18n.pgettext("subscriptions", "subscriptions_category_name", "AVAILABLE SUBSCRIPTIONS"))
                    }

                    // Iterates the full list and repeats the match test, which yields the same
                    // items as filteredAvailableSubscriptions. Rows are built with EmptyLambda as
                    // their callback.
                    when (val subscriptions = availableSubscriptionsState.value) {
                        is DisplayedAvailableSubscriptions.Subscriptions -> {
                            if (finalAvailableSubscriptionsVisibility) {
                                subscriptions.subscriptions.forEach {
                                    if (it.matches(filter, i18n))
                                        it.toExposed(EmptyLambda).SubscriptionListItem()
                                }
                            }
                        }
                        is DisplayedAvailableSubscriptions.NotDisplayedSubscription -> {}
                    }
                }
            }

            when (val subscriptions = availableSubscriptionsState.value) {
                is DisplayedAvailableSubscriptions.Subscriptions -> {
                    // The gap is full padding when muting uninstalled tools is EnabledValue, and
                    // large padding otherwise, including when settings is null.
                    DpSpacer(when (settings?.shouldMuteUninstalledTools) {
                        SettingOptions.SettingValue.EnabledValue -> PyCharmTheme.paddings.full
                        else -> PyCharmTheme.paddings.large
                    })
                }
                is DisplayedAvailableSubscriptions.NotDisplayedSubscription -> {}
            }

            // Unlike subscriptions, this section is always composed, even when no available tool
            // matches.
            Column(modifier = Modifier
                .fillMaxWidth()
                .focusSection(TOOL_LIST_SECTION_AVAILABLE)
                .ensureVisibleFully(isSticky = true) {
                    scope.launch {
                        toolsListViewModel.setDisplayAvailableTools(
                            DisplayedAvailableToolsVisibility.NotDisplayed
                        )
                        scrollState?.scrollToSection(
                            density,
                            TOOL_LIST_SECTION_AVAILABLE,
                            available = storageManager.getAvailableHeight()
                        )
                    }
                }
                .then (if (listIsFiltered) Modifier.zIndex(Zorder.FilteredList.value) else Modifier))
            {
                HorizontalDivider()

                // Same header wiring as for subscriptions, using the available-tools key and
                // section id.
                ListItemHeader(visible = finalAvailableToolsVisibility,
                    disabled = true,
                    stickyAtThreshold = listIsFiltered,
                    onHeightObserved = { height ->
                        scrollState?.scrollToSectionIfHidden(
                            density,
                            TOOL_LIST_SECTION_AVAILABLE,
                            height = height,
                            sticky = listIsFiltered,
                            available = storageManager.getAvailableHeight()
                        )
                    },
                    onVisibilityToggled = {
                        toolsListViewModel.toggleDisplayAvailableTools(
                            DisplayedAvailableToolsVisibility.DisplayedDefault
                        )
                    },
                    key = TOOL_LIST_HEADER_AVAILABLE) {
                    SectionTitle(i18n.pgettext("tools", "available_tools_category_name", "AVAILABLE TOOLS"))
                }

                // When expanded, a load failure replaces the list. Otherwise the ranked tools are
                // shown, followed by a loading message while loading continues.
                if (finalAvailableToolsVisibility) {
                    if (availableToolsFailed) {
                        ToolsFailedMessage()
                    } else {
                        filteredAvailableTools.forEach {
                            it.ToolListItem(toolsListViewModel, windowId, i18n, statisticsManager, installedTools)
                        }
                        if (availableToolsLoading) {
                            LoadingMessage()
                        }
                    }
                }
            }

            when {
                // The internet hint is shown only once loading has finished without failure and no
                // connection is reported.
                !connectedToTbe && !availableToolsLoading && !availableToolsFailed -> NoToolsInternetMessage()
                // Reaching this with zero ranked tools means installed tools or subscriptions
                // matched, since the early return covers the all-empty case. Example: connected
                // with filter "xyz" and no ranked tools gives NoToolsMatchedFilterMessage; with an
                // empty filter it gives NoToolAvailableMessage.
                connectedToTbe && filteredAvailableTools.size == 0 -> {
                    if (filter.isEmpty()) {
                        NoToolAvailableMessage(modifier = Modifier.fillMaxWidth())
                    } else {
                        NoToolsMatchedFilterMessage(i18n, filter)
                    }
                }
            }

            // Bound to the same scroll state as the scrolling column, so its thumb follows the
            // list position.
            VerticalScrollbar(scrollState)
        }
    }
}

/**
 * One line of localized text in the disabled color, with an English fallback. Horizontal padding
 * and content-size animation are appended after the caller's modifier, which defaults to full
 * width.
 */
@Composable
private fun NoToolsInternetMessage(modifier: Modifier = Modifier.fillMaxWidth()) {
    val i18n = LocalI18n.current

    Row(modifier = modifier
        .padding(horizontal = PyCharmTheme.paddings.large)
        .animateContentSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        Text(color = PyCharmTheme.colors.disabledTextForeground,
            fontStyle = PyCharmTheme.fontStyles.h2,
            text = i18n.pgettext(
                "tools",
                "connect_to_the_internet_to_install_tools",
                "Connect to the internet to install tools."
            ))
    }
}

/**
 * Same layout as the internet message. It is shown only when connected, with an empty filter and
 * no available tools.
 */
@Composable
private fun NoToolAvailableMessage(modifier: Modifier = Modifier.fillMaxWidth()) {
    val i18n = LocalI18n.current

    Row(modifier = modifier
        .padding(horizontal = PyCharmTheme.paddings.large)
        .animateContentSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        Text(color = PyCharmTheme.colors.disabledTextForeground,
            fontStyle = PyCharmTheme.fontStyles.h2,
            text = i18n.pgettext(
                "tools",
                "no_tools_available_for_this_platform",
                "There are no tools available for your operating system or CPU architecture."
            ))
    }
}

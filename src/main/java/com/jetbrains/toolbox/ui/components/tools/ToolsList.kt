/*
 * Renders the tools list: installed tools, subscriptions and tools available to install, narrowed
 * by the user's filter text, or a full-screen loader or empty message when no group has anything
 * to show. ToolsList collects the view model's flows, settings and storage, filters each group,
 * works out each available group's visibility from the filter or the stored preference, and passes
 * everything to ToolsListContent inside a scrollable column. Two remembered ChannelId states serve
 * as dialog requests: a non-null id shows the uninstall or continue-update dialog, and both dialog
 * callbacks set it back to null. openTool logs statistics, starts a launch and holds an opening
 * period before calling the after-launch callback.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.valueMatches
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.plugins.fusId
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.components.ContinueUpdateDialog
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.UninstallToolDialog
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import com.jetbrains.toolbox.viewmodel.rankedByMatch
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailableSubscriptions
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.DefaultTabHeight as defaultTabHeight
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

/**
 * How long openTool waits after starting a launch before calling its afterLaunch callback.
 */
private val openingStateDuration = RESETTABLE_STATE_TIMEOUT

/**
 * Has no default value, so reading it outside a provider throws with this message; ToolsList
 * provides the list's own scroll state to everything inside its column.
 */
val LocalViewportScrollState: ProvidableCompositionLocal<ScrollState> = compositionLocalOf {
    error("Missing viewport scroll state")
}

/**
 * Displays the list of installed and available tools.
 *
 * @param toolsListViewModel The view model holding application state, such as available tools
 *     and installed tools.
 * @param filter A filtering text entered by the user. If not empty, this component shows
 *     only matching items.
 * @param scrollState The scroll state of the list.
 * @param showHeader Whether the installed-tools section shows its header; a view with its own header passes false.
 *
 * @see NoContent
 */
@Composable
fun ToolsList(
    toolsListViewModel: ToolsListViewModel,
    filter: String = "",
    scrollState: ScrollState = rememberScrollState(),
    onToolLaunching: () -> Unit = {},
    onToolLaunched: () -> Unit = {},
    onToolInstalling: () -> Unit = {},
    allowReordering: Boolean = true,
    showHeader: Boolean = true,
) {
    val statisticsManager = LocalStatisticsManager.current
    val settingsManager = LocalSettingsManager.current
    val storageManager = LocalStorageManager.current
    val density = LocalDensity.current.density
    val i18n = LocalI18n.current
    // Collected as state so that a settings change recomposes the list; the value is passed on to
    // ToolsListContent.
    val settings by settingsManager.settings.collectAsState()

    val installedToolsState by toolsListViewModel.installed.collectAsState()

    val installedTools = installedToolsState.tools
    val availableSubscriptions by toolsListViewModel.availableSubscriptions.collectAsState()
    val availableTools by toolsListViewModel.available.collectAsState()
    val currentlyOpening by toolsListViewModel.currentlyOpening.collectAsState()

    // These two flags only decide whether the empty case shows a loader or the "no tools" message.
    val installedToolsLoading = installedToolsState is DisplayedInstalledTools.StillLoading
    val availableToolsLoading = availableTools is DisplayedAvailable.StillLoading

    // Stays IntSize.Zero until the column's first layout, then holds the viewport size in
    // density-independent units.
    var viewportSize by remember { mutableStateOf(IntSize.Zero) }

    val coroutineScope = rememberCoroutineScope()

    val shownInstalledTools = installedTools.filter { matches(it, filter) }

    // Subscriptions that are still loading count as an empty group, so they never keep the list
    // from falling back to the empty state.
    val filteredAvailableSubscriptions = availableSubscriptions.let { subscriptions ->
        when (subscriptions) {
            is DisplayedAvailableSubscriptions.Loading -> emptyList()
            is DisplayedAvailableSubscriptions.Subscriptions -> subscriptions.subscriptions.filter {
                matches(
                    subscription = it,
                    filter = filter,
                    i18n = i18n
                )
            }
        }
    }

    // Any state other than Tools, such as loading or waiting for TBE, yields an empty list here.
    val filteredAvailableTools = rankedByMatch(
        (availableTools as? DisplayedAvailable.Tools)?.tools ?: emptyList(),
        filter
    )

    val connectedToTbe = (availableTools as? DisplayedAvailable.Tools)?.connectedToTbe ?: false

    // WaitingForTbe keeps the list on screen even when every group is empty, so the organization
    // loader can be shown.
    val tbeWarningVisible = availableTools is DisplayedAvailable.WaitingForTbe

    // When nothing would be shown, one message replaces the whole list and the function returns,
    // so the dialogs and the scroll column below are not composed. For example, if the filter
    // matches nothing and both groups have loaded, NoToolsMessage is shown; if either group is
    // still loading, LoadingMessage is shown.
    if (shownInstalledTools.isEmpty() &&
        filteredAvailableSubscriptions.isEmpty() &&
        filteredAvailableTools.isEmpty() &&
        !tbeWarningVisible
    ) {
        when {
            installedToolsLoading || availableToolsLoading -> LoadingMessage()
            else -> NoToolsMessage()
        }
        return
    }

    val storage by storageManager.storage.collectAsState()
    val listIsFiltered = filter.isNotEmpty()

    // Null while the filter is empty, which lets the stored preference decide; with a filter, the
    // group is visible only if something matches. Keying on the filter and the match count resets
    // the value whenever either changes, and ToolsListContent receives this MutableState, so it
    // can override the value until the next reset. For example, filter "go" with 2 matching
    // subscriptions gives true; clearing the filter gives null.
    val filterDependentAvailableSubscriptionsVisibility = remember(
        filter,
        filteredAvailableSubscriptions.size
    ) {
        mutableStateOf<Boolean?>(
            if (filter.isEmpty()) null else filteredAvailableSubscriptions.isEmpty().not()
        )
    }

    // rememberUpdatedState writes the latest combined value into the same State on each
    // recomposition, so code that keeps this State always reads the current choice. For example, a
    // null override falls back to storage.displayAvailableSubscriptions.
    val finalAvailableSubscriptionsVisibility = rememberUpdatedState(
        filterDependentAvailableSubscriptionsVisibility.value ?: storage.displayAvailableSubscriptions
    )

    // Same rule as for subscriptions, based on the ranked available tools and
    // storage.displayAvailableTools.
    val filterDependentAvailableToolsVisibility = remember(
        filter,
        filteredAvailableTools.size
    ) {
        mutableStateOf<Boolean?>(
            if (filter.isEmpty()) null else filteredAvailableTools.isEmpty().not()
        )
    }

    val finalAvailableToolsVisibility = rememberUpdatedState(
        filterDependentAvailableToolsVisibility.value ?: storage.displayAvailableTools
    )

    // A pending uninstall request: ToolsListContent sets a channel id to open the dialog, and the
    // dialog clears it.
    val uninstallToolChannelIdState = remember { mutableStateOf<ChannelId?>(null) }
    var uninstallToolChannelId by uninstallToolChannelIdState
    uninstallToolChannelId?.let { channelId ->
        val uninstallToolDialogViewModel = remember(channelId) {
            toolsListViewModel.uninstall(channelId)
        }
        // Both callbacks clear the request, which removes the dialog on the next recomposition.
        UninstallToolDialog(
            uninstallToolDialogViewModel,
            { uninstallToolChannelId = null },
            { uninstallToolChannelId = null }
        )
    }

    // Same request pattern as uninstall, but the dialog asks to stop running processes so the
    // update can continue.
    val continueUpdateChannelIdState = remember { mutableStateOf<ChannelId?>(null) }
    var continueUpdateChannelId by continueUpdateChannelIdState
    continueUpdateChannelId?.let { channelId ->
        val continueUpdateDialogViewModel = remember(channelId) {
            // Created once per channel id and kept across recompositions, like the uninstall view
            // model.
            toolsListViewModel.stopProcessesToUpdate(channelId)
        }

        ContinueUpdateDialog(
            continueUpdateDialogViewModel,
            { continueUpdateChannelId = null },
            { continueUpdateChannelId = null }
        )
    }

    ScrollableColumn(
        Modifier.fillMaxSize().onGloballyPositioned {
            // Converts pixels to density-independent units with the private div operator; for
            // example, 1000×800 px at density 2.0 becomes 500×400.
            viewportSize = it.size / density
        },
        contentPadding = PaddingValues(0.dp, 0.dp),
        scrollState = scrollState,
    ) {
        val remoteEnvironmentId = LocalRemoteEnvironmentId.current
        CompositionLocalProvider(
            LocalViewportSize provides viewportSize,
            LocalViewportScrollState provides scrollState
        ) {
            // ToolsListContent returns a composable lambda that is invoked at once; the arguments
            // are positional, so their order must match its parameter list exactly.
            ToolsListContent(
                installedTools,
                filteredAvailableSubscriptions,
                filteredAvailableTools,
                filter,
                finalAvailableToolsVisibility,
                shownInstalledTools,
                filterDependentAvailableToolsVisibility,
                coroutineScope,
                storageManager,
                availableTools,
                i18n,
                statisticsManager,
                toolsListViewModel,
                allowReordering,
                listIsFiltered,
                onToolLaunching,
                onToolLaunched,
                remoteEnvironmentId,
                onToolInstalling,
                currentlyOpening,
                uninstallToolChannelIdState,
                continueUpdateChannelIdState,
                filterDependentAvailableSubscriptionsVisibility,
                finalAvailableSubscriptionsVisibility,
                settings,
                tbeWarningVisible,
                availableToolsLoading,
                connectedToTbe,
                showHeader,
            )()
        }
    }
}

/**
 * The message to display to notify that the product is connected to TBE but the tools are not listed yet.
 *
 * @see NoAvailableToolsWarning
 * @see ToolsLoadingMessage
 */
@Composable
internal fun TbeWarning() {
    val i18n = LocalI18n.current
    Box(Modifier.padding(DefaultItemContentPadding), contentAlignment = Alignment.TopStart) {
        Loader {
            SecondaryText(i18n.tr("Loading tools available for your organization…"))
        }
    }
}

/**
 * The loader message shown while the available tools are being loaded.
 *
 * @see NoAvailableToolsWarning
 * @see TbeWarning
 */
@Composable
internal fun ToolsLoadingMessage() {
    val i18n = LocalI18n.current
    Box(Modifier.padding(DefaultItemContentPadding), contentAlignment = Alignment.TopStart) {
        Loader {
            SecondaryText(i18n.tr("Loading available tools…"))
        }
    }
}

/**
 * A message shown when no other tools are available.
 *
 * @param connectedToTbe Whether the message should refer to the tools of the organization.
 *
 * @see TbeWarning
 * @see ToolsLoadingMessage
 */
@Composable
internal fun NoAvailableToolsWarning(connectedToTbe: Boolean) {
    val i18n = LocalI18n.current

    // The organization wording is used only when the available-tools state reported a TBE
    // connection.
    val warningText = if (connectedToTbe)
        i18n.tr("No other tools are currently available for your organization")
    else
        i18n.tr("No other tools are currently available")

    Box(Modifier.padding(DefaultItemContentPadding), contentAlignment = Alignment.TopStart) {
        SecondaryText(warningText)
    }
}

/**
 * No tools available to show to the user.
 */
@Composable
private fun NoToolsMessage() {
    val i18n = LocalI18n.current
    NoContent(i18n.tr("No tools found"))
}

/**
 * Loader shown when no tools can be listed yet because the installed or
 * available tools are still loading.
 */
@Composable
private fun LoadingMessage() {
    val i18n = LocalI18n.current
    // The bottom padding equal to the tab height moves the centered loader up by half that height.
    Column(
        Modifier.fillMaxSize()
            .padding(bottom = defaultTabHeight),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Loader {
            SecondaryText(i18n.tr("Loading…"))
        }
    }
}

/**
 * A column header showing the given content followed by the tool count and the "new" marker.
 *
 * @param count the number of tools in the group
 * @param displayIndicators [Boolean] value indicating whether the tool count and "new" marker should be shown for this category
 * @param new [Boolean] value indicating whether the "new" marker should be shown
 */
@Composable
internal fun ColumnHeader(
    count: Int, displayIndicators: Boolean, modifier: Modifier = Modifier, new: Boolean = false,
    content: @Composable () -> Unit
) {
    val i18n = LocalI18n.current

    // The count and the "new" marker sit after the caller's content on one vertically centered
    // row.
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        content()

        // The count fades in and out with displayIndicators instead of appearing or vanishing
        // abruptly.
        FastFadeInOut(displayIndicators) {
            Row(verticalAlignment = Alignment.Top) {
                Spacer(Modifier.width(0.75.unit))
                Text(count.toString())
            }
        }

        // The marker needs both displayIndicators and new; new alone never shows it.
        FastFadeInOut(displayIndicators && new) {
            Row(verticalAlignment = Alignment.Top) {
                Spacer(Modifier.width(1.unit))
                TooltipArea(i18n.tr("New tools launched")) {
                    Text("\u2022")
                }
            }
        }
    }
}

/**
 * Each dimension is divided and truncated toward zero; for example, 1001 / 2.0 = 500.5 becomes
 * 500.
 */
private operator fun IntSize.div(divisor: Float): IntSize {
    return IntSize((width / divisor).toInt(), (height / divisor).toInt())
}

/**
 * An installed tool matches on its name, its version or the string value of its build number.
 */
private fun matches(tool: InstalledToolViewState, filter: String): Boolean =
    valueMatches(tool.name, filter) || valueMatches(tool.version, filter) || valueMatches(tool.build.value, filter)

/**
 * The description is localized with the current I18n before matching, so the search runs against
 * the displayed language; a subscription also matches when any name in toolNamesLookup matches.
 */
private fun matches(subscription: SubscriptionViewState, filter: String, i18n: I18n): Boolean =
    valueMatches(subscription.name, filter) || valueMatches(subscription.description.localize(i18n), filter) ||
            subscription.toolNamesLookup.any { expectedName -> valueMatches(expectedName, filter) }

/**
 * Steps run in order: log the UI launch event, log a remote-tool click when a remote environment
 * is given, start the launch, wait the opening period, call afterLaunch, and return the launch's
 * Deferred without awaiting it.
 */
internal suspend fun openTool(
    statisticsManager: StatisticsManager,
    eventGenerator: FusEnums.UIGenerator,
    eventType: FusEnums.ToolType,
    launch: () -> Deferred<Unit>,
    afterLaunch: () -> Unit,
    remoteEnvId: DevEnvironmentId?,
    toolId: ToolId,
    toolBuild: BuildNumber
): Deferred<Unit> {
    statisticsManager.logger.logVararg(Fus.Counters.UI.tools) {
        action = FusEnums.UIAction.LAUNCH
        generator = eventGenerator
        type = eventType
    }

    // The remote-development event is logged only for tools launched in a remote environment, and
    // it carries that environment's provider, environment id, tool and build.
    if (remoteEnvId != null) {
        statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.remoteToolClick) {
            pluginId = remoteEnvId.providerId.fusId
            environmentId = remoteEnvId.environmentId
            product = toolId
            build = toolBuild
        }
    }

    // The Deferred is not awaited here, so the caller decides whether to wait for the launch to
    // finish.
    val result = launch()
    // Keep the opening state for a while before reporting the launch as finished
    delay(openingStateDuration)
    // Runs after the fixed wait whether or not the launch has completed; if the calling coroutine
    // is cancelled during the wait, delay throws and afterLaunch is skipped.
    afterLaunch()
    return result
}

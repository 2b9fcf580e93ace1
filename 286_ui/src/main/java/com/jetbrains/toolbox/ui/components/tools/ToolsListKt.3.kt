/*
 * Builds the composable pieces of the tools list: a fixed installed-tools column, a collapsible
 * available-subscriptions column and the header row for available tools. Collapse state for
 * subscriptions and tools lives in nullable MutableState holders. When a holder has a value,
 * toggling flips it in memory; when it is null, toggling launches a coroutine that persists the
 * visibility instead. The "final" visibility State values drive accessibility expansion, hotkey
 * labels and header state.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.ui.navigation.FocusNavigationState
import com.jetbrains.toolbox.ui.navigation.HideAvailableTools as hideAvailableToolsHotkey
import com.jetbrains.toolbox.ui.navigation.navigationTarget
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.hotkeys.BoxWithHotkey
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.CollapsibleColumnScope

/**
 * Only passes its inputs through to installedToolsTitle, installedToolsContent and
 * installedToolsFooter; it has no state of its own.
 */
@Composable
private fun installedToolsColumn(
    i18n: I18n,
    filter: String,
    installedTools: List<InstalledToolViewState>,
    statisticsManager: StatisticsManager,
    windowId: String,
    toolsLabel: ToolsListViewModel,
    allowReordering: Boolean,
    listIsFiltered: Boolean,
    shownInstalledTools: List<InstalledToolViewState>,
    scope: CoroutineScope,
    navigation: FocusNavigationState,
    onToolLaunching: () -> Unit,
    onToolLaunched: () -> Unit,
    toolLaunchCoroutineScope: CoroutineScope,
    remoteEnvironmentId: DevEnvironmentId?,
    onToolInstalling: () -> Unit,
    currentlyOpening: State<ToolChannelId?>,
    uninstallToolChannelId: MutableState<ToolChannelId?>,
    continueUpdateChannelId: MutableState<ToolChannelId?>
) {
    // The column cannot collapse, so the toggle callback is a remembered no-op that keeps one
    // lambda instance across recompositions; zIndex 1 draws it above siblings left at the default
    // 0.
    CollapsibleColumn(title = { installedToolsTitle(i18n) },
        a11yTag = i18n.tr("Installed tools list"),
        a11yModifier = Modifier.zIndex(1.0f),
        isCollapsible = false,
        onToggleHeaderExpansion = remember { {} },
        headerActions = { installedToolsContent(filter, installedTools, statisticsManager, windowId, toolsLabel) },
        content = {
            installedToolsFooter(
                allowReordering,
                listIsFiltered,
                shownInstalledTools,
                scope,
                toolsLabel,
                navigation,
                onToolLaunching,
                onToolLaunched,
                toolLaunchCoroutineScope,
                statisticsManager,
                remoteEnvironmentId,
                windowId,
                onToolInstalling,
                currentlyOpening,
                uninstallToolChannelId,
                continueUpdateChannelId,
            )
        })
}


@Composable
private fun RowScope.availableSubscriptionsTitle(i18n: I18n) {
    // trc gives translators the context string first, so this header can be translated separately
    // from other uses of the same words.
    Text(i18n.trc("Header of a collapsible section with available subscriptions", "Available subscriptions"))
}


/**
 * Called from the subscriptions header toggle.
 */
private fun toggleSubscriptionsVisibility(
    scope: CoroutineScope,
    filterDependentSubscriptionsVisibility: MutableState<Boolean?>,
    storageManager: StorageManager,
    statisticsManager: StatisticsManager,
    windowId: String,
) {
    // Flips a non-null in-memory value; when the holder is null, the elvis branch runs and
    // persists the visibility asynchronously on the given scope.
    filterDependentSubscriptionsVisible(filterDependentSubscriptionsVisibility)?.let { currentlyVisible ->
        setFilterDependentSubscriptionsVisible(filterDependentSubscriptionsVisibility, !currentlyVisible)
    } ?: scope.launch {
        persistSubscriptionsVisibility(storageManager, statisticsManager, windowId)
    }
}


@Composable
private fun CollapsibleColumnScope.availableSubscriptionsList(
    filteredAvailableSubscriptions: List<SubscriptionViewState>,
    navigation: FocusNavigationState,
) {
    // Each subscription's name serves both as its composition key and as its focus navigation
    // target, so state and focus stay with that subscription when the filtered list changes order.
    filteredAvailableSubscriptions.forEach { subscription ->
        key(subscription.name) {
            AvailableSubscription(
                subscription,
                navigation.navigationTarget(subscription.name),
            )
        }
    }
}

/**
 * Expansion reported to accessibility comes from the final visibility, while the toggle writes to
 * the filter-dependent holder or persists.
 */
@Composable
private fun availableSubscriptionsColumn(
    i18n: I18n,
    navigation: FocusNavigationState,
    filterDependentSubscriptionsVisibility: MutableState<Boolean?>,
    scope: CoroutineScope,
    storageManager: StorageManager,
    statisticsManager: StatisticsManager,
    windowId: String,
    finalSubscriptionsVisibility: State<Boolean>,
    filteredAvailableSubscriptions: List<SubscriptionViewState>,
) = CollapsibleColumn(title = { availableSubscriptionsTitle(i18n) },
    a11yTag = i18n.tr("Available subscriptions list"),
    headerA11yModifier = navigation.navigationTarget("tools-list-header-subscriptions"),
    a11yExpanded = finalSubscriptionsVisible(finalSubscriptionsVisibility),
    onToggleHeaderExpansion = remember(
        filterDependentSubscriptionsVisibility,
        scope,
        storageManager,
        statisticsManager,
        windowId
    ) {
        {
            // The remember keys include every captured value, so the toggle lambda is rebuilt
            // whenever one of them changes and never calls through stale references.
            toggleSubscriptionsVisibility(
                scope,
                filterDependentSubscriptionsVisibility,
                storageManager,
                statisticsManager,
                windowId
            )
        }
    },
    content = { availableSubscriptionsList(filteredAvailableSubscriptions, navigation) })

/**
 * Follows the same rule as toggleSubscriptionsVisibility: flip a held value, otherwise persist
 * through storageManager.
 */
private fun toggleToolsVisibility(
    scope: CoroutineScope, filterDependentToolsVisibility: MutableState<Boolean?>, storageManager: StorageManager
) {
    // A null holder falls through to the launched persistence call.
    filterDependentToolsVisible(filterDependentToolsVisibility)?.let { currentlyVisible ->
        setFilterDependentToolsVisible(filterDependentToolsVisibility, !currentlyVisible)
    } ?: scope.launch {
        persistToolsVisibility(storageManager)
    }
}

// Shows the "Available tools" label, followed by the tool feed source for local non-default feeds
@Composable
private fun availableToolsSourceText(
    toolsLabel: ToolsListViewModel,
    internalSettings: InternalSettings,
    i18n: I18n
) {
    // Remote lists get an empty suffix, so the feed source is shown only for local lists.
    val warning = if (toolsLabel.isRemote()) {
        ""
    } else {
        // Values not handled below, such as the default feed, add no suffix.
        when (internalSettings.toolFeedSource) {
            ToolFeedSource.STAGING -> " (from https://preview-feed.example)"
            // A null or blank path yields the missing-path note; a path such as feed.json yields "
            // (from feed.json)".
            ToolFeedSource.FILE -> internalSettings.toolFeedFilePath
                ?.takeIf { it.isNotBlank() }?.let { " (from $it)" }
                ?: " (file feed: path is missing)"

            // URL feeds follow the same rule as file feeds: a null or blank URL gives the
            // missing-URL note.
            ToolFeedSource.URL -> internalSettings.toolFeedUrl
                ?.takeIf { it.isNotBlank() }?.let { " (from $it)" }
                ?: " (url feed: url is missing)"

            else -> {
                ""
            }
        }
    }
    // The suffix is appended after translation, so the feed source text itself is never
    // translated.
    Text(i18n.tr("Available tools") + warning)
}

@Composable
private fun availableToolsHideButton(
    i18n: I18n,
    hideAvailableTools: () -> Unit,
    finalToolsVisibility: State<Boolean>,
    toolsLabel: ToolsListViewModel,
    internalSettings: InternalSettings
) {
    // The hotkey hint reads "Hide" while the tools are visible and "Show" otherwise, and the
    // hotkey invokes the passed-in callback.
    BoxWithHotkey(hideAvailableToolsHotkey,
        if (finalToolsVisible(finalToolsVisibility)) i18n.tr("Hide available tools") else i18n.tr(
            "Show available tools"
        ),
        onHotkey = hideAvailableTools
    ) {
        availableToolsSourceText(toolsLabel, internalSettings, i18n)
    }
}

@Composable
private fun RowScope.availableToolsList(
    filteredAvailableTools: List<AvailableToolViewState>,
    finalToolsVisibility: State<Boolean>,
    i18n: I18n,
    hideAvailableTools: () -> Unit,
    toolsLabel: ToolsListViewModel,
    internalSettings: InternalSettings
) {
    // The header gets the filtered count and the inverse of the final visibility.
    ColumnHeader(filteredAvailableTools.size,
        !finalToolsVisible(finalToolsVisibility),
        highlighted = filteredAvailableTools.any {
            // The header is highlighted if any tool has a fresh period whose freshness is still
            // Unseen; a null freshnessPeriod counts as false. For example, three tools with one
            // fresh and unseen give a highlighted header.
            it.freshnessPeriod?.run { isFresh() && freshness == Freshness.Unseen } ?: false
        },
        content = { availableToolsHideButton(i18n, hideAvailableTools, finalToolsVisibility, toolsLabel, internalSettings) })
}

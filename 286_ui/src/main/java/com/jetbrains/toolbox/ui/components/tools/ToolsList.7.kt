/*
 * Builds the scrollable body of the tools list and hands most of the list state and callbacks to
 * ToolsListItems without changing them. The column's positioning callback passes the density, the
 * size state and the layout coordinates to onPositioned. The current size value and the scroll
 * state are then published to the list items through two composition locals. Two small row-scoped
 * composables show translated loading messages.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.navigation.FocusNavigationState
import com.jetbrains.toolbox.ui.navigation.RegisterNavigationSections
import com.jetbrains.toolbox.ui.navigation.LocalFocusNavigation
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.ScrollableColumn

/**
 * Has no usable default, so reading it outside the provider in ToolsListContent throws. Because it
 * is built with compositionLocalOf, only the composables that read it recompose when the size
 * changes.
 */
private val LocalViewportSize = compositionLocalOf<IntSize> {
  error("Missing viewport size")
}

/**
 * Has no usable default either, so any composable that reads it must sit under ToolsListContent.
 */
private val LocalViewportScrollState = compositionLocalOf<ScrollState> {
  error("Missing viewport scroll state")
}

/**
 * Needs a FocusNavigationHost ancestor. Most parameters go straight through to ToolsListItems.
 * Only the navigation state and the remote environment id are looked up here and added to them.
 */
@Composable
private fun ToolsListContent(
  navigationSections: List<FocusNavigationSection>,
  density: Float,
  scrollState: ScrollState,
  size: MutableState<IntSize>,
  shownInstalledTools: List<InstalledToolListItem>,
  filteredAvailableSubscriptions: List<ToolSubscriptionsListItem>,
  filter: String,
  filteredAvailableTools: List<AvailableToolListItem>,
  filterDependentAvailableToolsVisibility: MutableState<Int>,
  scope: CoroutineScope,
  storageManager: StorageManager,
  availableTools: State<List<AvailableTool>>,
  i18n: I18n,
  installedTools: List<InstalledTool>,
  statisticsManager: StatisticsManager,
  windowId: String,
  toolsListViewModel: ToolsListViewModel,
  allowReordering: Boolean,
  listIsFiltered: Boolean,
  onToolLaunching: () -> Unit,
  onToolLaunched: () -> Unit,
  toolLaunchCoroutineScope: CoroutineScope,
  onToolInstalling: () -> Unit,
  currentlyOpening: State<List<CommonToolId>>,
  uninstallToolChannelId: MutableState<ToolId?>,
  continueUpdateChannelId: MutableState<ToolId?>,
  filterDependentAvailableSubscriptionsVisibility: MutableState<Int>,
  finalAvailableSubscriptionsVisibility: State<Map<SubscriptionId, Boolean?>>,
  settings: State<Settings>,
  finalAvailableToolsVisibility: State<Map<ToolId, Boolean?>>,
  availableToolsLoading: Boolean,
  availableToolsFailed: Boolean,
  connectedToTbe: Boolean,
) {
  // Throws during composition when no focus navigation state is provided, rather than rendering
  // the list without keyboard navigation.
  val navigation = LocalFocusNavigation.current ?: error("FocusNavigationHost provides the state")
  RegisterNavigationSections(navigationSections)

  // The size is read as size.value inside the provider, so each update to that state recomposes
  // the provider with the new viewport size.
  ScrollableColumn(
    Modifier.fillMaxSize()
      .onGloballyPositioned { onPositioned(density, size, it) },
    PaddingValues(),
    scrollState = scrollState
  ) {
    // Read inside the column content and passed to the items as a plain argument, not as a local.
    val remoteEnvironmentId = LocalRemoteEnvironmentId.current
    // Expose the viewport size and scroll state to the list items
    CompositionLocalProvider(
      LocalViewportSize provides size.value,
      LocalViewportScrollState provides scrollState,
    ) {
      // The arguments are positional. Neighbouring parameters of the same type, such as the two
      // MutableState<ToolId?> channels or the MutableState<Int> visibility counters, can be
      // swapped without a compile error.
      ToolsListItems(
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
        connectedToTbe,
      )
    }
  }
}

/**
 * Has a RowScope receiver, so it can only be called inside a row. The literal with its ellipsis
 * character is the text passed to tr.
 */
@Composable
private fun RowScope.ToolsLoadingMessageContent(i18n: I18n) {
  SecondaryText(i18n.tr("Loading available tools\u2026"))
}

/**
 * The generic counterpart of the tools loading message, also limited to a row.
 */
@Composable
private fun RowScope.LoadingMessageContent(i18n: I18n) {
  SecondaryText(i18n.tr("Loading\u2026"))
}

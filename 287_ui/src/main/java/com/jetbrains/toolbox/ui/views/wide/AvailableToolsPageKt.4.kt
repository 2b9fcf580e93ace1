/*
 * Assembles the wide tools page: keyboard navigation sections, the installed-tool grid with drag
 * and keyboard reordering, the collapsible subscription grid, the search header and an install
 * usage event. Both reorder paths work on positions in the shown installed list, which may be a
 * subset. moveFocusedInstalledTool picks a target from the focused key and the grid's column
 * count. reorderInstalledTools maps both positions back to the full ordered list before the view
 * model reorders. Navigation sections and card targets share keys (installation ids, subscription
 * ids), so focus can find the cards rendered here.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.tools.available.AvailableRelease
import com.jetbrains.toolbox.platform.tools.available.AvailableTool
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.available.AvailableSubscriptionEntity
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.page.components.PageGrid
import com.jetbrains.toolbox.ui.page.components.PageGridScope
import com.jetbrains.toolbox.ui.page.components.PageNavigation
import com.jetbrains.toolbox.ui.page.components.PageNavigationBuilder
import com.jetbrains.toolbox.ui.page.components.PageReorderableGrid
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.dragAndDrop.reorderableTarget

/**
 * Registers focus order as three sections; each key must match the one passed to navigationTarget
 * on the matching card.
 */
private fun PageNavigationBuilder.buildNavigation(
  shownInstalled: List<ToolInfoEntity>,
  subscriptionsExpanded: Boolean,
  shownSubscriptions: List<AvailableSubscriptionEntity>,
  shownAvailable: List<AvailableTool>,
) {
  section("tools-section-installed", shownInstalled.map { it.toolInstallationId })
  // A collapsed subscription section gets no keys because its cards are not composed, so focus
  // skips straight from installed to available.
  section(
    "tools-section-subscriptions",
    if (subscriptionsExpanded) shownSubscriptions.map { it.subscriptionId } else emptyList(),
  )
  section("tools-section-available", shownAvailable.map { it.toolId })
}

/** Moves a displayed installed tool, translating the shown positions to indices in [orderedToolInfos]. */
private fun reorderInstalledTools(
  shownInstalled: List<ToolInfoEntity>,
  orderedToolInfos: List<ToolInfoEntity>,
  toolsListViewModel: ToolsListViewModel,
  from: Int,
  to: Int,
) {
  // A position outside the shown list ends the move without any change.
  val moved = shownInstalled.getOrNull(from) ?: return
  val target = shownInstalled.getOrNull(to) ?: return
  // Example: shown [B, D] out of the full list [A, B, C, D]; moving 0 to 1 becomes reorderTools(1,
  // 3).
  val fromIndex = orderedToolInfos.indexOf(moved)
  val toIndex = orderedToolInfos.indexOf(target)
  // If either tool is missing from the ordered list, nothing is reordered.
  if (fromIndex >= 0 && toIndex >= 0) toolsListViewModel.reorderTools(fromIndex, toIndex)
}

/**
 * Moves the focused item in the installed-tool grid by [direction], returning whether it was
 * consumed.
 */
private fun moveFocusedInstalledTool(
  navigation: PageNavigation,
  shownInstalled: List<ToolInfoEntity>,
  moveInstalledTool: (Int, Int) -> Unit,
  direction: ReorderNudge,
): Boolean {
  // This is -1 when focus is not on an installed card, for example when it is in another section;
  // then false reports the event as not consumed.
  val fromIndex =
    shownInstalled.indexOfFirst { it.toolInstallationId == navigation.state.focusedElementKey }
  // The current column count from navigation state lets the target depend on the grid layout; a
  // null target leaves the order unchanged.
  val toIndex =
    if (fromIndex < 0) null
    else
      reorderTargetIndex(fromIndex, shownInstalled.size, navigation.state.columns, direction)
  return if (toIndex != null) {
    // Passes shown positions, the same kind the drag grid's onMove supplies.
    moveInstalledTool(fromIndex, toIndex)
    true
  } else {
    false
  }
}

@Composable
private fun SearchableToolsHeader(
  updatableTools: List<AvailableTool>,
  updateAll: () -> Unit,
  searchQuery: MutableState<TextFieldValue>,
) {
  // Typing goes through setSearchQuery instead of writing the state directly.
  ToolsHeader(
    updateCount = updatableTools.size,
    onUpdateAll = updateAll,
    query = currentSearchQuery(searchQuery),
    onQueryChange = { setSearchQuery(searchQuery, it) },
  )
}

@Composable
private fun ColumnScope.InstalledToolsSection(
  i18n: I18n,
  moveInstalledTool: (Int, Int) -> Unit,
  reorderable: Boolean,
  shownInstalled: List<ToolInfoEntity>,
  navigation: PageNavigation,
  toolsListViewModel: ToolsListViewModel,
  continueUpdateFor: MutableState<ChannelId>,
  licenseUIEnabled: State<Boolean>,
) {
  SectionHeader(title = i18n.trc("Installed tools list header title", "Installed"))
  PageReorderableGrid(
    onMove = { from, to -> moveInstalledTool(from, to) },
    reorderable = reorderable,
    columns = 2,
  ) {
    for (toolInfo in shownInstalled) {
      // Keying by installation id keeps each card's composition state attached to its tool when
      // the order changes.
      key(toolInfo.toolInstallationId) {
        // The installation id doubles as the channel id for the cancel, update and license
        // actions.
        val channelId = ChannelId(toolInfo.toolInstallationId)
        ToolStateCard(
          entity = toolInfo,
          // The reorderable target comes first, then the keyboard navigation focus target.
          modifier = Modifier.reorderableTarget().then(navigation.navigationTarget(toolInfo.toolInstallationId)),
          onCancel = { toolsListViewModel.cancel(channelId) },
          onUpdate = { toolsListViewModel.updateApplication(channelId) },
          onEnableLicense = { setContinueUpdateFor(continueUpdateFor, channelId) },
          isLicenseUiEnabled = isLicenseUiEnabled(licenseUIEnabled),
        )
      }
    }
  }
}

@Composable
private fun ColumnScope.AvailableSubscriptionsSection(
  i18n: I18n,
  subscriptionsExpanded: Boolean,
  setSubscriptionsExpanded: (Boolean) -> Unit,
  shownSubscriptions: List<AvailableSubscriptionEntity>,
  navigator: Navigator,
  navigation: PageNavigation,
) {
  // The header toggles whether the subscription grid is shown.
  SectionHeader(
    title = i18n.tr("Available subscriptions"),
    expanded = subscriptionsExpanded,
    onToggle = { setSubscriptionsExpanded(!subscriptionsExpanded) },
  )
  // When collapsed, no cards are composed, matching the empty navigation section.
  if (subscriptionsExpanded) {
    PageGrid(columns = 2) {
      for (entity in shownSubscriptions) {
        // Uses gridItem rather than reorderableTarget because this grid is not reorderable.
        SubscriptionCard(
          entity = entity,
          navigator = navigator,
          modifier =
            Modifier.gridItem().then(navigation.navigationTarget(entity.subscriptionId)),
        )
      }
    }
  }
}

/**
 * Fills a usage event for an install started with the mouse from the tool tab, recording the tool
 * id, the chosen release's build number and the window.
 */
private fun FusFieldDescriptions.UIToolAction.logInstallAction(
  tool: AvailableTool,
  release: AvailableRelease,
  windowId: String,
) {
  setAction(FusEnums.UIAction.INSTALL)
  setGenerator(FusEnums.UIGenerator.MOUSE)
  setSource(FusEnums.UISource.TOOL_TAB)
  setTool(tool.toolId)
  setBuild(release.buildNumber)
  setWindowId(windowId)
}

/*
 * Renders the tools section of a wide page: a header, then one of several states picked from what
 * is shown and the request status. When tools are present, each grid card is built from the tool's
 * last default release, its stored freshness and two install actions that log a usage event and
 * then ask the view model to install. The card actions differ only in the force flag. The
 * section's own reload callback backs the Retry button.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.tools.available.AvailableTool
import com.jetbrains.toolbox.platform.tools.available.AvailableToolsProvider
import com.jetbrains.toolbox.platform.tools.entities.available.RequestStatus
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.page.components.PageGrid
import com.jetbrains.toolbox.ui.page.components.PageNavigation
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Loader

// Tools section of the available tools page: its header, its grid of tool cards with the
// install and reveal actions of each card, and the search, error, loading and empty states.
@Composable
private fun ColumnScope.ToolsSection(
  i18n: I18n,
  feedNote: String,
  shownAvailable: List<AvailableTool>,
  searching: Boolean,
  status: RequestStatus,
  connectedToTbe: Boolean,
  availableToolsProvider: AvailableToolsProvider,
  toolsListViewModel: ToolsListViewModel,
  statisticsManager: StatisticsManager,
  storageManager: StorageManager,
  storageState: State<Storage>,
  navigator: Navigator,
  navigation: PageNavigation,
  windowId: String,
  reload: () -> Unit,
) {
  // An empty feedNote gives the plain header; any other value is put into the header through the
  // feedSource placeholder.
  val toolsLabel = if (feedNote.isEmpty()) {
    i18n.tr("Available tools")
  } else {
    i18n.tr("Available tools {{feedSource}}", "feedSource" to feedNote)
  }
  SectionHeader(toolsLabel)
  // The checks run in order: shown tools, then an empty search, then an error, then an Ok or
  // EmptyResult status, and the loader for any other status. A search with no matches therefore
  // hides a request error.
  if (shownAvailable.isNotEmpty()) {
    PageGrid(columns = 2) {
      availableToolItems(shownAvailable) { tool ->
        val round = availableToolsProvider.lastDefaultRelease(tool.toolId)
        // The date is the UTC calendar date of the release's shippedAt. It is null when there is
        // no last default release or no shippedAt.
        val releaseDate = round?.shippedAt?.toLocalDateTime(TimeZone.UTC)?.date
        // The freshness record is looked up by tool id and release date, so a new release date can
        // give a different record.
        val freshness = storageState.value.getFreshnessPeriodFor(
          tool.toolId,
          releaseDate
        )
        // A tool counts as fresh only with the "new" tag. A null freshness still counts as fresh,
        // because null != false is true.
        val isFresh = tool.tags.contains("new") && freshness?.isFresh() != false
        // Unlike isFresh, a null freshness yields no acknowledge action here, because null == true
        // is false.
        val acknowledge = if (tool.tags.contains("new") && freshness?.canBeUpgradedTo(
            Freshness.Revealed
          ) == true
        ) {
          // The lambda is remembered per storage manager, tool and release date, so it is rebuilt
          // only when one of these changes.
          remember(storageManager, tool, releaseDate) {
            {
              storageManager.setToolFreshness(tool.toolId, releaseDate, Freshness.Revealed)
            }
          }
        } else {
          null
        }
        // A null round gives a null install action, so the card gets no install handler when there
        // is no default release.
        val install = round?.let { destination ->
          remember(statisticsManager, tool, destination, windowId, toolsListViewModel) {
            {
              // The usage event is logged before install is called, with the window id and the
              // build number.
              statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                action = FusEnums.UIAction.INSTALL_AN_UNMANAGED_INSTANCE
                generator = FusEnums.UIGenerator.MOUSE
                source = FusEnums.UISource.TOOL_TAB
                this.tool = tool.toolId
                this.build = destination.buildNumber
                this.windowId = windowId
              }
              // The displayed version falls back to the build number's value when marketingVersion
              // is null.
              toolsListViewModel.install(
                toolChannelId = tool.toolId,
                toolName = tool.name,
                toolVersion = destination.marketingVersion ?: destination.buildNumber.value,
                preordainedBuild = destination.buildNumber,
                force = false
              )
            }
          }
        }
        // This is built the same way as install, with the same event, but passes force = true.
        val installForce = round?.let { destination ->
          remember(statisticsManager, tool, destination, windowId, toolsListViewModel) {
            {
              statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                action = FusEnums.UIAction.INSTALL_AN_UNMANAGED_INSTANCE
                generator = FusEnums.UIGenerator.MOUSE
                source = FusEnums.UISource.TOOL_TAB
                this.tool = tool.toolId
                this.build = destination.buildNumber
                this.windowId = windowId
              }
              toolsListViewModel.install(
                toolChannelId = tool.toolId,
                toolName = tool.name,
                toolVersion = destination.marketingVersion ?: destination.buildNumber.value,
                preordainedBuild = destination.buildNumber,
                force = true
              )
            }
          }
        }
        // The card's modifier combines its grid placement with a navigation target keyed by the
        // tool id.
        AvailableToolCard(
          tool,
          navigator,
          gridItem(Modifier).then(navigation.navigationTarget(tool.toolId)),
          round,
          isFresh,
          acknowledge,
          install,
          installForce
        )
      }
    }
  } else if (searching) {
    SecondaryText(i18n.tr("Nothing matches your search"))
  } else if (status is RequestStatus.Error) {
    ErrorMessage {
      Text(i18n.tr("Failed to load available tools"))
    }
    // Retry calls the reload callback passed to this section.
    Button(
      i18n.tr("Retry"),
      onClick = reload
    )
  } else if (status is RequestStatus.Ok || status is RequestStatus.EmptyResult) {
    // With connectedToTbe set, the empty message refers to the organization.
    SecondaryText(
      if (connectedToTbe) i18n.tr(
        "No other tools are currently available for your organization"
      ) else i18n.tr(
        "No available tools yet"
      )
    )
  } else {
    Loader {
      Text(i18n.tr("Loading…"))
    }
  }
}

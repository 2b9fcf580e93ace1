/*
 * Shows a tool's versions from a ToolVersionsViewModel, with the tool name in a non-scrolling view
 * title and the version grid inside a scrollable column. The grid's cancel and install callbacks
 * lead back to the view model, and each install is first recorded as a usage-statistics event.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.components.ToolVersionsGrid
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionUiState
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
fun OtherVersions(
  viewModel: ToolVersionsViewModel,
) {
  // Collecting the state flow makes the title and grid recompose on each new emission.
  val uiState by viewModel.state.collectAsState()
  View(header = ViewTitle(trl("{{appName}} Versions", "appName" to uiState.toolName)), scrollable = false) {
    val statisticsManager = LocalStatisticsManager.current

    Island(contentPadding = PaddingValues()) {
      ScrollableColumn(
        contentPadding = PaddingValues(1.unit)
      ) {
        val versions = uiState.versions
        val remote = viewModel.isRemote()
        // Remembered by viewModel, so the grid keeps the same lambda until the view model changes;
        // versions whose channelId is null are skipped, and the generator argument is ignored.
        val onCancel = remember<(ToolVersionUiState, FusEnums.UIGenerator) -> Unit>(viewModel) {
          { toolVersion, _ ->
            toolVersion.channelId?.let { channelId ->
              viewModel.cancel(channelId)
            }
          }
        }
        // Keyed on both captured objects, so a new statistics manager or view model rebuilds the
        // callback.
        val onInstall = remember<(ToolVersionUiState, FusEnums.UIGenerator, Boolean) -> Unit>(statisticsManager, viewModel) {
          { toolVersion, generator, isUnmanaged ->

            statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
              // For example, isUnmanaged = true logs INSTALL_AN_UNMANAGED_INSTANCE, and false logs
              // INSTALL.
              action = if (!isUnmanaged) {
                FusEnums.UIAction.INSTALL
              } else {
                FusEnums.UIAction.INSTALL_AN_UNMANAGED_INSTANCE
              }
              this.generator = generator
              tool = toolVersion.toolId
              build = toolVersion.buildNumber
              source = FusEnums.UISource.OTHER_VERSIONS
            }

            // Runs after the event is logged, and passes distributionId rather than toolId.
            viewModel.install(toolVersion.distributionId, toolVersion.toolName, isUnmanaged)
          }
        }
        ToolVersionsGrid(
          versions = versions,
          remote = remote,
          onCancel = onCancel,
          onInstall = onInstall,
        )
      }
    }
  }
}

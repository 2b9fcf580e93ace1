/*
 * Shows a tool's available versions in a grid, titled with the tool's name, and sends install and
 * cancel actions back to the view model. The view model's state flow supplies both the title and
 * the grid items. Each install is logged as a usage-statistics event before the view model is
 * asked to install.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.ToolVersionsGrid
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel

@Composable
fun OtherVersions(viewModel: ToolVersionsViewModel) {
    // Collecting as state makes the screen recompose whenever the view model emits, so the title
    // and grid always show the latest snapshot.
    val state by viewModel.state.collectAsState()
    View(
        title = ViewTitle(titleText = trl(key = "{{appName}} Versions",
            pairs = arrayOf("appName" to state.toolName))),
        verticalScroll = false,
        paddingValues = PaddingValues(top = DefaultViewContentPaddings.calculateTopPadding(),
            bottom = DefaultViewContentPaddings.calculateBottomPadding(),
            start = 0.dp,
            end = 0.dp)
    ) {
        val statisticsManager = LocalStatisticsManager.current

        // Cancel is forwarded only when the item has a channel id; otherwise the tap does nothing.
        ToolVersionsGrid(state.versions, onCancel = { item, _ ->
            item.channelId?.let { viewModel.cancel(it) }
        }, onInstall = { item, entryPoint ->
            statisticsManager.logger.logVararg(counter = Fus.Counters.UI.installedTools) {
                action = UIAction.INSTALL
                generator = entryPoint
                tool = item.toolId
                build = item.buildNumber
                source = UISource.OTHER_VERSIONS
            }
            viewModel.install(item.distributionId, item.toolName)
        })
    }
}

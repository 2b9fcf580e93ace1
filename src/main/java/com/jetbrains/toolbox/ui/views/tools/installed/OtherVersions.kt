/*
 * Shows a screen listing a tool's versions from the view model's state, titled with the tool's
 * name. The grid gets two callbacks: one cancels the version's channel, the other logs a
 * statistics event and then asks the view model to install that distribution.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.ToolVersionsGrid
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import org.jetbrains.crystal.Island

@Composable
fun OtherVersions(viewModel: ToolVersionsViewModel) {

    // Collecting the flow as state makes the screen recompose whenever the view model publishes a
    // new state.
    val state = viewModel.state.collectAsState()

    View(viewTitle = ViewTitle(trl("{{appName}} Versions", "appName" to state.value.toolName))) {
        val statisticsManager = LocalStatisticsManager.current
        Island(contentPadding = PaddingValues()) {
            // The first callback cancels only when the version has a channel id; with a null
            // channel id it does nothing.
            ToolVersionsGrid(state.value.versions, viewModel.isRemote(), { version, _ ->
                version.channelId?.let { viewModel.cancel(it) }
            }, { version, generator, doNotManage ->
                statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
                    // The same doNotManage flag picks the logged action here and is passed on to
                    // install below.
                    action = if (doNotManage) UIAction.INSTALL_AN_UNMANAGED_INSTANCE else UIAction.INSTALL
                    this.generator = generator
                    tool = version.toolId
                    build = version.buildNumber
                    source = UISource.OTHER_VERSIONS
                }
                viewModel.install(version.distributionId, version.toolName, doNotManage)
            })
        }
    }
}

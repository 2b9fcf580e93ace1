/*
 * Shows a titled view with a scrollable grid of a tool's versions, built from the view model's
 * state flow. The grid reports two user actions back through callbacks. A cancel goes to the view
 * model by channel id. An install first logs a usage event with the version details and the
 * generator, then asks the view model to install the distribution.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.ToolVersionsGrid
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
fun OtherVersions(viewModel: ToolVersionsViewModel) {
    // The delegated state recomposes this view whenever the flow emits.
    val state by viewModel.state.collectAsState()

    // The outer view does not scroll, so the inner column does the scrolling.
    View(ViewTitle(trl("{{appName}} Versions", "appName" to state.toolName)), scrollable = false) {
        val statisticsManager = LocalStatisticsManager.current
        Island(padding = PaddingValues()) {
            ScrollableColumn(contentPadding = PaddingValues(1.unit)) {
                // The first lambda handles cancel and silently skips versions whose channelId is
                // null; the trailing lambda handles install.
                ToolVersionsGrid(state.versions,
                    { version, _ ->
                        version.channelId?.let { viewModel.cancel(it) }
                    }) { version, generator ->

                    statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
                        action = FusEnums.UIAction.INSTALL
                        // The explicit this is needed because the lambda parameter named generator
                        // would otherwise shadow the event's property.
                        this.generator = generator
                        tool = version.toolId
                        build = version.buildNumber
                        source = FusEnums.UISource.OTHER_VERSIONS
                    }

                    // The install request follows the logging call, so the event is recorded
                    // before the install is requested.
                    viewModel.install(version.distributionId, version.toolName)
                }
            }
        }
    }
}

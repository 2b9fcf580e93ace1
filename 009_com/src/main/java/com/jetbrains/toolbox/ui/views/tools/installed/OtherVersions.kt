/*
 * Two composable overloads show a titled, non-scrolling list of a tool's versions, keeping the
 * default top and bottom padding but zero side padding so the grid spans the full width. One takes
 * the tool model directly and, on install, only logs a usage event. The other reads its state from
 * a view model, logs the same event and then asks the view model to install the distribution. It
 * also routes cancel requests to the view model.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.ToolVersionsGrid
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel

@Composable
fun OtherVersions(tool: ApplicationManagerModelRemoteEntryModel) {
	View(
		title = ViewTitle(
			text = trl(
				"{{appName}} Versions",
				"appName" to tool.name
			)
		),
		scrollable = false,
		contentPaddingValues = PaddingValues(
			start = 0.dp,
			top = DefaultViewContentPaddings.calculateTopPadding(),
			end = 0.dp,
			bottom = DefaultViewContentPaddings.calculateBottomPadding()
		)
	) {
		// The composition local is read here at composable scope, because the click callback below
		// is not composable and cannot read it.
		val statisticsManager = LocalStatisticsManager.current

		ToolVersionsGrid(tool = tool) { version, generator ->
			statisticsManager.logger.logVararg(
				Fus.Counters.UI.installedTools
			) {
				action = FusEnums.UIAction.INSTALL
				// `this.` is needed because the lambda's `generator` and the function's `tool`
				// parameter shadow the builder's properties.
				this.generator = generator
				this.tool = version.applicationType
				build = version.build
				source = FusEnums.UISource.OTHER_VERSIONS
			}
		}
	}
}

@Composable
fun OtherVersions(viewModel: ToolVersionsViewModel) {
	// The `by` delegate recomposes this view each time the view model emits a new state.
	val uiState by viewModel.state.collectAsState()

	View(title = ViewTitle(text = trl("{{appName}} Versions", "appName" to uiState.toolName)), scrollable = false, contentPaddingValues = PaddingValues(start = 0.dp, top = DefaultViewContentPaddings.calculateTopPadding(), end = 0.dp, bottom = DefaultViewContentPaddings.calculateBottomPadding())) {
		val statisticsManager = LocalStatisticsManager.current

		// A cancel is dropped when the version has no channelId. On install, the event is logged
		// first and then the install starts.
		ToolVersionsGrid(
			versions = uiState.versions,
			onCancelDownload = { version, _ -> version.channelId?.let { viewModel.cancel(it) } },
			onInstallClick = { version, generator ->
				statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
					action = FusEnums.UIAction.INSTALL
					this.generator = generator
					tool = version.toolId
					build = version.buildNumber
					source = FusEnums.UISource.OTHER_VERSIONS
				}
				viewModel.install(version.distributionId)
			})
	}
}

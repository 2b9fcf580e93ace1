/*
 * Renders release notes for a tool build that is not yet installed, drawn from the view model's
 * state flow. When the state or its notes are null, the page navigates back instead of rendering.
 * The header shows the screen title, an optional logo, the build number and, while an install
 * runs, a progress bar whose cancel reaches the view model through the install's channel id. When
 * install state exists, the title carries an install action that logs a usage event and then asks
 * the view model to install.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.components.WhatsNew
import com.jetbrains.toolbox.ui.navigation.NavigateBackEffect
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.components.PageChrome
import com.jetbrains.toolbox.ui.page.components.PageHeader
import com.jetbrains.toolbox.ui.page.components.PageSection
import com.jetbrains.toolbox.ui.page.spec.PageIconSpec
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec
import com.jetbrains.toolbox.ui.views.tools.components.InstallProgressBar
import com.jetbrains.toolbox.ui.views.tools.components.ToolInstallHeaderAction
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallViewState
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolUiState
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
fun WhatsNewInAvailableToolPage(screen: Screen.WhatsNewInAvailableTool, viewModel: WhatsNewInAvailableToolViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    val windowId = LocalWindowId.current.name
    // collectAsState recomposes this page on each new state, so a later null state also sends the
    // user back.
    val state = viewModel.state.collectAsState().value
    val whatsNew = state?.whatsNew
    // Nothing to show: leave the page
    if (state == null || whatsNew == null) {
        NavigateBackEffect()
        return
    }
    // A null install leaves the title without actions and the subtitle with only the build line.
    val install = state.install
    Page {
        PageChrome.Scrollable(
            header = {
                val i18n = LocalI18n.current
                PageHeader(
                    title = PageTitleSpec.Text(
                        text = screen.title.title,
                        actions = install?.let { installState ->
                            { InstallAction(installState, state.toolName, viewModel, statisticsManager, windowId) }
                        },
                    ),
                    icon = state.pageIcon(),
                    subtitle = {
                        SpacedColumn(spacing = 0.75.unit) {
                            Text(i18n.tr("Build #{{buildNumber}}", "buildNumber" to state.distributionId.buildNumber.value))
                            // The progress bar is shown only while installProgress is non-null, so
                            // it disappears once the state stops reporting progress.
                            install?.installProgress?.let { progress ->
                                val onCancelInstall = remember(install, viewModel) {
                                    { _: FusEnums.UIGenerator ->
                                        install.channelId?.let(viewModel::cancelInstallation)
                                        // The lambda returns Unit explicitly whatever
                                        // cancelInstallation returns, and a null channelId makes
                                        // cancel a no-op.
                                        Unit
                                    }
                                }
                                InstallProgressBar(progress = progress, onCancelInstall = onCancelInstall)
                            }
                        }
                    },
                )
            },
        ) {
            PageSection { WhatsNew(whatsNew) }
        }
    }
}

/**
 * Yields null when the state has no icon, so the header is drawn without a logo.
 */
private fun WhatsNewInAvailableToolUiState.pageIcon(): PageIconSpec? =
    icon?.let { PageIconSpec.Logo(it.image.uiImage) }

@Composable
private fun InstallAction(
    install: ToolInstallViewState,
    toolName: String,
    viewModel: WhatsNewInAvailableToolViewModel,
    statisticsManager: StatisticsManager,
    windowIdName: String,
) {
    // Keyed on all four inputs, so a new install state or window name rebuilds the callback rather
    // than logging values captured earlier.
    val onInstall = remember(statisticsManager, install, windowIdName, viewModel) {
        { _: DistributionId, uiGenerator: FusEnums.UIGenerator ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                action = FusEnums.UIAction.INSTALL
                generator = uiGenerator
                // Tool and build come from the captured install state's distribution id.
                tool = install.distributionId.toolId
                build = install.distributionId.buildNumber
                windowId = windowIdName
            }
            // Runs after the usage event is sent, so each install click is counted before
            // installing starts.
            viewModel.install()
        }
    }
    ToolInstallHeaderAction(
        install = install,
        toolName = toolName,
        onInstall = onInstall,
    )
}

/*
 * Shows the release notes of a tool build that is not installed yet, and lets the user install it
 * from the page header. The page collects the view model's state and leaves the screen when there
 * is no state or no release notes. Otherwise it builds a scrollable page whose header holds the
 * title, an optional logo, the build number and, when a footer exists, an install button and a
 * progress bar. An install click logs a usage event and then calls install. A cancel click calls
 * cancelInstallation with the footer's channel id.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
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
import com.jetbrains.toolbox.ui.page.components.PageChrome
import com.jetbrains.toolbox.ui.page.components.PageHeader
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.components.PageSection
import com.jetbrains.toolbox.ui.page.spec.PageIconSpec
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec
import com.jetbrains.toolbox.ui.views.tools.components.InstallProgressBar
import com.jetbrains.toolbox.viewmodel.ToolInstallFooterViewState
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolUiState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
fun WhatsNewInAvailableToolPage(
    screen: Screen.WhatsNewInAvailableTool,
    viewModel: WhatsNewInAvailableToolViewModel,
) {
    val statisticsManager = LocalStatisticsManager.current
    val windowId = LocalWindowId.current.name
    // collectAsState makes the page recompose each time the view model's state flow emits, so the
    // header and progress follow install updates.
    val state = viewModel.state.collectAsState().value
    val whatsNew = state?.whatsNew
    // Nothing to show: leave this page.
    if (state == null || whatsNew == null) {
        NavigateBackEffect()
        return
    }
    // A null footer means there is no install action, so the header gets neither a trailing button
    // nor a progress bar.
    val install = state.footer
    Page {
        PageChrome.Scrollable(
            header = {
                val i18n = LocalI18n.current
                PageHeader(
                    title = PageTitleSpec.Text(
                        screen.title.title,
                        trailing = if (install == null) null else {
                            { InstallAction(install, viewModel, statisticsManager, windowId) }
                        },
                    ),
                    icon = state.pageIcon(),
                    description = {
                        SpacedColumn(spacing = 0.75.unit) {
                            Text(i18n.tr("Build #{{buildNumber}}", "buildNumber" to state.distributionId.buildNumber.value))
                            // The bar appears only while installProgress is non-null. The cancel
                            // lambda is remembered on install and viewModel, so a new footer gives
                            // a new lambda. It ignores its generator argument and does nothing
                            // when channelId is null.
                            install?.installProgress?.let { progress ->
                                val cancel = remember(install, viewModel) {
                                    { _: FusEnums.UIGenerator ->
                                        install.channelId?.let { id -> viewModel.cancelInstallation(id) }
                                        // The explicit Unit makes the lambda return Unit whatever
                                        // the let expression yields.
                                        Unit
                                    }
                                }
                                InstallProgressBar(progress = progress, onCancel = cancel)
                            }
                        }
                    },
                )
            }
        ) {
            PageSection {
                WhatsNew(whatsNew)
            }
        }
    }
}

/**
 * With no icon this returns null, and the header shows no logo.
 */
private fun WhatsNewInAvailableToolUiState.pageIcon(): PageIconSpec? {
    return icon?.let { PageIconSpec.Logo(it.image.uiImage) }
}

@Composable
private fun InstallAction(
    footer: ToolInstallFooterViewState,
    viewModel: WhatsNewInAvailableToolViewModel,
    statisticsManager: StatisticsManager,
    windowId: String,
) {
    // The button is disabled while installProgress is non-null, so a second install cannot start
    // while one is running.
    Button(
        text = footer.installText,
        modifier = Modifier.testTag("installButton"),
        enabled = footer.installProgress == null,
        true,
        onClick = remember(statisticsManager, viewModel, footer, windowId) {
            {
                // The event is logged before install is called. Its generator is always MOUSE, and
                // its tool and build come from the footer's distributionId.
                statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                    action = FusEnums.UIAction.INSTALL
                    generator = FusEnums.UIGenerator.MOUSE
                    tool = footer.distributionId.toolId
                    build = footer.distributionId.buildNumber
                    this.windowId = windowId
                }
                viewModel.install()
            }
        },
    )
}

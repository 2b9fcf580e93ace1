/*
 * Renders the page for a tool that is available but not yet installed. The header shows the tool
 * name, the tool icon, an install action and, while an install runs, a progress bar that can
 * cancel it. State comes from the meta view model's state flow and from its nested versions view
 * model. A saveable tab id chooses between the description-and-links sections and the version
 * list. Each header interaction (tab switch, install, cancel) is logged to the available-tools
 * counter before the view model is called. A launched effect marks the tool as explored.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.nonBreakable
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.ToolLinks
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.components.PageChrome
import com.jetbrains.toolbox.ui.page.components.PageSection
import com.jetbrains.toolbox.ui.page.components.TabModel
import com.jetbrains.toolbox.ui.page.components.TabbedPageHeader
import com.jetbrains.toolbox.ui.page.spec.PageIconSpec
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec
import com.jetbrains.toolbox.ui.views.tools.available.components.AvailableToolVersions
import com.jetbrains.toolbox.ui.views.tools.components.InstallProgressBar
import com.jetbrains.toolbox.ui.views.tools.components.ToolInstallHeaderAction
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolOverviewViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import org.jetbrains.crystal.SimpleHtmlView

@Composable
fun AboutAvailableToolPage(viewModel: AvailableToolMetaViewModel) {
    val statisticsManager: StatisticsManager = LocalStatisticsManager.current
    val windowIdName = LocalWindowId.current.name
    val state by viewModel.state.collectAsState()
    val toolVersionsViewModel = viewModel.toolVersionsViewModel
    val toolVersionsUiState by toolVersionsViewModel.state.collectAsState()
    // rememberSaveable keeps the chosen tab across recomposition and saved-state restore, starting
    // on "about". These string ids must match the TabModel ids below and the branches of the when
    // that picks the page body.
    var selectedTabId by rememberSaveable { mutableStateOf("about") }
    val tabs = listOf(
        TabModel(id = "about", title = trl("About")),
        TabModel(id = "other-versions", title = trl("Other versions")),
    )
    val install = state.install
    Page {
        PageChrome.Scrollable(
            header = {
                TabbedPageHeader(
                    pageTitleSpec = PageTitleSpec.Text(
                        text = notr(state.toolName),
                        action = install?.let {
                            {
                                // The header gets an action only when state.install is non-null;
                                // with no install state the title has no action slot at all.
                                InstallAction(it, state, viewModel, statisticsManager, windowIdName)
                            }
                        },
                    ),
                    tabs = tabs,
                    selectedTabId = selectedTabId,
                    onTabSelected = { tabId, generator ->
                        selectedTabId = tabId
                        statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                            this.action = FusEnums.UIAction.OPEN
                            this.generator = generator.toFusUIGenerator()
                            // Only the exact id "about" logs as OVERVIEW; every other id,
                            // including any tab added later, is logged as VERSIONS.
                            this.tab = when (tabId) {
                                "about" -> FusEnums.UITab.OVERVIEW
                                else -> FusEnums.UITab.VERSIONS
                            }
                            this.windowId = windowIdName
                        }
                    },
                    icon = state.pageIcon(),
                    progress = install?.installProgress?.let {
                        {
                            // The progress slot exists only when both install and its
                            // installProgress are non-null. On cancel, the event is logged first.
                            // The view model is asked to cancel only if the install has a
                            // channelId, so without one the click is logged and nothing else
                            // happens.
                            InstallProgressBar(progress = it, onCancel = { generator ->
                                statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                                    this.action = FusEnums.UIAction.CANCEL
                                    // Here the generator is stored as received, whereas tab
                                    // selection converts its generator with toFusUIGenerator
                                    // before logging.
                                    this.generator = generator
                                    this.tool = state.toolOverview.toolId
                                    this.build = state.toolOverview.bestDistribution.buildNumber
                                    this.windowId = windowIdName
                                }
                                install.channelId?.let { channel -> viewModel.cancelInstallation(channel) }
                            })
                        }
                    },
                )
            },
        ) {
            // A tab id matching neither branch renders an empty body rather than failing.
            when (selectedTabId) {
                "about" -> AboutSections(state.toolOverview)
                "other-versions" -> OtherVersionsSection(toolVersionsViewModel)
            }
        }
    }
    // Marks the tool as explored when none of its versions is installed.
    LaunchedEffect(toolVersionsUiState) {
        // The effect restarts each time the versions state changes, so explored can be called
        // repeatedly. An empty version list also satisfies none, so it counts as not installed.
        if (toolVersionsUiState.versions.none { it.isInstalled }) {
            viewModel.explored()
        }
    }
}

@Composable
private fun InstallAction(
    install: ToolInstallViewState,
    state: AvailableToolMetaViewState,
    viewModel: AvailableToolMetaViewModel,
    statisticsManager: StatisticsManager,
    windowIdName: String,
) {
    // Shared by both install callbacks so each event carries the same tool id, best-distribution
    // build number and window id. The action and generator are the only fields that differ.
    fun log(uiAction: FusEnums.UIAction, uiGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
            this.action = uiAction
            this.generator = uiGenerator
            this.tool = state.toolOverview.toolId
            this.build = state.toolOverview.bestDistribution.buildNumber
            this.windowId = windowIdName
        }
    }

    ToolInstallHeaderAction(
        install = install,
        toolName = state.toolName,
        onInstallRelease = { distributionId, generator ->
            log(FusEnums.UIAction.INSTALL, generator)
            viewModel.install(distributionId)
        },
        isRemote = viewModel.isRemote,
        onInstallUnmanagedVersion = { distributionId, generator ->
            log(FusEnums.UIAction.INSTALL_AN_UNMANAGED_INSTANCE, generator)
            viewModel.install(distributionId, true)
        },
    )
}

@Composable
private fun AboutSections(overview: ToolOverviewViewState) {
    val i18n = LocalI18n.current
    PageSection {
        // The HTML description is passed through nonBreakable with "C++" before rendering.
        SimpleHtmlView(overview.htmlDescription.nonBreakable("C++"))
    }
    PageSection(
        title = { Text(text = i18n.tr("Help and resources")) },
    ) {
        ToolLinks(links = overview.links)
    }
}

@Composable
private fun OtherVersionsSection(viewModel: ToolVersionsViewModel) {
    PageSection(
        padding = PaddingValues(vertical = 1.unit),
    ) {
        AvailableToolVersions(viewModel)
    }
}

/**
 * Yields null when the state has no icon, so the header shows none; otherwise the image is wrapped
 * as a logo spec.
 */
private fun AvailableToolMetaViewState.pageIcon(): PageIconSpec? =
    icon?.let { PageIconSpec.Logo(it.image.uiImage) }

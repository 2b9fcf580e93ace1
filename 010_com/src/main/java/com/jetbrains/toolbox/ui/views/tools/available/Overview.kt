/*
 * Renders the screen for a tool that is available to install, with an Overview tab and a Versions
 * tab inside a non-scrolling view. It collects the tool's state and its versions state as Compose
 * state, so every emission recomposes the tabs and the footer. Install, cancel and tab-switch
 * actions go to the view models, and install and tab-switch actions are also logged as usage
 * statistics. After composition, an effect reports the tool as explored while none of its versions
 * is installed.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.fus.Fus.Counters
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.fus.FusEnums.UITab
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.TabSwitch as GatewayAwareTabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolInstallFooter
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolOverview
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel

import com.jetbrains.toolbox.ui.components.ToolVersionsGrid

import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.geometry.unit

/**
 * Pass selectedTab in to keep the tab choice outside this composable; the default is remembered
 * only for as long as this call stays in the composition.
 */
@Composable
fun Overview(
    toolMeta: AvailableToolMetaViewModel,
    selectedTab: MutableState<ToolOverviewTabs> = remember { mutableStateOf(ToolOverviewTabs.Overview) },
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    val state by toolMeta.state.collectAsState()
    val toolVersionsViewModel = toolMeta.toolVersionsViewModel
    val toolVersionsUiState by toolVersionsViewModel.state.collectAsState()

    // Show the footer only for the Overview tab, and only if there's an install action to display
    val footerVisible = selectedTab.value == ToolOverviewTabs.Overview && (state.installFooter != null)
    View(
        title = ViewTitle(state.toolName.notr()),
        footerVisible = footerVisible,
        footer = {
            state.installFooter?.let {
                // The footer's own action is logged with the tool id and the best distribution's
                // build number, and then the id the footer chose is installed.
                ToolInstallFooter(
                    footerItem = it,
                    onPerformAction = { id: DistributionId, uiGenerator: UIGenerator ->
                        statisticsManager.logger.logVararg(Counters.UI.availableTools) {
                            this.action = UIAction.INSTALL
                            this.generator = uiGenerator
                            this.tool = state.toolOverview.toolId
                            this.build = state.toolOverview.bestDistribution.buildNumber
                        }
                        toolMeta.install(id)
                    },
                    actionProcessor = OverviewInstallFooterAction(statisticsManager, toolMeta, state),
                )
            }
        },
        contentPadding = PaddingValues(0.unit),
        scrollable = false,
    ) {

        // The order of packs must match the declaration order of ToolOverviewTabs, because
        // selectedIndex uses the ordinal and onIndexChange maps back through entries; for example,
        // index 1 must be the Versions pack.
        GatewayAwareTabSwitch(
            packs = listOf(
                TabSwitchItemTitleImpl(
                    title = i18n.tr("Overview"),
                    content = {
                        ToolOverview(state.toolOverview, Modifier.padding(horizontal = APP_HORIZONTAL_PADDING))
                    }
                ),
                TabSwitchItemTitleImpl(
                    title = i18n.tr("Versions"),
                    content = {
                        ToolVersionsGrid(
                            toolVersionsUiState.versions,
                            onCancelInstallation = { toolVersion, _ ->
                                toolVersion.channelId?.let { toolVersionsViewModel.cancel(it) }
                            },
                            onInstallVersion = { it, uiGenerator ->
                                statisticsManager.logger.logVararg(Counters.UI.availableTools) {
                                    // The TOOL_VERSIONS source separates installs started from the
                                    // grid from those started in the footer, which sets no source;
                                    // cancelling does nothing when channelId is null.
                                    this.action = UIAction.INSTALL
                                    this.generator = uiGenerator
                                    this.tool = it.toolId
                                    this.source = UISource.TOOL_VERSIONS
                                    this.build = it.buildNumber
                                }
                                toolVersionsViewModel.install(it.distributionId, it.toolName)
                            }
                        )
                    }
                )
            ),
            selectedIndex = selectedTab.value.ordinal,
            onIndexChange = { index, _ ->
                selectedTab.value = ToolOverviewTabs.entries[index]
                statisticsManager.logger.logVararg(Counters.UI.availableTools) {
                    // The generator is always MOUSE, whatever input switched the tab.
                    this.action = UIAction.OPEN
                    this.generator = UIGenerator.MOUSE
                    // This reads selectedTab after the update above, so the new tab is logged, and
                    // any tab other than Overview is recorded as VERSIONS.
                    this.tab = if (selectedTab.value == ToolOverviewTabs.Overview) UITab.OVERVIEW else UITab.VERSIONS
                }
            },
        )
    }

    // If there are no installed versions, notify the view model the tool has been explored by the user.
    LaunchedEffect(toolVersionsUiState) {
        // The effect restarts each time the versions state changes, so explored() can run many
        // times; an empty list also passes, because none() is true for it.
        if (toolVersionsUiState.versions.none { it.isInstalled }) {
            toolMeta.explored()
        }
    }
}

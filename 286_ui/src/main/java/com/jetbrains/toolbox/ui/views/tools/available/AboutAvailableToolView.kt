/*
 * Renders the detail screen for a tool that is not installed yet, as a two-tab switch: an overview
 * with the HTML description, links and an optional install footer, and a list of versions. Both
 * tabs read state from the meta view model and its nested versions view model, collected as
 * Compose state so the screen recomposes when either changes. The selected tab lives in the
 * screen's observable field: the switch reads its ordinal and writes the matching enum entry back
 * on click. Each install, cancel and tab switch also logs a usage counter event tagged with the
 * window id.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment

import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.components.BasicTabSwitch
import com.jetbrains.toolbox.ui.components.ToolLinks
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.nonBreakable
import com.jetbrains.toolbox.ui.views.tools.available.components.AvailableToolVersions
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolInstallFooter
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel

@Composable
fun AboutAvailableToolView(screen: Screen.NewAvailableTool, viewModel: AvailableToolMetaViewModel) {
    // Everything composed inside this block can read the screen's dev environment id through
    // LocalRemoteEnvironmentId.current, without it being passed as a parameter.
    CompositionLocalProvider(LocalRemoteEnvironmentId provides screen.devEnvironmentId) {
        View(screen) {
            // These composition locals are read here, during composition, because the click and
            // install callbacks below are plain lambdas that cannot read .current themselves.
            val statisticsManager = LocalStatisticsManager.current
            val i18n = LocalI18n.current
            val windowIdName = LocalWindowId.current.name
            val selectedTab = screen.observableSelectedTab
            // Because the value is delegated with by, each read inside a callback gets the current
            // state at click time, not the value from the last recomposition.
            val metaViewState by viewModel.state.collectAsState()
            val toolVersionsViewModel = viewModel.toolVersionsViewModel
            val toolVersionsUiState by toolVersionsViewModel.state.collectAsState()

            // Tab index and ordinal map to ToolOverviewTabs, so this list must keep the
            // order of its entries: Overview first, then Versions.
            BasicTabSwitch(
                listOf(
                    TabSwitchItemTitleImpl(i18n.tr("Overview"), disabled = false, contentPadding = PaddingValues()) {
                        // The value is copied into a local so the null check smart-casts it inside
                        // the footer lambda. When install is null, no footer is passed.
                        val install = metaViewState.install
                        // The outer braces are the if branch; the inner braces are the composable
                        // footer lambda handed to fill.
                        section.fill(footer = if (install != null) { {
                            ToolInstallFooter(
                                install = install,
                                onInstall = { distributionId, uiGenerator ->
                                    statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                                        action = FusEnums.UIAction.INSTALL
                                        generator = uiGenerator
                                        // The tool id and build number are read when the user
                                        // acts, so the logged values match the overview shown at
                                        // that moment.
                                        tool = metaViewState.toolOverview.toolId
                                        build = metaViewState.toolOverview.bestDistribution.buildNumber
                                        windowId = windowIdName
                                    }
                                    viewModel.install(distributionId)
                                },
                                onCancel = { channelId, uiGenerator ->
                                    statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                                        action = FusEnums.UIAction.CANCEL
                                        generator = uiGenerator
                                        tool = metaViewState.toolOverview.toolId
                                        build = metaViewState.toolOverview.bestDistribution.buildNumber
                                        windowId = windowIdName
                                    }
                                    viewModel.cancelInstallation(channelId)
                                }
                            )
                        } } else null) {
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                SimpleHtmlView(metaViewState.toolOverview.htmlDescription.nonBreakable("C++"))
                                separator()
                                ToolLinks(
                                    links = metaViewState.toolOverview.links,
                                )
                            }
                        }
                    },
                    TabSwitchItemTitleImpl(i18n.tr("Versions"), contentPadding = PaddingValues()) {
                        section.list {
                            AvailableToolVersions(
                                viewModel = toolVersionsViewModel,
                            )
                        }
                    },
                ),
                selectedTab.value.ordinal,
                { index, _ ->
                    selectedTab.value = ToolOverviewTabs.entries[index]
                    // Logging runs after the selected tab is updated, so the tab check below sees
                    // the new selection.
                    statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                        action = FusEnums.UIAction.OPEN
                        generator = FusEnums.UIGenerator.MOUSE
                        // Any entry other than Overview is reported as VERSIONS. For example,
                        // index 1 maps to entries[1], which is Versions.
                        tab = if (selectedTab.value == ToolOverviewTabs.Overview) FusEnums.UITab.OVERVIEW else FusEnums.UITab.VERSIONS
                        windowId = windowIdName
                    }
                },
            )

            // Mark the tool as explored when none of its versions is installed
            LaunchedEffect(toolVersionsUiState) {
                // The effect restarts each time the versions state changes. any returns false on
                // an empty list, so a tool with no listed versions is also marked as explored.
                if (!toolVersionsUiState.versions.any { it.isInstalled }) {
                    viewModel.explored()
                }
            }
        }
    }
}

/*
 * Two composable overloads draw the screen for one available tool. The first builds it from a
 * remote entry model plus the application manager's state. The second builds it from a
 * view-model's state flow. Both put a two-tab switch (overview and versions) inside a View whose
 * install footer appears only on the overview tab while the tool is not installed. The selected
 * tab is a MutableState that a caller may pass in. Its enum ordinal is the tab index, so the enum
 * order and the tab list order must agree. Install, tab-open and footer cancel actions log a usage
 * counter before anything else runs.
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

import com.jetbrains.toolbox.common.i18n.notr
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.components.ToolVersionsGrid
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolInstallFooter
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolOverview
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel

import org.jetbrains.crystal.TabSwitch
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.geometry.unit

/**
 * Overload for a remote entry model: install progress comes from the application manager, and the
 * first composition may mark the tool as explored.
 */
@Composable
fun Overview(
    tool: ApplicationManagerModelRemoteEntryModel,
    selectedTab: MutableState<ToolOverviewTabs> = remember { mutableStateOf(ToolOverviewTabs.Overview) }
) {
    val applicationManager = LocalApplicationManager.current
    val storageManager = LocalStorageManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    // collectAsState subscribes to the manager's state, so the screen recomposes on each change;
    // matchLocalEntry may yield null, and then progress is null too.
    val state by applicationManager.state.collectAsState()
    val installingTool = state.matchLocalEntry(tool)

    val progress = installingTool?.progress
    // Recomputed only when progress or the installed build count changes. Example: during a
    // download progress is non-null, so this is false and the footer stays; once progress becomes
    // null and installedBuilds contains feedItem.build, it turns true and the footer hides.
    val alreadyInstalled by remember(progress, tool.installedBuilds.size) {
        var result = progress == null && tool.installedBuilds.contains(tool.feedItem.build)
        mutableStateOf(result)
    }

    // isShown hides the footer on the Versions tab and after installation, using the same rule in
    // both overloads.
    View(
        viewTitle = ViewTitle(tool.name.notr()), // TODO: do we need notranslate for all tool names?
        footer = {
            ToolInstallFooter(
                model = tool,
                onInstall = {
                    val feedItem = tool.feedItem
                    statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                        // A footer click is always recorded as a mouse install from the overview
                        // source, with the feed item's type and build.
                        action = FusEnums.UIAction.INSTALL
                        generator = FusEnums.UIGenerator.MOUSE
                        source = FusEnums.UISource.TOOL_OVERVIEW
                        // The outer parameter `tool` shadows the builder's property here, so
                        // `this.` is needed to set the event field rather than reassign the
                        // parameter.
                        this.tool = feedItem.applicationType
                        build = feedItem.build
                    }
                }
            )
        },
        isShown = selectedTab.value == ToolOverviewTabs.Overview && !alreadyInstalled,
        contentPadding = PaddingValues(0.unit),
        scrollable = false
    ) {
        // Tab positions map to ToolOverviewTabs: index 0 is Overview and index 1 the next entry;
        // reordering either list breaks selectedIndex and onIndexChange.
        TabSwitch(
            tabs = listOf(
                TabSwitchItemTitleImpl(
                    name = i18n.tr("Overview"),
                    content = {
                        ToolOverview(
                            tool = tool,
                            Modifier.padding(horizontal = APP_HORIZONTAL_PADDING)
                        )
                    }
                ),
                TabSwitchItemTitleImpl(
                    name = i18n.tr("Versions"),
                    isWip = true,
                    content = {
                        ToolVersionsGrid(
                            tool = tool,
                            onInstall = { availableVersion, uiGenerator ->
                                statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                                    // Here the generator comes from the grid's callback instead of
                                    // being fixed to mouse, and the source marks the versions tab.
                                    action = FusEnums.UIAction.INSTALL
                                    generator = uiGenerator
                                    this.tool = availableVersion.applicationType
                                    source = FusEnums.UISource.TOOL_VERSIONS
                                    build = availableVersion.build
                                }
                            },
                        )
                    }
                )
            ),
            selectedIndex = selectedTab.value.ordinal,
            onIndexChange = { index, _ ->
                selectedTab.value = ToolOverviewTabs.entries.toTypedArray()[index]
                statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                    // Any tab other than Overview is logged as VERSIONS.
                    action = FusEnums.UIAction.OPEN
                    generator = FusEnums.UIGenerator.MOUSE
                    tab = if (selectedTab.value == ToolOverviewTabs.Overview)
                        FusEnums.UITab.OVERVIEW
                    else
                        FusEnums.UITab.VERSIONS
                }
            }
        )
    }
    // Keyed on Unit, this runs once when the screen enters composition, not on each recomposition;
    // with no builds installed it stores Explored freshness under the tool's type and launch date,
    // which is null when launched is null.
    LaunchedEffect(Unit) {
        if (tool.installedBuilds.isEmpty()) {
            storageManager.setToolFreshness(
                toolCode = tool.feedItem.applicationType,
                build = tool.feedItem.launched?.date,
                freshness = Freshness.Explored
            )
        }
    }
}

/**
 * Overload driven by a view-model: install and cancel requests are logged and then forwarded to
 * it.
 */
@Composable
fun Overview(
    toolMeta: AvailableToolMetaViewModel,
    selectedTab: MutableState<ToolOverviewTabs> = remember { mutableStateOf(ToolOverviewTabs.Overview) }
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    // The view-model's state is the single source for the title, footer, overview and installed
    // flag.
    val state by toolMeta.state.collectAsState()
    // Read straight from the footer state on each recomposition, with no remember cache as in the
    // other overload.
    val alreadyInstalled = state.installFooter.installed

    View(
        viewTitle = ViewTitle(state.toolName.notr()),
        footer = {
            ToolInstallFooter(
                model = state.installFooter,
                doInstall = {
                    distributionId, uiGenerator ->
                    statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                        // The logged build is the overview's best distribution, while the
                        // distributionId chosen in the footer is only passed to install.
                        action = FusEnums.UIAction.INSTALL
                        generator = uiGenerator
                        tool = state.toolOverview.toolId
                        build = state.toolOverview.bestDistribution.buildNumber
                    }
                    toolMeta.install(distributionId)
                },
                doCancel = { channelId, uiGenerator ->
                    statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                        // Cancel is logged with the same tool and build fields, then the channel's
                        // installation is cancelled.
                        action = FusEnums.UIAction.CANCEL
                        generator = uiGenerator
                        tool = state.toolOverview.toolId
                        build = state.toolOverview.bestDistribution.buildNumber
                    }
                    toolMeta.cancelInstallation(channelId)
                },
            )
        },
        isShown = selectedTab.value == ToolOverviewTabs.Overview && !alreadyInstalled,
        contentPadding = PaddingValues(0.unit),
        scrollable = false
    ) {
        // The versions view-model is separate from toolMeta; version installs and cancels go to
        // it, not to toolMeta.
        val toolVersionsViewModel = toolMeta.toolVersionsViewModel
        TabSwitch(
            tabs = listOf(
                TabSwitchItemTitleImpl(
                    name = i18n.tr("Overview"),
                    content = {
                        ToolOverview(
                            tool = state.toolOverview,
                            Modifier.padding(horizontal = APP_HORIZONTAL_PADDING)
                        )
                    }
                ),
                TabSwitchItemTitleImpl(
                    name = i18n.tr("Versions"),
                    content = {
                        val state by toolVersionsViewModel.state.collectAsState()
                        ToolVersionsGrid(
                            versions = state.versions,
                            onCancel = { versionUiModel, _ ->
                                versionUiModel.channelId?.let { channelId ->
                                    toolVersionsViewModel.cancel(channelId)
                                }
                            },
                            onInstall = { version, uiGenerator ->
                                statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                                    // Unlike the grid's cancel path, which logs nothing and
                                    // ignores versions without a channelId, an install logs first
                                    // and then sends the version's distributionId to the versions
                                    // view-model.
                                    action = FusEnums.UIAction.INSTALL
                                    generator = uiGenerator
                                    tool = version.toolId
                                    source = FusEnums.UISource.TOOL_VERSIONS
                                    build = version.buildNumber
                                }
                                toolVersionsViewModel.install(version.distributionId)
                            },
                        )
                    }
                )
            ),
            selectedIndex = selectedTab.value.ordinal,
            onIndexChange = { index, _ ->
                selectedTab.value = ToolOverviewTabs.entries.toTypedArray()[index]
                statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                    // Same tab logging as the first overload: only Overview logs as OVERVIEW,
                    // every other index as VERSIONS.
                    action = FusEnums.UIAction.OPEN
                    generator = FusEnums.UIGenerator.MOUSE
                    tab = if (selectedTab.value == ToolOverviewTabs.Overview)
                        FusEnums.UITab.OVERVIEW
                    else
                        FusEnums.UITab.VERSIONS
                }
            },
        )
    }

}

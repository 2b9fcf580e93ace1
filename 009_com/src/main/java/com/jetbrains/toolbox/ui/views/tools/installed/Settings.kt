/*
 * Two composables build a tool's detail screen: a titled View with an optional update footer and a
 * two-tab switch, Settings at index 0 and About at index 1. Settings reads a local entry model
 * directly. InstalledToolMeta collects a view model's state flow and sends the footer's skip,
 * update and cancel actions to that view model. Every user action is logged to the statistics
 * logger before the view reacts to it. Each screen keeps its selected tab with rememberSaveable,
 * keyed on the tool's identity.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.common.i18n.notr
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.ifNullOrEmpty
import com.jetbrains.toolbox.ui.views.tools.installed.components.InstalledToolSettings
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolAbout
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolSettings
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolUpdateFooter
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

import org.jetbrains.crystal.TabSwitch
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.DefaultTabSwitchContentPadding as defaultTabSwitchContentPadding

@Composable
fun Settings(tool: ApplicationManagerModelLocalEntryModel) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current

    // The title uses the custom name when it is non-null and non-empty, otherwise nameAndVersion.
    // The footer is shown only when defaultUpdate is present. Outer padding is zero because each
    // tab item brings its own padding.
    View(
        title = ViewTitle(tool.settings?.customName.ifNullOrEmpty(tool.feedItem.nameAndVersion).notr()),
        hasFooter = tool.defaultUpdate != null,
        footer = {
            ToolUpdateFooter(entry = tool)
        },
        contentPadding = PaddingValues(0.dp),
        scrollable = false,
    ) {
        // Keyed on nameAndVersion, so opening a different tool resets the selection to 0
        // (Settings), while the same tool keeps its tab across saved-state restoration.
        var selectedTab by rememberSaveable(tool.feedItem.nameAndVersion) { mutableStateOf(0) }
        TabSwitch(
            selected = selectedTab,
            onSelected = { it, _ ->
                selectedTab = it
                statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                    action = FusEnums.UIAction.OPEN
                    generator = FusEnums.UIGenerator.MOUSE
                    // Index 0 maps to SETTINGS and any other index to ABOUT. With the two items
                    // below, index 1 logs ABOUT.
                    tab = if (it == 0) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT
                    // The composable's tool parameter shadows the builder's tool property, so
                    // this.tool is needed to assign the logged field instead of the parameter.
                    this.tool = tool.feedItem.applicationType
                    build = tool.feedItem.build
                }
            },
            items = listOf(
                TabSwitchItemTitleImpl(
                    title = i18n.tr("Settings"),
                    content = { ToolSettings(tool) }
                ),
                TabSwitchItemTitleImpl(
                    title = i18n.tr("About"),
                    padding = PaddingValues(
                        APP_HORIZONTAL_PADDING,
                        defaultTabSwitchContentPadding.calculateTopPadding(),
                        APP_HORIZONTAL_PADDING,
                        defaultTabSwitchContentPadding.calculateBottomPadding()
                    ),
                    content = { ToolAbout(tool) }
                )
            )
        )
    }
}

@Composable
fun InstalledToolMeta(viewModel: InstalledToolMetaViewModel) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current

    val coroutineScope = rememberCoroutineScope()
    // Each new state emission triggers recomposition, so the title, footer and tabs all follow the
    // latest view-model state.
    val state by viewModel.state.collectAsState(coroutineScope.coroutineContext)
    // whatsNewInTool can be null. The footer lambda then draws nothing, even when hasFooter is
    // true because the channel is busy.
    val whatsNew = state.about.whatsNewInTool
    // The footer is shown while an update is offered or the channel is busy
    val hasFooter = whatsNew?.update != null ||
        state.channelState !is ChannelState.Idle && state.channelState !is ChannelState.Uninstalling
    View(
        title = ViewTitle(state.title.notr()),
        hasFooter = hasFooter,
        footer = {
            state.about.whatsNewInTool?.let { whatsNewInTool ->
                ToolUpdateFooter(
                    entry = whatsNewInTool,
                    whatsNew = true,
                    channelState = state.channelState,
                    onSkip = {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            // Skip is logged under the whatsNew counter with whatsNewInTool's
                            // toolId and build. Update and cancel are logged under toolSettings
                            // with the state's applicationType and build.
                            action = FusEnums.UIAction.SKIP
                            // it is the generator that ToolUpdateFooter passes to the callback, so
                            // the event records how the action was triggered instead of a fixed
                            // MOUSE.
                            generator = it
                            tool = whatsNewInTool.toolId
                            build = whatsNewInTool.build
                        }
                        viewModel.skipUpdate()
                    },
                    onUpdate = {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                            // The event is logged before viewModel.update() runs, so it is
                            // recorded even if the update later fails.
                            action = FusEnums.UIAction.UPDATE
                            generator = it
                            tool = state.applicationType
                            build = state.build
                        }
                        viewModel.update()
                    },
                    onCancelUpdate = {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                            // Cancel follows the same order as update: log first, then call the
                            // view model.
                            action = FusEnums.UIAction.CANCEL
                            generator = it
                            tool = state.applicationType
                            build = state.build
                        }
                        viewModel.cancelUpdate()
                    },
                )
            }
        },
        contentPadding = PaddingValues(0.dp),
        scrollable = false,
    ) {
        // Keyed on channelId, so switching to another installed channel resets the tab to
        // Settings.
        var selectedTab by rememberSaveable(state.channelId) { mutableStateOf(0) }
        TabSwitch(
            selected = selectedTab,
            onSelected = { it, _ ->
                selectedTab = it
                statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                    action = FusEnums.UIAction.OPEN
                    generator = FusEnums.UIGenerator.MOUSE
                    // Same index mapping as in Settings: 0 logs SETTINGS and any other index logs
                    // ABOUT.
                    tab = if (it == 0) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT
                    // Here tool is not shadowed by a parameter, so assigning tool sets the
                    // builder's field directly from the current state.
                    tool = state.applicationType
                    build = state.build
                }
            },
            items = listOf(
                TabSwitchItemTitleImpl(
                    title = i18n.tr("Settings"),
                    content = { InstalledToolSettings(state.settings, viewModel) }
                ),
                TabSwitchItemTitleImpl(
                    title = i18n.tr("About"),
                    padding = PaddingValues(
                        APP_HORIZONTAL_PADDING,
                        defaultTabSwitchContentPadding.calculateTopPadding(),
                        APP_HORIZONTAL_PADDING,
                        defaultTabSwitchContentPadding.calculateBottomPadding()
                    ),
                    content = { ToolAbout(state.about, viewModel::logFileExists, viewModel::showLogFiles) }
                ),
            )
        )
    }
}

/*
 * Shows the settings and about screen for an installed tool from the state of an
 * InstalledToolMetaViewModel. It collects the view model's state flow and rebuilds a View on each
 * new state. That View holds an optional update footer and a two-tab switch. Each footer button
 * and each tab change first logs a usage event with the tool's application type and build, then
 * calls the matching view model action where one exists. The selected tab lives in saveable state
 * keyed by the channel id.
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
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.TabSwitch as GatewayAwareTabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolAbout
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolUpdateFooter
import com.jetbrains.toolbox.ui.views.tools.installed.components.InstalledToolSettings
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.DefaultTabSwitchContentPadding as defaultTabSwitchContentPadding

@Composable
fun InstalledToolMeta(viewModel: InstalledToolMetaViewModel) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    val coroutineScope = rememberCoroutineScope()
    // The flow is collected in the remembered scope's context. The lambdas below read viewState
    // when they run, so logged events carry the application type and build current at click time,
    // not at composition time.
    val viewState by viewModel.state.collectAsState(coroutineScope.coroutineContext)
    // The footer lambda draws nothing when viewState.footer is null, whatever displayFooter says.
    // The outer padding is zero and scrolling is off because the tab switch and its tabs handle
    // their own padding and content.
    View(
        title = ViewTitle(viewState.title.notr()),
        displayFooter = viewState.displayFooter,
        footer = {
            viewState.footer?.let { toolUpdateFooterViewState ->
                ToolUpdateFooter(
                    toolUpdateFooterViewState,
                    { uiGenerator ->
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            // Skip is logged under the whatsNew counter, while update and cancel
                            // below use toolSettings. The generator comes from ToolUpdateFooter,
                            // so it reflects how the button was triggered.
                            action = FusEnums.UIAction.SKIP
                            generator = uiGenerator
                            tool = viewState.applicationType
                            build = viewState.build
                        }
                        // Each footer callback records its event before calling the view model.
                        viewModel.skipUpdate()
                    },
                    { uiGenerator ->
                        statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                            action = FusEnums.UIAction.UPDATE
                            generator = uiGenerator
                            tool = viewState.applicationType
                            build = viewState.build
                        }
                        viewModel.update()
                    },
                    { uiGenerator ->
                        statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                            action = FusEnums.UIAction.CANCEL
                            generator = uiGenerator
                            tool = viewState.applicationType
                            build = viewState.build
                        }
                        viewModel.cancelUpdate()
                    }
                )
            }
        },
        contentPadding = PaddingValues(0.dp),
        scrollable = false,
    ) {
        // Selected tab resets when the channel changes
        var selectedTab by rememberSaveable(viewState.channelId) { mutableStateOf(0) }

        // The list order matters: index 0 is Settings and index 1 is About, and the tab mapping in
        // the selection handler depends on it. A tab whose state (settings or about) is null shows
        // empty content. Only the About tab replaces the horizontal padding with
        // APP_HORIZONTAL_PADDING, keeping the default top and bottom padding.
        GatewayAwareTabSwitch(
            items = listOf(
                TabSwitchItemTitleImpl(
                    i18n.tr("Settings"),
                    content = {
                        viewState.settings?.let { settings ->
                            InstalledToolSettings(settings, viewModel)
                        }
                    }
                ),
                TabSwitchItemTitleImpl(
                    i18n.tr("About"),
                    contentPadding = PaddingValues(
                        APP_HORIZONTAL_PADDING,
                        defaultTabSwitchContentPadding.calculateTopPadding(),
                        APP_HORIZONTAL_PADDING,
                        defaultTabSwitchContentPadding.calculateBottomPadding(),
                    ),
                    content = {
                        viewState.about?.let { about ->
                            ToolAbout(
                                about,
                                viewModel::aboutHandler,
                                viewModel::showLogFiles
                            )
                        }
                    }
                )
            ),
            selectedIndex = selectedTab,
            onTabSelected = { index, _ ->
                selectedTab = index
                statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                    action = FusEnums.UIAction.OPEN
                    // The generator is always MOUSE here, whatever input actually changed the tab.
                    generator = FusEnums.UIGenerator.MOUSE
                    // Index 0 maps to SETTINGS and every other index maps to ABOUT. If a third tab
                    // is added, its opens would be logged as ABOUT unless this mapping changes.
                    tab = if (index == 0) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT
                    tool = viewState.applicationType
                    build = viewState.build
                }
            },
        )
    }
}

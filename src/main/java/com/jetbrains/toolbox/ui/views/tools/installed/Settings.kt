/*
 * Renders one installed tool's screen as two tabs, Settings and About, under the tool's title,
 * with an optional update footer below them. The view model's state flow drives the whole screen,
 * and a null state sends the navigator back instead of drawing. Each tab switch and each footer
 * action logs a statistics event with the tool id and build. Footer actions then call the matching
 * view model method. A local copy of the footer lags behind the state, so a footer that disappears
 * stays visible for a short delay.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UITab
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.tools.installed.components.AboutTool
import com.jetbrains.toolbox.ui.views.tools.installed.components.InstalledToolSettings
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolUpdateFooter
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState

import kotlinx.coroutines.delay

import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.geometry.unit

@Composable
fun InstalledToolMeta(viewModel: InstalledToolMetaViewModel) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current

    // Reading value from the collected state makes this composable recompose whenever the view
    // model emits a new state.
    val state = viewModel.state.collectAsState().value
    // A null state leaves nothing to show, so the screen pops itself off the navigation stack and
    // draws nothing.
    if (state == null) {
        val navigator = LocalNavigator.current
        navigator.back()
        return
    }

    // This holds the footer actually drawn. It starts from the first state and is then updated
    // only by the effect below, so it can trail state.footer by up to 120 ms.
    val localFooter = remember { mutableStateOf(state.footer) }

    View(ViewTitle(notr(state.title)), contentPaddings = PaddingValues()) {
        // Keyed by channel id, so a different channel resets the selection to index 0 (Settings).
        // The choice also survives saved-state restores.
        val selectedTab = rememberSaveable(state.channelId) { mutableStateOf(0) }
        val tabItems = listOf(
            TabSwitchItemTitleImpl(
                title = i18n.tr("Settings"),
                scrollable = false,
                contentPadding = PaddingValues(),
                content = { SettingsTabContent(state, viewModel) },
            ),
            TabSwitchItemTitleImpl(
                title = i18n.tr("About"),
                scrollable = false,
                contentPadding = PaddingValues(),
                content = { AboutTabContent(state, viewModel) },
            )
        )

        val displayFooter = state.displayFooter
        val footer = localFooter.value
        // The footer content comes from the local copy, but footerVisible follows the current
        // state, so visibility and content can change at different moments.
        TabSwitch(
            items = tabItems,
            footerVisible = displayFooter,
            footer = if (footer == null) null else { { ToolUpdateFooterContent(footer, statisticsManager, state, viewModel) } },
            selectedTabIndex = selectedTab.value,
            onSwitch = remember(selectedTab, statisticsManager, state) {
                { i, _ ->
                    selectedTab.value = i
                    // The remember keys include state, so this lambda is rebuilt for each new
                    // state and logs the current tool id and build rather than stale ones.
                    statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                        action = UIAction.OPEN
                        generator = UIGenerator.MOUSE
                        // Index 0 is logged as Settings, and any other index (here only 1) is
                        // logged as About.
                        tab = if (i == 0) UITab.SETTINGS else UITab.ABOUT
                        tool = state.toolId
                        build = state.build
                    }
                }
            },
            modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
        )
    }

    // Restarts each time state.footer changes, and a newer change cancels a pending delay.
    LaunchedEffect(state.footer) {
        // Only a change from a shown footer to none is delayed, while new or replaced footers are
        // copied at once. For example, footer A followed by null keeps A drawn for 120 ms and then
        // clears it.
        if (localFooter.value != null && state.footer == null) {
            delay(120) // keep the old footer shown briefly before it is removed
        }

        localFooter.value = state.footer
    }
}

@Composable
private fun SettingsTabContent(state: InstalledToolMetaViewState, viewModel: InstalledToolMetaViewModel) {
    // A null settings value leaves the Settings tab empty.
    state.settings?.let { InstalledToolSettings(it, viewModel) }
}

@Composable
private fun AboutTabContent(state: InstalledToolMetaViewState, viewModel: InstalledToolMetaViewModel) {
    // A null about value leaves the About tab empty, and the log-file callbacks are passed
    // straight through to the view model.
    state.about?.let { AboutTool(it, viewModel::logFileExists, viewModel::showLogFiles) }
}

/** Each footer action is logged with the tool and build of [state] before the view model runs it. */
@Composable
private fun ToolUpdateFooterContent(
    footer: ToolUpdateFooterViewState,
    statisticsManager: StatisticsManager,
    state: InstalledToolMetaViewState,
    viewModel: InstalledToolMetaViewModel,
) {
    ToolUpdateFooter(
        footer,
        onSkip = { generator ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew, InstalledToolMetaToolAction(generator, state))
            viewModel.skipUpdate()
        },
        onUpdate = { generator ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                // Update and cancel are logged to the toolSettings counter, while skip goes to the
                // whatsNew counter.
                action = UIAction.UPDATE
                this.generator = generator
                tool = state.toolId
                build = state.build
            }
            viewModel.update()
        },
        onCancel = { generator ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                action = UIAction.CANCEL
                this.generator = generator
                tool = state.toolId
                build = state.build
            }
            viewModel.cancelUpdate()
        },
    )
}

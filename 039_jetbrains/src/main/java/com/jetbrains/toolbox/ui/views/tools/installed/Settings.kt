/*
 * Renders the page for one installed tool from the view model's state flow. It shows a two-tab
 * switch with Settings and About, plus an optional update footer. When the state becomes null, the
 * page navigates back instead of drawing. Tab changes and footer actions log a usage counter with
 * the tool id and build, then hand off to the view model. A separate remembered copy of the footer
 * lets it stay on screen briefly after the state drops it.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.components.form.optionalContent
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.tools.installed.components.AboutTool
import com.jetbrains.toolbox.ui.views.tools.installed.components.InstalledToolSettings
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolUpdateFooter
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import kotlinx.coroutines.delay
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.geometry.unit

@Composable
fun InstalledToolMeta(viewModel: InstalledToolMetaViewModel) {
    val i18nManager = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    // collectAsState recomposes this function on every new emission, so each `state` read below
    // reflects the latest value.
    val state = viewModel.state.collectAsState().value

    // A null state composes nothing in this pass; it only asks the navigator to go back.
    if (state == null) {
        LocalNavigator.current.back()
        return
    }

    // Starts from the first state's footer and afterwards changes only through the LaunchedEffect
    // at the end, so it can lag behind state.footer.
    var displayedFooter by remember {
        mutableStateOf(state.footer)
    }

    View(
        title = ViewTitle(state.title.notr()),
        contentPadding = PaddingValues(),
    ) {
        // Keyed on channelId, so a different channel resets the selection to tab 0 (Settings);
        // rememberSaveable also restores it from saved state.
        var selectedTab by rememberSaveable(state.channelId) { mutableStateOf(0) }
        TabSwitch(
            listOf(
                TabSwitchItemTitleImpl(
                    text = i18nManager.tr("Settings"),
                    isEnabled = true,
                    contentPadding = PaddingValues()
                ) {
                    // If the state has no settings, this tab shows empty content.
                    state.settings?.let {
                        InstalledToolSettings(installedToolSettings = it, toolMetaViewModel = viewModel)
                    }
                },
                TabSwitchItemTitleImpl(
                    text = i18nManager.tr("About"),
                    isEnabled = true,
                    contentPadding = PaddingValues()
                ) {
                    state.about?.let {
                        // remember(viewModel) keeps the same function references across
                        // recompositions until the view model instance changes.
                        AboutTool(aboutToolSettings = it, onLinkOpen = remember(viewModel) { viewModel::openLink }, onLinkClose = remember(viewModel) { viewModel::closeLink })
                    }
                },
            ),
            footer = state.displayFooter,
            notificationView = optionalContent(displayedFooter) {
                // The three callbacks follow one pattern: log the toolSettings counter with the
                // current toolId and build, then call the matching view model action. They are
                // re-created whenever state changes, so they never capture stale ids.
                ToolUpdateFooter(
                    footerState = it,
                    onReinstall = remember(statisticsManager, state, viewModel) {
                        {
                            statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                                tool = state.toolId
                                build = state.build
                            }
                            viewModel.reinstall()
                        }
                    },
                    onUpdate = remember(statisticsManager, state, viewModel) {
                        {
                            statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                                tool = state.toolId
                                build = state.build
                            }
                            viewModel.update()
                        }
                    },
                    onInstall = remember(statisticsManager, state, viewModel) {
                        {
                            statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                                tool = state.toolId
                                build = state.build
                            }
                            viewModel.install()
                        }
                    }
                )
            },
            modifier = Modifier.padding(
                start = 1.unit,
                end = 1.unit,
                bottom = 1.unit
            ),
            selectedTab = selectedTab,
            onTabSelected = { newSelectedTab, _ ->
                selectedTab = newSelectedTab

                statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                    action = FusEnums.UIAction.OPEN
                    this.generator = FusEnums.UIGenerator.MOUSE
                    // Index 0 maps to SETTINGS and any other index maps to ABOUT, which matches
                    // the order of the tab list above.
                    this.tab = if (newSelectedTab == 0) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT
                    tool = state.toolId
                    build = state.build
                }
            },
        )
    }

    // Restarts whenever state.footer changes. Example: non-null to null waits 120 ms before
    // clearing, so the footer lingers. Null to a value, or one value to another, is copied at
    // once. A change during the wait cancels that run, and the new run copies the new value.
    LaunchedEffect(state.footer) {
        // Delay briefly before hiding the footer.
        if (displayedFooter != null && state.footer == null) {
            delay(120)
        }
        displayedFooter = state.footer
    }
}

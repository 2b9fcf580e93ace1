/*
 * Renders the settings screen of an installed tool as a two-tab switch, Settings and About, built
 * from the state flow of InstalledToolMetaViewModel. ToolSettingsView collects that state, leaves
 * the screen when it is null, and otherwise gives both tabs the same optional update footer.
 * Footer wraps the view model's skip, update and cancel actions so each first logs a usage event
 * with the tool id and build, then delegates. The selected tab is kept in saveable state, and each
 * tab change is logged.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.BasicTabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.composableBack
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.tools.installed.components.AboutTool
import com.jetbrains.toolbox.ui.views.tools.installed.components.InstalledToolSettings
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolUpdateFooter
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TabSwitchItemTitleImpl

@Composable
fun ToolSettingsView(screen: Screen.InstalledToolMeta, viewModel: InstalledToolMetaViewModel) {
    // Descendants that read LocalRemoteEnvironmentId get this screen's development environment id.
    CompositionLocalProvider(LocalRemoteEnvironmentId provides screen.devEnvironmentId) {
        View(screen) {
            val i18n = LocalI18n.current
            val statisticsManager = LocalStatisticsManager.current
            val state = viewModel.state.collectAsState().value
            // With no state there is nothing to show, so the screen asks the navigator to go back
            // and stops building the rest of this View body.
            if (state == null) {
                LocalNavigator.current.composableBack()
                return@View
            }

            ViewTitleEffect(
                ViewTitle(state.title.notr())
            )

            // Starts on tab 0, Settings. Keying on channelId resets the selection to Settings when
            // the channel changes, and saveable storage keeps it across recreation.
            val selectedTab = rememberSaveable(state.channelId) { mutableStateOf(0) }
            // Order matters: index 0 is Settings and index 1 is About, and the logging in
            // onTabChange maps indexes to tabs this way.
            val tabs = listOf(
                TabSwitchItemTitleImpl(
                    title = i18n.tr("Settings"),
                    scrollable = false,
                    contentPadding = PaddingValues(),
                    content = {
                        section.fill(
                            footer = state.footer?.let {
                                {
                                    // Each remember keyed on viewModel keeps the same lambda
                                    // instance across recompositions until the view model changes,
                                    // so Footer's remembered wrappers are not rebuilt needlessly.
                                    Footer(
                                        state,
                                        remember(viewModel) { { viewModel.skipUpdate() } },
                                        remember(viewModel) { { viewModel.update() } },
                                        remember(viewModel) { { viewModel.cancelUpdate() } }
                                    )
                                }
                            }
                        ) {
                            // With no settings the tab body stays empty, but the footer is still
                            // shown when present.
                            state.settings?.let {
                                InstalledToolSettings(it, viewModel)
                            }
                        }
                    }
                ),
                TabSwitchItemTitleImpl(
                    title = i18n.tr("About"),
                    scrollable = false,
                    contentPadding = PaddingValues(),
                    content = {
                        section.fill(
                            footer = state.footer?.let {
                                {
                                    // Same footer as on the Settings tab, so the update controls
                                    // stay visible whichever tab is open.
                                    Footer(
                                        state,
                                        remember(viewModel) { { viewModel.skipUpdate() } },
                                        remember(viewModel) { { viewModel.update() } },
                                        remember(viewModel) { { viewModel.cancelUpdate() } }
                                    )
                                }
                            }
                        ) {
                            state.about?.let {
                                // The method references are remembered per view model, so
                                // AboutTool gets stable callbacks for checking and showing log
                                // files.
                                AboutTool(
                                    toolDescriptor = it,
                                    remember(viewModel) { viewModel::logFileExists },
                                    remember(viewModel) { viewModel::showLogFiles }
                                )
                            }
                        }

                    }
                )
            )
            // Also keyed on state, so a new lambda is built when state changes and the logged
            // toolId and build stay current.
            val onTabChange = remember(selectedTab, statisticsManager, state) {
                { tab: Int, _: EventGenerator ->
                    selectedTab.value = tab

                    statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                        setAction(if (tab == 0) FusEnums.UIAction.OPEN else FusEnums.UIAction.OPEN)
                        // The EventGenerator passed in is ignored, and the generator is always
                        // recorded as MOUSE.
                        setGenerator(FusEnums.UIGenerator.MOUSE)
                        // Example: selecting index 1 records ABOUT, and any index other than 0
                        // maps to ABOUT.
                        setTab(if (tab == 0) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT)
                        setTool(state.toolId)
                        setBuild(state.build)
                    }
                    // Ends the lambda with Unit so its inferred return type is Unit rather than
                    // whatever logVararg returns.
                    Unit
                }
            }
            BasicTabSwitch(
                tabs,
                selectedTab.value,
                onTabChange
            )
        }
    }
}

/**
 * Renders nothing when state.footer is null. Otherwise it passes the footer to ToolUpdateFooter
 * with callbacks that take the UI generator reported by the footer, log it, then run the matching
 * view model action.
 */
@Composable
private fun Footer(
    state: InstalledToolMetaViewState,
    onSkipUpdate: () -> Unit,
    onUpdate: () -> Unit,
    onCancelUpdate: () -> Unit
) {
    state.footer?.let {
        val statisticsManager = LocalStatisticsManager.current

        val onSkipUpdateWrapper = remember(statisticsManager, state, onSkipUpdate) {
            { uiGenerator: FusEnums.UIGenerator ->
                statisticsManager.logger.logVararg(
                    Fus.Counters.UI.whatsNew
                ) {
                    // Skipping is counted under the whatsNew counter, while update and cancel go
                    // under toolSettings.
                    setAction(FusEnums.UIAction.SKIP)
                    setGenerator(uiGenerator)
                    setTool(state.toolId)
                    setBuild(state.build)
                }

                // The view model action runs only after the event has been logged.
                onSkipUpdate()
            }
        }

        val onUpdateWrapper = remember(statisticsManager, state, onUpdate) {
            { uiGenerator: FusEnums.UIGenerator ->
                statisticsManager.logger.logVararg(
                    Fus.Counters.UI.toolSettings
                ) {
                    setAction(FusEnums.UIAction.UPDATE)
                    setGenerator(uiGenerator)
                    setTool(state.toolId)
                    setBuild(state.build)
                }

                onUpdate()
            }
        }

        val onCancelUpdateWrapper = remember(statisticsManager, state, onCancelUpdate) {
            { uiGenerator: FusEnums.UIGenerator ->
                statisticsManager.logger.logVararg(
                    Fus.Counters.UI.toolSettings
                ) {
                    setAction(FusEnums.UIAction.CANCEL)
                    setGenerator(uiGenerator)
                    setTool(state.toolId)
                    setBuild(state.build)
                }

                onCancelUpdate()
            }
        }

        ToolUpdateFooter(
            footer = it,
            onSkipUpdate = onSkipUpdateWrapper,
            onUpdate = onUpdateWrapper,
            onCancelUpdate = onCancelUpdateWrapper
        )
    }
}

/*
 * Renders the detail screen for one installed tool as two tabs, Settings and About, inside a
 * remote-environment wrapper. The wrapper gets factories that build an InstalledToolMetaViewModel
 * from the screen's channel id and an environment view from the screen data, and it hands the view
 * model to the content lambda. The content collects the view model's state and navigates back when
 * that state is null. Otherwise it takes the title, tab contents and an optional update footer
 * from the state, and footer buttons call skipUpdate, update and cancelUpdate on the view model.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.BasicTabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.composableBack
import com.jetbrains.toolbox.ui.views.renderRemoteEnvironmentModel
import com.jetbrains.toolbox.ui.views.tools.installed.components.AboutTool
import com.jetbrains.toolbox.ui.views.tools.installed.components.InstalledToolSettings
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import org.jetbrains.crystal.TabSwitchItemTitleImpl

/**
 * Holds only the managers needed to build the view model and environment view; all per-screen data
 * comes from the render argument.
 */
class InstalledToolDetailsView(
    private val toolViewManager: ToolViewManager,
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val snackbarManager: SnackbarManager
) : UiRenderer<Screen.InstalledToolMeta> {

    @Composable
    override fun render(data: Screen.InstalledToolMeta) {
        // The view model is keyed by data.data.channelId, while the environment view gets the
        // whole data.data plus the wrapper's coroutine scope; the tool name serves as the first
        // title until the state supplies its own.
        renderRemoteEnvironmentModel(
            screen = data,
            environmentViewManagerFactory = environmentViewManagerFactory,
            snackbarManager = snackbarManager,
            viewModelFactory = { toolViewManager.installedToolMeta(data.data.channelId) },
            viewFactory = { environmentViewManager, coroutineScope ->
                environmentViewManager.getInstalledToolsMetaView(
                    data.data,
                    coroutineScope
                )
            },
            viewTitle = ViewTitle(notr(data.data.toolName))
        ) { viewModel: InstalledToolMetaViewModel ->
            CompositionLocalProvider(LocalRemoteEnvironmentId provides data.devEnvironmentId) {
                View(data) {
                    val i18n = LocalI18n.current
                    val statisticsManager = LocalStatisticsManager.current
                    // collectAsState recomposes this block on each state emission, so the null
                    // check and everything below rerun whenever the view model publishes a new
                    // state.
                    val viewState by viewModel.state.collectAsState()
                    // Without a state there is nothing to show, so leave the screen
                    val viewStateSafe = viewState ?: run {
                        // After requesting back navigation, return@View skips the rest of the
                        // block so no tab is built from a missing state.
                        LocalNavigator.current.composableBack()
                        return@View
                    }

                    // Replaces the tool-name title given to the wrapper with the title carried by
                    // the current state.
                    ViewTitleEffect(ViewTitle(notr(viewStateSafe.title)))
                    // Index of the open tab, 0 for Settings and 1 for About; keying
                    // rememberSaveable on channelId resets it to Settings when a different channel
                    // is shown, while the same channel keeps its tab across recreation.
                    var selected by rememberSaveable(viewStateSafe.channelId) { mutableStateOf(0) }

                    BasicTabSwitch(listOf(
                        TabSwitchItemTitleImpl(
                            i18n.tr("Settings"),
                            scrollable = false,
                            contentPadding = PaddingValues(),
                        ) {
                            // A footer is built only when the state has one, otherwise null is
                            // passed; both tabs build the same footer, so the update controls stay
                            // visible whichever tab is open.
                            section.fill(footer = viewStateSafe.footer?.let {
                                @Composable {
                                    Footer(
                                        viewStateSafe,
                                        { viewModel.skipUpdate() },
                                        { viewModel.update() },
                                        { viewModel.cancelUpdate() }
                                    )
                                }
                            }) {
                                // A null settings value leaves the tab body empty but keeps the
                                // tab itself.
                                viewStateSafe.settings?.let { settings ->
                                    InstalledToolSettings(
                                        settings,
                                        viewModel,
                                    )
                                }
                            }
                        },

                        TabSwitchItemTitleImpl(
                            i18n.tr("About"),
                            scrollable = false,
                            contentPadding = PaddingValues(),
                        ) {
                            section.fill(footer = viewStateSafe.footer?.let {
                                @Composable {
                                    Footer(
                                        viewStateSafe,
                                        { viewModel.skipUpdate() },
                                        { viewModel.update() },
                                        { viewModel.cancelUpdate() }
                                    )
                                }
                            }) {
                                // As with settings, a null about value leaves the body empty;
                                // AboutTool receives view model method references for checking for
                                // and showing log files.
                                viewStateSafe.about?.let { about ->
                                    AboutTool(
                                        about,
                                        viewModel::logFileExists,
                                        viewModel::showLogFiles,
                                    )
                                }
                            }
                        }
                    ), selected) { index, _ ->
                        selected = index

                        // When the tab switch reports a selection, this logs an OPEN event with
                        // MOUSE as its generator, together with the tool id and build; index 0
                        // maps to SETTINGS and any other index to ABOUT, so index 1 logs ABOUT.
                        statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                            action = FusEnums.UIAction.OPEN
                            generator = FusEnums.UIGenerator.MOUSE
                            tab = if (index == 0) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT
                            tool = viewStateSafe.toolId
                            build = viewStateSafe.build
                        }
                    }
                }
            }
        }
    }
}

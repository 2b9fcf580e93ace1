package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.components.gateway.DialogHost
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.window.withHistoryNavigation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.decorations.HighlightControllerImpl
import org.jetbrains.crystal.decorations.HighlightControllerInstance
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.hotkeys.LocalKeyEventHandler

class ToolboxUi(
  private val settingsManager: SettingsManager,
  private val toolboxAppViewManager: ToolboxAppViewManager,
  private val coroutineScope: CoroutineScope,
) {

    @Composable
    fun TrayWidgetContent(screen: Screen?) {
        CompositionLocalProvider(
            LocalHighlightController provides rememberSaveable { HighlightControllerImpl(HighlightControllerInstance.Widget) }
        ) {
            // A null screen renders nothing in the widget.
            screen?.let { MainContent(it) }
        }
    }

    @Composable
    fun FullWindowContent(screen: Screen) {
        // Only the full window turns on wide mode; the tray widget keeps the default.
        CompositionLocalProvider(
            LocalWideMode provides true,
            LocalHighlightController provides rememberSaveable { HighlightControllerImpl(HighlightControllerInstance.MainWindow) }
        ) {
            MainContent(screen)
        }
    }

    @Composable
    private fun MainContent(initialScreen: Screen) {
        val wideMode = LocalWideMode.current
        val navigator = LocalNavigator.current
        val screen by navigator.current.collectAsState()
        // remember keeps the mapped state from being rebuilt on every recomposition; only
        // debugMode and logLevel are carried over.
        val internalSettings by remember {
            settingsManager.settings.mapState { settings ->
                PartialInternalSettings(debugMode = settings.debugMode, logLevel = settings.logLevel)
            }
        }.collectAsState()

        DialogHost(onShowLogFiles = {
            toolboxAppViewManager.settingsViewModel(coroutineScope).onShowLogFilesClick()
        })

        withHistoryNavigation {
            // Read again inside withHistoryNavigation, so the back button and settings handler use
            // the navigator in scope there.
            val navigator = LocalNavigator.current
            if (screen == null) {
                PreviousButton(navigator = navigator, wideMode)
            } else {
                // screen is a delegated property, so the null check above can't smart-cast it; a
                // local copy gives the slot lambdas one fixed value.
                val currentScreen = screen!!
                Layout(
                    local = {
                        CompositionLocalProvider(
                            SettingsButtonHandler.provides {
                                // The click handler isn't suspending, so navigation runs on the
                                // class scope, with the same options as the Show Settings
                                // shortcut.
                                coroutineScope.launch {
                                    navigator.navigateTo(
                                        Screen.Settings(),
                                        Navigator.NavigationOptions(
                                            historyStrategy = Navigator.NavigationOptions.HistoryStrategy.IGNORE
                                        ),
                                    )
                                }
                            },
                        ) {
                            currentScreen.TopLeftCorner()
                        }
                    },
                    topBar = { currentScreen.TopBar() },
                    leftSlot = { currentScreen.LeftSlot() },
                    rightSlot = { currentScreen.RightSlot() },
                    logsBar = { currentScreen.LogsBar() },
                    banner = { currentScreen.Banner() },
                ) {
                    val currentPage = currentScreen.currentPage

                    currentPage.Content()
                }
            }
        }

        // Re-runs only when initialScreen changes; screens with subscreens open the sidebar
        // without adding a history entry.
        LaunchedEffect(initialScreen) {
            if (initialScreen.hasSubscreens()) navigator.navigateTo(
                Screen.Sidebar(),
                Navigator.NavigationOptions(
                    historyStrategy = Navigator.NavigationOptions.HistoryStrategy.IGNORE
                ),
            )
        }

        RegisterActions(partialInternalSettings = internalSettings)
    }

    @Composable
    private fun RegisterActions(partialInternalSettings: PartialInternalSettings?) {
        val window = LocalWindowDescriptor.current
        val navigator = LocalNavigator.current
        val keyEventHandler = LocalKeyEventHandler.current
        val wideMode = LocalWideMode.current

        // Keyed on Unit, so this runs once per composition; later values of
        // partialInternalSettings or wideMode don't re-register the actions.
        LaunchedEffect(Unit) {
            keyEventHandler.run {
                listOf(
                    registerAction(
                        group = "Tree",
                        action = "Back",
                        focusOwner = window.windowId
                    ) {
                        // A null current screen gives null here, not false, so Back does nothing
                        // then; it also does nothing while the screen has subscreens.
                        if (navigator.current.value?.hasSubscreens() == false) {
                            navigator.navigateBack()
                        }
                    },
                    registerAction(
                        group = "Toolbox",
                        action = "Show Settings",
                        wideMode,
                        focusOwner = window.windowId
                    ) {
                        coroutineScope.launch {
                            navigator.navigateTo(
                                Screen.Settings(),
                                Navigator.NavigationOptions(
                                    historyStrategy = Navigator.NavigationOptions.HistoryStrategy.IGNORE
                                ),
                            )
                        }
                    },
                    { partialInternalSettings?.let { unregisterAction(it) } },
                )
            }
        }
    }
}

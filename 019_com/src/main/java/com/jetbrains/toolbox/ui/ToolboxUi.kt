/*
 * Builds the Toolbox Compose UI for two hosts, the tray widget and the full main window. Each host
 * sets its composition locals and then shares one MainContent path. MainContent reads the current
 * screen from the navigator and calls the matching manager for a view model. It also seeds the
 * navigator with the first screen and registers keyboard shortcuts. Every launched coroutine and
 * every requested view model uses the one named coroutineScope. Key handlers and MainScreenBody
 * read the shared navigator and settings flows, so screen changes made anywhere redraw the UI.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.components.gateway.DialogHost
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.Screen.RemoteEnvironmentScreen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.window.withHistoryNavigation

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

import org.jetbrains.crystal.decorations.HighlightControllerImpl
import org.jetbrains.crystal.decorations.HighlightControllerInstance
import org.jetbrains.crystal.decorations.LocalHighlightController as localHighlightController
import org.jetbrains.crystal.hotkeys.KeyEventHandler
import org.jetbrains.crystal.hotkeys.Shortcut
import org.jetbrains.crystal.hotkeys.LocalKeyEventHandler as localKeyEventHandler
import org.jetbrains.crystal.LocalWindowDescriptor as localWindowDescriptor

/**
 * Receives every manager it renders from and creates none of them; each screen's view model is
 * fetched from its manager on composition, always with this class's scope.
 */
class ToolboxUi(
    private val applicationsRefresher: ApplicationsRefresher,
    private val osIntegrationManager: OSIntegrationManager,
    private val urlHandler: UrlHandler,
    private val snackbarManager: SnackbarManagerImpl,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val statisticsManager: StatisticsManager,
    private val uiGlobalStateManager: UIGlobalState,
    private val environmentManager: DevEnvironmentManager,
    private val windowManager: WindowManager,
    private val pluginViewManager: PluginViewManager,
    private val providerViewManager: ProviderViewManager,
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val toolViewManager: ToolViewManager,
    private val toolboxAppViewManager: ToolboxAppViewManager,
    private val projectViewManager: ProjectViewManager,
    private val screenManager: ScreenManager,
    private val exitTrigger: ExitTrigger,
    private val lifecycleTracker: AppLifecycleTracker,
    private val welcomeScreenManager: WelcomeScreenManager,
    private val visibilityManager: EnvironmentVisibilityManager,
    coroutineScope: CoroutineScope,
    private val appRestartInhibitor: AppRestartInhibitor,
    private val trayIconManager: TrayIconManager,
) {

    /**
     * Adding a CoroutineName keeps the given scope's job, so cancelling the injected scope also
     * cancels snackbars, window show or hide calls and view model work started here.
     */
    private val coroutineScope = coroutineScope + CoroutineName("Toolbox UI")

    // When the environment has no view manager, a snackbar is shown and the navigator goes back.
    @Suppress("UNCHECKED_CAST")
    @Composable
    private fun <T> Screen.RemoteEnvironmentScreen.withEnvironmentManagerOrElse(
        block: @Composable (DevEnvironmentId, EnvironmentViewManager) -> T,
        orElse: (@Composable () -> T)? = null,
    ): T {
        // There are three outcomes: an id with a manager returns block's result; an id with no
        // manager shows the snackbar, goes back and yields null; a null id yields orElse's result,
        // or null when orElse is absent. Because the run branch also yields null, orElse runs
        // after going back in that case too. The cast to T is unchecked because T is erased.
        return (this.devEnvironmentId?.let { envId ->
            environmentViewManagerFactory.create(envId)
                ?.let { mgr ->
                    block(envId, mgr)
                }
                ?: run {
                    // The snackbar is launched on the class scope rather than in composition, and
                    // its message is built from the environment id's string form.
                    coroutineScope.launch {
                        snackbarManager.showSnackbar(
                            snackbarManager.environmentNotAvailable(this@run.devEnvironmentId.toString())
                        )
                    }

                    // Going back during composition changes the navigator's current screen, so the
                    // next recomposition renders the previous screen instead of this one.
                    LocalNavigator.current.back()
                    null
                }
        } ?: orElse?.invoke()) as T
    }

    /**
     * Entry point for the tray widget; it leaves LocalWideMode at its provided default, so the
     * narrow branches and narrow shortcuts apply unless an outer provider says otherwise.
     */
    @Composable
    fun TrayWidgetContent(screen: Screen?) {
        CompositionLocalProvider(
            localHighlightController provides rememberSaveable {
                HighlightControllerImpl(HighlightControllerInstance.Widget)
            }
        ) {
            // The caller's screen may be null; screenManager decides which screen the widget opens
            // with.
            val initialScreen = screenManager.initialScreen(screen)
            MainContent(initialScreen)
        }
    }

    /**
     * Entry point for the main window; forcing wide mode selects the full-size loading view and
     * the window shortcuts in MainContent and RegisterActions.
     */
    @Composable
    fun FullWindowContent(screen: Screen) {
        CompositionLocalProvider(
            LocalWideMode provides true,
            localHighlightController provides rememberSaveable {
                HighlightControllerImpl(HighlightControllerInstance.MainWindow)
            }
        ) {
            MainContent(screen)
        }
    }

    @Composable
    private fun MainContent(initialScreen: Screen) {
        val isWideMode = LocalWideMode.current
        val navigator = LocalNavigator.current
        // Collecting the navigator's current flow makes the screen switch below recompose on every
        // navigation.
        val currentScreen by navigator.current.collectAsState()

        // remember builds the mapped StateFlow only once, and only the enabled and gateway flags
        // reach RegisterActions, where the Tab cycle uses them to count the main tabs.
        val partialInternalSettings by remember {
            settingsManager.settings.mapState {
                PartialInternalSettings(
                    enabled = it.internal.enabled,
                    gateway = it.internal.gateway
                )
            }
        }.collectAsState()

        // The dialog host's callback gets the settings view model on the UI scope and asks it to
        // show the log files.
        DialogHost {
            toolboxAppViewManager.settingsViewModel(coroutineScope).onShowLogFilesClick()
        }

        withHistoryNavigation {
            CompositionLocalProvider(
                localRootBoxIdProvider provides RootBoxId.MainScreen,
            ) {
                // Both branches map each screen type to the same view; the only difference is
                // LoadingScreen, which draws a full-size loading view in wide mode and nothing in
                // narrow mode.
                if (isWideMode) {
                    when (val s = currentScreen) {
                        is AccountSettingsScreen -> {
                            AccountSettingsView(viewModel = toolboxAppViewManager.accountSettingsViewModel(s.providerCode, s.accountId, coroutineScope))
                        }
                        is AccessLockedScreen -> {
                            AccessLockedView(viewModel = providerViewManager.providerViewModel(s.providerCode, "", coroutineScope))
                        }
                        is RemoteEnvironmentScreen -> {
                            // No orElse is given, so a screen with a null environment id renders
                            // nothing.
                            s.withEnvironmentManagerOrElse({ _, mgr -> EnvironmentView(environmentViewModel = mgr.environmentViewModel(coroutineScope)) })
                        }
                        is LocalProjectScreen -> {
                            ProjectView(projectViewModel = projectViewManager.projectViewModel(coroutineScope, s.path))
                        }
                        is ToolNotAvailableScreen -> {
                            ToolNotAvailableView(viewModel = toolViewManager.toolViewModel(s.productCode, coroutineScope))
                        }
                        is WelcomeScreen -> {
                            WelcomeView(viewModel = welcomeScreenManager.welcomeScreenViewModel(coroutineScope, s.firstTime), urlHandler)
                        }
                        is AboutScreen -> AboutView(viewModel = toolboxAppViewManager.aboutViewModel(coroutineScope))
                        is ProviderScreen -> {
                            ProviderView(providerViewModel = providerViewManager.providerViewModel(s.providerCode, "", coroutineScope))
                        }
                        is PluginsScreen -> {
                            PluginsView(pluginsViewModel = pluginViewManager.pluginsViewModel(coroutineScope))
                        }
                        is SettingsScreen -> {
                            SettingsView(settingsViewModel = toolboxAppViewManager.settingsViewModel(coroutineScope))
                        }
                        is MainScreen -> {
                            MainScreenBody()
                        }
                        is LoadingScreen -> {
                            LoadingScreen(Modifier.fullSize())
                        }
                    }
                } else {
                    when (val s = currentScreen) {
                        is AccountSettingsScreen -> {
                            AccountSettingsView(viewModel = toolboxAppViewManager.accountSettingsViewModel(s.providerCode, s.accountId, coroutineScope))
                        }
                        is AccessLockedScreen -> {
                            AccessLockedView(viewModel = providerViewManager.providerViewModel(s.providerCode, "", coroutineScope))
                        }
                        is RemoteEnvironmentScreen -> {
                            s.withEnvironmentManagerOrElse({ _, mgr -> EnvironmentView(environmentViewModel = mgr.environmentViewModel(coroutineScope)) },)
                        }
                        is LocalProjectScreen -> {
                            ProjectView(projectViewModel = projectViewManager.projectViewModel(coroutineScope, s.path))
                        }
                        is ToolNotAvailableScreen -> {
                            ToolNotAvailableView(viewModel = toolViewManager.toolViewModel(s.productCode, coroutineScope))
                        }
                        is WelcomeScreen -> {
                            WelcomeView(viewModel = welcomeScreenManager.welcomeScreenViewModel(coroutineScope, s.firstTime), urlHandler)
                        }
                        is AboutScreen -> AboutView(viewModel = toolboxAppViewManager.aboutViewModel(coroutineScope))
                        is ProviderScreen -> {
                            ProviderView(providerViewModel = providerViewManager.providerViewModel(s.providerCode, "", coroutineScope))
                        }
                        is PluginsScreen -> {
                            PluginsView(pluginsViewModel = pluginViewManager.pluginsViewModel(coroutineScope))
                        }
                        is SettingsScreen -> {
                            SettingsView(settingsViewModel = toolboxAppViewManager.settingsViewModel(coroutineScope))
                        }
                        is MainScreen -> {
                            MainScreenBody()
                        }
                        is LoadingScreen -> {}
                    }
                }
            }
        }

        // Keyed on initialScreen, so the effect runs after the first composition and again if
        // initialScreen changes; it only pushes a screen when the navigator is empty, which keeps
        // existing history intact.
        LaunchedEffect(initialScreen) {
            if (navigator.hasNoScreens) {
                navigator.changeScreen(initialScreen)
            }
        }

        // Shortcut registration runs at the end of each MainContent composition, but its own
        // LaunchedEffect(Unit) registers the handlers only once.
        RegisterActions(partialInternalSettings)
    }

    @Composable
    private fun RegisterActions(partialInternalSettings: PartialInternalSettings) {
        val windowDescriptor = localWindowDescriptor.current
        val navigator = LocalNavigator.current
        val keyEventHandler = localKeyEventHandler.current
        val isWideMode = LocalWideMode.current
        // rememberUpdatedState lets the Tab handler, registered only once, read the newest
        // settings instead of the value captured when it was registered.
        val currentPartialInternalSettings by rememberUpdatedState(partialInternalSettings)

        fun addShortcut(
            keyEventHandler: KeyEventHandler,
            hotkey: Hotkey,
            onPreviewEvent: Boolean = false,
            action: () -> Boolean,
        ) {
            keyEventHandler.addShortcut(
                Shortcut(hotkey, onPreviewEvent, action)
            )
        }

        // Runs once while RegisterActions stays in composition, so isWideMode is read only at that
        // moment and the wide or narrow shortcut set is fixed from then on.
        LaunchedEffect(Unit) {
            if (isWideMode) {
                // Showing the window is launched on the class scope, not the effect's scope, so
                // leaving composition does not cancel it.
                coroutineScope.launch {
                    windowDescriptor.state.show()
                }

                // Each action returns a Boolean that is passed to the key handler inside Shortcut;
                // true here reports S as handled after opening settings.
                addShortcut(keyEventHandler, Hotkey.Key(Key.S, keyCode = KeyCodes.VK_S)) {
                    navigator.toSettings()
                    true
                }

                addShortcut(
                    keyEventHandler,
                    Hotkey.Keys(Key.Home, KeyCodes.VK_HOME, Key.PageUp, KeyCodes.VK_PAGE_UP)
                ) {
                    // Acts only on MainScreen: it picks the newest backward entry that is not
                    // PluginsScreen, for example Settings from [About, Settings, Plugins], and
                    // falls back to MainScreen if none exists; on any other screen it returns
                    // false.
                    if (navigator.current.value is MainScreen) {
                        navigator.changeScreen(navigator.historyBackward.lastOrNull {
                            it !is PluginsScreen
                        } ?: MainScreen)
                        return@addShortcut true
                    }
                    return@addShortcut false
                }

                // Registered on the preview event, so it runs before the focused component gets
                // Tab; off MainScreen it returns true with no action, which still reports Tab as
                // handled.
                addShortcut(keyEventHandler, Hotkey.Key(Key.Tab, KeyCodes.VK_TAB), onPreviewEvent = true) {
                    if (navigator.current.value !is MainScreen) {
                        return@addShortcut true
                    }

                    // The cycle runs filters-and-accounts, then environments, then actions, then
                    // back to filters. When mainTabsLastIndex for the current settings is below
                    // MAIN_TAB_ACTIONS, the actions tab is skipped and environments goes straight
                    // back to filters. Any other active tab key changes nothing.
                    val lastTabIndex = mainTabsLastIndex(currentPartialInternalSettings)
                    when (windowDescriptor.rootHostState.value.activeTabKey) {
                        MAIN_TAB_FILTERS_AND_ACCOUNTS -> navigator.changeTab(MAIN_TAB_ENVIRONMENTS)
                        MAIN_TAB_ENVIRONMENTS -> navigator.changeTab(
                            if (lastTabIndex >= MAIN_TAB_ACTIONS) {
                                MAIN_TAB_ACTIONS
                            } else {
                                MAIN_TAB_FILTERS_AND_ACCOUNTS
                            }
                        )
                        MAIN_TAB_ACTIONS -> navigator.changeTab(MAIN_TAB_FILTERS_AND_ACCOUNTS)
                    }
                    true
                }

                // In the main window, W or Escape hands the decision to the exit trigger instead
                // of closing anything directly.
                addShortcut(keyEventHandler, Hotkey.Keys(Key.W, KeyCodes.VK_W, Key.Escape, KeyCodes.VK_ESCAPE)) {
                    exitTrigger.exitAppFromMainScreenOrGoBackToOptions()
                    true
                }
            } else {
                // In the widget, Q or Escape only hides the window on the class scope and leaves
                // the app running.
                addShortcut(keyEventHandler, Hotkey.Keys(Key.Q, KeyCodes.VK_Q, Key.Escape, KeyCodes.VK_ESCAPE)) {
                    coroutineScope.launch {
                        windowDescriptor.state.hide()
                    }
                    true
                }
            }
        }
    }

    @Composable
    private fun MainScreenBody() {
        val highlightController = localHighlightController.current
        val navigator = LocalNavigator.current
        // The initial value of false keeps recomposition highlighting off until the settings flow
        // emits.
        val highlightRecompositions by settingsManager.settings
            .map { it.internal.highlightRecompositions }
            .collectAsState(false)
        val stateHolder = rememberSaveableStateHolder()
        val currentScreen = navigator.current.collectAsState().value
        // Screens other than RemoteEnvironmentScreen map to null, so the id is null whenever no
        // remote environment is shown.
        val currentDevEnvironmentId = navigator.current
            .mapState { (it as? Screen.RemoteEnvironmentScreen)?.devEnvironmentId }
            .collectAsState().value
        // This is called on every recomposition of MainScreenBody with the current id, including
        // null, so the visibility manager sees repeated calls with the same value.
        visibilityManager.notifyEnvironmentOpened(currentDevEnvironmentId)
        // Keying saved state by screen id gives each screen its own saveable UI state, which is
        // restored when the navigator returns to a screen with that id.
        stateHolder.SaveableStateProvider(currentScreen.id) {
            MainScreenView(
                screen = currentScreen,
                navigator = navigator,
                highlightController = highlightController,
                highlightRecompositions = highlightRecompositions,
                environmentManager = environmentManager,
            )
        }
    }
}

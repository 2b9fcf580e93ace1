/*
 * Builds the main window's Compose UI from injected managers and keeps it in step with the
 * navigator's current screen. Show sets up composition locals, then either draws the full layout
 * or only the page, depending on whether the screen allows navigation. Layout adds a header, a
 * resizable sidebar and a split pane around the page. PageContent matches the current screen to
 * the view that draws it, and navigates back when the data a screen needs cannot be found. Show
 * must be composed where LocalMainWindowManager and LocalNavigator are provided.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalLayoutDirection
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findProvider
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.tools.available.AvailableToolsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.common.rendererFor
import com.jetbrains.toolbox.ui.mainwindow.MainWindowHeader
import com.jetbrains.toolbox.ui.mainwindow.MainWindowPage
import com.jetbrains.toolbox.ui.mainwindow.MainWindowSidebar
import com.jetbrains.toolbox.ui.mainwindow.ProvideMainWindowHeader
import com.jetbrains.toolbox.ui.mainwindow.SidebarModeSpec
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentLoadingPage
import com.jetbrains.toolbox.ui.views.GatewayErrorMoreInfoView
import com.jetbrains.toolbox.ui.views.GatewayProviderLoadingPage
import com.jetbrains.toolbox.ui.views.HorizontalSplitPane
import com.jetbrains.toolbox.ui.views.CompactSidebarWidth
import com.jetbrains.toolbox.ui.views.DefaultSidebarWidth
import com.jetbrains.toolbox.ui.views.MaxSidebarWidth
import com.jetbrains.toolbox.ui.views.MinSidebarWidth
import com.jetbrains.toolbox.ui.views.tools.available.Subscription
import com.jetbrains.toolbox.ui.views.wide.AvailableToolsPage
import com.jetbrains.toolbox.ui.window.rememberMainWindowSidebarState
import com.jetbrains.toolbox.ui.window.responsive.SidebarModeResponsiveEffect
import com.jetbrains.toolbox.ui.window.withHistoryNavigation
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.jetbrains.crystal.decorations.LocalHighlightController as localHighlightController
import org.jetbrains.crystal.decorations.recomposeHighlighter
import org.koin.core.Koin

/**
 * Holds the managers the window needs and hands them to the composables below, either directly or
 * through composition locals.
 */
class MainWindowShell(
    /**
     * Integration with OS's services
     */
    internal val osIntegrationManager: OSIntegrationManager,

    /**
     * Manager for creating snackbar entries
     */
    private val snackbarManager: SnackbarManager,

    private val settingsManager: SettingsManager,

    private val statisticsManager: StatisticsManager,

    private val environmentManager: DevEnvironmentManager,

    /**
     * Manager for creating provider views.
     */
    internal val providerViewManager: ProviderViewManager,

    /**
     * Manager that provides ability to interact with an environment.
     */
    internal val environmentViewManagerFactory: EnvironmentViewManagerFactory,

    /**
     * Manager for creating tool views
     */
    private val toolViewManager: ToolViewManager,

    /**
     * A manager that takes care of the Toolbox as an application: Manages its settings, etc.
     */
    private val toolboxAppViewManager: ToolboxAppViewManager,

    internal val projectViewManager: ProjectViewManager,

    /**
     * Screen manager to open, close, navigate to and from screens
     */
    private val screenManager: ScreenManager,

    /**
     * Manager that keeps track of some environments' visibility
     */
    private val visibilityManager: EnvironmentVisibilityManager,

    coroutineScope: CoroutineScope,

    /**
     * Dependency Injection container's instance.
     */
    private val koin: Koin,

    /**
     * Manager for system tray icons
     */
    private val trayIconManager: TrayIconManager,
) {
    /**
     * Adding only a name keeps the caller's Job and dispatcher, so cancelling the passed scope
     * also cancels work launched here; the name only labels those coroutines.
     */
    internal val coroutineScope = coroutineScope + CoroutineName("Main Window UI")

    /**
     * Runs [block] with the environment's view manager. If no manager can be created,
     * shows a snackbar and navigates back; if the screen has no environment id, falls back to [orElse].
     */
    @Composable
    private fun<T: Any> Screen.RemoteEnvironmentScreen.withEnvironmentManagerOrElse(block: @Composable (devEnvironmentId: DevEnvironmentId, devEnvManager: EnvironmentViewManager) -> T, orElse: (@Composable () -> T)? = null): T? {
        // Because the outer elvis covers the whole let, orElse runs both when the screen has no id
        // and when the factory returns null. With no orElse, both cases give null.
        return devEnvironmentId?.let { envId ->
            environmentViewManagerFactory.create(envId)
                ?.let { block(envId, it) }
                ?: run {
                    // The snackbar is launched on the window scope rather than the composition, so
                    // the message still shows after the screen is left.
                    coroutineScope.launch {
                        snackbarManager.showSnackbar(snackbarManager.environmentNotAvailable(devEnvironmentId.toString()))
                    }
                    // Leaving the screen keeps the UI from showing an environment that has no
                    // manager.
                    LocalNavigator.current.back()
                    null
                }
        } ?: orElse?.invoke()
    }

    @Composable
    fun Show() {
        // Every window screen is drawn inside this overlay, so notifications can appear above any
        // page.
        NotificationOverlayContainer(NotificationsPlacement.OverContent, 6) {
            // requireNotNull throws IllegalArgumentException when no main window manager is
            // provided. Its highlight controller is then shared with the whole subtree.
            requireNotNull(LocalMainWindowManager.current).let { mainWindowManager ->
                CompositionLocalProvider(
                    LocalWideMode provides true,
                    localHighlightController provides mainWindowManager.highlightController,
                    LocalProviderViewManager provides providerViewManager,
                    LocalToolboxAppViewManager provides toolboxAppViewManager,
                    LocalTrayIconManager provides trayIconManager
                ) {
                    with (LocalNavigator.current) {
                        // Reading the navigator's state here recomposes Show whenever the screen
                        // changes, so the choice between full layout and page alone is made again.
                        val currentScreen by current.collectAsState()
                        // Starts as false until the settings flow emits, so highlighting is off on
                        // the first frame.
                        val showRecompositions by settingsManager.settings.map { it.highlightRecompositions }.collectAsState(false)

                        // The highlighter is added only while the setting is on. Otherwise an
                        // empty Modifier is passed on and adds nothing.
                        val recompose = Modifier.let {
                            if (showRecompositions) it.recomposeHighlighter() else it
                        }

                        // Only screens that allow navigation get the sidebar, header and history
                        // navigation. Other screens get the page alone, with page padding and no
                        // sidebar.
                        if (currentScreen.allowNavigation) {
                            withHistoryNavigation {
                                Layout(currentScreen, recompose)
                            }
                        } else {
                            Page(allowNavigation = false, recompose.padding(MainWindowPagePadding))
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun Layout(screen: Screen, modifier: Modifier = Modifier) {
        // Depends on layout direction, so in right-to-left layouts the padding is measured from
        // the right edge.
        val sidebarStartPadding = MainWindowSidebarPadding.calculateStartPadding(LocalLayoutDirection.current)
        // Each width includes the sidebar start padding, so the content area stays at the base
        // size. Example: a base of 200 with a padding of 8 gives 208.
        val defaultSidebarWidth = DefaultSidebarWidth + sidebarStartPadding
        val minSidebarWidth = MinSidebarWidth + sidebarStartPadding
        val collapsedSidebarWidth = CompactSidebarWidth + sidebarStartPadding
        val hiddenSidebarWidth = 0.unit
        // The widths and the statistics manager are passed in at creation. The state it returns
        // drives toggling, dragging, responsive mode changes and the animated width.
        val sidebarState = rememberMainWindowSidebarState(
            defaultSidebarWidth = defaultSidebarWidth,
            collapsedSidebarWidth = collapsedSidebarWidth,
            hiddenSidebarWidth = hiddenSidebarWidth,
            statisticsManager = statisticsManager
        )

        // Each toggle-button click is counted in statistics before the sidebar state changes.
        ProvideMainWindowHeader {
            MainWindowHeader(
                screenManager = screenManager,
                onSidebarToggle = {
                    statisticsManager.logger.log(Fus.Counters.UI.mainSidebarToggleButtonClick)
                    sidebarState.onToggle()
                }
            )
        }

        // Lets window-size changes switch the sidebar mode through the same state that the toggle
        // button and dragging use.
        SidebarModeResponsiveEffect(
            responsiveSidebarMode = sidebarState.mode,
            onResponsiveSidebarModeChange = sidebarState.onResponsiveModeChange
        )

        // Two positions are midpoints. firstPosition lies halfway between the collapsed and
        // minimum widths: collapsed 60 and minimum 200 give 130. secondPositionUpperBound lies
        // halfway between hidden (0) and collapsed: 60 gives 30. The maximum width also includes
        // the start padding.
        HorizontalSplitPane(
            modalSidePanelWidth = sidebarState.animatedWidth,
            modifier = modifier,
            bottomBarModifier = Modifier.padding(bottom = MainWindowSidebarPadding.calculateBottomPadding()),
            minSidePanelWidth = minSidebarWidth,
            maxSidePanelWidth = MaxSidebarWidth + sidebarStartPadding,
            startPanelWidth = collapsedSidebarWidth,
            firstPosition = (collapsedSidebarWidth + minSidebarWidth) / 2,
            secondPosition = hiddenSidebarWidth,
            secondPositionUpperBound = (hiddenSidebarWidth + collapsedSidebarWidth) / 2,
            sidePanelVisibility = false,
            sidePanel = { Sidebar(sidebarState.modeSpec, Modifier.clipToBounds().fillMaxSize().padding(MainWindowSidebarPadding)) },
            content = { Page(allowNavigation = screen.allowNavigation, Modifier.padding(MainWindowPagePadding)) },
            onDoubleClick = sidebarState.onDoubleClick,
            onDrag = sidebarState.onDrag,
        )
    }

    /**
     * Draws the sidebar in the mode chosen by the sidebar state, with the list of providers, the
     * self-update view and the main menu.
     */
    @Composable
    private fun Sidebar(modeSpec: SidebarModeSpec, modifier: Modifier = Modifier) {
        // Wrapping each factory call in remember creates the views once per Sidebar composition,
        // not on every recomposition.
        MainWindowSidebar(
            providersListView = remember { providerViewManager.providersListView() },
            selfUpdateViewModel = remember { toolboxAppViewManager.selfUpdateViewModel() },
            mainMenuViewModel = remember { toolboxAppViewManager.mainMenuViewModel() },
            modeSpec = modeSpec,
            modifier = modifier
        )
    }

    /**
     * Shared by both branches of Show, so each screen's content is drawn through the same page
     * frame.
     */
    @Composable
    private fun Page(allowNavigation: Boolean, modifier: Modifier = Modifier) {
        // A settings view model is created on each click with the window scope, only to open the
        // log files.
        MainWindowPage(allowNavigation = allowNavigation, onShowLogFilesClick = {
            toolboxAppViewManager.settingsViewModel(coroutineScope).onShowLogFilesClick()
        }) {
            PageContent(modifier = modifier)
        }
    }

    @Composable
    private fun PageContent(modifier: Modifier = Modifier) {
        val navigator = LocalNavigator.current
        // Holds each screen's saved UI state, so going back to a screen can bring its state back.
        val SaveableStateHolder = rememberSaveableStateHolder()
        val current = navigator.current.collectAsState().value

        // Non-remote screens map to null, so the id only changes when moving to or from a remote
        // environment screen.
        val currentEnvironmentId by navigator.current.mapState{ (it as? Screen.RemoteEnvironmentScreen)?.devEnvironmentId }.collectAsState()
        // Called on every recomposition of this function, with null when no remote environment is
        // open.
        visibilityManager.notifyEnvironmentOpened(currentEnvironmentId)

        // Saveable state is kept per screen, keyed by the screen's restoration key
        SaveableStateHolder.SaveableStateProvider(current.stateRestorationKey) {
            // Created inside the per-screen provider and passed to the gateway screen actions
            // below.
            val computationScope = rememberComputationScope()

            Column(modifier) {
                Column(modifier = Modifier.weight(1f)) {
                    when (val screen = current) {

                        is Screen.Main -> {
                            // The tools provider is looked up once and remembered across
                            // recompositions. The installed tools list is requested again on each
                            // recomposition.
                            AvailableToolsPage(
                                subscription = remember {
                                    // Koin's get throws if no AvailableToolsProvider is defined in
                                    // the root scope.
                                    koin.scopeRegistry.rootScope.get<AvailableToolsProvider>()
                                },
                                installedToolsListView = toolViewManager.toolsList(),
                            )
                        }

                        is Screen.RhizomeBacked -> {
                            // Draws the entity for the id with no arguments. If the helper has
                            // nothing for the id, the navigator goes back.
                            LocalEntityRendererHelper.current.getOrNull(screen.id)
                                ?.render(emptyArray<Any>())
                                ?: navigator.back()
                        }

                        is Screen.EntityScreen -> {
                            render(screen.e)
                        }

                        is Screen.GatewayProvider -> {
                            // The plugin version is collected as state, so a version change
                            // recomposes this branch.
                            val pluginVersion by screen.pluginVersion.collectAsState()
                            providerViewManager.providerStaticData(screen.providerId)?.let { staticData ->
                                key("${screen.providerId}-${pluginVersion}") {
                                    WithLoadingScreen(
                                        loading = { GatewayProviderLoadingPage(name = staticData.name, colors = staticData.backgroundColors) },
                                        block = { screen.gatewayProviderAction(computationScope) }
                                    )
                                }
                            } ?: navigator.back()
                        }

                        is Screen.GatewayEnvironment -> {
                            // No orElse is given, so a screen without an environment id draws
                            // nothing in this branch.
                            screen.withEnvironmentManagerOrElse { envId, devEnvManager ->
                                CompositionLocalProvider(LocalRemoteEnvironmentId provides envId) {
                                    // Both the running provider and its static data are needed. If
                                    // either is missing, the screen is left.
                                    val provider = environmentManager.findProvider(envId.providerId)
                                    val staticData = providerViewManager.providerStaticData(envId.providerId)

                                    if (provider != null && staticData != null) {
                                        WithLoadingScreen(
                                            loading = { GatewayEnvironmentLoadingPage(name = staticData.name, colors = staticData.backgroundColors) },
                                            block = { screen.environmentAction(provider, envId, navigator, computationScope, devEnvManager) }
                                        )
                                    } else {
                                        navigator.back()
                                    }
                                }
                            }
                        }

                        is Screen.GatewayUiPage -> {
                            providerViewManager.providerStaticData(screen.providerId)?.let { staticData ->
                                WithLoadingScreen(
                                    loading = { GatewayEnvironmentLoadingPage(name = staticData.name, colors = staticData.backgroundColors) },
                                    block = { screen.gatewayUiPageAction(computationScope) }
                                )
                            } ?: navigator.back()
                        }

                        is Screen.GatewayErrorMoreInfo -> {
                            // The name comes from the provider's static data, but the colors come
                            // from the screen itself.
                            providerViewManager.providerStaticData(screen.providerId)?.let {
                                GatewayErrorMoreInfoView(name = it.name, colors = screen.backgroundColors, error = screen.error, restartAction = screen.restartAction)
                            } ?: navigator.back()
                        }

                        is Screen.Subscription -> {
                            // An unknown subscription id leaves the screen, because there is no
                            // view model to draw.
                            toolViewManager.getAvailableSubscriptionViewModel(screen.subscriptionId)
                                ?.let { subscriptionViewModel -> Subscription(subscriptionViewModel) }
                                ?: navigator.back()
                        }

                        else -> {
                            // Any other screen is drawn by the renderer registered for its class.
                            render(current)
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun render(data: Any) {
        // The renderer is looked up by the runtime class of data, so a subclass uses its own
        // renderer rather than its parent's.
        koin.rendererFor(data::class).renderWide(data)
    }
}

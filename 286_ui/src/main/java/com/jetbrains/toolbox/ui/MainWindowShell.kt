/*
 * Builds the main window's Compose UI: a header, a resizable sidebar and a page area whose content
 * depends on the navigator's current screen. Show publishes the shared composition locals, then
 * shows either the split layout wrapped in history navigation or the page alone. Layout turns the
 * sidebar widths into snap thresholds and connects one sidebar state to the header toggle, the
 * responsive effect and the split pane. PageContent matches the screen type to a direct view, a
 * loader behind a loading screen, or a renderer found through Koin, and goes back when a screen's
 * provider data, renderer or view model is missing.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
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
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions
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
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.views.CompactSidebarWidth
import com.jetbrains.toolbox.ui.views.DefaultSidebarWidth
import com.jetbrains.toolbox.ui.views.GatewayErrorMoreInfoView
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentLoadingPage
import com.jetbrains.toolbox.ui.views.GatewayProviderLoadingPage
import com.jetbrains.toolbox.ui.views.HorizontalSplitPane
import com.jetbrains.toolbox.ui.views.MaxSidebarWidth
import com.jetbrains.toolbox.ui.views.MinSidebarWidth
import com.jetbrains.toolbox.ui.views.tools.available.Subscription
import com.jetbrains.toolbox.ui.views.wide.AvailableToolsPage
import com.jetbrains.toolbox.ui.window.rememberMainWindowSidebarState
import com.jetbrains.toolbox.ui.window.withHistoryNavigation
import com.jetbrains.toolbox.ui.window.responsive.SidebarModeResponsiveEffect

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.map

import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.decorations.recomposeHighlighter
import org.koin.core.Koin

/**
 * Holds the managers that the window's composables read directly. Show is the only public entry
 * point, and every private composable below is reached from it, so one instance serves the whole
 * window.
 */
class MainWindowShell(
    private val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManager,
    private val settingsManager: SettingsManager,
    private val statisticsManager: StatisticsManager,
    private val environmentManager: DevEnvironmentManager,
    private val providerViewManager: ProviderViewManager,
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val toolViewManager: ToolViewManager,
    private val toolboxAppViewManager: ToolboxAppViewManager,
    private val projectViewManager: ProjectViewManager,
    private val screenManager: ScreenManager,
    private val visibilityManager: EnvironmentVisibilityManager,
    coroutineScope: CoroutineScope,
    private val koin: Koin,
    private val trayIconManager: TrayIconManager,
) {

    /**
     * Adds a coroutine name to the caller's scope. Work launched here, such as the log-files
     * action and the unavailable-environment snackbar, carries that name, and it is still
     * cancelled when the caller's scope is cancelled.
     */
    private val coroutineScope = coroutineScope + CoroutineName("Main Window UI")

    /**
     * Must run under a provider of LocalMainWindowManager, because a null value throws instead of
     * drawing a fallback.
     */
    @Composable
    fun Show() {
        // Everything below is drawn inside the notification overlay, so notifications appear on
        // top of the page content.
        NotificationOverlayContainer(NotificationsPlacement.OverContent, 6) {
            // main window manager must be initialised at this point
            val mainWindowManager = LocalMainWindowManager.current
                    ?: throw IllegalArgumentException("Required value was null.")

            // The window manager owns the highlight controller; Show only passes it down to the
            // decorations through LocalHighlightController.
            val highlightController = mainWindowManager.highlightController
            // The locals provided here are visible to Layout, Sidebar, Page and every screen
            // renderer. Wide mode is fixed to true for the whole window, so nested views always
            // get their wide variants.
            CompositionLocalProvider(
                LocalWideMode provides true,
                LocalHighlightController provides highlightController,
                LocalProviderViewManager provides providerViewManager,
                LocalToolboxAppViewManager provides toolboxAppViewManager,
                LocalTrayIconManager provides trayIconManager,
            ) {
                val navigator = LocalNavigator.current
                // Collecting the navigator's state makes Show recompose on every navigation, which
                // decides again between the split layout and the bare page.
                val currentScreen by navigator.current.collectAsState()

                // The flag starts as false and stays false until the settings flow emits, so the
                // first frame is never highlighted.
                val highlightRecompositions by settingsManager.settings
                    .map { it.highlightRecompositions }
                    .collectAsState(false)

                // Only the root receives this modifier: the split pane in the navigable case, or
                // the bare page otherwise.
                val modifier = if (highlightRecompositions) Modifier.recomposeHighlighter() else Modifier

                // Screens that disallow navigation get no header toggle, no sidebar and no history
                // navigation. The page gets allowNavigation = false and only the page padding.
                if (currentScreen.allowNavigation) {
                    withHistoryNavigation {
                        Layout(currentScreen, modifier)
                    }
                } else {
                    // Here the highlight modifier and the page padding reach PageContent's outer
                    // Column together. In the split layout the page receives only the padding.
                    Page(false, modifier.padding(MainWindowPagePadding))
                }
            }
        }
    }

    /**
     * Only called when the screen allows navigation, so the page it builds always receives
     * allowNavigation = true.
     */
    @Composable
    private fun Layout(screen: Screen, modifier: Modifier = Modifier) {
        // The start side follows the layout direction, so in a right-to-left layout this is the
        // right-hand padding.
        val startLayoutPadding = MainWindowSidebarPadding.calculateStartPadding(LocalLayoutDirection.current)

        // account for layout side padding in the sidebar widths and thresholds
        val defaultSidebarWidth = DefaultSidebarWidth + startLayoutPadding
        val minThreshold = MinSidebarWidth + startLayoutPadding
        val maxThreshold = MaxSidebarWidth + startLayoutPadding
        val compactSide = CompactSidebarWidth + startLayoutPadding
        // The compact snap point is the midpoint between the minimum width and the compact width.
        // For example, a min threshold of 200 and a compact side of 60 give 130: a drag ending
        // above 130 and below 200 is meant to settle on one of those two widths.
        val compactThreshold = (minThreshold + compactSide).div(2)
        // The hidden width gets no start padding, so a hidden sidebar takes no space at all.
        val hiddenSide = 0.unit
        // The hidden snap point is halfway between the compact width and zero. For example, a
        // compact side of 60 gives 30.
        val hiddenThreshold = (compactSide + hiddenSide).div(2)

        // Width, mode and handlers all come from this single remembered state, so the header
        // toggle, the responsive effect and the split pane all act on the same sidebar.
        val sidebarState = rememberMainWindowSidebarState(
            normalWidth = defaultSidebarWidth,
            compactWidth = compactSide,
            hiddenWidth = hiddenSide,
            statisticsManager = statisticsManager,
        )

        ProvideMainWindowHeader {
            // Each toggle click is logged as a usage counter before the state is toggled; both
            // happen in this one lambda.
            val onSidebarToggle = { statisticsManager.logger.log(Fus.Counters.UI.mainSidebarToggleButtonClick); sidebarState.onToggle()  }
            // The header is placed through ProvideMainWindowHeader, not as a child of the split
            // pane, so it sits outside the sidebar and page area.
            MainWindowHeader(
                screenManager = screenManager,
                onSidebarToggle = onSidebarToggle,
            )
        }

        // The effect gets the current mode and reports window-size-driven changes back through the
        // state's handler, which keeps responsive changes and manual changes in one place.
        SidebarModeResponsiveEffect(
            mode = sidebarState.mode,
            onChange = sidebarState.onResponsiveModeChange,
        )

        // The pane draws the animated width, while drag and double-click events go back to the
        // state, so every width change is animated. The divider is hidden, but its modifier still
        // keeps it clear of the sidebar's bottom padding.
        HorizontalSplitPane(
            sidebarWidth = sidebarState.animatedWidth,
            modifier = modifier,
            dividerModifier = Modifier.padding(bottom = MainWindowSidebarPadding.calculateBottomPadding()),
            collapseThreshold = minThreshold,
            maxSidebarWidth = maxThreshold,
            compactSide = compactSide,
            compactThreshold = compactThreshold,
            hiddenSide = hiddenSide,
            hiddenThreshold = hiddenThreshold,
            showDivider = false,
            first = {
                Sidebar(
                    sidebarState.modeSpec,
                    Modifier
                        .clipToBounds()
                        .fillMaxSize()
                        .padding(MainWindowSidebarPadding),
                )
            },
            second = { Page(screen.allowNavigation, Modifier.padding(MainWindowPagePadding)) },
            onDoubleClick = sidebarState.onDoubleClick,
            onDrag = sidebarState.onDrag,
        )
    }

    /**
     * The sidebar content is clipped so its layout does not spill out while the animated width
     * shrinks toward compact or hidden.
     */
    @Composable
    private fun Sidebar(modeSpec: SidebarModeSpec, modifier: Modifier = Modifier) {
        // Each view model is remembered without keys, so it is created once when Sidebar enters
        // composition and reused across mode and width changes.
        MainWindowSidebar(
            providersList = remember {
                providerViewManager.providersListView()
            },
            selfUpdateViewModel = remember {
                toolboxAppViewManager.selfUpdateViewModel()
            },
            mainMenuViewModel = remember {
                toolboxAppViewManager.mainMenuViewModel()
            },
            modeSpec = modeSpec,
            modifier = modifier,
        )
    }

    /**
     * Wraps the current screen's content in the main window page frame.
     */
    @Composable
    private fun Page(allowNavigation: Boolean, modifier: Modifier = Modifier) {
        // Each logs click builds a settings view model on the shell's scope and calls it right
        // away; no instance is kept between clicks.
        MainWindowPage(
            allowNavigation = allowNavigation,
            onLogsClick = { toolboxAppViewManager.settingsViewModel(coroutineScope).onShowLogFilesClick() },
            content = {
                PageContent(modifier = modifier)
            }
        )
    }

    /**
     * Chooses and draws the body for the navigator's current screen. Several branches call
     * navigator.back() during composition when what they need cannot be found.
     */
    @Composable
    private fun PageContent(
        modifier: Modifier = Modifier
    ) {
        val navigator = LocalNavigator.current
        // Each screen's saved state is stored under its restoration key. Going back to a screen
        // with the same key restores what it saved instead of starting fresh.
        val screenSaveableStateHolder = rememberSaveableStateHolder()

        val currentScreen = navigator.current.collectAsState().value
        // The environment id is null for any screen that is not a remote environment screen.
        val currentDevEnvId = navigator.current.mapState { nav -> (nav as? Screen.RemoteEnvironmentScreen)?.devEnvironmentId }.collectAsState().value

        // Runs on every recomposition of PageContent, not only when the id changes, and passes
        // null for screens without an environment.
        visibilityManager.notifyEnvironmentOpened(currentDevEnvId)

        screenSaveableStateHolder.SaveableStateProvider(currentScreen.stateRestorationKey) {

            // Remembered inside the screen's saveable provider, so the loaders of each screen
            // share one computation scope that is tied to that screen's composition.
            val computationScope = rememberComputationScope()
                Column(modifier = modifier) {
                    // The inner Column takes all remaining height of the outer one, so screen
                    // content fills the page below any padding.
                    Column(Modifier.weight(1f)) {
                        when (val screen = currentScreen) {
                            is Screen.Main -> {
                                // The tools provider is fetched from Koin's root scope only once
                                // and then reused across recompositions.
                                val provider =
                                    remember { koin.scopeRegistry.rootScope.get<AvailableToolsProvider>() }
                                AvailableToolsPage(provider, toolViewManager.toolsList())
                            }

                            is Screen.RhizomeBacked -> {
                                // An id with no registered renderer makes the navigator go back,
                                // so such a screen is never drawn.
                                val renderer = LocalEntityRendererHelper.current.getOrNull(screen.id)
                                if (renderer == null) {
                                    navigator.back()
                                } else {
                                    renderer.render(emptyArray())
                                }
                            }

                            is Screen.EntityScreen -> {
                                // Renders the screen's entity rather than the screen itself, using
                                // the renderer found for the entity's class.
                                render(screen.e)
                            }

                            is Screen.GatewayProvider -> {
                                // Collected so that a plugin version change recomposes this branch
                                // and updates the key below.
                                val version by screen.pluginVersion.collectAsState()

                                val staticData = providerViewManager.providerStaticData(screen.providerId)
                                if (staticData == null) {
                                    navigator.back()
                                } else {
                                    // A new provider id or plugin version, for example going from
                                    // version 1 to version 2 of the same provider, gives a new
                                    // key. Compose then drops the old loader and its loading state
                                    // and loads again from scratch.
                                    key(
                                        "${screen.providerId}-${version}"
                                    ) {
                                        WithLoadingScreen(
                                            loadingScreen = {
                                                GatewayProviderLoadingPage(
                                                    providerName = staticData.name,
                                                    backgroundColors = staticData.backgroundColors,
                                                )
                                            },
                                            workerScreen = {
                                                GatewayProviderLoader(
                                                    mainWindowShell = this@MainWindowShell,
                                                    screen = screen,
                                                    coroutineScope = computationScope,
                                                ).load()
                                            },
                                        )
                                    }
                                }
                            }

                            is Screen.GatewayEnvironment -> {
                                // No orElse is passed, so a screen without an environment id shows
                                // nothing. A missing environment manager triggers the snackbar and
                                // going back inside the helper.
                                screen.withEnvironmentManagerOrElse(
                                    block = { devEnvironmentId, environmentViewManager ->
                                        CompositionLocalProvider(
                                            LocalRemoteEnvironmentId provides devEnvironmentId
                                        ) {
                                            // findProvider comes from
                                            // DevEnvironmentManagerExtensions and is only in scope
                                            // inside this with block.
                                            val provider = with(DevEnvironmentManagerExtensions) {
                                                environmentManager.findProvider(devEnvironmentId.providerId)
                                            }
                                            val providerStaticData = providerViewManager.providerStaticData(devEnvironmentId.providerId)
                                            // Both the live provider and its static data are
                                            // required; if either is missing the navigator goes
                                            // back.
                                            if (provider == null || providerStaticData == null) {
                                                navigator.back()
                                            } else {
                                                // The loading page uses the provider's name and
                                                // colours while the EnvironmentLoader does its work
                                                // on the computation scope.
                                                WithLoadingScreen(
                                                    loadingScreen = {
                                                        GatewayEnvironmentLoadingPage(
                                                            providerName = providerStaticData.name,
                                                            backgroundColors = providerStaticData.backgroundColors,
                                                        )
                                                    },
                                                    workerScreen = {
                                                        EnvironmentLoader(
                                                            provider = provider,
                                                            devEnvironmentId = devEnvironmentId,
                                                            environmentViewManager = environmentViewManager,
                                                            coroutineScope = computationScope,
                                                            navigator = navigator,
                                                            screen = currentScreen,
                                                            mainWindowShell = this@MainWindowShell
                                                        ).load()
                                                    },
                                                )
                                            }
                                        }
                                    })
                            }

                            is Screen.GatewayUiPage -> {
                                // UI pages need only the provider's static data, since their
                                // loader reads everything else from the screen.
                                val providerStaticData = providerViewManager.providerStaticData(screen.providerId)
                                if (providerStaticData == null) {
                                    navigator.back()
                                } else {
                                    WithLoadingScreen(
                                        loadingScreen = {
                                            GatewayEnvironmentLoadingPage(
                                                providerName = providerStaticData.name,
                                                backgroundColors = providerStaticData.backgroundColors,
                                            )
                                        },
                                        workerScreen = {
                                            UiPageLoader(
                                                mainWindowShell = this@MainWindowShell,
                                                screen = screen,
                                                coroutineScope = computationScope
                                            ).load()
                                        },
                                    )
                                }
                            }

                            is Screen.GatewayErrorMoreInfo -> {
                                // The provider name comes from static data, but the background
                                // colours come from the screen itself.
                                val providerStaticData = providerViewManager.providerStaticData(screen.providerId)
                                if (providerStaticData == null) {
                                    navigator.back()
                                } else {
                                    GatewayErrorMoreInfoView(
                                        providerName = providerStaticData.name,
                                        backgroundColors = screen.backgroundColors,
                                        error = screen.error,
                                        restartAction = screen.restartAction,
                                    )
                                }
                            }

                            is Screen.Subscription -> {
                                // An unknown subscription id has no view model, and the navigator
                                // goes back instead of showing an empty page.
                                val viewModel =
                                    toolViewManager.getAvailableSubscriptionViewModel(screen.subscriptionId)
                                if (viewModel == null) {
                                    navigator.back()
                                } else {
                                    Subscription(viewModel = viewModel)
                                }
                            }

                            else -> {
                                // Every other screen type is drawn by the renderer that Koin
                                // provides for its runtime class.
                                render(screen)
                            }
                        }
                    }
                }
        }
    }

    /**
     * Runs block with the environment id and a newly created view manager. A null id skips
     * straight to orElse. A manager that cannot be created shows a not-available snackbar, goes
     * back and also ends in orElse, so without orElse the result is null.
     */
    @Composable
    private fun <T> Screen.RemoteEnvironmentScreen.withEnvironmentManagerOrElse(
        block: @Composable ((
            devenvId: DevEnvironmentId,
            environmentViewManager: EnvironmentViewManager
        ) -> T),
        orElse: (@Composable () -> T)? = null
    ): T? {
        val devEnvId = devEnvironmentId
        val result = if (devEnvId != null) {
            val devEnv = devEnvId
            val envManager =
                environmentViewManagerFactory.create(devEnv)
            if (envManager == null) {
                // Keyed on the screen, so the suspend lambda is rebuilt only when a different
                // screen reaches this branch.
                val showNoLongerAvailable = remember(this) {
                    suspend {

                        snackbarManager.showSnackbar(
                            snackbarManager.environmentNotAvailable(devEnvironmentId.toString()),
                        )
                    }
                }

                // Runs once for each screen value. The snackbar is launched in the shell's scope
                // rather than the effect's, so it is not cancelled when this branch leaves
                // composition after going back.
                LaunchedEffect(this) {
                    coroutineScope.launch {
                        showNoLongerAvailable()
                    }
                }
                val navigator = LocalNavigator.current
                // Goes back during composition, just like the other branches when something is
                // missing.
                navigator.back()
                null
            } else {
                // A null value returned by block also ends in orElse, as the fallback below shows.
                block(devEnv, envManager)
            }
        } else null
        // a missing environment id or a null result from the block falls back to orElse
        return result ?: orElse?.invoke()
    }


    /**
     * Looks up the renderer by the runtime class of data, so two values of the same class always
     * share one renderer.
     */
    @Composable
    private fun render(data: Any): Unit {
        koin.rendererFor(data::class)
            .renderWide(data)
    }

}

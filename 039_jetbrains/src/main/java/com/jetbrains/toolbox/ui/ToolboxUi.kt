/*
 * Builds the Compose UI for the toolbox main window and its tray widget from injected managers.
 * The two entry composables install a highlight controller and hand off to MainContent.
 * MainContent follows the navigator's current screen, lays it out in named slots, registers
 * keyboard actions, and on first entry may redirect to the sidebar. In wide mode the body becomes
 * a split pane whose sidebar mode and width are read from and written back to a database entity.
 * mainScreenBody picks a view for each Screen subtype: screens tied to a remote environment
 * resolve an EnvironmentViewManager, collect a ModelState flow and show loading, content, or
 * navigate back.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.services.TrayIconManager
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.ui.components.gateway.DialogHost
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.window.withHistoryNavigation
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.decorations.HighlightControllerImpl
import org.jetbrains.crystal.decorations.HighlightControllerInstance
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.hotkeys.LocalKeyEventHandler
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import com.jetbrains.toolbox.ui.mainwindow.SidebarModeSpec
import com.jetbrains.toolbox.ui.window.WideModeSidebar
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.rhizome.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.views.HorizontalSplitPane
import com.jetbrains.toolbox.ui.views.CompactSidebarWidth
import com.jetbrains.toolbox.ui.views.DefaultSidebarWidth
import com.jetbrains.toolbox.ui.views.HiddenSidebarWidth
import com.jetbrains.toolbox.ui.views.sidebarAnimationSpec
import com.jetbrains.toolbox.ui.window.responsive.SidebarModeResponsiveEffect
import com.jetbrains.toolbox.ProviderStaticData
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findProvider
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentLoadingPage
import com.jetbrains.toolbox.ui.views.tools.available.Overview
import com.jetbrains.toolbox.ui.views.tools.installed.InstalledToolMeta
import com.jetbrains.toolbox.ui.views.tools.installed.OtherVersions
import com.jetbrains.toolbox.ui.views.tools.installed.WhatsNew
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolUiState
import org.jetbrains.crystal.hotkeys.KeyEventHandler
import org.jetbrains.crystal.hotkeys.Shortcut
import androidx.compose.runtime.NonRestartableComposable
import com.jetbrains.toolbox.EnvironmentViewManager.ModelState
import com.jetbrains.toolbox.ui.views.KitchenSink
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.ui.views.GatewayProviderLoadingPage
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.views.EndUserAgreement
import com.jetbrains.toolbox.ui.views.FrontendToolCleanup
import com.jetbrains.toolbox.ui.views.GatewayAboutPluginView
import com.jetbrains.toolbox.ui.views.GatewayErrorMoreInfoView
import com.jetbrains.toolbox.ui.views.GatewayPluginsView
import com.jetbrains.toolbox.ui.views.JoinEnterpriseScreen
import com.jetbrains.toolbox.ui.views.LeftoverIDEDirectories
import com.jetbrains.toolbox.ui.views.LicenseAgreement
import com.jetbrains.toolbox.ui.views.LoadingContentsView
import com.jetbrains.toolbox.ui.views.MainFooter
import com.jetbrains.toolbox.ui.views.ModalAction
import com.jetbrains.toolbox.ui.views.ProposeInstall
import com.jetbrains.toolbox.ui.views.Recents
import com.jetbrains.toolbox.ui.views.ServiceOverview
import com.jetbrains.toolbox.ui.views.ThirdParty
import com.jetbrains.toolbox.ui.views.UnhandledError
import com.jetbrains.toolbox.ui.views.WhatsNewInCurrentApp
import com.jetbrains.toolbox.ui.views.WhatsNewInLatestApp
import com.jetbrains.toolbox.ui.views.WidgetMain
import com.jetbrains.toolbox.ui.views.ide.Welcome
import com.jetbrains.toolbox.ui.views.onboarding.OnboardingScreen
import com.jetbrains.toolbox.ui.views.settings.Settings
import com.jetbrains.toolbox.ui.views.settings.TestWhatsNew
import com.jetbrains.toolbox.ui.views.tools.available.Subscription
import com.jetbrains.toolbox.ui.views.wide.WideWindowToolsList
import com.jetbrains.toolbox.viewmodel.EndUserAgreementViewModel
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.plus
import org.jetbrains.crystal.decorations.HighlightController
import org.jetbrains.crystal.decorations.recomposeHighlighter

// Sets up the UI from its injected services and holds a composable helper that
// resolves an environment view, or shows a fallback when none exists.
@Suppress("MemberVisibilityCanBePrivate")
class ToolboxUi(
    internal val applicationsRefresher: ApplicationsRefresher,
    private val osIntegrationManager: OSIntegrationManager,
    private val urlHandler: UrlHandler,
    private val snackbarManager: SnackbarManager,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val statisticsManager: StatisticsManager,
    private val uiGlobalStateManager: UIGlobalState,
    private val environmentManager: DevEnvironmentManager,
    private val windowManager: WindowManager,
    private val pluginViewManager: PluginViewManager,
    internal val providerViewManager: ProviderViewManager,
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val toolViewManager: ToolViewManager,
    internal val toolboxAppViewManager: ToolboxAppViewManager,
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
     * Adding a CoroutineName to the injected scope keeps that scope's job and dispatcher.
     * Coroutines launched here are not tied to any composition, so they keep running after the
     * composable that started them leaves the screen, unlike rememberCoroutineScope scopes.
     */
    private val coroutineScope = coroutineScope + CoroutineName("Toolbox UI")

    /**
     * Must be composable because it uses remember and reads LocalNavigator.current.
     */
    @Composable
    private fun <T> Screen.RemoteEnvironmentScreen.withEnvironmentManagerOrElse(
        block: @Composable (DevEnvironmentId, EnvironmentViewManager) -> T,
        orElse: (@Composable () -> T)? = null
    ): T? {
        // The elvis applies to the whole let result, not only to a null id. orElse runs when
        // devEnvironmentId is null, and also when the manager is missing or block itself returns
        // null. For example, a missing manager navigates back and then still evaluates orElse.
        return devEnvironmentId?.let {
            // The factory is called on every composition that reaches this line, and its result is
            // not remembered here. Whether create caches managers per id decides how costly a
            // recomposition is.
            val environmentViewManager = environmentViewManagerFactory.create(it)
            if (environmentViewManager == null) {
                val screen = this
                // Keyed on this ToolboxUi and the screen, so the suspend lambda is rebuilt only
                // when either changes. The snackbar text comes from devEnvironmentId.toString(),
                // which renders "null" if the id is absent.
                val onNoEnvigoriment = remember(this@ToolboxUi, screen) {
                    suspend {
                        snackbarManager.showSnackbar(snackbarManager.environmentNotAvailable(screen.devEnvironmentId.toString()))
                    }
                }
                // This launch sits in the composition body, so every composition pass that lands
                // in this branch starts one more snackbar coroutine in the class-level scope.
                coroutineScope.launch {
                    onNoEnvigoriment()
                }
                // LocalNavigator must be read during composition, which is one of the reasons this
                // helper is itself composable.
                val navigator = LocalNavigator.current
                navigator.back()
                // Returning null from the let lets the elvis below fall through to orElse, which
                // the call sites in mainScreenBody make return null as well.
                null
            } else {
                block(it, environmentViewManager)
            }
        } ?: if (orElse != null) orElse() else null
    }



    /**
     * rememberSaveable keeps the same widget-scoped highlight controller across recompositions and
     * saved-state restoration. A null screen renders nothing inside the provider. LocalWideMode is
     * not set here, so MainContent sees whatever value an ancestor or the default provides.
     */
    @Composable
    fun TrayWidgetContent(screen: Screen?) {
        CompositionLocalProvider(
            LocalHighlightController provides rememberSaveable { HighlightControllerImpl(HighlightControllerInstance.Widget) }
        ) {
            screen?.let { MainContent(it) }
        }
    }

    /**
     * Marks everything below as wide mode. Together with the MainWindow highlight controller, this
     * is the only difference from the tray widget path before MainContent runs.
     */
    @Composable
    fun FullWindowContent(screen: Screen) {
        CompositionLocalProvider(
            LocalWideMode provides true,
            LocalHighlightController provides rememberSaveable { HighlightControllerImpl(HighlightControllerInstance.MainWindow) }
        ) {
            MainContent(screen)
        }
    }

    /**
     * initialScreen is used only as the key of the redirect effect below. The screen actually
     * drawn always comes from the navigator's current flow.
     */
    @Composable
    private fun MainContent(initialScreen: Screen) {
        val wideMode = LocalWideMode.current
        val navigator = LocalNavigator.current
        // The navigator's current flow can hold null, and the null case is rendered as a lone
        // previous button instead of a layout.
        val screen by navigator.current.collectAsState()
        // The remembered mapState builds its derived flow once. Only debugMode and logLevel are
        // copied into PartialInternalSettings, so other settings changes still emit but carry the
        // same two fields.
        val internalSettings by remember {
            settingsManager.settings.mapState { settings ->
                PartialInternalSettings(debugMode = settings.debugMode, logLevel = settings.logLevel)
            }
        }.collectAsState()

        // Each click on show-log-files asks for a settings view model bound to the class scope and
        // calls its handler. No view model is kept between clicks here.
        DialogHost(onShowLogFiles = {
            toolboxAppViewManager.settingsViewModel(coroutineScope).onShowLogFilesClick()
        })

        // Inside withHistoryNavigation the navigator is read again and shadows the outer one. The
        // previous button and the settings handler therefore use the navigator current within this
        // wrapper.
        withHistoryNavigation {
            val navigator = LocalNavigator.current
            // Null means the navigator has no current screen, and only a previous button is shown,
            // sized for the wide or narrow mode.
            if (screen == null) {
                PreviousButton(navigator = navigator, wideMode)
            } else {
                // The !! is needed because screen is a delegated property, which Kotlin cannot
                // smart-cast after the null check above. The copy also gives every slot lambda the
                // same instance.
                val currentScreen = screen!!
                // Each slot delegates to an extension on the current screen, so every Screen
                // subtype decides its own corner, bars, side slots, logs bar and banner.
                Layout(
                    local = {
                        CompositionLocalProvider(
                            SettingsButtonHandler.provides {
                                // Settings navigation is launched in the class scope with
                                // HistoryStrategy.IGNORE. These are the same options used by the
                                // Show Settings action and the sidebar redirect.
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
                            // Only the top-left corner sees the SettingsButtonHandler provided
                            // above; the other slots are composed outside that provider.
                            currentScreen.TopLeftCorner()
                        }
                    },
                    topBar = { currentScreen.TopBar() },
                    leftSlot = { currentScreen.LeftSlot() },
                    rightSlot = { currentScreen.RightSlot() },
                    logsBar = { currentScreen.LogsBar() },
                    banner = { currentScreen.Banner() },
                ) {
                    // The body slot renders the screen's current page, so switching pages within
                    // one screen does not change the surrounding slots.
                    val currentPage = currentScreen.currentPage

                    currentPage.Content()
                }
            }
        }

        // Keyed on initialScreen, so the check runs once per distinct initial screen and again
        // only if that argument changes. A screen with subscreens is replaced by Sidebar without
        // adding a history entry.
        LaunchedEffect(initialScreen) {
            if (initialScreen.hasSubscreens()) navigator.navigateTo(
                Screen.Sidebar(),
                Navigator.NavigationOptions(
                    historyStrategy = Navigator.NavigationOptions.HistoryStrategy.IGNORE
                ),
            )
        }

        // This receives the latest settings on every recomposition. RegisterActions, however,
        // registers inside a LaunchedEffect(Unit), which only sees the value from its first run.
        RegisterActions(partialInternalSettings = internalSettings)
    }

    @Composable
    private fun RegisterActions(partialInternalSettings: PartialInternalSettings?) {
        // The window id is used as the focus owner, so each registered action applies only while
        // this window holds focus.
        val window = LocalWindowDescriptor.current
        val navigator = LocalNavigator.current
        val keyEventHandler = LocalKeyEventHandler.current
        val wideMode = LocalWideMode.current

        // Keyed on Unit, the registration runs once per entry into composition. The lambdas
        // capture the navigator, wideMode and settings from that first pass.
        LaunchedEffect(Unit) {
            keyEventHandler.run {
                // The effect builds a list holding both registerAction results and a lambda that,
                // when invoked, calls unregisterAction with the settings object if it is non-null.
                listOf(
                    registerAction(
                        group = "Tree",
                        action = "Back",
                        focusOwner = window.windowId
                    ) {
                        // Back only navigates when a current screen exists and reports no
                        // subscreens. With no current screen, null == false is false, so nothing
                        // happens. A sidebar-style screen with subscreens also ignores the key.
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
                        // The shortcut handler runs outside a coroutine, so it launches the
                        // suspend navigateTo in the class scope.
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

    // Left pane of the split view: the providers list together with the self-update state.
    @Composable
    private fun BoxScope.sidebarPane(
        paddingValues: PaddingValues,
        sidebarMode: MutableState<SidebarMode>,
        animateSidebarWidth: MutableState<Boolean>,
    ) {
        // The pane's contents are stacked from the top-left in a Column placed inside the split
        // pane's BoxScope.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Remembered without keys, so the providers list view is created once per time this
            // pane enters composition and then reused.
            val providersState = remember {
                providerViewManager.providersListView()
            }

            // Also created once per entry. The sidebar's self-update section keeps one view model
            // across recompositions.
            val selfUpdate = remember {
                toolboxAppViewManager.selfUpdateViewModel()
            }

            // Reading sidebarMode.value and animateSidebarWidth.value here subscribes this pane to
            // both states. A mode change or an animation-flag change recomposes the sidebar with a
            // fresh SidebarModeSpec.
            WideModeSidebar(
                providersState,
                selfUpdate,
                SidebarModeSpec(sidebarMode.value, animateSidebarWidth.value),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
            )
        }
    }

    @Composable
    private fun BoxScope.mainPane() {
        // Delegates to MainScreenBody with no extra locals or layout.
        MainScreenBody()
    }

    // Provides the navigator and the default indication to the main content.
    @Composable
    private fun mainContentLocals(navigator: Navigator, toggleSidebarStateAnimated: () -> Unit) {
        // The navigator and the default indication are provided around the body, so clickable
        // elements below use this indication unless they override it.
        CompositionLocalProvider(
            LocalNavigator provides navigator,
            LocalIndication provides rememberDefaultIndication(0.5.unit),
        ) {
            mainContentBody(toggleSidebarStateAnimated)
        }
    }


    @Composable
    private fun mainContentBody(
        wideMode: Boolean,
        currentScreen: State<Screen>,
    ) {
        // The split layout needs both a wide window and a screen that allows navigation. Any other
        // combination falls through to the plain body with no sidebar.
        if (currentScreen.value.allowNavigation && wideMode) {
            val headerContentManager = LocalWindowHeaderContentManager.current
            val navigator = LocalNavigator.current
            val windowDescriptor = LocalWindowDescriptor.current
            // With no entity, the mode falls back to SidebarMode.default and the width falls back
            // below.
            val mainSidebarState = MainSidebarStateEntity.singleOrNull()

            val sidebarMode = mainSidebarState?.mode ?: SidebarMode.default

            //Store separate copy of mode
            val sidebarModeCopy = remember(sidebarMode) {
                mutableStateOf(sidebarMode)
            }

            // The width follows the local copy, not the stored mode. A responsive switch to
            // Compact shrinks the sidebar before the database is updated.
            val sidebarWidth = when (sidebarModeCopy.value) {
                // Reads the entity again instead of reusing mainSidebarState, and falls back to
                // DefaultSidebarWidth when there is no entity or it has no width.
                SidebarMode.Full -> MainSidebarStateEntity.singleOrNull()?.width ?: DefaultSidebarWidth
                // Compact and Hidden use fixed widths; only Full reads a width stored in the
                // entity.
                SidebarMode.Compact -> CompactSidebarWidth
                SidebarMode.Hidden -> HiddenSidebarWidth
            }

            //Boolean variable is used to indicate whether to use the slower sidebar animation or the default snap animation
            val animateSidebarWidth = remember {
                mutableStateOf(false)
            }

            // The spec is chosen on every recomposition. When isSidebarAnimating reports false,
            // snap makes the width jump straight to the target.
            val animationSpec: AnimationSpec<Dp> = if (isSidebarAnimating(animateSidebarWidth)) sidebarAnimationSpec() else snap()

            // Remembered once so animateDpAsState gets the same finish listener on every
            // recomposition. The listener receives the width the animation settled on.
            val finishAnimation = remember {
                { width: Dp -> sidebarWidthChanged(animateSidebarWidth, width) }
            }

            // This animates toward sidebarWidth with the current spec. Under snap the returned
            // state jumps to the target in a single frame.
            val maybeAnimatedSidebarWidth =
                animateDpAsState(sidebarWidth, animationSpec = animationSpec, finishedListener = finishAnimation)

            // changeDatabase turns the ChangeScope lambda into a plain () -> Unit. The lambda is
            // keyed on the window descriptor, so the edit targets the window this body belongs to.
            val toggleSidebarState: () -> Unit =
                changeDatabase(remember(windowDescriptor) {
                    { changeScope: ChangeScope ->
                        sidebarWidthEdit(
                            windowDescriptor,
                            changeScope
                        )
                    }
                })

            // Keyed on toggleSidebarState, so a new database toggle produces a new animated
            // wrapper. The same wrapper is shared by the header and the double-click handler.
            val toggleSidebarStateAnimated: () -> Unit =
                remember(toggleSidebarState) {
                    {
                        toggleSidebarWidthState(toggleSidebarState, animateSidebarWidth)
                    }
                }

            // The header content is replaced on every recomposition of this branch, giving the
            // header the current navigator and animated toggle.
            headerContentManager.updateContent {
                headerContent(navigator, toggleSidebarStateAnimated)
            }

            Row(
                verticalAlignment = Alignment.Top
            ) {
                // Both setters are built from lambdas remembered without keys. changeDatabase
                // receives the same function instances on every recomposition.
                val setSidebarWidth = changeDatabase(remember { { changeScope: ChangeScope, value: Dp -> setSidebarWidthChange(changeScope, value) } })
                val setSidebarMode = changeDatabase(remember { { changeScope: ChangeScope, value: SidebarMode -> setSidebarModeChange(changeScope, value) } })

                // Keyed on the mode copy and the mode setter, so the callback is rebuilt only when
                // one of them changes. It also has access to the animation flag.
                val sidebarModeResponsive = remember(sidebarModeCopy, setSidebarMode) {
                    { windowSidebarMode: SidebarMode -> sidebarModeResponse(setSidebarMode, sidebarModeCopy, animateSidebarWidth, windowSidebarMode) }
                }
                // The effect is given the local copy's current mode and calls the callback when
                // the window calls for a different mode.
                SidebarModeResponsiveEffect(windowSidebarMode = sidebarModeCopy.value, sidebarModeResponsive = sidebarModeResponsive)

                // The arguments are start, top, end and bottom: one unit on the start and bottom
                // edges, none on top or end. The split pane uses only the bottom value; the full
                // padding goes to the start pane.
                val sidebarPadding = PaddingValues(1.unit, 0.unit, 0.unit, 1.unit)

                // The animated width drives the pane. A mode toggle or drag end writes to the
                // database, which then flows back through the mode and width computed above.
                HorizontalSplitPane(
                    sidebarWidth = animatedSidebarWidth(maybeAnimatedSidebarWidth),
                    sidebarModifier = Modifier.padding(bottom = sidebarPadding.calculateBottomPadding()),
                    start = {
                        sidebarStartPane(sidebarPadding, sidebarModeCopy, animateSidebarWidth)
                    },
                    end = {
                        sidebarEndPane()
                    },
                    onDoubleClick = remember(this@ToolboxUi, toggleSidebarStateAnimated) {
                        {
                            // The double click is counted before the toggle, so the counter
                            // records the gesture even if the toggle changes nothing.
                            statisticsManager.logger.log(Fus.Counters.UI.mainSidebarDoubleClick)
                            toggleSidebarStateAnimated()
                        }
                    },
                    onEndDragged = remember(this@ToolboxUi, sidebarModeCopy, setSidebarMode, setSidebarWidth) {
                        { value: Dp -> sidebarWidthDragEnd(setSidebarMode, setSidebarWidth, sidebarModeCopy, value) }
                    }
                )
                // Keyed on Unit, this logs once when the split pane first appears. It uses the
                // width and mode copy from that first composition; later toggles are not logged
                // from here.
                LaunchedEffect(Unit) {
                    mainContentSidebarEffect(sidebarWidth, sidebarModeCopy)
                }
            }

        } else {
            mainScreenBody()
        }
    }

    /**
     * Logs exactly one open or closed counter based on the mode and width. In Hidden mode, a width
     * above 0.dp counts as opened and 0.dp as closed. Compact always counts as closed and Full
     * always as opened.
     */
    private fun mainContentSidebarEffect(
        sidebarWidth: Dp,
        sidebarModeCopy: MutableState<SidebarMode>,
    ) {
        when (sidebarModeCopy.value) {
            SidebarMode.Hidden -> if (sidebarWidth > 0.dp) {
                statisticsManager.logger.log(Fus.Counters.UI.mainSidebarOpened)
            } else {
                statisticsManager.logger.log(Fus.Counters.UI.mainSidebarClosed)
            }

            SidebarMode.Compact -> statisticsManager.logger.log(Fus.Counters.UI.mainSidebarClosed)
            SidebarMode.Full -> statisticsManager.logger.log(Fus.Counters.UI.mainSidebarOpened)
        }
    }



    @Composable
    private fun mainContentUpdate(initialScreen: Screen) {
        // Thin composable wrapper that forwards to MainContent with the same initial screen.
        MainContent(initialScreen)
    }

    /**
     * Wraps the hotkey, the preview flag and the action in a Shortcut and adds it to the handler.
     * onPreviewEvent defaults to false.
     */
    private fun addShortcut(
        keyEventHandler: KeyEventHandler,
        hotkey: Hotkey,
        onPreviewEvent: Boolean = false,
        action: () -> Boolean,
    ) {
        // The action returns a Boolean, which the Shortcut receives unchanged.
        keyEventHandler.addShortcut(Shortcut(hotkey, onPreviewEvent, action))
    }

    @Composable
    private fun registerActionsUpdate(partialInternalSettings: PartialInternalSettings) {
        // Forwards to RegisterActions. Because registration happens in a Unit-keyed effect,
        // calling this again with different settings does not re-register.
        RegisterActions(partialInternalSettings)
    }

    /**
     * A safe cast, so any screen that is not a RemoteEnvironmentScreen yields null instead of
     * throwing.
     */
    private fun screenDevEnvironmentId(it: Screen) = (it as? Screen.RemoteEnvironmentScreen)?.devEnvironmentId

    /**
     * Changes the navigator's tab directly; no navigation options or history strategy are passed.
     */
    private fun navigateToTab(navigator: Navigator, tab: Tab) = navigator.changeTab(tab)

    @Composable
    private fun installedToolMetaContent(it: InstalledToolMetaViewModel) = InstalledToolMeta(it)

    /**
     * The hard cast requires currentScreen to be a NewAvailableTool; any other screen throws
     * ClassCastException. The selected tab comes from that screen's observable.
     */
    @Composable
    private fun availableOverviewContent(it: AvailableToolMetaViewModel, currentScreen: Screen) =
        Overview(it, (currentScreen as Screen.NewAvailableTool).observableSelectedTab)

    @Composable
    private fun otherVersionsContent(it: ToolVersionsViewModel) = OtherVersions(it)

    @Composable
    private fun whatsNewInstalledContent(it: WhatsNewInInstalledToolViewModel) = WhatsNew(it)

    /**
     * Returns the state's current value at the moment of the call.
     */
    private fun whatsNewState(viewState: State<WhatsNewInAvailableToolUiState>) = viewState.value

    /**
     * The fully qualified name selects the available-tool WhatsNew, not the installed-tool
     * WhatsNew imported at the top.
     */
    @Composable
    private fun whatsNewAvailableContent(it: WhatsNewInAvailableToolViewModel) =
        com.jetbrains.toolbox.ui.views.tools.available.WhatsNew(it)

    @Composable
    private fun providerLoadingContent(providerStaticData: ProviderStaticData) {
        // The loading page shows the provider's name over its background colors.
        GatewayEnvironmentLoadingPage(providerStaticData.name, providerStaticData.backgroundColors)
    }

    @Composable
    private fun environmentLoadingContent(
        id: DevEnvironmentId,
        navigator: Navigator,
        computationScope: CoroutineScope,
        manager: EnvironmentViewManager,
        currentScreen: Screen,
    ) {
        // Both the provider and its static data are looked up by the id's provider id. Either one
        // missing sends the user back instead of showing a loading page.
        val provider = environmentManager.findProvider(id.providerId)
        val providerStaticData = providerViewManager.providerStaticData(id.providerId)
        if (provider != null && providerStaticData != null) {
            // The first lambda draws the provider-branded page while the remembered loading action
            // runs. The action is rebuilt only when one of the seven keys changes.
            WithLoadingScreen({
                providerLoadingContent(providerStaticData = providerStaticData)
            }, remember(this, computationScope, id, manager, currentScreen, provider, navigator) {
                loadingAction(provider, id, navigator, computationScope, manager, currentScreen)
            })
        } else {
            // provider or its static data is unavailable, go back
            navigator.back()
        }
    }

    @Composable
    private fun installedToolsFlow(
        currentScreen: Screen,
        computationScope: CoroutineScope,
        unused: DevEnvironmentId,
        manager: EnvironmentViewManager,
    ) = remember {
        manager.getInstalledToolsMetaView(
            (currentScreen as Screen.InstalledToolMeta).data,
            computationScope
        )
    }

    @Composable
    private fun installedToolMetaFlow(currentScreen: Screen) = remember {
        // A locally available model is wrapped as an immediate Success. Callers that handle
        // ModelState never see Loading or Error for it.
        SingleStateFlow<EnvironmentViewManager.ModelState<InstalledToolMetaViewModel>>(
            EnvironmentViewManager.ModelState.Success(
                toolViewManager.installedToolMeta(
                    (currentScreen as Screen.InstalledToolMeta).data.channelId
                )
            )
        )
    }


    // Composable helpers that create the state flows and views shown for the main screen's navigation entries.
    private lateinit var currentScreen: MutableStateFlow<Screen>

    private var isMainWindow: Boolean = true
    /**
     * Remembered without keys, so a later screen with a different tool keeps the first flow. The
     * cast requires a NewAvailableTool screen.
     */
    @NonRestartableComposable
    @Composable
    private fun availableToolMetaView(
        argswrapper: Screen,
        context: CoroutineScope,
        id: DevEnvironmentId,
        manager: EnvironmentViewManager,
    ): StateFlow<ModelState<AvailableToolMetaViewModel>> = remember {
        val screen = argswrapper as Screen.NewAvailableTool
        manager.getAvailableToolMetaView(screen.toolId, screen.toolName, context)
    }
    @NonRestartableComposable
    @Composable
    private fun availableToolMeta(
        argswrapper: Screen,
    ): StateFlow<ModelState<AvailableToolMetaViewModel>> {
        // The cast happens before remember, so it is checked on every recomposition, not only on
        // first use.
        val screen = argswrapper as Screen.NewAvailableTool
        // Keyed on tool id and name, so navigating to another tool builds a new flow while
        // recompositions for the same tool reuse it.
        return remember(screen.toolId, screen.toolName) {
            // The local model is wrapped as a Success so it can be handled like the
            // environment-backed flow from availableToolMetaView.
            val state = SingleStateFlow<ModelState<AvailableToolMetaViewModel>>(
                ModelState.Success(
                    toolViewManager.availableToolMeta(
                        screen.toolId,
                        screen.toolName,
                    )
                )
            )
            state
        }
    }
    @NonRestartableComposable
    @Composable
    private fun availableVersionView(
        argswrapper: Screen,
        context: CoroutineScope,
        id: DevEnvironmentId,
        environmentViewManager: EnvironmentViewManager,
    ): StateFlow<ModelState<EnvironmentViewModelBase>> = remember {
        // The cast requires a NewToolVersions screen. Remembered without keys, the view is
        // requested once per entry into composition.
        val screen = argswrapper as Screen.NewToolVersions
        environmentViewManager.getAvailableVersionView(
            screen.toolId,
            screen.toolName,
            context,
        )
    }
    @NonRestartableComposable
    @Composable
    private fun toolVersionsModel(
        argswrapper: Screen,
    ): StateFlow<ModelState<EnvironmentViewModelBase>> {
        // Keyed on tool id and name, like availableToolMeta, so a different tool rebuilds the
        // versions flow.
        val screen = argswrapper as Screen.NewToolVersions
        return remember(screen.toolId, screen.toolName) {
            // The versions model is wrapped as an immediate Success, matching the ModelState type
            // of the environment-backed version.
            val state = SingleStateFlow<ModelState<EnvironmentViewModelBase>>(
                ModelState.Success(
                    toolViewManager.getToolVersionsViewModel(
                        screen.toolId,
                        screen.toolName,
                    )
                )
            )
            state
        }
    }
    @Composable
    private fun kitchenSinkContent() {
        // The tray icon manager is passed along with the kitchen-sink model, so the view can work
        // with the tray icon.
        KitchenSink(
            toolViewManager.kitchenSink(),
            trayIconManager,
        )
    }
    @NonRestartableComposable
    @Composable
    private fun whatsNewInInstalledToolFlow(
        argswrapper: Screen,
        context: CoroutineScope,
        id: DevEnvironmentId,
        environmentViewManager: EnvironmentViewManager,
    ): StateFlow<ModelState<WhatsNewInInstalledToolViewModel>> = remember {
        // The cast requires a WhatsNewInInstalledTool screen. The channel id and the
        // displayForUpdate flag select the model, and the flow is created once without keys.
        val screen = argswrapper as Screen.WhatsNewInInstalledTool
        environmentViewManager.getWhatsNewInInstalledToolViewModel(
            screen.channelId,
            screen.displayForUpdate,
            context,
        )
    }
    @NonRestartableComposable
    @Composable
    private fun whatsNewInInstalledToolState(
        argswrapper: Screen,
    ): StateFlow<ModelState<WhatsNewInInstalledToolViewModel>> = remember {
        // Unlike the keyed available-tool helpers, this remember has no keys, so a different
        // channel on a later screen reuses the first flow.
        val screen = argswrapper as Screen.WhatsNewInInstalledTool
        val state = SingleStateFlow<ModelState<WhatsNewInInstalledToolViewModel>>(
            ModelState.Success(
                toolViewManager.getWhatsNewInInstalledToolViewModel(
                    screen.channelId,
                    screen.displayForUpdate,
                )
            )
        )
        state
    }
    @NonRestartableComposable
    @Composable
    private fun whatsNewInAvailableToolFlow(
        argswrapper: Screen,
        context: CoroutineScope,
        id: DevEnvironmentId,
        environmentViewManager: EnvironmentViewManager,
    ): StateFlow<ModelState<WhatsNewInAvailableToolViewModel>> = remember {
        // The cast requires a WhatsNewInAvailableTool screen. The distribution id and tool name
        // select the model from the environment manager.
        val screen = argswrapper as Screen.WhatsNewInAvailableTool
        environmentViewManager.getWhatsNewInAvailableToolViewModel(
            screen.distributionId,
            screen.toolName,
            context,
        )
    }
    @NonRestartableComposable
    @Composable
    private fun whatsNewInAvailableToolState(
        argswrapper: Screen,
    ): StateFlow<ModelState<WhatsNewInAvailableToolViewModel>> = remember {
        // Only the distribution id is used for the local model; toolName takes part only in the
        // environment-backed variant above.
        val screen = argswrapper as Screen.WhatsNewInAvailableTool
        val state = SingleStateFlow<ModelState<WhatsNewInAvailableToolViewModel>>(
            ModelState.Success(
                toolViewManager.getWhatsNewInAvailableToolViewModel(
                    screen.distributionId,
                )
            )
        )
        state
    }


  /**
   * Leftover IDE directories of a remote environment, created once and kept across recompositions.
   */
  @Composable
  private fun rememberLeftoverIdeDirectoriesModel(
    computationScope: CoroutineScope,
    @Suppress("UNUSED_PARAMETER") unusedId: DevEnvironmentId,
    environmentViewManager: EnvironmentViewManager
  ): StateFlow<*> {
    // Remembered without keys, so the environment manager is asked for the model once and the
    // scope passed on first composition stays bound to it.
    return remember { environmentViewManager.getLeftoverIDEDirectoriesModel(computationScope) }
  }

  /**
   * Leftover IDE directories of the local machine, wrapped as an already loaded model.
   */
  @Composable
  private fun rememberLocalLeftoverIdeDirectoriesModel(): StateFlow<*> {
    return remember {
      // The local model is already available, so it is wrapped as a ready Success to match the
      // shape of the remote flow.
      SingleStateFlow(EnvironmentViewManager.ModelState.Success(toolboxAppViewManager.leftoverIDEDirectories()))
    }
  }

  private fun pluginVersion(pluginVersionState: State<BuildNumber>): BuildNumber {
    // Returns the current build number held by the state.
    return pluginVersionState.value
  }

  @Composable
  private fun ProviderLoadingPage(staticData: ProviderStaticData, computationScope: CoroutineScope) {
    val name = staticData.name
    val backgroundColors = staticData.backgroundColors
    // Neither view model is remembered, so both managers are asked again on each recomposition.
    val model = toolboxAppViewManager.selfUpdateViewModel()
    val selectorModel = providerViewManager.providerSelector(computationScope)
    // The page combines the provider's name and colors with the self-update model, the provider
    // selector and the refresher.
    GatewayProviderLoadingPage(name, model, applicationsRefresher, selectorModel, backgroundColors)
  }

  /**
   * Shows the content of a remote environment with its id provided to everything below.
   */
  @Composable
  private fun RemoteEnvironmentContent(
    navigator: Navigator,
    computationScope: CoroutineScope,
    currentScreen: Screen,
    id: DevEnvironmentId,
    manager: EnvironmentViewManager
  ) {
    // Everything composed inside sees this environment id through LocalRemoteEnvironmentId.
    CompositionLocalProvider(LocalRemoteEnvironmentId provides id) {
      RemoteEnvironmentScreen(id, navigator, computationScope, manager, currentScreen)
    }
  }

  @Composable
  private fun EnvironmentLoadingPage(providerStaticData: ProviderStaticData) {
    // Same page as providerLoadingContent: the provider's name over its background colors.
    GatewayEnvironmentLoadingPage(providerStaticData.name, providerStaticData.backgroundColors)
  }

  private fun highlightRecompositions(highlightRecompositionsState: State<Boolean>): Boolean {
    // Returns the flag's current value.
    return highlightRecompositionsState.value
  }



    /**
     * Content of the main screen body: the view for [currentScreen] above the main footer.
     * Screens whose data can't be resolved navigate back.
     */
    @Composable
    private fun mainScreenBody(
        highlightRecompositions: State<Boolean>,
        currentScreen: Screen,
        navigator: Navigator,
        highlightController: HighlightController,
    ) {
        // This scope is cancelled when mainScreenBody leaves composition, so work started for a
        // screen stops when the screen goes away.
        val coroutineScopeUiDispatcher = rememberCoroutineScope()
        // Adding Dispatchers.Default moves launches off the UI dispatcher while keeping the
        // composition-bound job. Remembering it keeps one scope across recompositions.
        val computationScope = remember { coroutineScopeUiDispatcher + Dispatchers.Default }

        // When the flag is on, the column gets recomposeHighlighter so recompositions become
        // visible. Otherwise the bare modifier is used.
        Column(
            modifier = Modifier.run {
                if (highlightRecompositions.value) recomposeHighlighter()
                else this
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

            // weight(1f) gives the screen content all height left after the footer, so the footer
            // stays at the bottom.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

                // Branch order does not matter because each branch matches a distinct Screen
                // subtype. A screen whose data cannot be resolved navigates back instead of
                // rendering.
                when (currentScreen) {
                    is Screen.KitchenSink -> CompositionLocalProvider(LocalSnackbarManager provides snackbarManager) {
                        KitchenSink()
                    }


                    is Screen.Recents -> Recents(
                        recentProjectViewModel = projectViewManager.recentProjects(coroutineScope),
                        welcomeScreenSelfViewModel = toolboxAppViewManager.selfUpdateViewModel(),
                        applicationsRefresher = applicationsRefresher,
                        providerMainPageViewModel = providerViewManager.providerSelector(
                            computationScope
                        )
                    )

                    is Screen.Main -> {
                        // Wide windows show only the tools list. The narrow widget combines tabs,
                        // tools, projects, providers, self-update and the two dialogs.
                        val isInWideWindow = LocalWideMode.current
                        if (isInWideWindow) {
                            WideWindowToolsList(toolViewManager.toolsList())
                        } else {
                            // The tab callback is remembered per navigator. Selecting a tab
                            // navigates to a new Main screen carrying that tab.
                            WidgetMain(
                                toolboxAppViewManager.mainTabsViewModel(
                                    remember(navigator) {
                                        { tab ->
                                            navigator.navigate(Screen.Main(tab))
                                        }
                                    }
                                ),
                                toolViewManager.toolsList(),
                                projectViewManager.localProjectList(),
                                providerViewManager.providerSelector(
                                    computationScope
                                ),
                                toolboxAppViewManager.selfUpdateViewModel(),
                                toolboxAppViewManager.toolboxVersionUpdateDialog(),
                                toolboxAppViewManager.enterpriseLicenseLimitDialog(),
                                applicationsRefresher
                            )
                        }
                    }

                    is Screen.Settings -> {

                        // The request runs on every recomposition while the screen carries a
                        // highlighted field, not once per visit.
                        currentScreen.initialHighlightedField?.let {
                            highlightController.request(it)
                        }

                        // Both view models are remembered without keys, so they survive
                        // recompositions of the Settings branch.
                        Settings(
                            settingsViewModel = remember { toolboxAppViewManager.settingsViewModel(computationScope) },
                            selfUpdateViewModel = remember { toolboxAppViewManager.selfUpdateViewModel() },
                            selectedTab = currentScreen.observableSelectedTab,
                            navigateBackOnLogin = currentScreen.navigateBackOnLogin
                        )
                    }


                    is Screen.ServiceOverview -> {
                        // The first generator with a matching id wins. If none matches, the screen
                        // navigates back.
                        val serviceManager = LocalServiceManager.current
                        val serviceGenerator =
                            serviceManager.serviceGenerators.firstOrNull { it.id == currentScreen.serviceId }
                        when (serviceGenerator) {
                            null -> navigator.back()
                            else -> ServiceOverview(serviceId = serviceGenerator.id)
                        }
                    }

                    is Screen.RhizomeBacked -> {
                        val entityRendererHelper =
                            LocalEntityRendererHelper.current
                        // getOrNull returns null for an unknown id, which triggers navigating back
                        // instead of rendering.
                        val entityRenderer =
                            entityRendererHelper.getOrNull(currentScreen.id)
                        when {
                            entityRenderer == null -> navigator.back()
                            else -> entityRenderer.render()
                        }
                    }

                    is Screen.ThirdParty -> ThirdParty(ThirdPartyLibrariesViewModel(urlHandler))
                    is Screen.TestWhatsNew -> TestWhatsNew()

                    is Screen.UnhandledError -> {
                        // The error's full stack trace is passed as text. The restart callback is
                        // remembered per ToolboxUi instance.
                        UnhandledError(currentScreen.error.stackTraceToString(), remember(this@ToolboxUi) {
                            {
                                // Launched in the class scope, not the composition scope, so
                                // leaving this screen does not cancel the restart.
                                coroutineScope.launch {
                                    toolboxAppViewManager.restartApp()
                                }
                            }
                        })
                    }

                    is Screen.InstalledToolMeta -> {
                        // The block's flow is remembered per screen. orElse returns null for a
                        // missing environment id. With a null flow, collectAsState is skipped and
                        // viewModel becomes null.
                        val viewModel = currentScreen.withEnvironmentManagerOrElse({ devEnvironmentId, viewManager ->
                            remember(currentScreen) {
                                viewManager.installedToolMeta(
                                    computationScope,
                                    currentScreen.eid
                                )
                            }
                        }, {
                            null
                        })?.collectAsState()?.value

                        // A null result covers a missing id, a missing manager, or a flow with no
                        // value, and each leads back. Loading keeps the screen showing a
                        // placeholder.
                        when (val it = viewModel) {
                            null -> navigator.back()

                            is EnvironmentViewManager.ModelState.Loading -> {
                                // notr marks the tool name as text that is not passed through
                                // translation.
                                LoadingContentsView(contentsName = currentScreen.data.toolName.notr())
                            }

                            is EnvironmentViewManager.ModelState.Error -> {
                                navigator.back()
                            }

                            is EnvironmentViewManager.ModelState.Success -> {
                                // Success holds an untyped state, so it is cast to the expected
                                // model; a different type throws here.
                                val vm = it.state as InstalledToolMetaViewModel
                                // The installed-tool view sees the screen's environment id through
                                // LocalRemoteEnvironmentId.
                                CompositionLocalProvider(LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                                    InstalledToolMeta(
                                        installedToolMetaViewModel = vm
                                    )
                                }
                            }
                        }
                    }

                    is Screen.NewAvailableTool -> {
                        // Same resolution as for installed tools, but the model is keyed by the
                        // screen's channel id.
                        val viewModel = currentScreen.withEnvironmentManagerOrElse({ devEnvironmentId, viewManager ->
                            remember(currentScreen) {
                                viewManager.availableToolMeta(
                                    computationScope,
                                    currentScreen.channelId
                                )
                            }
                        }, {
                            null
                        })?.collectAsState()?.value

                        when (val it = viewModel) {
                            null -> navigator.back()

                            is EnvironmentViewManager.ModelState.Loading -> {
                                LoadingContentsView(contentsName = currentScreen.toolName.notr())
                            }

                            is EnvironmentViewManager.ModelState.Error -> {
                                navigator.back()
                            }

                            is EnvironmentViewManager.ModelState.Success -> {
                                // Unlike the installed-tool branch, this cast allows null, so a
                                // Success with no model is handled explicitly.
                                val vm = it.state as AvailableToolMetaViewModel?
                                if (vm == null) {
                                    navigator.back()
                                    // Leaves the whole body, the footer included
                                    return
                                }
                                // Callbacks are enabled only while this screen is the navigator's
                                // current destination, so a screen still composed but not current
                                // stays passive.
                                CompositionLocalProvider(LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                                    AvailableToolMeta(
                                        availableToolMetaViewModel = vm,
                                        shouldInvokeCallbacks = LocalNavigator.current.isCurrentDestination(currentScreen)
                                    )
                                }
                            }
                        }
                    }

                    is Screen.LicenseAgreement -> {
                        // The license view model is built from the screen's agreement and tool
                        // name on every recomposition of this branch.
                        LicenseAgreement(
                            licenseAgreementViewModel = toolViewManager.licenseAgreement(
                                currentScreen.licenseAgreement,
                                currentScreen.toolName
                            )
                        )
                    }

                    is Screen.ProposeInstall -> {
                        // The install proposal is built from the screen's tool build and channel
                        // id.
                        ProposeInstall(
                            proposeInstallViewModel = toolViewManager.proposeInstall(
                                currentScreen.toolBuild,
                                currentScreen.channelId
                            )
                        )
                    }

                    is Screen.ProposeEnterpriseConfig -> JoinEnterpriseScreen(remember(
                        currentScreen.configUrl,
                        currentScreen.cwmConnectionAfterJoin,
                        computationScope
                    ) {
                        // Keyed on the config URL, the post-join connection flag and the scope, so
                        // the join model is rebuilt only when one of them changes.
                        toolboxAppViewManager.joinEnterprise(
                            currentScreen.configUrl,
                            currentScreen.cwmConnectionAfterJoin,
                            computationScope
                        )
                    })

                    is Screen.NewToolVersions -> {
                        // Same pattern as above; versions are keyed by the screen's eid.
                        val viewModel = currentScreen.withEnvironmentManagerOrElse({ devEnvironmentId, viewManager ->
                            remember(currentScreen) {
                                viewManager.toolVersionsViewModel(
                                    computationScope,
                                    currentScreen.eid
                                )
                            }
                        }, {
                            null
                        })?.collectAsState()?.value

                        when (val it = viewModel) {
                            null -> navigator.back()

                            is EnvironmentViewManager.ModelState.Loading -> {
                                // trl fills the appName placeholder with the screen's tool name.
                                LoadingContentsView(contentsName = trl("{{appName}} Versions", "appName" to currentScreen.toolName))
                            }

                            is EnvironmentViewManager.ModelState.Error -> {
                                navigator.back()
                            }

                            is EnvironmentViewManager.ModelState.Success -> {
                                // The nullable cast makes a Success without a model navigate back
                                // and leave the body.
                                val vm = it.state as ToolVersionsViewModel?
                                if (vm == null) {
                                    navigator.back()
                                    // Leaves the whole body, the footer included
                                    return
                                }
                                CompositionLocalProvider(LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                                    ToolVersions(
                                        toolVersionsViewModel = vm
                                    )
                                }
                            }
                        }
                    }

                    is Screen.EndUserAgreement -> {
                        // The agreement view model is requested from the manager on every
                        // recomposition of this branch.
                        val endUserAgreementViewModel: EndUserAgreementViewModel =
                            toolboxAppViewManager.endUserAgreement()
                        EndUserAgreement(endUserAgreementViewModel, remember(navigator, this@ToolboxUi) {
                            {
                                // Two navigations run in order: first the screen for the normal
                                // modal state, then the screen for the current global UI state.
                                // Each passes true as the second argument.
                                navigator.navigate(screenManager.toScreen(UIModalState.Normal), true)
                                navigator.navigate(screenManager.toScreen(uiGlobalStateManager.state.value), true)
                            }
                        })
                    }

                    is Screen.FrontendToolsCleanup -> {
                        // The cleanup view model comes straight from the app view manager, with no
                        // remember.
                        FrontendToolCleanup(
                            frontendToolCleanupViewModel = toolboxAppViewManager.frontendToolsCleanup()
                        )
                    }

                    is Screen.ModalAction -> {
                        // The modal view shows the action message carried by the screen.
                        ModalAction(activeAction = currentScreen.message)
                    }
                    is Screen.Welcome -> {
                        // The welcome model is looked up by the screen's channel id.
                        Welcome(welcomeScreenManager.getModel(currentScreen.channelId))
                    }

                    is Screen.LeftoverIDEDirectories -> {
                        // This branch provides no LocalRemoteEnvironmentId, unlike the tool
                        // branches.
                        val viewModel = currentScreen.withEnvironmentManagerOrElse({ devEnvironmentId, viewManager ->
                            remember(currentScreen) {
                                viewManager.leftoverIDEDirectoriesViewModel(
                                    computationScope
                                )
                            }
                        }, {
                            null
                        })?.collectAsState()?.value

                        when (val it = viewModel) {
                            null -> navigator.back()

                            is EnvironmentViewManager.ModelState.Loading -> {
                                // The placeholder uses a fixed translated title, since this screen
                                // has no tool name.
                                LoadingContentsView(contentsName = trl("Leftover Directories"))
                            }

                            is EnvironmentViewManager.ModelState.Error -> {
                                navigator.back()
                            }

                            is EnvironmentViewManager.ModelState.Success -> {
                                // The cast requires a LeftoverIDEDirectoriesViewModel; another
                                // Success type throws.
                                val vm = it.state as LeftoverIDEDirectoriesViewModel
                                LeftoverIDEDirectories(
                                    leftoverIdeDirectoriesViewModel = vm,
                                )
                            }
                        }
                    }

                    is Screen.GatewayUiPage -> {
                        // Without static data for the provider id there is nothing to render, so
                        // the screen navigates back.
                        val staticData = providerViewManager.providerStaticData(currentScreen.providerId)
                        if (staticData == null) {
                            navigator.back()
                        } else {
                            // The page is shown after the remembered suspend refresh runs. The
                            // refresh is rebuilt only when the screen or the scope changes.
                            WithLoadingScreen(
                                {
                                    ExtensionUiPage(model = staticData.uiPageViewModel())
                                },
                                remember(this@ToolboxUi, currentScreen, computationScope) {
                                    suspend {
                                        providerViewManager.refreshProvider(currentScreen.providerId, computationScope)
                                    }
                                })
                        }
                    }

                    is Screen.GatewayPlugins -> GatewayPluginsView(pluginViewManager.pluginsList(computationScope))

                    is Screen.GatewayAboutPlugin -> {
                        // A null result for the plugin id sends the user back instead of showing
                        // an empty page.
                        val about = pluginViewManager.aboutPlugin(currentScreen.pluginId)
                        if (about == null) {
                            navigator.back()
                        } else {
                            GatewayAboutPluginView(
                                model = about
                            )
                        }
                    }

                    is Screen.GatewayProvider -> {
                        // Collecting the plugin version makes this branch recompose when the
                        // provider's plugin is updated.
                        val pluginVersion by currentScreen.pluginVersion.collectAsState()
                        val staticData = providerViewManager.providerStaticData(currentScreen.providerId)

                        // As with the other provider screens, missing static data leads back.
                        if (staticData == null) {
                            navigator.back()
                        } else {

                            // The key joins the provider id and plugin version into one string. A
                            // new version yields a new key, so the subtree is discarded and
                            // rebuilt, rerunning the refresh and dropping the remembered page.
                            key("${currentScreen.providerId}-$pluginVersion") {
                                WithLoadingScreen(
                                    {
                                        // The provider page is remembered per computation scope
                                        // inside the key, so it lasts until the plugin version or
                                        // the scope changes.
                                        val providerPage = with (staticData) { remember(computationScope) { providerPage(computationScope) } }
                                        // isInstalling is passed as a lambda, so the error page
                                        // reads the current value whenever it asks.
                                        ProviderErrorPage(providerPage, isInstalling = {
                                            staticData.isInstalling.value
                                        })
                                    },
                                    remember(this@ToolboxUi, currentScreen, computationScope) {
                                        suspend {
                                            providerViewManager.refreshProvider(currentScreen.providerId, computationScope)
                                        }
                                    })
                            }
                        }
                    }

                    is Screen.GatewayEnvironment -> currentScreen.withEnvironmentManagerOrElse({ devEnvironmentId, viewManager ->
                        val environment = remember(currentScreen) {
                            // The environment details are remembered per screen and built with the
                            // computation scope.
                            viewManager.environmentDetails(computationScope, devEnvironmentId)
                        }
                        // Null details lead back. If there is no environment id, the helper's
                        // orElse is null and this branch renders nothing.
                        if (environment == null) {
                            navigator.back()
                        } else {
                            GatewayEnvironmentView(environment)
                        }
                    })

                    is Screen.WhatsNewInCurrentApp -> {
                        // Without release notes there is nothing to show, so the screen navigates
                        // back.
                        if (currentScreen.whatsNew == null) {
                            navigator.back()
                        } else {
                            // The notes are shown together with the app's name and version taken
                            // from the screen.
                            WhatsNewInCurrentApp(currentScreen.nameAndVersion, currentScreen.whatsNew)
                        }
                    }
                    is Screen.WhatsNewInApp -> WhatsNewInLatestApp(toolboxAppViewManager.selfUpdateViewModel())

                    is Screen.WhatsNewInInstalledTool -> {
                        // Same resolution pattern; the installed tool's release notes are keyed by
                        // the screen's eid.
                        val viewModel = currentScreen.withEnvironmentManagerOrElse({ devEnvironmentId, viewManager ->
                            remember(currentScreen) {
                                viewManager.whatsNewInInstalledToolViewModel(
                                    computationScope,
                                    currentScreen.eid
                                )
                            }
                        }, {
                            null
                        })?.collectAsState()?.value

                        when (val it = viewModel) {
                            null -> navigator.back()

                            is EnvironmentViewManager.ModelState.Loading -> {
                                LoadingContentsView(contentsName = trl("What's New in {{appName}}", "appName" to currentScreen.toolName))
                            }

                            is EnvironmentViewManager.ModelState.Error -> {
                                navigator.back()
                            }

                            is EnvironmentViewManager.ModelState.Success -> {
                                // A Success holding another type throws at this cast.
                                val vm = it.state as WhatsNewInInstalledToolViewModel
                                CompositionLocalProvider(LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                                    WhatsNewInTool(vm)
                                }
                            }
                        }
                    }

                    is Screen.WhatsNewInAvailableTool -> {
                        // The available tool's release notes are keyed by the screen's channel id.
                        val viewModel = currentScreen.withEnvironmentManagerOrElse({ devEnvironmentId, viewManager ->
                            remember(currentScreen) {
                                viewManager.whatsNewInAvailableToolViewModel(
                                    computationScope,
                                    currentScreen.channelId
                                )
                            }
                        }, {
                            null
                        })?.collectAsState()?.value

                        when (val it = viewModel) {
                            null -> navigator.back()

                            is EnvironmentViewManager.ModelState.Loading -> {
                                LoadingContentsView(contentsName = trl("What's New in {{appName}}", "appName" to currentScreen.toolName))
                            }

                            is EnvironmentViewManager.ModelState.Error -> {
                                navigator.back()
                            }

                            is EnvironmentViewManager.ModelState.Success -> {
                                val vm = it.state as WhatsNewInAvailableToolViewModel
                                // The model's own state is collected too, so the branch reacts
                                // when the notes arrive or disappear.
                                val viewState by vm.state.collectAsState()
                                when {
                                    // Navigates back when the state is null or has no release
                                    // notes. Only when notes are present is the view shown with
                                    // the environment id provided.
                                    viewState?.whatsNew == null -> navigator.back()
                                    else -> {
                                        CompositionLocalProvider(LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                                            WhatsNewInTool(vm)
                                        }
                                    }
                                }
                            }
                        }
                    }


                    is Screen.GatewayErrorMoreInfo -> {
                        // The provider name comes from static data, while the background colors,
                        // error and restart action come from the screen.
                        val staticData = providerViewManager.providerStaticData(currentScreen.providerId)
                        if (staticData == null) {
                            navigator.back()
                        } else {
                            GatewayErrorMoreInfoView(
                                providerName = staticData.name,
                                backgroundColors = currentScreen.backgroundColors,
                                error = currentScreen.error,
                                restartAction = currentScreen.restartAction
                            )
                        }
                    }
                    is Screen.Subscription -> {
                        // A subscription id with no model leads back.
                        val model = toolViewManager.getAvailableSubscriptionViewModel(
                            currentScreen.subscriptionId
                        )

                        if (model == null) {
                            navigator.back()
                        } else {
                            Subscription(
                                model = model
                            )
                        }
                    }

                    is Screen.Onboarding -> {
                        // When onboarding completes it runs the same two-step navigation as the
                        // end-user agreement: normal modal state first, then the current global
                        // state.
                        OnboardingScreen(
                            viewModel = toolboxAppViewManager.onboarding(
                                computationScope,
                                currentScreen.isEnterpriseBlockedScreen,
                                remember(navigator, this@ToolboxUi) {
                                    {
                                        navigator.navigate(screenManager.toScreen(UIModalState.Normal), true)
                                        navigator.navigate(screenManager.toScreen(uiGlobalStateManager.state.value), true)
                                    }
                                }
                            )
                        )
                    }
                    is Screen.PatronusBuild -> {
                        // get is used here instead of getOrNull, so there is no navigate-back
                        // path. The renderer receives the whole screen.
                        LocalEntityRendererHelper.current.get("patronus-build")
                            .render(currentScreen)
                    }
                    is Screen.McpServerDetails -> {
                        // This renderer receives only the screen's eid.
                        LocalEntityRendererHelper.current.get("mcp-server-details")
                            .render(currentScreen.eid)
                    }
                }
            }

            // The footer is composed after every screen's content, except when a branch returns
            // early from the body.
            MainFooter(
                footerViewModel = toolViewManager.mainFooter(),
                modifier = Modifier
                    .padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
            )
        }
    }
}

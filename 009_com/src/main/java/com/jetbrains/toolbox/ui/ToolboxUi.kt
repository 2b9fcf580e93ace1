/*
 * Manages one desktop window with Compose content: creates it on demand, shows or toggles it,
 * hides it on focus loss or close, and disposes it after a timeout so the next show rebuilds it.
 * toggleWindowVisibility is the entry point; on the Swing thread it reshows the cached window or
 * calls create, which picks a frame or dialog, places it with fitWindowIntoScreen and attaches
 * ToolboxWindowContent. Composition state outlives each window through the shared savedState map,
 * filled on focus loss and by the navigator. ComposeApplicationWindow wraps each window for
 * hotkeys and focus-loss suppression, and the delayed hide job drops it with the window.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.SnackbarHostState
import androidx.compose.material.SwipeableState
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.manager.ApplicationDiskUsage
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.OSIntegrationManager
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.manager.UpdateManager
import com.jetbrains.toolbox.manager.tool.MigrationManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.platform.setupWindowPlatformSpecific
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.NavigatorImpl
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.CheckForUpdates
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import com.jetbrains.toolbox.ui.navigation.NavigateToKitchenSink
import com.jetbrains.toolbox.ui.navigation.NavigateToSettings
import com.jetbrains.toolbox.ui.navigation.QuitApp
import java.awt.Color
import java.awt.Dimension
import java.awt.FileDialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.MouseInfo
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import javax.swing.JFrame
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlin.math.min
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext
import org.jetbrains.crystal.ApplicationWindow
import org.jetbrains.crystal.BlockingOverlayState
import org.jetbrains.crystal.Shortcut
import org.jetbrains.crystal.theme.CrystalTheme as JewelTheme
import org.jetbrains.crystal.theme.darkTheme
import org.jetbrains.crystal.theme.lightTheme
import org.jetbrains.crystal.input.Hotkey
import org.tinylog.kotlin.Logger
import java.awt.Point as JAwtPoint

/**
 * Acts as its own CoroutineScope on the given context, which runs the delayed hide jobs, shortcut
 * actions and navigation side effects. onWindowShown receives the navigator when a window is shown
 * and from the focus listener's maximize callback. onWindowHidden runs each time the private
 * hideWindow hides a visible window.
 */
class ToolboxUi(
    private val onWindowShown: (Navigator) -> Unit,
    private val onWindowHidden: () -> Unit,
    private val themeManager: ThemeManager,
    private val applicationManager: ApplicationManager,
    private val toolViewManager: ToolViewManager,
    private val toolManager: ToolManager,
    private val projectManager: ProjectManager,
    private val accountManager: AccountManager,
    private val updateManager: UpdateManager,
    private val diskUsage: ApplicationDiskUsage,
    private val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManagerImpl,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val endUserAgreementManager: EndUserAgreementManager,
    private val downloadManager: DownloadManager,
    private val statisticsManager: StatisticsManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseInvitationManager: EnterpriseInvitationManager,
    private val serviceManager: ServiceManager,
    private val onboardingManager: OnboardingManager,
    private val shellLaunchersDirectoryManager: ShellLaunchersDirectoryManager,
    private val shellLauncherNameValidator: ShellLauncherNameValidator,
    private val processLauncher: ProcessLauncher,
    private val toolLauncher: ToolLauncher,
    private val uiGlobalState: UIGlobalState,
    private val i18nManager: I18nManager,
    private val migrationManager: MigrationManager,
    override val coroutineContext: CoroutineContext,
): CoroutineScope {

    // Values saved from the composition's SaveableStateRegistry. The map outlives each window, so
    // the registry built by the next create restores from it. Saves are merged with +=, so a later
    // save replaces entries under the same key.
    private val savedState = mutableMapOf<String, List<Any?>>()
    private val blockingOverlayState = BlockingOverlayState()
    // Last non-zero location passed to toggleWindowVisibility. While it is Point.zero,
    // fitWindowIntoScreen uses the display under the mouse and places the window at a corner of
    // that display.
    private var lastKnownLocation: Point = Point.zero
    // Time in ms of the last toggle or focus-loss hide. On Windows a non-forced toggle within 250
    // ms of it is dropped, so a toggle that arrives right after a focus-loss hide does not reopen
    // the window.
    private var lastShowStateChange = 0L
    private var focusListener: ToolboxWindowFocusListener? = null
    // Pending delayed disposal started by the private hideWindow. Showing the window again cancels
    // it, so a window hidden within the reuse timeout is reused with its composition intact.
    private var closeWindowJob: Job? = null
    private var composeApplicationWindow: ComposeApplicationWindow? = null

    // Assigned during composition by ToolboxWindowContent. Reading it before the first composition
    // has run throws UninitializedPropertyAccessException.
    lateinit var navigator: NavigatorImpl

    private var composeWindow: ComposeBaseWindow? = null

    // Window icon read from the toolbox.png classpath resource. It is null when the resource is
    // absent, or when reading fails, in which case the error is logged.
    private val icon: BufferedImage? =
        try {
            Thread.currentThread().contextClassLoader.getResourceAsStream("toolbox.png")
                ?.use { ImageIO.read(it) }
        } catch (t: Throwable) {
            Logger.error(t)
            null
        }

    private var dummyComponent: JFrame? = null

    // Builds and shows a new window. toggleWindowVisibility calls it on the Swing thread when no
    // window is cached. Window mode gives a Frame; otherwise a Dialog, undecorated except on
    // macOS. Size and position come from fitWindowIntoScreen with lastKnownLocation. The
    // focusListener, composeApplicationWindow and composeWindow fields are set here and cleared
    // again by the delayed hide job.
    private fun create(initialScreen: Screen) {
        // Hidden off-screen helper frame, created once.
        if (dummyComponent == null) {
            dummyComponent = JFrame().also {
                it.defaultCloseOperation = WindowConstants.HIDE_ON_CLOSE
                it.size = Dimension(0, 0)
                it.location = JAwtPoint(-1_000_000, -1_000_000)
                it.isVisible = false
            }
        }
        Logger.info("Created window with initial screen ${initialScreen.id}")
        val analytics = SkiaLayerAnalyticsImpl(statisticsManager)
        val (size, location) = fitWindowIntoScreen(lastKnownLocation)
        val uiSettings = settingsManager.settings.value.ui
        val composeWindow = if (uiSettings.windowMode)
            ComposeBaseWindow.Frame(analytics)
        else
            ComposeBaseWindow.Dialog(analytics)
        composeWindow.apply {
            title = "JetBrains Toolbox"
            iconImage = icon
            isResizable = false
            isUndecorated = !OS.isMac && !uiSettings.windowMode
            setSize(size.width, size.height)
            setLocation(location.x, location.y)
            defaultCloseOperation = WindowConstants.HIDE_ON_CLOSE
        }

        val win = composeWindow.window
        // The AWT background takes the current theme's background color before any Compose content
        // is attached.
        val background = if (themeManager.isDarkTheme.value) darkTheme.background else lightTheme.background
        composeWindow.window.background = Color(background.red, background.green, background.blue, background.alpha)

        val saveableStateRegistry =
            SaveableStateRegistry(savedState) { it !is SwipeableState<*> }
        // On focus loss the window is hidden through the private hideWindow. The time is recorded
        // for the Windows toggle debounce, and the composition state is saved so a recreated
        // window can restore it.
        val focusListener =  ToolboxWindowFocusListener(
            windowMode = uiSettings.windowMode,
            onWindowFocusChanged = { isFocused -> uiGlobalState.windowFocused = isFocused },
            onWindowMaximize = { onWindowShown(navigator) },
            onWindowLostFocus = {
                hideWindow(it)
                lastShowStateChange = System.currentTimeMillis()
                savedState += saveableStateRegistry.performSave()
            })
        this.focusListener = focusListener
        composeWindow.window.addWindowFocusListener(focusListener)
        // Closing from the title bar only hides the window, since HIDE_ON_CLOSE does not dispose
        // it. Disposal is left to the delayed job in hideWindow.
        composeWindow.window.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent?) {
                hideWindow(win)
            }
        })
        composeWindow.window.isAutoRequestFocus = true
        composeWindow.window.preferredSize = Dimension(size.width, size.height)
        composeWindow.window.pack()

        // On macOS platform setup runs here, before content is set, and runs again further down
        // once the window is visible.
        if (OS.isMac) {
            setupWindowPlatformSpecific(composeWindow)
        }

        val urlHandler = UrlHandler(osIntegrationManager)
        // The wrapper registers its own windowClosed listener, so disposing this window clears the
        // wrapper's shortcuts and window reference.
        val composeApplicationWindow = ComposeApplicationWindow(composeWindow, focusListener)
        composeWindow.setContent(
            onPreviewKeyEvent = { keyEvent -> composeApplicationWindow.onPreviewKeyEvent(keyEvent) },
            onKeyEvent = { keyEvent -> run { composeApplicationWindow.onKeyEvent(keyEvent) } },
        ) {
            ToolboxWindowContent(saveableStateRegistry, initialScreen, urlHandler, composeApplicationWindow)
        }
        this.composeApplicationWindow = composeApplicationWindow
        composeWindow.window.isVisible = true

        // Location and size are applied again now that the window has been packed and made
        // visible.
        composeWindow.window.location = JAwtPoint(location.x, location.y)
        composeWindow.window.size = Dimension(size.width, size.height)
        composeWindow.window.toFront()

        // On Windows a dialog, which is used outside window mode, stays always on top. Platform
        // setup is deferred to a later Swing event, after the show request has been handled.
        if (OS.isWindows) {
            composeWindow.window.isAlwaysOnTop = !uiSettings.windowMode
            SwingUtilities.invokeLater {
                setupWindowPlatformSpecific(composeWindow)
            }
        } else {
            setupWindowPlatformSpecific(composeWindow)
        }

        Logger.info("Using Compose Graphics API ${composeWindow.renderApi}")
        this.composeWindow = composeWindow
    }

    // Composition root of the window. It provides the registry, so rememberSaveable values end up
    // in savedState. It also creates the navigator, registers hotkeys once per window, connects
    // the snackbar host on each composition, and wraps the content in the dark or light theme from
    // themeManager.
    @Composable
    private fun ToolboxWindowContent(
        saveableStateRegistry: SaveableStateRegistry,
        initialScreen: Screen,
        urlHandler: UrlHandler,
        composeApplicationWindow: ComposeApplicationWindow,
    ) {
        CompositionLocalProvider(
            LocalSaveableStateRegistry provides saveableStateRegistry
        ) {
            // Order of precedence is onboarding, then the end user agreement, then the requested
            // screen. For example, with onboarding finished but the agreement not accepted,
            // Screen.EndUserAgreement is used whatever initialScreen says.
            val startScreen = when {
                !onboardingManager.technicalOnboardingFinished.value -> Screen.Onboarding
                !endUserAgreementManager.accepted -> Screen.EndUserAgreement
                else -> initialScreen
            }
            // savedState stays in memory and the registry accepts any value except SwipeableState,
            // so rememberSaveable can return a navigator saved by an earlier window instead of
            // building one. The field is reassigned on every recomposition.
            navigator = rememberSaveable {
                NavigatorImpl(
                    startScreen,
                    storageManager.storage.value.selectedMainPageTab,
                    saveState = { savedState += saveableStateRegistry.performSave() },
                    selectTab = { tab -> launch { storageManager.setSelectedMainPageTab(tab) } },
                    onNavigate = { navigationContext ->
                        if (navigator.mainPageTab.value == Tab.Projects
                            && navigationContext.to == Screen.Main
                        ) {
                            // Projects are refreshed whenever navigation lands on Main while the
                            // Projects tab is selected.
                            launch { projectManager.refresh() }
                        }
                        with(navigationContext) {
                            // Logs a CLOSE event for the screen being left, with the navigation's
                            // generator. What's-new screens also add the tool, distribution build
                            // or own version. Screens not listed log nothing.
                            when (val previousScreen = from) {
                                is Screen.Settings -> {
                                    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                                        action = FusEnums.UIAction.CLOSE
                                        generator = navigationContext.generator
                                    }
                                }

                                is Screen.InstalledToolSettings -> {
                                    statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                                        action = FusEnums.UIAction.CLOSE
                                        generator = navigationContext.generator
                                    }
                                }

                                is Screen.WhatsNewInInstalledTool -> {
                                    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                                        action = FusEnums.UIAction.CLOSE
                                        generator = navigationContext.generator
                                        withTool(previousScreen.toolVersion)
                                    }
                                }

                                is Screen.NewWhatsNewInAvailableTool -> {
                                    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                                        action = FusEnums.UIAction.CLOSE
                                        generator = navigationContext.generator
                                        withTool(
                                            toolId = previousScreen.distributionId.toolId,
                                            buildNumber = previousScreen.distributionId.buildNumber,
                                        )
                                    }
                                }

                                is Screen.WhatsNewInApp -> {
                                    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                                        action = FusEnums.UIAction.CLOSE
                                        generator = navigationContext.generator
                                        withSelf(previousScreen.updateInfo.version)
                                    }
                                }

                                is Screen.WhatsNewInCurrentApp -> {
                                    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                                        action = FusEnums.UIAction.CLOSE
                                        generator = navigationContext.generator
                                        withSelf(version = Build.buildNumber)
                                    }
                                }

                                is Screen.ThirdParty -> {
                                    statisticsManager.logger.log(
                                        Fus.Counters.UI.thirdPartySoftware,
                                        FusEnums.UIAction.CLOSE,
                                        navigationContext.generator
                                    )
                                }

                                is Screen.LeftoverIDEDirectories -> {
                                    statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                                        action = FusEnums.UIAction.CLOSE
                                        generator = navigationContext.generator
                                    }
                                }

                                else -> Unit
                            }
                        }
                    },
                )
            }

            // Runs on the first composition and whenever startScreen changes. A restored navigator
            // may be sitting on another screen, and this moves it to the required start screen
            // only when it is not already there.
            LaunchedEffect(startScreen) {
                if (navigator.current.value != startScreen) navigator.navigate(startScreen)
            }

            val updates = updateManager.status.collectAsState()

            // Keyed on the window, so the hotkeys are added once per window rather than on every
            // recomposition.
            remember(composeApplicationWindow) {
                ApplicationShortcuts(composeApplicationWindow, navigator, applicationManager, settingsManager)
            }

            val scaffoldState = rememberScaffoldState(
                snackbarHostState = rememberSaveable { SnackbarHostState() },
            )

            // Called on every recomposition with the current snackbar host state.
            snackbarManager.connect(scaffoldState.snackbarHostState)

            val isDark = themeManager.isDarkTheme.collectAsState()

            JewelTheme(isDark.value) {
                jewelThemeContent(
                    composeApplicationWindow = composeApplicationWindow,
                    urlHandler = urlHandler,
                    scaffoldState = scaffoldState,
                    updates = updates,
                )
            }
        }
    }

    // Adapter that exposes one compose window to the UI library. It holds the registered shortcuts
    // and the default key handlers, reports the window's size and native handle, creates file
    // dialogs owned by the window, and can suspend the focus listener. After dispose, window is
    // null, size and dpSize are Unspecified, and handle throws IllegalStateException through
    // checkNotNull.
    class ComposeApplicationWindow(
        composeWindow: ComposeBaseWindow,
        private val focusListener: ToolboxWindowFocusListener?
    ) : CoroutineScope, ApplicationWindow {

        private var _composeWindow: ComposeBaseWindow? = composeWindow

        /**
         * Disposing the window drops its shortcuts and its reference here. ToolboxUi registers its
         * own closing listener that hides the window.
         */
        init {
            composeWindow.window.addWindowListener(object : WindowAdapter() {
                override fun windowClosed(e: WindowEvent) {
                    dispose()
                }
            })
        }

        private val shortcuts = mutableListOf<Shortcut>()
        /**
         * Fallback handlers keyed by event type. onKeyEvent uses them for non-KeyDown events, and
         * for KeyDown events that no non-preview shortcut matches.
         */
        override val defaultKeyAction = mutableMapOf<KeyEventType, (KeyEvent) -> Boolean>()

        override val window: Window?
            get() = _composeWindow?.window

        override val handle: Long
            get() = checkNotNull(_composeWindow).windowHandle

        override val size: Size
            get() = window?.let { Size(it.width.toFloat(), it.height.toFloat()) } ?: Size.Unspecified

        /**
         * Pixel width and height are taken as Dp values unchanged, e.g. a 440x700 px window gives
         * 440x700 dp.
         */
        override val dpSize: DpSize
            get() = size.takeIf { it != Size.Unspecified }
                ?.let { DpSize(Dp(it.width), Dp(it.height)) }
                ?: DpSize.Unspecified

        /**
         * The dialog's owner follows the window kind. After dispose the dialog has no owner frame.
         */
        override fun createFileDialog(): FileDialog = when (val w = _composeWindow) {
            null -> FileDialog(null as Frame?)
            is ComposeBaseWindow.Frame -> FileDialog(w.value)
            is ComposeBaseWindow.Dialog -> FileDialog(w.value)
        }

        override val coroutineContext: CoroutineContext
            get() = SupervisorJob()

        fun dispose() {
            shortcuts.clear()
            _composeWindow = null
        }

        /**
         * Only KeyDown events reach preview shortcuts. Matching shortcuts run in registration
         * order until one returns true, which consumes the event. If none does, false lets Compose
         * continue dispatching the event.
         */
        fun onPreviewKeyEvent(key: KeyEvent): Boolean {
            if (key.type != KeyEventType.KeyDown) return false
            val available = shortcuts.filter { it.hotkey.matches(key) && it.isOnPreviewEvent }
            if (available.isEmpty()) return false
            available.forEach { if (it.action()) return true }
            return false
        }

        private fun callDefaultKeyAction(keyEvent: KeyEvent): Boolean {
            val defaultEventAction = defaultKeyAction[keyEvent.type]
            val processedByDefaultEventAction = defaultEventAction?.invoke(keyEvent) ?: false
            return processedByDefaultEventAction
        }

        /**
         * Non-KeyDown events, and KeyDown events with no matching non-preview shortcut, go to the
         * default handler for their type. When shortcuts match but none returns true, the result
         * is false and the default handler is not called.
         */
        fun onKeyEvent(key: KeyEvent): Boolean {
            if (key.type != KeyEventType.KeyDown) return callDefaultKeyAction(key)
            val available = shortcuts.filter { it.hotkey.matches(key) && !it.isOnPreviewEvent }
            if (available.isEmpty()) return callDefaultKeyAction(key)
            available.forEach { if (it.action()) return true }
            return false
        }

        /**
         * Turns the focus listener off while action runs. Re-enabling is posted to the Swing
         * dispatcher, so it happens after this call returns; on Windows it waits a further 200 ms.
         * Without a listener, action simply runs.
         */
        override fun preventWindowFocusLoss(action: () -> Unit) {
            if (focusListener != null) {
                focusListener.isEnabled = false
                action()
                launch(Dispatchers.Swing) {
                    if (OS.isWindows) {
                        delay(200.toDuration(DurationUnit.MILLISECONDS))
                    }
                    focusListener.isEnabled = true
                }
            } else {
                action()
            }
        }

        /**
         * Shortcuts are appended, so earlier registrations are tried first. The returned Shortcut
         * is the handle to pass to removeShortcut.
         */
        override fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean, action: () -> Boolean): Shortcut =
            Shortcut(hotkey, onPreviewEvent, action).also {
                shortcuts += it
            }

        override fun removeShortcut(shortcut: Shortcut) {
            shortcuts.remove(shortcut)
        }

    }

    // Returns null when no pointer info is available or the query throws. fitWindowIntoScreen then
    // falls back to Point.zero.
    private fun getMouseLocation(): Point? {
        return try {
            val mouseLocation = MouseInfo.getPointerInfo()?.location
            mouseLocation?.let { Point(it.x, it.y) }
        } catch (e: Throwable) {
            null
        }
    }

    // Example: a 1920x1080 display at 0,0 with a 40 px bottom inset gives a height of min(864,
    // min(700, 1040)) = 700. With no location on Windows, the corner 1920,1080 is clamped to x
    // 1480, y 340. A 1366x768 display with the same inset gives min(614, 700) = 614. Without
    // display info the height is 700.
    private fun fitWindowIntoScreen(
        location: Point,
    ): Pair<IntSize, IntOffset> {
        val (screen, insets) = if (location == Point.zero) {
            val mouseLocation = getMouseLocation() ?: Point.zero
            getDisplaySize(mouseLocation)
        } else getDisplaySize(location)

        // Fixed width; height is capped at 700px and at 80% of the screen height.
        val size = IntSize(
            width = 440,
            height = screen?.let {
                min(
                    (it.height * 0.8).toInt(),
                    min(700, it.height - insets.bottom - insets.top),
                )
            } ?: 700)

        val preferredLocation = if (location == Point.zero && screen != null) {
            // Bottom-right corner on Windows, top-right corner elsewhere.
            if (OS.isWindows) Point(screen.x + screen.width, screen.y + screen.height)
            else Point(screen.x + screen.width, screen.y)
        } else location

        // Keep the window inside the usable screen area.
        val fittedLocation = if (screen != null) {
            IntOffset(
                x = preferredLocation.x.coerceIn(
                    screen.x + insets.left,
                    screen.x + screen.width - insets.right - size.width,
                ),
                y = (preferredLocation.y).coerceIn(
                    screen.y + insets.top,
                    screen.y + screen.height - insets.bottom - size.height,
                ),
            )
        } else {
            // Without display info the given location is used unclamped.
            IntOffset(location.x, location.y)
        }

        Logger.info("Window $size at $location -> $fittedLocation")

        return size to fittedLocation
    }

    // A forced show skips the Windows debounce and always shows the window rather than toggling it
    // hidden.
    fun showWindow() = toggleWindowVisibility(forceShow = true)

    // Hides the cached window on a later Swing event. It does not call onWindowHidden or schedule
    // disposal, so the window and its composition stay alive.
    fun hideWindow() {
        composeWindow?.let {
            SwingUtilities.invokeLater {
                composeWindow?.window?.isVisible = false
            }
        }
    }

    // Hides and disposes the window on the Swing thread. Disposal fires windowClosed, which makes
    // ComposeApplicationWindow clear its shortcuts.
    fun hideAndDispose() {
        composeWindow?.let {
            SwingUtilities.invokeLater {
                composeWindow?.window?.let {
                    it.isVisible = false
                }
                composeWindow?.window?.dispose()
            }
        }
    }

    // A non-zero location becomes lastKnownLocation. The rest runs on the Swing thread. A cached
    // window is refitted and shown when hidden or forced, and hidden otherwise. With no cached
    // window, one is created on initialScreen or on the screen for the current modal state, and
    // onWindowShown is called immediately only outside window mode.
    fun toggleWindowVisibility(
        location: Point = Point.zero,
        initialScreen: Screen? = null,
        forceShow: Boolean = false
    ) {
        val current = System.currentTimeMillis()
        val timeSinceLastStateChange = current - lastShowStateChange
        // Example: a non-forced call 120 ms after a focus-loss hide returns here without touching
        // the window.
        if (OS.isWindows && timeSinceLastStateChange < 250 && !forceShow) {
            Logger.info("Repeated window show request in ${timeSinceLastStateChange}ms")
            return
        }
        lastShowStateChange = current

        if (location != Point.zero) {
            lastKnownLocation = location
        }

        SwingUtilities.invokeLater {
            val composeWindow = composeWindow
            if (composeWindow != null) {
                val windowShown = composeWindow.window
                Logger.debug("Showing existing window")
                // Cancelling the pending disposal keeps the existing window and its composition.
                closeWindowJob?.cancel()
                closeWindowJob = null
                if (forceShow || !windowShown.isVisible) {
                    // The window is refitted only when a location was ever given; otherwise it
                    // keeps its current position and size.
                    if (lastKnownLocation != Point.zero) {
                        val (size, location) = fitWindowIntoScreen(lastKnownLocation)
                        windowShown.setLocation(location.x, location.y)
                        windowShown.setSize(size.width, size.height)
                    }
                    windowShown.isVisible = true
                    windowShown.toFront()
                    if (!OS.isMac) setupWindowPlatformSpecific(composeWindow)
                    if (OS.isMac) NativeInteropMacOs.allowActivation()
                    onWindowShown(navigator)
                } else {
                    hideWindow(windowShown)
                }
            } else {
                if (OS.isMac) NativeInteropMacOs.allowActivation()
                create(initialScreen ?: uiGlobalState.state.value.toScreen())
                if (!settingsManager.settings.value.ui.windowMode) onWindowShown(navigator)
            }
        }
    }

    // Maps the global modal state to the screen that a newly created window opens on. Normal opens
    // Main.
    private fun UIModalState.toScreen(): Screen = when (val state = this) {
        is UIModalState.CandidateEnterpriseConfig -> Screen.ProposeEnterpriseConfig(state.config)
        is UIModalState.FeedjetItem -> Screen.ProposeInstall(state.toolBuild)
        is UIModalState.LicenseAgreement -> Screen.LicenseAgreement(state.toolAndItem)
        is UIModalState.NewLicenseAgreement -> Screen.NewLicenseAgreement(state.licenseAgreement, state.toolName)
        is UIModalState.Progress -> Screen.ModalAction(state.message)
        is UIModalState.MigrationTo2_0 -> Screen.MigrationTo2_0
        UIModalState.Normal -> Screen.Main
    }

    // Does nothing if the window is already hidden. Otherwise the window is hidden at once and
    // onWindowHidden is called. A job on the Swing dispatcher then waits reuseWindowTimeout,
    // outside window mode only and with negative values treated as zero, before disposing the
    // window.
    private fun hideWindow(window: Window) {
        Logger.info("Hiding window")
        if (!window.isVisible)
            return

        closeWindowJob?.cancel()
        closeWindowJob = launch(Dispatchers.Swing) {
            if (!settingsManager.settings.value.ui.windowMode) {
                delay(settingsManager.settings.value.internal.reuseWindowTimeout.coerceAtLeast(Duration.ZERO))
            }

            Logger.debug("Closing hidden window")

            try {
                window.isVisible = false
                window.dispose()
            } catch (t: Throwable) {
                Logger.error(t, "Failed to close hidden window")
            }

            // Clearing these fields sends the next toggleWindowVisibility down the create path.
            // runCatching ignores any failure while removing the listener from the disposed
            // window.
            focusListener?.let {
                runCatching { window.removeWindowFocusListener(it) }
                focusListener = null
            }
            composeApplicationWindow?.dispose()
            composeApplicationWindow = null
            composeWindow = null
            closeWindowJob = null
            launch(Dispatchers.IO) { System.gc() }
        }
        window.isVisible = false
        onWindowHidden()
        launch(Dispatchers.IO) { System.gc() }
    }

    // Registers the window's hotkeys; called once per window from composition. An action returning
    // true consumes the key.
    private fun ApplicationShortcuts(
        window: ComposeApplicationWindow,
        navigator: Navigator,
        applicationManager: ApplicationManager,
        settingsManager: SettingsManager,
    ) {
        // Back on the main screen hides the window. In window mode it hides directly; otherwise it
        // passes a synthetic deactivation event to the focus listener to trigger its focus-loss
        // handling. On any other screen it returns false and the key goes on to other handlers.
        window.addShortcut(NavigateBack) {
            val current = navigator.current
            val backQuick = current.value == Screen.Main

            if (backQuick) {
                if (settingsManager.settings.value.ui.windowMode) {
                    uiGlobalState.launch { hideWindow() }
                } else {
                    val listener = focusListener
                    listener?.windowLostFocus(WindowEvent(window.window, WindowEvent.WINDOW_DEACTIVATED))
                }
                true
            } else {
                false
            }
        }
        window.addShortcut(NavigateToSettings) {
            statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.HOTKEY
            }
            navigator.navigate(Screen.Settings())
            true
        }
        // The kitchen sink hotkey exists only in snapshot builds or when the internal setting
        // allows it. The setting is read once, when the shortcuts are registered.
        if (Build.isSNAPSHOT || settingsManager.settings.value.internal.allowKitchenSink) {
            window.addShortcut(NavigateToKitchenSink) {
                navigator.navigate(Screen.KitchenSink)
                true
            }
        }
        window.addShortcut(CheckForUpdates) {
            launch { applicationManager.checkForUpdates() }
            true
        }
        window.addShortcut(QuitApp) {
            // The window is hidden before the asynchronous quit starts.
            window.window?.isVisible = false
            launch { this@ToolboxUi.applicationManager.quit() }
            true
        }
    }

    // Returns the bounds and insets of the first screen containing location, falling back to the
    // first screen.
    private fun getDisplaySize(location: Point): Pair<Rectangle?, Insets> {
        return try {
            val allScreens = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration }
            Logger.info("Available screens ${allScreens.joinToString { it.bounds.toString() }}")
            // With an empty screen list, first() throws and the catch returns null bounds with
            // zero insets.
            val screen = allScreens.firstOrNull { it.bounds.contains(location.x, location.y) } ?: allScreens.first()
            val size = screen?.bounds
            val insets = screen?.let { Toolkit.getDefaultToolkit().getScreenInsets(it) } ?: Insets(0, 0, 0, 0)
            Logger.info("Display size $size with insets $insets for $location")
            size to insets
        } catch (t: Throwable) {
            Logger.warn("Cannot get display size: ${t.message}")
            null to Insets(0, 0, 0, 0)
        }
    }
}

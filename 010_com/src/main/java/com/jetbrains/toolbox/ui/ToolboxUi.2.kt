/*
 * Builds and manages the application window. toggleWindowVisibility runs on the Swing thread and
 * either reuses, hides or creates the window. create builds a Frame or Dialog, sized and placed by
 * fitWindowIntoScreen. ToolboxWindowContent passes every manager to Compose through composition
 * locals. ComposeApplicationWindow adapts the AWT window for the UI library: it routes key events
 * to registered shortcuts and can pause the focus listener around an action. Hiding does not
 * dispose at once. hideWindow schedules closeWindowJob, and a show that arrives before the job
 * runs cancels it and reuses the window. When the job does run, it clears focusListener,
 * composeApplicationWindow and composeWindow.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.SwipeableState
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.platform.LocalLocalization
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.ea.ExceptionCollector
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.platform.setupWindowPlatformSpecific
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.tools.ToolStatusManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.ui.components.BackgroundColors
import com.jetbrains.toolbox.desktop.hotkeys.localizeHotKeyNames
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.NavigatorImpl
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import com.jetbrains.toolbox.ui.navigation.NavigateToGateway
import com.jetbrains.toolbox.ui.navigation.NavigateToKitchenSink
import com.jetbrains.toolbox.ui.navigation.NavigateToSettings
import com.jetbrains.toolbox.ui.navigation.CheckForUpdates
import com.jetbrains.toolbox.ui.navigation.QuitApp
import org.jetbrains.crystal.ApplicationWindow
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.LocalExternalResourceLoader
import org.jetbrains.crystal.Shortcut
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.theme.darkTheme
import org.jetbrains.crystal.theme.lightTheme
import org.tinylog.kotlin.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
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
import java.util.concurrent.CancellationException
import javax.imageio.ImageIO
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Creates, shows and hides the application window and hosts its Compose content.
 */
class ToolboxUi(
  private val onWindowShown: (Navigator) -> Unit,
  private val onWindowHidden: () -> Unit,
  private val themeManager: ThemeManager,
  private val applicationManager: ApplicationManager,
  private val toolManager: ToolManager,
  private val accountManager: AccountManager,
  internal val osIntegrationManager: OSIntegrationManager,
  private val snackbarManager: SnackbarManagerImpl,
  private val settingsManager: SettingsManager,
  internal val storageManager: StorageManager,
  private val endUserAgreementManager: EndUserAgreementManager,
  private val downloadManager: DownloadManager,
  internal val statisticsManager: StatisticsManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val serviceManager: ServiceManager,
  private val onboardingManager: OnboardingManager,
  private val shellLaunchersDirectoryManager: ShellLaunchersDirectoryManager,
  private val shellLauncherNameValidator: ShellLauncherNameValidator,
  private val processLauncher: ProcessLauncher,
  private val toolLauncher: ToolLauncher,
  internal val uiGlobalState: UIGlobalState,
  private val i18nManager: I18nManager,
  internal val toolViewManager: ToolViewManager,
  internal val toolboxAppViewManager: ToolboxAppViewManager,
  internal val projectViewManager: ProjectViewManager,
  private val toolStatusManager: ToolStatusManager,
  private val exceptionCollector: ExceptionCollector,
  private val exitTrigger: ExitTrigger,
  private val coroutineScope: CoroutineScope
) {
  // Outlives each window. performSave results are merged in on hide and whenever the navigator
  // saves. The next create restores from this map through a new SaveableStateRegistry, so
  // remembered UI state survives a window being disposed and rebuilt.
  private val savedState = mutableMapOf<String, List<Any?>>()

  // Point.zero means no location is known, and fitWindowIntoScreen then uses the screen under the
  // mouse. Only toggleWindowVisibility updates this, and only when it is given a non-zero
  // location.
  private var lastKnownLocation: Point = Point.zero
  // Milliseconds of the last show or hide. On Windows, toggleWindowVisibility drops non-forced
  // requests that arrive within 250 ms of it. The focus listener's hide path also stamps it, so a
  // toggle that arrives just after a focus-loss hide is dropped there too.
  private var lastShowStateChange = 0L
  // Created anew by each create and set to null when the close job runs. The Back shortcut sends
  // it a synthetic deactivation event.
  private var focusListener: ToolboxWindowFocusListener? = null
  // Pending deferred disposal of a hidden window. A show cancels it so the same window is reused,
  // and each hideWindow(window) replaces it.
  private var closeWindowJob: Job? = null
  // This field and composeWindow are set by create and cleared together by the close job. A null
  // composeWindow is what makes toggleWindowVisibility build a new window.
  private var composeApplicationWindow: ComposeApplicationWindow? = null
  private var composeWindow: ComposeBaseWindow? = null
  // Assigned inside ToolboxWindowContent's composition. Because it is lateinit, any read before
  // that first composition throws UninitializedPropertyAccessException.
  lateinit var navigator: NavigatorImpl

  // Loaded once for every window. A missing resource gives null through the safe call, and a read
  // failure is logged and also gives null, so the window then has no icon.
  private val icon = try {
    Thread.currentThread().contextClassLoader.getResourceAsStream("toolbox.png")?.use { ImageIO.read(it) }
  }
  catch (t: Throwable) {
    Logger.error(t)
    null
  }

  private var dummyComponent: JFrame? = null

  init {
    // Keeps hotkey display names in step with the UI language setting for as long as
    // coroutineScope lives.
    localizeHotKeyNames(settingsManager.settings.mapState { it.ui.language }, coroutineScope, OS.type)
  }

  // Builds a new window: sizes and places it, chooses Frame or Dialog, wires the focus and close
  // listeners, sets the Compose content and shows it. toggleWindowVisibility calls it from
  // invokeLater, and only when composeWindow is null, so it runs on the Swing thread.
  private fun create(initialScreen: Screen) {

    // invisible off-screen frame, created only once
    if (dummyComponent == null) {
      dummyComponent = JFrame().apply {
        defaultCloseOperation = JFrame.HIDE_ON_CLOSE
        size = Dimension(0, 0)
        setLocation(java.awt.Point(-1000000, -1000000))
        isVisible = false
      }
    }

    Logger.info("Created window with initial screen ${initialScreen.id}")

    val skiaLayerAnalytics = SkiaLayerAnalyticsImpl(statisticsManager)

    // On the first show lastKnownLocation is Point.zero, so the window goes on the screen under
    // the mouse, in a corner chosen by fitWindowIntoScreen.
    val (size, fittedLocation) = fitWindowIntoScreen(lastKnownLocation)
    val uiSettings = settingsManager.settings.value.ui
    val internalSettings = settingsManager.settings.value.internal
    // windowMode gives a regular Frame. Otherwise a Dialog is used, which is undecorated outside
    // macOS and always on top on Windows.
    val composeWindow = if (uiSettings.windowMode) {
      ComposeBaseWindow.Frame(skiaLayerAnalytics)
    }
    else {
      ComposeBaseWindow.Dialog(skiaLayerAnalytics)
    }
    composeWindow.title = "Acme Launcher"
    composeWindow.iconImage = icon
    composeWindow.isResizable = false
    composeWindow.isUndecorated = !OS.isMac && !uiSettings.windowMode
    composeWindow.setSize(size.width, size.height)
    composeWindow.setLocation(fittedLocation.x, fittedLocation.y)
    // HIDE_ON_CLOSE together with the windowClosing listener below sends the close button through
    // hideWindow(window), so closing uses the deferred disposal and does not dispose at once.
    composeWindow.defaultCloseOperation = JFrame.HIDE_ON_CLOSE
    // Errors raised in the window's Compose content are logged and passed to exceptionCollector.
    composeWindow.exceptionHandler = {
      Logger.error(it)
      exceptionCollector.log(it)
    }


    val window = composeWindow.window

    // Picks the current theme's background, using the gateway variants when the internal gateway
    // flag is set. Copying it to the AWT window makes the area behind the Compose content match
    // the theme.
    val theme = (if (themeManager.isDarkTheme.value)
      if (internalSettings.gateway) gatewayDarkTheme else darkTheme
    else
      if (internalSettings.gateway) gatewayLightTheme else lightTheme).background


    window.background = Color(theme.red, theme.green, theme.blue, theme.alpha)

    // canBeSaved rejects only SwipeableState. Every other object, including the NavigatorImpl and
    // SnackbarHostState from rememberSaveable, is therefore stored as-is in savedState and handed
    // to the next window.
    val saveableStateRegistry = SaveableStateRegistry(savedState) { it !is SwipeableState<*> }

    // The hide callback hides the window first, then stamps lastShowStateChange, then saves UI
    // state into savedState, all before the close job can dispose the window.
    focusListener = ToolboxWindowFocusListener(
      windowMode = uiSettings.windowMode,
      setWindowFocused = { focused -> uiGlobalState.setWindowFocused(focused) },
      onWindowShown = { onWindowShown(navigator) },
      hideWindow = {
        hideWindow(it)
        lastShowStateChange = System.currentTimeMillis()
        savedState += saveableStateRegistry.performSave()
      }
    )
    window.addWindowFocusListener(focusListener)

    window.addWindowListener(object : WindowAdapter() {
      override fun windowClosing(e: WindowEvent?) {
        hideWindow(window)
      }
    })

    // pack with preferredSize set lays the window out at the fitted size before it is shown.
    window.isAutoRequestFocus = true
    window.preferredSize = java.awt.Dimension(size.width, size.height)
    window.pack()

    // On macOS, platform setup runs here, before the content is set. On other systems it runs
    // after the window becomes visible, further down.
    if (OS.isMac) {
      setupWindowPlatformSpecific(composeWindow)
    }

    val urlHandler = UrlHandler(osIntegrationManager)

    // Receives the same focusListener, so preventWindowFocusLoss can suspend hiding on focus loss.
    val aWindow = ComposeApplicationWindow(composeWindow, focusListener, coroutineScope)

    // Preview key events go to shortcuts registered with onPreviewEvent. Ordinary key events go to
    // the other shortcuts, with defaultKeyAction as the fallback.
    composeWindow.setContent(
      onPreviewKeyEvent = aWindow::onPreviewKeyEvent,
      onKeyEvent = aWindow::onKeyEvent,
    ) {
      // Onboarding takes priority over the end-user agreement, and both take priority over the
      // requested screen. For example, with onboarding finished but the agreement not accepted,
      // EndUserAgreement is shown whatever initialScreen is.
      val startScreen = when {
        !onboardingManager.technicalOnboardingFinished.value -> Screen.Onboarding
        !endUserAgreementManager.accepted -> Screen.EndUserAgreement
        else -> initialScreen
      }

      // The setting is read as state, so toggling it adds or removes the detection effect on
      // recomposition. Leaving composition cancels the effect.
      if (settingsManager.settings.mapState { it.internal.frameFreezeDetectEnabled }.collectAsState().value) {
        LaunchedEffect(Unit) {
          frameFreezeDetection()
        }
      }

      ToolboxWindowContent(saveableStateRegistry, startScreen, urlHandler, aWindow)
    }

    composeApplicationWindow = aWindow

    // Location and size are applied again once the window is visible, and toFront raises it.
    window.isVisible = true
    window.setLocation(java.awt.Point(fittedLocation.x, fittedLocation.y))
    window.size = Dimension(size.width, size.height)
    window.toFront()
    // On Windows a non-window-mode dialog stays on top, and platform setup is posted as a later
    // Swing event, after the show has been handled.
    if (OS.isWindows) {
      window.isAlwaysOnTop = !uiSettings.windowMode
      SwingUtilities.invokeLater {
        setupWindowPlatformSpecific(composeWindow)
      }
    }
    else {
      setupWindowPlatformSpecific(composeWindow)
    }

    Logger.info("Using Compose Graphics API ${composeWindow.renderApi}")

    this.composeWindow = composeWindow
  }

  // Root composable of the window. It creates or restores the navigator, provides the managers as
  // composition locals, connects snackbars, applies the theme, and starts the start-screen and
  // shortcut effects.
  @Composable
  private fun ToolboxWindowContent(
    saveableStateRegistry: SaveableStateRegistry,
    startScreen: Screen,
    urlHandler: UrlHandler,
    composeApplicationWindow: ComposeApplicationWindow
  ) {
    // When a previous window saved it, rememberSaveable restores the NavigatorImpl from
    // savedState, so navigation state survives disposal. startScreen and the stored tab are used
    // only when no saved navigator exists.
    navigator = rememberSaveable {
      // saveState pushes UI state into savedState, and onScreenChange runs toolboxWindowTab on
      // coroutineScope. constructStatistics logs a CLOSE event for the screen being left. Only
      // settings, the what's-new screens, third-party and leftover-directories log anything; every
      // other screen logs nothing.
      NavigatorImpl(
        initialScreen = startScreen,
        initialTab = storageManager.storage.value.selectedMainPageTab,
        saveState = { savedState += saveableStateRegistry.performSave() },
        onScreenChange =  { tab ->
          coroutineScope.launch { toolboxWindowTab(tab) }
        },
        constructStatistics =  {
          val navigationContext = this
          when (val from = navigationContext.from) {
            is Screen.Settings -> statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
              action = FusEnums.UIAction.CLOSE
              generator = navigationContext.generator
            }
            is Screen.WhatsNewInAvailableTool -> statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
              action = FusEnums.UIAction.CLOSE
              generator = navigationContext.generator
              // Tool what's-new events also carry the tool id and build number of the distribution
              // shown.
              withTool(from.distributionId.toolId, from.distributionId.buildNumber)
            }
            is Screen.WhatsNewInApp -> statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
              action = FusEnums.UIAction.CLOSE
              generator = navigationContext.generator
            }
            is Screen.WhatsNewInCurrentApp -> statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
              action = FusEnums.UIAction.CLOSE
              generator = navigationContext.generator
              // Current-app what's-new events carry this build's number.
              withSelf(Build.buildNumber)
            }
            is Screen.ThirdParty -> statisticsManager.logger.log(
              Fus.Counters.UI.thirdPartySoftware,
              FusEnums.UIAction.CLOSE,
              navigationContext.generator
            )
            is Screen.LeftoverIDEDirectories -> statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
              action = FusEnums.UIAction.CLOSE
              generator = navigationContext.generator
            }
            else -> {}
          }
        }
      )
    }

    // Screens read the managers from these locals instead of taking them as parameters. LocalI18n
    // holds the collected state and recomposes when the language changes, while LocalLocalization
    // receives the state flow itself.
    CompositionLocalProvider(
      LocalSaveableStateRegistry provides saveableStateRegistry,
      LocalSettingsManager provides settingsManager,
      LocalApplicationWindow provides composeApplicationWindow,
      LocalNavigator provides navigator,
      LocalApplicationManager provides applicationManager,
      LocalAccountManager provides accountManager,
      LocalOsIntegration provides osIntegrationManager,
      LocalStorageManager provides storageManager,
      LocalThemeManager provides themeManager,
      LocalI18n provides i18nManager.state.collectAsState().value,
      LocalLocalization provides PlatformLocalizationImpl(i18nManager.state),
      LocalSnackbarManager provides snackbarManager,
      LocalExternalResourceLoader provides ResourceLoader(downloadManager),
      LocalStatisticsManager provides statisticsManager,
      LocalEnterpriseConfigManager provides enterpriseConfigManager,
      LocalMinimumInteractiveComponentEnforcement provides false,
      LocalServiceManager provides serviceManager,
      LocalEndUserAgreementManager provides endUserAgreementManager,
      LocalOnboardingManager provides onboardingManager,
      LocalShellLaunchersDirectoryManager provides shellLaunchersDirectoryManager,
      LocalShellLauncherNameValidator provides shellLauncherNameValidator,
      LocalToolLauncher provides toolLauncher,
      LocalProcessLauncher provides processLauncher,
      LocalToolManager provides toolManager,
      LocalToolStatusManager provides toolStatusManager,
      LocalBackgroundColors provides remember { mutableStateOf(BackgroundColors.defaults) },
      LocalUriHandler provides urlHandler,
      LocalExitTrigger provides exitTrigger
    ) {

      // The SnackbarHostState is stored through the registry, so the same host state is reused
      // across windows. connect is called with it on every recomposition.
      val scaffoldState = rememberScaffoldState(
        snackbarHostState = rememberSaveable { SnackbarHostState() }
      )
      snackbarManager.connect(scaffoldState.snackbarHostState)

      // The theme follows isDarkTheme live.
      UiTheme(themeManager.isDarkTheme.collectAsState().value) {
        toolboxWindowLayout(
          scaffoldState = scaffoldState
        )
      }
    }

    // Keyed on startScreen, so toolboxWindowStart runs again if a change in onboarding or
    // agreement state alters the start screen.
    LaunchedEffect(startScreen) {
      toolboxWindowStart(startScreen)
    }

    // Runs when the content enters composition. ApplicationShortcuts does not suspend; it only
    // adds shortcuts to this window's list, which dispose clears.
    LaunchedEffect(Unit) {
        ApplicationShortcuts(
          composeApplicationWindow,
          navigator,
          applicationManager,
          settingsManager,
          exitTrigger,
          coroutineScope,
      )
    }
  }

  // Exposes the AWT window to the UI library as an ApplicationWindow. It owns the shortcut list
  // and the default key actions, answers size and handle queries, and drops its window reference
  // once the AWT window is closed.
  class ComposeApplicationWindow(
    composeWindow: ComposeBaseWindow,
    private val focusListener: ToolboxWindowFocusListener?,
    private val coroutineScope: CoroutineScope,
  ) : ApplicationWindow {
    /**
     * Null after dispose. window then returns null and size returns Unspecified, while handle
     * throws a NullPointerException from !!.
     */
    private var _composeWindow: ComposeBaseWindow? = composeWindow

    private val shortcuts = mutableListOf<Shortcut>()

    /**
     * Fallback handlers per event type. onKeyEvent uses them for non-key-down events and for
     * key-downs that match no non-preview shortcut.
     */
    override val defaultKeyAction = mutableMapOf<KeyEventType, (KeyEvent) -> Boolean>()

    init {
      // This drops all shortcuts and the window reference on dispose, independently of the deferred
      // disposal in ToolboxUi.
      composeWindow.window.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(e: WindowEvent) {
          dispose()
        }
      })
    }

    override val window: Window?
      get() = _composeWindow?.window

    override val handle: Long
      get() = _composeWindow!!.windowHandle

    /**
     * A 440x700 window gives Size(440f, 700f). Without a window the result is Size.Unspecified.
     */
    override val size: Size
      get() = window?.let {
        Size(it.width.toFloat(), it.height.toFloat())
      } ?: Size.Unspecified
    /**
     * Pixel values are reused as dp values without density conversion, so 440 px becomes 440.dp.
     * Unspecified maps to DpSize.Unspecified.
     */
    override val dpSize: DpSize
      get() = size.let {
        if (it == Size.Unspecified) {
          DpSize.Unspecified
        } else {
          DpSize(it.width.dp, it.height.dp)
        }
      }

    /**
     * The dialog's owner is the underlying Frame or Dialog. After dispose the dialog has no owner.
     */
    override fun createFileDialog(): FileDialog =
      when (val composeWindow = _composeWindow) {
        null -> FileDialog(null as Frame?)
        is ComposeBaseWindow.Frame -> FileDialog(composeWindow.value)
        is ComposeBaseWindow.Dialog -> FileDialog(composeWindow.value)
      }

    fun dispose() {
      shortcuts.clear()
      _composeWindow = null
    }

    /**
     * Only key-down events reach shortcuts. any stops at the first action that returns true, so
     * later matching shortcuts are not invoked. A true result consumes the event.
     */
    fun onPreviewKeyEvent(key: KeyEvent): Boolean {
      if (key.type != KeyEventType.KeyDown) return false
      val handledShortcuts = shortcuts.filter { it.hotkey.matches(key) && it.isOnPreviewEvent }
      if (handledShortcuts.isEmpty()) return false
      return handledShortcuts.any { it.action() }
    }

    private fun callDefaultKeyAction(keyEvent: KeyEvent): Boolean {
      return defaultKeyAction[keyEvent.type]?.invoke(keyEvent) ?: false
    }

    /**
     * Key-ups and other event types go straight to defaultKeyAction, as does a key-down matching
     * no non-preview shortcut. If shortcuts match but all of them return false, the result is
     * false and the fallback is not tried.
     */
    fun onKeyEvent(key: KeyEvent): Boolean {
      if (key.type != KeyEventType.KeyDown) return callDefaultKeyAction(key)
      val handledShortcuts = shortcuts.filter { it.hotkey.matches(key) && !it.isOnPreviewEvent }
      if (handledShortcuts.isEmpty()) return callDefaultKeyAction(key)
      return handledShortcuts.any { it.action() }
    }

    /**
     * Disables the focus listener while action runs. Re-enabling is posted to the Swing
     * dispatcher, after a 200 ms delay on Windows. Without a listener the action simply runs.
     */
    override fun preventWindowFocusLoss(action: () -> Unit) {
      val focusListener = focusListener
      if (focusListener != null) {
        focusListener.setEnabled(false)
        action()
        coroutineScope.launch(Dispatchers.Swing) {
          if (OS.isWindows) {
            delay(200.milliseconds)
          }
          focusListener.setEnabled(true)
        }
      }
      else {
        action()
      }
    }

    override fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean, action: () -> Boolean): Shortcut {
      val shortcut = Shortcut(hotkey, onPreviewEvent, action)
      shortcuts += shortcut
      return shortcut
    }

    override fun removeShortcut(shortcut: Shortcut) {
      shortcuts -= shortcut
    }
  }

  // getPointerInfo may return null or throw, for example HeadlessException. Both cases give null.
  private fun getMouseLocation(): Point? = kotlin.runCatching {
    val location = MouseInfo.getPointerInfo()?.location
    if (location != null) {
      Point(location.x, location.y)
    }
    else null
  }.getOrNull()

  // Width is always 440. Height is the smallest of 80% of the screen height, 700, and the screen
  // height minus the top and bottom insets; it is 700 when no screen is known. For example, a
  // 768-high screen with a 40 px bottom inset gives min(614, min(700, 728)) = 614.
  private fun fitWindowIntoScreen(location: Point): Pair<IntSize, IntOffset> {
    val displaySize = if (location == Point.zero) {
      val mouseLocation = getMouseLocation() ?: Point.zero
      getDisplaySize(mouseLocation)
    } else {
      getDisplaySize(location)
    }
    val (screen, insets) = displaySize
    val size = IntSize(440, screen?.let {
      minOf(
        (it.height * 0.8).toInt(),
        minOf(700, screen.height - insets.bottom - insets.top)
      )
    } ?: 700)

    // Clamps the window so it lies inside the screen's usable area. For example, on a 1920x1080
    // screen at 0,0 with a 40 px bottom inset and a 440x700 window, x is kept in 0..1480 and y in
    // 0..340. Without a screen the point is used unchanged.
    fun loc(x: Int, y: Int): IntOffset {
      return if (screen != null) {
        IntOffset(
          x.coerceIn(screen.x + insets.left, screen.x + screen.width - insets.right - size.width),
          y.coerceIn(screen.y + insets.top, screen.y + screen.height - insets.bottom - size.height)
        )
      } else {
        IntOffset(x, y)
      }
    }

    // With no known location, the starting point is the screen's bottom-right corner on Windows
    // and its top-right corner elsewhere. loc then pulls it inside, so (1920,1080) on the screen
    // above becomes (1480,340).
    val setupLocation = if (location == Point.zero && screen != null) {
      if (OS.isWindows) {
        Point(screen.x + screen.width, screen.y + screen.height)
      }
      else {
        Point(x = screen.x + screen.width, y = screen.y)
      }
    }
    else location

    val fittedLocation = loc(setupLocation.x, setupLocation.y)
    Logger.info("Window $size at $location -> $fittedLocation")
    return Pair(size, fittedLocation)
  }

  fun showWindow() {
    toggleWindowVisibility(forceShow = true)
  }

  // Only hides the window. Unlike hideWindow(window), it starts no disposal job and does not call
  // onWindowHidden.
  fun hideWindow() {
    if (composeWindow != null) {
      SwingUtilities.invokeLater {
        composeWindow?.window?.isVisible = false
      }
    }
  }

  // Runs on the Swing thread. Disposing fires windowClosed, and the ComposeApplicationWindow
  // listener then clears its shortcuts and window reference.
  fun hideAndDispose() {
    if (composeWindow != null) {
      SwingUtilities.invokeLater {
        composeWindow?.window?.isVisible = false
        composeWindow?.window?.dispose()
      }
    }
  }

  // The debounce and the location update run on the caller's thread; everything else is posted to
  // the Swing thread. An existing window is shown when forced or hidden, and hidden otherwise.
  // Without a window, one is created for initialScreen or for the screen derived from the global
  // modal state.
  fun toggleWindowVisibility(
    location: Point = Point.zero,
    initialScreen: Screen? = null,
    forceShow: Boolean = false,
  ) {
    val now = System.currentTimeMillis()
    val delta = now - lastShowStateChange
    // For example, two calls 120 ms apart on Windows: the second is logged and dropped unless
    // forceShow is set.
    if (OS.isWindows && (delta < 250L) && !forceShow) {
      Logger.info("Repeated window show request in ${delta}ms")
      return
    }
    lastShowStateChange = now

    if (location != Point.zero) {
      lastKnownLocation = location
    }
    SwingUtilities.invokeLater {
      val composeWindow = composeWindow
      if (composeWindow != null) {
        val window = composeWindow.window
        Logger.debug("Showing existing window")
        // Cancelling the pending close job keeps the hidden window alive for reuse.
        closeWindowJob?.cancel()
        closeWindowJob = null
        if (forceShow || !window.isVisible) {
          // The window is refitted only when a location is known; otherwise it keeps its previous
          // bounds.
          if (lastKnownLocation != Point.zero) {
            val (size, fittedLocation) = fitWindowIntoScreen(lastKnownLocation)
            window.setLocation(fittedLocation.x, fittedLocation.y)
            window.setSize(size.width, size.height)
          }
          window.isVisible = true
          window.toFront()
          if (!OS.isMac) {
            setupWindowPlatformSpecific(composeWindow)
          }
          if (OS.isMac) {
            NativeInteropMacOs.allowActivation()
          }
          onWindowShown(navigator)
          if (initialScreen != null) {
            navigator.navigate(initialScreen)
          }
        } else {
          // A visible window toggled without forceShow is hidden, which starts the deferred close.
          hideWindow(window)
        }
      } else {
        if (OS.isMac) {
          NativeInteropMacOs.allowActivation()
        }
        val screen = initialScreen ?: toScreen(uiGlobalState.state.value)
        create(screen)
        // In non-window mode onWindowShown is called right after creation. In window mode it is
        // not called here.
        if (!settingsManager.settings.value.ui.windowMode) {
          onWindowShown(navigator)
        }
      }
    }
  }

  // Maps each pending modal state to the screen that presents it; Normal opens Main.
  private fun toScreen(state: UIModalState): Screen = when (state) {
    is UIModalState.CandidateEnterpriseConfig -> Screen.ProposeEnterpriseConfig(state.config)
    is UIModalState.FeedjetItem -> Screen.ProposeInstall(state.toolBuild)
    is UIModalState.LicenseAgreement -> Screen.LicenseAgreement(state.licenseAgreement, state.toolName)
    is UIModalState.Progress -> Screen.ModalAction(state.message)
    UIModalState.Normal -> Screen.Main
  }

  // Hides the window at once and calls onWindowHidden, then schedules disposal. In non-window mode
  // disposal waits reuseWindowTimeout, with negative values treated as zero; in window mode it
  // waits for nothing. An already hidden window returns early, so no second job is scheduled for
  // it.
  private fun hideWindow(window: Window) {
    Logger.info("Hiding window")
    if (!window.isVisible) {
      return
    }
    // At most one close job is pending at any time.
    closeWindowJob?.cancel()
    closeWindowJob = coroutineScope.launch(Dispatchers.Swing) {
      if (!settingsManager.settings.value.ui.windowMode) {
        val timeout = settingsManager.settings.value.internal.reuseWindowTimeout
        delay(timeout.coerceAtLeast(Duration.ZERO))
      }
      Logger.debug("Closing hidden window")
      try {
        window.isVisible = false
        window.dispose()
      } catch (t: Throwable) {
        Logger.error(t, "Failed to close hidden window")
      }
      // Failures to remove the listener are ignored, except cancellation, which is rethrown so the
      // job can stop.
      focusListener?.let {
        try {
          window.removeWindowFocusListener(it)
        } catch (c: CancellationException) {
          throw c
        } catch (t: Throwable) {
          // do nothing
        }
      }
      // With composeWindow cleared, the next toggle builds a new window from savedState.
      focusListener = null
      composeApplicationWindow?.dispose()
      composeApplicationWindow = null
      composeWindow = null
      closeWindowJob = null
      launch(Dispatchers.IO) {
        System.gc()
      }
    }
    // Runs before the job body, because Dispatchers.Swing posts that body as a later Swing event.
    window.isVisible = false
    onWindowHidden()
    coroutineScope.launch(Dispatchers.IO) {
      System.gc()
    }
  }

  // Registers the window's keyboard shortcuts. The settings checks are read once, at registration,
  // so later changes to those settings do not add or remove shortcuts.
  private fun ApplicationShortcuts(
    window: ComposeApplicationWindow,
    navigator: Navigator,
    applicationManager: ApplicationManager,
    settingsManager: SettingsManager,
    exitTrigger: ExitTrigger,
    coroutineScope: CoroutineScope,
  ) {
    // On Main, Back either runs navigateBackCoroutine in window mode or sends the focus listener a
    // synthetic deactivation event, so the window hides as on a real focus loss. On other screens
    // it returns false and the event is not consumed.
    window.addShortcut(NavigateBack, onPreviewEvent = false) {
      if (navigator.current.value == Screen.Main) {
        if (settingsManager.settings.value.ui.windowMode) {
          coroutineScope.launch { navigateBackCoroutine() }
        }
        else {
          focusListener?.windowLostFocus(
            WindowEvent(window.window, WindowEvent.WINDOW_DEACTIVATED)
          )
        }
        true
      }
      else
        false
    }
    window.addShortcut(NavigateToSettings, onPreviewEvent = false) {
      statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.HOTKEY
      }
      navigator.navigate(Screen.Settings())
      true
    }
    // Registered only in snapshot builds or when the internal allowKitchenSink setting is on.
    if (Build.isSNAPSHOT || settingsManager.settings.value.internal.allowKitchenSink) {
      window.addShortcut(NavigateToKitchenSink, false) {
        navigator.navigate(Screen.KitchenSink)
        true
      }
    }
    if (settingsManager.settings.value.internal.gateway) {
      window.addShortcut(NavigateToGateway, false) {
        navigator.navigate(Screen.GatewayPlugins)
        true
      }
    }
    window.addShortcut(CheckForUpdates, onPreviewEvent = false) {
      coroutineScope.launch {
        runCheckForUpdates(applicationManager)
      }
      true
    }
    window.addShortcut(QuitApp, onPreviewEvent = false) {
      // The window is hidden before the exit is triggered.
      window.window?.isVisible = false
      exitTrigger.triggerExit("Quit App shortcut invoked")
      true
    }
  }

  // Picks the screen whose bounds contain the point, or else the first screen. For example, with
  // screens at x 0..1919 and 1920..3839, a point at (2500,300) picks the second. With no screens,
  // first() throws, and the catch returns null bounds with zero insets; fitWindowIntoScreen then
  // uses height 700 and the unclamped location.
  private fun getDisplaySize(location: Point): Pair<Rectangle?, Insets> {
    return try {
      val allScreens = GraphicsEnvironment
        .getLocalGraphicsEnvironment()
        .screenDevices.map { it.defaultConfiguration }
      Logger.info("Available screens ${allScreens.joinToString { it.bounds.toString() }}")
      val configuration = allScreens.firstOrNull { it.bounds.contains(location.x, location.y) } ?: allScreens.first()
      val bounds = configuration?.bounds
      val insets: Insets = configuration?.let { Toolkit.getDefaultToolkit().getScreenInsets(it) } ?: Insets(0, 0, 0, 0)
      Logger.info("Display size $bounds with insets $insets for $location")
      bounds to insets
    }
    catch (t: Throwable) {
      Logger.warn(t, "Cannot get display size")
      null to Insets(0, 0, 0, 0)
    }
  }
}

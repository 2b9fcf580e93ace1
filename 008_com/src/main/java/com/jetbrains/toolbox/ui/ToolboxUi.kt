/*
 * Shows one Compose desktop window, hosted in an AWT Frame when the windowMode setting is on and
 * in an undecorated popup Dialog otherwise (macOS keeps decorations). toggleWindowVisibility works
 * on the Swing event thread: it creates the window on first use and later shows or hides the
 * existing one. When the window is hidden it becomes invisible at once, and closeWindowJob
 * disposes it after a delay unless a new show cancels the job. The savedState map outlives each
 * window: hiding and navigating write performSave results into it, and every new
 * SaveableStateRegistry starts from it, so UI state survives recreation. ComposeApplicationWindow
 * routes key events to shortcuts registered by ApplicationShortcuts, and fitWindowIntoScreen sizes
 * and clamps the window inside the screen's usable area.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.SwipeableState
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.ExperimentalComposeUiApi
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
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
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
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolStatusManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.platform.setupWindowPlatformSpecific
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.ui.components.BackgroundColors
import com.jetbrains.toolbox.desktop.hotkeys.localizeHotKeyNames
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.NavigatorImpl
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.CheckForUpdates
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import com.jetbrains.toolbox.ui.navigation.NavigateToKitchenSink
import com.jetbrains.toolbox.ui.navigation.NavigateToSettings
import com.jetbrains.toolbox.ui.navigation.QuitApp
import java.awt.Color
import java.awt.Dialog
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
import javax.swing.WindowConstants
import kotlin.math.min
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import org.jetbrains.crystal.ApplicationWindow
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.LocalBlockingOverlayState
import org.jetbrains.crystal.BlockingOverlayState
import org.jetbrains.crystal.Shortcut
import org.jetbrains.crystal.LocalExternalResourceLoader
import org.jetbrains.crystal.theme.darkTheme
import org.jetbrains.crystal.theme.lightTheme
import org.jetbrains.crystal.input.Hotkey
import org.tinylog.kotlin.Logger

/**
 * Holds the collaborators that ToolboxWindowContent hands to the composable tree through
 * composition locals. onWindowShown receives the current navigator and runs when the window is
 * shown; onWindowHidden runs when the window is hidden.
 */
class ToolboxUi(
  private val onWindowShown: (navigator: Navigator) -> Unit,
  private val onWindowHidden: () -> Unit,
  private val themeManager: ThemeManager,
  private val applicationManager: ApplicationManager,
  private val toolManager: ToolManager,
  private val projectManager: ProjectManager,
  private val accountManager: AccountManager,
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
  private val toolViewManager: ToolViewManager,
  private val toolStatusManager: ToolStatusManager,
  private val coroutineScope: CoroutineScope,
) {
  /**
   * Loaded once per instance through the context class loader. The result is null if the resource
   * is missing, because use is then skipped, or if reading throws, which is logged; the window
   * then gets a null iconImage.
   */
  private val icon = try {
    Thread.currentThread().contextClassLoader.getResourceAsStream("toolbox.png")?.use { inputStream -> ImageIO.read(inputStream) }
  }
  catch (t: Throwable) {
    Logger.error(t)
    null
  }

  /**
   * Keyed by saveable key. putAll merges new values and overwrites existing keys, so the latest
   * save wins. Each new registry restores from this map, which is how screen state persists after
   * a hidden window is disposed.
   */
  private val savedState = mutableMapOf<String, List<Any?>>()

  /**
   * One instance for the life of this object, shared by every window it creates through
   * LocalBlockingOverlayState.
   */
  private val blockingOverlayState: BlockingOverlayState = BlockingOverlayState()
  /**
   * Assigned during the first composition of ToolboxWindowContent and reassigned on later
   * recompositions. Reading it before then throws UninitializedPropertyAccessException.
   */
  lateinit var navigator: NavigatorImpl
  /**
   * Point.zero means no position is known, and fitWindowIntoScreen then uses the screen under the
   * mouse. Only non-zero show locations overwrite it.
   */
  private var lastKnownLocation = Point.zero
  /**
   * Epoch milliseconds of the last show or hide. Both toggleWindowVisibility and the focus
   * listener's hide callback set it, and the Windows debounce measures against it.
   */
  private var lastShowStateChange = 0L
  private var dummyComponent: JFrame? = null

  /**
   * Listener of the current window. The delayed disposal removes it from the window and clears
   * this field.
   */
  private var focusListener: ToolboxWindowFocusListener? = null

  /**
   * Pending delayed disposal of a hidden window. It is non-null only between a hide and the
   * disposal running; a show cancels it so the same window is reused.
   */
  private var closeWindowJob: Job? = null
  private var composeApplicationWindow: ComposeApplicationWindow? = null
  private var composeWindow: ComposeBaseWindow? = null

  init {
    // Re-localizes hotkey names whenever the language setting changes, using the settings flow
    // narrowed to ui.language.
    localizeHotKeyNames(settingsManager.settings.mapState { it.ui.language }, coroutineScope, OS.type)
  }

  /**
   * Builds, fills and shows a new window. Callers run it inside SwingUtilities.invokeLater, so all
   * AWT calls here happen on the event thread. Bounds come from lastKnownLocation, or from the
   * mouse's screen when that is zero.
   */
  private fun create(initialScreen: Screen) {
    // Created only on the first call and kept across later window recreations; it is never made
    // visible.
    if (dummyComponent == null) {
      // invisible helper frame placed far off-screen
      dummyComponent = JFrame().apply {
        defaultCloseOperation = WindowConstants.HIDE_ON_CLOSE
        size = Dimension(0, 0)
        location = java.awt.Point(-1000000, -1000000)
        isVisible = false
      }
    }

    Logger.info("Created window with initial screen ${initialScreen.id}")

    val analytics = SkiaLayerAnalyticsImpl(statisticsManager = statisticsManager)
    val (size, fittedLocation) = fitWindowIntoScreen(lastKnownLocation)
    val uiSettings = settingsManager.settings.value.ui
    val internalSettings = settingsManager.settings.value.internal

    // Window mode gets a Frame, popup mode a Dialog. createFileDialog later relies on this split
    // to pick the dialog's parent.
    val composeWindowLocal = if (uiSettings.windowMode) {
      ComposeBaseWindow.Frame(analytics)
    }
    else {
      ComposeBaseWindow.Dialog(analytics)
    }.apply {
      title = "JetBrains Toolbox"
      iconImage = icon
      isResizable = false
      // Only the popup on Windows and Linux is undecorated; on macOS and in window mode the native
      // title bar stays.
      isUndecorated = !OS.isMac() && !uiSettings.windowMode
      setSize(size.width, size.height)
      setLocation(fittedLocation.x, fittedLocation.y)
      defaultCloseOperation = WindowConstants.HIDE_ON_CLOSE
    }

    val platformWindow = composeWindowLocal.window

    // Picks the same background color the Compose theme will use, from dark or light and gateway
    // or not, and copies it channel by channel into an AWT Color. The native window area therefore
    // matches the theme.
    val currentBackground = if (themeManager.isDarkTheme.value) {
      if (internalSettings.gateway) gatewayDarkTheme.background else darkTheme.background
    }
    else {
      if (internalSettings.gateway) gatewayLightTheme.background else lightTheme.background
    }
    val platformBackgroundColor = Color(currentBackground.red,
                                        currentBackground.green,
                                        currentBackground.blue,
                                        currentBackground.alpha)
    platformWindow.background = platformBackgroundColor

    // Restores from savedState. The canBeSaved predicate refuses SwipeableState values, so they
    // are never written into savedState.
    val saveableStateRegistry = SaveableStateRegistry(savedState) { it !is SwipeableState<*> }

    // Its callbacks forward focus changes to uiGlobalState and pass the navigator to
    // onWindowShown. The hide callback hides through the delayed-disposal path, stamps
    // lastShowStateChange (which the Windows debounce uses) and saves composable state into
    // savedState before disposal.
    val listener = ToolboxWindowFocusListener(
      uiSettings.windowMode,
      { uiGlobalState.setWindowFocused(it) },
      { onWindowShown(navigator) },
      {
        hideWindow(it)
        lastShowStateChange = System.currentTimeMillis()
        savedState.putAll(saveableStateRegistry.performSave())
      }
    )
    focusListener = listener

    platformWindow.addWindowFocusListener(listener)
    // The close button goes through the same delayed-disposal path as other hides instead of
    // closing the window immediately.
    platformWindow.addWindowListener(object : WindowAdapter() {
      override fun windowClosing(e: WindowEvent?) {
        hideWindow(platformWindow)
      }
    })
    platformWindow.isAutoRequestFocus = true
    // The preferred size makes pack() lay the window out at the fitted size; setLocation and
    // setSize are applied again after it becomes visible, so the final bounds are the fitted ones.
    platformWindow.preferredSize = Dimension(size.width, size.height)
    platformWindow.pack()

    if (OS.isMac()) {
      setupWindowPlatformSpecific(composeWindowLocal)
    }
    val urlHandler = UrlHandler(osIntegrationManager)

    // Wraps the window for composables. Its preview and regular key handlers become the window's
    // key callbacks, so shortcuts it registers see every key event.
    val applicationWindow = ComposeApplicationWindow(composeWindowLocal, listener, coroutineScope)
    composeWindowLocal.setContent(applicationWindow::onPreviewKeyEvent, applicationWindow::onKeyEvent) {
      ToolboxWindowContent(saveableStateRegistry, initialScreen, urlHandler, applicationWindow)
    }
    composeApplicationWindow = applicationWindow

    platformWindow.isVisible = true
    platformWindow.setLocation(fittedLocation.x, fittedLocation.y)
    platformWindow.setSize(size.width, size.height)

    platformWindow.toFront()

    // On Windows the popup stays above other windows and the platform setup waits for the next
    // event-thread tick. Other systems run the setup at once, so on macOS it runs twice, here and
    // at the earlier macOS-only call.
    if (OS.isWindows()) {
      platformWindow.isAlwaysOnTop = !uiSettings.windowMode
      // deferred to the next EDT tick
      SwingUtilities.invokeLater { setupWindowPlatformSpecific(composeWindowLocal) }
    }
    else {
      setupWindowPlatformSpecific(composeWindowLocal)
    }

    Logger.info("Using Compose Graphics API ${composeWindowLocal.renderApi}")

    composeWindow = composeWindowLocal
  }

  /**
   * Root composable of the window. Onboarding has priority over the end-user agreement, and both
   * take priority over the requested screen. The result is also the key of the LaunchedEffect that
   * syncs the start screen.
   */
  @OptIn(ExperimentalComposeUiApi::class, ExperimentalMaterialApi::class)
  @Composable
  private fun ToolboxWindowContent(saveableStateRegistry: SaveableStateRegistry, initialScreen: Screen, urlHandler: UrlHandler, composeApplicationWindow: ComposeApplicationWindow) {
    val startScreen = when {
      (!onboardingManager.technicalOnboardingFinished.value) -> Screen.Onboarding
      (!endUserAgreementManager.accepted) -> Screen.EndUserAgreement
      else -> initialScreen
    }
    // The rememberSaveable value is restored from the registry, and with it from savedState. The
    // callbacks, in order, save state into savedState, handle tab changes in the background and
    // react to each navigation, which has a receiver with from, to and generator.
    navigator = rememberSaveable {
      NavigatorImpl(
        startScreen,
        storageManager.storage.value.selectedMainPageTab,
        { savedState.putAll(saveableStateRegistry.performSave()) },
        { tab -> coroutineScope.launch { handleTabSelected(tab) } },
        {
          val context = this
          when {
            // Returning to Main while the Projects tab is selected refreshes the projects view
            // asynchronously.
            this@ToolboxUi.navigator.mainPageTab.value == Tab.Projects && context.to == Screen.Main -> {
              coroutineScope.launch { showProjectsMain() }
            }
          }

          // Logs a CLOSE statistics event for the screen being left, tagged with the navigation's
          // generator. Screens not listed log nothing.
          when (val from = context.from) {
            is Screen.Settings -> statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
              this.action = FusEnums.UIAction.CLOSE
              this.generator = context.generator
            }
            is Screen.WhatsNewInAvailableTool -> statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
              this.action = FusEnums.UIAction.CLOSE
              this.generator = context.generator
              // The event for a tool's What's New screen also carries that tool's id and build
              // number.
              from.distributionId.let { withTool(it.toolId, it.buildNumber) }
            }
            is Screen.WhatsNewInApp -> statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
              this.action = FusEnums.UIAction.CLOSE
              this.generator = context.generator
            }
            is Screen.WhatsNewInCurrentApp -> statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
              this.action = FusEnums.UIAction.CLOSE
              this.generator = context.generator
              withSelf(Build.buildNumber)
            }
            is Screen.ThirdParty -> statisticsManager.logger.log(Fus.Counters.UI.thirdPartySoftware, FusEnums.UIAction.CLOSE, context.generator)
            is Screen.LeftoverIDEDirectories -> statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
              this.action = FusEnums.UIAction.CLOSE
              this.generator = context.generator
            }
            else -> Unit
          }
        }
      )
    }

    // Every collaborator becomes a composition local, so screens read them without parameters.
    // LocalI18n collects the i18n state, so a language change recomposes this tree. Minimum
    // interactive size enforcement is turned off, so Material components are not padded to the
    // minimum touch size.
    CompositionLocalProvider(
      LocalSaveableStateRegistry provides saveableStateRegistry,
      LocalSettingsManager provides settingsManager,
      LocalApplicationWindow provides composeApplicationWindow,
      LocalBlockingOverlayState provides blockingOverlayState,
      LocalNavigator provides navigator,
      LocalApplicationManager provides applicationManager,
      LocalProjectManager provides projectManager,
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
      LocalEnterpriseInvitationManager provides enterpriseInvitationManager,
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
      LocalUiGlobalState provides uiGlobalState,
      LocalBackgroundColors provides remember { mutableStateOf(BackgroundColors.Defaults) },
      LocalUriHandler provides urlHandler,
    ) {
      // The snackbar host state is saveable, so it survives window recreation through savedState.
      // connect runs on every recomposition with the current host state.
      val scaffoldState: ScaffoldState = rememberScaffoldState(snackbarHostState = rememberSaveable { SnackbarHostState() })
      snackbarManager.connect(scaffoldState.snackbarHostState)
      // Collected as state, so switching themes recomposes the scaffold with the new palette.
      val isDarkTheme by themeManager.isDarkTheme.collectAsState()
      UiTheme(isDarkTheme) {
        ToolboxWindowScaffold(scaffoldState, this@ToolboxUi)
      }
    }

    // Runs again only when startScreen changes, for example once onboarding finishes or the
    // agreement is accepted.
    LaunchedEffect(startScreen) { syncStartScreen(startScreen,this@ToolboxUi) }

    // Keyed on Unit, so it registers once per window composition. The shortcuts are cleared when
    // that window is disposed, and the next window registers them again.
    LaunchedEffect(Unit) {
      ApplicationShortcuts(
        window = composeApplicationWindow,
        navigator = navigator,
        applicationManager = applicationManager,
        settingsManager = settingsManager,
        coroutineScope = coroutineScope
      )
    }
  }

  /**
   * Adapter that composables use to reach the current window. After windowClosed, dispose drops
   * the window reference: window becomes null, size becomes Unspecified, and file dialogs lose
   * their parent.
   */
  class ComposeApplicationWindow(
    composeWindow: ComposeBaseWindow,
    private val focusListener: ToolboxWindowFocusListener?,
    private val coroutineScope: CoroutineScope,
  ) : ApplicationWindow {
    private var _composeWindow: ComposeBaseWindow? = composeWindow
    private val shortcuts = mutableListOf<Shortcut>()

    override val window: Window?
      get() = _composeWindow?.window

    /**
     * Valid only while the window reference is held; after dispose the !! throws
     * NullPointerException.
     */
    override val handle: Long
      get() = _composeWindow!!.windowHandle

    /**
     * Window size in AWT units, or Unspecified once the window is gone.
     */
    override val size: Size
      get() = window?.let { Size(it.width.toFloat(), it.height.toFloat()) } ?: Size.Unspecified

    /**
     * Copies the numbers one-to-one into dp, e.g. a 440×700 window gives DpSize(440.dp, 700.dp).
     */
    override val dpSize: DpSize
      get() = size.let { if (it == Size.Unspecified) DpSize.Unspecified else DpSize(it.width.dp, it.height.dp) }

    /**
     * Fallback handlers per event type. onKeyEvent uses them for events other than KeyDown and for
     * KeyDown events that match no regular shortcut.
     */
    override val defaultKeyAction: MutableMap<KeyEventType, (KeyEvent) -> Boolean> = mutableMapOf()

    init {
      // Once the window is disposed, shortcuts are cleared and the window reference is dropped. This
      // runs after the deferred disposal scheduled by the ToolboxUi close listener.
      composeWindow.window.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(e: WindowEvent) {
          dispose()
        }
      })
    }

    /**
     * The dialog is parented to the Dialog or Frame that actually hosts the content; after dispose
     * it gets a null Frame parent.
     */
    override fun createFileDialog(): FileDialog =
      when (val wnd = _composeWindow) {
        null              -> FileDialog(null as Frame?)
        is ComposeBaseWindow.Dialog -> FileDialog(wnd.value)
        is ComposeBaseWindow.Frame  -> FileDialog(wnd.value)
      }

    fun dispose() {
      shortcuts.clear()
      _composeWindow = null
    }

    /**
     * Only key-down events reach preview shortcuts. any stops at the first action that returns
     * true. With two matching shortcuts, if the first returns false the second still runs, and the
     * event is consumed only if one returns true.
     */
    fun onPreviewKeyEvent(key: KeyEvent): Boolean {
      if (key.type != KeyEventType.KeyDown) return false
      return shortcuts.filter { it.hotkey.matches(key) && it.isOnPreviewEvent }
                       .any { it.action() }
    }

    private fun callDefaultKeyAction(keyEvent: KeyEvent): Boolean {
      val defaultAction = defaultKeyAction[keyEvent.type]
      return defaultAction?.invoke(keyEvent) ?: false
    }

    /**
     * If regular shortcuts match a key-down event, only their results count. When every one
     * returns false the method returns false without trying the default action.
     */
    fun onKeyEvent(key: KeyEvent): Boolean {
      if (key.type != KeyEventType.KeyDown) return callDefaultKeyAction(key)

      val matchedShortcuts = shortcuts
        .filter { it.hotkey.matches(key) && !it.isOnPreviewEvent }
      if (matchedShortcuts.isEmpty()) return callDefaultKeyAction(key)

      return matchedShortcuts.any { it.action() }
    }

    /**
     * Keeps the focus listener off while action runs, so a dialog opened there does not count as
     * the popup losing focus. The listener is turned back on later on the Swing dispatcher, after
     * an extra 200 ms on Windows.
     */
    override fun preventWindowFocusLoss(action: () -> Unit) {
      if (focusListener != null) {
        focusListener.isEnabled = false
        action()
        coroutineScope.launch(Dispatchers.Swing) {
          if (OS.isWindows()) {
            delay(200.milliseconds)
          }
          focusListener.isEnabled = true
        }
      }
      else {
        action()
      }
    }

    /**
     * The returned instance is the handle for removeShortcut.
     */
    override fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean, action: () -> Boolean): Shortcut {
      val shortcut = Shortcut(hotkey, onPreviewEvent, action)
      shortcuts.add(shortcut)
      return shortcut
    }

    override fun removeShortcut(shortcut: Shortcut) {
      shortcuts.remove(shortcut)
    }
  }

  /**
   * Null when the pointer position is unavailable, which also covers the case where reading it
   * throws.
   */
  private fun getMouseLocation(): Point? = try {
    MouseInfo.getPointerInfo()?.location?.let {
      Point(it.x, it.y)
    }
  }
  catch (_: Throwable) {
    null
  }

  /**
   * Width is fixed at 440. Height is the smallest of 80% of the screen, 700, and the screen minus
   * its top and bottom insets. Example: on a 1920×1080 screen at 0,0 with a 40 px bottom inset,
   * height is min(864, min(700, 1040)) = 700. With no known location on Windows the target
   * (1920,1080) is clamped to x 0..1480 and y 0..340, giving (1480,340).
   */
  private fun fitWindowIntoScreen(location: Point): Pair<IntSize, IntOffset> {
    val (screen, insets) = if (location == Point.zero) {
      val mouseLocation = getMouseLocation() ?: Point.zero
      getDisplaySize(mouseLocation)
    }
    else {
      getDisplaySize(location)
    }
    val width = 440
    val maxAllowedHeight = 700
    // Without screen information the height falls back to 700, and the position is the location
    // passed in, without clamping.
    val maximizedHeight = screen?.let {
      val mostScreen = (it.height * 0.8).toInt()
      min(mostScreen, min(maxAllowedHeight, screen.height - insets.bottom - insets.top))
    } ?: maxAllowedHeight
    val effectiveSize = IntSize(width, maximizedHeight)
    // With no known location the window goes to the bottom-right corner on Windows and the
    // top-right corner elsewhere; the clamp below pulls it back inside the usable area.
    val effectiveLocation = if (location == Point.zero && screen != null) {
                              when {
                                OS.isWindows() -> Point(screen.x + screen.width, screen.y + screen.height)
                                else           -> Point(screen.x + screen.width, screen.y)
                              }
                            }
                            else {
                              location
                            }
    val positionBounds = screen?.let {
      IntOffset(
        effectiveLocation.x.coerceIn(it.x + insets.left, it.x + it.width - insets.right - effectiveSize.width),
        effectiveLocation.y.coerceIn(it.y + insets.top, it.y + it.height - insets.bottom - effectiveSize.height),
      )
    } ?: IntOffset(location.x, location.y)

    Logger.info("Window $effectiveSize at $location -> ${positionBounds}")
    return Pair(effectiveSize, positionBounds)
  }

  /**
   * Always shows, skipping both the Windows debounce and the hide-when-visible toggle.
   */
  fun showWindow() = toggleWindowVisibility(forceShow = true)

  /**
   * Only makes the window invisible on the event thread. Unlike hideWindow(Window), it schedules
   * no disposal, sends no hidden callbacks and saves no state.
   */
  fun hideWindow() {
    if (composeWindow != null) {
      SwingUtilities.invokeLater {
        composeWindow?.window?.isVisible = false
      }
    }
  }

  /*
   * Hides and disposes the AWT window.
   */
  fun hideAndDispose() {
    // Disposes immediately. The resulting windowClosed event makes ComposeApplicationWindow clear
    // its shortcuts and drop its window reference.
    if (composeWindow != null) {
      SwingUtilities.invokeLater {
        composeWindow?.window?.isVisible = false
        composeWindow?.window?.dispose()
      }
    }
  }

  /**
   * On Windows, a request within 250 ms of the last show or hide is dropped unless forceShow is
   * set. Example: a focus-loss hide at t=1000 stamps the time, so a toggle at t=1100 (delta 100)
   * is ignored and does not reopen the window.
   */
  fun toggleWindowVisibility(location: Point = Point.zero, initialScreen: Screen? = null, forceShow: Boolean = false) {
    val currentTimeMillis = System.currentTimeMillis()
    val delta = currentTimeMillis - lastShowStateChange

    if (OS.isWindows() && delta < 250 && !forceShow) {
      Logger.info("Repeated window show request in ${delta}ms")
      return
    }

    lastShowStateChange = currentTimeMillis
    if (location != Point.zero) {
      lastKnownLocation = location
    }

    // All window work happens on the event thread, after the timestamp and location have been
    // updated on the calling thread.
    SwingUtilities.invokeLater {
      // if the window is already created
      if (composeWindow != null) {
        val window = composeWindow!!.window
        Logger.debug("Showing existing window")

        // Cancelling the pending disposal keeps the hidden window alive for reuse.
        closeWindowJob?.cancel()
        closeWindowJob = null

        // A visible window is hidden unless forceShow is set; otherwise it is refitted to the last
        // known location and shown.
        if (!forceShow && window.isVisible) {
          hideWindow(window)
        }
        else {
          if (lastKnownLocation != Point.zero) {
            val (size, fittedLocation) = fitWindowIntoScreen(lastKnownLocation)
            window.setLocation(fittedLocation.x, fittedLocation.y)
            window.setSize(size.width, size.height)
          }
          window.isVisible = true
          window.toFront()

          // Platform setup runs on every show except on macOS, where activation is allowed
          // instead.
          if (OS.isMac().not()) {
            setupWindowPlatformSpecific(composeWindow!!)
          }
          if (OS.isMac()) {
            NativeInteropMacOs.allowActivation()
          }

          onWindowShown(navigator)

          // Navigation happens after onWindowShown, so the requested screen replaces whatever the
          // reused window was showing.
          if (initialScreen != null) {
            navigator.navigate(initialScreen)
          }
        }
      }
      else {
        if (OS.isMac()) {
          NativeInteropMacOs.allowActivation()
        }
        // Without an explicit screen, the global modal state picks one, e.g. Progress opens the
        // ModalAction screen.
        val screen = initialScreen ?: uiGlobalState.state.value.toScreen()
        create(screen)
        // onWindowShown is called here only in popup mode; in window mode this branch does not
        // call it.
        if (!settingsManager.settings.value.ui.windowMode) {
          onWindowShown(navigator)
        }
      }
    }
  }

  private fun UIModalState.toScreen() = when (this) {
    is UIModalState.CandidateEnterpriseConfig -> Screen.ProposeEnterpriseConfig(config)
    is UIModalState.FeedjetItem -> Screen.ProposeInstall(toolBuild)
    is UIModalState.LicenseAgreement -> Screen.LicenseAgreement(licenseAgreement, toolName)
    is UIModalState.Progress -> Screen.ModalAction(message)
    UIModalState.Normal -> Screen.Main
  }

  /**
   * Does nothing if the window is already invisible. Otherwise it hides at once, notifies
   * onWindowHidden and the hidden handlers, and schedules disposal. In popup mode disposal waits
   * reuseWindowTimeout, with a negative value treated as zero; in window mode it runs without
   * delay.
   */
  private fun hideWindow(window: Window) {
    Logger.info("Hiding window")
    if (!window.isVisible) {
      return
    }
    closeWindowJob?.cancel()

    // Runs on the Swing dispatcher, so the AWT calls and field resets stay on the event thread. A
    // show that cancels this job during the delay keeps the window.
    closeWindowJob = coroutineScope.launch(Dispatchers.Swing) {
      if (!settingsManager.settings.value.ui.windowMode) {
        val timeout = settingsManager.settings.value.internal.reuseWindowTimeout
        delay(timeout.coerceAtLeast(Duration.ZERO))
      }

      Logger.debug("Closing hidden window")
      try {
        window.isVisible = false
        window.dispose()
      }
      catch (t: Throwable) {
        Logger.error(t, "Failed to close hidden window")
      }

      // Removal errors are ignored, but cancellation is rethrown so the coroutine still ends when
      // cancelled.
      focusListener?.also {
        try {
          window.removeWindowFocusListener(it)
        } catch (c: CancellationException) {
          throw c
        } catch (cc: Throwable) {
          // Ignore
        }
        focusListener = null
      }
      // Clearing these references makes the next toggleWindowVisibility build a new window instead
      // of reusing the disposed one.
      composeApplicationWindow?.also {
        it.dispose()
      }
      composeApplicationWindow = null
      composeWindow = null
      closeWindowJob = null

      // Started as a child of the disposal job on the IO dispatcher, after all references have
      // been cleared.
      launch(Dispatchers.IO) {
        releaseHiddenResources()
      }
    }

    // The window is made invisible immediately; only its disposal waits for the job.
    window.isVisible = false
    onWindowHidden()
    coroutineScope.launch(Dispatchers.IO) {
      notifyHidden()
    }
  }

  /**
   * Registers the window-level hotkeys once per window. Each action's return value decides whether
   * the key event is consumed.
   */
  private fun ApplicationShortcuts(
    window: ComposeApplicationWindow,
    navigator: Navigator,
    applicationManager: ApplicationManager,
    settingsManager: SettingsManager,
    coroutineScope: CoroutineScope,
  ) {
    // On Main, window mode returns to the main screen, while popup mode passes a synthetic
    // WINDOW_DEACTIVATED event to the focus listener, as if focus were lost. On other screens the
    // action returns false, so the key is not consumed here.
    window.addShortcut(NavigateBack) {
      when (navigator.current.value) {
        Screen.Main -> {
          if (settingsManager.settings.value.ui.windowMode) {
            coroutineScope.launch { showWindowMainScreen(this@ToolboxUi) }
          }
          else {
            focusListener?.windowLostFocus(WindowEvent(window.window, WindowEvent.WINDOW_DEACTIVATED))
          }
          true
        }
        else -> {
          false
        }
      }
    }
    window.addShortcut(NavigateToSettings) {
      statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
        this.action = FusEnums.UIAction.OPEN
        this.generator = FusEnums.UIGenerator.HOTKEY
      }
      navigator.navigate(Screen.Settings())
      true
    }
    // Checked once, at registration. Changing allowKitchenSink later takes effect only when a new
    // window registers its shortcuts.
    if (Build.isSNAPSHOT || settingsManager.settings.value.internal.allowKitchenSink) {
      window.addShortcut(NavigateToKitchenSink) {
        navigator.navigate(Screen.KitchenSink)
        true
      }
    }

    window.addShortcut(CheckForUpdates) {
      coroutineScope.launch { runUpdateCheck(applicationManager) }
      true
    }
    // The window is hidden synchronously before the quit coroutine starts.
    window.addShortcut(QuitApp) {
      window.window?.isVisible = false
      coroutineScope.launch { quitApplication(this@ToolboxUi) }
      true
    }
  }

  /**
   * Uses the first screen whose bounds contain the point, or else the first screen. Insets are the
   * screen edges reserved by the system. Any failure, including first() throwing on an empty
   * device list, gives null bounds and zero insets.
   */
  private fun getDisplaySize(location: Point): Pair<Rectangle?, Insets> = try {
    val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
    val screens = ge.screenDevices.map { it.defaultConfiguration }
    Logger.info("Available screens " + screens.joinToString { it.bounds.toString() })
    val currentDisplay = screens.firstOrNull { it.bounds.contains(location.x, location.y) } ?: screens.first()
    val screenSize = currentDisplay?.bounds
    val insets = currentDisplay?.let { Toolkit.getDefaultToolkit().getScreenInsets(it) } ?: Insets(0, 0, 0, 0)
    Logger.info("Display size $screenSize with insets $insets for $location")
    Pair(screenSize, insets)
  }
  catch (t: Throwable) {
    Logger.warn(t, "Cannot get display size")
    Pair(null, Insets(0, 0, 0, 0))
  }
}

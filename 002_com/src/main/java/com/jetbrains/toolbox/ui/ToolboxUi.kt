/*
 * Manages one Compose window for the application: it creates the window on demand, shows and hides
 * it, and disposes it after a delay. toggleWindowVisibility is the entry point. It runs on the
 * Swing thread and either reuses the existing window or calls create. create sizes and places the
 * window on a screen, installs the focus listener, and sets content through ToolboxWindowContent,
 * which builds the navigator and provides the dependencies to composables. When the window is
 * hidden, hideWindow schedules closeWindowJob, which later disposes the window and clears
 * composeWindow, composeApplicationWindow and focusListener. Saveable state is kept in savedState
 * so that a recreated window restores what the previous one held.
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
import androidx.compose.runtime.getValue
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

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalStateManager
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.WelcomeScreenManager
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
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.platform.setupWindowPlatformSpecific
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.desktop.hotkeys.localizeHotKeyNames
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.NavigatorImpl
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import com.jetbrains.toolbox.ui.navigation.NavigateToKitchenSink
import com.jetbrains.toolbox.ui.navigation.NavigateToSettings
import com.jetbrains.toolbox.ui.navigation.CheckForUpdates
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
import java.util.concurrent.CancellationException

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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

import org.jetbrains.crystal.ApplicationWindow
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.LocalExternalResourceLoader
import org.jetbrains.crystal.Shortcut
import org.jetbrains.crystal.theme.darkTheme
import org.jetbrains.crystal.theme.lightTheme
import org.jetbrains.crystal.input.Hotkey
import org.tinylog.kotlin.Logger

/**
 * Many managers are passed to composables through composition locals in ToolboxWindowContent.
 * onWindowShown and onWindowHidden are called when the window is shown or hidden.
 */
class ToolboxUi(
  private val onWindowShown: (navigator: Navigator) -> Unit,
  private val onWindowHidden: () -> Unit,
  private val themeManager: ThemeManager,
  private val applicationsRefresher: ApplicationsRefresher,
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
  private val shellLaunchersDirectoryManager: ShellLaunchersDirectoryManager,
  private val shellLauncherNameValidator: ShellLauncherNameValidator,
  internal val uiGlobalStateManager: UIGlobalStateManager,
  private val i18nManager: I18nManager,
  internal val toolViewManager: ToolViewManager,
  internal val toolboxAppViewManager: ToolboxAppViewManager,
  internal val projectViewManager: ProjectViewManager,
  private val exceptionCollector: ExceptionCollector,
  private val exitTrigger: ExitTrigger,
  internal val welcomeScreenManager: WelcomeScreenManager,
  private val coroutineScope: CoroutineScope,
) {
  /**
   * Outlives each window. It is filled by performSave when the focus listener hides the window and
   * when the navigator asks to save. Each new SaveableStateRegistry in create reads from it.
   * putAll merges entries, so a later save overwrites earlier values under the same key.
   */
  private val savedState = mutableMapOf<String, List<Any?>>()
  /**
   * Point.zero means "no location known". It is only replaced when toggleWindowVisibility receives
   * a non-zero location, so a later call without a location keeps the last one.
   */
  private var lastKnownLocation = Point.zero
  /**
   * Millisecond timestamp of the last show or hide. It feeds the 250 ms repeat check on Windows in
   * toggleWindowVisibility and is also updated by the focus listener's hide callback.
   */
  private var lastShowStateChange = 0L
  private var focusListener: ToolboxWindowFocusListener? = null
  /**
   * Pending delayed disposal of a hidden window. toggleWindowVisibility cancels it, so a window
   * shown again before the timeout is reused with its composition intact.
   */
  private var closeWindowJob: Job? = null
  private var composeApplicationWindow: ComposeApplicationWindow? = null
  private var composeWindow: ComposeBaseWindow? = null
  /**
   * Only assigned inside ToolboxWindowContent. Reading it before the first composition throws
   * UninitializedPropertyAccessException.
   */
  lateinit var navigator: NavigatorImpl
  /**
   * Loaded once from the context class loader. It is null when the resource is absent or cannot be
   * read; read errors are logged, and the window then gets no icon.
   */
  private val icon = try {
    Thread.currentThread().contextClassLoader.getResourceAsStream("toolbox.png")?.use {
      ImageIO.read(it)
    }
  } catch (t: Throwable) {
    Logger.error(t)
    null
  }
  /**
   * Created at most once. It is a zero-size, invisible frame placed far off screen, and it is kept
   * for the life of this object.
   */
  private var dummyComponent: JFrame? = null

  init {
    // Hotkey display names follow the UI language setting, which is passed in as a mapped state
    // flow.
    localizeHotKeyNames(settingsManager.settings.mapState { it.ui.language }, coroutineScope, OS.type)
  }

  /**
   * Builds a new window and must run on the Swing thread, where toggleWindowVisibility calls it.
   * The window is stored in composeWindow only as the last step, after content is set and the
   * window is shown.
   */
  private fun create(initialScreen: Screen) {
    if (dummyComponent == null) {
      dummyComponent = JFrame().apply {
        defaultCloseOperation = WindowConstants.HIDE_ON_CLOSE
        size = Dimension(0, 0)
        location = java.awt.Point(-1000000, -1000000)
        isVisible = false
      }
    }

    Logger.info { "Created window with initial screen ${initialScreen.id}" }
    val skiaLayerAnalytics = SkiaLayerAnalyticsImpl(statisticsManager)

    // Size and position are computed from lastKnownLocation; when that is Point.zero, they come
    // from the display under the mouse.
    val (size, fittedLocation) = fitWindowIntoScreen(lastKnownLocation)
    val uiSettings = settingsManager.settings.value.ui
    val internalSettings = settingsManager.settings.value.internal

    // Window mode gives a Frame, otherwise a Dialog. The window is undecorated only in popup mode
    // on platforms other than macOS.
    val composeWindow = if (uiSettings.windowMode) {
      ComposeBaseWindow.Frame(skiaLayerAnalytics)
    } else {
      ComposeBaseWindow.Dialog(skiaLayerAnalytics)
    }.apply {
      title = "JetBrains Toolbox"
      iconImage = icon
      isResizable = false
      isUndecorated = !OS.isMac && !uiSettings.windowMode
      setSize(size.width, size.height)
      setLocation(fittedLocation.x, fittedLocation.y)
      defaultCloseOperation = WindowConstants.HIDE_ON_CLOSE
      exceptionHandler = {
        Logger.error(it)
        exceptionCollector.log(it)
      }
    }

    // The AWT background matches the theme: dark or light, and the gateway variant when the
    // gateway setting is on. It is copied channel by channel, including alpha, into a
    // java.awt.Color.
    composeWindow.window.apply {
      background = if (themeManager.isDarkTheme.value) {
        if (internalSettings.gateway) {
          gatewayDarkTheme.background
        } else {
          darkTheme.background
        }
      } else {
        if (internalSettings.gateway) {
          gatewayLightTheme.background
        } else {
          lightTheme.background
        }
      }.let { Color(it.red, it.green, it.blue, it.alpha) }
    }

    // Restores values from savedState. The predicate refuses to save SwipeableState values, so
    // those are never carried into savedState.
    val saveableStateRegistry = SaveableStateRegistry(savedState) { it !is SwipeableState<*> }

    // showOnTop follows window mode. The hide callback saves state after hiding, so the next
    // window created from savedState sees the latest values.
    val listener = ToolboxWindowFocusListener(
      showOnTop = uiSettings.windowMode,
      onFocusGained = { uiGlobalStateManager.updateWindowFocusedStatus(it) },
      onTryShowWindow = { onWindowShown(navigator) },
      onHideWindow = {
        // hide the current window
        hideWindow(it)
        // store the last time when the window was shown or hidden
        lastShowStateChange = System.currentTimeMillis()
        // save the whole state as the window will go away
        savedState.putAll(saveableStateRegistry.performSave())
      }
    )

    this.focusListener = listener
    // install the specific toolbox focus listener
    composeWindow.window.apply {
      addWindowFocusListener(listener)
      // With HIDE_ON_CLOSE, the close button only hides the window. Routing it through hideWindow
      // gives it the same delayed dispose and onWindowHidden path as a focus-loss hide.
      addWindowListener(object : WindowAdapter() {
        override fun windowClosing(e: WindowEvent?) {
          hideWindow(composeWindow.window)
        }
      })
      isAutoRequestFocus = true
      preferredSize = Dimension(size.width, size.height)
      // pack uses the preferred size set just above, so the packed window keeps the fitted
      // dimensions.
      pack()
    }

    // On macOS the platform setup runs before content is set. It runs again for every platform
    // after the window becomes visible below.
    if (OS.isMac) {
      setupWindowPlatformSpecific(composeWindow)
    }

    val urlHandler = UrlHandler(osIntegrationManager)
    val aWindow = ComposeApplicationWindow(composeWindow, listener, coroutineScope)

    // Compose first offers each key event to onPreviewKeyEvent and then to onKeyEvent, so preview
    // shortcuts take precedence over normal ones.
    @OptIn(ExperimentalComposeUiApi::class)
    composeWindow.setContent(
      previewKeyEventHandler = aWindow::onPreviewKeyEvent,
      keyEventHandler = aWindow::onKeyEvent
    ) {
      // Priority order is unfinished onboarding, then an unaccepted agreement, then the requested
      // screen. For example, with onboarding finished but the agreement not accepted,
      // EndUserAgreement is shown whatever initialScreen is.
      val initialScreenAfterOnboarding = if (!storageManager.storage.value.onboarding.isTechnicalOnboardingFinished) {
        Screen.Onboarding
      } else if (!endUserAgreementManager.accepted) {
        Screen.EndUserAgreement
      } else {
        initialScreen
      }
      val frameFreezeDetectEnabled by settingsManager.settings.mapState { it.internal.frameFreezeDetectEnabled }
        .collectAsState()
      // The effect exists only while the setting is true. Turning it off removes the effect from
      // composition and cancels the watcher; turning it on starts a new one.
      if (frameFreezeDetectEnabled) {
        LaunchedEffect(Unit) {
          watchFrameFreeze(asAppWindow = this@ToolboxUi)
        }
      }
      ToolboxWindowContent(saveableStateRegistry, initialScreenAfterOnboarding, urlHandler, aWindow)
    }

    composeApplicationWindow = aWindow

    // The location and size are set again after showing the window, with the fitted values. On
    // Windows, popup mode is always on top, and the platform setup is queued with invokeLater so
    // it runs after the current Swing event.
    composeWindow.window.apply {
      isVisible = true
      location = java.awt.Point(fittedLocation.x, fittedLocation.y)
      setSize(Dimension(size.width, size.height))
      toFront()
      if (OS.isWindows) {
        isAlwaysOnTop = !uiSettings.windowMode
        SwingUtilities.invokeLater {
          setupWindowPlatformSpecific(composeWindow)
        }
      } else {
        setupWindowPlatformSpecific(composeWindow)
      }
    }

    Logger.info {
      "Using Compose Graphics API ${composeWindow.renderApi}"
    }

    this.composeWindow = composeWindow
  }

  /**
   * Remembers the navigator, exposes all dependencies through composition locals, and starts the
   * start-screen and shortcut effects.
   */
  @Composable
  fun ToolboxWindowContent(
    saveableStateRegistry: SaveableStateRegistry,
    startScreen: Screen,
    urlHandler: UrlHandler,
    composeApplicationWindow: ComposeApplicationWindow,
  ) {

    // rememberSaveable keeps one NavigatorImpl for the life of this composition. The field is
    // reassigned on each recomposition to that same instance.
    navigator = rememberSaveable {
      NavigatorImpl(
        startScreen = startScreen,
        startMainTab = storageManager.storage.value.selectedMainPageTab,
        onSaveState = {
          // collect and save the current state of the integrated composeable
          savedState.putAll(saveableStateRegistry.performSave())
        },
        openTab = { tab ->
          coroutineScope.launch {
            // Tab opening is a suspend call, so it is launched in the shared scope instead of
            // running inside the navigator callback.
            openTabFromNavigator(tab)
          }
        },
        onScreenClosed = {
          val context = this
          when (context.from) {
            is Screen.Settings -> statisticsManager.logger.logVararg(
              Fus.Counters.UI.selfSettings,
              event = {
                action = FusEnums.UIAction.CLOSE
                generator = context.generator
              }
            )

            is Screen.WhatsNewInAvailableTool -> statisticsManager.logger.logVararg(
              Fus.Counters.UI.whatsNew,
              event = {
                action = FusEnums.UIAction.CLOSE
                generator = context.generator
                withTool(context.from.distributionId.toolId, context.from.distributionId.buildNumber)
              }
            )

            is Screen.WhatsNewInApp -> statisticsManager.logger.logVararg(
              Fus.Counters.UI.whatsNew,
              event = {
                action = FusEnums.UIAction.CLOSE
                generator = context.generator
              }
            )

            is Screen.WhatsNewInCurrentApp -> statisticsManager.logger.logVararg(
              Fus.Counters.UI.whatsNew,
              event = {
                action = FusEnums.UIAction.CLOSE
                generator = context.generator
                withSelf(Build.buildNumber)
              }
            )

            is Screen.ThirdParty -> statisticsManager.logger.log(
              Fus.Counters.UI.thirdPartySoftware,
              FusEnums.UIAction.CLOSE,
              context.generator
            )

            is Screen.LeftoverIDEDirectories -> statisticsManager.logger.logVararg(
              Fus.Counters.UI.leftoverIDEDirectories,
              event = {
                action = FusEnums.UIAction.CLOSE
                generator = context.generator
              }
            )

            else -> {}
          }
        }
      )
    }

    // Language, gateway mode and background effects are collected from state flows. A change to
    // any of them recomposes the content with the new provided values.
    CompositionLocalProvider(
      LocalSaveableStateRegistry provides saveableStateRegistry,
      LocalSettingsManager provides settingsManager,
      LocalApplicationWindow provides composeApplicationWindow,
      LocalNavigator provides navigator,
      LocalApplicationsRefresher provides applicationsRefresher,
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
      LocalShellLaunchersDirectoryManager provides shellLaunchersDirectoryManager,
      LocalShellLauncherNameValidator provides shellLauncherNameValidator,
      LocalGatewayIntegration provides settingsManager.settings.mapState { it.internal.gateway }.collectAsState().value,
      LocalUseBackgroundEffects provides settingsManager.settings.mapState { it.ui.backgroundEffects }.collectAsState().value,
      LocalUriHandler provides urlHandler,
      LocalExitTrigger provides exitTrigger,
    ) {
      // The snackbar host state is saveable. connect runs on every recomposition and hands the
      // current host state to the snackbar manager.
      val scaffoldState = rememberScaffoldState(snackbarHostState = rememberSaveable { SnackbarHostState() })
      snackbarManager.connect(scaffoldState.snackbarHostState)
      UiTheme(isDark = themeManager.isDarkTheme.collectAsState().value) {
        this@ToolboxUi.toolboxWindowScaffold(scaffoldState)
      }
    }

    // Keyed on startScreen, so the effect restarts if a different start screen is passed in.
    LaunchedEffect(startScreen) {
      startScreenEffect(startScreen)
    }

    // Keyed on Unit, so the shortcuts are registered once per composition, on this window's
    // shortcut list.
    LaunchedEffect(Unit) {
      ApplicationShortcuts(composeApplicationWindow, navigator, applicationsRefresher, settingsManager, exitTrigger, coroutineScope)
    }
  }

  /**
   * Adapts a ComposeBaseWindow to ApplicationWindow. It keeps the window's shortcut list and
   * dispatches key events to it. A listener on window close calls dispose.
   */
  @OptIn(ExperimentalComposeUiApi::class)
  class ComposeApplicationWindow(
    composeWindow: ComposeBaseWindow,
    private val focusListener: ToolboxWindowFocusListener?,
    private val coroutineScope: CoroutineScope,
  ) : ApplicationWindow {
    private var _composeWindow: ComposeBaseWindow? = composeWindow
    private val shortcuts = mutableListOf<Shortcut>()

    /**
     * Once the window is disposed, the shortcut list is cleared and the window reference dropped.
     * After that, size reports Unspecified and window returns null.
     */
    init {
      composeWindow.window.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(e: WindowEvent) {
          dispose()
        }
      })
    }

    override val window: Window?
      get() = _composeWindow?.window

    /**
     * Dereferences without a check, so reading it after dispose throws a NullPointerException.
     */
    override val handle: Long
      get() = _composeWindow!!.windowHandle

    override val size: Size
      get() {
        val window = window
        return if (window != null) {
          Size(window.width.toFloat(), window.height.toFloat())
        } else {
          Size.Unspecified
        }
      }
    /**
     * Pixel counts are reused as dp values unchanged. For example, a 440 x 700 window gives 440.dp
     * x 700.dp. An unspecified size stays unspecified.
     */
    override val dpSize: DpSize
      get() {
        val size = size
        return if (size == Size.Unspecified) {
          DpSize.Unspecified
        } else {
          DpSize(size.width.dp, size.height.dp)
        }
      }

    /**
     * Fallback handlers by event type. Only onKeyEvent uses them, and only when no non-preview
     * shortcut matches or the event is not a key-down.
     */
    override val defaultKeyAction = mutableMapOf<KeyEventType, (KeyEvent) -> Boolean>()

    /**
     * The dialog's owner is the current frame or dialog. After dispose it is created with a null
     * owner.
     */
    override fun createFileDialog(): FileDialog {
      return when (val ref = _composeWindow) {
        null -> FileDialog(null as Frame?)
        is ComposeBaseWindow.Frame -> FileDialog(ref.value)
        is ComposeBaseWindow.Dialog -> FileDialog(ref.value)
      }
    }

    fun dispose() {
      shortcuts.clear()
      _composeWindow = null
    }

    /**
     * Handles only key-down events that match shortcuts registered for the preview phase. Actions
     * run in registration order, and the first one that returns true consumes the event.
     */
    fun onPreviewKeyEvent(key: KeyEvent): Boolean {
      if (key.type != KeyEventType.KeyDown)
        return false

      // filter returns a new list, so an action may add or remove shortcuts without disturbing
      // this loop. With no match, the event is left unconsumed.
      val shortcuts = shortcuts.filter { it.hotkey.matches(key) && it.isOnPreviewEvent }.ifEmpty {
        return false
      }

      shortcuts.forEach {
        if (it.action()) {
          return true
        }
      }

      return false
    }

    private fun callDefaultKeyAction(keyEvent: KeyEvent): Boolean {
      return defaultKeyAction[keyEvent.type]?.invoke(keyEvent) ?: false
    }

    /**
     * Non-key-down events and unmatched key-downs go to defaultKeyAction. If shortcuts match but
     * all of them return false, the result is false and the default action is not called.
     */
    fun onKeyEvent(key: KeyEvent): Boolean {
      if (key.type != KeyEventType.KeyDown)
        return callDefaultKeyAction(key)

      val shortcuts = shortcuts.filter {
        it.hotkey.matches(key) && !it.isOnPreviewEvent
      }.ifEmpty {
        return callDefaultKeyAction(key)
      }

      shortcuts.forEach {
        if (it.action()) {
          return true
        }
      }

      return false
    }

    /**
     * While the action runs, the focus listener is disabled, so focus moving elsewhere, for
     * example to a native dialog, does not hide the window. Re-enabling happens later on the Swing
     * dispatcher, after an extra 200 ms on Windows.
     */
    override fun preventWindowFocusLoss(action: () -> Unit) {
      if (focusListener != null) {
        // disable focus loss while the action is in progress
        focusListener.setEnabled(false)
        action()
        // re-enable focus loss once the action is done
        coroutineScope.launch(Dispatchers.Swing) {
          if (OS.isWindows) {
            delay(200.toDuration(DurationUnit.MILLISECONDS))
          }
          focusListener.setEnabled(true)
        }
      } else {
        action()
      }
    }

    /**
     * The returned Shortcut is the handle that removeShortcut expects.
     */
    override fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean, action: () -> Boolean): Shortcut {
      return Shortcut(hotkey, onPreviewEvent, action).also { shortcuts.add(it) }
    }

    override fun removeShortcut(shortcut: Shortcut) {
      shortcuts.remove(shortcut)
    }
  }


  /**
   * Null when pointer information is unavailable or any error is thrown, such as in a headless
   * environment.
   */
  private fun getMouseLocation(): Point? {
    return try {
      MouseInfo.getPointerInfo()?.location?.let { Point(it.x, it.y) }
    } catch (e: Throwable) {
      null
    }
  }

  /**
   * The width is always 440. The height is at most 700, at most 80% of the display, and at most
   * the display minus the top and bottom insets. Example: a 1920x1080 display at 0,0 with a bottom
   * inset of 40, on Windows, with no location. Height = min(864, 700, 1040) = 700. The preferred
   * point 1920,1080 is clamped to x in [0, 1480] giving 1480, and y in [0, 340] giving 340.
   */
  private fun fitWindowIntoScreen(location: Point): Pair<IntSize, IntOffset> {
    // if the location is unspecified, use the display under the mouse
    val displaySizeAndInsets = if (location == Point.zero) {
      getDisplaySize(getMouseLocation() ?: Point.zero)
    } else {
      getDisplaySize(location)
    }

    val displaySize = displaySizeAndInsets.first
    val insets = displaySizeAndInsets.second

    val size = IntSize(
      440,
      // if there is no screen available, we don't know the size, so we choose 700
      if (displaySize == null) {
        700
      } else {
        min((displaySize.height * 0.8).toInt(),
          min(700, displaySize.height - insets.bottom - insets.top))
      }
    )

    // Only an unspecified location is moved to a screen corner. A known location is kept and only
    // clamped.
    val preferredLocation = if (location == Point.zero && displaySize != null) {
      if (OS.isWindows) {
        // position window at the bottom right corner
        Point(
          displaySize.x + displaySize.width,
          displaySize.y + displaySize.height
        )
      } else {
        // position window at the top right corner
        Point(displaySize.x + displaySize.width, displaySize.y)
      }
    } else {
      location
    }

    // find the location for the window on the display that doesn't exceed the screen borders
    val fittingLocation = if (displaySize != null) {
      IntOffset(
        preferredLocation.x.coerceIn(
          displaySize.x + insets.left,
          displaySize.x + displaySize.width - insets.right - size.width
        ),
        preferredLocation.y.coerceIn(
          displaySize.y + insets.top,
          displaySize.y + displaySize.height - insets.bottom - size.height
        )
      )
    } else {
      // Without display information, the requested location is used unclamped, and the height
      // falls back to 700.
      IntOffset(location.x, location.y)
    }

    Logger.info {
      "Window $size at $location -> $fittingLocation"
    }

    return Pair(size, fittingLocation)
  }

  /**
   * forceShow skips the repeat check and never turns the call into a hide.
   */
  fun showWindow() {
    toggleWindowVisibility(forceShow = true)
  }

  /**
   * Only makes the window invisible on the Swing thread. It does not go through the delayed
   * dispose or call onWindowHidden.
   */
  fun hideWindow() {
    composeWindow?.let {
      SwingUtilities.invokeLater {
        composeWindow?.window?.isVisible = false
      }
    }
  }

  /**
   * Hides and disposes immediately on the Swing thread. Disposal fires windowClosed, which makes
   * ComposeApplicationWindow clear its shortcuts and window reference.
   */
  fun hideAndDispose() {
    composeWindow?.let {
      SwingUtilities.invokeLater {
        composeWindow?.window?.let {
          it.isVisible = false
        }
        composeWindow?.window?.let {
          it.dispose()
        }
      }
    }
  }

  /**
   * Called from any thread; the window work is posted to the Swing thread. An existing visible
   * window is hidden unless forceShow is set. A hidden one is re-fitted and shown, and if there is
   * no window, one is created.
   */
  fun toggleWindowVisibility(
    location: Point = Point.zero,
    initialScreen: Screen? = null,
    forceShow: Boolean = false
  ) {
    // on Windows, ignore repeated show requests arriving in quick succession
    // when forced, show the window regardless of the passed time
    val now = System.currentTimeMillis()
    val diff = now - lastShowStateChange

    // Example: two calls 100 ms apart on Windows without forceShow. The second is logged and
    // dropped, and the timestamp keeps the first call's time.
    if (OS.isWindows && diff < 250 && !forceShow) {
      Logger.info { "Repeated window show request in ${diff}ms" }
      return
    }

    lastShowStateChange = now

    // update the location if it's specified
    if (location != Point.zero) {
      lastKnownLocation = location
    }

    // composeWindow is read inside this block, so the check uses its state at the moment the Swing
    // thread runs it.
    SwingUtilities.invokeLater {
      if (composeWindow != null) {
        val window = composeWindow!!.window
        Logger.debug { "Showing existing window" }

        // Cancelling the pending dispose keeps the hidden window and its composition for reuse.
        closeWindowJob?.cancel()
        closeWindowJob = null

        if (!forceShow && window.isVisible) {
          hideWindow(window)
        } else {
          // The window is only moved and resized when some location was ever given; otherwise it
          // keeps its previous bounds.
          if (lastKnownLocation != Point.zero) {
            val (size, location) = fitWindowIntoScreen(lastKnownLocation)
            window.setLocation(location.x, location.y)
            window.setSize(size.width, size.height)
          }

          window.isVisible = true
          window.toFront()

          if (!OS.isMac) {
            setupWindowPlatformSpecific(composeWindow!!)
          }

          if (OS.isMac) {
            // allow making this application active
            NativeInteropMacOs.allowActivation()
          }

          // navigate runs after onWindowShown, so a requested screen replaces whatever the
          // callback showed.
          onWindowShown(navigator)

          if (initialScreen != null) {
            navigator.navigate(initialScreen)
          }
        }
      } else {
        if (OS.isMac) {
          // allow making this application active
          NativeInteropMacOs.allowActivation()
        }

        // in case there's no initial screen, make sure we select the correct one
        // this code is following updates to the global app state
        val screen = initialScreen ?: uiGlobalStateManager.state.value.toScreen()
        // With no requested screen, the start screen comes from the global modal state, for
        // example a progress state opens ModalAction.
        create(screen)

        // in window mode, don't call onWindowShown
        if (settingsManager.settings.value.ui.windowMode) {
          // fall through
        } else {
          onWindowShown(navigator)
        }
      }
    }
  }

  /**
   * Normal maps to the main screen. Both enterprise-config states open ProposeEnterpriseConfig,
   * and the one with a connection passes true.
   */
  private fun UIModalState.toScreen(): Screen =
    when (this) {
      is UIModalState.CandidateEnterpriseConfig -> Screen.ProposeEnterpriseConfig(config)
      is UIModalState.FeedjetItem -> Screen.ProposeInstall(toolBuild)
      is UIModalState.LicenseAgreement -> Screen.LicenseAgreement(licenseAgreement, toolName)
      is UIModalState.Progress -> Screen.ModalAction(message)
      is UIModalState.CandidateEnterpriseConfigAndCodeWithMeConnection -> Screen.ProposeEnterpriseConfig(config, true)
      is UIModalState.EnterpriseProxySettingsConfiguration -> Screen.EnterpriseProxySettingsConfiguration(configURL)
      UIModalState.Normal -> Screen.Main
    }

  /**
   * Hides the window and defers it for dispose
   */
  private fun hideWindow(window: Window) {
    Logger.info { "Hiding window" }
    // avoid double hide
    if (!window.isVisible) {
      return
    }

    // stop if there's a dispose job already scheduled
    closeWindowJob?.cancel()
    // defer the window dispose
    closeWindowJob = coroutineScope.launch(Dispatchers.Swing) {
      // let the window stay in active state for this much time
      // in _window mode_, just dispose inactive windows immediately
      if (!settingsManager.settings.value.ui.windowMode) {
        val timeout = settingsManager.settings.value.internal.reuseWindowTimeout
        // A negative timeout is clamped to zero, so the window is disposed on the next dispatch.
        delay(timeout.coerceAtLeast(Duration.ZERO))
      }
      Logger.debug { "Closing hidden window" }
      try {
        window.isVisible = false
        window.dispose()
      } catch (t: Throwable) {
        Logger.error(t) { "Failed to close hidden window" }
      }

      // failures when removing the focus listener are ignored
      if (focusListener != null) {
        try {
          window.removeWindowFocusListener(focusListener)
        } catch (e: CancellationException) {
          throw e
        } catch (_: Throwable) {
          // ignore
        }
        // Clearing this field stops a later back shortcut from using the old listener.
        this@ToolboxUi.focusListener = null
      }
      // All references are cleared, so the next toggleWindowVisibility creates a new window
      // through create.
      composeApplicationWindow?.dispose()
      composeApplicationWindow = null
      composeWindow = null
      closeWindowJob = null

      // Launched as a child of the disposal job.
      launch(Dispatchers.IO) {
        clearHiddenWindowResources()
      }
    }

    // This runs before the job body, because launch on the Swing dispatcher only queues that body.
    window.isVisible = false
    onWindowHidden()

    coroutineScope.launch(Dispatchers.IO) {
      afterWindowHidden()
    }
  }

  /**
   * Registers the app-wide shortcuts on the given window. It is called once per composition from a
   * LaunchedEffect.
   */
  private fun ApplicationShortcuts(
    window: ComposeApplicationWindow,
    navigator: Navigator,
    applicationsRefresher: ApplicationsRefresher,
    settingsManager: SettingsManager,
    exitTrigger: ExitTrigger,
    coroutineScope: CoroutineScope
  ) {
    window.addShortcut(NavigateBack) {
      // On the main screen, window mode toggles the window, while popup mode simulates focus loss
      // so the listener's hide path runs, including its state save. On other screens it returns
      // false, so the event is not consumed.
      return@addShortcut if (navigator.current.value == Screen.Main) {
        // in window mode just hide the window
        if (settingsManager.settings.value.ui.windowMode) {
          coroutineScope.launch {
            toggleWindowFromShortcut()
          }
        } else {
          // clear the state as if the user clicked out of the popup
          focusListener?.windowLostFocus(WindowEvent(window.window, WindowEvent.WINDOW_DEACTIVATED))
        }
        // inform compose we've taken care of this shortcut
        true
      } else {
        // pass the shortcut further
        false
      }
    }
    window.addShortcut(NavigateToSettings) {
      statisticsManager.logger.logVararg(
        Fus.Counters.UI.selfSettings,
        event = {
          action = FusEnums.UIAction.OPEN
          generator = FusEnums.UIGenerator.HOTKEY
        }
      )
      navigator.navigate(Screen.Settings())
      true
    }

    // Checked once at registration, so changing the setting later has no effect on an existing
    // window.
    if (Build.isSNAPSHOT || settingsManager.settings.value.internal.allowKitchenSink) {
      window.addShortcut(NavigateToKitchenSink) {
        navigator.navigate(Screen.KitchenSink)
        true
      }
    }

    // The update check runs in the shared scope, and the shortcut reports the event as handled at
    // once.
    window.addShortcut(CheckForUpdates) {
      coroutineScope.launch {
        runUpdateCheck(applicationsRefresher)
      }
      true
    }

    // The window is hidden before the exit is requested.
    window.addShortcut(QuitApp) {
      window.window?.isVisible = false
      exitTrigger.triggerExit("Quit App shortcut invoked")
      true
    }
  }

  /**
   * Picks the screen whose bounds contain the point, otherwise the first screen. Any failure,
   * including no screens or a headless environment, yields a null rectangle and zero insets, which
   * fitWindowIntoScreen treats as an unknown display.
   */
  private fun getDisplaySize(location: Point): Pair<Rectangle?, Insets> {
    return try {
      val configs = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration }
      Logger.info { "Available screens ${configs.joinToString { it.bounds.toString() }}" }
      val gc = configs.firstOrNull {
        it.bounds.contains(
          location.x,
          location.y
        )
      } ?: configs.first()
      val result = gc.bounds
      val insets = Toolkit.getDefaultToolkit().getScreenInsets(gc)
      Logger.info { "Display size $result with insets $insets for $location" }
      Pair(result, insets)
    } catch (t: Throwable) {
      Logger.warn(t) {
        "Cannot get display size"
      }
      Pair(null, Insets(0, 0, 0, 0))
    }
  }
}

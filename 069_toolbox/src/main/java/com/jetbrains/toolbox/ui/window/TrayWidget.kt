/*
 * Manages the tray popup window: a Boolean flag records whether the popup should be shown, and a
 * collector on the Swing dispatcher reacts to it. The show, toggle and close paths either set that
 * flag or act directly on the current window descriptor. A show request first stores the target
 * point, screen and minimized flag, then flips the flag; if the popup already exists, it is
 * restored, made visible or navigated instead. Window creation builds a saveable-state registry
 * and a navigator whose save callback writes the state back under the widget's ID. Several flows
 * (UI permission, UI events, window state, snackbars) are collected in the given scope, and the
 * tray context menu is built once at construction.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.material.SwipeableState
import androidx.compose.runtime.saveable.SaveableStateRegistry
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.MutableWindowManager
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.TrayIconRefProvider
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.desktop.tray.ContextMenuItem
import com.jetbrains.toolbox.desktop.tray.TrayIcon
import com.jetbrains.toolbox.desktop.tray.TrayMenuExtraItem
import com.jetbrains.toolbox.desktop.threading.invokeLaterIfNeeded
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.SavedStateHolder
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.NavigatorHolder
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.resetNavigatorExceptionHandler
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.tray.calcTrayWidgetPosition
import com.jetbrains.toolbox.ui.tray.calcTrayWidgetSize
import com.sun.jna.Pointer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.swing.Swing
import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

/**
 * Responsible for showing/hiding/managing the tray popup with all its content
 */
internal class TrayWidget(
  private val ui: ToolboxUi,
  themeManager: ThemeManager,
  private val settingsManager: SettingsManager,
  private val uiGlobalStateManager: UIGlobalState,
  private val exitTrigger: ExitTrigger,
  private val i18n: I18n,
  private val windowManager: WindowManager,
  private val composeWindowManager: ComposeWindowManager,
  private val snackbarItemsProvider: SnackbarItemsProvider,
  private val mainWindowManager: MainWindowManager,
  private val navigatorFactory: NavigatorFactory,
  private val savedStateHolder: SavedStateHolder,
  private val statisticsManager: StatisticsManager,
  private val osIntegrationManager: OSIntegrationManager,
  private val trayIconManager: TrayIconManager,
  private val screenManager: ScreenManager,
  private val lifecycleTracker: AppLifecycleTracker,
  extraActions: List<TrayMenuExtraItem>,
  private val coroutineScope: CoroutineScope,
): TrayIconRefProvider, NavigatorHolder, PersistableWindowProvider {
  override val id: TrayWidgetID = TrayWidgetID
  /**
   * The cast has no check, so construction fails with a ClassCastException unless the given
   * WindowManager is also a MutableWindowManager.
   */
  private val mutableWindowManager: MutableWindowManager = windowManager as MutableWindowManager
  /**
   * Says whether the popup is wanted, not whether it is on screen; showTrayWidget flips it from
   * false to true atomically, so only one creation request is issued while it stays true.
   */
  private val desiredShowingState: MutableStateFlow<Boolean> = MutableStateFlow(false)
  /**
   * These three hold the pending request for the next show; they are written before
   * desiredShowingState changes, so they are already set when the flag's collector sees the new
   * value.
   */
  private var screenToShowOnShow: Screen? = null
  private var nextShowPoint: Point = Point.zero
  private var nextShowMinimized: Boolean = false

  /**
   * Built once at construction: settings and each extra action's availability are read only then,
   * so later changes do not alter the menu. The widget item comes first and Quit last; the app,
   * settings and extra items appear only in multi-window mode.
   */
  private val contextMenuActions: List<ContextMenuItem> = buildList {
    add(ContextMenuItem(
      text = i18n.tr("Open Toolbox Widget"),
      callback = {
        coroutineScope.launch {
          // Launched in the widget's scope because the menu callback itself is not suspending.
          openToolboxWidgetAction(this@TrayWidget)
        }
      })
    )

    // The cast throws if the current settings object is not a SelfSettings.
    if ((settingsManager.settings.value as SelfSettings).internal.multiWindowMode) {
      add(ContextMenuItem(
        text = i18n.tr("Open Toolbox App"),
        callback = {
          mainWindowManager.showMainWindow()
          statisticsManager.logger.log(Fus.Counters.WindowManagement.trayIconAction, FusEnums.TrayIconActions.CONTEXT_OPEN_APP)
        }
      ))

      add(ContextMenuItem(
        text = i18n.tr("Open Settings"),
        callback = {
          mainWindowManager.showMainWindow(Screen.Settings())
          statisticsManager.logger.log(Fus.Counters.WindowManagement.trayIconAction, FusEnums.TrayIconActions.CONTEXT_OPEN_SETTINGS)
        }
      ))

      // Unavailable actions are dropped rather than disabled; the available ones keep their list
      // order.
      for (extraAction in extraActions) {
        if (extraAction.available) {
          add(ContextMenuItem(
            text = localize(textKey = extraAction.name, i18n = i18n),
            callback = extraActionCallback(extraAction),
          ))
        }
      }
    }

    add(ContextMenuItem(
      text = i18n.tr("Quit Toolbox App"),
      callback = {
        statisticsManager.logger.log(Fus.Counters.WindowManagement.trayIconAction, FusEnums.TrayIconActions.CONTEXT_QUIT)
        lifecycleTracker.uiExitRequest("Tray Icon Quit callback invoked")
      }
    ))
  }

  /**
   * Holds the current tray icon; while it is null, shows fall back to Point.zero as the location.
   */
  private val trayIcon = MutableStateFlow<TrayIcon?>(null)

  init {
    coroutineScope.launch {
      lifecycleTracker.allowGeneralUi.collectLatest(allowGeneralUiCollector(tray = this@TrayWidget, themeManager))
    }

    // Collected on the Swing dispatcher, so reactions to show and hide requests run on the UI
    // thread; collectLatest drops handling of a stale value if a newer one arrives while it is
    // suspended.
    coroutineScope.launch(Dispatchers.Swing) {
      desiredShowingState.collectLatest(desiredShowingCollector(tray = this@TrayWidget))
    }
  }

  /**
   * Derived from trayIcon and started only on its first subscriber (Lazily); until then, and until
   * the transform emits, it reads null.
   */
  override val trayIconPtr: StateFlow<Pointer?> = trayIcon
    .transformLatest(trayIconPointerTransform())
    .stateIn(
      scope = coroutineScope,
      started = SharingStarted.Lazily,
      initialValue = null
    )

  private val _descriptorState = MutableStateFlow<WindowDescriptor?>(null)
  override val windowDescriptorState: StateFlow<WindowDescriptor?> = _descriptorState.asStateFlow()

  /**
   * Kept after the window goes away, which is why the getter below also checks the descriptor.
   */
  private var _navigator: Navigator? = null
  /**
   * Returns the navigator only while a popup descriptor exists, so after the window closes it
   * yields null even though _navigator still holds the old instance; preloadWidget's navigator is
   * never stored here.
   */
  override val navigator: Navigator?
    get() {
      val navigator = _navigator
      if (navigator != null && popupDescriptor != null) {
        return navigator
      }
      return null;
    }

  private val popupDescriptor: WindowDescriptor? get() = windowDescriptorState.value

  /**
   * Placed after _descriptorState and the fields above, so those are initialized before these
   * collectors launch; each flow gets its own coroutine, so one collector suspending does not hold
   * up the others.
   */
  init {
    coroutineScope.launch {
      uiGlobalStateManager.events.collect(uiEventCollector(tray = this@TrayWidget))
    }

    coroutineScope.launch {
      windowManager.windowState.collectLatest(windowStateCollector(tray = this@TrayWidget))
    }

    // A second, independent collector on the same window state; each collectLatest cancels only
    // its own stale work.
    coroutineScope.launch {
      windowManager.windowState.collectLatest(windowStateCollector2(tray = this@TrayWidget))
    }

    coroutineScope.launch {
      // Uses collect, not collectLatest, so every snackbar-state change is handled in order.
      snackbarItemsProvider.activeSnackbarExists.collect(snackbarExistsCollector(this@TrayWidget))
    }
  }

  /**
   * Shows the widget given the last tray icon bounds, if any
   */
  suspend fun showTrayWidget(screen: Screen? = null, minimized: Boolean = false) {
    // Without a tray icon, the location is Point.zero, which is then used to compute size and
    // position.
    val trayLocation = trayIcon.value?.getLocation() ?: Point.zero
    showTrayWidget(trayLocation, screen, minimized)
  }

  // region Showing the widget
  /**
   * Creates the widget content without showing it.
   */
  fun preloadWidget() {
    Logger.debug { "Preloading widget content" }
    // The filter rejects SwipeableState values, so the registry does not keep them when it saves.
    val registry: SaveableStateRegistry = SaveableStateRegistry(savedStateHolder.restoreState(TrayWidgetID)) {
      /* swipeable states are not saved */
      it !is SwipeableState<*>
    }
    // initialScreen is null, and neither this navigator nor this registry is stored in fields, so
    // the preloaded window stays separate from the one doShowWidget creates.
    val navigator = navigatorFactory.createNavigator(
      windowID = TrayWidgetID,
      initialScreen = null,
    ) {
      savedStateHolder.saveState(TrayWidgetID, registry.performSave())
    }
    // Created with visible = false, so the content is composed without appearing on screen.
    composeWindowManager.showWindow(
      windowSize = calcTrayWidgetSize(),
      title = "Toolbox Initialization",
      visible = false,
      isDecorated = true,
      exceptionHandler = navigator.resetNavigatorExceptionHandler(),
    ) {
      PreloadWidgetContent(registry, navigator, this@TrayWidget)
    }
  }

  /**
   * Requests widget to be shown.
   * If the widget is already shown, restores it or navigates to the given screen and brings it to front.
   */
  private fun showTrayWidget(trayLocation: Point, screen: Screen?, minimized: Boolean = false) {
    nextShowPoint = trayLocation
    screenToShowOnShow = screen
    nextShowMinimized = minimized
    // compareAndSet succeeds only when no show is pending or active; the flag's collector then
    // creates the window. Otherwise the existing window is adjusted: a minimized one is restored,
    // a hidden one is made visible, and only a visible, unminimized one navigates to screen, so
    // the screen is ignored in the first two cases.
    if (!desiredShowingState.compareAndSet(false, true)) {
      // Here the flag is true but no descriptor exists yet, for example while the window is still
      // being created: there is nothing to adjust, though the request fields above were already
      // updated.
      val popupDescriptor = popupDescriptor ?: return
      if (popupDescriptor.isMinimized) {
        popupDescriptor.isMinimized = false
      } else if (!popupDescriptor.isVisible) {
        popupDescriptor.isVisible = true
      }
      else if (screen != null) {
        _navigator?.navigate(screen)
      }
      popupDescriptor.toFront()
    }
  }

  /**
   * Actually creates the widget and stores all state of the current tray widget ui
   */
  private fun doShowWidget(trayLocation: Point, screen: Screen?, minimized: Boolean) {
    Logger.debug("Trying to show a new widget")
    // Resetting the flag lets a later compareAndSet in showTrayWidget succeed again instead of
    // leaving it stuck at true.
    if (!lifecycleTracker.allowGeneralUi.value) {
      Logger.error("Showing UI not allowed")
      desiredShowingState.value = false
      return
    }

    val size = calcTrayWidgetSize(trayLocation)
    val position = calcTrayWidgetPosition(trayLocation, size)
    // Outside Linux the widget is undecorated, which also turns on JBR effects and transparency
    // below.
    val isUndecoratedWidget = !OS.isLinux()

    // An existing window wins: the flag stays true and nothing is recreated.
    val popupDescriptor = popupDescriptor
    if (popupDescriptor != null) {
      Logger.debug("Widget already exists, not creating a now one")
      return
    }
    Logger.debug("Creating a new widget to show")
    val registry: SaveableStateRegistry = SaveableStateRegistry(savedStateHolder.restoreState(TrayWidgetID)) {
      /* swipeable states are not saved */
      it !is SwipeableState<*>
    }
    val navigator = navigatorFactory.createNavigator(
      windowID = TrayWidgetID,
      initialScreen = screen,
    ) {
      savedStateHolder.saveState(TrayWidgetID, registry.performSave())
    }
    // Stored so the navigator getter can expose it once the descriptor is set.
    this@TrayWidget.registry = registry
    this@TrayWidget._navigator = navigator

    composeWindowManager.showWindow(
      windowSize = size,
      position = position,
      windowType = if (OS.isWindows()) WindowType.DIALOG else WindowType.WINDOW,
      minimized = minimized,
      title = "Toolbox",
      isDecorated = !isUndecoratedWidget,
      alwaysOnTop = false,
      useJbrEffects = isUndecoratedWidget,
      transparent = isUndecoratedWidget,
      exceptionHandler = navigator.resetNavigatorExceptionHandler()
    ) {
      ToolboxTrayWidgetContent(registry, navigator, this@TrayWidget, screen, trayLocation)
    }
  }

  /**
   * Drops the pending screen together with the wish to show.
   */
  private fun hideTrayWidget() {
    screenToShowOnShow = null
    desiredShowingState.value = false
  }

  /**
   * Compared with the current time in toggle; because it starts at 0, the first toggle is never
   * suppressed.
   */
  private var closeTime: Long = 0

  /**
   * Toggles the widget between being shown and hidden, the whole operation is processed on the AWT thread
   */
  private fun toggle(trayLocation: Point) {
    // Runs on the AWT thread, so reading the descriptor and acting on it happen within one
    // UI-thread task.
    invokeLaterIfNeeded {
      val popupDescriptor = popupDescriptor
      // There are three cases: a minimized window is restored, a shown window is closed, and with
      // no window a show is requested.
      if (popupDescriptor != null && popupDescriptor.isMinimized) {
        popupDescriptor.isMinimized = false
      }
      else {
        if (popupDescriptor != null && !popupDescriptor.isMinimized) {
          closeTrayWidget()
        }
        else {
          // Example: with closeTime at 1000 ms, a toggle at 1100 ms (gap 100) is ignored, while
          // one at 1200 ms (gap 200) shows the widget at trayLocation with no screen.
          if (System.currentTimeMillis() - closeTime < 150) {
            // ignore toggles that come right after the widget was closed
            return@invokeLaterIfNeeded
          }
          showTrayWidget(trayLocation, null)
        }
      }
    }
  }

  private fun closeTrayWidget() {
    invokeLaterIfNeeded {
      // Does nothing when no window exists; errors from close are logged and not rethrown, and
      // "Widget is closed" is logged in either case.
      val window = popupDescriptor ?: return@invokeLaterIfNeeded
      Logger.debug("Closing widget and freeing resources")
      try {
        window.close()
      } catch (t: Throwable) {
        Logger.error(t, "Failed to close widget")
      }

      Logger.info("Widget is closed")
    }
  }
  // endregion

  private var registry: SaveableStateRegistry? = null

  /**
   * Launched because the overload it calls is suspending; it uses the tray icon location (or
   * Point.zero) and requests no screen.
   */
  override fun showWindow(minimized: Boolean) {
    coroutineScope.launch {
      showTrayWidget(minimized = minimized)
    }
  }
}

/*
 * Runs the tray icon and its pop-up widget window. The tray icon is created only while general UI
 * is allowed, and its callbacks, menu items, show requests, important notifications and unseen
 * snackbars all lead to doShowTrayWidget or closeTrayWidget. Whether the widget is open is not
 * stored here: it is read each time from the WindowEntity store under the fixed id trayWidgetId.
 * Every change to window state (delete, un-minimize, focus request) goes through a change block,
 * and the navigator is handed out only while that entity exists.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.CompositionLocalProvider
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.desktop.Point
import com.jetbrains.toolbox.desktop.hotkeys.GlobalHotkeyHelper
import com.jetbrains.toolbox.desktop.tray.ContextMenuItem
import com.jetbrains.toolbox.desktop.tray.TrayIcon
import com.jetbrains.toolbox.desktop.tray.TrayMenuExtraItem
import com.jetbrains.toolbox.desktop.tray.TrayIconRefProvider
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.logging.logPrefixContext
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.rhizome.WallClockEntity
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.SubscribeToSnackbarEvents
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.NavigatorHolder
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.resetNavigatorExceptionHandler
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.tray.calcTrayWidgetPosition
import com.jetbrains.toolbox.ui.tray.calcTrayWidgetSize
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

class TrayWidget(
  private val ui: ToolboxUi,
  private val settingsManager: SettingsManager,
  private val i18n: I18n,
  private val composeWindowManager: ComposeWindowManager,
  private val mainWindowManager: MainWindowManager,
  private val navigatorFactory: NavigatorFactory,
  private val statisticsManager: StatisticsManager,
  private val osIntegrationManager: OSIntegrationManager,
  private val trayIconManager: TrayIconManager,
  private val screenManager: ScreenManager,
  private val lifecycleTracker: AppLifecycleTracker,
  extraActions: List<TrayMenuExtraItem>,
  private val snackbarItemsProvider: SnackbarItemsProvider,
  private val coroutineScope: CoroutineScope,
) : NavigatorHolder {

  /**
   * Built once at construction, so multiWindowMode and each extra item's available flag are read
   * only then; later settings changes do not rebuild the menu. Open Widget always comes first and
   * Quit last, with the multi-window items between them.
   */
  private val contextMenuActions = buildList {
    add(ContextMenuItem(i18n.tr("Open Toolbox Widget")) {
      coroutineScope.launch {
        openWidget()
      }
    })

    val settings = settingsManager.settings.value
    if (settings.internal.multiWindowMode) {
      add(ContextMenuItem(i18n.tr("Open Toolbox App")) {
        coroutineScope.launch {
          change {
            WindowShowRequestEntity.requestShow(MainWindowManager.mainWindowId)
          }
        }
        statisticsManager.logger.log(Fus.Counters.WindowManagement.trayIconAction, FusEnums.TrayIconActions.CONTEXT_OPEN_APP)
      })
      add(ContextMenuItem(i18n.tr("Open Settings")) {
        coroutineScope.launch {
          openSettings()
        }
        statisticsManager.logger.log(Fus.Counters.WindowManagement.trayIconAction, FusEnums.TrayIconActions.CONTEXT_OPEN_SETTINGS)
      })
      extraActions.filter { it.available }.forEach {
        add(ContextMenuItem(it.name.localize(i18n)) {
          extraItemAction(it).invoke()
        })
      }
    }

    add(ContextMenuItem(i18n.tr("Quit Toolbox App")) {
      statisticsManager.logger.log(Fus.Counters.WindowManagement.trayIconAction, FusEnums.TrayIconActions.CONTEXT_QUIT)
      lifecycleTracker.uiExitRequest("Tray Icon Quit callback invoked")
    })
  }

  /**
   * Null until trayIconManager.init returns and again after the finally below; showTrayWidget
   * waits on this flow for a non-null icon.
   */
  val trayIcon = MutableStateFlow<TrayIcon?>(null)

  /**
   * Returns null whenever no entity exists for trayWidgetId, even though _navigator keeps its last
   * value after the window is deleted.
   */
  override val navigator: Navigator?
    get() {
      // the navigator is only exposed while the widget window exists
      return if (windowEntity != null) _navigator else null
    }
  private var _navigator: Navigator? = null

  init {
    // Only requests addressed to trayWidgetId reach here, and each one becomes a show with the
    // request's minimized flag.
    coroutineScope.launch {
      WindowShowRequestEntity.collectRequests(trayWidgetId) { request ->
        handleWindowShowRequest(request)
      }
    }

    coroutineScope.launch {
      // collectLatest cancels the running block whenever allowGeneralUi emits again. The finally
      // therefore clears trayIcon and hides the icon when that block ends or is cancelled, and a
      // false value only returns early.
      lifecycleTracker.allowGeneralUi.collectLatest { allowGeneralUi ->
        if (!allowGeneralUi) {
          return@collectLatest
        }

        try {
          val trayIcon = trayIconManager.init {
            TrayIcon(
              statisticsManager,
              osIntegrationManager,
              ::toggle,
              ::show,
              { lifecycleTracker.uiExitRequest("Tray Icon Quit callback invoked") },
              contextMenuActions,
              coroutineScope)
          }

          this@TrayWidget.trayIcon.value = trayIcon

          // Uses the local icon just created, not the flow, so the hotkey helper gets a non-null
          // native pointer.
          GlobalHotkeyHelper.handleGlobalHotkeys(statisticsManager, object : TrayIconRefProvider {
            override fun getTrayIconPtr() = trayIcon.nativePointer
          })
        }
        finally {
          trayIcon.value = null
          trayIconManager.hide()
        }
      }
    }

    coroutineScope.launch {
      // Shows the widget for a new notification only if all three hold: the widget is not visible,
      // the main window is not focused, and the notification is important.
      NotificationEntity.each().launchOnEach {
        if (windowEntity?.isVisible == true) return@launchOnEach

        val mainWindow = WindowEntity.getOrNull(MainWindowManager.mainWindowId)
        if (mainWindow?.isFocused == true) return@launchOnEach

        // only important notifications bring up the tray widget
        if (!it.important) return@launchOnEach

        Logger.debug { "Notification has appeared, but there is no place to show it. Showing TrayWidget" }

        showTrayWidget()
      }
    }

    // A snackbar that can't be seen (the widget hidden, the main window unfocused) brings up the widget.
    coroutineScope.launch {
      snackbarItemsProvider.activeSnackbarExists.collect { exists ->
        if (!exists || windowEntity?.isVisible == true) return@collect
        if (WindowEntity.getOrNull(MainWindowManager.mainWindowId)?.isFocused == true) return@collect
        Logger.debug { "Snackbar has appeared, but there is no place to show it. Showing TrayWidget" }
        showTrayWidget()
      }
    }
  }

  /**
   * Only applies on Windows. It skips when closedAt is DISTANT_PAST or less than 150 ms before
   * now. For example, a widget closed at t is not reopened by a click at t+100 ms but is reopened
   * at t+200 ms. With no stored state it never skips.
   */
  private fun shouldSkipShowRequest(): Boolean {
    if (!Os.isWindows) return false

    val now = WallClockEntity.now()
    val closedAt = WindowStateEntity.getOrNull(trayWidgetId)?.closedAt ?: return false
    return closedAt == Instant.DISTANT_PAST || now - closedAt < 150.milliseconds
  }

  suspend fun showTrayWidget(screen: Screen? = null, minimized: Boolean = false) {
    // Waits at most one second for the tray icon to exist and report its location. On timeout the
    // location is null and the widget is placed from Point.zero instead.
    val trayLocation = withTimeoutOrNull(1.seconds) {
      trayIcon.firstNotNull().getLocation()
    }

    if (trayLocation == null) {
      Logger.warn { "Displaying tray icon at the default location" }
    }

    val initialLocation = trayLocation ?: Point.zero
    Logger.debug { "Going to show tray widget: showTrayWidget(screen: $screen, minimized: $minimized)" }
    showTrayWidget(initialLocation, screen, minimized)
  }

  @OptIn(ExperimentalUuidApi::class)
  private fun toggle(trayLocation: Point) {
    // A fresh random id in the log prefix lets the start and end lines of one toggle be matched
    // when toggles overlap.
    coroutineScope.launch(logPrefixContext("window toggle ${Uuid.random()}")) {
      Logger.info { "Widget toggle start" }
      toggleImpl(trayLocation)
      Logger.info { "Widget toggle end" }
    }
  }

  private fun show(trayLocation: Point) {
    coroutineScope.launch {
      Logger.debug { "Going to show tray widget: show(trayLocation: $trayLocation)" }
      showTrayWidget(trayLocation, null)
    }
  }

  /**
   * Chooses by the widget's current state. A minimized window is restored, a window that exists
   * and is not minimized is deleted, and with no window a show happens unless
   * shouldSkipShowRequest says otherwise.
   */
  private suspend fun toggleImpl(trayLocation: Point) {
    val window = windowEntity
    if (window != null && window.isMinimized) {
      Logger.debug { "Restoring window: ${window.id}" }
      activateTrayWidget(window)
    }
    else if (window != null && !window.isMinimized) {
      Logger.warn("Hiding window: ${window.id}")
      closeTrayWidget()
    }
    else if (shouldSkipShowRequest()) {
      // on Windows a show request right after the widget was closed is ignored
      Logger.warn("skipping show request")
    }
    else {
      Logger.debug { "Going to show tray widget: toggleImpl(trayLocation: $trayLocation)" }
      showTrayWidget(trayLocation, null)
    }
  }

  private suspend fun activateTrayWidget(window: WindowEntity) {
    // Clearing the minimized flag and adding the focus request in one change applies both
    // together.
    change {
      window.state.setMinimized(false)
      WindowFocusRequestEntity.new(window)
    }
  }

  private suspend fun showTrayWidget(
    trayLocation: Point,
    screen: Screen?,
    minimized: Boolean = false,
  ) {
    doShowTrayWidget(trayLocation, screen, minimized)
  }

  private suspend fun doShowTrayWidget(trayLocation: Point, screen: Screen?, minimized: Boolean) {
    Logger.debug("Trying to show a new widget")
    // When UI is not allowed the request is dropped; it is not queued for later.
    if (!lifecycleTracker.allowGeneralUi.value) {
      Logger.error("Showing UI not allowed")
      return
    }

    // The size is computed first because the position calculation needs it to place the window
    // relative to the tray location.
    val size = calcTrayWidgetSize(trayLocation)
    val location = calcTrayWidgetPosition(trayLocation, size)

    // On Linux the widget gets a decorated, non-resizable normal window. Elsewhere it is an
    // undecorated, resizable dialog.
    val isUndecorated = !Os.isLinux
    val isResizable = !Os.isLinux

    Logger.debug("Showing tray widget")
    val resolvedNavigator = _navigator?.takeIf { windowEntity != null }

    // The navigator is reused only when the window still exists and a target screen is given, and
    // then it is moved to that screen in place. If the window exists but screen is null, a new
    // navigator replaces the old one.
    val navigator = if (resolvedNavigator != null && screen != null) {
      resolvedNavigator.navigate(screen)
      resolvedNavigator
    }
    else {
      navigatorFactory.createNavigator(trayWidgetId, screen)
    }

    // Stored before showWindow, so the navigator getter returns this navigator as soon as the
    // window entity appears.
    _navigator = navigator
    val windowType = when {
        Os.isLinux -> WindowType.WINDOW
        else -> WindowType.DIALOG
      }

    // The window content reads the navigator through LocalNavigator, and its exception handler
    // comes from the same navigator.
    val entity = composeWindowManager.showWindow(
        id = trayWidgetId,
        size = size,
        position = location,
        type = windowType,
        resizable = isResizable,
        undecorated = isUndecorated,
        minimized = minimized,
        alwaysOnTop = false,
        title = "Toolbox",
        exceptionHandler = navigator.resetNavigatorExceptionHandler()
    ) { entity ->
        CompositionLocalProvider(LocalNavigator provides navigator) {
          SubscribeToSnackbarEvents(entity, snackbarItemsProvider)
          ui.TrayWidgetContent(screenManager.initialScreen(screen))
        }
    }
    // Only macOS gets the extra focus request; other platforms stop after showWindow.
    if (!Os.isMac) return

    // on Mac the widget is brought to front with an explicit focus request
    change {
      Logger.info("Requesting to front widget on mac: ${entity.id}")
      WindowFocusRequestEntity.new(entity)
    }
  }

  private suspend fun closeTrayWidget() {
    Logger.debug("Closing widget and freeing resources")

    // Deleting the entity is what closes the window. From then on the navigator getter returns
    // null, and the next toggle takes the show branch.
    change {
      windowEntity?.let { delete(it) }
    }
  }

  /**
   * Only the request's minimized flag is used, so the widget opens on its default screen at the
   * tray icon's location.
   */
  private suspend fun handleWindowShowRequest(request: WindowShowRequestEntity) {
    showTrayWidget(minimized = request.minimized)
  }

  /**
   * The statistics event is logged after the show finishes, including when the show was dropped
   * because UI was not allowed.
   */
  private suspend fun openWidget() {
    showTrayWidget()
    statisticsManager.logger.log(Fus.Counters.WindowManagement.trayIconAction, FusEnums.TrayIconActions.CONTEXT_OPEN_WIDGET)
  }

  private suspend fun openSettings() {
    mainWindowManager.showMainWindow(Screen.Settings())
  }

  /**
   * Bound to the given item, so each menu entry runs its own extra item.
   */
  private fun extraItemAction(item: TrayMenuExtraItem): () -> Unit = item::run

  /**
   * Looked up in the store on every access rather than cached, so it reflects deletions made
   * anywhere.
   */
  private val windowEntity: WindowEntity?
    get() = WindowEntity.getOrNull(trayWidgetId)

  companion object {
    // The same id keys the window entity, its stored state, show requests and the created
    // navigator.
    val trayWidgetId = WindowId("Widget")
    private val TrayWidgetPreloadId = WindowId("WidgetPreload")
  }
}

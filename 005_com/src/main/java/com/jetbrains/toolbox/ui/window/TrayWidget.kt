/*
 * Manages the popup widget opened from the tray icon, along with the icon's context menu. A
 * request to show only sets desiredShowingState, and a collector on the Swing dispatcher passes
 * each new value to onDesiredShowingChanged. doShowWidget creates a window only when no popup
 * descriptor exists, each time with a fresh saveable state registry and navigator. Later show
 * requests reuse that descriptor by restoring, revealing or navigating it. Coroutines started from
 * both init blocks react to theme permission, global UI events, main window state and snackbar
 * presence, and all of them run in coroutineScope.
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
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.manager.StatisticsManager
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.swing.Swing
import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

/**
 * Tray Widget directly shown from the tray icon.
 */
class TrayWidget(
    internal val ui: ToolboxUi, themeManager: ThemeManager,
    internal val settingsManager: SettingsManager,
    private val uiGlobalStateManager: UIGlobalState,
    private val exitTrigger: ExitTrigger,
    private val i18n: I18n,
    internal val windowManager: WindowManager,
    private val composeWindowManager: ComposeWindowManager,
    internal val snackbarItemsProvider: SnackbarItemsProvider,
    internal val mainWindowManager: MainWindowManager,
    private val navigatorFactory: NavigatorFactory,
    internal val savedStateHolder: SavedStateHolder,
    internal val statisticsManager: StatisticsManager,
    internal val osIntegrationManager: OSIntegrationManager,
    internal val trayIconManager: TrayIconManager,
    internal val screenManager: ScreenManager,
    internal val lifecycleTracker: AppLifecycleTracker,
    extraActions: List<TrayMenuExtraItem>,
    internal val coroutineScope: CoroutineScope,
) : TrayIconRefProvider, NavigatorHolder {

    /**
     * The cast throws ClassCastException during construction unless the supplied windowManager
     * also implements MutableWindowManager.
     */
    internal val mutableWindowManager = windowManager as MutableWindowManager

    /**
     * Starts as false. showTrayWidget flips it from false to true with compareAndSet, while
     * hideTrayWidget and a refused doShowWidget reset it to false.
     */
    internal val desiredShowingState = MutableStateFlow(value = false)
    /**
     * Set by each showTrayWidget call and cleared by hideTrayWidget, so a hide drops any screen
     * still pending.
     */
    internal var screenToShowOnShow: Screen? = null

    /**
     * Holds the tray location from the latest showTrayWidget call and starts at Point.zero.
     */
    internal var nextShowPoint = Point.zero

    /**
     * Built once at construction, so later changes to multiWindowMode or to an extra item's
     * availability do not change the list. With multiWindowMode off it holds two items; with it
     * on, the app, settings and available extra items sit between them.
     */
    internal val contextMenuActions = buildList {
        // openWidgetFromMenu runs inside coroutineScope because the menu callback itself is not a
        // coroutine.
        add(ContextMenuItem(name = i18n.tr("Open Toolbox Widget"),
            action = { coroutineScope.launch { openWidgetFromMenu() } }))
        if (settingsManager.settings.value.internal.multiWindowMode) {
            add(ContextMenuItem(name = i18n.tr("Open Toolbox App"),
                action = {
                    mainWindowManager.showMainWindow()
                    statisticsManager.logger.log(Fus.Counters.WindowManagement.trayIconAction,
                        FusEnums.TrayIconActions.CONTEXT_OPEN_APP)
                }))
            add(ContextMenuItem(name = i18n.tr("Open Settings"),
                action = {
                    mainWindowManager.showMainWindow(Screen.Settings())
                    statisticsManager.logger.log(Fus.Counters.WindowManagement.trayIconAction,
                        FusEnums.TrayIconActions.CONTEXT_OPEN_SETTINGS)
                }))
            // Only items whose available flag is true at build time get an entry.
            extraActions.forEach {
                if (it.available) add(ContextMenuItem(name = it.name.localize(i18n),
                    action = { extraItemAction(it) }))
            }
        }
        // The statistic is logged before the exit request so the quit action is still recorded.
        add(ContextMenuItem(name = i18n.tr("Quit Toolbox App"),
            action = {
                statisticsManager.logger.log(Fus.Counters.WindowManagement.trayIconAction,
                    FusEnums.TrayIconActions.CONTEXT_QUIT)
                lifecycleTracker.uiExitRequest("Tray Icon Quit callback invoked")
            }))
    }

    /**
     * Stays null until an icon is assigned, and trayIconPtr follows whatever value it holds.
     */
    internal val trayIcon = MutableStateFlow<TrayIcon?>(null)

    init {
        coroutineScope.launch {
            // apply the theme whenever general UI becomes allowed
            lifecycleTracker.allowGeneralUi.collectLatest {
                // collectLatest cancels a still-running applyUiTheme when allowGeneralUi emits
                // again.
                applyUiTheme(themeManager, it)
            }
        }

        // react to change of the showing state on the Swing dispatcher
        coroutineScope.launch(Dispatchers.Swing) {
            desiredShowingState.collectLatest {
                // With collectLatest, a new desired state cancels the previous handler if it is
                // suspended, so only the newest request completes.
                onDesiredShowingChanged(it)
            }
        }
    }

    /**
     * flatMapLatest switches to the pointer flow of the current icon. SharingStarted.Lazily starts
     * it on the first subscriber, and the value is null until the flow emits.
     */
    override val trayIconPtr =
        trayIcon.flatMapLatest { trayIconPointerFlow(it) }.stateIn(coroutineScope, SharingStarted.Lazily, null)

    internal val _descriptorState = MutableStateFlow<WindowDescriptor?>(null)
    /**
     * Read-only view of _descriptorState, which is the only field popupDescriptor and the
     * navigator getter consult.
     */
    val descriptorState = _descriptorState.asStateFlow()
    internal val popupDescriptor get() = descriptorState.value


    private var _navigator: Navigator? = null

    /**
     * Returns null whenever no popup descriptor exists, even if a navigator from an earlier window
     * is still stored.
     */
    override val navigator: Navigator?
        get() = _navigator.takeIf { popupDescriptor != null }


    /**
     * Starts at 0, so the 150 ms check in toggle never blocks the first show.
     */
    internal var closeTime = 0L

    /**
     * Assigned only by doShowWidget. preloadWidget builds its own registry and does not store it
     * here.
     */
    internal var registry: SaveableStateRegistry? = null

    init {
        // react to global UI events
        coroutineScope.launch {
            // collect rather than collectLatest, so every global UI event is handled in order and
            // none is cancelled.
            uiGlobalStateManager.events.collect { onUiGlobalEvent(it) }
        }

        // react to the main window state
        coroutineScope.launch {
            windowManager.windowState.collectLatest { state ->
                onMainWindowState(state)
            }
        }

        // react to the main window state for the tray popup window
        coroutineScope.launch {
            // A second collector of the same flow, so a slow onMainWindowState cannot cancel
            // onPopupWindowState or delay it.
            windowManager.windowState.collectLatest { state ->
                onPopupWindowState(state)
            }
        }

        // react to snackbars shown on any window
        coroutineScope.launch {
            snackbarItemsProvider.activeSnackbarExists.collect {
                onActiveSnackbarExists(it)
            }
        }
    }

    /**
     * A minimized window is restored, and a visible window is closed. Without a window the widget
     * is shown unless closeTime is under 150 ms old: with closeTime 1000, a toggle at 1100 is
     * ignored, while one at 1200 shows the widget.
     */
    internal fun toggle(trayLocation: Point) {
        invokeLaterIfNeeded {
            val window = popupDescriptor
            if (window != null && window.isMinimized) {
                window.isMinimized = false
                return@invokeLaterIfNeeded
            } else if (window != null) {
                if (!window.isMinimized) {
                    closeTrayWidget()
                    return@invokeLaterIfNeeded
                }
            }
            val current = System.currentTimeMillis()
            if (current - closeTime < 150) return@invokeLaterIfNeeded

            showTrayWidget(trayLocation, null)
        }
    }

    suspend fun showTrayWidget(screen: Screen? = null) {
        // Falls back to Point.zero when no tray icon has been set yet.
        showTrayWidget(trayIcon.value?.getLocation() ?: Point.zero, screen)
    }

    private fun showTrayWidget(trayLocation: Point, screen: Screen?) {
        nextShowPoint = trayLocation
        screenToShowOnShow = screen
        // When the flag was already true, the existing window is unminimized, made visible, or
        // navigated to the requested screen if already visible, and in each case brought to front.
        // If the flag was true but no descriptor exists, only the point and screen are stored.
        if (desiredShowingState.compareAndSet(false, true)) {
            // widget shown by this call, nothing else needed
            return
        } else popupDescriptor?.let { window ->
            if (window.isMinimized) {
                window.isMinimized = false
            } else if (!window.isVisible) {
                window.isVisible = true
            } else {
                screen?.let { _navigator?.navigate(it) }
            }
            window.toFront()
        }
    }

    // pre-loads the tray widget content
    fun preloadWidget() {
        Logger.debug { "Preloading widget content" }
        val registry =
            SaveableStateRegistry(savedStateHolder.restoreState(TrayWidgetID)) {
                // The predicate rejects SwipeableState values, so the registry never saves swipe
                // positions between windows.
                it !is SwipeableState
            }

        val navigator =
            navigatorFactory.createNavigator(TrayWidgetID, null) { savedStateHolder.saveState(TrayWidgetID, registry.performSave()) }

        composeWindowManager.showWindow(
            windowSize = calcTrayWidgetSize(),
            clickThrough = false,
            windowDebugTitle = "Toolbox Initialization",
            isUndecorate = true,
            customExceptionHandler = resetNavigatorExceptionHandler(navigator),
        ) {
            doPreloadWidgetContent(registry, navigator)
        }
    }

    internal fun doShowWidget(trayLocation: Point, screen: Screen?) {
        Logger.debug("Trying to show a new widget")
        // Resetting the flag to false lets a later showTrayWidget succeed with compareAndSet once
        // UI is allowed again.
        if (!lifecycleTracker.allowGeneralUi.value) {
            Logger.error("Showing UI not allowed")
            desiredShowingState.value = false
            return
        }
        // Size is derived from the tray location first, because the position calculation needs
        // that size.
        val windowSize = calcTrayWidgetSize(trayLocation)
        val windowPosition = calcTrayWidgetPosition(trayLocation, windowSize)

        // On Linux the widget is decorated, not always on top, and uses native dragging. Elsewhere
        // it is undecorated, stays on top and simulates dragging.
        val isUndecoratedWidget = !OS.isLinux()
        val window = popupDescriptor
        if (window == null) {
            Logger.debug("Creating a new widget to show")

            val registry =
                SaveableStateRegistry(savedStateHolder.restoreState(TrayWidgetID)) { it !is SwipeableState }
            this.registry = registry

            val navigator =
                navigatorFactory.createNavigator(TrayWidgetID, screen) { savedStateHolder.saveState(TrayWidgetID, registry.performSave()) }
            // Stored so the navigator getter can expose it once a popup descriptor exists.
            this._navigator = navigator

            composeWindowManager.showWindow(windowSize = windowSize,
                windowPosition = windowPosition,
                windowType = if (OS.isWindows()) WindowType.DIALOG else WindowType.WINDOW,
                windowDebugTitle = "Toolbox",
                isUndecorate = isUndecoratedWidget,
                forceSoftwareRenderer = false,
                alwaysOnTop = isUndecoratedWidget,
                useSimulatedWindowDragging = isUndecoratedWidget,
                customExceptionHandler = resetNavigatorExceptionHandler(navigator),
            ) {
                doShowWidgetContent(registry, navigator, screen, trayLocation)
            }
        } else {
            // An existing window is left as it is, so its earlier registry, navigator and screen
            // stay in use.
            Logger.debug("Widget already exists, not creating a now one")
        }
    }

    internal fun hideTrayWidget() {
        // Only the request is changed here. The actual hiding is done by the desiredShowingState
        // collector.
        screenToShowOnShow = null
        desiredShowingState.value = false
    }

    /**
     * Does nothing without a descriptor. A failure in close is logged and swallowed, and "Widget
     * is closed" is logged in either case.
     */
    internal fun closeTrayWidget() = invokeLaterIfNeeded {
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

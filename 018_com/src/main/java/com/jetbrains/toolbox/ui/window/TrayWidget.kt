/*
 * Runs the popup widget window tied to the system tray icon. It creates the widget on demand,
 * restores it when minimized, navigates it when already shown, and toggles, hides or closes it.
 * The tray icon gets toggle, show and quit callbacks plus a two-item context menu. Coroutines
 * started in init react to global UI events, window state changes and active snackbars. The show,
 * toggle, hide and close paths run inside invokeLaterIfNeeded. popupDescriptor, _navigator and
 * registry are set together on creation and cleared together by closeTrayWidget.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Box
import androidx.compose.material.SwipeableState
import androidx.compose.runtime.saveable.SaveableStateRegistry
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.MutableWindowManager
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.TrayIconRefProvider
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.desktop.tray.TrayIcon
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.NavigatorHolder
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.services.QuickAIChatService
import com.sun.jna.Pointer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

class TrayWidget(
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
    private val screenManager: ScreenManager,
    private val aiChatService: QuickAIChatService,
    private val statisticsManager: StatisticsManager,
    coroutineScope: CoroutineScope
) : TrayIconRefProvider, NavigatorHolder {
    /**
     * The cast throws during construction if the supplied WindowManager does not also implement
     * MutableWindowManager, which the restore collector in init needs.
     */
    private val mutableWindowManager = windowManager as MutableWindowManager

    private var popupDescriptor: WindowDescriptor? = null
    private var _navigator: Navigator? = null
    /**
     * Returns null whenever no widget descriptor is held, even if a navigator object is still
     * stored in _navigator.
     */
    override val navigator: Navigator?
        get() {
            return _navigator.takeIf {
                popupDescriptor != null
            }
        }


    /**
     * Wall-clock milliseconds of the last closeTrayWidget; toggle ignores show requests within 150
     * ms of it, e.g. closed at 10_000 and clicked at 10_100 gives 100 < 150, so nothing opens.
     */
    private var closeTime: Long = 0L

    /**
     * Reads the tray icon's current location and delegates to the private overload that places the
     * widget next to it.
     */
    suspend fun showTrayWidget(screen: Screen? = null) {
        val location = trayIcon.getLocation()
        showTrayWidget(location, screen)
    }

    /**
     * Must stay above trayIcon, because property initializers run in textual order and the
     * TrayIcon constructor reads this list. The quit item logs a usage counter before triggering
     * exit.
     */
    private val contextMenuActions = buildList {
        add(TrayIcon.ContextMenuItem(i18n.tr("Open Toolbox App")) {
            coroutineScope.launch {
                openToolboxAppAction(this@TrayWidget)
            }
        })
        add(TrayIcon.ContextMenuItem(i18n.tr("Quit Toolbox App")) {
            statisticsManager.logger.log(Fus.Counters.WindowManagement.trayIconAction, FusEnums.TrayIconActions.CONTEXT_QUIT)
            exitTrigger.triggerExit("Tray Icon Quit callback invoked")
        })
    }

    /**
     * The quit lambda passed here triggers exit without logging the counter that the context menu
     * quit item records.
     */
    private val trayIcon: TrayIcon = TrayIcon(
        themeManager,
        statisticsManager,
        this::toggle,
        this::showTrayWidget,
        { exitTrigger.triggerExit("Tray Icon Quit callback invoked") },
        contextMenuActions
    )

    override val trayIconPtr: Pointer = trayIcon.trayIconPtr

    // State registry of the currently shown widget
    private var registry: SaveableStateRegistry? = null


    init {
        coroutineScope.launch {
            // Only show, hide and close events are handled; every other UIEvent is ignored.
            uiGlobalStateManager.events.collect {
                when (it) {
                    UIEvent.ShowWindow -> showTrayWidget()
                    UIEvent.HideWindow -> hideTrayWidget()
                    UIEvent.CloseWindow -> closeTrayWidget()
                    else -> {}
                }
            }
        }

        // React to window state changes
        coroutineScope.launch {
            // collectLatest cancels work for a stale state when a newer one arrives. A null state
            // counts as false, so nothing is hidden.
            windowManager.windowState.collectLatest {
                val wasMainWindowHidden = it?.showInTaskbar ?: false

                // Hides only when a widget exists and no snackbar is active, so a snackbar shown
                // in the widget is not closed by this collector.
                if (wasMainWindowHidden && popupDescriptor != null && snackbarItemsProvider.activeSnackbar.value == null) {
                    hideTrayWidget()
                }
            }
        }
        coroutineScope.launch {
            // Every non-null window state is converted and written back through
            // restoreMainWindowState with the false flag.
            windowManager.windowState.collectLatest {
                it?.let {
                    mutableWindowManager.restoreMainWindowState(
                        it.toMainWindowState(
                            mainWindowManager,
                            false,
                        )
                    )
                }
            }
        }

        coroutineScope.launch {
            // show an active snackbar
            snackbarItemsProvider.activeSnackbarExists.collect {
                // When a snackbar becomes active and the window state is not open (or is null),
                // the widget opens on the Snackbar screen; first() takes the state flow's current
                // value.
                if (it) {
                    snackbarItemsProvider.activeSnackbar.value?.let { activeSnackbar ->
                        val isOpened = windowManager.windowState.first()?.isOpen ?: false
                        if (!isOpened) {
                            showTrayWidget(Screen.Snackbar)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds its own registry and navigator with no start screen and shows a window without focus.
     * The returned descriptor is discarded, so popupDescriptor, registry and _navigator are
     * unchanged and a later show still creates a new window.
     */
    fun preloadWidget() {
        val registry = SaveableStateRegistry(ui.savedState) { it !is SwipeableState }
        val navigator = screenManager.createNavigator(Navigator.ID.Widget, null, ui.savedState, registry)

        composeWindowManager.showWindow(
            size = calcTrayWidgetSize(),
            shouldFocusOnOpen = false,
            content = {
                UiContextProvider(themeManager = globalContext.themeManager, settingsManager = globalContext.settingsManager) {
                    ToolboxApp(
                        navigator = navigator,
                        taskBarRenderer = { Box {} },
                        isPopup = true,
                        stateStoreContent = { it() },
                        registry = registry,
                        onSwitchInterface = { _ -> },
                        windowDescriptorProvider = { null }
                    )
                }
            }
        )
    }

    private fun showTrayWidget(trayLocation: Point, startScreen: Screen?) {
        invokeLaterIfNeeded {
            // The size is multiplied by the UI scale, e.g. a scale of 1.25 enlarges it by a
            // quarter. The cast throws if settings hold another type.
            val widgetSize = calcTrayWidgetSize(trayLocation) * (settingsManager.settings.value as SelfSettings).ui.scale
            val widgetPosition = calcTrayWidgetPosition(trayLocation, widgetSize)

            Logger.info {
                "Show widget request. Descriptor info: ${
                    popupDescriptor?.let {
                        "visible=${it.isVisible()}, minimized=${it.isMinimized()}"
                    } ?: "null"
                }"
            }

            // the widget is undecorated everywhere except Linux, where the OS titlebar is used
            val isUndecoratedWidget = !OS.isLinux()

            val currentDescriptor = popupDescriptor
            // With no descriptor a window is created, a minimized one is restored, and a visible
            // one navigates only if startScreen is given; otherwise nothing happens.
            if (currentDescriptor == null) {
                Logger.info("Creating new widget")
                // Construct a navigator explicitly for the widget.
                val widgetRegistry = SaveableStateRegistry(ui.savedState) { it !is SwipeableState }
                val widgetNavigator = screenManager.createNavigator(Navigator.ID.Widget, startScreen, ui.savedState, widgetRegistry)
                // Registry and navigator are stored before showWindow returns; the navigator
                // getter exposes them only once popupDescriptor is assigned.
                registry = widgetRegistry
                _navigator = widgetNavigator
                // Off Linux the widget has no system titlebar, skips the taskbar and is resizable;
                // on Windows it uses the dialog window type. Switching interface opens the main
                // window.
                popupDescriptor = composeWindowManager.showWindow(
                    size = widgetSize,
                    startLocationY = widgetPosition,
                    type = if (OS.isWindows()) WindowType.DIALOG else WindowType.WINDOW,
                    title = i18n.tr("Toolbox"),
                    useSystemTitle = !isUndecoratedWidget,
                    useOSTheme = false,
                    isSkipTaskBar = isUndecoratedWidget,
                    isResizable = isUndecoratedWidget,
                    content = {
                        UiContextProvider(themeManager = globalContext.themeManager, settingsManager = globalContext.settingsManager) {
                            ToolboxApp(
                                navigator = widgetNavigator,
                                taskBarRenderer = { Box {} },
                                isPopup = true,
                                stateStoreContent = { it() },
                                registry = widgetRegistry,
                                onSwitchInterface = { _ -> mainWindowManager.showMainWindow(null, true) },
                                windowDescriptorProvider = { null },
                                uiGlobalStateManager = uiGlobalStateManager
                            )
                        }
                    }
                )
            } else if (currentDescriptor.isMinimized()) {
                Logger.info("Restoring widget")
                // Restore, if minimized.
                currentDescriptor.setMinimized(false)
            } else if (startScreen != null) {
                // Navigate to startScreen even if already visible
                Logger.info("Navigating to requested screen")
                _navigator?.navigate(startScreen)
            }
        }
    }

    fun toggle(trayLocation: Point) {
        invokeLaterIfNeeded {
            // A minimized widget is restored and a shown one is fully closed, which also records
            // closeTime. With no widget, a click within 150 ms of a close is dropped; otherwise
            // the widget opens at the tray location.
            if (popupDescriptor?.isMinimized() == true) {
                popupDescriptor?.setMinimized(false)
            } else if (popupDescriptor != null && popupDescriptor?.isMinimized() == false) {
                closeTrayWidget()
            } else if (System.currentTimeMillis() - closeTime < 150) {
                return@invokeLaterIfNeeded
            } else {
                showTrayWidget(trayLocation, null)
            }
        }
    }

    fun hideTrayWidget() {
        invokeLaterIfNeeded {
            // Closes the window only if visible and keeps descriptor, navigator and registry.
            // Unlike closeTrayWidget, it leaves a non-null descriptor, so the next show does not
            // create a new window.
            if (popupDescriptor?.isVisible() == true) {
                Logger.info("Closing widget")
                popupDescriptor?.close()
                Logger.info("Widget is closed")
            }
        }
    }

    fun closeTrayWidget() {
        invokeLaterIfNeeded {
            // No-op when no widget descriptor is held.
            val descriptor = popupDescriptor ?: return@invokeLaterIfNeeded
            Logger.debug("Closing widget and freeing resources")
            // A close failure is only logged and the state is still cleared, so the next show
            // always creates a fresh window.
            runCatching { descriptor.close() }.onFailure { Logger.error(it, "Failed to close widget") }
            popupDescriptor = null
            registry = null
            _navigator = null
            closeTime = System.currentTimeMillis()
            Logger.info("Widget is closed")
        }
    }
}

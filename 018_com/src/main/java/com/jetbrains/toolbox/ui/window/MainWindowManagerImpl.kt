/*
 * Opens and tracks the application's main window. showMainWindow either reuses a visible window or
 * builds a navigator and a Compose window. The window's composition writes its descriptor back
 * into windowDescriptorState. The descriptor is set while the window content is composed and
 * cleared on dispose. Because navigator is exposed only while a descriptor exists, callers get
 * null once the window is gone. Each window gets its own saveable registry and navigator built
 * from ui.savedState, and both reach the content through composition locals.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.material.SwipeableState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition

import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.APP_FULL_WINDOW_HEIGHT
import com.jetbrains.toolbox.ui.APP_FULL_WINDOW_WIDTH
import com.jetbrains.toolbox.ui.LocalMainWindowManager
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.SubscribeToSnackbarEvents
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.WindowDescriptor

class MainWindowManagerImpl constructor(
    val ui: ToolboxUi,
    private val i18n: I18n,
    private val composeWindowManager: ComposeWindowManager,
    val screenManager: ScreenManager,
    val snackbarItemsProvider: SnackbarItemsProvider,
    val statisticsManager: StatisticsManager
) :  MainWindowManager {

    /**
     * This field is kept after the window closes, but the navigator getter hides it whenever no
     * descriptor is set.
     */
    private var _navigator: Navigator? = null

    override val navigator get() = _navigator?.takeIf { windowDescriptor != null }

    /**
     * This one state backs both the read-only windowDescriptorState and the delegated
     * windowDescriptor property, so writes made from the window's composition can be observed.
     */
    private var _windowDescriptorState: MutableState<WindowDescriptor?> = mutableStateOf(null)
    override val windowDescriptorState: State<WindowDescriptor?> = _windowDescriptorState
    private var windowDescriptor: WindowDescriptor? by _windowDescriptorState

    override fun showMainWindow(screen: Screen?) {
        // A descriptor that exists but is not visible fails the takeIf check, so a new window and
        // navigator are created and replace the old ones.
        invokeLaterIfNeeded {
            // An already visible window is only navigated and brought to front
            windowDescriptor
                ?.takeIf { it.isVisible }
                ?.also { _navigator?.let { navigator -> screen?.let { navigator.navigate(it) } } }
                ?.also { windowDescriptor?.toFront() }
                ?.let { return@invokeLaterIfNeeded }


            val preferredWindowSize = DpSize(APP_FULL_WINDOW_WIDTH, APP_FULL_WINDOW_HEIGHT)
            // The canBeSaved check rejects SwipeableState values, so they are not written into
            // ui.savedState.
            val widgetRegistry = SaveableStateRegistry(ui.savedState) { it !is SwipeableState<*> }
            val localNavigator = screenManager.createNavigator(
                wndId = Navigator.ID.MainWindow,
                screen = screen,
                savedState = ui.savedState,
                childRegistry = widgetRegistry
            )
            _navigator = localNavigator
            composeWindowManager.showWindow(
                preferredWindowSize = preferredWindowSize,
                preferredWindowPosition = WindowPosition(Alignment.Center),
                minimumWindowSize = preferredWindowSize,
                title = i18n.tr("Toolbox"),
            ) {
                CompositionLocalProvider(
                    LocalSaveableStateRegistry provides widgetRegistry,
                    LocalNavigator provides rememberSaveable { localNavigator },
                    LocalMainWindowManager provides this@MainWindowManagerImpl,
                ) {
                    ui.FullWindowContent(
                        initialScreen = screenManager.initialScreen(screen)
                    )
                }

                // Keyed on the window receiver, this publishes the receiver as the current
                // descriptor while the content is composed. It clears the descriptor on dispose,
                // after which navigator also returns null.
                DisposableEffect(this@showWindow) {
                    this@MainWindowManagerImpl.windowDescriptor = this@showWindow
                    onDispose {
                        this@MainWindowManagerImpl.windowDescriptor = null
                    }
                }

                SubscribeToSnackbarEvents(
                    this@showWindow,
                    this@MainWindowManagerImpl.snackbarItemsProvider
                )

                // The Unit key starts this once per window composition, and it is cancelled when
                // that composition leaves.
                LaunchedEffect(Unit) {
                    observeWindowDescriptor()
                }
            }
        }
    }

}

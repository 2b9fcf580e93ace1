/*
 * Opens the application's main window and keeps one navigator for it. A coroutine started on
 * construction listens for show requests addressed to the main window id and sends each through
 * showMainWindow, so outside requests and direct calls take the same path. showMainWindow checks
 * the lifecycle gate, then either moves the stored navigator to the requested screen or builds a
 * new one. It stores that navigator and hands the window content to the compose window manager.
 * The public navigator is exposed only while a window entity exists under the main id.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.ui.LocalMainWindowManager
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.resetNavigatorExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class MainWindowManagerImpl(
    private val ui: ToolboxUi,
    private val composeWindowManager: ComposeWindowManager,
    private val screenManager: ScreenManager,
    private val navigatorFactory: NavigatorFactory,
    private val lifecycleTracker: AppLifecycleTracker,
    scope: CoroutineScope,
) : MainWindowManager {

    init {
        scope.launch {
            // Only the request's minimized flag is passed on, so the screen and focus arguments
            // fall back to their defaults.
            WindowShowRequestEntity.collectRequests(MainWindowManager.mainWindowId) { request ->
                showMainWindow(minimized = request.minimized)
            }
        }
    }

    /** Get the navigator while the main window exists, null otherwise. */
    override val navigator: Navigator?
        get() = if (windowEntity != null) currentNavigator else null

    /**
     * Looked up on every access, so the navigator getter reflects whether the window currently
     * exists.
     */
    private val windowEntity: WindowEntity?
        get() = WindowEntity.getOrNull(MainWindowManager.mainWindowId)

    /**
     * Stays set after the window closes, but the navigator getter hides it until an entity for the
     * main id exists again.
     */
    private var currentNavigator: Navigator? = null

    override suspend fun showMainWindow(screen: Screen?, minimized: Boolean, requestFocus: Boolean) {
        // When the lifecycle gate is closed, the call logs and returns without creating a
        // navigator or a window.
        if (!lifecycleTracker.allowGeneralUi.value) {
            Logger.error("Showing UI not allowed")
            return
        }

        val currentNavigator = navigator
        // The navigator is reused only when the window exists and a screen is given. A call with a
        // null screen, or any call made while no window exists, builds a fresh navigator through
        // the factory.
        val navigator = if (currentNavigator != null && screen != null) {
            currentNavigator.navigate(screen)
            currentNavigator
        } else {
            navigatorFactory.createNavigator(MainWindowManager.mainWindowId, screen)
        }

        this.currentNavigator = navigator
        composeWindowManager.showWindow(
            id = MainWindowManager.mainWindowId,
            size = defaultMainWindowSize,
            minSize = minMainWindowSize,
            title = "Toolbox App",
            placement = WindowPlacement.Floating,
            position = WindowPosition.PlatformDefault,
            minimized = minimized,
            requestFocus = requestFocus,
            exceptionHandler = navigator.resetNavigatorExceptionHandler(),
        ) { _ ->
            CompositionLocalProvider(
                // Keeps the window's navigator across recompositions.
                LocalNavigator provides rememberSaveable { navigator },
                LocalMainWindowManager provides this@MainWindowManagerImpl,
            ) {
                // The screen manager chooses the first screen shown from the requested screen,
                // which may be null.
                ui.FullWindowContent(screenManager.initialScreen(screen))
            }
        }
    }
}

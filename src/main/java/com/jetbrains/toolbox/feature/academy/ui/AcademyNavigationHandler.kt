/*
 * Turns a learn navigation request into showing the main window on the learn screen, using the
 * given coroutine scope.
 */
package com.jetbrains.toolbox.feature.academy.ui

import com.jetbrains.toolbox.platform.navigation.MainWindowNavigationHandler
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.window.MainWindowManager
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Handles `main-window://learn` requests: shows the main window on the learn screen. */
class AcademyNavigationHandler(
    private val mainWindow: MainWindowManager,
    private val scope: CoroutineScope,
) : MainWindowNavigationHandler {
    /**
     * Returns at once, because the suspending showMainWindow runs in a coroutine launched on
     * scope; the uri's content is not read.
     */
    override fun handle(uri: URI) {
        scope.launch { mainWindow.showMainWindow(Screen.RhizomeBacked("learn")) }
    }
}

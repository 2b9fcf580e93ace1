/*
 * Contract for showing the main window, which also holds a navigator. Its fixed id gives a single
 * name for the main window.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.ui.navigation.NavigatorHolder
import com.jetbrains.toolbox.ui.navigation.Screen

interface MainWindowManager : NavigatorHolder {

    companion object {

        val mainWindowId = WindowId("MainWindow")
    }

    /**
     * By default no screen is forced, the window is not minimized, and focus is requested.
     */
    suspend fun showMainWindow(initialScreen: Screen? = null, minimized: Boolean = false, requestFocus: Boolean = true)
}

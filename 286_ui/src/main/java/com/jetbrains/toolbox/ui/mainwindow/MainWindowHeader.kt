/*
 * Builds the main window's header row and hands header content to the window header content
 * manager. MainWindowHeader lays out controls that depend on the platform: an icon on Windows and
 * a hamburger menu on any system other than Mac, followed by the sidebar toggle, the navigation
 * buttons and the title. ProvideMainWindowHeader wraps any header composable it is given so that
 * it keeps the caller's navigator.
 */
package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.foundation.LocalIndication
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.LocalWindowHeaderContentManager as localWindowHeaderContentManager
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.actions.HamburgerMenu
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.window.WindowHeaderIcon
import com.jetbrains.toolbox.ui.window.WindowHeaderNavigationButtons
import com.jetbrains.toolbox.ui.window.WindowHeaderTitle

import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.layout.SpacedRow

@Composable
fun MainWindowHeader(screenManager: ScreenManager, onToggleSidebar: () -> Unit) {
    SpacedRow(2.5.unit, verticalAlignment = Alignment.CenterVertically) {
        if (Os.isWindows()) {
            WindowHeaderIcon()
        }
        // On Windows both the icon and the hamburger menu appear, on Linux only the menu appears,
        // and on Mac neither appears.
        if (Os.isMac().not()) HamburgerMenu()
        MainWindowSidebarButton(onClick = { onToggleSidebar() })
        WindowHeaderNavigationButtons()
        WindowHeaderTitle(screenManager)
    }
}

/**
 * Provides the content of the main window header.
 *
 * Hands [header] to the current window header content manager, passing on the current navigator
 * and a default indication to it.
 *
 * @see MainWindowHeader
 */
@Composable
fun ProvideMainWindowHeader(header: @Composable () -> Unit) {
    // The navigator is read in the caller's composition so that the same navigator can be provided
    // again to the header content given to the manager.
    val navigator = LocalNavigator.current
    localWindowHeaderContentManager.current.updateContent {

        CompositionLocalProvider(
            LocalNavigator provides navigator,
            LocalIndication provides rememberDefaultIndication(maxRadius = 0.5.unit)
        ) {
            header()
        }

    }
}

package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.ui.navigation.NavigatorHolder
import com.jetbrains.toolbox.ui.navigation.Screen

import org.jetbrains.crystal.decorations.HighlightController

interface MainWindowManager : NavigatorHolder {
  val highlightController: HighlightController

  /**
   * Shows the main window and optionally navigates to the given [screen].
   *
   * When no target screen is needed, prefer [WindowShowRequestEntity.requestShow] for [KnownWindowIds.mainWindow].
   * To open a specific screen from a window that has no navigator, prefer
   * [requestMainWindowNavigation].
   */
  @Deprecated("When no target screen is needed, use WindowShowRequestEntity.requestShow(KnownWindowIds.mainWindow) instead. " +
              "To open a specific screen from a window that has no Navigator, use requestMainWindowNavigation(route).")
  /**
   * A null screen only shows the window, while a non-null one also navigates there. New callers
   * should use the replacements named in the deprecation message.
   */
  suspend fun showMainWindow(screen: Screen? = null, force: Boolean = false)
}

package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.settings.Tab
import kotlinx.coroutines.flow.StateFlow

/**
 * Opens screens in one window and keeps the history of the screens shown before, so the user can
 * go back to them and forward again.
 */
interface Navigator {
  /**
   * The window this navigator belongs to; its history is stored under this id. Null when the
   * history is not stored.
   */
  val windowId: WindowId?

  val current: StateFlow<Screen>

  /**
   * The title of the current screen, as the screen set it.
   */
  val currentScreenTitle: StateFlow<LocalizableString>

  /**
   * The screen back() returns to, or null when there is none.
   */
  val previousScreen: StateFlow<ScreenWithTitle?>

  /**
   * The screen forward() returns to, or null when there is none.
   */
  val nextScreen: StateFlow<ScreenWithTitle?>

  /**
   * The name of the screen back() returns to.
   */
  val backLabel: LocalizableString

  /**
   * The name of the screen forward() returns to.
   */
  val forwardLabel: LocalizableString

  /**
   * Sets the title of the current screen: [title] for the window header, [navigationTitle] for the
   * history (back and forward labels).
   */
  fun setScreenTitle(title: LocalizableString, navigationTitle: LocalizableString = title)

  /**
   * Opens [screen] and puts the current one into the history. A screen that does not allow
   * navigation is left only with [force].
   */
  fun navigate(screen: Screen, force: Boolean = false, uiGenerator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE)

  /**
   * Shows [screen] in place of the current one, without adding to the history.
   */
  fun replace(screen: Screen)

  /**
   * Selects the tab of the main screen.
   */
  fun changeTab(tab: Tab)

  /**
   * Returns to the previous screen, or to the main screen when the history is empty. With
   * [shouldClearTopItem] the screen left is dropped for good: forward() does not return to it, and
   * it is left even when it does not allow navigation.
   */
  fun back(
    force: Boolean = false,
    uiGenerator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE,
    shouldClearTopItem: Boolean = false,
  )

  /**
   * Returns to the screen left with back(), if there is one.
   */
  fun forward(uiGenerator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE)
}

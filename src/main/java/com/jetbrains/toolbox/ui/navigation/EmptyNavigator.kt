/*
 * Provides a Navigator that does nothing: it always reports the main screen, no previous or next
 * screen, and empty labels and title, and every navigation call has an empty body.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.settings.Tab
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object EmptyNavigator : Navigator {
  override val windowId: WindowId? = null

  override val current: StateFlow<Screen> = MutableStateFlow(Screen.Main)

  /**
   * The getter creates a new flow holding null on each read, so collectors never see a change.
   */
  override val previousScreen: StateFlow<ScreenWithTitle?>
    get() = MutableStateFlow(null)

  override val nextScreen: StateFlow<ScreenWithTitle?>
    get() = MutableStateFlow(null)

  override val backLabel: LocalizableString = notr("")

  override val forwardLabel: LocalizableString = notr("")

  override val currentScreenTitle: StateFlow<LocalizableString> =
    MutableStateFlow(notr(""))

  /**
   * Setting a title does not update currentScreenTitle.
   */
  override fun setScreenTitle(title: LocalizableString, navigationTitle: LocalizableString) {}

  /**
   * Navigation requests are dropped, so current stays at Screen.Main whatever screen is passed.
   */
  override fun navigate(screen: Screen, force: Boolean, uiGenerator: FusEnums.UIGenerator) {}

  override fun replace(screen: Screen) {}

  /**
   * back, forward and changeTab likewise ignore their arguments.
   */
  override fun back(force: Boolean, uiGenerator: FusEnums.UIGenerator, shouldClearTopItem: Boolean) {}

  override fun forward(uiGenerator: FusEnums.UIGenerator) {}

  override fun changeTab(tab: Tab) {}
}

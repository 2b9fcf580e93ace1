package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.settings.Tab
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Navigator that does nothing: navigation calls are ignored, the screen stays Screen.Main, labels
 * are empty and there is no window.
 */
internal object EmptyNavigator : Navigator {
  override val windowId: WindowId? = null

  override val current: StateFlow<Screen> = MutableStateFlow(Screen.Main)

  override val previousScreen: ScreenWithTitle? = null

  /**
   * The getter builds a new flow on each read, so separate reads never share one instance.
   */
  override val previousScreenState: StateFlow<ScreenWithTitle?>
    get() = MutableStateFlow(null)

  override val nextScreenState: StateFlow<ScreenWithTitle?>
    get() = MutableStateFlow(null)

  override val backLabel: LocalizableString = notr("")

  override val forwardLabel: LocalizableString = notr("")

  /**
   * Assigning here does not update currentScreenTitleState.
   */
  override var currentScreenTitle: LocalizableString = notr("")

  override val currentScreenTitleState: MutableStateFlow<LocalizableString> =
    MutableStateFlow(notr(""))

  override fun navigate(screen: Screen, force: Boolean, generator: FusEnums.UIGenerator) {}

  override fun back(force: Boolean, generator: FusEnums.UIGenerator) {}

  override fun forward(generator: FusEnums.UIGenerator) {}

  override fun changeTab(tab: Tab) {}
}

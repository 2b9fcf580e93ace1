/*
 * Keeps the current screen fixed at Screen.Main in a state flow that this class never changes, so
 * collectors only ever see that one value. There is no previous screen, and the back label is an
 * empty untranslated string.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.ScreenWithTitle

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Navigator that stays on the main screen and ignores all navigation requests.
class NullNavigator : Navigator {
    override val current: StateFlow<Screen> = MutableStateFlow(Screen.Main)
    override val previousScreen: ScreenWithTitle?
        get() = null
    override val backLabel: LocalizableString = notr("")

    override fun navigate(screen: Screen, force: Boolean, generator: FusEnums.UIGenerator) {}
    override fun back(force: Boolean, generator: FusEnums.UIGenerator) {}
    override fun changeTab(tab: Tab) {}

    /**
     * Starts as an empty untranslated string and afterwards holds whatever title
     * setCurrentScreenTitle last received.
     */
    private var currentScreenTitle = notr("")
    override fun setCurrentScreenTitle(currentScreenTitle: LocalizableString) {
        this.currentScreenTitle = currentScreenTitle
    }

}

/*
 * Tracks screen navigation as a back stack of screens with their titles, and exposes the current
 * screen and main-page tab as state flows. navigate pushes the current screen and title and swaps
 * in the new screen, while back pops the stack. Both change the stack and the current screen under
 * the same monitor, then call onAfterNavigate outside it with the from and to screens. Tab changes
 * apply only while on Screen.Main.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.common.i18n.LocalizableString
import com.jetbrains.toolbox.common.i18n.notr
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.fus.FusEnums
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.tinylog.kotlin.Logger

class NavigatorImpl(
    initialScreen: Screen,
    selectedMainPageTab: Tab,
    private val onBeforeNavigate: () -> Unit,
    private val onAfterTabChange: (tab: Tab) -> Unit,
    private val onAfterNavigate: (navigationContext: NavigationContext) -> Unit,
) : Navigator {

    /**
     * Screens left behind, most recent last; getPreviousScreen peeks at the top without removing
     * it.
     */
    private val navigationStack = ArrayDeque<ScreenWithTitle>()

    private val _current: MutableStateFlow<Screen> = MutableStateFlow(initialScreen)

    override val current: StateFlow<Screen> = _current.asStateFlow()

    private val _mainPageTab: MutableStateFlow<Tab> = MutableStateFlow(selectedMainPageTab)

    override val mainPageTab: StateFlow<Tab> = _mainPageTab.asStateFlow()

    /**
     * Reset to empty on every successful navigate and restored from the stack on back.
     */
    override var currentScreenTitle: LocalizableString = notr("")

    fun getPreviousScreen(): ScreenWithTitle? = navigationStack.lastOrNull()

    override fun navigate(screen: Screen, force: Boolean, generator: FusEnums.UIGenerator) {
        // Runs even when navigation is then refused for a matching id or a blocking screen.
        onBeforeNavigate()
        if (_current.value.id == screen.id) {
            return  // Already on this screen, prevent duplicate navigation
        }

        // force lets a caller leave a screen whose allowNavigation is false.
        if (!_current.value.allowNavigation && !force) {
            Logger.debug("Trying to navigate away from a blocking screen ${_current.value.id}")
            return
        }

        // Lock both navigationStack and _current together to prevent races
        val previousScreen = synchronized(this) {
            val previousScreen = _current.value
            navigationStack.addLast(ScreenWithTitle(_current.value, currentScreenTitle))
            _current.value = screen
            currentScreenTitle = notr("")
            previousScreen
        }
        onAfterNavigate(NavigationContext(previousScreen, screen, generator))
    }

    override fun getBackLabel(): LocalizableString {
        // Returning to Main labels the button with the selected tab's name rather than a stored
        // title.
        if (getPreviousScreen()?.screen == Screen.Main) {
            return trl(mainPageTab.value.name)
        } else {
            return getPreviousScreen()?.title ?: trl("Back")
        }
    }

    override fun changeTab(tab: Tab) {
        val currentScreen = current.value
        if (currentScreen == Screen.Main) {
            onBeforeNavigate()
            _mainPageTab.value = tab
            onAfterTabChange(tab)
        }
    }

    override fun back(force: Boolean, generator: FusEnums.UIGenerator) {
        // Lock both navigationStack and _current together to prevent races
        val context = synchronized(this) {
            val currentScreen = _current.value
            if (!currentScreen.allowNavigation && !force) {
                Logger.debug("Trying to navigate away from a blocking screen ${currentScreen.id}")
                // Leaves back entirely, so onAfterNavigate is not called.
                return
            }
            // An empty stack falls back to Main with an empty title, so back at the root still
            // lands on Main.
            val screenWithTitle = navigationStack.removeLastOrNull() ?: ScreenWithTitle(Screen.Main, trl(""))
            _current.value = screenWithTitle.screen
            currentScreenTitle = screenWithTitle.title
            NavigationContext(currentScreen, screenWithTitle.screen, generator)
        }
        onAfterNavigate(context)
    }
}

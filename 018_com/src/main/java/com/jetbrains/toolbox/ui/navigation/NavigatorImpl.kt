/*
 * Tracks which screen is shown and the history of screens beneath it, and saves both so the
 * history can be brought back later. The current screen is published through a state flow, and the
 * earlier screens sit in a deque with their titles. navigate either pushes the current screen onto
 * the deque or, for a top-level screen, clears it; back pops the deque. Both run onBeforeNavigate
 * first. Each successful move then saves the deque plus the current screen through
 * NavigationStackStorage when id is non-null. After saving, it calls onAfterNavigate.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.tinylog.kotlin.Logger

class NavigatorImpl(
    initialScreen: Screen,
    selectedMainPageTab: Tab,
    private val onBeforeNavigate: () -> Unit,
    private val onAfterNavigate: (NavigationContext) -> Unit,
    override val id: Navigator.ID?,
    private val navigationStackStorage: NavigationStackStorage,
    restoreStackIfAvailable: Boolean
) : Navigator {

    private val _current: MutableStateFlow<Screen>
    /**
     * Holds only the screens below the current one, with the most recent last; the current screen
     * and its title live in _current and currentScreenTitle.
     */
    private val navigationStack: ArrayDeque<ScreenWithTitle>
    override var currentScreenTitle: LocalizableString
    override val current: StateFlow<Screen>
    private var mainPageTab: Tab

    override val previousScreen: ScreenWithTitle?
        get() = navigationStack.lastOrNull()

    init {
        // When a stack was restored, its last entry becomes the current screen and the rest
        // becomes history. For example, a stored [Main, Settings, Chat] gives current Chat and
        // history [Main, Settings]. An empty restored list falls back to initialScreen.
        val stack = id?.let { navigationStackStorage.restore(id) }
        if (restoreStackIfAvailable && stack != null) {
            val previousScreen = stack.lastOrNull()
            _current = MutableStateFlow(previousScreen?.screen ?: initialScreen)
            navigationStack = ArrayDeque(stack.dropLast(1))
            currentScreenTitle = previousScreen?.title ?: "".notr()
        } else {
            _current = MutableStateFlow(initialScreen)
            navigationStack = ArrayDeque()
            currentScreenTitle = "".notr()
        }
        current = _current.asStateFlow()
        this.mainPageTab = selectedMainPageTab

        // Saves right away. If restoring was skipped, this overwrites any saved stack for this id
        // with just the initial screen.
        storeStack()
    }

    override fun navigate(screen: Screen, force: Boolean, generator: FusEnums.UIGenerator) {
        onBeforeNavigate()
        // Compares ids, not whole screens. onBeforeNavigate has already run even when this returns
        // early or the move is blocked.
        if (_current.value.id == screen.id) return
        if (_current.value.allowNavigation || force) {
            val isNewTopLevelScreen = screen is Screen.TopLevelScreen
            val previous = synchronized(this) {
                val current = _current.value
                // Top-level screens drop the history, so back from them lands on the Main
                // fallback.
                if (isNewTopLevelScreen) {
                    navigationStack.clear()
                } else {
                    navigationStack.addLast(ScreenWithTitle(_current.value, currentScreenTitle))
                }
                Logger.info("NAVIGATION: ${current::class.simpleName} ==> $screen")
                _current.value = screen
                // The new screen starts untitled; callers may set currentScreenTitle afterwards.
                currentScreenTitle = "".notr()
                current
            }
            // Saving and the callback run outside the lock.
            storeStack()

            onAfterNavigate(NavigationContext(previous, screen, generator))
        } else {
            Logger.debug("Trying to navigate away from a blocking screen ${_current.value.id}")
        }
    }

    override fun getBackLabel(): LocalizableString {
        // When going back would reach Main, the label is the selected tab's name instead of the
        // stored title.
        if (previousScreen?.screen == Screen.Main) return mainPageTab.name.trl()

        return previousScreen?.title ?: "Back".trl()
    }

    override fun changeTab(tab: Tab) {
        // Only takes effect while Main is shown. The tab is not saved by storeStack.
        if (current.value == Screen.Main) {
            onBeforeNavigate()
            mainPageTab = tab
        }
    }

    override fun back(force: Boolean, generator: FusEnums.UIGenerator) {
        val navigationContext = synchronized(this) {
            val current = _current.value
            if (current.allowNavigation || force) {
                // An empty history falls back to Main with an empty title, so back always lands
                // somewhere.
                val backScreen = navigationStack.removeLastOrNull() ?: ScreenWithTitle(Screen.Main, "".trl())
                Logger.info("NAVIGATION: ${backScreen.screen} <== ${current::class.simpleName}")
                _current.value = backScreen.screen
                currentScreenTitle = backScreen.title
                NavigationContext(current, backScreen.screen, generator)
            } else {
                Logger.debug("Trying to navigate away from a blocking screen ${_current.value.id}")
                // This returns from back itself, so nothing is saved and onAfterNavigate is not
                // called.
                return
            }
        }
        storeStack()

        onAfterNavigate(navigationContext)
    }

    private fun storeStack() {
        id?.let {
            // History first, then the current screen last: the same shape init expects when it
            // restores.
            val allScreens = navigationStack.toList() + ScreenWithTitle(current.value, currentScreenTitle)
            navigationStackStorage.store(it, allScreens)
        }
    }
}

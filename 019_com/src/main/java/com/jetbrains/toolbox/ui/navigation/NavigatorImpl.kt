/*
 * Tracks per-window screen navigation with a back stack and a forward stack, and exposes the
 * current screen, its title and the tops of both stacks as state flows. navigate pushes the
 * current screen onto the back stack, or clears that stack for a top-level screen, and empties the
 * forward stack; back and forward move entries between the two stacks. Each move runs under the
 * instance lock. It then refreshes the previous/next flows and persists the back stack plus the
 * current screen for the window. Last, it calls onAfterNavigate outside the lock. The constructor
 * can rebuild its state from that persisted list.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Helps to open a new screen while keeping track where we came from, so it is possible to come back eventually.
 */
@VisibleForTesting
class NavigatorImpl(
    initialScreen: Screen,
    selectedMainPageTab: Tab,
    private val onBeforeNavigate: () -> Unit = {},
    private val onAfterNavigate: (NavigationContext) -> Unit = {},
    override val windowId: WindowId? = null,
    private val navigationStackStorage: NavigationStackStorage,
    restoreStackIfAvailable: Boolean = false
) : Navigator {

    // Screens left by back, newest last. forward pops from here, and every successful navigate
    // empties it, so redo history never survives a new navigation; it is also never persisted.
    private val frontNavigationStack = ArrayDeque<ScreenWithTitle>()
    override val currentScreenTitleState = MutableStateFlow<LocalizableString>(notr(""))
    override var currentScreenTitle: LocalizableString
        get() = currentScreenTitleState.value
        set(value) {
            currentScreenTitleState.value = value
        }

    private val _current: MutableStateFlow<Screen>
    override val current: StateFlow<Screen>
    // Back history, newest last; it never holds the current screen, which lives only in _current.
    private val navigationStack: ArrayDeque<ScreenWithTitle>

    private val _previousScreenState = MutableStateFlow<ScreenWithTitle?>(null)
    override val previousScreenState: StateFlow<ScreenWithTitle?> = _previousScreenState.asStateFlow()

    private val _nextScreenState = MutableStateFlow<ScreenWithTitle?>(null)
    override val nextScreenState: StateFlow<ScreenWithTitle?> = _nextScreenState.asStateFlow()

    override val previousScreen: ScreenWithTitle?
        get() = _previousScreenState.value

    val nextScreen: ScreenWithTitle?
        get() = nextScreenState.value

    override fun navigate(screen: Screen, force: Boolean, generator: FusEnums.UIGenerator) {
        onBeforeNavigate()
        // onBeforeNavigate has already run even when this returns because the target has the same
        // id as the current screen.
        if (_current.value.id == screen.id) return
        if (_current.value.allowNavigation || force) {
            // A top-level screen starts a fresh history: going from A to B and then to a top-level
            // C leaves the back stack empty, so back from C falls through to Main.
            val shouldClearStack = screen is Screen.TopLevelScreen
            // Storing and the stack flows take the lock again; the callback runs after release.
            val fromScreen = synchronized(this) {
                val fromScreen = _current.value
                if (shouldClearStack) {
                    navigationStack.clear()
                } else {
                    navigationStack.addLast(ScreenWithTitle(_current.value, currentScreenTitle))
                }
                Logger.info("NAVIGATION: ${fromScreen::class.simpleName} ==> $screen")
                _current.value = screen
                currentScreenTitle = notr("")
                frontNavigationStack.clear()
                fromScreen
            }
            updateStacks()
            storeStack()
            onAfterNavigate(NavigationContext(fromScreen, screen, generator))
        } else {
            Logger.debug("Trying to navigate away from a blocking screen ${_current.value.id}")
        }
    }

    override val backLabel: LocalizableString
        get() = when {
            // Going back to Main shows the selected main-page tab name, otherwise the stored
            // title, and "Back" when there is no previous entry.
            this.previousScreen?.screen == Screen.Main -> trl(mainPageTab.name)
            this.previousScreen?.title != null -> this.previousScreen?.title!!
            else -> trl("Back")
        }

    override val forwardLabel: LocalizableString
        get() = when {
            this.nextScreen?.screen == Screen.Main -> trl(mainPageTab.name)
            this.nextScreen?.title != null -> this.nextScreen?.title!!
            else -> trl("Forward")
        }

    // Only records the tab while Main is shown; it calls onBeforeNavigate but leaves the stacks
    // alone and never calls onAfterNavigate.
    override fun changeTab(tab: Tab) {
        if (this.current.value == Screen.Main) {
            onBeforeNavigate()
            mainPageTab = tab
        }
    }

    private var mainPageTab: Tab = selectedMainPageTab

    override fun back(force: Boolean, generator: FusEnums.UIGenerator) {
        val context = synchronized(this) {
            val current = _current.value
            if (current.allowNavigation || force) {
                // With an empty back stack, back still succeeds and goes to Main with an empty
                // title, pushing the current screen onto the forward stack.
                val backScreen = navigationStack.removeLastOrNull() ?: ScreenWithTitle(Screen.Main, trl(""))
                frontNavigationStack.addLast(ScreenWithTitle(current, currentScreenTitle))
                Logger.info("NAVIGATION: ${backScreen.screen} <== ${current::class.simpleName}")
                _current.value = backScreen.screen
                currentScreenTitle = backScreen.title

                NavigationContext(current, backScreen.screen, generator)
            } else {
                Logger.debug("Trying to navigate away from a blocking screen ${current.id}")
                // The synchronized block is inline, so this return leaves back itself: nothing is
                // stored and onAfterNavigate is not called.
                return
            }
        }
        storeStack()
        updateStacks()
        onAfterNavigate(context)
    }

    override fun forward(generator: FusEnums.UIGenerator) {
        val context = synchronized(this) {
            val current = _current.value
            if (current.allowNavigation) {
                // forward has no force flag, so a blocking screen always stops it; with nothing to
                // redo it also returns without any state change.
                val nextScreen = frontNavigationStack.removeLastOrNull() ?: return
                Logger.info("FORWARD: ${current::class.simpleName} ==> ${nextScreen.screen}")
                // Trace: from A, navigate to B gives back [A], forward []; back gives current A,
                // back [], forward [B]; forward then restores back [A], current B.
                navigationStack.addLast(ScreenWithTitle(current, currentScreenTitle))
                _current.value = nextScreen.screen
                currentScreenTitle = nextScreen.title
                NavigationContext(current, nextScreen.screen, generator)
            } else {
                Logger.debug("Trying to forward from a blocking screen ${current.id}")
                return
            }
        }
        storeStack()
        updateStacks()
        onAfterNavigate(context)
    }

    init {
        // Restoring needs a windowId, the flag, and a non-null stored list; an empty list yields
        // the initial screen with an empty back stack.
        val stack = windowId?.let { navigationStackStorage.restore(it) }
        if (restoreStackIfAvailable && stack != null) {
            val last = stack.lastOrNull()
            _current = MutableStateFlow(last?.screen ?: initialScreen)
            // The stored list ends with the screen that was current, so [Main, A, B] restores B as
            // current with back stack [Main, A].
            navigationStack = ArrayDeque(stack.dropLast(1))
            currentScreenTitle = last?.title ?: notr("")
        } else {
            _current = MutableStateFlow(initialScreen)
            navigationStack = ArrayDeque()
            currentScreenTitle = notr("")
        }
        current = _current.asStateFlow()
        storeStack()
        updateStacks()
    }

    private fun updateStacks() = synchronized(this) {
        _previousScreenState.value = navigationStack.lastOrNull()
        _nextScreenState.value = frontNavigationStack.lastOrNull()
    }

    private fun storeStack() = synchronized(this) {
        if (windowId != null) {
            // Same layout that init reads back: the back stack followed by the current screen;
            // without a windowId nothing is written.
            val stack = navigationStack.toList() + ScreenWithTitle(current.value, currentScreenTitle)
            navigationStackStorage.store(windowId, stack)
        }
    }
}

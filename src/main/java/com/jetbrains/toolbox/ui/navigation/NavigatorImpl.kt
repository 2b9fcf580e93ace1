/*
 * Keeps one window's screen history: a back list, a forward list and the current screen with its
 * title and navigation title, published as StateFlows. The navigate, replace, back, forward and
 * changeTab methods change this state inside synchronized(this). Every method that moves between
 * screens then refreshes the previous and next flows and, when a window id is set, saves the back
 * list plus the current entry to NavigationStackStorage. The constructor can rebuild that saved
 * list, filling blank titles through recoverEmptyTitle. The top-level helpers supply the Compose
 * local, an exception handler that returns to Main, and effects that go back once.
 */
package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.window.WindowExceptionHandler
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.rawValue
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.navigation.Screen.Main
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * navigate and replace call onBeforeNavigate, and so does changeTab, but only while Main is shown;
 * back and forward never call it. onAfterNavigate runs after navigate, back and forward, outside
 * the lock, and never after replace or changeTab.
 */
@VisibleForTesting
internal class NavigatorImpl(
  initialScreen: Screen,
  selectedMainPageTab: Tab,
  private val onBeforeNavigate: () -> Unit = {},
  private val onAfterNavigate: (NavigationContext) -> Unit = { _ -> },
  override val windowId: WindowId? = null,
  private val navigationStackStorage: NavigationStackStorage,
  restoreStackIfAvailable: Boolean = false
) : Navigator {

  /**
   * Not a real stack, but rather a list of items where the first element has index 0
   */
  private val navigationStack: ArrayDeque<ScreenWithTitle>
  // Holds screens left by back(); its last element is what forward() returns. setCurrentScreen
  // clears it, so navigate and replace drop all forward history.
  private val frontNavigationStack = ArrayDeque<ScreenWithTitle>()

  private val _current: MutableStateFlow<Screen>
  private val _currentScreenTitle = MutableStateFlow(notr(""))
  override val currentScreenTitle = _currentScreenTitle.asStateFlow()
  // A plain var, not a flow, so changing it notifies no collector; it is only read when an entry
  // is built for a stack or for storage.
  private var _currentNavigationTitle = notr("")

  override val current: StateFlow<Screen>
  private val _previousScreen: MutableStateFlow<ScreenWithTitle?>
  override val previousScreen: StateFlow<ScreenWithTitle?>

  private val _nextScreen: MutableStateFlow<ScreenWithTitle?>
  override val nextScreen: StateFlow<ScreenWithTitle?>

  // Supplies Main's titles and the back/forward labels for Main, so they follow the selected tab
  // rather than any stored title.
  private var mainPageTab: Tab

  init {
    // Storage is read whenever a window id exists, even if restoreStackIfAvailable is false; in
    // that case the result is ignored.
    val stack = windowId?.let { navigationStackStorage.restore(it) }
    if (restoreStackIfAvailable && stack != null) {
      val finalStack = stack.map {
        it.recoverEmptyTitle(selectedMainPageTab)
      }

      // The saved list's last entry is the current screen and the rest is the back list: a
      // restored [A, B, C] gives current C, back list [A, B] and previousScreen B. An empty list
      // falls back to initialScreen with empty titles.
      val currentScreenWithTitle = finalStack.lastOrNull()
      val currentScreen = currentScreenWithTitle?.screen ?: initialScreen
      _current = MutableStateFlow(currentScreen)
      navigationStack = ArrayDeque(finalStack.dropLast(1))

      _currentScreenTitle.value = currentScreenWithTitle?.title ?: notr("")
      _currentNavigationTitle = currentScreenWithTitle?.navigationTitle ?: notr("")
    } else {
      _current = MutableStateFlow(initialScreen)
      navigationStack = ArrayDeque()

      // On a fresh start, an initial Main gets the tab name as both titles, and any other screen
      // gets its own titles if it declares them.
      val recoveredWithTab = ScreenWithTitle(initialScreen, notr(""), notr("")).recoverEmptyTitle(
        selectedMainPageTab
      )
      _currentScreenTitle.value = recoveredWithTab.title
      _currentNavigationTitle = recoveredWithTab.navigationTitle
    }

    current = _current.asStateFlow()
    _previousScreen = MutableStateFlow(null)
    previousScreen = _previousScreen.asStateFlow()
    _nextScreen = MutableStateFlow(null)
    nextScreen = _nextScreen.asStateFlow()

    mainPageTab = selectedMainPageTab

    // This overwrites any saved history with the state just built, so with restoring disabled the
    // window's stored list shrinks to the single initial entry.
    storeStack()
    updateStacks()
  }

  // Moved here from the older copy of this class: the back and forward labels name the screen
  // they lead to, and Main by its selected tab.
  override val backLabel: LocalizableString
    get() = when {
      previousScreen.value?.screen == Main -> mainPageTab.localizedName
      previousScreen.value != null -> previousScreen.value!!.navigationTitle
      else -> trl("Back")
    }

  override val forwardLabel: LocalizableString
    get() = when {
      nextScreen.value?.screen == Main -> mainPageTab.localizedName
      nextScreen.value != null -> nextScreen.value!!.navigationTitle
      else -> trl("Forward")
    }

  // Only the live title changes; it is stored with the screen when the screen is pushed onto a
  // stack. storeStack is not called here, so the saved copy keeps the old titles until the next
  // screen change.
  override fun setScreenTitle(title: LocalizableString, navigationTitle: LocalizableString) {
    synchronized(this) {
      _currentScreenTitle.value = title
      _currentNavigationTitle = navigationTitle
    }
  }

  override fun navigate(
    screen: Screen,
    force: Boolean,
    generator: FusEnums.UIGenerator
  ) {
    onBeforeNavigate()
    // Screens are compared by id, and onBeforeNavigate has already run even when this returns
    // early.
    if (_current.value.id == screen.id) {
      return
    }
    if (!_current.value.allowNavigation && !force) {
      Logger.debug("Trying to navigate away from a blocking screen ${_current.value.id}")
      return
    }
    // A top-level screen empties the back list instead of pushing the current entry. With back
    // list [A], current B and a navigate to top-level T, the back list becomes empty, and back()
    // from T lands on Main.
    val clearStack = screen is Screen.TopLevelScreen

    val oldScreen = synchronized(this) {
      val currentScreen = _current.value

      if (clearStack) {
        navigationStack.clear()
      } else {
        navigationStack.addLast(
          ScreenWithTitle(
            _current.value,
            _currentScreenTitle.value,
            _currentNavigationTitle
          )
        )
      }
      Logger.info("NAVIGATION: ${currentScreen::class.simpleName} ==> $screen")

      setCurrentScreen(screen)
      currentScreen
    }

    // Reports the screen left and the screen entered, after the lock is released.
    onAfterNavigate(NavigationContext(oldScreen, screen, generator))
  }

  // The current screen is swapped without being pushed, so back() skips it; the forward list is
  // still cleared and onAfterNavigate is not called.
  override fun replace(screen: Screen) {
    onBeforeNavigate()
    if (_current.value.id == screen.id) {
      return
    }

    synchronized(this) {
      val currentScreen = _current.value
      Logger.info("NAVIGATION (replace): ${currentScreen::class.simpleName} ==> $screen")

      setCurrentScreen(screen)
    }
  }

  private fun setCurrentScreen(screen: Screen) {
    _current.value = screen
    val title = screen.title
    // The screen's declared titles win; without them, Main uses the tab name and other screens get
    // empty titles.
    _currentScreenTitle.value = title?.title
      ?: if (screen is Main) mainPageTab.localizedName else notr("")
    _currentNavigationTitle = title?.navigationTitle
      ?: if (screen is Main) mainPageTab.localizedName else notr("")
    frontNavigationStack.clear()
    updateStacks()
    storeStack()
  }

  // Ignored unless Main is shown. The new titles are not saved until the next screen change.
  override fun changeTab(tab: Tab) {
    synchronized(this) {
      if (current.value == Main) {
        onBeforeNavigate()
        this.mainPageTab = tab
        val title = tab.localizedName
        _currentScreenTitle.value = title
        _currentNavigationTitle = title
      }
    }
  }

  override fun back(force: Boolean, generator: FusEnums.UIGenerator, shouldClearTopItem: Boolean) {
    val navigationContext = synchronized(this) {
      val currentScreen = _current.value
      // Clearing the top item bypasses the blocking check just as force does.
      if (!currentScreen.allowNavigation && !force && !shouldClearTopItem) {
        Logger.debug("Trying to navigate away from a blocking screen ${currentScreen.id}")
        return
      }

      // An empty back list falls back to Main titled by the current tab, so back() always lands on
      // some screen.
      val backScreen = navigationStack.removeLastOrNull() ?: mainScreenWithTabTitle()
      // A cleared screen is not kept for forward().
      if (!shouldClearTopItem) {
        frontNavigationStack.addLast(
          ScreenWithTitle(
            currentScreen,
            _currentScreenTitle.value,
            _currentNavigationTitle
          )
        )
      }
      Logger.info("NAVIGATION: ${backScreen.screen} <== ${currentScreen::class.simpleName}")

      // Sets the fields directly instead of calling setCurrentScreen, which would clear the
      // forward list that was just filled.
      _current.value = backScreen.screen
      _currentScreenTitle.value = backScreen.title
      _currentNavigationTitle = backScreen.navigationTitle
      storeStack()
      updateStacks()
      NavigationContext(currentScreen, backScreen.screen, generator)
    }

    onAfterNavigate(navigationContext)
  }

  override fun forward(generator: FusEnums.UIGenerator) {
    val navigationContext = synchronized(this) {
      val currentScreen = _current.value
      if (!currentScreen.allowNavigation) {
        Logger.debug("Trying to forward from a blocking screen ${currentScreen.id}")
        return
      }

      // An empty forward list ends the call with no change and no callback.
      val nextScreen = frontNavigationStack.removeLastOrNull() ?: return
      Logger.info("FORWARD: ${currentScreen::class.simpleName} ==> ${nextScreen.screen}")

      // The current entry goes onto the back list so that back() undoes this. With back list [A]
      // and current B, back() gives current A with forward list [B]; forward() then restores back
      // list [A], current B and an empty forward list.
      navigationStack.addLast(
        ScreenWithTitle(
          currentScreen,
          _currentScreenTitle.value,
          _currentNavigationTitle
        )
      )
      _current.value = nextScreen.screen
      _currentScreenTitle.value = nextScreen.title
      _currentNavigationTitle = nextScreen.navigationTitle
      storeStack()
      updateStacks()
      NavigationContext(currentScreen, nextScreen.screen, generator)
    }

    onAfterNavigate(navigationContext)
  }

  private fun mainScreenWithTabTitle(): ScreenWithTitle {
    val localizableName = mainPageTab.localizedName
    return ScreenWithTitle(Main, localizableName, localizableName)

  }

  // Publishes only the top of each stack, which is all that backLabel and forwardLabel read.
  private fun updateStacks() {
    _previousScreen.value = navigationStack.lastOrNull()
    _nextScreen.value = frontNavigationStack.lastOrNull()
  }

  // Saves the back list with the current entry appended last, the layout the constructor expects
  // when restoring.
  private fun storeStack() {
    val windowId = this.windowId
    if (windowId != null) {
      navigationStackStorage.store(
        windowId, navigationStack.toList() + ScreenWithTitle(
          current.value,
          _currentScreenTitle.value,
          _currentNavigationTitle
        )
      )
    }
  }
}

/**
 * With no provider above, reading this fails with "Navigator not set".
 */
val LocalNavigator: ProvidableCompositionLocal<Navigator> = compositionLocalOf<Navigator> { error("Navigator not set") }

/**
 * Avoids empty titles for states where a screen is reached without a dedicated
 * ScreenWithTitle. When screenWithTitle.title stays empty, the main screen falls
 * back to the currently selected settings tab, other screens to their own title.
 *
 * When the screen explicitly set a title/navigationTitle those values are preserved;
 * only truly empty fields are filled in.
 */
internal fun ScreenWithTitle.recoverEmptyTitle(selectedTab: Tab): ScreenWithTitle {
    // Emptiness is checked on the raw string, not on a localized result.
    val isTitleEmpty = title.rawValue().isEmpty()
    val isNavTitleEmpty = navigationTitle.rawValue().isEmpty()
    if (!isTitleEmpty && !isNavTitleEmpty) return this

    // For Main, both titles become the tab name even when only one of them was empty.
    return if (screen is Screen.Main) {
        val tabTitle = selectedTab.localizedName
        copy(title = tabTitle, navigationTitle = tabTitle)
    } else {
        val requiredTitle = screen.title
        if (requiredTitle != null) {
            copy(
                title = if (isTitleEmpty) requiredTitle.title else title,
                navigationTitle = if (isNavTitleEmpty) requiredTitle.navigationTitle else navigationTitle,
            )
        } else this
    }
}

/**
 * The handler moves to Main and then rethrows, so the exception still propagates after the
 * navigation.
 */
internal fun Navigator.resetNavigatorExceptionHandler(): WindowExceptionHandler {
    return WindowExceptionHandler { exception ->
        navigate(Screen.Main)
        throw exception
    }
}

@Composable
fun Navigator.composableBack(
    force: Boolean = false,
    generator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE
) {
    // LaunchedEffect(Unit) runs once when this enters composition, not on recomposition, so back()
    // is called once for each entry.
    LaunchedEffect(Unit) {
        this@composableBack.back(
            force = force,
            uiGenerator = generator
        )
    }
}

@Composable
fun NavigateBackEffect(force: Boolean = false) {
    // Needs a LocalNavigator provider above it; without one this read fails.
    val navigator = LocalNavigator.current
    LaunchedEffect(Unit) {
        navigator.back(force = force)
    }
}

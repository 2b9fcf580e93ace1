package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.rawValue
import com.jetbrains.toolbox.settings.ApplicationState
import com.jetbrains.toolbox.settings.ApplicationStateManager
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import com.jetbrains.toolbox.ui.navigation.route.ScreenSerializer
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The main window's navigator, driven the way its screens drive it: the tab switch on the main
 * screen, the sidebar's top-level screens, a settings page opened over them, and the header's back
 * and forward buttons.
 */
class NavigatorTest {
  private val steps = mutableListOf<NavigationContext>()

  /** The application state the navigator stores each window's history in, kept in memory. */
  private val stateManager = object : ApplicationStateManager {
    override val state = MutableStateFlow(ApplicationState())

    override fun updateState(transform: ApplicationState.() -> ApplicationState) {
      state.value = state.value.transform()
    }
  }

  private fun navigator(windowId: WindowId? = null, restore: Boolean = false): Navigator = NavigatorImpl(
    initialScreen = Screen.Main,
    selectedMainPageTab = Tab.Tools,
    onAfterNavigate = { steps += it },
    windowId = windowId,
    navigationStackStorage = NavigationStackStorage(stateManager, ScreenSerializer()),
    restoreStackIfAvailable = restore,
  )

  @Test
  fun `switching the main tabs, opening screens and going back and forward`() {
    val navigator = navigator()
    assertEquals("Tools", navigator.currentScreenTitle.value.rawValue())

    navigator.changeTab(Tab.Projects)
    assertEquals(Screen.Main, navigator.current.value)
    assertEquals("Projects", navigator.currentScreenTitle.value.rawValue())

    // A page opened over the main screen goes back to it, labelled with the selected tab.
    navigator.navigate(Screen.Settings(SettingsTabs.About))
    assertEquals(Screen.Settings(SettingsTabs.About), navigator.current.value)
    assertEquals(Screen.Main, navigator.previousScreen.value?.screen)
    assertEquals("Projects", navigator.backLabel.rawValue())

    navigator.back(uiGenerator = FusEnums.UIGenerator.HOTKEY)
    assertEquals(Screen.Main, navigator.current.value)
    assertEquals("Projects", navigator.currentScreenTitle.value.rawValue())
    assertEquals(NavigationContext(Screen.Settings(SettingsTabs.About), Screen.Main, FusEnums.UIGenerator.HOTKEY), steps.last())

    navigator.forward()
    assertEquals(Screen.Settings(SettingsTabs.About), navigator.current.value)

    // A sidebar screen starts a new history: back from it lands on the main screen.
    navigator.navigate(Screen.Recents)
    assertNull(navigator.previousScreen.value)
    assertNull(navigator.nextScreen.value)
    navigator.back()
    assertEquals(Screen.Main, navigator.current.value)
    assertEquals(Screen.Recents, navigator.nextScreen.value?.screen)

    // The tab switch applies only on the main screen.
    navigator.navigate(Screen.Recents)
    navigator.changeTab(Tab.Tools)
    navigator.back()
    assertEquals("Projects", navigator.currentScreenTitle.value.rawValue())
  }

  @Test
  fun `a blocking screen is left only when forced`() {
    val navigator = navigator()
    navigator.navigate(Screen.Onboarding())

    navigator.navigate(Screen.Recents)
    navigator.back()
    navigator.forward()
    assertEquals(Screen.Onboarding(), navigator.current.value)

    navigator.back(force = true)
    assertEquals(Screen.Main, navigator.current.value)
    navigator.navigate(Screen.Onboarding())
    navigator.navigate(Screen.Recents, force = true)
    assertEquals(Screen.Recents, navigator.current.value)
  }

  @Test
  fun `a window's history is stored and comes back when the window opens again`() {
    val window = WindowId("main")
    val first = navigator(window)
    first.navigate(Screen.Settings(SettingsTabs.About))
    first.setScreenTitle(notr("Help"))
    first.navigate(Screen.ThirdParty)

    val reopened = navigator(window, restore = true)
    assertEquals(Screen.ThirdParty, reopened.current.value)
    assertEquals("Help", reopened.backLabel.rawValue())
    reopened.back()
    assertEquals(Screen.Settings(SettingsTabs.About), reopened.current.value)
    assertEquals("Help", reopened.currentScreenTitle.value.rawValue())
    reopened.back()
    assertEquals(Screen.Main, reopened.current.value)
  }
}

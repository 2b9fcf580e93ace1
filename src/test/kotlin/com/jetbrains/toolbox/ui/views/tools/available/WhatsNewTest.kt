/*
 * Builds a real NavigatorImpl with Main, a settings page and KitchenSink on its stack. It then
 * shows WhatsNew inside the common theme and locals, for a view model state that has only a tool
 * name and distribution. A changed state pushed afterwards forces a second composition. The test
 * then expects the navigator exactly one screen back, on the settings page, even though the page
 * composed twice. Other collaborators are in-memory objects or reflection fakes that throw on
 * calls they do not answer.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.ApplicationState
import com.jetbrains.toolbox.settings.ApplicationStateManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.CommonComposeSetupBase
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.actions.DirectShortcutResolver
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.NavigatorImpl
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import com.jetbrains.toolbox.ui.navigation.route.ScreenSerializer
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolUiState
import java.awt.Window
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.WindowDescriptor
import org.jetbrains.crystal.hotkeys.KeyEventHandlerImpl
import org.jetbrains.crystal.hotkeys.LocalKeyEventHandler
import org.koin.dsl.koinApplication

/** A tool's What's New page with no release notes leaves itself: one step back, however often it recomposes. */
@OptIn(ExperimentalTestApi::class)
class WhatsNewTest {
  @Test
  fun `a What's New page with nothing to show goes back one screen`() {
    // Application state kept in memory. The navigation stack storage writes histories through it,
    // so no file is touched.
    val stateManager = object : ApplicationStateManager {
      override val state = MutableStateFlow(ApplicationState())
      override fun updateState(transform: ApplicationState.() -> ApplicationState) {
        state.value = state.value.transform()
      }
    }
    // Only the initial screen, the tab and the storage are set; every other parameter keeps its
    // default.
    val navigator = NavigatorImpl(
      initialScreen = Screen.Main,
      selectedMainPageTab = Tab.Tools,
      navigationStackStorage = NavigationStackStorage(stateManager, ScreenSerializer()),
    )
    // Two pages sit above Main. One back step lands on the settings page and two would reach Main,
    // so the final assertion tells a single back step from repeated ones.
    navigator.navigate(Screen.Settings(SettingsTabs.About))
    navigator.navigate(Screen.KitchenSink)
    // The fields after the distribution are all null.
    val state = MutableStateFlow(
      WhatsNewInAvailableToolUiState("Fake IDE", DistributionId(ToolId("fake-ide"), "1.0", BuildNumber("101.1")), null, null, null, null)
    )
    // install and cancelInstallation are no-ops, so only the state flow drives the page.
    val viewModel = object : WhatsNewInAvailableToolViewModel {
      override val state = state
      override fun install() = Unit
      override fun cancelInstallation(channelId: ChannelId) = Unit
    }
    // Settings held in memory; updateSettings replaces the flow's value with the transformed one.
    val settings = object : SettingsManager {
      override val settings = MutableStateFlow(SelfSettings())
      override var proxyPassword: String = ""
      override var apiKeyHeaderValue: String = ""
      override fun updateSettings(transform: (SelfSettings) -> SelfSettings) {
        settings.value = transform(settings.value)
      }
    }
    // Window descriptor with a fixed size. Reading the AWT window or closing it throws.
    val window = object : WindowDescriptor {
      override val size = DpSize(1024.dp, 768.dp)
      override val position = WindowPosition.PlatformDefault
      override val window: Window get() = error("no AWT window in this test")
      override val isFocused = true
      override var isVisible = true
      override fun close() = error("not used")
    }
    val i18n = MutableStateFlow(Gettext.fallback)
    // The dark theme flag and the i18n flow come from lambda fakes that answer any member the same
    // way. The remaining bare fake throws on any call.
    val windowSetup = CommonComposeSetupBase(
      settings, fake { _, _ -> MutableStateFlow(false) }, fake { _, _ -> i18n }, EntityRendererHelper(koinApplication { }.koin), fake(),
      DirectShortcutResolver(emptyMap()),
    )
    runComposeUiTest {
      setContent {
        windowSetup.WithCommonLocalsAndTheme(
          LocalNavigator provides navigator, LocalStatisticsManager provides fake(), LocalKeyEventHandler provides KeyEventHandlerImpl(),
          LocalWindowDescriptor provides window,
        ) {
          WhatsNew(viewModel)
        }
      }
      // Lets the first composition, and any navigation it triggers, settle before the state
      // changes.
      waitForIdle()
      // A new state without release notes recomposes the page.
      state.value = state.value.copy(toolName = "Fake IDE 2")
      // Second settle. A page that went back on every composition would now have reached Main.
      waitForIdle()
    }
    // Checked after the Compose test has finished, against the navigator itself rather than the
    // UI.
    assertEquals(Screen.Settings(SettingsTabs.About), navigator.current.value)
  }

  /** An implementation of [T] whose members answer through [answer]; by default every call fails. */
  private inline fun <reified T : Any> fake(crossinline answer: (String, Array<Any?>) -> Any? = { name, _ -> error("$name is not expected here") }): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
      when (method.name) {
        "hashCode" -> System.identityHashCode(proxy)
        "equals" -> proxy === args?.get(0)
        "toString" -> "fake ${T::class.simpleName}"
        else -> answer(method.name, args ?: emptyArray())
      }
    } as T
}

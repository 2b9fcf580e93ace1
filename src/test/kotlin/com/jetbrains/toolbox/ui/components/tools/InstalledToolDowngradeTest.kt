/*
 * Renders InstalledTool for a tool whose state carries a kept previous version, then opens its
 * menu and clicks the downgrade entry. It then waits until the tools list view model's call
 * reaches the faked tool state manager with the tool's channel. Collaborators that the path does
 * not touch are reflection proxies from fake, which throw on any call they do not answer, so a new
 * dependency on one shows up as an error naming the member. The view model's coroutine scope is
 * cancelled in finally, so its work does not outlive the test.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import java.awt.Window
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.WindowDescriptor
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.PreInstallCheckResult
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.CommonComposeSetupBase
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.actions.DirectShortcutResolver
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolsListViewModelImpl
import java.lang.reflect.Proxy
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Clock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.dsl.koinApplication

/** An installed tool that keeps its previous version offers "Downgrade to" in its menu, which the tools list view model carries out. */
@OptIn(ExperimentalTestApi::class)
class InstalledToolDowngradeTest {
  @Test
  fun `the installed tool's menu downgrades to the kept version`() {
    // Passed to the view model as its scope. The SupervisorJob keeps one failed child from
    // cancelling the rest, and the finally block cancels the whole scope.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Completed by the faked downgrade call with its first argument. It is awaited after the
    // Compose part ends, because the call may run later on the scope.
    val downgraded = CompletableDeferred<String>()
    // Settings held only in memory: updateSettings applies the transform to the current value and
    // publishes the result in the flow, with no file behind it.
    val settings = object : SettingsManager {
      override val settings = MutableStateFlow(SelfSettings())
      override var proxyPassword: String = ""
      override var apiKeyHeaderValue: String = ""
      override fun updateSettings(transform: (SelfSettings) -> SelfSettings) {
        settings.value = transform(settings.value)
      }
    }
    // The tool state manager's answers to the downgrade: the check passes, and the channel (a value class: a String here) is recorded.
    val toolStateManager = fake<ToolStateManager> { name, args ->
      when {
        // The available tools are not part of this: that list stays loading.
        name == "getAvailableToolsList" -> COROUTINE_SUSPENDED
        // Matching uses startsWith rather than equality because a Kotlin function taking a value
        // class parameter gets a suffixed JVM name. Any check answers WillSucceed, so the menu
        // action goes ahead.
        name.startsWith("canDowngrade") -> PreInstallCheckResult.WillSucceed
        // Unit.also returns Unit as the call's result while completing the deferred. A second
        // downgrade would not replace the first value, since complete succeeds only once.
        name.startsWith("downgrade") -> Unit.also { downgraded.complete(args[0] as String) }
        else -> error("$name is not expected here")
      }
    }
    // One flow is shared by the view model, the installation dialog and the window setup, so all
    // of them translate with the fallback catalog.
    val i18n = MutableStateFlow(Gettext.fallback)
    // The arguments are positional. Each bare fake() throws if the downgrade path calls it, while
    // the lambda fake answers every call with an empty set of channel ids.
    val model = ToolsListViewModelImpl(
      false, toolStateManager, MutableStateFlow(false), fake(), fake(), fake { _, _ -> MutableStateFlow(emptySet<ChannelId>()) }, fake(), fake(), fake(),
      settings, fake(), UILicenseAgreementManager(UIGlobalState(), fake()), fake(), ToolInstallationDialog(UIGlobalState(), fake(), fake(), i18n), null, null, Clock.System, i18n, scope,
    )
    val build = BuildNumber("201.1")
    // The kept version is 1.0 with build 101.1, below the installed 2.0 with build 201.1. It goes
    // into the state below as its kept item.
    val kept = InstalledToolViewState.UpdateItem("Fake IDE 1.0", null, null, DistributionId(ToolId("fake-ide"), "1.0", BuildNumber("101.1")), ChangeOptions.Status.Ok, null, null)
    // Positional state for an installed, stopped tool on channel-1. This ChannelId is what the
    // downgrade call later receives as its String.
    val state = InstalledToolViewState(
      ToolId("fake-ide"), ChannelId("channel-1"), "Fake IDE", "2.0", build, null, null, true, false, null, null, kept,
      InstalledToolViewState.ToolDescriptionViewState(null, InstalledToolViewState.ToolVersionViewState("2.0", build, null), null, false, null, null,
        InstalledToolViewState.LocalCounterpartStatus.NotNeeded),
      true, true, true, false, false, ToolStatus.STOPPED, false, false, InstalledToolViewState.RunAsModes.UserOnly, null, emptyList(),
      false, true, true, true, null, true, false, false, null, false, false,
    )
    // The window descriptor has a fixed 1024 by 768 dp size. Reading its AWT window or closing it
    // throws, so the menu must render without either.
    val window = object : WindowDescriptor {
      override val size = DpSize(1024.dp, 768.dp)
      override val position = WindowPosition.PlatformDefault
      override val window: Window get() = error("no AWT window in this test")
      override val isFocused = true
      override var isVisible = true
      override fun close() = error("not used")
    }
    // An empty Koin application, used only to build EntityRendererHelper.
    val koin = koinApplication { }.koin
    val windowSetup = CommonComposeSetupBase(
      settings, fake { _, _ -> MutableStateFlow(false) }, fake { _, _ -> i18n }, EntityRendererHelper(koin), fake(), DirectShortcutResolver(emptyMap()),
    )
    // The scope is cancelled even when rendering or the wait fails.
    try {
      runComposeUiTest {
        setContent {
          windowSetup.WithCommonLocalsAndTheme(
            LocalEnterpriseToolboxSettingsProvider provides fake<EnterpriseToolboxSettingsProvider> { _, _ -> MutableStateFlow(null) },
            LocalNavigator provides fake(),
            LocalStatisticsManager provides fake(),
            LocalWindowDescriptor provides window,
          ) {
            // The request callbacks are no-ops, so only the menu's downgrade item can produce the
            // recorded call.
            InstalledTool(state, model, draggable = false, opening = false, onLaunchRequest = { _, _ -> }, onUninstallRequest = {},
              onContinueUpdateRequest = {}, onInstallUnmanagedRequest = {})
          }
        }
        // The menu is found by its test tag; the item inside it is then found by its visible text.
        onNodeWithTag("installedToolMenu").performClick()
        onNodeWithText("Downgrade to 1.0").performClick()
      }
      // Waits up to 10 s, outside the Compose test, for the downgrade that may finish on the view
      // model's scope after the click returns. Getting channel-1 back shows the channel id passed
      // through unchanged.
      assertEquals("channel-1", runBlocking { withTimeout(10_000) { downgraded.await() } })
    } finally {
      scope.cancel()
    }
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

/*
 * Renders the full main window with the Compose UI test runner over a Rhizome kernel and follows
 * the MCP sidebar item end to end. A Koin application holds the real mcpUiModule together with a
 * coroutine scope, a settings manager whose internal mcpHub flag is on, and proxy fakes. Rendering
 * starts only after that application has written a SidebarItemEntity with the id "mcp". ToolboxUi
 * and the shared window setup are then built. Most of their dependencies are `fake` proxies that
 * answer only the members they name, alongside real navigator, snackbar, screen, dialog and tray
 * objects. The content runs with the kernel's compose context. Clicking the "MCP" text must move
 * the navigator to Screen.RhizomeBacked("mcp") and show a "Servers" node.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplications
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.ui.mcpUiModule
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.rhizome.ui.RhizomeComposeContextProvider
import com.jetbrains.toolbox.rhizome.withInitializedKernel
import com.jetbrains.toolbox.settings.ApplicationState
import com.jetbrains.toolbox.settings.ApplicationStateManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.actions.DirectShortcutResolver
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.NavigatorImpl
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import com.jetbrains.toolbox.ui.navigation.route.ScreenSerializer
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import com.jetbrains.toolbox.ui.rhizome.SidebarItemEntity
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import com.jetbrains.toolbox.viewmodel.tools.MainFooterUiState
import com.jetbrains.toolbox.viewmodel.tools.MainFooterViewModel
import fleet.kernel.waitFor
import java.awt.Window
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.WindowDescriptor
import org.jetbrains.crystal.hotkeys.KeyEventHandlerImpl
import org.jetbrains.crystal.hotkeys.LocalKeyEventHandler
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/**
 * The main window as the program draws it: the MCP module registers its sidebar item while the
 * internal "MCP hub" setting is on, the window's sidebar lists it, and clicking it opens the MCP
 * screen that the module registers.
 */
@OptIn(ExperimentalTestApi::class)
class MainWindowSidebarTest {
  @Test
  fun `the main window's sidebar lists the MCP item and opens the MCP screen`() = runBlocking {
    // Only the sidebar item and the two MCP entity types are registered; storage goes to a fresh
    // temporary directory.
    withInitializedKernel(listOf(SidebarItemEntity, UserMcpServer, McpServerTemplate), Files.createTempDirectory("sidebar-test"), Clock.System) {
      // The scope's SupervisorJob is a child of the current job, so it ends with the kernel block,
      // and a failing child does not cancel its siblings.
      val scope = CoroutineScope(coroutineContext + SupervisorJob(coroutineContext[Job]))
      // The settings live only in memory: updateSettings applies the transform to the current
      // value and publishes the result through the flow.
      val settings = object : SettingsManager {
        // The settings start from default SelfSettings with only internal.mcpHub switched on.
        override val settings = MutableStateFlow(SelfSettings().let { it.copy(internal = it.internal.copy(mcpHub = true)) })
        override var proxyPassword: String = ""
        override var apiKeyHeaderValue: String = ""
        override fun updateSettings(transform: (SelfSettings) -> SelfSettings) {
          settings.value = transform(settings.value)
        }
      }
      // The module above supplies the scope, settings and fakes that mcpUiModule resolves.
      val koin = koinApplication {
        modules(module {
          single<CoroutineScope> { scope }
          single<SettingsManager> { settings }
          single { fake<McpClientApplications>() }
          single { fake<ToolManager>() }
        }, mcpUiModule)
      }.koin
      try {
        // This waits until the MCP module has written its sidebar entity, so the item already
        // exists when the window is first drawn.
        waitFor { SidebarItemEntity.find("mcp") != null }
        // The awaited context is passed as effectContext at 374, so the composition's effects run
        // with access to the kernel.
        val rhizomeContext = RhizomeComposeContextProvider(coroutineContext, scope).rhizomeContext.await()
        // This one option serves both as the list of update options and as the selected option in
        // the self-update state.
        val release = InstalledToolSettingsViewState.UpdateOption(0, "Release", "", false, false)
        // A proxy sees a Kotlin property through its getter, so the state property is answered
        // under the name "getState".
        val selfUpdate = fake<SelfUpdateViewModel>("getState" to MutableStateFlow(
          SelfUpdateViewState(false, false, null, false, false, "", "", null, listOf(release), release, 0, emptyList(), false)
        ))
        val statistics = fake<StatisticsManager>()
        val refresher = fake<ApplicationsRefresher>()
        val lifecycle = fake<AppLifecycleTracker>()
        // Each bare fake() takes its type from the parameter it fills. Keys without a get prefix,
        // such as "providersListView", are matched exactly as written.
        val ui = ToolboxUi(
          refresher, fake(), fake(), SnackbarManagerImpl(Gettext.fallback), settings, fake(), statistics, UIGlobalState(), fake(), fake(), fake(),
          fake("providersListView" to ProvidersListViewModel(fake("getProviders" to MutableStateFlow(emptyList<Any>())), fake())),
          fake(), fake("mainFooter" to fake<MainFooterViewModel>("getState" to MutableStateFlow(MainFooterUiState.Idle))),
          fake("selfUpdateViewModel" to selfUpdate), fake(), ScreenManager(fake(), fake(), UIGlobalState(), emptyList()), fake(), lifecycle, fake(),
          fake("notifyEnvironmentOpened" to Unit), scope, fake(), TrayIconManager(scope),
        )
        // The application state is held in memory: updateState applies the transform to the
        // current value and publishes it.
        val stateManager = object : ApplicationStateManager {
          override val state = MutableStateFlow(ApplicationState())
          override fun updateState(transform: ApplicationState.() -> ApplicationState) {
            state.value = state.value.transform()
          }
        }
        // The navigator starts at WhatsNewInApp on the Tools tab, and its stack is stored through
        // the in-memory state manager above.
        val navigator = NavigatorImpl(Screen.WhatsNewInApp, Tab.Tools, navigationStackStorage = NavigationStackStorage(stateManager, ScreenSerializer()))
        // The same pair gives both account providers an empty active account.
        val signedOut = "getActiveAccount" to MutableStateFlow(null)
        val accounts = fake<AccountManager>("getProviders" to listOf(
          fake<JetBrainsAccountProvider>(signedOut, "getAuthState" to MutableStateFlow(null)), fake<ToolboxEnterpriseAccountProvider>(signedOut),
        ))
        // Not a proxy: a proxy class loads the link suggestion type of acceptConfigFromLink at once.
        val noOrganization = object : EnterpriseConfigManager {
          // A null config means no organization; the other members throw if called.
          override val config = MutableStateFlow<EnterpriseConfig?>(null)
          override fun watchConfigFilesForChanges(filewatcher: FileSystemWatcher) = error("not used")
          override suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion) = error("not used")
          override suspend fun leaveOrganization() = error("not used")
        }
        // The descriptor reports a fixed 1024×768 focused, visible window; reading `window`
        // throws, because there is no AWT window here.
        val window = object : WindowDescriptor {
          override val size = DpSize(1024.dp, 768.dp)
          override val position = WindowPosition.PlatformDefault
          override val window: Window get() = error("no AWT window in this test")
          override val isFocused = true
          override var isVisible = true
          override fun close() = error("not used")
        }
        // The windows' own setup: theme, images, translations and the screen renderers of the modules.
        val windowSetup = CommonComposeSetupBase(
          settings, fake("isDarkTheme" to MutableStateFlow(false)), fake("getState" to MutableStateFlow(Gettext.fallback)),
          EntityRendererHelper(koin), fake(), DirectShortcutResolver(emptyMap()),
        )
        // Effects inside the test composition run with the kernel context awaited earlier.
        runComposeUiTest(effectContext = rhizomeContext) {
          setContent {
            windowSetup.WithCommonLocalsAndTheme(
              LocalNavigator provides navigator,
              LocalDialogManager provides DialogManagerImpl(scope, UIGlobalState()),
              LocalAccountManager provides accounts,
              LocalEnterpriseConfigManager provides noOrganization,
              LocalStatisticsManager provides statistics,
              LocalApplicationsRefresher provides refresher,
              LocalLifecycleTracker provides lifecycle,
              LocalWindowDescriptor provides window,
              LocalKeyEventHandler provides KeyEventHandlerImpl(),
            ) {
              // The full window content starts from the same screen as the navigator.
              ui.FullWindowContent(Screen.WhatsNewInApp)
            }
          }
          // The node is found by its visible text, so the sidebar item must render the label
          // "MCP".
          onNodeWithText("MCP").performClick()
          // waitForIdle lets navigation and recomposition finish before the navigator and tree are
          // checked.
          waitForIdle()
          // The MCP screen is a Rhizome-backed screen keyed by the same "mcp" id as the sidebar
          // entity.
          assertEquals(Screen.RhizomeBacked("mcp"), navigator.current.value)
          // "Servers" must appear on the MCP screen that the module renders.
          onNodeWithText("Servers").assertExists()
        }
      }
      finally {
        // Koin is closed and the scope cancelled even when an assertion fails, so no module work
        // or coroutine outlives the test.
        koin.close()
        scope.cancel()
      }
    }
  }

  /** An implementation of [T] that gives the [answers] named by member; any other call fails. */
  private inline fun <reified T : Any> fake(vararg answers: Pair<String, Any?>): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
      when (method.name) {
        "hashCode" -> System.identityHashCode(proxy)
        "equals" -> proxy === args?.get(0)
        "toString" -> "fake ${T::class.simpleName}"
        in answers.toMap() -> answers.toMap()[method.name]
        else -> error("${T::class.simpleName}.${method.name} is not expected here")
      }
    } as T
}

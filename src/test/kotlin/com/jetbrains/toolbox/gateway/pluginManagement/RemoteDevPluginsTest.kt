/*
 * Starts the program's dependency container over a temporary home and exercises remote-dev plugins
 * from start to end. The home holds an SSH plugin settings file pointing at a one-alias ssh
 * config, plus a dummy plugin folder. The test waits for the plugin manager's first load and reads
 * the dummy provider's environments. It then adds SSH environments through the provider's page and
 * opens remote-dev links. Finally it reloads and uninstalls the dummy plugin through plugin links.
 * Everything shares one global Koin context, so the finally block must cancel the container's raw
 * scope and stop Koin before another test can start its own.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.BuildMetadata
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.entry.ToolboxContainerCreator
import com.jetbrains.toolbox.entry.mainModule
import com.jetbrains.toolbox.entry.rpcAgentVersionModule
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.PluginDevEnvironmentProviderEntity
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.UninstallPluginProtocolHandler
import com.jetbrains.toolbox.gateway.ReloadPluginProtocolHandler
import com.jetbrains.toolbox.gateway.dummy.DummyRemoteDevExtension
import com.jetbrains.toolbox.platform.plugins.PluginEntity
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.protocolhandler.JetBrainsProtocolHandler
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import kotlin.coroutines.CoroutineContext
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.outputStream
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.core.qualifier.qualifier
import org.koin.dsl.module

class RemoteDevPluginsTest {
  @Test
  fun `the plugin manager loads the built-in SSH plugin (listed after the local provider) and the dummy plugin folder, the remote-dev links show its page, and the plugin links reload and uninstall it`() = runBlocking {
    val home = Files.createTempDirectory("remote-dev-plugins")
    // Only data and cache move into the temporary home; every other path comes from StandardPaths,
    // and the files written below go under these two roots.
    val paths = object : WellKnownPaths by StandardPaths {
      override val toolboxDataLocation = home.resolve("data").toOkioPath()
      override val toolboxCacheLocation = home.resolve("cache").toOkioPath()
    }
    // The built-in SSH plugin's settings name an ssh config with one Host alias.
    val sshConfig = home.resolve("ssh_config").apply { writeText("Host box-alias\n  HostName 127.0.0.1\n") }
    // The settings file sits under data/plugins/ssh, and its configPath points at the ssh config
    // written above.
    home.resolve("data/plugins/ssh").createDirectories().resolve("settings.json").writeText("""{"configPath":"$sshConfig"}""")
    // The dummy plugin as the plugins folder holds it: its extension.json and a jar naming its extension
    // (the classes come from the plugin API's loader here, the test's own).
    val folder = home.resolve("cache/plugins/dummy").createDirectories()
    // Copies the real extension.json from the source tree, so the id and API version checked at
    // load time are the shipped ones.
    Path.of("src/main/plugin/dummy/extension.json").copyTo(folder.resolve("extension.json"))
    // The jar holds only a service file whose content is the extension's class name; the loader
    // finds the class itself in the test's own classpath.
    JarOutputStream(folder.resolve("dummy.jar").outputStream()).use {
      it.putNextEntry(JarEntry("META-INF/services/com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension"))
      it.write(DummyRemoteDevExtension::class.java.name.toByteArray())
    }
    // Receives both info and error notification texts, in order, so later assertions can compare
    // the whole list.
    val messages = mutableListOf<String>()

    // The program's container (its bootstrap, start-up values and feature modules), global as the plugins'
    // service locators expect; its eager workers are not started.
    val koin = startKoin {}.koin
    GlobalContext.loadKoinModules(
      listOf(
        module {
          single<WellKnownPaths> { paths }
          // The settings file lives inside the temporary data location, away from the real user's
          // settings.
          single<okio.Path>(named("settings")) { paths.toolboxDataLocation.resolve(".settings.json") }
          single<FileSystem> { FileSystem.SYSTEM }
          single<java.nio.file.FileSystem> { FileSystems.getDefault() }
          single<BuildMetadata> { BuildMetadata("test", "test") }
        },
        ToolboxContainerCreator.applicationModule(CommandLine(emptyArray()), javaClass.classLoader),
        rpcAgentVersionModule,
        mainModule,
        // Desktop notifications are recorded.
        module {
          // This module comes last in the list, so under Koin's default overriding its
          // Notifications definition replaces any earlier one.
          single<Notifications> {
            object : Notifications {
              override suspend fun showInfoMessage(message: String) { messages += message }
              override suspend fun showErrorMessage(message: String) { messages += message }
            }
          }
        },
      ),
      false,
    )
    try {
      // The instance is resolved only so that it gets created; the return value is not used.
      koin.get<PluginBridge>()
      val pluginManager = koin.get<PluginManager>()
      val providers = koin.get<DevEnvironmentManager>().providers
      val dummy = PluginId("dummy")
      // Waits up to 30 s for a provider list that contains the dummy provider. single throws if
      // the list holds none or more than one with that id.
      suspend fun dummyProvider() = withTimeout(30.seconds) { providers.first { p -> p.any { it.id.value == "dummy" } } }.single { it.id.value == "dummy" }
      // Counts stored provider entities whose plugin is the dummy plugin's entity; the query runs
      // in the container's own coroutine context.
      suspend fun pluginEntityCount() = withContext(koin.get<CoroutineContext>()) {
        PluginDevEnvironmentProviderEntity.all().count { it.plugin == PluginEntity.find("dummy") }
      }

      // Until the first load finishes, get(dummy) could still return null even though the folder
      // is in place.
      withTimeout(30.seconds) { pluginManager.awaitInitialLoading() }
      assertNotNull(pluginManager.get(dummy))
      val provider = dummyProvider()
      // Skips the null and empty lists that come before the plugin's environments are published.
      val environments = withTimeout(30.seconds) { provider.environments.filterNotNull().first { it.isNotEmpty() } }
      assertEquals(listOf("reachable", "unreachable"), environments.map { it.id.environmentId })
      // The plugin's Active shows as it is while no client tool is being installed.
      assertEquals(listOf(StandardRemoteEnvironmentState.Active, StandardRemoteEnvironmentState.Active), environments.map { it.state.value })
      // The entity is written asynchronously, so the count is polled every 50 ms until it is
      // exactly one.
      withTimeout(30.seconds) { while (pluginEntityCount() != 1) kotlinx.coroutines.delay(50) }

      // The SSH provider lists the alias, adds an environment through its page (not one without a host), and
      // refuses a duplicate.
      val ssh = withTimeout(30.seconds) { providers.first { p -> p.any { it.id.value == "ssh" } } }.single { it.id.value == "ssh" }
      // The header's selector begins with the local provider, bundled (its way back to Tools/Projects).
      val selector = koin.get<ProviderViewManager>().providerSelector(koin.get()).state
      // Waits until the selector includes the SSH provider, then takes the selector's first entry.
      val selected = withTimeout(30.seconds) { selector.first { s -> s.any { it.id.value == "ssh" } } }.first()
      assertEquals(DevEnvironmentProviderId.local to true, selected.id to selected.isBundled)
      // Waits until an environment with id `last` appears, then returns every id in list order.
      suspend fun sshEnvironments(last: String) =
        withTimeout(30.seconds) { ssh.environments.filterNotNull().first { e -> e.any { it.id.environmentId == last } } }.map { it.id.environmentId }
      val page = ssh.newEnvironmentPage()
      // Fills the page's text fields in order with host, user "dev" and port "2222"; zip stops at
      // the shorter list. The action runs only when validate returns true, and the result of
      // validate is returned.
      fun add(host: String): Boolean {
        page.fields.value.filterIsInstance<TextField>().zip(listOf(host, "dev", "2222")).forEach { (field, text) -> field.contentState.value = text }
        val action = page.actionButtons.value.single()
        return action.validate().also { if (it) action.run() }
      }
      assertEquals(listOf("box-alias"), sshEnvironments("box-alias"))
      // With an empty host, validation fails and no environment is added.
      assertFalse(add(""))
      add("box")
      // The new id has the form user@host:port, here "dev@box:2222", listed after the alias from
      // the ssh config.
      assertEquals(listOf("box-alias", "dev@box:2222"), sshEnvironments("dev@box:2222"))
      add("box")
      // The duplicate add must produce no second "dev@box:2222" within 2 s; a null from
      // withTimeoutOrNull means none appeared.
      assertNull(withTimeoutOrNull(2.seconds) { ssh.environments.filterNotNull().first { e -> e.count { it.id.environmentId == "dev@box:2222" } > 1 } })

      // A new-environment link for an unknown plugin shows nothing; one for the loaded provider shows it with its form expanded.
      val shown = async(start = CoroutineStart.UNDISPATCHED) { koin.get<UIGlobalState>().events.first() as UIEvent.GatewayShowProvider }
      koin.get<JetBrainsProtocolHandler>().handle("jetbrains://remote-dev/no.such.plugin/new-environment")
      koin.get<JetBrainsProtocolHandler>().handle("jetbrains://remote-dev/dummy/new-environment")
      assertEquals("dummy" to UIEvent.GatewayNewEnvFormExpansion.AlwaysExpanded, withTimeout(30.seconds) { shown.await() }.let { it.providerId to it.expandNewEnvForm })

      koin.get<ProtocolHandler>(qualifier<ReloadPluginProtocolHandler>()).handle(URI("jetbrains://toolbox/plugins/reload-plugin?pluginId=dummy"))
      // Exactly one notification is expected, so neither the load nor the reload may have posted
      // any other message.
      assertEquals(listOf("Dummy has been reloaded successfully"), messages)
      // A reload replaces the provider object, so the old reference must differ from the provider
      // now listed.
      assertNotSame(provider, dummyProvider())

      koin.get<ProtocolHandler>(qualifier<UninstallPluginProtocolHandler>()).handle(URI("jetbrains://toolbox/plugins/uninstall-plugin?pluginId=dummy"))
      // Uninstall removes the plugin from the manager, its provider from the list, and its folder
      // from disk. The stored entities go asynchronously, which is why they are polled until none
      // are left.
      assertEquals(null, pluginManager.get(dummy))
      assertFalse(providers.value.any { it.id == DevEnvironmentProviderId("dummy") })
      assertFalse(folder.exists())
      withTimeout(30.seconds) { while (pluginEntityCount() != 0) kotlinx.coroutines.delay(50) }
    }
    finally {
      // Ends the entity store with the program's coroutines, so the next test starts its own.
      koin.get<CoroutineScope>(named("raw")).coroutineContext.job.cancelAndJoin()
      // Clears the global context, so a later startKoin does not fail on an already started one.
      stopKoin()
    }
  }
}

/*
 * Starts the program's Koin graph in a temporary home with the dummy remote-dev plugin installed
 * as a plugins folder. It waits for plugin loading and for the dummy provider to report
 * environments. Then it asks RemoteDevLogArchiveCollector for a log zip, which must contain
 * Toolbox.log. An unknown environment id must raise IllegalStateException("Environment not
 * found"). Koin is global here, so the finally block cancels the raw scope and stops Koin for the
 * tests that follow.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.BuildMetadata
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.entry.ToolboxContainerCreator
import com.jetbrains.toolbox.entry.mainModule
import com.jetbrains.toolbox.entry.rpcAgentVersionModule
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.dummy.DummyRemoteDevExtension
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.pluginManagement.PluginBridge
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.zip.ZipFile
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.outputStream
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

class RemoteDevLogArchiveCollectorTest {
  @Test
  fun `collecting an environment's logs zips the program's log, and an unknown environment is not found`() = runBlocking {
    val home = Files.createTempDirectory("remote-dev-logs")
    // Keeps StandardPaths but moves the data and cache locations into the temporary home, so the
    // plugins folder below lives there too.
    val paths = object : WellKnownPaths by StandardPaths {
      override val toolboxDataLocation = home.resolve("data").toOkioPath()
      override val toolboxCacheLocation = home.resolve("cache").toOkioPath()
    }
    // The test writes toolbox.log here, and the archive is expected to contain it as
    // "Toolbox.log".
    val logs = home.resolve("logs").createDirectories().apply { resolve("toolbox.log").writeText("started\n") }
    // The dummy plugin as the plugins folder holds it (its classes from the test's own loader).
    val folder = home.resolve("cache/plugins/dummy").createDirectories()
    // The path is relative to the working directory, so the test must run from the module root.
    Path.of("src/main/plugin/dummy/extension.json").copyTo(folder.resolve("extension.json"))
    // The jar holds only a service-loader entry naming DummyRemoteDevExtension. The classes come
    // from the test's class loader, which is passed to applicationModule.
    JarOutputStream(folder.resolve("dummy.jar").outputStream()).use {
      it.putNextEntry(JarEntry("META-INF/services/com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension"))
      it.write(DummyRemoteDevExtension::class.java.name.toByteArray())
    }
    val koin = startKoin {}.koin
    GlobalContext.loadKoinModules(
      listOf(
        module {
          single<WellKnownPaths> { paths }
          single<okio.Path>(named("settings")) { paths.toolboxDataLocation.resolve(".settings.json") }
          single<FileSystem> { FileSystem.SYSTEM }
          single<java.nio.file.FileSystem> { FileSystems.getDefault() }
          single<BuildMetadata> { BuildMetadata("test", "test") }
        },
        ToolboxContainerCreator.applicationModule(CommandLine(emptyArray()), javaClass.classLoader),
        rpcAgentVersionModule,
        mainModule,
        module { single<okio.Path>(named("log-dir")) { logs.toOkioPath() } },
      ),
      false,
    )
    try {
      // Resolving PluginBridge creates it before the wait on PluginManager's initial loading.
      koin.get<PluginBridge>()
      withTimeout(30.seconds) { koin.get<PluginManager>().awaitInitialLoading() }
      val dummy = DevEnvironmentProviderId("dummy")
      withTimeout(30.seconds) {
        // Waits for a provider list that contains "dummy", takes that provider, then waits for a
        // non-null, non-empty environment list.
        koin.get<DevEnvironmentManager>().providers.first { p -> p.any { it.id == dummy } }.single { it.id == dummy }.environments.filterNotNull().first { it.isNotEmpty() }
      }
      val collector = koin.get<RemoteDevLogArchiveCollector>()
      // "reachable" is looked up successfully, while "nowhere" below is not.
      val zip = collector.collectAllLogs(DevEnvironmentId(dummy, "reachable"), null, showFile = false)
      ZipFile(zip.toFile()).use { assertContains(it.entries().toList().map { e -> e.name }, "Toolbox.log") }
      val error = assertFailsWith<IllegalStateException> { collector.collectAllLogs(DevEnvironmentId(dummy, "nowhere"), null, showFile = false) }
      assertEquals("Environment not found", error.message)
    } finally {
      // Cancels and joins the raw scope before stopKoin, so its coroutines do not outlive the
      // container.
      koin.get<CoroutineScope>(named("raw")).coroutineContext.job.cancelAndJoin()
      stopKoin()
    }
  }
}

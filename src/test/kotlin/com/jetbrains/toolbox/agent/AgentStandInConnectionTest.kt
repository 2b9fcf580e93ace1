/*
 * Starts a JVM running AgentStandIn as an agent process and connects to it over its stdin and
 * stdout. The client factory comes from the program's global Koin container. That container is
 * loaded with paths under a temporary home, build metadata, and the program's application,
 * agent-version and main modules. After connecting, the test asks the settings service for the
 * environment info and compares it with this machine. finally tears down in order: the local
 * scope, the process, the container's raw scope, then the global container.
 */
package com.jetbrains.toolbox.agent

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildMetadata
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.entry.ToolboxContainerCreator
import com.jetbrains.toolbox.entry.mainModule
import com.jetbrains.toolbox.entry.rpcAgentVersionModule
import com.jetbrains.toolbox.gateway.wrapper.toRemoteToolboxProcess
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.rpc.RpcConnectionResult
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.rpc.withService
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

class AgentStandInConnectionTest {
  @Test
  fun `the environment connection's client passes the handshake with the agent process and gets the environment info`() = runBlocking {
    val home = Files.createTempDirectory("agent-connection")
    // Keeps every StandardPaths location except data and cache, which move under the temporary
    // home.
    val paths = object : WellKnownPaths by StandardPaths {
      override val toolboxDataLocation = home.resolve("data").toOkioPath()
      override val toolboxCacheLocation = home.resolve("cache").toOkioPath()
    }
    // The program's container, whose gateway module binds the agent client factory (with the handshake of its agent version).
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
      ),
      false,
    )
    // The agent as an environment starts it: a process whose stdout and stdin are the connection.
    val agent = ProcessBuilder(
      Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
      AgentStandIn::class.java.name, "agent", "--direct", "--skip-locking",
    ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val scope = CoroutineScope(SupervisorJob())
    try {
      // The process's stdout is what the connection reads and its stdin is what it writes.
      val process = AgentConnection(agent.inputStream, agent.outputStream).toRemoteToolboxProcess("stand-in")
      // connect returns an RpcConnectionResult, which must be Success before its client can be
      // used below.
      val result = withTimeout(60.seconds) { koin.get<RemoteToolboxClientFactory>().create(process, false, scope).connect() }
      val info = withTimeout(30.seconds) { assertIs<RpcConnectionResult.Success>(result).client.withService<SettingsService>().getEnvironmentInfo() }
      assertEquals(Build.version, info.agent.buildNumber)
      assertEquals(Os.current, info.osDto.type)
      // The agent runs on this machine, so its build number, OS and core count must equal this
      // process's.
      assertEquals(Runtime.getRuntime().availableProcessors(), info.systemInfoDto.cpuCores)
    } finally {
      scope.cancel()
      agent.destroyForcibly()
      // The container's raw scope is cancelled and joined before stopKoin, so its coroutines have
      // ended before the container is stopped.
      koin.get<CoroutineScope>(named("raw")).coroutineContext.job.cancelAndJoin()
      stopKoin()
    }
  }
}

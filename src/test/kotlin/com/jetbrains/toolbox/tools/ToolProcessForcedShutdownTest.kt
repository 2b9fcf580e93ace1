/*
 * Checks that a tool process which gets no answer to a graceful quit is ended by a forced
 * shutdown. A `sleep 300` process is started, and a fake IntelliJ status manager reports its pid
 * under channel "c"; when shutdown is requested, the fake only completes a deferred. The other
 * managers expose empty state flows, and any member that is not overridden throws. The process
 * manager uses a Linux launcher and the discovering and exiting state workers. It must find the
 * process and reach ToolActive, pass on the graceful request, then on the forced request make the
 * OS process exit and its state reach Exited.
 */
package com.jetbrains.toolbox.tools

import com.intellij.station.comms.services.IdeConnection
import com.jetbrains.toolbox.air.AirStatus
import com.jetbrains.toolbox.air.AirStatusManager
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.intellij.IntelliJStatusJson
import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.interop.processRunnerModule
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.tools.launcher.LinuxProcessLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.process.workers.DiscoveringViaStatusStateWorker
import com.jetbrains.toolbox.tools.process.workers.ExitingStateWorker
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import org.koin.dsl.koinApplication

/**
 * Quitting a running tool: the process manager (with its state workers, as the tools module makes
 * it) asks the IDE to quit; when that request gets no answer, a forced shutdown kills the process.
 */
class ToolProcessForcedShutdownTest {
  @Test
  fun `a forced shutdown ends a process whose graceful shutdown got no answer`(): Unit = runBlocking {
    // The sleep lasts far longer than every timeout here, so it ends during the test only if
    // something kills it; the finally block destroys it in any case.
    val tool = ProcessBuilder("sleep", "300").start()
    // Because of the SupervisorJob, a failing child coroutine of the manager does not cancel its
    // siblings; the scope is cancelled in finally.
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    try {
      // The fake's shutdown completes this with the channel it was asked about, so awaiting it
      // shows that the graceful request reached the IntelliJ side.
      val asked = CompletableDeferred<ChannelId>()
      // The built-in server's status names the pid; its shutdown is sent and never answered.
      val intelliJ = object : IntelliJStatusManager {
        // The single entry under channel "c" carries tool.pid(), which ties the status to the
        // running sleep process.
        override val status = MutableStateFlow(mapOf(ChannelId("c") to IntelliJStatusJson(
          IntelliJStatusJson.IntelliJAppMode.Default, null, false, 0, false, false, true, tool.pid(), emptyList())))
        // Completing the deferred is the whole reaction: nothing here makes the process exit, so
        // only the forced path can end it.
        override suspend fun shutdown(toolId: ChannelId) = asked.complete(toolId)
      }
      // Delegating to unused() means every member not overridden throws
      // UnsupportedOperationException, so a call off this path fails the test.
      val tools = object : ToolManager by unused() {
        override val model = MutableStateFlow(emptyMap<ChannelId, ChannelState>())
        override val channelState = emptyMap<ChannelId, StateFlow<ChannelState>>()
      }
      val discovery = object : IntelliJDiscoveryStatusManager by unused() {
        override val status = MutableStateFlow(emptyMap<Pid, IntelliJDiscoveryStatusManager.Status>())
      }
      val air = object : AirStatusManager by unused() {
        override val status = MutableStateFlow(emptyMap<ChannelId, AirStatus>())
      }
      val connections = object : DiscoveryService by unused() {
        override val connectionsFlow = MutableStateFlow(emptyList<IdeConnection>())
      }
      // get() resolves the launcher's first argument from a Koin application built from
      // processRunnerModule alone.
      val launcher = LinuxProcessLauncher(koinApplication { modules(processRunnerModule) }.koin.get(), FileSystem.SYSTEM)
      val workers = ToolProcessStateWorkers(listOf(
        DiscoveringViaStatusStateWorker(launcher), ExitingStateWorker(tools, discovery, intelliJ, air, launcher)))
      val manager = ToolProcessManagerImpl(tools, connections, discovery, intelliJ, air, unused(), workers, scope)

      // single() throws if the first non-empty emission holds more than one process.
      val process = withTimeout(20.seconds) { manager.processes.first { it.isNotEmpty() }.single() }
      // The graceful shutdown is issued only after the process is ToolActive.
      withTimeout(20.seconds) { process.state.first { it is ToolProcessState.ToolActive } }
      process.shutdown(forced = false)
      withTimeout(20.seconds) { asked.await() }
      // The forced shutdown is sent only after the graceful request has been seen, so both are
      // exercised in order.
      process.shutdown(forced = true)

      // waitFor returns false on timeout, which fails the assertion.
      assertTrue(tool.waitFor(10, TimeUnit.SECONDS), "the tool still runs after a forced shutdown")
      withTimeout(10.seconds) { process.state.first { it is ToolProcessState.Exited } }
    } finally {
      // Destroying a process that has already exited has no effect, so this is harmless after a
      // successful run.
      tool.destroyForcibly()
      scope.cancel()
    }
  }
}

/** Stands in for the members this path never calls: a call fails. */
private inline fun <reified T : Any> unused(): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw UnsupportedOperationException("${T::class.simpleName}.${method.name} is not on this path")
  } as T

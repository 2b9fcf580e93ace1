/*
 * Checks that getRemoteDevStatus on a process manager turns a channel's processes into the list of
 * their remote-dev statuses. The manager here answers only getProcessesForChannel with a fixed
 * set. Every other member goes to a proxy that throws, so the path under test may call nothing
 * else on the manager.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class RemoteToolProcessManagerTest {
  /**
   * The process's state flow holds the given state and never changes, and shutdown does nothing.
   */
  private fun process(state: ToolProcessState) = object : ToolProcess {
    override val state: StateFlow<ToolProcessState> = MutableStateFlow(state)
    override suspend fun shutdown(forced: Boolean) = Unit
  }

  /**
   * Interface delegation sends every member that is not overridden to the throwing proxy below.
   */
  private fun manager(processes: Set<ToolProcess>) = object : ToolProcessManager by unused() {
    override fun getProcessesForChannel(channelId: ChannelId): Flow<Set<ToolProcess>> = MutableStateFlow(processes)
  }

  @Test
  fun `the statuses of the channel's processes, without those that have none`() = runBlocking {
    // The field values here matter only in that the same object must come back unchanged in the
    // result list.
    val status = ToolRemoteDevStatus.IntelliJ(1, "tcp://host:5990", false, 0, false, ToolId("IDEA-U"), BuildNumber("251.1"))
    val running = process(ToolProcessState.ProcExists(Pid(1), ChannelId("c"), null, status))
    val launching = process(ToolProcessState.NoProcess)

    // The running process gives its status and the NoProcess one gives nothing, so the list holds
    // exactly one entry; the set's order cannot change the result.
    assertEquals(listOf<ToolRemoteDevStatus>(status), manager(setOf(running, launching)).getRemoteDevStatus(ChannelId("c")).first())
    // An empty set still emits, as an empty list, so first() returns instead of waiting.
    assertEquals(emptyList(), manager(emptySet()).getRemoteDevStatus(ChannelId("c")).first())
  }
}

/** Stands in for the members this path never calls: a call fails. */
private inline fun <reified T : Any> unused(): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw UnsupportedOperationException("${T::class.simpleName}.${method.name} is not on this path")
  } as T

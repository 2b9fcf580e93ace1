package com.jetbrains.toolbox.gateway.impl

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.station.comms.services.DefaultDiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.station.comms.services.StationServicesClientToIde
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ClientConnectionTrackerTest {
  private class RecordingInhibitor : AppRestartInhibitor {
    val owners = mutableSetOf<Any>()
    override val restartRequested: StateFlow<Boolean> = MutableStateFlow(false)
    override suspend fun preventRestart(owner: Any) { owners += owner }
    override suspend fun enableRestart(owner: Any) { owners -= owner }
    override suspend fun requestRestart(action: suspend () -> Nothing): Nothing = action()
  }

  private val noClients = object : StationServicesClientProvider {
    override fun clientFor(connection: IdeConnection): StationServicesClientToIde = error("no station calls in this test")
  }

  @Test
  fun `a client asking with encoded ids is found by its environment and holds off restarts while connected`() = runBlocking {
    val inhibitor = RecordingInhibitor()
    val tracker = ClientConnectionTracker(DefaultDiscoveryService(), noClients, inhibitor)
    val environment = DevEnvironmentId(DevEnvironmentProviderId("acme/ssh"), "host 1")
    assertNull(tracker.tryFindConnection(environment, "IU"))

    val waiting = async { withTimeout(5_000) { tracker.awaitConnection(environment, "IU") } }
    val end = CompletableDeferred<Unit>()
    val session = launch {
      tracker.track(HttpContext(emptyMap()), ClientToToolboxMessage.ConnectionRequest("acme%2Fssh", "host%201", "IU")) { connection ->
        assertSame(connection, waiting.await())
        assertEquals(listOf(connection), tracker.tryFindConnectionsByPluginId("acme/ssh"))
        assertEquals(1, tracker.currentConnectionsCountFlow.value)
        assertEquals(setOf<Any>(connection), inhibitor.owners)
        end.await()
      }
    }
    waiting.await()
    end.complete(Unit)
    session.join()

    assertNull(tracker.tryFindConnection(environment, "IU"))
    assertEquals(0, tracker.currentConnectionsCountFlow.value)
    assertEquals(emptySet(), inhibitor.owners)
  }
}

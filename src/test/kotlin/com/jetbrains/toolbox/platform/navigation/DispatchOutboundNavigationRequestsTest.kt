/*
 * Runs dispatchOutboundNavigationRequests in an initialized kernel and drives it by creating and
 * deleting OutboundNavigationRequestEntity values in change blocks. Events from the interceptor
 * and the handler go to unbounded channels, so each step is awaited in order under one timeout.
 */
package com.jetbrains.toolbox.platform.navigation

import com.jetbrains.toolbox.rhizome.withInitializedKernel
import fleet.kernel.change
import fleet.kernel.waitFor
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Clock
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DispatchOutboundNavigationRequestsTest {
  @Test
  fun `a request is dispatched while it exists and dropped when it goes`() = runBlocking {
    withInitializedKernel(listOf(OutboundNavigationRequestEntity), Files.createTempDirectory("rhizome"), Clock.System) {
      val events = Channel<String>(Channel.UNLIMITED)
      val handled = Channel<String>(Channel.UNLIMITED)
      // For "block" the interceptor suspends until it is cancelled. The finally block uses trySend
      // because a cancelled coroutine cannot suspend in send.
      val blocking = InboundNavigationInterceptor { url ->
        events.send("start $url")
        if (url == "block") {
          try {
            awaitCancellation()
          } finally {
            events.trySend("stop $url")
          }
        }
      }
      val handler = InboundNavigationHandler { url -> handled.trySend(url).isSuccess }
      val worker = launch { dispatchOutboundNavigationRequests(listOf(blocking), listOf(handler)) }

      withTimeout(10_000) {
        val request = change { OutboundNavigationRequestEntity.requestNavigation(this, "block") }
        assertEquals("start block", events.receive())
        // Deleting the entity must cancel the interceptor still running for it, which the stop
        // event shows.
        change { request.delete() }
        assertEquals("stop block", events.receive())

        // A request that is handled is used up: the worker deletes it.
        change { OutboundNavigationRequestEntity.requestNavigation(this, "jetbrains://open") }
        assertEquals("start jetbrains://open", events.receive())
        assertEquals("jetbrains://open", handled.receive())
        waitFor { OutboundNavigationRequestEntity.all().isEmpty() }
      }
      // The worker runs until it is cancelled, so it is stopped before the kernel block ends.
      worker.cancelAndJoin()
    }
  }
}

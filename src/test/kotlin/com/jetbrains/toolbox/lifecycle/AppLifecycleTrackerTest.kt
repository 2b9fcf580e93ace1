/*
 * Checks that AppLifecycleTrackerImpl keeps the application running when the UI arrives after a
 * start-up activity has already ended. It runs on an initialized kernel holding
 * AppLifecycleItemEntity. An exit trigger records any exit reason, and a settings proxy throws on
 * every call. The test watches for an exit for seven seconds after the UI launch.
 */
package com.jetbrains.toolbox.lifecycle

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.rhizome.withInitializedKernel
import com.jetbrains.toolbox.settings.SettingsManager
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertNull
import kotlin.time.Clock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class AppLifecycleTrackerTest {
  @Test
  fun `the UI coming within the grace period after a start-up activity keeps the application running`() = runBlocking {
    // The kernel lives in its own temporary folder and uses the system clock.
    withInitializedKernel(listOf(AppLifecycleItemEntity), Files.createTempDirectory("rhizome"), Clock.System) {
      val exited = CompletableDeferred<String>()
      val exitTrigger = object : ExitTrigger {
        // The reason is recorded, then the call suspends until cancelled, since a function
        // returning Nothing cannot return.
        override suspend fun exit(reason: String): Nothing { exited.complete(reason); awaitCancellation() }
        override fun triggerExit(reason: String) { exited.complete(reason) }
        override fun beforeExit(block: suspend () -> Unit) = Unit
        override fun unregisterBeforeExitCallback(block: suspend () -> Unit) = Unit
      }
      // Every SettingsManager call throws, so this path must not read settings at all.
      val settings = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SettingsManager::class.java)) { _, m, _ -> error("not called: ${m.name}") } as SettingsManager
      // A child of runBlocking's context under a SupervisorJob; it is cancelled at the end so
      // runBlocking can return.
      val scope = CoroutineScope(coroutineContext + SupervisorJob())
      val tracker = AppLifecycleTrackerImpl(scope, exitTrigger, settings)
      // A link handled at start leaves before the UI item comes, as a start with a jetbrains:// link does.
      tracker.withActivity("Handling protocol link") { delay(300) }
      // The activity's 300 ms have passed before the UI launches, leaving a gap in which no item
      // is present.
      delay(300)
      tracker.uiLaunch()
      tracker.markStartupComplete(true)
      // Null means the exit trigger never fired during the 7,000 ms wait.
      assertNull(withTimeoutOrNull(7_000) { exited.await() }, "exited while the UI item was there")
      scope.cancel()
    }
  }
}

/*
 * Tests the single-instance start through ApplicationStartLock and IpcInstanceFactory within one
 * process. The system home is pointed at a temporary folder so the lock is taken afresh, the first
 * start is served over a socket in its own temporary folder, and a second start with another pid
 * is sent the same socket path. The main instance gets the second's arguments through
 * handleMessageFromSecondInstance and its CommandLineResult travels back. The lock and read loop
 * are released at the end.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.BuildMetadata
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CommandLineResult
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ToolboxApplication
import com.jetbrains.toolbox.log.BootstrapLogger
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path
import okio.Path.Companion.toOkioPath
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.tinylog.writers.Writer

/**
 * The single-instance start as ToolboxEntry settles it: the first start takes the start lock and
 * serves the socket, a second start finds the lock taken and hands its command line over.
 */
class SecondInstanceHandOverTest {
  /**
   * A new home per test instance, so a lock left by an earlier run is not found.
   */
  private val home = Files.createTempDirectory("tbx-home")
  /**
   * Both instances get this path, so the second reaches the socket the first serves.
   */
  private val socketPath = Files.createTempDirectory("tbx").resolve("ipc").toOkioPath()
  /**
   * Kept to put back in tearDown, since user.home is global to the JVM.
   */
  private val previousHome = System.getProperty("user.home")
  /**
   * SupervisorJob keeps one failing child from cancelling the rest; tearDown cancels the whole
   * scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /**
   * A logger that expects no tinylog writers and points its log file into the temporary home.
   */
  private inner class TestLogger : BootstrapLogger(CommandLine(emptyArray()), BuildMetadata("test", "2026-01-01T00:00:00Z")) {
    override val expectedWriters: List<Class<out Writer>> = emptyList()
    override fun configureTinyLog(appFlavor: AppFlavor): Path = home.resolve("logs/toolbox.log").toOkioPath()
  }

  /**
   * Any exit throws, so a main instance that tries to exit during the hand-over fails the test.
   */
  private val exitTrigger = object : ExitTrigger {
    override suspend fun exit(reason: String): Nothing = error("The main instance exits: $reason")
    override fun triggerExit(reason: String) = error("The main instance exits: $reason")
    // Exit callbacks are accepted and ignored.
    override fun beforeExit(block: suspend () -> Unit) = Unit
    override fun unregisterBeforeExitCallback(block: suspend () -> Unit) = Unit
  }

  @BeforeTest
  fun setUp() {
    // The start lock is keyed by the user's home.
    System.setProperty("user.home", home.toString())
  }

  @AfterTest
  fun tearDown() {
    // Stops the coroutines the main instance started in this scope.
    scope.cancel()
    System.setProperty("user.home", previousHome)
  }

  @Test
  fun `a second start hands its command line to the first and gets its answer`() = runBlocking {
    // The first instance uses the real pid and the second pid + 1, so the two starts carry
    // different ids.
    val pid = ProcessHandle.current().pid()
    val mainLogger = TestLogger()
    // Nobody holds the lock yet, so this start must become the main instance.
    val first = ApplicationStartLock.tryLockOrHandleSecondary(mainLogger, IpcInstanceFactory(mainLogger, pid, socketPath))
    assertIs<MainInstance>(first)

    // Completed by the main instance's handler, so the test can wait for the arguments to arrive.
    val received = CompletableDeferred<List<String>>()
    val app = object : ToolboxApplication {
      // The main instance's IPC resolves only a scope and an exit trigger from this Koin.
      override val koin: Koin = koinApplication {
        modules(module {
          single<CoroutineScope> { scope }
          single<ExitTrigger> { exitTrigger }
        })
      }.koin

      override fun handleMessageFromSecondInstance(isAgent: Boolean, vararg args: String): CommandLineResult {
        received.complete(args.toList())
        return CommandLineResult(0, "handled", "")
      }
    }
    // The socket must be served before the second start, or the second could not reach the main
    // instance.
    first.startIpc(app)

    try {
      val secondLogger = TestLogger()
      // The lock is taken, so this start must come back as a secondary instance.
      val second = ApplicationStartLock.tryLockOrHandleSecondary(secondLogger, IpcInstanceFactory(secondLogger, pid + 1, socketPath))
      assertIs<SecondaryInstance>(second)

      // The 30-second limit turns a hang in the hand-over into a failure.
      val answer = withTimeout(30.seconds) { second.sendToMain(false, CommandLine(arrayOf("--minimize"))) }

      assertEquals(CommandLineResult(0, "handled", ""), answer)
      val args = received.await()
      // Only "--minimize" is required; the main instance may get more arguments than that.
      assertTrue("--minimize" in args, "the main instance got $args")
    } finally {
      // The read loop ends on the stop flag (it outlives a cancelled scope).
      (first as MainInstanceImpl).stopRequested.set(true)
      // Frees the start lock so a later test in the same JVM can take it again.
      ApplicationStartLock.releaseLockForTests(mainLogger)
    }
  }
}

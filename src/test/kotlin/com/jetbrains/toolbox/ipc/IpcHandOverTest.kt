package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.BuildMetadata
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CommandLineResult
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ExitTriggerImpl
import com.jetbrains.toolbox.ToolboxApplication
import com.jetbrains.toolbox.log.BootstrapLogger
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path
import okio.Path.Companion.toOkioPath
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.tinylog.writers.Writer

class IpcHandOverTest {
  private val directory = Files.createTempDirectory("toolbox-ipc")
  private val socketPath = directory.resolve("ipc.sock").toOkioPath()

  private fun bootstrapLogger(args: Array<String>) =
    object : BootstrapLogger(CommandLine(args), BuildMetadata("test", "2026-01-01T00:00:00Z")) {
      override val expectedWriters: List<Class<out Writer>> = emptyList()
      override fun configureTinyLog(appFlavor: AppFlavor): Path = directory.resolve("toolbox.log").toOkioPath()
    }

  @Test
  fun `a second start hands its command line to the main instance and exits with its answer`() = runBlocking {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val handled = mutableListOf<List<String>>()
    val app = object : ToolboxApplication {
      override val koin = koinApplication {
        modules(module {
          single<CoroutineScope> { scope }
          single<ExitTrigger> { ExitTriggerImpl(scope) }
        })
      }.koin

      override fun handleMessageFromSecondInstance(isAgent: Boolean, vararg args: String): CommandLineResult {
        handled += args.toList()
        return CommandLineResult(3, "opened ${args.last()}", "")
      }
    }
    try {
      val main = IpcInstanceFactory(bootstrapLogger(emptyArray()), 1001, socketPath).main()
      assertIs<MainInstanceImpl>(main)
      main.startIpc(app)

      val secondArgs = arrayOf("--minimize", "jetbrains://projects")
      val secondary = IpcInstanceFactory(bootstrapLogger(secondArgs), 1002, socketPath).secondary()
      val answer = withTimeout(30_000) { secondary.sendToMain(false, CommandLine(secondArgs)) }

      assertEquals(CommandLineResult(3, "opened jetbrains://projects", ""), answer)
      assertEquals(listOf(listOf("--command-origin=APP", "--minimize", "jetbrains://projects")), handled)
      assertEquals(1001, withTimeout(30_000) { secondary.getMainInstancePid(org.tinylog.Level.INFO) })
    } finally {
      scope.cancel()
      directory.toFile().deleteRecursively()
    }
  }
}

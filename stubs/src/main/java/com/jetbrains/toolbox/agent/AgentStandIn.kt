// Stand-in for the remote agent (`cli-fat.jar agent --direct`), a host program in no part: it serves the program's own
// RemoteToolboxServerImpl over its stdin/stdout with the services of AgentStandInServices.kt; it logs to stderr.
package com.jetbrains.toolbox.agent

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ExitTriggerImpl
import com.jetbrains.toolbox.agentNetworkApi.data.NetworkDataService
import com.jetbrains.toolbox.agentNetworkApi.event.EventService
import com.jetbrains.toolbox.agentNetworkApi.logs.LogService
import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.progress.NetworkProgressStateService
import com.jetbrains.toolbox.agentNetworkApi.projects.ProjectManipulationService
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.IntellijToolBuildQueryService
import com.jetbrains.toolbox.agentNetworkApi.tools.PluginApiToolPathProviderService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolProcessService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService
import com.jetbrains.toolbox.gateway.remote.SnackbarService
import com.jetbrains.toolbox.gateway.wrapper.toRemoteToolboxProcess
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.impl.BackgroundTaskSchedulerImpl
import com.jetbrains.toolbox.rpc.HandshakeProcedureImpl
import com.jetbrains.toolbox.rpc.RemoteToolboxServerImpl
import com.jetbrains.toolbox.rpc.ToolboxRPCFactory
import com.jetbrains.toolbox.settings.SelfSettings
import java.io.ByteArrayOutputStream
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.PrintStream
import kotlin.system.exitProcess
import kotlin.time.Clock
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection as StreamsConnection

object AgentStandIn {
  @JvmStatic
  fun main(args: Array<String>) {
    if (args.firstOrNull() != "agent" || "--direct" !in args) {
      System.err.println("usage: agent --direct [--skip-locking]   (serves one connection over stdin/stdout)")
      exitProcess(2)
    }
    // The real stdout carries the protocol; everything printed or logged goes to stderr, whose lines
    // LogService also hands to the client.
    val protocolOut = FileOutputStream(FileDescriptor.out)
    val logLines = MutableSharedFlow<String>(replay = 100, extraBufferCapacity = 1000)
    val stderr = PrintStream(LineTee(System.err, logLines), true)
    System.setOut(stderr)
    System.setErr(stderr)

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val settings = MutableStateFlow(SelfSettings())
    val services = AgentStandInServices(settings, logLines)
    val server = RemoteToolboxServerImpl(
      listOf<ToolboxRPCFactory<*>>(
        ToolboxRPCFactory(SettingsService::class) { services.settings },
        ToolboxRPCFactory(DiskUsageService::class) { services.diskUsage },
        ToolboxRPCFactory(ToolManipulationService::class) { services.tools },
        ToolboxRPCFactory(ToolSettingsService::class) { services.toolSettings },
        ToolboxRPCFactory(ToolProcessService::class) { services.toolProcesses },
        ToolboxRPCFactory(ToolLauncherService::class) { services.toolLauncher },
        ToolboxRPCFactory(IntellijToolBuildQueryService::class) { services.intellijBuilds },
        ToolboxRPCFactory(PluginApiToolPathProviderService::class) { services.toolPaths },
        ToolboxRPCFactory(ProjectManipulationService::class) { services.projects },
        ToolboxRPCFactory(NetworkProgressStateService::class) { services.progress },
        ToolboxRPCFactory(NetworkDataService::class) { services.data },
        ToolboxRPCFactory(LogsCollectorService::class) { services.logsCollector },
        ToolboxRPCFactory(LogService::class) { services.log },
        ToolboxRPCFactory(EventService::class) { services.events },
        ToolboxRPCFactory(SnackbarService::class) { services.snackbars },
      ),
      // An agent of this build answers with this build's number.
      HandshakeProcedureImpl(Build.version),
      ExitTriggerImpl(scope),
      scope,
      settings,
      Clock.System,
      BackgroundTaskSchedulerImpl(scope, TimeSource.Monotonic, MutableStateFlow(false)),
    )
    Logger.info { "Agent stand-in ${Build.version} serving stdin/stdout" }
    val process = StreamsConnection(System.`in`, protocolOut).toRemoteToolboxProcess("stdio")
    // One connection: the agent ends with it (or at once when the handshake fails).
    val connection = runBlocking { server.serve(process) }
    runBlocking { connection?.join() }
    Logger.info { "Connection ended, agent stand-in exits" }
    exitProcess(if (connection == null) 2 else 0)
  }

  /** Writes through to [out] and emits each complete line to [lines]. */
  private class LineTee(private val out: OutputStream, private val lines: MutableSharedFlow<String>) : OutputStream() {
    private val line = ByteArrayOutputStream()

    @Synchronized
    override fun write(b: Int) {
      out.write(b)
      if (b == '\n'.code) {
        lines.tryEmit(line.toString(Charsets.UTF_8).trimEnd('\r'))
        line.reset()
      } else {
        line.write(b)
      }
    }

    override fun flush() = out.flush()
  }
}

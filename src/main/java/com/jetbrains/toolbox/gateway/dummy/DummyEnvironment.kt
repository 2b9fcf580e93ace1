/*
 * Provides a remote environment that always reports itself active, with no actions and a general
 * description, and whose contents view depends on runAgentProcess. With the flag set, the view
 * launches a local agent process and talks to it over the process's standard streams. Without it,
 * the view is manual, offering one cached IDE stub and two fixed project paths. Both views share a
 * port forwarder that reports the remote port as both ends and opens nothing. runAgent starts the
 * process, streams its stderr into warnings on the given scope, and logs the exit code once the
 * process ends.
 */
package com.jetbrains.toolbox.gateway.dummy

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.remoteDev.EnvironmentVisibilityState
import com.jetbrains.toolbox.api.remoteDev.RemoteProviderEnvironment
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnection
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.environments.AgentConnectionBasedEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.CachedIdeStub
import com.jetbrains.toolbox.api.remoteDev.environments.CachedProject
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.ManualEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.PortForwardingCapableEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class DummyEnvironment(
    id: String,
    private val runAgentProcess: Boolean,
    @Deprecated("Deprecated in supertype")
    override var name: String = id,
    private val scope: CoroutineScope
) :
    RemoteProviderEnvironment(id) {

    /**
     * Starts as Active; nothing in this class updates it.
     */
    override val state: StateFlow<RemoteEnvironmentState> =
        SingleStateFlow(StandardRemoteEnvironmentState.Active)

    override val actionsList: StateFlow<List<ActionDescription>> =
        SingleStateFlow(emptyList())

    @Suppress("OVERRIDE_DEPRECATION")
    override val description: StateFlow<EnvironmentDescription> =
        SingleStateFlow(EnvironmentDescription.General(null))


    override suspend fun getContentsView(): EnvironmentContentsView {

        val dummyForwarder = object : PortForwardingCapableEnvironmentContentsView {

            // Protocol and addresses are ignored, so a request for remote port 8080 yields
            // ForwardedConnection(8080, 8080); close has nothing to release.
            override fun getHostTunnelConnector() = HostTunnelConnector { protocol, remoteAddress, remotePort, localAddress ->
                object : ForwardedConnectionHandle {
                    override suspend fun getForwardedConnection(): ForwardedConnection =
                        ForwardedConnection(remotePort, remotePort)

                    override fun close() {
                    }
                }
            }
        }

        // Both branches delegate port forwarding to dummyForwarder, so either view can answer
        // tunnel requests.
        return if(runAgentProcess) {
            return object : AgentConnectionBasedEnvironmentContentsView, PortForwardingCapableEnvironmentContentsView by dummyForwarder {
                /**
                 * Only the most recently started process is kept here; each getAgentConnection
                 * call starts a new one and replaces the reference, and both close methods act on
                 * whatever it holds at that time.
                 */
                var myProcess: Process? = null
                override fun getAgentConnectionHandle(redeploy: Boolean): AgentConnectionHandle {
                    return object : AgentConnectionHandle {
                        /**
                         * Process start and stream setup can block, hence the IO dispatcher; the
                         * agent's stdout becomes the connection's input and its stdin the output.
                         */
                        override suspend fun getAgentConnection(): AgentConnection = withContext(Dispatchers.IO) {
                            val process = runAgent()
                            myProcess = process
                            AgentConnection(process.inputStream, process.outputStream)
                        }

                        override suspend fun close() {
                            // The handle kills the process forcibly, while the view's close below
                            // asks for normal termination; both do nothing if no process was
                            // started yet.
                            myProcess?.destroyForcibly()
                        }
                    }
                }

                override fun close() {
                    myProcess?.destroy()
                }
            }
        } else {
            object : ManualEnvironmentContentsView, PortForwardingCapableEnvironmentContentsView by dummyForwarder {
                /**
                 * Each flow emits one loaded value and completes, so collectors never see a
                 * loading state.
                 */
                override val ideListState: Flow<LoadableState<List<CachedIdeStub>>> =
                    flowOf(LoadableState.Value(listOf(DummyCachedIdeStub())))

                override val projectListState: Flow<LoadableState<List<CachedProject>>> =
                    flowOf(
                        LoadableState.Value(
                            listOf(
                                CachedProject("/root/IdeaProjects/amazing-project"),
                                CachedProject(
                                    "/root/IdeaProjects/former-amazing-project",
                                    null,
                                    null,
                                    null,
                                    null,
                                    true
                                )
                            )
                        )
                    )
            }
        }
    }

    override fun setVisible(visibilityState: EnvironmentVisibilityState) = Unit

    @Deprecated("Deprecated in supertype")
    override fun onDelete() {
    }

    fun runAgent(): Process {
        // Resolved against the working directory, so the launch only finds the jar when run from
        // two levels below the folder containing cli; normalized() collapses the .. segments
        // before the path is passed to java.
        val jarLocation = "..".toPath().resolve("..").resolve("cli").resolve("build").resolve("libs").resolve("cli-fat.jar")
        val process = ProcessBuilder(
            "java",
            "-jar",
            jarLocation.normalized().toString(),
            "agent",
            "--direct",
            "--skip-locking"
        )
            .start()
        // Without draining stderr, a full pipe buffer could stall the agent. runInterruptible lets
        // cancellation of scope interrupt the blocking readLine, and a null line (end of stream)
        // returns true to end the coroutine. Blank lines are skipped.
        scope.launch {
            val reader = process.errorReader()
            while (isActive) {
                val stopReading = runInterruptible {
                    val line = reader.readLine() ?: return@runInterruptible true
                    if (line.isNotBlank())
                        Logger.warn("Dummy env '$id' agent stderr: $line")

                    return@runInterruptible false
                }

                if (stopReading)
                    return@launch
            }
        }
        // Runs asynchronously once the process exits, so runAgent returns immediately with the
        // live process.
        process.onExit().thenApply(::logExitCode)
        return process
    }

    private fun logExitCode(process: Process) {
        val rc = process.exitValue()
        // Exit codes 0, 1 and 2 get their own messages; any other code, such as 137 after a forced
        // kill, is logged as a generic failure with the number included.
        when (rc) {
            0 -> {
                Logger.info("The process has finished successfully.")
            }

            1 -> {
                Logger.error("Toolbox Agent failed to start. Kill other agents first.")
            }

            2 -> {
                Logger.error("Toolbox Agent failed to start due to some exception. Check logs")
            }

            else -> {
                Logger.error("Toolbox Agent failed to start. Return code=$rc")
            }
        }
    }
}

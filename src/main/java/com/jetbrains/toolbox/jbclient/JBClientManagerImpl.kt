/*
 * Starts a client that joins a session link. launch finds the client, or installs it if asked,
 * then hands the rest to a coroutine in the injected scope. It returns at once with the channel id
 * and a state flow for the launch stages. The coroutine body from launchJBClient waits for the
 * channel to become idle and starts the process with the join arguments. If a termination action
 * was given, it also polls the process so that it can call that action when the process exits.
 * When no client can be found or installed, the result is a null channel id and a flow that is
 * already Finished(false).
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import java.net.URI
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class JBClientManagerImpl(
    private val toolManager: ToolManager,
    private val processLauncher: ProcessLauncher,
    private val toolCounterpartManager: ToolCounterpartManager,
    private val coroutineScope: CoroutineScope,

) : JBClientManager {

    override suspend fun launch(
        version: ToolCounterpart.IntelliJToolCounterpart,
        joinLink: URI,
        token: String?,
        installIfMissing: Boolean,
        timeout: Long,
        processTerminationAction: (() -> Unit)?,
    ): Pair<ChannelId?, StateFlow<JBClientManager.JBClientLaunchStage>> {
        // With token "abc" the arguments are ["thinClient", link, "--one-time-token=abc"]; a null
        // token is dropped, leaving two arguments.
        val clientArguments = listOfNotNull(
            "thinClient",
            joinLink.toString(),
            token?.let { "--one-time-token=$it" },
        )
        // Both branches yield a pair of (is-installing flag, channel id); an already present tool
        // is paired with false because no download stage is needed.
        val installResult = if (installIfMissing) {
            toolCounterpartManager.install(version)
        } else {
            toolCounterpartManager.findTool(version)?.let { false to it }
        }
        // Null means the client was neither found nor installed, so no coroutine is started.
        if (installResult == null) {
            Logger.error("No JBClient $version found to launch")
            return null to SingleStateFlow(JBClientManager.JBClientLaunchStage.Finished(false))
        }
        val (isInstalling, channelId) = installResult

        // The flow is returned before the coroutine runs, so callers first see Starting.
        val launchStage = MutableStateFlow<JBClientManager.JBClientLaunchStage>(JBClientManager.JBClientLaunchStage.Starting)
        // The launch is not awaited, so its outcome is known only through launchStage.
        coroutineScope.launch(
            block = launchJBClient(isInstalling, launchStage, channelId, version, timeout, clientArguments, processTerminationAction)
        )
        return channelId to launchStage
    }

    /**
     * The launch itself, run in the manager's scope: waits (up to [timeout] ms) for the client's
     * channel to become idle, then starts the client and reports each stage in [launchStage].
     */
    private fun launchJBClient(
        isInstalling: Boolean,
        launchStage: MutableStateFlow<JBClientManager.JBClientLaunchStage>,
        channelId: ChannelId,
        version: ToolCounterpart.IntelliJToolCounterpart,
        timeout: Long,
        clientArguments: List<String>,
        processTerminationAction: (() -> Unit)?,
    ): suspend CoroutineScope.() -> Unit = {
        if (isInstalling) {
            launchStage.value = JBClientManager.JBClientLaunchStage.Downloading
        }
        val initialState = toolManager.channelState[channelId]
        // A terminal state before the channel becomes idle counts as a failed wait.
        val state = initialState?.let {
            // The timeout is in milliseconds. Running out of time, or having no state flow for the
            // channel, leaves state null and leads to the failure branch.
            withTimeoutOrNull(timeout) {
                it.firstOrNull { state -> state is ChannelState.Terminal || state is ChannelState.Idle } as? ChannelState.Idle
            }
        }
        if (state == null) {
            Logger.warn("JBClient $version (channelId=$channelId) did not become ready")
            launchStage.value = JBClientManager.JBClientLaunchStage.Finished(false)
        } else {
            launchStage.value = JBClientManager.JBClientLaunchStage.Starting
            // Builds at or above 232.8660 get a separate config through this variable.
            val env = if (version.build >= ClientVersionWithProcessPerConnectionSupport) {
                mapOf("JBC_SEPARATE_CONFIG" to "true")
            } else {
                emptyMap()
            }
            Logger.info("Launching JBClient $version (channelId=$channelId)")
            try {
                // A null process still counts as a successful launch; it only disables the
                // termination callback.
                val process = processLauncher.launch(
                    ToolParameters.asClient(state.tool, state.channel),
                    ProcessParameters(clientArguments, background = true, additionalEnvironment = env)
                )
                if (processTerminationAction != null) {
                    if (process != null) {
                        // This is a child of the launch coroutine on the IO dispatcher. It checks
                        // once per second whether the process is alive and calls the action once
                        // the process has exited.
                        launch(Dispatchers.IO) {
                            while (isActive && process.isAlive) {
                                delay(1.seconds)
                            }
                            processTerminationAction()
                        }
                    } else {
                        Logger.warn("Client launch didn't return a process, some features will not work!")
                    }
                }
                // Success is reported as soon as the process is started, without waiting for it to
                // exit; the polling continues on its own.
                launchStage.value = JBClientManager.JBClientLaunchStage.Finished(true)
            } catch (ex: Exception) {
                Logger.error(ex, "Failed to launch JBClient $version (channelId=$channelId)")
                // Exceptions from starting the process are logged and reported as Finished(false),
                // so they do not propagate into the manager's scope.
                launchStage.value = JBClientManager.JBClientLaunchStage.Finished(false)
            }
        }
    }

    companion object {
        // Known version that supports single process per connection mode
        internal val ClientVersionWithProcessPerConnectionSupport = BuildNumber("232.8660")
    }
}

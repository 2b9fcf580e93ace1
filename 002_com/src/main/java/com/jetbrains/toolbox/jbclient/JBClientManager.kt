/*
 * Launches a thin client for a join link and reports progress as a cold flow of launch stages.
 * launch either looks up the client's channel or installs it. It then waits, up to a timeout, for
 * that channel's state to become idle, and starts the client as a detached process with the link
 * and an optional one-time token. Every failure path emits Finished(false) and ends the flow,
 * while a started launch emits Finished(true). An optional callback runs after the started process
 * exits, checked by a coroutine tied to the collector's job.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelState
import java.net.URI
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import org.tinylog.kotlin.Logger

class JBClientManager(
    private val toolManager: ToolManager,
    private val processLauncher: ProcessLauncher,
    private val toolCounterpartManager: ToolCounterpartManager
) {
    /**
     * Stages arrive in order: Starting, then Downloading and a second Starting only when
     * installing, then exactly one Finished carrying whether the launch succeeded.
     */
    sealed interface JBClientLaunchStage {
        data object Starting : JBClientLaunchStage

        data object Downloading : JBClientLaunchStage

        data class Finished(val result: Boolean): JBClientLaunchStage
    }

    fun launch(
        version: ToolCounterpart.IntelliJToolCounterpart,
        joinLink: URI,
        token: String? = null,
        installIfMissing: Boolean = true,
        timeout: Duration = 5.minutes,
        processTerminationAction: (() -> Unit)? = null
    ): Flow<JBClientLaunchStage> = flow {
        emit(JBClientLaunchStage.Starting)
        val args = buildList {
            add("thinClient")
            add(joinLink.toString())
            token?.let {
                add("--one-time-token=$it")
            }
        }
        // With installIfMissing false, the channel from findTool is paired with false, so no
        // Downloading stage is emitted; otherwise install supplies the pair itself, and a null
        // from either ends the flow as a failure.
        val (isInstalling, channelId) = (if (!installIfMissing) {
            toolCounterpartManager.findTool(version)?.let { false to it }
        } else {
            toolCounterpartManager.install(version)
        }) ?: run {
            Logger.error("No JBClient $version found to launch")
            emit(JBClientLaunchStage.Finished(false))
            return@flow
        }
        if (isInstalling) {
            emit(JBClientLaunchStage.Downloading)
        }
        // The entry is a flow of channel states; a missing entry leaves nothing to wait on, so the
        // launch fails.
        val initialState = toolManager.channelState[channelId]
        if (initialState == null) {
            Logger.error("No JBClient $version found to launch")
            emit(JBClientLaunchStage.Finished(false))
            return@flow
        }
        Logger.info("Waiting JBClient $version (channelId=$channelId) to be ready")
        // A terminal state before the channel becomes idle counts as a failed wait
        val state = withTimeoutOrNull(timeout) {
            // The cast turns a Terminal state into null, and a flow that completes without either
            // state also yields null, so both take the same failure branch as a timeout.
            initialState.firstOrNull { it is ChannelState.Terminal || it is ChannelState.Idle } as? ChannelState.Idle
        } ?: run {
            Logger.warn("Waiting for JBClient $version to be ready timed out")
            emit(JBClientLaunchStage.Finished(false))
            return@flow
        }
        if (isInstalling) {
            emit(JBClientLaunchStage.Starting)
        }
        // Example: build 232.8660 or later gets JBC_SEPARATE_CONFIG=true in its environment, while
        // an older build such as 231.x gets no extra variables.
        val envArgs = if (version.build >= ClientVersionWithProcessPerConnectionSupport) {
            mapOf("JBC_SEPARATE_CONFIG" to "true")
        } else {
            emptyMap()
        }
        Logger.info("Launching JBClient $version (channelId=$channelId)")
        try {
            val process = processLauncher.launch(
                ToolParameters.asClient(state.tool, state.channel),
                ProcessParameters(
                    args,
                    detached = true,
                    extraEnvVars = envArgs
                )
            )
            if (processTerminationAction != null) {
                if (process != null) {
                    // The watcher is a child of the collector's job, so cancelling the collector
                    // stops it; otherwise it polls once a second and calls the callback once the
                    // process is no longer alive.
                    CoroutineScope(coroutineContext).launch(Dispatchers.IO) {
                        while (isActive && process.isAlive) {
                            delay(1.seconds)
                        }
                        processTerminationAction()
                    }
                } else {
                    Logger.warn("Client launch didn't return a process, some features will not work!")
                }
            }
            // Success here means the launch call returned, even with no process, not that the
            // client connected.
            emit(JBClientLaunchStage.Finished(true))
        } catch (ex: Exception) {
            Logger.error(ex, "Failed to launch JBClient $version (channelId=$channelId)")
            emit(JBClientLaunchStage.Finished(false))
        }
    }

    companion object {
        /**
         * Lowest build that receives the separate-config environment variable in launch.
         */
        internal val ClientVersionWithProcessPerConnectionSupport = BuildNumber("232.8660")
    }
}

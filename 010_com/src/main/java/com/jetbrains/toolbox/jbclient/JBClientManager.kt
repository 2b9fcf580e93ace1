package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import java.net.URI
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

class JBClientManager(
    private val toolManager: ToolManager,
    private val processLauncher: ProcessLauncher,
    private val toolCounterpartManager: ToolCounterpartManager,
) {
    companion object {
        private val ClientVersionWithProcessPerConnectionSupport = BuildNumber("232.8660")
    }

    /**
     * Downloads (if necessary) and launches JetBrains Client for the given version.
     *
     * @param version seeks and install the JetBrains Client with the given version.
     * @param joinLink JetBrains Client will join the remote-dev backend at this address.
     * @param token if present, the JetBrains Client will be launched with this token.
     *
     * @return false if JetBrains Client not found and couldn't be downloaded, or failed to launch, or
     * if JetBrains Client couldn't be launched due to timeout
     */
    suspend fun launch(
        version: ToolCounterpart.IntelliJToolCounterpart,
        joinLink: URI,
        token: String? = null,
        installIfMissing: Boolean = true,
        timeout: Duration = 5.minutes,
        processTerminationAction: (() -> Unit)? = null,
    ): Boolean {
        // A null token is dropped by filterNotNull, leaving just "thinClient" and the join link.
        val args = listOf("thinClient", joinLink.toString(), token?.let { "--one-time-token=$it" }).filterNotNull()

        val channel =
            if (installIfMissing) {
                toolCounterpartManager.install(version)
            } else {
                toolCounterpartManager.findTool(version)
            }

        // A missing channel and a channel without state are both reported as not found.
        val channelState = channel?.let { toolManager.channelState[it] }
        if (channelState == null) {
            Logger.error("No JBClient ${version} found to launch")
            return false
        }

        Logger.info("Waiting JBClient $version (channelId=$channel) to be ready")
        // If the channel does not become idle within the timeout, nothing is launched and false is
        // returned.
        val state = withTimeoutOrNull(timeout) { channelState.waitForIdle() } ?: return false
        val env = buildMap {
            // Only clients at or above build 232.8660 get JBC_SEPARATE_CONFIG; older builds launch
            // with an empty environment map.
            if (version.build >= ClientVersionWithProcessPerConnectionSupport) {
                val key = "JBC_SEPARATE_CONFIG"
                val value = "true"
                put(key, value)
            }
        }

        Logger.info("Launching JBClient $version (channelId=$channel)")
        return try {
            val process = processLauncher.launch(
                ToolParameters.asClient(state.tool, state.channel),
                ProcessParameters(args, false, true, env)
            )
            if (processTerminationAction != null) {
                if (process != null) {
                    // The watcher runs as a child of the caller's job, so cancelling the caller
                    // also stops waiting for termination.
                    CoroutineScope(coroutineContext).launch(Dispatchers.IO) {
                        process.awaitProcessTermination(processTerminationAction)
                    }
                } else {
                    // The launch still reports true here, but processTerminationAction will never
                    // be called.
                    Logger.warn("Client launch didn't return a process, some features will not work!")
                }
            }
            true
        } catch (e: Exception) {
            Logger.error(e, "Failed to launch JBClient $version (channelId=$channel)")
            false
        }
    }
}

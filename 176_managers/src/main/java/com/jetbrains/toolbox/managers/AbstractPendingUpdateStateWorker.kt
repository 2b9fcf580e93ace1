/*
 * Decides what a channel waiting on a pending tool update should do next. A stop that is already
 * in progress goes to ToolStopHelper. Otherwise repeated update requests are throttled per
 * installation directory, and the worker waits until the uninstaller reports the installed tool
 * can be removed before it asks for the update. The two maps keep per-directory state across
 * handle calls, and the time mark is written only when an update request is returned.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolProcessManagerProvider
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.toLocalizableString
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
abstract class AbstractPendingUpdateStateWorker<T>(private val toolUninstaller: ToolUninstaller,
                                                   private val toolProcessManagerProvider: ToolProcessManagerProvider,
                                                   private val toolStopHelper: ToolStopHelper, private val timeSource: TimeSource) :
    ChannelStateWorker<T> where T : ChannelState, T : ChannelState.PendingToolUpdate, T : ChannelState.HoldsInstalledTool, T : ChannelState.SupportRestart {

    /**
     * Delay used whenever a directory has no stored backoff; it also seeds the first
     * multiplication.
     */
    private val defaultBackoff = 100.milliseconds
    /**
     * A directory whose last update request is older than this loses its backoff history.
     */
    private val resetInterval = 10.seconds
    internal val toolProcessManager: ToolProcessManager by lazy { toolProcessManagerProvider.getToolProcessManager() }
    private val backoff = ConcurrentHashMap<Path, Duration>()
    /**
     * Written only on a successful update request, so the next handle call within resetInterval
     * counts as too frequent.
     */
    private val lastUpdateRequestTime = ConcurrentHashMap<Path, TimeMark>()

    override suspend fun handle(state: T): ChannelEvent {
        val restartState = state.restartState
        if (restartState is ChannelState.SupportRestart.State.ToolIsStopping) {
            return toolStopHelper.stopTool(state.toToolInstance(), restartState.force, state.reason)
        }

        val installDir = state.channel.installationDirectory
        val lastUpdateRequest = lastUpdateRequestTime[installDir]
        when {
            // With no recorded request, any leftover backoff is dropped, so the later delay falls
            // back to 100 ms.
            lastUpdateRequest == null -> backoff.remove(installDir)
            lastUpdateRequest.elapsedNow() > resetInterval -> {
                backoff.remove(installDir)
                lastUpdateRequestTime.remove(installDir)
            }

            else -> {
                val duration = backoff.getOrDefault(installDir, defaultBackoff)
                // Each too-frequent call multiplies the delay by 4: 100 ms becomes 400 ms, then
                // 1.6 s, 6.4 s and 25.6 s, then the cap of 1 minute instead of 102.4 s.
                val newDuration = (duration * 4).coerceAtMost(1.minutes)
                backoff[installDir] = newDuration

                Logger.warn("Too frequent update requests for '$installDir', backing off for $newDuration")
            }
        }

        // retry while the uninstall check keeps reporting the same reason
        while (true) {
            val result = state.reason
            when (result) {
                is UninstallResult.Running -> withTimeoutOrNull(10.seconds) {
                    result.awaitRunningUninstall()
                }

                is UninstallResult.DirectoryIsNotWritable -> {
                    val toolName = displayNameWithVersion(state.channel, state.tool)
                    Logger.error("Can't update $toolName to ${state.build.build.id}: '${state.channel.installationDirectory}' is not writable")
                    return ChannelEvent.Failed(result.toLocalizableString(""))
                }

                else -> delay(backoff.getOrDefault(installDir, defaultBackoff))
            }

            // The reason is checked again against the uninstaller's current verdict for the
            // installed tool.
            val canUninstall = toolUninstaller.canUninstall(state.toToolInstance())
            return when (canUninstall) {
                UninstallResult.Success -> {
                    lastUpdateRequestTime[installDir] = timeSource.markNow()
                    ChannelEvent.Request.Update(shouldPreserveCurrent = false)
                }

                // If the uninstaller still gives the state's original reason, the loop waits 2
                // seconds and tries again. Any other failure ends the loop as UninstallFailed.
                result -> {
                    delay(2.seconds)
                    continue
                }

                else -> ChannelEvent.UninstallFailed(result = canUninstall)
            }
        }
    }
}

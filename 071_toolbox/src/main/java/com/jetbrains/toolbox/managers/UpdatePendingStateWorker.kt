/*
 * Processes channels in the UpdatePending state. If the tool is being stopped for a restart, it
 * hands the stop to ToolStopHelper and returns that event. Otherwise it loops, waiting and then
 * checking whether the tool can be uninstalled, and requests an update once it can. Two concurrent
 * maps keyed by installation directory persist across calls: a backoff delay and the time of the
 * last emitted update request. Together they slow down update requests that repeat within ten
 * seconds.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolProcessManagerProvider
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.toLocalizableString
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.SupportRestart
import com.jetbrains.toolbox.tools.model.ChannelState.UpdatePending
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.reflect.KClass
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
import java.util.concurrent.ConcurrentHashMap

@VisibleForTesting
class UpdatePendingStateWorker(
    private val toolUninstaller: ToolUninstaller,
    private val toolProcessManagerProvider: ToolProcessManagerProvider,
    private val toolStopHelper: ToolStopHelper,
    private val timeSource: TimeSource = TimeSource.Monotonic
) : ChannelStateWorker<UpdatePending> {
    /**
     * Delay per directory; a missing entry means defaultBackoff applies.
     */
    private val backoff = ConcurrentHashMap<Path, Duration>()
    /**
     * Written only when an update request is returned, so it marks the last successful pass for
     * that directory.
     */
    private val lastUpdateRequestTime = ConcurrentHashMap<Path, TimeMark>()
    private val defaultBackoff = 100.milliseconds
    private val resetInterval = 10.seconds

    /**
     * Lazy, so the provider is read on first use only and the same manager is reused after that.
     */
    private val toolProcessManager: ToolProcessManager by lazy {
        toolProcessManagerProvider.toolProcessManager
    }

    override val state: KClass<UpdatePending>
        get() = UpdatePending::class

    override suspend fun handle(state: UpdatePending): ChannelEvent {
        when (val restartState = state.restartState) {
            is SupportRestart.State.ToolIsStopping -> {
                val toolInstance = state.toToolInstance()
                val force = restartState.force
                val shutdownReason = state.reason
                // Staged updates allow one minute to shut down; others use the helper's default
                // timeout.
                val timeout = if (state.staged) 1.minutes else ToolStopHelper.defaultShutdownTimeout
                return toolStopHelper.stopTool(toolInstance, force, shutdownReason, timeout)
            }

            else -> {
                // Any other restart state goes on with the update
            }
        }
        val installDir = state.channel.installationDirectory

        val lastTime = lastUpdateRequestTime[installDir]

        // With no earlier request, or one older than resetInterval, both entries are cleared so
        // the delay starts again from 100 ms. A repeat within 10 s quadruples the delay, capped at
        // one minute: 100 ms becomes 400 ms, then 1.6 s, 6.4 s, 25.6 s and finally 60 s.
        if (lastTime == null) {
            backoff.remove(installDir)
        } else if (lastTime.elapsedNow() > resetInterval) {
            backoff.remove(installDir)
            lastUpdateRequestTime.remove(installDir)
        } else {
            val currentDelay = backoff.getOrDefault(installDir, defaultBackoff)
            val newDelay = (currentDelay * 4).coerceAtMost(1.minutes)
            backoff[installDir] = newDelay
            Logger.warn("Too frequent update requests for '$installDir', backing off for $newDelay")
        }

        // Leaves only through a return: an update request, a failure, or an uninstall failure.
        while (true) {
            val updateReason = state.reason
            when (updateReason) {
                is UninstallResult.Running -> {
                    // Wait 10 seconds for a tool to stop
                    withTimeoutOrNull(10.seconds) {
                        // A timeout yields null and is ignored; the loop goes on to recheck
                        // whether the tool can be uninstalled.
                        toolProcessManager.awaitToolStop(updateReason)
                    }
                }

                is UninstallResult.DirectoryIsNotWritable,
                is UninstallResult.DirectoryIsProtectedByMacOs -> {
                    val toolName = state.channel.displayNameWithVersion(state.tool as EphemeralTool)
                    Logger.error(
                        "Can't update $toolName to ${state.build.build.id}: " +
                                "'${state.channel.installationDirectory}' is not writable ($updateReason)"
                    )
                    return ChannelEvent.Failed(
                        message = updateReason.toLocalizableString("")
                    )
                }

                else -> {
                    // Uses the delay set above, so repeated requests wait longer before checking.
                    val currentDelay = backoff.getOrDefault(installDir, defaultBackoff)

                    delay(currentDelay)
                }
            }

            val result = toolUninstaller.canUninstall(state.toToolInstance())
            when (result) {
                UninstallResult.Success -> {
                    // Recording this time makes a new request for the same directory within ten
                    // seconds back off.
                    lastUpdateRequestTime[installDir] = timeSource.markNow()
                    return ChannelEvent.Request.Update(includePreRelease = false)
                }

                // Compared by equality with the reason the state carried; the same blocker waits
                // two seconds and loops again, while a different result ends the loop as a
                // failure.
                updateReason -> {
                    // There is the same update reason, let's wait 2 seconds for the issue to gone
                    delay(2.seconds)
                }

                else -> return ChannelEvent.UninstallFailed(result)
            }
        }
    }
}

/*
 * Handles a channel whose update is pending. If a restart is stopping the tool, control goes to
 * ToolStopHelper. Otherwise it waits, then asks ToolUninstaller whether the installed tool can be
 * removed, and requests an update when it can. For each installation directory it records when an
 * update was last requested, and it raises the wait when requests come back within resetInterval.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ToolProcessManagerProvider
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.toLocalizableString
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance
import com.jetbrains.toolbox.tools.ToolProcessManager

import java.util.concurrent.ConcurrentHashMap

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withTimeoutOrNull

import okio.Path

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
internal class UpdatePendingStateWorker(
  private val toolUninstaller: ToolUninstaller,
  private val toolProcessManagerProvider: ToolProcessManagerProvider,
  private val toolStopHelper: ToolStopHelper,
  private val timeSource: TimeSource = TimeSource.Monotonic,
) : ChannelStateWorker<ChannelState.UpdatePending> {

  override val state = ChannelState.UpdatePending::class

  private val defaultBackoff = 100.milliseconds

  private val resetInterval = 10.seconds

  private val toolProcessManager: ToolProcessManager by lazy {
    toolProcessManagerProvider.toolProcessManager
  }

  /**
   * This holds the current wait for each installation directory, and an absent entry means
   * defaultBackoff is used.
   */
  private val backoff: ConcurrentHashMap<Path, Duration> = ConcurrentHashMap()

  /**
   * This is written only just before returning Request.Update, so it marks successful update
   * requests.
   */
  private val lastUpdateRequestTime = ConcurrentHashMap<Path, TimeMark>()

  override suspend fun handle(state: ChannelState.UpdatePending): ChannelEvent {
    val restartState = (state.restartState as? ChannelState.SupportRestart.State.ToolIsStopping)
    if (restartState != null) {
      // the tool is being stopped, let the stop helper drive the state
      return toolStopHelper.stopTool(state.toToolInstance(), restartState.force, state.reason)
    } else {
      val dir = state.channel.installationDirectory
      val lastUpdateRequest = lastUpdateRequestTime[dir]
      // With no earlier request, any leftover wait is dropped so the default applies.
      if (lastUpdateRequest == null) {
        backoff.remove(dir)
      } else {
        // A request older than resetInterval counts as a fresh start, so both entries are cleared.
        if (lastUpdateRequest.elapsedNow() > resetInterval) {
          backoff.remove(dir)
          lastUpdateRequestTime.remove(dir)
        } else {
          val current = backoff.getOrDefault(dir, defaultBackoff)
          // Each too-soon request multiplies the wait by four, starting from 100 ms: 400 ms, 1.6
          // s, 6.4 s, 25.6 s, and then it stays capped at one minute.
          val newValue = (current * 4).coerceAtMost(1.minutes)
          backoff[dir] = newValue
          Logger.warn("Too frequent update requests for '$dir', backing off for $newValue")
        }
      }

      while (true) {
        val reason = state.reason
        when (reason) {
          is UninstallResult.Running -> {
            // This waits up to ten seconds for the reported PIDs to have no running processes. On
            // timeout the null result is ignored and the uninstall check below runs anyway.
            withTimeoutOrNull(10.seconds) {
              val runningPids = reason.processes.mapTo(mutableSetOf()) { it.pid }
              toolProcessManager.getProcessesForPids(runningPids).firstOrNull { it.isEmpty() }
            }
          }

          is UninstallResult.DirectoryIsNotWritable -> {
            val displayNameWithVersion = state.channel.displayNameWithVersion(state.tool)
            Logger.error("Can't update $displayNameWithVersion to ${state.build.build.id}: '${state.channel.installationDirectory}' is not writable ($reason)")
            return ChannelEvent.Failed(reason.toLocalizableString(""))
          }

          else -> {
            // Other reasons sleep for the directory's current wait before rechecking.
            val backoffDelay = backoff.getOrDefault(dir, defaultBackoff)
            delay(backoffDelay)
          }
        }

        // The same state is rechecked on every pass, so reason stays fixed across loop iterations.
        val uninstallResult = toolUninstaller.canUninstall(state.toToolInstance())
        if (uninstallResult == UninstallResult.Success) {
          lastUpdateRequestTime[dir] = timeSource.markNow()
          return ChannelEvent.Request.Update(false)
        } else if (uninstallResult == reason) {
          delay(2.seconds)
          continue
        } else {
          // A different blocker ends handling as an uninstall failure carrying that result.
          return ChannelEvent.UninstallFailed(uninstallResult)
        }
      }
    }
  }

}

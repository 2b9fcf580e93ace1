package com.jetbrains.toolbox.intellij

import com.intellij.station.comms.common.services.IdeExitRequest
import com.intellij.station.comms.common.services.IdeExitService
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.ToolboxStationServicesClientProvider
import com.jetbrains.toolbox.tools.WellKnownApplications
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import org.tinylog.kotlin.Logger

/**
 * An implementation of [IntelliJDiscoveryStatusManager] which uses the discovery service connections to monitor the status of IDEs.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal class IntelliJDiscoveryStatusManagerImpl(
  private val discoveryService: DiscoveryService,
  private val toolManager: ToolManager,
  private val clientProvider: ToolboxStationServicesClientProvider,
  scope: CoroutineScope,
) : IntelliJDiscoveryStatusManager {
  /**
   * Each new connection list cancels the previous listeners and restarts the fold from an empty
   * map, so a pid appears only after its first event. The fold keeps the latest status per pid.
   */
  override val status: StateFlow<Map<Pid, IntelliJDiscoveryStatusManager.Status>> =
    discoveryService.connectionsFlow.flatMapLatest { connections ->
      channelFlow<Pair<Pid, IntelliJDiscoveryStatusManager.Status>> {
        connections.forEach { conn ->
          launch {
            listenToToolStatus(this@channelFlow, conn)
          }
        }
      }.runningFold(mapOf<Pid, IntelliJDiscoveryStatusManager.Status>()) { acc, it ->
        acc + it
      }
    }.stateIn(scope, SharingStarted.Lazily, mapOf())

  /**
   * Listens to status changes of the tool specified by the [conn] connection and sends all status changes to the specified [channel].
   *
   * This method monitors the tool's status and sends the appropriate status value.
   *
   * @param channel A channel for sending status changes.
   * @param conn The connection used to receive status changes from the tool.
   */
  private suspend fun listenToToolStatus(
    channel: SendChannel<Pair<Pid, IntelliJDiscoveryStatusManager.Status>>,
    conn: IdeConnection,
  ) {
    coroutineScope {
      val pid = Pid(conn.pid)

      // Infinite until the first status arrives, so no Timeout is sent before an IDE has reported
      // once.
      var timeoutDuration = Duration.INFINITE

      // Zero buffer makes status delivery a rendezvous. The producer belongs to this scope and is
      // cancelled when the loop exits.
      val values = discoveryService.ideStatus(conn).buffer(0).produceIn(this)
      val channelState = toolManager.tryFindChannelId(conn)?.let { toolManager.channelState[it]?.value }
      val appType = channelState?.tool?.toolId ?: WellKnownApplications.unknown

      do {
        val continueRunning = select<Boolean> {
          values.onReceiveCatching { res ->
            if (res.isSuccess) {
              // update the timeout before sending the event
              val status = res.getOrThrow()
              // The next deadline comes from the status itself. For example, 5000 ms sends Timeout
              // if nothing arrives within 5 s.
              timeoutDuration = status.untilNextStatusMS.milliseconds
              channel.send(
                pid to
                  IntelliJDiscoveryStatusManager.Status.Value(
                    status,
                    appType,
                    BuildNumber(conn.toolVersion)
                  )
              )
            }
            // A normal close ends this listener. A close with an error rethrows it out of the
            // scope and into the channelFlow.
            if (res.isClosed) {
              if(res.exceptionOrNull() != null) {
                throw res.exceptionOrNull()!!
              }

              false
            } else {
              true
            }
          }
          onTimeout(timeoutDuration) {
            channel.send(
              pid to
                IntelliJDiscoveryStatusManager.Status.Timeout(
                  appType,
                  BuildNumber(conn.toolVersion)
                )
            )
            // The loop keeps running after a timeout with the same duration, so Timeout repeats
            // every interval until a status arrives.
            true
          }
        }
      } while (continueRunning)
    }
  }

  /**
   * Shuts down the IDE identified by [toolId].
   *
   * @param toolId The ID of the IDE to shut down.
   * @return true if the operation was successful, false otherwise.
   */
  override suspend fun shutdown(toolId: Pid): Boolean {
    // Uses the current snapshot of connections and the first one matching the pid.
    return discoveryService.connectionsFlow.value.firstOrNull { Pid(it.pid) == toolId }?.let { connection ->
      try {
        clientProvider.clientFor(connection)
          .request(IdeExitService, IdeExitRequest(true, false, false))
        true
      } catch (e: Throwable) {
        // Rethrows if the caller was cancelled, so cancellation is not reported as a failed
        // shutdown.
        currentCoroutineContext().ensureActive()
        Logger.error(e, "Shutdown failed")
        false
      }
    } ?: run {
      Logger.warn("No connection found for pid $toolId")
      false
    }
  }
}

/*
 * Watches the tool model for channels that newly appear and, for each one other than the Toolbox's
 * own, follows that channel's state to show IntelliJ update notifications. Model key sets are
 * paired with their predecessors so only added channel ids are handled, and on the first model
 * every existing channel counts as added. Each channel's state flow is reduced to Idle-with-update
 * or UpdatePending states and turned into notification objects. The latest notification is shown,
 * and later IntelliJ status changes for that channel are forwarded to it until a newer state
 * replaces it.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.common.coroutines.flow.filterChanged
import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

class IntelliJUpdateNotifier(
  private val intelliJNotifier: IntelliJNotifier,
  private val intelliJStatusManager: IntelliJStatusManager,
  private val toolManager: ToolManager,
  private val processLauncher: ProcessLauncher,
  private val statisticsManager: StatisticsManager,
  private val coroutineScope: CoroutineScope,
) {
  /**
   * Runs once at construction and keeps collecting for as long as the coroutineScope lives.
   */
  init {
    coroutineScope.launch {
      // runningFold starts from (empty, empty), whose difference is empty and filtered out; e.g.
      // keys {A} then {A,B} yield {A} and then {B}.
      toolManager.model
        .map { it.keys }
        .distinctUntilChanged()
        .runningFold(emptySet<ChannelId>() to emptySet<ChannelId>()) { prevAndCurrent, current ->
          prevAndCurrent.second to current
        }
        .map { prevAndCurrent -> prevAndCurrent.second - prevAndCurrent.first }
        .filter { it.isNotEmpty() }
        .collect {
          // each set holds only the channels added since the previous model
          it
            // skip the Toolbox's own channel
            .filterNot { channelId -> channelId == WellKnownChannelId.toolbox }
            .forEach { channelId -> presentUpdateNotificationIfNeeded(channelId) }
        }
    }
  }

  /**
   * Does nothing when the channel has no state flow; otherwise starts one collector per call.
   */
  private fun presentUpdateNotificationIfNeeded(channelId: ChannelId) {
    val stateFlow = toolManager.channelState[channelId] ?: return

    // takeWhile completes this flow at the first state without an installed tool, which ends the
    // collector below and cancels its child jobs.
    val updateNotifications = stateFlow
      // stop once the channel no longer holds an installed tool
      .takeWhile { channelState -> channelState is ChannelState.HoldsInstalledTool }
      .filter { channelState ->
        // only states that can carry an update notification
        channelState is ChannelState.Idle || channelState is ChannelState.UpdatePending
      }
      .filter { channelState ->
        // only tools with an IntelliJ extension
        (channelState as ChannelState.HoldsInstalledTool).tool.intellijExtension != null
      }
      .map { channelState ->
        when (channelState) {
          is ChannelState.Idle -> {
            // Yields null when no update is offered, so an idle state without an update still
            // cancels the work for the previous notification.
            channelState.changeOptions.update?.let { update ->
              IntelliJUpdateAvailableNotification(
                channelState.toToolInstance(),
                channelId,
                update.build,
                toolManager,
                statisticsManager,
              )
            }
          }

          is ChannelState.UpdatePending -> {
            IntelliJUpdatePendingNotification(
              channelState.toToolInstance(),
              channelId,
              channelState.build,
              toolManager,
              processLauncher,
              statisticsManager,
              Processes,
              coroutineScope,
            )
          }

          else -> {
            // The filter above only lets Idle and UpdatePending through.
            throw IllegalStateException("Unreachable")
          }
        }
      }

    coroutineScope.launch {
      updateNotifications.collectLatest { notification ->
        notification ?: return@collectLatest

        // Passing the block's context makes both jobs children of this collectLatest block, so a
        // new state cancels them.
        launch(currentCoroutineContext()) {
          intelliJNotifier.showNotification(notification)
        }

        launch(currentCoroutineContext()) {
          // Snapshot taken before subscribing decides how many leading emissions to drop.
          val currentStatus = intelliJStatusManager.status.value[channelId]
          intelliJStatusManager.status
            .map { it[channelId] }
            .filterChanged(currentStatus) { previous, next -> previous != next }
            .drop(if (currentStatus != null) 1 else 0) // skip the already known status
            .collect { status ->
              status?.let {
                // A missing status for the channel is ignored rather than cleared.
                intelliJNotifier.updateNotificationStatus(notification, it.status)
              }
            }
        }
      }
    }
  }
}

package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

class IntelliJStatusManagerImpl(
  private val toolManager: ToolManager,
  private val intelliJResponseManager: IntelliJResponseManager,
  private val frontendIntelliJResponseManager: IntelliJResponseManager,
  scope: CoroutineScope,
  private val discoveryService: DiscoveryService,
  private val backgroundTaskScheduler: BackgroundTaskScheduler
) : IntelliJStatusManager {
  private val responseManagers = flowOf(intelliJResponseManager, frontendIntelliJResponseManager)

  /**
   * Each emitted pair replaces its channel's entry in the accumulated map. Collection starts only
   * on the first subscriber.
   */
  override val status: StateFlow<Map<ChannelId, IntelliJStatusJson>> = channelFlow<Pair<ChannelId, IntelliJStatusJson>> {
    val channelIds = toolManager.model
      .map { it.keys }
      .distinctUntilChanged()
      .runningFold(Pair(setOf<ChannelId>(), setOf<ChannelId>())) { previous, current ->
        // pick out removed and added channel id's so we don't have to completely start over if something is removed from or added to the model
        // we still need running fold to see what is removed, but think we can avoid it to see what was added
        val previousChannels: Set<ChannelId> = previous.first
        val currentChannelIds: Set<ChannelId> = current
        val removedChannelIds = previousChannels - currentChannelIds
        // so we have all the channel id's we had before, but with the ones removed
        // then we need to subtract all the previous channel ids to get the new ones that got added
        val addedChannelIds = currentChannelIds - (previous.first - removedChannelIds)
        Pair(currentChannelIds, addedChannelIds)
      }
      .map { it.second }
      .filterNot { it.isEmpty() }
    channelIds.collect { addedChannelIds ->
      // new channel id's were found
      // try to mount listeners on them
      addedChannelIds.forEach { this.listenToToolStatus(it) }
    }
  }.runningFold(emptyMap<ChannelId, IntelliJStatusJson>()) { acc, value ->
    acc + value
  }.stateIn(scope, SharingStarted.Lazily, emptyMap())

  override suspend fun shutdown(toolId: ChannelId): Boolean {
    val tool = toolManager.model.value[toolId]?.toToolInstanceOrNull()
    if (tool == null) {
      // Thrown for unknown ids and for channels that hold no tool instance.
      throw UnsupportedOperationException()
    }
    // ask the IDE to exit; a rate-limited request counts as a failed shutdown
    try {
      intellijResponseManager {
        postNotificationToIntelliJServer(
          tool,
          "exit",
          IntelliJApiNotification(BuildNumber.ZERO, "")
        )
      }
    } catch (e: IntelliJResponseManager.TooManyRequestsException) {
      // Only rate limiting is caught. Other exceptions propagate. A null response from both
      // managers still counts as success.
      return false
    }
    return true
  }

  private fun ProducerScope<Pair<ChannelId, IntelliJStatusJson>>.listenToToolStatus(toolId: ChannelId) {
    // Ids without a channel state get no listener.
    val state = toolManager.channelState[toolId] ?: return
    launch {
      state
        .filter { channelState ->
          channelState is ChannelState.HoldsInstalledTool &&
            channelState.tool.intellijExtension != null &&
            channelState.tool.buildNumber >= IntelliJStatusManager.minimumSupportedIdeForStatus
        }
        .collectLatest { channelState ->
          val toolInstance = channelState.toToolInstanceOrNull() ?: return@collectLatest
          // emits whenever the scheduler runs the repeating task
          val ticker = channelFlow<Unit> {
            backgroundTaskScheduler.runRepeatingTask(
              BackgroundTaskScheduler.TaskSchedule.Relaxed(5.seconds, 10.seconds),
              BackgroundTaskScheduler.TaskSchedule.Disabled
            ) {
              send(Unit)
            }
          }
          ticker.collect {
            // When no manager returns a status, this tick sends nothing.
            val toolStatus = intellijResponseManager { getStatus(toolInstance) } ?: return@collect
            send(toolId to toolStatus)
          }
        }
    }
  }

  /**
   * Managers are tried in order and the frontend manager is called only when the first returns
   * null. An exception from the first stops the search. Returns null when both return null.
   */
  private suspend fun <T> intellijResponseManager(func: suspend IntelliJResponseManager.() -> T): T? {
    return responseManagers
      .map { manager -> manager.func() }
      .firstOrNull { response -> response != null }
  }
}

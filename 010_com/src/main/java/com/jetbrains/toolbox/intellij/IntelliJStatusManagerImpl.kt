/*
 * Tracks live status for each installed IDE channel and exposes it per channel and per open
 * project, and sends shutdown requests. The tool model feeds a pipeline that gives each eligible
 * channel its own status flow, filled by a coroutine tied to the current model snapshot. These
 * flows are merged into one map, from which the per-channel and per-project status maps are
 * derived. When the model changes, the earlier snapshot's coroutines and flows are replaced by new
 * ones.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ProjectPath
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull

import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

@OptIn(ExperimentalCoroutinesApi::class)
class IntelliJStatusManagerImpl(
  private val scope: CoroutineScope,
  private val toolManager: ToolManager,
  private val intelliJResponseManager: IntelliJResponseManager
): IntelliJStatusManager {
  /**
   * A channel qualifies only if it holds an installed tool with an IntelliJ extension and a build
   * number at or above the supported minimum; every other channel gets a flow that stays null.
   * Collection starts lazily, on the first subscriber.
   */
  val ideStatusesPerChannel: StateFlow<Map<ChannelId, IntelliJStatusJson>> = toolManager.model
    .mapLatest { model ->
      model.mapValues { (_, state) ->
        if (state is ChannelState.HoldsInstalledTool &&
            state.tool.intellijExtension != null &&
            state.tool.buildNumber >= IntelliJStatusManager.minimumSupportedIdeForStatus
        ) {
          // Starting at null lets combine emit at once instead of waiting for every IDE to report
          // a status.
          val statusInputChannel = MutableStateFlow<IntelliJStatusJson?>(null)
          // Runs in the context of the current mapping, so it is cancelled when the model changes
          scope.launch(coroutineContext) {
            state.tool.collectIdeStatus(this@IntelliJStatusManagerImpl, state, statusInputChannel)
          }
          statusInputChannel
        }
        else MutableStateFlow<IntelliJStatusJson?>(null)
      }
    }
    .flatMapLatest { flows ->
      // Channels without a reported status are left out
      if (flows.isEmpty()) flowOf(emptyMap<ChannelId, IntelliJStatusJson>())
      else combine(flows.values) { statuses ->
        flows.keys.zip(statuses).mapNotNull { (channelId, status) -> status?.let { channelId to it } }.toMap()
      }
    }
    .stateIn(scope, SharingStarted.Lazily, mapOf())

  /**
   * An IDE whose UI thread is not responsive is reported as ERROR, and any other reporting IDE as
   * RUNNING.
   */
  override val toolStatusPerChannel: StateFlow<Map<ChannelId, ToolStatus>> = ideStatusesPerChannel.mapState { ideStatusPerChannel ->
    ideStatusPerChannel.mapValues { (_, status) ->
      if (!status.isUiThreadResponsive) ToolStatus.ERROR else ToolStatus.RUNNING
    }
  }
  override val statusPerProject: StateFlow<Map<ProjectPath, ToolStatus>> = ideStatusesPerChannel.mapState { ideStatusPerChannel ->
    val result = mutableMapOf<ProjectPath, ToolStatus>()
    ideStatusPerChannel.forEach { (_, status) ->
      val toolStatus = if (!status.isUiThreadResponsive) ToolStatus.ERROR else ToolStatus.RUNNING
      // Projects without a path are skipped. For example, if one IDE reports ERROR for a project
      // and a second reports RUNNING, the project stays ERROR whichever IDE is processed first.
      status.openProjects.forEach { ps ->
        ps.path?.let { path ->
          // A project open in several IDEs keeps an error reported by any of them
          result.compute(ProjectPath(path)) { _, existing ->
            if (existing == ToolStatus.ERROR) ToolStatus.ERROR else toolStatus
          }
        }
      }
    }
    result
  }

  override suspend fun shutdown(channelId: ChannelId): Boolean {
    // A channel that is unknown or that yields no tool instance throws instead of returning false.
    val model = toolManager.model.value[channelId]?.toToolInstanceOrNull() ?: throw UnsupportedOperationException()
    return try {
      intelliJResponseManager.postNotificationToIntelliJServer(model, "exit", IntelliJApiNotification(BuildNumber.ZERO, ""))
      true
    } catch (ce: CancellationException) {
      throw ce
    } catch (t: Throwable) {
      Logger.error(t, "Can't send IDE shutdown message to $channelId")
      false
    }
  }
}

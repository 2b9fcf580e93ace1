package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ChangeOptionsCalculator
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.reflect.KClass
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

/**
 * Checks whether a pending update is still the one to apply: when the tool's update options still
 * offer the pending build, the update stays pending; otherwise the refreshed options replace it
 * and the pending update is cancelled.
 */
class RefreshingPendingUpdateStateWorker(
  private val changeOptionsCalculator: ChangeOptionsCalculator,
) : ChannelStateWorker<ChannelState.RefreshingPendingUpdate> {
  override val state: KClass<ChannelState.RefreshingPendingUpdate>
    get() = ChannelState.RefreshingPendingUpdate::class

  override suspend fun handle(state: ChannelState.RefreshingPendingUpdate): ChannelEvent {
    val toolInstance = state.toToolInstance()
    val changeOptions = try {
      changeOptionsCalculator.calculateOptions(toolInstance)
    } catch (e: Exception) {
      currentCoroutineContext().ensureActive()
      Logger.error(e, "Failed to compute the update options of ${state.tool}; the pending update stays")
      return ChannelEvent.Completed(state.channel, state.tool)
    }
    val pendingBuild = state.build.build.id
    return if (changeOptions.update?.build?.build?.id == pendingBuild) {
      ChannelEvent.Completed(state.channel, state.tool)
    } else {
      Logger.info("Build $pendingBuild of ${state.tool} is no longer the update to apply")
      ChannelEvent.Refreshed(toolInstance, changeOptions)
    }
  }
}

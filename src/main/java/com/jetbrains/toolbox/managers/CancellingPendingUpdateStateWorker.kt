package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlin.reflect.KClass
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Drops a pending update that is no longer wanted: removes the directory its build was unpacked
 * into. The channel goes on with its installed tool whether or not the removal succeeds.
 */
class CancellingPendingUpdateStateWorker(
  private val fileSystem: FileSystem,
) : ChannelStateWorker<ChannelState.CancellingPendingUpdate> {
  override val state: KClass<ChannelState.CancellingPendingUpdate>
    get() = ChannelState.CancellingPendingUpdate::class

  override suspend fun handle(state: ChannelState.CancellingPendingUpdate): ChannelEvent {
    try {
      if (fileSystem.exists(state.directory)) {
        fileSystem.deleteRecursively(state.directory)
      }
      Logger.info("Pending update in ${state.directory} cancelled")
    } catch (e: Exception) {
      Logger.error(e, "Failed to remove the pending update in ${state.directory}")
    }
    return ChannelEvent.Completed(state.channel, state.tool)
  }
}

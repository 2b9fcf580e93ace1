/*
 * Acts as the channel worker for ReplacingStagedUpdate states, keyed by the state class, turning
 * each such state into a Completed event for its channel and tool after clearing any leftover
 * directory.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Removes the previously staged bundle directory (best-effort) and completes the replacement.
 */
class ReplacingStagedUpdateStateWorker(private val fileSystem: FileSystem) : ChannelStateWorker<ChannelState.ReplacingStagedUpdate> {
    override val state = ChannelState.ReplacingStagedUpdate::class

    override suspend fun handle(state: ChannelState.ReplacingStagedUpdate): ChannelEvent {
        val previousDownloadDir = state.directory
        // A null directory skips cleanup but still completes.
        if (previousDownloadDir != null) {
            try {
                // The existence check skips deletion when the directory is already gone.
                if (fileSystem.exists(previousDownloadDir)) {
                    fileSystem.deleteRecursively(previousDownloadDir)
                }
            } catch (e: Exception) {
                // Failures are only logged, so a leftover directory never blocks completion.
                Logger.error(e, "Cannot remove $previousDownloadDir")
            }
        }
        return ChannelEvent.Completed(state.channel, state.tool)
    }
}

/*
 * Carries out an instant update of a channel. Each working copy in workingCopiesToApply is applied
 * in its own coroutine, and a fresh backup directory is passed along when a backup is wanted. Once
 * all of them finish, the new build goes to the front of the channel history and a backup entry
 * may be added. Any exception in that work becomes an InstantUpdateFailed event. On success, the
 * working copies meant for discarding are dropped, and Installed is returned with the updated
 * channel and the tool from updatedToolInstance.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.filesystem.WorkingCopyManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelBackupEntry
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.PerformingInstantUpdate
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.datetime.Clock
import okio.Path
import org.tinylog.kotlin.Logger
import kotlin.random.Random
import kotlin.random.nextULong
import kotlin.reflect.KClass

class PerformingInstantUpdateStateWorker(
    private val workingCopyManager: WorkingCopyManager,
    private val settings: StateFlow<SelfSettings>,
    private val clock: Clock,
    private val coroutineScope: CoroutineScope
) : ChannelStateWorker<PerformingInstantUpdate> {
    override val state: KClass<PerformingInstantUpdate>
        get() = PerformingInstantUpdate::class

    override suspend fun handle(state: PerformingInstantUpdate): ChannelEvent {
        val updatedChannelWithBackup = try {
            val tool = state.tool
            val backupOptions = state.channel.backupOptions
            // A backup is made only when the backup limit is positive and no existing backup entry
            // has this tool's build number. For example, a limit of 3 with an entry already
            // present for the same build skips the backup.
            val shouldCreateBackup = settings.value.backupLimit > 0
                    && backupOptions.entries.find { it.buildNumber == tool.buildNumber } == null
            // The random suffix gives repeated backups of the same tool and build distinct
            // directories. A null path means no backup is taken, and it also controls whether a
            // backup entry is appended later.
            val backupPath = if (shouldCreateBackup) StandardPaths.toolboxBackupDir.resolve("${tool.toolId}-${tool.buildNumber}-${Random.nextULong()}") else null
            // Each working copy is applied in its own coroutine, and awaitAll waits for all of them
            // before the history and backups change.
            state.workingCopiesToApply.map { wco ->
                coroutineScope.async {
                    applyWorkingCopy( backupDir = backupPath, workingCopy = wco, state = state)
                }
            }.awaitAll()

            // History keeps at most ten builds: the new build followed by the first nine older
            // ones. With twelve older builds, the result holds the new one plus nine, and the last
            // three are dropped.
            val newHistory = state.channel.history.copy(
                toolBuilds = listOf(state.build) + state.channel.history.toolBuilds.take(9)
            )

            val updatedChannel = state.channel.copy(history = newHistory)

            // The new backup entry is appended after the existing ones and stamped with the
            // injected clock.
            if (backupPath != null) {
                updatedChannel.copy(backupOptions = updatedChannel.backupOptions.copy(
                entries = updatedChannel.backupOptions.entries + ChannelBackupEntry(
                    path = backupPath,
                    buildNumber = tool.buildNumber,
                    createdAt = clock.now()
                )))
            } else {
                updatedChannel
            }
        } catch (e: Exception) {
            Logger.error(e, "Failed to perform instant update for ${state.channel.displayNameWithVersion(state.tool)}")
            // The failure event names the installation directory of the updated tool instance's
            // channel, and it falls back to a fixed reason when the exception has no message.
            return ChannelEvent.InstantUpdateFailed(
                updatedChannelPath = state.updatedToolInstance.channel.installationDirectory,
                reason = FailedUpdate.Reason.Failed.Other(e.message ?: "instant update failed")
            )
        }
        // Discarding happens only on success, because the failure path has already returned.
        // Exceptions thrown here are not caught by the try above.
        state.workingCopiesToDiscard.forEach { wc ->
            workingCopyManager.discardChanges(wc)
        }
        return ChannelEvent.Installed(ToolInstance(
            channel = updatedChannelWithBackup,
            tool = state.updatedToolInstance.tool
        ))
    }
}

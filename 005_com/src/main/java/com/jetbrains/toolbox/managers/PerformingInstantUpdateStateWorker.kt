/*
 * Applies an instant update to a tool channel and turns the outcome into a channel event. handle
 * may pick a fresh backup directory, applies all working copies concurrently, then records the new
 * build in the history and, if a backup path was chosen, adds a backup entry. Any exception is
 * logged and reported as an instant-update failure; only after success are the discarded working
 * copies dropped and the tool returned as installed.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.filesystem.WorkingCopyManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelBackupEntry
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlin.random.Random
import kotlin.random.nextULong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.datetime.Clock
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

class PerformingInstantUpdateStateWorker(
    internal val workingCopyManager: WorkingCopyManager,
    private val settings: StateFlow<SelfSettings>,
    private val clock: Clock,
    private val coroutineScope: CoroutineScope
) :
    ChannelStateWorker<ChannelState.PerformingInstantUpdate> {
    override val state = ChannelState.PerformingInstantUpdate::class

    override suspend fun handle(state: ChannelState.PerformingInstantUpdate): ChannelEvent {
        var updatedChannel = state.channel
        try {
            val workingCopiesToApply = state.workingCopiesToApply

            // A backup path is chosen only when the backup limit is above zero and the channel has
            // no entry for this build yet; the random suffix keeps names apart, e.g. tool id X at
            // build 1.2 gives X-1.2- followed by a random number.
            val backup = run {
                val tool = state.tool
                val backupOptions = state.channel.backupOptions
                if (settings.value.backupLimit > 0 && backupOptions.entries.none { it.buildNumber == tool.buildNumber }) {
                    val toolboxBackupDir =
                        StandardPaths
                            .toolboxBackupDir
                            .resolve("${tool.toolId}-${tool.buildNumber}-${Random.nextULong()}")

                    toolboxBackupDir
                } else {
                    null
                }
            }

            // All working copies are applied concurrently, and awaitAll waits for every one, or
            // rethrows the first failure, before history is touched.
            workingCopiesToApply
                .map {
                    // Jobs start in the injected coroutineScope rather than as children of the
                    // caller, and each receives the same backup path, which may be null.
                    coroutineScope.async {
                        applyWorkingCopy(
                            backup = backup,
                            worker = this@PerformingInstantUpdateStateWorker,
                            it = it,
                            state = state
                        )
                    }
                }
                .awaitAll()

            // The installed build goes first and at most nine older ones are kept, so history
            // never exceeds ten; with ten stored, the oldest falls off.
            updatedChannel = updatedChannel.copy(
                history = updatedChannel.history.copy(
                    toolBuilds = listOf(state.build) + updatedChannel.history.toolBuilds.take(9)
                )
            )

            if (backup != null) {
                // The entry ties the backup path to state.tool's build number and the clock's
                // current time, with its last field left null.
                updatedChannel = updatedChannel.copy(
                    backupOptions =
                    updatedChannel.backupOptions.copy(
                        entries = updatedChannel.backupOptions.entries + ChannelBackupEntry(
                            backup,
                            state.tool.buildNumber,
                            clock.now(),
                            null
                        )
                    )
                )
            }
        } catch (e: Exception) {
            Logger.error(e, "Failed to perform instant update for ${state.channel.displayNameWithVersion(state.tool)}")
            // A null exception message falls back to a fixed text, and the directory reported is
            // the updated instance's installation directory.
            return ChannelEvent.InstantUpdateFailed(
                updateDirectory = state.updatedToolInstance.channel.installationDirectory,
                reason = FailedUpdate.Reason.Failed.Other(e.message ?: "instant update failed")
            )
        }

        // Reached only on success, since every failure above has already returned.
        state.workingCopiesToDiscard.forEach {
            workingCopyManager.discardChanges(it)
        }

        return ChannelEvent.Installed(ToolInstance(updatedChannel, state.updatedToolInstance.tool))
    }
}

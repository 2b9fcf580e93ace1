/*
 * Turns a channel in the Refreshing state into its next ChannelEvent. It first consults a shared
 * record of directory moves, so a channel whose installation directory was moved by an earlier
 * refresh is redirected instead of refreshed. Otherwise it checks that the directory exists,
 * computes change options, then folds the handlers over the tool instance, each seeing the
 * previous result and the initial instance. A move seen during the fold is recorded under the
 * mutex and reported as ToolInstanceChanged.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ChangeOptionsCalculator
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.tools.model.sortedTopologically
import com.jetbrains.toolbox.tools.model.toToolInstance

import kotlin.reflect.KClass

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okio.FileSystem
import okio.Path

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * A worker responsible for refreshing a channel by running the refresh handlers over its tool instance.
 */
@VisibleForTesting
class RefreshStateWorker(
    handlers: List<ToolRefreshHandler>,
    private val changeOptionsCalculator: ChangeOptionsCalculator,
    private val fileSystem: FileSystem,
) : ChannelStateWorker<ChannelState.Refreshing> {

    /**
     * Sorted once at construction, so every fold runs the handlers in the same dependency order.
     */
    private val handlers = handlers.sortedTopologically()

    // Pairs of (old directory, new directory) recorded when a handler moved a tool's installation directory.
    private val directoryChanged = mutableListOf<Pair<Path, Path>>()
    /**
     * Serialises every access to directoryChanged across handle calls on this worker.
     */
    private val directoryChangedMutex = Mutex()

    override val state: KClass<ChannelState.Refreshing> = ChannelState.Refreshing::class

    override suspend fun handle(state: ChannelState.Refreshing): ChannelEvent {

        val initial = state.toToolInstance()

        val directory = state.channel.installationDirectory

        // Example: once a move /a to /b is recorded, a refresh for /a returns /b, and a later
        // refresh for /b drops that entry as already applied.
        val actualDirectory = directoryChangedMutex.withLock {
            // Entries whose new directory is the current one have already been applied.
            directoryChanged.removeIf { it.second == directory }
            directoryChanged.firstOrNull { it.first == directory }?.second
        }

        if (actualDirectory != null) {
            Logger.info("Tool directory changed from $directory to $actualDirectory")

            val newTool = initial.copy(
                channel = initial.channel.copy(installationDirectory = actualDirectory)
            )

            return ChannelEvent.ToolInstanceChanged(newTool)
        }

        // Reached only when no recorded move applies, so a moved tool is redirected rather than
        // removed.
        if (!fileSystem.exists(directory)) {
            Logger.warn("Tool directory `$directory` is missing. Removing the tool.")
            return ChannelEvent.DirectoryMissing
        }

        return try {
            // If this throws, no handler runs, and the outer catch reports the initial instance
            // with no changes.
            val lastUpdate = changeOptionsCalculator.calculateOptions(state.toToolInstance())

            // Hidden tools are not processed by OS integration handlers.
            val handlers = if (state.tool.hidden) {
                this.handlers.filter { it !is OsIntegration }
            } else {
                this.handlers
            }

            var directoryChangeDetected = false
            val refreshed = handlers.fold(initial) { instance, refreshHandler ->
                try {
                    // A null result keeps the previous instance, and passing initial lets each
                    // handler compare with the state before any handler ran.
                    val updated = refreshHandler.onRefresh(instance, initial) ?: instance

                    val updatedDirectory = updated.channel.installationDirectory
                    // Compared with the directory at the start of this call, not with the previous
                    // handler's result.
                    if (updatedDirectory != directory) {
                        directoryChangeDetected = true
                        directoryChangedMutex.withLock {
                            directoryChanged.add(Pair(directory, updatedDirectory))
                        }
                        Logger.info("Tool directory changed from $directory to $updatedDirectory. Will restart the refresh process after applying the remaining handlers.")
                    }
                    updated
                } catch (e: Exception) {
                    // Rethrows if the coroutine was cancelled, so cancellation is not logged as a
                    // handler failure; otherwise the handler is skipped and the fold continues
                    // with its input.
                    currentCoroutineContext().ensureActive()
                    Logger.error(e, "Failed to execute ${refreshHandler::class.simpleName}")
                    instance
                }
            }

            if (directoryChangeDetected) {
                // Not reported as Refreshed: the event carries the instance at its new directory,
                // so the refresh starts again there.
                ChannelEvent.ToolInstanceChanged(refreshed)
            } else {
                ChannelEvent.Refreshed(refreshed, lastUpdate)
            }
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Failed to compute update for ${state.tool}")
            ChannelEvent.Refreshed(initial, ChangeOptions.noChanges)
        }
    }
}

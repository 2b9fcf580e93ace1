/*
 * Handles the Refreshing channel state. It first checks that the installation directory exists,
 * then computes change options and passes the tool through each refresh handler in dependency
 * order. Each handler gets the previous handler's result plus the unchanged initial tool, and the
 * outcome is reported as a Refreshed event.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ChangeOptionsCalculator
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.tools.model.sortedTopologically
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.reflect.KClass
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okio.FileSystem
import org.tinylog.kotlin.Logger

class RefreshStateWorker(
    handlers: List<ToolRefreshHandler>,
    private val changeOptionsCalculator: ChangeOptionsCalculator,
    private val fileSystem: FileSystem,
) : ChannelStateWorker<ChannelState.Refreshing> {

    /**
     * Sorted once at construction, so every handle call runs the handlers in the same dependency
     * order.
     */
    private val handlers = handlers.sortedTopologically()

    override val state: KClass<ChannelState.Refreshing> = ChannelState.Refreshing::class


    override suspend fun handle(state: ChannelState.Refreshing): ChannelEvent {
        val initialTool = state.toToolInstance()
        // A missing directory ends the refresh before options are computed or any handler runs.
        if (!fileSystem.exists(state.channel.installationDirectory)) {
            Logger.warn("Tool directory `${state.channel.installationDirectory}` is missing. Removing the tool.")
            return ChannelEvent.DirectoryMissing
        }
        try {
            val options = changeOptionsCalculator.calculateOptions(state.toToolInstance())
            // A hidden tool skips the OS integration handlers
            val filteredHandlers = when (state.tool.hidden) {
                true -> handlers.filter { it !is OsIntegration }
                false -> handlers
            }
            // A handler that throws is logged and skipped, and its input tool passes unchanged to
            // the next handler, so one failure keeps the earlier handlers' changes.
            val refreshHandler = filteredHandlers.fold(initialTool) { tool, executor ->
                try {
                    executor.onRefresh(tool, initialTool)
                } catch (e: Exception) {
                    // Rethrows if the coroutine was cancelled, so cancellation is not logged and
                    // swallowed as a handler failure.
                    currentCoroutineContext().ensureActive()
                    Logger.error(e, "Failed to execute ${executor::class.simpleName}")
                    tool
                }
            }
            return if (options.isReadyToApply()) {
                ChannelEvent.Refreshed(refreshHandler, options)
            } else {
                // When the options are not ready to apply, the update flag on the refreshed
                // channel is cleared, so no update is offered.
                val updatedTool = refreshHandler.copy(channel = refreshHandler.channel.copy(updateAvailable = false))
                ChannelEvent.Refreshed(updatedTool, options)
            }
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Failed to compute update for ${state.tool}")
            // If computing the options fails, the handlers never run and the event carries the
            // initial tool with no changes.
            return ChannelEvent.Refreshed(initialTool, ChangeOptions.noChanges)
        }
    }

}

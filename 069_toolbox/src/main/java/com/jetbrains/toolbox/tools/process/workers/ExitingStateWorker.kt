/*
 * Terminates a process that has reached the Exiting state, either by force or through a graceful
 * shutdown sent via one of three status managers. handle attaches to the pid through the launcher,
 * then calls destroyForcibly when the state is forced and gracefulShutdown otherwise.
 * gracefulShutdown picks Fleet's manager, the discovery manager or the built-in server manager
 * from the channel id, the tool manager's model and the discovery status map. A false result
 * becomes a Failure event, and success yields null.
 */
package com.jetbrains.toolbox.tools.process.workers

import com.jetbrains.toolbox.fleet.FleetStatusManager
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolProcessStateWorker
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState.Exiting
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

class ExitingStateWorker(
    private val toolManager: ToolManager,
    private val intelliJDiscoveryStatusManager: IntelliJDiscoveryStatusManager,
    private val intelliJStatusManager: IntelliJStatusManager,
    private val fleetStatusManager: FleetStatusManager,
    private val processLauncher: ProcessLauncher
) : ToolProcessStateWorker<Exiting> {

    /**
     * Binds this worker to the Exiting state class, so it receives only Exiting states.
     */
    override val state: KClass<Exiting>
        get() = Exiting::class

    /**
     * Returns null when termination succeeded. Any throw but cancellation, including a missing process, is logged
     * and turned into a Failure event instead of propagating.
     */
    override suspend fun handle(state: Exiting): ToolProcessEvent? = try {
        // Throwing here, rather than returning early, lets the catch below log a missing process
        // and wrap it like any other error.
        val processHandler = processLauncher.attach(state.pid) ?: throw NoSuchElementException("Process not found")
        val result = if (state.forced) {
            // kill it really hard
            processHandler.destroyForcibly()
        } else {
          gracefulShutdown(state) }
        if (!result) {
            Logger.warn("Termination of the process ${state.pid} wasn't successful")
            ToolProcessEvent.Failure(IllegalStateException("Termination of the process ${state.pid} wasn't successful"))
        } else {
            null
        }
    } catch (e: Throwable) {
        // ensureActive throws if this coroutine's job is no longer active, so a cancellation
        // escapes here before it can be logged or wrapped as a Failure.
        currentCoroutineContext().ensureActive()
        Logger.warn(e, "Error during process ${state.pid} termination")
        ToolProcessEvent.Failure(e)
    }

    private suspend fun gracefulShutdown(state: Exiting): Boolean {
        val channelId: ChannelId? = state.channelIdOrNull

        // toolId stays null both when there is no channel id and when the model has no entry for
        // it, and either case rules out the Fleet branch.
        val toolId = channelId?.let {
            toolManager.model.value[it]?.tool?.toolId
        }
        val isFleet = toolId == WellKnownApplications.fleet
        // Discovery support is judged only by whether the discovery manager's current status map
        // holds this pid.
        val supportDiscovery = intelliJDiscoveryStatusManager.status.value.containsKey(state.pid)
        // Fleet is checked first, so a Fleet process goes through its channel even if discovery
        // also knows the pid. For other processes, discovery by pid wins over the channel-based
        // built-in server.
        return if (channelId != null && isFleet) {
            Logger.debug("Shutting down Fleet (${state.pid})")
            fleetStatusManager.shutdown(channelId)
        } else if (supportDiscovery) {
            Logger.debug("Shutting down IDE (${state.pid})")
            intelliJDiscoveryStatusManager.shutdown(state.pid)
        } else if (channelId != null) {
            Logger.debug("Shutting down IDE (${state.pid}) via built in server")
            intelliJStatusManager.shutdown(channelId)
        } else {
            // With neither a Fleet match, discovery status nor channel id, the discovery manager
            // is still asked to shut down by pid.
            Logger.warn("No channel id found for pid ${state.pid}, falling back to discovery")
            intelliJDiscoveryStatusManager.shutdown(state.pid)
        }
    }
}

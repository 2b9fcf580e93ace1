/*
 * Installs the client-side counterpart of a remote environment's host IDE and reports install
 * progress per environment to a ClientProgressAggregator. prepareClient asks
 * ToolCounterpartManager to install the counterpart and, while it is installing, watches the tool
 * state and writes each channel's progress into ProgressHolder. After each change ProgressHolder
 * emits the environment id on its updates flow. The collector started in init then reads that
 * environment's current state back and turns it into an aggregator status. connectToIde only
 * queues an IDE connection request on ciScope.
 */
package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.api.remoteDev.connection.ClientHelper
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequest
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import com.jetbrains.toolbox.gateway.pluginImpl.ClientProgressAggregator.ClientProgressStatus
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

/**
 * Implementation of [ClientHelper].
 *
 * It takes care of remembering the progress report state of all clients on all environments.
 *
 * @see ClientHelper
 */
class ClientHelperImpl(
    private val toolId: String,
    private val toolCounterpartManager: ToolCounterpartManager,
    private val toolStateManager: ToolStateManager,
    private val ideConnectionRequestHandler: IdeConnectionRequestHandler,
    internal val clientProgressAggregator: ClientProgressAggregator,
    internal val clientProgressUpdatePeriod: Duration = 200.toDuration(DurationUnit.MILLISECONDS),
    private val ciScope: CoroutineScope,
) : ClientHelper {

    /**
     * Shared between the tracking coroutines, which write to it, and the init collector, which
     * reads it.
     */
    internal val progressHolder = ProgressHolder()

    init {
        ciScope.launch {
            // The collector reads the state current at collection time, not at emission time, so
            // several queued ids for one environment may all report the same latest value.
            progressHolder.updates.collect { id ->
                val progress = progressHolder.getProgress(id)
                // The checks run in order: an environment with no channel entries is Absent, one
                // whose entries are all null is Indefinite, and otherwise the averaged progress is
                // the Value.
                clientProgressAggregator.setProgress(id, when {
                    !progressHolder.hasInstallingClients(id) -> ClientProgressStatus.Absent
                    progress == null -> ClientProgressStatus.Indefinite
                    else -> ClientProgressStatus.Value(progress.toDouble())
                })
            }
        }
    }

    override suspend fun prepareClient(environmentId: String, hostIdeVersion: String) {
        val counterpart = convertIdeVersion(hostIdeVersion)
        // A null result or a counterpart that is not installing starts no tracking. Otherwise this
        // call suspends until tracking finishes, because trackInstallationProgress collects to the
        // end.
        toolCounterpartManager.install(counterpart)?.let { (isInstalling, channelId) ->
            if (isInstalling) {
                val devEnvId = DevEnvironmentId(DevEnvironmentProviderId(toolId), environmentId)
                trackInstallationProgress(devEnvId, channelId)
            }
        }
    }

    private fun convertIdeVersion(version: String): ToolCounterpart {
        // Splits only at the first dash, so "IU-233.1.2" yields "233.1.2". A version with no dash
        // has a single element, and numbers[1] throws IndexOutOfBoundsException.
        val numbers = version.split("-", limit = 2)
        return ToolCounterpart.IntelliJToolCounterpart.create(BuildNumber(numbers[1]))
    }

    override fun connectToIde(environmentId: String, ideVersionHint: String?, projectPathHint: String?) {
        val devEnvId = DevEnvironmentId(DevEnvironmentProviderId(toolId), environmentId)
        // Launched so the caller returns at once; registration runs on ciScope.
        ciScope.launch {
            ideConnectionRequestHandler.registerIdeConnectionRequest(
                IdeConnectionRequest(devEnvId, ideVersionHint, projectPathHint)
            )
        }
    }

    /**
     * sample rejects a zero period, so a zero period passes every value through unsampled.
     */
    internal fun <T> Flow<T>.safeSample(period: Duration): Flow<T> =
        if (period == Duration.ZERO) this else sample(period)

    private suspend fun trackInstallationProgress(
        devEnvironmentId: DevEnvironmentId,
        channelId: ChannelId
    ) {
        val progressJobs = mutableListOf<Job>()
        // A null tool state keeps waiting. Collection ends at the first state that is idle or
        // terminal, after that state's progress has been pushed.
        toolStateManager.getInstalledTool(channelId)
            .mapState { it?.state }
            .takeWhile { toolState ->
                if (toolState == null) return@takeWhile true
                if (toolState is ToolDescription.State.Updating) {
                    val progress = toolState.progressState
                    if (progress == null) {
                        progressHolder.pushProgress(devEnvironmentId, channelId, null)
                    } else {
                        // Each Updating state that carries a progressState starts another sampling
                        // job. The jobs are kept so onCompletion can stop them all.
                        progressJobs += ciScope.launch {
                            progress.value.safeSample(clientProgressUpdatePeriod)
                                .collect { progressHolder.pushProgress(devEnvironmentId, channelId, it) }
                        }
                    }
                } else {
                    progressHolder.pushProgress(devEnvironmentId, channelId, null)
                }
                !toolState.isIdle && !toolState.isTerminal
            }
            .onCompletion {
                // This runs however the flow ends; the progress jobs are finished before the wipe,
                // so no progress is pushed after it.
                withContext(NonCancellable) {
                    progressJobs.forEach { it.cancelAndJoin() }
                    progressHolder.wipeProgress(devEnvironmentId, channelId)
                }
            }
            .collect()
    }

    /**
     * Keeps track of which environments have installing clients and the progress of each installing client per environment.
     */
    class ProgressHolder {
        private data class EnvironmentState(
            val progresses: Map<ChannelId, Float?>,
            val minProgress: Float = 0.0f
        ) {
            constructor(channelId: ChannelId, value: Float?): this(mapOf(channelId to value))

            /**
             * Averages only the non-null channel values and never drops below minProgress. For
             * example, {a: 0.4, b: null, c: 0.8} gives 0.6, or 0.7 if minProgress is 0.7.
             */
            val totalProgress: Float? by lazy {
                val notNullValues = progresses.values.filterNotNull()
                if (notNullValues.isEmpty()) null else notNullValues.average()
                    .toFloat()
                    .coerceAtLeast(minProgress)
            }

            fun hasProgress(): Boolean = progresses.isNotEmpty()

            /**
             * Carries the previous total forward as the floor, so the reported total never falls
             * while channels remain. For example, a total of 0.6 plus a new channel at 0.0
             * averages 0.3 but reports 0.6.
             */
            fun withProgress(channelId: ChannelId, progress: Float?): EnvironmentState =
                (progresses + (channelId to progress))
                    .let { copy(progresses = it, minProgress = totalProgress ?: 0.0f) }

            /**
             * The floor resets only when the last channel leaves. The emptied state stays in the
             * map and reads as not installing.
             */
            fun without(channelId: ChannelId): EnvironmentState =
                (progresses - channelId)
                    .let { copy(progresses = it, minProgress = if (it.isEmpty()) 0.0f else minProgress) }
        }

        private val progresses = ConcurrentHashMap<DevEnvironmentId, EnvironmentState>()

        /**
         * A replay buffer of 1024 ids. With the default overflow policy, emit suspends when a slow
         * subscriber leaves the buffer full.
         */
        private val _updates = MutableSharedFlow<DevEnvironmentId>(replay = 1024)
        val updates: SharedFlow<DevEnvironmentId> = _updates

        fun hasInstallingClients(devEnvironmentId: DevEnvironmentId): Boolean =
            progresses[devEnvironmentId]?.hasProgress() ?: false

        fun getProgress(devEnvironmentId: DevEnvironmentId): Float? =
            progresses[devEnvironmentId]?.totalProgress

        suspend fun pushProgress(devEnvironmentId: DevEnvironmentId, channelId: ChannelId, progress: Float?) {
            // compute updates atomically per environment, so concurrent pushes for different
            // channels do not overwrite each other.
            progresses.compute(devEnvironmentId) { _, oldState ->
                oldState?.withProgress(channelId, progress) ?: EnvironmentState(channelId, progress)
            }
            _updates.emit(devEnvironmentId)
        }

        suspend fun wipeProgress(devEnvironmentId: DevEnvironmentId, channelId: ChannelId) {
            // When there is no earlier state, compute returns null and no entry is added; an id is
            // still emitted.
            progresses.compute(devEnvironmentId) { _, oldState ->
                oldState?.without(channelId)
            }
            _updates.emit(devEnvironmentId)
        }
    }
}

/*
 * Watches one dev environment on behalf of a client connection. Two side coroutines follow issues
 * and status, while the main loop reacts to each emission of the environment's raw interfaces.
 * When interfaces are null, it reports a disconnect or tries to connect through the Connectable
 * feature. Otherwise it follows the processes on the target IDE's channel and passes each updated
 * process list to a ForwardedConnectionCollector.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.watchDevEnvironment(
    env: DevEnvironment,
    handler: ClientConnectionHandlerState,
    envId: DevEnvironmentId
) {
    // Both watchers are launched as children of the receiver scope, so they run alongside the
    // collection below and end with that scope.
    launch { watchEnvironmentIssues(handler, envId) }

    launch { watchEnvironmentStatus(handler, env) }

    // collectLatest cancels the handling of the previous interfaces value as soon as a newer one
    // arrives.
    env.rawInterfaces
        .collectLatest {
            interfaces ->
            when (interfaces) {
                null -> {
                    // singleOrNull yields null both when no Connectable feature exists and when
                    // several do, so either case is reported as disconnected.
                    when (val connectableFeature =
                        env.getFeatures()
                            .filterIsInstance<DevEnvironmentFeature.Connectable>()
                            .singleOrNull()) {
                        null -> handler.issueTracker.reportProblemWithFixes(
                            "Environment ${env.name.value} is disconnected",
                            listOf(handler.getViewInToolboxAction(envId))
                        )
                        else -> {
                            handler.issueTracker.reportProgressProblem("Connecting to ${env.name.value}...")
                            connectableFeature.connect()
                            // Runs only after connect() returns; if new interfaces arrive first,
                            // this block is cancelled before reporting.
                            handler.issueTracker.reportProblemWithFixes(
                                "There's something wrong with the connection",
                                listOf(handler.getViewInToolboxAction(envId))
                            )
                        }
                    }
                }
                else -> {
                    var lastSentLink: String? = null
                    // The context of this interfaces emission is handed to the collector, so work
                    // it starts can be tied to it.
                    val interfacesScope = currentCoroutineContext()
                    var forwardedConnection: ForwardedConnection? = null

                    // flatMapLatest drops the combined state flows of an older process list once a
                    // new list is emitted.
                    env.toolProcessManager.getProcessesForChannel(ChannelId(handler.targetEnvironment.targetIde))
                        .flatMapLatest { processes ->
                            // Re-emit the channel's processes whenever any of their states changes
                            combine(
                                processes
                                    .map { proc ->
                                        proc.getStateFlow().map { state ->
                                            proc to state
                                        }
                                    }
                            ) { pairs -> pairs.map { it.first } }
                        }.collectLatest(
                        ForwardedConnectionCollector(
                            handler,
                            env,
                            envId,
                            interfacesScope,
                            interfaces,
                            forwardedConnection,
                            lastSentLink
                        )
                    )
                }
            }
        }
}

/*
 * Watches the tool manager's per-channel state model and turns each channel's state into an
 * IntelliJ notification about an update that is available or pending, then hands it to the
 * notifier. Work starts in the constructor on the supplied scope and runs as long as that scope
 * lives. Each model emission is mapped channel by channel. States other than Idle, Refreshing and
 * UpdatePending yield nothing.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstance

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Constructor parameters are not kept as properties; only the init block captures them.
 */
class IntelliJUpdateNotifier(
    intelliJNotifier: IntelliJNotifier,
    toolManager: ToolManager,
    processLauncher: ProcessLauncher,
    statisticsManager: StatisticsManager,
    processRunner: ProcessRunner,
    coroutineScope: CoroutineScope
) {

    init {
        // No Job handle is kept, so this collection stops only when coroutineScope is cancelled.
        coroutineScope.launch {
            // collectLatest cancels the previous pass when a new model arrives, including its
            // not-yet-finished showNotification calls, so stale notifications are dropped.
            toolManager.model.collectLatest { channelStatePerChannelId ->
                channelStatePerChannelId.forEach { (channelId, channelState) ->
                    val notification = when (channelState) {
                        is ChannelState.Idle,
                        is ChannelState.Refreshing -> {
                            // Idle or Refreshing channels produce a notification only when an
                            // update build is offered.
                            val build = channelState.changeOptions.update?.build
                            if (build == null) {
                                null
                            } else {
                                // The tool instance is assembled from the state's channel and
                                // tool, while the pending branch uses the toToolInstance extension
                                // instead.
                                IntelliJUpdateAvailableNotification(
                                    ToolInstance(channelState.channel, channelState.tool),
                                    channelId,
                                    build,
                                    toolManager,
                                    statisticsManager
                                )
                            }
                        }
                        is ChannelState.UpdatePending -> IntelliJUpdatePendingNotification(
                            channelState.toToolInstance(),
                            channelId,
                            channelState.build,
                            toolManager,
                            processLauncher,
                            statisticsManager,
                            processRunner,
                            coroutineScope
                        )
                        else -> null
                    }

                    // A null result from either branch means nothing is shown for this channel in
                    // this pass.
                    notification?.let {
                        // Runs under the collectLatest block's context, so each channel's
                        // notification is shown concurrently and is cancelled with the pass that
                        // created it.
                        launch(currentCoroutineContext()) {
                            // Every emission re-evaluates all channels, so a channel whose state
                            // persists across emissions is passed to the notifier once per
                            // emission.
                            intelliJNotifier.showNotification(it)
                        }
                    }

                }
            }
        }
    }

}
